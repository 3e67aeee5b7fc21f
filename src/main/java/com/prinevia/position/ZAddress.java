package com.prinevia.position;

/**
 * The country, state and city of a place; a part that is not known is "".
 */
public class ZAddress {

    private final String country;
    private final String state;
    private final String city;

    /**
     * Null parts become "", so getters never return null.
     */
    public ZAddress(String country, String state, String city) {
        this.country = country != null ? country : "";
        this.state = state != null ? state : "";
        this.city = city != null ? city : "";
    }

    public String getCountry() {
        return country;
    }

    public String getState() {
        return state;
    }

    public String getCity() {
        return city;
    }
}
