/*
 * Hosts the calculator screens. On creation it logs an app activation event through the Facebook
 * logger and places MainFragment in R.id.Container, which ResultFragment later replaces through
 * the back stack. When an activity result with request code 10086 arrives, it installs the APK at
 * the shared download path.
 */
package com.belbelor.emicaone;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.belbelor.emicaone.fragment.MainFragment;
import com.belbelor.emicaone.utils.DownloadCircleDialog;
import com.belbelor.emicaone.utils.DownloadUtils;
import com.belbelor.emicaone.utils.StringFormatUtils;
import com.facebook.appevents.AppEventsLogger;

public class MainActivity extends AppCompatActivity {
    private DownloadCircleDialog dialogProgress;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        dialogProgress=new DownloadCircleDialog(this);

        AppEventsLogger logger = AppEventsLogger.newLogger(this);
        logger.logEvent("fb_mobile_activate_app");
        initData();
    }

    private void initData() {
        getSupportFragmentManager().beginTransaction().add(R.id.Container, new MainFragment()).commit();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 10086) {
            // The path must match the directory and the "download.apk" name that both fragments
            // pass to DownloadUtils.downloadApk.
            DownloadUtils.installApk(this, StringFormatUtils.getDownloadPath() + "download.apk");
        }
    }
}
