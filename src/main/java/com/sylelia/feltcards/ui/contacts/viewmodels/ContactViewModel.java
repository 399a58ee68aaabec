/*
 * Plain holder for one contact read from the device: its name parts, its title, the raw birthday
 * text, and lists of email addresses, postal addresses, phones and relations. The string fields
 * have getters and setters. The lists are final and only have getters, so the reader fills them by
 * adding through the getters rather than replacing them. The nested AddressViewModel holds one
 * postal address, and PhoneViewModel holds one number with its type.
 */
package com.sylelia.feltcards.ui.contacts.viewmodels;

import java.util.ArrayList;
import java.util.List;

/**
 * One device contact as read from ContactsContract, before it is saved as a Contact. The lists
 * start empty and are filled by the reader.
 */
public class ContactViewModel {

    /**
     * Every string field starts as null and stays null until its setter is called.
     */
    private String id;
    private String title;
    private String name;
    private String middleName;
    private String lastName;
    /**
     * The raw START_DATE text of the birthday event.
     */
    private String birthDate;
    /**
     * Never null, and created once per instance; the getters hand out these same lists, not
     * copies.
     */
    private final List<String> emailAddresses = new ArrayList<>();
    private final List<AddressViewModel> addresses = new ArrayList<>();
    private final List<PhoneViewModel> phones = new ArrayList<>();
    private final List<String> relations = new ArrayList<>();

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getBirthDate() {
        return birthDate;
    }

    public void setBirthDate(String birthDate) {
        this.birthDate = birthDate;
    }

    /**
     * The live list is returned, so anything added to it through this getter becomes part of this
     * model.
     */
    public List<String> getEmailAddresses() {
        return emailAddresses;
    }

    public List<AddressViewModel> getAddresses() {
        return addresses;
    }

    public List<PhoneViewModel> getPhones() {
        return phones;
    }

    public List<String> getRelations() {
        return relations;
    }

    /**
     * One postal address, with every field null until it is set.
     */
    public static class AddressViewModel {

        private String address1;
        private String address2;
        private String city;
        private String state;
        private String zipCode;
        private String country;

        public String getAddress1() {
            return address1;
        }

        public void setAddress1(String address1) {
            this.address1 = address1;
        }

        public String getAddress2() {
            return address2;
        }

        public String getCity() {
            return city;
        }

        public void setCity(String city) {
            this.city = city;
        }

        public String getState() {
            return state;
        }

        public void setState(String state) {
            this.state = state;
        }

        public String getZipCode() {
            return zipCode;
        }

        public void setZipCode(String zipCode) {
            this.zipCode = zipCode;
        }

        public String getCountry() {
            return country;
        }

        public void setCountry(String country) {
            this.country = country;
        }
    }

    /**
     * Keeps one phone number and its type as plain strings.
     */
    public static class PhoneViewModel {

        /**
         * Stored as the text it was given, with no format check.
         */
        private String number;
        private String type;

        public String getNumber() {
            return number;
        }

        public void setNumber(String number) {
            this.number = number;
        }

        public void setType(String type) {
            this.type = type;
        }
    }
}
