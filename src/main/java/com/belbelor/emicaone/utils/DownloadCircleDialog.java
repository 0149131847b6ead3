/*
 * Modal progress dialog for downloads: the constructor inflates dialog_download under DialogStyle
 * and keeps its bar and message view, which the two setters update. Like any view change, the
 * setters must run on the main thread.
 */
package com.belbelor.emicaone.utils;

import android.app.Dialog;
import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.belbelor.emicaone.R;

public class DownloadCircleDialog extends Dialog {
    private ProgressBar progressBar;
    private TextView tvMsg;

    public DownloadCircleDialog(Context context) {
        super(context, R.style.DialogStyle);
        setContentView(R.layout.dialog_download);
        progressBar = findViewById(R.id.progress_bar);
        tvMsg = findViewById(R.id.tv_msg);
    }

    public void setProgress(int progress) {
        progressBar.setProgress(progress);
    }

    public void setMsg(String msg) {
        tvMsg.setText(msg);
    }
}
