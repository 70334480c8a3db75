package com.alvolor.helpchatter;

import android.content.Context;

import androidx.appcompat.app.AlertDialog;

/** An AlertDialog builder that keeps the dialog it showed, so a button can dismiss it. */
public class DialogBuilder extends AlertDialog.Builder {
    private AlertDialog dialog;

    public DialogBuilder(Context context) {
        super(context);
    }

    @Override
    public AlertDialog show() {
        dialog = super.show();
        return dialog;
    }

    public void dismiss() {
        if (dialog != null) dialog.dismiss();
    }
}
