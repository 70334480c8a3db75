package com.alvolor.helpchatter;

/** The support kit's colours, by the names its screens use. */
public final class ColorIds {
    public static final int buttonPressed = R.color.hc_button_pressed;
    public static final int font = R.color.hc_font;
    public static final int fontDimmed = R.color.hc_font_dimmed;
    public static final int sendDisabled = R.color.hc_send_disabled;
    public static final int sendEnabled = R.color.hc_send_enabled;

    private ColorIds() {}
}
