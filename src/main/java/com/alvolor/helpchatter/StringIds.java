/*
 * Gives the kit's string resource ids names its screens use, such as StringIds.savePhotoFailed for
 * the toast in PermissionHelper. Each field is its resource name without the hc_ prefix, written
 * in camel case, so hc_copy_link_numbered becomes copyLinkNumbered. The fields are kept in
 * alphabetical order. Because they hold ids rather than text, the language chosen at run time
 * decides the shown wording.
 */
package com.alvolor.helpchatter;

/** The support kit's strings, by the names its screens use. */
public final class StringIds {
    public static final int cancel = R.string.hc_cancel;
    public static final int chooseImage = R.string.hc_choose_image;
    public static final int chooseVideo = R.string.hc_choose_video;
    public static final int contactSupport = R.string.hc_contact_support;
    public static final int copyLink = R.string.hc_copy_link;
    public static final int copyLinkNumbered = R.string.hc_copy_link_numbered;
    public static final int helpfulThanks = R.string.hc_helpful_thanks;
    /**
     * The title that internal and app-store links are shown under, as UrlChecker describes.
     */
    public static final int linkTitle = R.string.hc_link_title;
    public static final int lowMemoryMessage = R.string.hc_low_memory_message;
    public static final int lowMemoryTitle = R.string.hc_low_memory_title;
    public static final int notHelpfulPrompt = R.string.hc_not_helpful_prompt;
    public static final int ok = R.string.hc_ok;
    public static final int permissionDeniedAgainMessage = R.string.hc_permission_denied_again_message;
    public static final int permissionDeniedMessage = R.string.hc_permission_denied_message;
    public static final int pickerError = R.string.hc_picker_error;
    /**
     * The four savePhoto strings belong to the SAVE_PHOTO permission and photo-saving steps;
     * savePhotoFailed is the toast PermissionHelper shows when storage is not mounted.
     */
    public static final int savePhotoDescription = R.string.hc_save_photo_description;
    public static final int savePhotoFailed = R.string.hc_save_photo_failed;
    public static final int savePhotoSuccess = R.string.hc_save_photo_success;
    public static final int savePhotoTitle = R.string.hc_save_photo_title;
    public static final int sendingInProgress = R.string.hc_sending_in_progress;
    public static final int serverProcessing = R.string.hc_server_processing;
    public static final int supportEmailFooter = R.string.hc_support_email_footer;
    public static final int supportEmailSubject = R.string.hc_support_email_subject;
    public static final int supportMessage = R.string.hc_support_message;
    public static final int supportTitle = R.string.hc_support_title;
    public static final int surveyHighRating = R.string.hc_survey_high_rating;
    public static final int surveyLowRating = R.string.hc_survey_low_rating;
    public static final int today = R.string.hc_today;
    public static final int typingFormat = R.string.hc_typing_format;
    public static final int yesterday = R.string.hc_yesterday;

    /**
     * Holds only constants and cannot be created.
     */
    private StringIds() {}
}
