package com.elvalio.itelmobiledialer.mobilemoney;

/** One entry of the country list response: tag 799 id, tag 796 name. */
public final class Country {
    public int id;
    public String name;

    public Country(int id, String name) {
        this.id = id;
        this.name = name;
    }
}
