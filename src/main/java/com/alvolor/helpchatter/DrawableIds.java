/*
 * Only constant drawable resource ids live here, and the private constructor keeps anyone from
 * creating an instance.
 */
package com.alvolor.helpchatter;

/** The support kit's drawables, by the names its screens use. */
public final class DrawableIds {
    public static final int bubble = R.drawable.hc_bubble;
    public static final int bubbleWithAction = R.drawable.hc_bubble_with_action;
    public static final int buttonActive = R.drawable.hc_button_active;
    public static final int buttonInactive = R.drawable.hc_button_inactive;
    public static final int listDivider = R.drawable.hc_list_divider;
    public static final int savePhotoDescriptionIcon = R.drawable.hc_save_photo_description_icon;
    public static final int savePhotoHeaderIcon = R.drawable.hc_save_photo_header_icon;
    public static final int savePhotoHeaderSecondaryIcon = R.drawable.hc_save_photo_header_secondary_icon;
    /**
     * The normal and pressed send-button images form a pair, one for each touch state.
     */
    public static final int sendButtonNormal = R.drawable.hc_send_button_normal;
    public static final int sendButtonPressed = R.drawable.hc_send_button_pressed;
    /**
     * The empty and filled stars are paired the same way, one image for each state of a star.
     */
    public static final int starEmpty = R.drawable.hc_star_empty;
    public static final int starFilled = R.drawable.hc_star_filled;

    private DrawableIds() {}
}
