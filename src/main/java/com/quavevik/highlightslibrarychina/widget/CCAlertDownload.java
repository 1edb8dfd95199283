/*
 * A titleless dialog whose constructor looks up its changing views once; the download code then
 * pushes the name, count, speed and bar values through the setters, which write straight into
 * those views.
 */
package com.quavevik.highlightslibrarychina.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.quavevik.highlightslibrarychina.R;

/**
 * Download progress: file name, a bar from 0 to 1000 (tenths of a percent), "n/total" and the
 * speed. Cancel only calls the task's listener; the task dismisses the dialog.
 */
public class CCAlertDownload extends Dialog {
    private TextView mFilename;
    private TextView mFileCount;
    private TextView mDownloadSpeed;
    private ProgressBar mProgress;

    public CCAlertDownload(Context context, View.OnClickListener cancelListener) {
        super(context);
        // Android requires window features to be requested before setContentView; requesting one
        // after the content is set throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_alert_download);

        mFilename = findViewById(R.id.dlg_filename);
        mFileCount = findViewById(R.id.dlg_file_count);
        mDownloadSpeed = findViewById(R.id.dlg_speed);
        mProgress = findViewById(R.id.dlg_progress);
        Button cancel = findViewById(R.id.dlg_cancel);
        cancel.setOnClickListener(cancelListener);
    }

    /**
     * Position on the bar; ProgressBar clamps any value above the current max or below zero.
     */
    public void setProgress(int progress) {
        mProgress.setProgress(progress);
    }

    /**
     * Call this before the progress values it scales: with a max of 1000, a progress of 500 fills
     * half the bar.
     */
    public void setMax(int max) {
        mProgress.setMax(max);
    }

    public void setFilename(String filename) {
        mFilename.setText(filename);
    }

    public void setFileCount(String fileCount) {
        mFileCount.setText(fileCount);
    }

    public void setDownloadSpeed(String speed) {
        mDownloadSpeed.setText(speed);
    }
}
