package com.alvolor.helpchatter;

import java.util.ArrayList;
import java.util.List;

/** The FAQ list fetched from the service, kept for the process, and the current search text (lower case). */
public class FaqCache {
    private static final FaqCache INSTANCE = new FaqCache();

    public final List<FaqItem> faqItems = new ArrayList<>();
    public String searchQuery = "";

    public static FaqCache getInstance() {
        return INSTANCE;
    }

    /** Items whose title contains the search text, ignoring case, in list order. */
    public List<FaqItem> filterItems() {
        List<FaqItem> result = new ArrayList<>();
        for (FaqItem item : faqItems) {
            if (item.getTitle().toLowerCase().contains(searchQuery)) result.add(item);
        }
        return result;
    }
}
