/*
 * Holds the main view's upcoming holiday name and date and three advertisement slots, stored
 * locally and filled from a server model.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;

import org.joda.time.DateTime;

/**
 * Contains advertisements that are shown on main view.
 */
@Table(name = "home_screens", id = "_id")
@Type("home-screens")
public class HomeScreen extends BaseModel {
    public static final String TYPE = "home-screens";

    /**
     * Lists the three advertisement relationships by the same serial names as the fields below.
     */
    public static final String INCLUDE_GET = "right_advertisement,left_advertisement,top_advertisement";
    @SerialName("upcoming_holiday_name")
    @Column(name = "upcoming_holiday_name")
    public String upcomingHolidayName;
    @Column(name = "upcoming_holiday_date")
    @SerialName("upcoming_holiday_date")
    public DateTime upcomingHolidayDate;

    @SerialName("right_advertisement")
    @Column(name = "right_advertisement")
    public Advertisement rightAdvertisement;

    @SerialName("top_advertisement")
    @Column(name = "top_advertisement")
    public Advertisement topAdvertisement;

    @SerialName("left_advertisement")
    @Column(name = "left_advertisement")
    public Advertisement leftAdvertisement;

    /**
     * Saves holiday data and {@link Advertisement}'s to database
     *
     * @param item
     */
    @Override
    public void saveFromServer(BaseModel item) {
        // Holiday fields are always copied, even when null, while each advertisement slot is
        // replaced only when the server sent one; a missing slot keeps the advertisement stored
        // before.
        HomeScreen screen = (HomeScreen) item;
        this.upcomingHolidayName = screen.upcomingHolidayName;
        this.upcomingHolidayDate = screen.upcomingHolidayDate;

        // Each advertisement is saved first, so this row references a stored advertisement record.
        if(screen.topAdvertisement != null){
            this.topAdvertisement = (Advertisement) screen.topAdvertisement.saveFromServer();
        }

        if (screen.rightAdvertisement != null) {
            this.rightAdvertisement = (Advertisement) screen.rightAdvertisement.saveFromServer();
        }

        if (screen.leftAdvertisement != null) {
            this.leftAdvertisement = (Advertisement) screen.leftAdvertisement.saveFromServer();
        }

        // The base save runs last, after all referenced advertisements have been stored.
        super.saveFromServer(item);
    }
}
