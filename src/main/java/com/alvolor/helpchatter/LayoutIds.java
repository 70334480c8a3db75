/*
 * Gives the kit's layout resource ids readable names for its screens. Each field is its resource
 * name without the hc_ prefix, in camel case, so hc_message_client_text becomes messageClientText,
 * and the fields are kept in alphabetical order.
 */
package com.alvolor.helpchatter;

/** The support kit's layouts, by the names its screens use. */
public final class LayoutIds {
    public static final int activityFaqContent = R.layout.hc_activity_faq_content;
    public static final int activityFaqMain = R.layout.hc_activity_faq_main;
    public static final int activityHelpchatter = R.layout.hc_activity_helpchatter;
    public static final int activityPermissionDescription = R.layout.hc_activity_permission_description;
    /**
     * Chat rows: a client and a server version each of text, photo and video, plus rows for
     * rating, survey and system notices.
     */
    public static final int messageAskRating = R.layout.hc_message_ask_rating;
    public static final int messageChatSurvey = R.layout.hc_message_chat_survey;
    public static final int messageClientPhoto = R.layout.hc_message_client_photo;
    public static final int messageClientText = R.layout.hc_message_client_text;
    public static final int messageClientVideo = R.layout.hc_message_client_video;
    public static final int messageServerPhoto = R.layout.hc_message_server_photo;
    public static final int messageServerText = R.layout.hc_message_server_text;
    public static final int messageServerVideo = R.layout.hc_message_server_video;
    public static final int messageSystemNotice = R.layout.hc_message_system_notice;
    public static final int photoViewActivity = R.layout.hc_photo_view_activity;

    /**
     * Holds only constants and cannot be created.
     */
    private LayoutIds() {}
}
