/*
 * Manages accordion products that are stored locally through ActiveAndroid and exchanged with a
 * JSON:API server. Each accordion owns an ordered set of panels, and each panel links to a front
 * side and a back side. Server data comes in through saveFromServer, which updates this row and
 * then saves every included panel with its back-reference set. Copying, deleting and draft uploads
 * find panels by querying the accordion column, not from the in-memory lists, so panel rows must
 * be saved with their accordion set before these methods see them. Whether an accordion syncs
 * depends on a linked mail order or on the draft flag.
 */
package com.sylelia.feltcards.model.sync;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.sylelia.feltcards.model.BaseModel;
import com.sylelia.feltcards.model.sync.orders.MailOrder;
import com.sylelia.feltcards.model.sync.orders.Order;
import com.sylelia.feltcards.util.AppSettings;
import com.sylelia.feltcards.util.Utils;
import com.gustavofao.jsonapi.Annotations.SerialName;
import com.gustavofao.jsonapi.Annotations.Type;
import com.gustavofao.jsonapi.Models.JSONList;

import io.fabric.sdk.android.services.concurrency.AsyncTask;

import java.util.ArrayList;
import java.util.List;

@Table(name = Accordion.TABLE, id = "_id")
@Type(Accordion.TYPE)
public class Accordion extends ProductEntity {

    public static final String TABLE = "accordions_v2";

    public static final String TYPE = "accordions";

    /**
     * Include path that asks for panels and both of their sides in one response, which lets
     * saveFromServer cascade into the nested objects.
     */
    public static final String INCLUDE_GET = "panels,panels.front_side,panels.back_side";

    @SerialName("title")
    @Column(name = "title")
    public String title;

    @SerialName("state")
    @Column(name = "state")
    public String state;

    @SerialName("draft")
    @Column(name = "draft")
    public boolean draft;

    /**
     * Local cache filled by loadPanels. It is not a column, so it stays empty until that call.
     */
    public List<AccordionPanel> accordionPanels = new ArrayList<>();

    @SerialName("old_id")
    public String oldId;

    @SerialName("old_uuid")
    public String oldUUId;

    /**
     * Panels as deserialized from the server payload; in this class they are read only while
     * saving server data.
     */
    @SerialName("panels")
    public JSONList<AccordionPanel> panels;

    @Override
    public void saveFromServer(BaseModel object) {
        Accordion accordion = (Accordion) object;
        this.draft = accordion.draft;
        this.title = accordion.title;
        this.state = accordion.state;
        // When the incoming server object carries old_id or old_uuid, that incoming object is
        // marked inactive before the base save runs.
        if (accordion.oldId != null || accordion.oldUUId != null) {
            accordion.active = false;
        }
        super.saveFromServer(accordion);
        if (accordion.panels != null) {
            for (AccordionPanel accordionPanel : accordion.panels) {
                // Points each panel's accordion column at this local row before the panel is
                // saved.
                accordionPanel.accordion = this;
                accordionPanel.saveFromServer();
            }
        }

    }

    public void loadPanels() {
        accordionPanels = this.getAccordionPanels();
    }

    public List<AccordionPanel> getAccordionPanels() {
        // Queries by this row's local id and orders by sort_order, so panels come back in display
        // order.
        return from(AccordionPanel.class)
                .where("accordion = ?", getId())
                .orderBy("sort_order ASC")
                .execute();
    }

    public int getAccordionPanelsCount() {
        return from(AccordionPanel.class)
                .where("accordion=?", getId())
                .count();
    }

    /**
     * "id is null" selects this accordion's panels that have no server id yet.
     */
    public List<AccordionPanel> getUnsavedAccordionPanels() {
        return from(AccordionPanel.class)
                .where("accordion = ?", getId())
                .and("id is null")
                .execute();
    }

    /**
     * Fills the given new accordion from this one, saves it online, then clones each panel. A
     * panel missing its front or its back is skipped, so the copy can have fewer panels than the
     * source.
     */
    private void copy(Accordion accordion) {

        super.copy(accordion);
        accordion.saveOnline();

        for (AccordionPanel panel : getAccordionPanels()) {
            if (panel.getBack() == null || panel.getFront() == null) {
                continue;
            }
            // panel.copy already saves the new panel and clones its sides. The accordion link is
            // set and saved afterwards, and then both new sides are pushed online.
            AccordionPanel newPanel = panel.copy();
            newPanel.accordion = accordion;
            newPanel.save();

            AccordionPanelSide front = newPanel.getFront();
            if (front != null) {
                front.saveOnline();
            }
            AccordionPanelSide back = newPanel.getBack();
            if (back != null) {
                back.saveOnline();
            }
        }
    }

    @Override
    public Accordion copy() {
        Accordion accordion = new Accordion();
        copy(accordion);
        return accordion;
    }

    /**
     * Marks active cart items for deletion before copying. The new copy then becomes the active
     * accordion in settings, which AccordionPanel.getActivePanels reads.
     */
    public Accordion makeCopy() {
        CartItem.markActiveDelete();

        Accordion accordion = copy();
        MailOrder.getActive(true, accordion);
        AppSettings.setAccordionId(accordion.getId());

        return accordion;
    }

    @Override
    public void markDelete() {
        Accordion accordion = this;
        // Counting orders and deleting rows run on the thread pool, so the caller returns before
        // any deletion happens and receives no result.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(final Void... params) {
                int orderCount = MailOrder.getOrdersCountByProductEntity(accordion);

                // Only delete when no order references this accordion
                if (orderCount == 0) {
                    // getAccordionPanels here is the enclosing accordion's method. Each side row
                    // is deleted before its panel.
                    for (AccordionPanel panel : getAccordionPanels()) {
                        AccordionPanelSide frontSide = panel.getFront();
                        if (frontSide != null) {
                            frontSide.delete();
                        }

                        AccordionPanelSide backSide = panel.getBack();
                        if (backSide != null) {
                            backSide.delete();
                        }
                        panel.delete();
                    }
                    // The qualified super call reaches ProductEntity's markDelete from inside the
                    // anonymous task.
                    Accordion.super.markDelete();
                }
                return null;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Returns an empty list, not null, when no account is set. Results are newest first, and _id
     * breaks ties between equal created values.
     */
    public static List<Accordion> fetchDrafts() {
        Long accountId = AppSettings.getAccountId();
        if (accountId != null) {
            return fromActive(Accordion.class)
                    .where("draft = ?", true)
                    .and("account = ?", accountId)
                    .and("deleted = ?", false)
                    .orderBy("created desc, _id desc")
                    .execute();
        }

        return new ArrayList<>();
    }

    @Override
    public boolean syncable() {
        Order activeOrder = Order.getSyncable(MailOrder.class, this);
        // For example, a draft with no syncable mail order still syncs when the base check passes,
        // while a non-draft needs a syncable order.
        return super.syncable() && ((activeOrder != null && activeOrder.syncable()) || draft);
    }

    /**
     * Works only on drafts: each panel without a server id is saved online, followed by its front
     * and back sides.
     */
    public void saveDraftPanels() {
        if(draft) {
            List<AccordionPanel> unsavedPanels = getUnsavedAccordionPanels();

            if (Utils.isNotEmpty(unsavedPanels)) {
                for (AccordionPanel panel : unsavedPanels) {
                    panel.saveOnline();
                    AccordionPanelSide frontSide = panel.getFront();
                    if (frontSide != null) {
                        frontSide.saveOnline();
                    }
                    AccordionPanelSide backSide = panel.getBack();
                    if (backSide != null) {
                        backSide.saveOnline();
                    }
                }
            }
        }
    }

}
