package net.elrivex.mysos.dto;

import java.text.Collator;

/**
 * A country of the country list: its ISO code and its display name. Countries sort by display
 * name in the order of the default locale.
 */
public class Country implements Comparable<Country> {

    private final String code;
    private final String name;

    public Country(String code, String name) {
        this.code = code;
        this.name = name;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(Country other) {
        return Collator.getInstance().compare(name, other.name);
    }
}
