// Stand-in for Google UMP, the consent SDK (not served here): an error from a consent request or form.
package com.google.android.ump;

public class FormError {
    private final int errorCode;
    private final String message;

    FormError(int errorCode, String message) {
        this.errorCode = errorCode;
        this.message = message;
    }

    public int getErrorCode() { return errorCode; }

    public String getMessage() { return message; }

    @Override
    public String toString() { return "FormError{" + errorCode + ", " + message + "}"; }
}
