/*
 * An IOException that also carries an integer error code, set by whichever constructor is used
 * alongside the optional message and cause. hasErrorCode2008 reports whether that code appears
 * anywhere in an exception's cause chain.
 */
package com.alvolor.helpchatter;

import androidx.annotation.Nullable;

import java.io.IOException;

// IOException that carries an error code
public class ErrorCodeException extends IOException {
    public final int errorCode;

    public ErrorCodeException(int errorCode) {
        this.errorCode = errorCode;
    }

    public ErrorCodeException(@Nullable String message, int errorCode) {
        super(message);
        this.errorCode = errorCode;
    }

    public ErrorCodeException(@Nullable Throwable cause, int errorCode) {
        super(cause);
        this.errorCode = errorCode;
    }

    public ErrorCodeException(@Nullable String message, @Nullable Throwable cause, int errorCode) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public static boolean hasErrorCode2008(IOException e) {
        Throwable cause = e;
        // Starts at e itself and follows getCause() until null, so a 2008 wrapped inside other
        // exceptions still returns true; other codes are passed over.
        while (cause != null) {
            if (cause instanceof ErrorCodeException) {
                ErrorCodeException ex = (ErrorCodeException) cause;
                if (ex.errorCode == 2008) {
                    return true;
                }
            }
            cause = cause.getCause();
        }
        return false;
    }
}
