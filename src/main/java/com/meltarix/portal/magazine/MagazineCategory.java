package com.meltarix.portal.magazine;

/**
 * A news category: the name shown in the drawer and the key appended to the magazine url.
 */
public class MagazineCategory {

    private final String name;
    private final String key;

    public MagazineCategory(String name, String key) {
        this.name = name;
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public String getKey() {
        return key;
    }
}
