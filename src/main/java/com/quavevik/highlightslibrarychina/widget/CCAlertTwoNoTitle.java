package com.quavevik.highlightslibrarychina.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.quavevik.highlightslibrarychina.R;

/**
 * A message and two buttons: the first (Yes) and the second (No). Each button only calls the
 * caller's listener, which dismisses.
 */
public class CCAlertTwoNoTitle extends Dialog {

    public CCAlertTwoNoTitle(Context context, String message, View.OnClickListener firstListener, View.OnClickListener secondListener) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alert_two_notitle);

        ((TextView) findViewById(R.id.dlg_message)).setText(message);
        Button first = findViewById(R.id.dlg_first);
        first.setOnClickListener(firstListener);
        Button second = findViewById(R.id.dlg_second);
        second.setOnClickListener(secondListener);
    }
}
