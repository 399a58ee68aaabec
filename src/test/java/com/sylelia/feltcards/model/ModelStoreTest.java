/*
 * Robolectric tests of ActiveAndroid storage. They cover reloading an envelope with its contact
 * and country, storing a JSON:API document parsed by the Retrofit converter together with its
 * included product, and the mail-by date that an envelope derives from its arrive-by date and
 * destination country. envelopeTo builds the country, contact and envelope chain that the first
 * and third tests both use.
 */
package com.sylelia.feltcards.model;

import com.activeandroid.Model;
import com.gustavofao.jsonapi.Models.JSONApiObject;
import com.gustavofao.jsonapi.Retrofit.JSONConverterFactory;
import com.sylelia.feltcards.model.sync.Contact;
import com.sylelia.feltcards.model.sync.Envelope;

import org.joda.time.DateTimeConstants;
import org.joda.time.LocalDate;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.annotation.Annotation;

import okhttp3.MediaType;
import okhttp3.ResponseBody;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ModelStoreTest {

    /**
     * Saves country, then contact, then envelope, so each object already has a row id when the
     * next one refers to it. The country code doubles as its name.
     */
    private static Envelope envelopeTo(String countryCode) {
        Country country = new Country();
        country.code = countryCode;
        country.name = countryCode;
        country.save();
        Contact contact = new Contact();
        contact.country = country;
        contact.save();
        Envelope envelope = new Envelope();
        envelope.contact = contact;
        envelope.save();
        return envelope;
    }

    @Test
    public void aModelIsReloadedWithItsRelations() {
        // The row is loaded fresh, so the code is read through two stored relations rather than
        // through the objects just built.
        Envelope loaded = Model.load(Envelope.class, envelopeTo("US").getId());
        assertEquals("US", loaded.contact.country.code);
    }

    @Test
    public void aJsonApiDocumentIsStoredWithItsIncludedResources() throws Exception {
        String document = "{\"data\":[{\"type\":\"product-models\",\"id\":\"m1\",\"attributes\":{\"name\":\"Mug\","
                + "\"list_price\":12.5,\"created_at\":\"2026-01-02T03:04:05Z\",\"updated_at\":\"2026-01-02T03:04:05Z\"},"
                + "\"relationships\":{\"product\":{\"data\":{\"type\":\"products\",\"id\":\"p1\"}}}}],"
                + "\"included\":[{\"type\":\"products\",\"id\":\"p1\",\"attributes\":{\"product_name\":\"Gift\","
                + "\"created_at\":\"2026-01-02T03:04:05Z\",\"updated_at\":\"2026-01-02T03:04:05Z\"}}]}";
        // The converter is given both model classes, since the document holds a product model in
        // data and the product it refers to under included. The null retrofit and empty
        // annotations are passed straight through to the converter.
        JSONApiObject parsed = (JSONApiObject) JSONConverterFactory.create(null, ProductModel.class, Product.class)
                .responseBodyConverter(JSONApiObject.class, new Annotation[0], null)
                .convert(ResponseBody.create(MediaType.parse("application/vnd.api+json"), document));

        ((BaseModel) parsed.getData().get(0)).saveFromServer();

        // Looked up by the server id "m1", not by row id. The product name is reached through the
        // relationship, which points at the included resource "p1".
        ProductModel stored = BaseModel.fetchById(ProductModel.class, "m1");
        assertEquals("Mug", stored.name);
        assertEquals(12.5f, stored.listPrice, 0f);
        assertEquals("Gift", stored.product.name);
    }

    @Test
    public void mailByDateIsFiveDaysBeforeInTheUsAndTenAbroadOffWeekends() {
        // withDayOfWeek moves within the Monday-started week, so this is a Thursday between about
        // two and a half and three and a half weeks ahead, well clear of today.
        LocalDate thursday = LocalDate.now().plusWeeks(3).withDayOfWeek(DateTimeConstants.THURSDAY);
        Envelope us = envelopeTo("US");
        us.setUpMailByDateWithArriveByDate(thursday);
        // five days before a Thursday is a Saturday: mailed the Friday before
        assertEquals(thursday.minusDays(6), us.mailByDate.toLocalDate());

        LocalDate wednesday = thursday.minusDays(1);
        Envelope abroad = envelopeTo("FR");
        abroad.setUpMailByDateWithArriveByDate(wednesday);
        // ten days before a Wednesday is a Sunday: mailed the Friday before
        assertEquals(wednesday.minusDays(12), abroad.mailByDate.toLocalDate());
    }
}
