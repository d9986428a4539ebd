/*
 * Holds one postal address as four strings with getters only; the fields are filled by
 * deserialization, and any field absent from the input stays null.
 */
package com.meltarix.portal.coms.rest.data;

/**
 * One postal address of a contact.
 */
public class Address extends BaseCEP {

    private String street;

    private String city;

    private String country;

    private String postalCode;

    public String getStreet() {
        return street;
    }

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public String getPostalCode() {
        return postalCode;
    }
}
