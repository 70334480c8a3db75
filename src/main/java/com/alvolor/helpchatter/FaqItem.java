package com.alvolor.helpchatter;

/** One FAQ entry as the service lists it: its id and its question, shown as the title. */
public class FaqItem {
    private final int appFaqId;
    private final String title;

    public FaqItem(int appFaqId, String title) {
        this.appFaqId = appFaqId;
        this.title = title;
    }

    public int getId() {
        return appFaqId;
    }

    public String getTitle() {
        return title;
    }
}
