package com.alvolor.helpchatter;

/** Title, background colour and logo for the kit's title bars; -1 means "not set". */
public class CustomActionBarInfo {
    public String title;
    public int backgroundColor;
    public int logoResId;

    public CustomActionBarInfo(String title, int backgroundColor, int logoResId) {
        this.title = title;
        this.backgroundColor = backgroundColor;
        this.logoResId = logoResId;
    }

    public int getLogoResId() {
        return logoResId;
    }
}
