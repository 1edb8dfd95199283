/*
 * A titleless confirmation dialog: the constructor fills the title and message from its arguments
 * and binds one click listener per button, leaving show and dismiss to the caller.
 */
package com.quavevik.highlightslibrarychina.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quavevik.highlightslibrarychina.R;

/**
 * Title, message, Yes and No. Each button only calls the caller's listener, which dismisses.
 */
public class CCAlertTwo extends Dialog {

    public CCAlertTwo(Context context, String title, String message, View.OnClickListener yesListener, View.OnClickListener noListener) {
        super(context);
        // This must precede setContentView, because Android throws if a window feature is
        // requested after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alert_two);

        ((TextView) findViewById(R.id.dlg_title)).setText(title);
        ((TextView) findViewById(R.id.dlg_message)).setText(message);
        Button yes = findViewById(R.id.dlg_yes);
        yes.setOnClickListener(yesListener);
        Button no = findViewById(R.id.dlg_no);
        no.setOnClickListener(noListener);
    }
}
