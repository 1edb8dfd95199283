package com.quavevik.highlightslibrarychina.util;

import android.app.ProgressDialog;

public class DialogDismisser {

    /**
     * Dismisses the dialog when it exists and is showing.
     */
    public static void dismiss(ProgressDialog dialog) {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
