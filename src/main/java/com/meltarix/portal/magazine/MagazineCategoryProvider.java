/*
 * Holds a fixed, ordered list of magazine categories, each a display title with a path key. The
 * list is built once in a static initializer and handed out by a static getter.
 */
package com.meltarix.portal.magazine;

import java.util.ArrayList;
import java.util.List;

public class MagazineCategoryProvider {

    private static List<MagazineCategory> CATEGORIES = new ArrayList<>();

    static {
        // The first entry, Magazine, has an empty key; the order here is the order callers
        // receive.
        CATEGORIES.add(new MagazineCategory("Magazine", ""));
        CATEGORIES.add(new MagazineCategory("News", "news"));
        CATEGORIES.add(new MagazineCategory("Politik", "politik"));
        CATEGORIES.add(new MagazineCategory("Wirtschaft", "wirtschaft"));
        CATEGORIES.add(new MagazineCategory("Panorama", "panorama"));
        CATEGORIES.add(new MagazineCategory("Sport", "sport"));
        CATEGORIES.add(new MagazineCategory("Unterhaltung", "unterhaltung"));
        CATEGORIES.add(new MagazineCategory("Gesundheit", "gesundheit"));
        CATEGORIES.add(new MagazineCategory("Geld & Karriere", "geld-karriere"));
        CATEGORIES.add(new MagazineCategory("Digital", "digital"));
        CATEGORIES.add(new MagazineCategory("Wissen", "wissen"));
        CATEGORIES.add(new MagazineCategory("Reise", "reise"));

    }

    /**
     * Private so the class is used only through its static method.
     */
    private MagazineCategoryProvider() {

    }

    public static List<MagazineCategory> getMagazineCategories() {
        // Returns the shared list itself, so a change made by any caller is seen by all later
        // callers.
        return CATEGORIES;
    }
}
