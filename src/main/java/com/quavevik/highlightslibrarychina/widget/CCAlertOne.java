package com.quavevik.highlightslibrarychina.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quavevik.highlightslibrarychina.R;

/**
 * One message and one OK button. The button only calls the caller's listener, which dismisses.
 */
public class CCAlertOne extends Dialog {

    public CCAlertOne(Context context, String message, View.OnClickListener okListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alert_one);

        ((TextView) findViewById(R.id.dlg_message)).setText(message);
        Button ok = findViewById(R.id.dlg_ok);
        ok.setOnClickListener(okListener);
    }
}
