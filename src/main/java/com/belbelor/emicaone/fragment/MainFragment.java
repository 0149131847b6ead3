/*
 * Collects the loan amount, tenure and annual interest rate, validates them and opens
 * ResultFragment on the back stack with the tenure converted to months. On creation it asks the
 * upgrade API about this package, shows an update dialog when the response asks for one, and
 * stores the banner and download URLs in the "UpdateInfo" preferences. Two seconds after the view
 * is built, a delayed task reads those stored URLs to load the banner image and make the banner
 * start an APK download. Downloads show a progress dialog and install the file on success.
 * onDestroy clears the pending task and the upgrade subscription.
 */
package com.belbelor.emicaone.fragment;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.belbelor.emicaone.R;
import com.belbelor.emicaone.bean.ApiResponse;
import com.belbelor.emicaone.bean.UpdateInfo;
import com.belbelor.emicaone.utils.ApiService;
import com.belbelor.emicaone.utils.ApiUrl;
import com.belbelor.emicaone.utils.DownloadCircleDialog;
import com.belbelor.emicaone.utils.DownloadUtils;
import com.belbelor.emicaone.utils.MoneyTextWatcher;
import com.belbelor.emicaone.utils.StringFormatUtils;
import com.facebook.appevents.AppEventsLogger;

import me.jessyan.progressmanager.body.ProgressInfo;

import rx.Subscriber;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.schedulers.Schedulers;

public class MainFragment extends Fragment {
    private View view;
    private ImageView ivBanner;
    private EditText etAmountRequired, etTeure, etInterestRate;
    private TextView tvTeureChoose;
    /**
     * Multiplier applied to the entered tenure: 1 when the unit is months and 12 when it is years,
     * so ResultFragment always receives months.
     */
    private int teureType = 1;

    private Dialog dialog;
    private ApiUrl mApiUrl;
    private DownloadCircleDialog dialogProgress;
    private AppEventsLogger appEventsLogger;
    /**
     * Runs the delayed banner task; onDestroy removes everything still queued on it.
     */
    private Handler handler = new Handler();
    /**
     * Holds the upgrade request so onDestroy can unsubscribe and stop its callbacks from reaching
     * a destroyed fragment.
     */
    private Subscription subscription;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mApiUrl = ApiService.createService(ApiUrl.class);
        dialogProgress = new DownloadCircleDialog(getActivity());
        appEventsLogger = AppEventsLogger.newLogger(getActivity());
        // The request starts before any view exists. Its result only shows a dialog and writes
        // preferences, so it does not depend on the widgets.
        getUpgradeInfo();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops the pending 2-second banner task so it cannot call getActivity() or touch ivBanner
        // after destruction.
        handler.removeCallbacksAndMessages(null);
        subscription.unsubscribe();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is cached across onCreateView calls. Returning from ResultFragment
        // through the back stack therefore reuses the same widgets with their typed values, and
        // initView, including the delayed banner task, runs only once per fragment instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_main, container, false);
            initView(view);
        }
        return view;
    }

    private void initView(View view) {
        etAmountRequired = view.findViewById(R.id.et_amount_required);
        etAmountRequired.addTextChangedListener(new MoneyTextWatcher(etAmountRequired));
        etTeure = view.findViewById(R.id.et_teure);
        etInterestRate = view.findViewById(R.id.et_interest_rate);
        ivBanner = view.findViewById(R.id.iv_banner);
        etInterestRate.addTextChangedListener(new MoneyTextWatcher(etInterestRate));

        tvTeureChoose = view.findViewById(R.id.tv_teure_choose);
        // The label follows teureType, which starts at 1 (months).
        tvTeureChoose.setText(teureType == 1 ? "Month" : "Year");
        view.findViewById(R.id.tv_teure_choose).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showTeureDialog();
            }
        });

        view.findViewById(R.id.btn_ralculate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each check trims the text and stops at the first failure with a toast, so
                // parsing below never sees empty input.
                if (TextUtils.isEmpty(etAmountRequired.getText().toString().trim())) {
                    Toast.makeText(getActivity(), "The amount required cannot be empty", Toast.LENGTH_LONG).show();
                    return;
                }
                if (TextUtils.isEmpty(etTeure.getText().toString().trim())) {
                    Toast.makeText(getActivity(), "The tenure cannot be empty", Toast.LENGTH_LONG).show();
                    return;
                }
                // A zero tenure would make ResultFragment divide by zero in the zero-rate branch
                // and by (1+r)^0 − 1 = 0 in the EMI formula.
                if (etTeure.getText().toString().trim().equals("0")) {
                    Toast.makeText(getActivity(), "The tenure cannot be 0", Toast.LENGTH_LONG).show();
                    return;
                }
                if (TextUtils.isEmpty(etInterestRate.getText().toString().trim())) {
                    Toast.makeText(getActivity(), "The interest rate cannot be empty", Toast.LENGTH_LONG).show();
                    return;
                }
                double amountRequired = Double.valueOf(etAmountRequired.getText().toString().trim());
                double interestRate = Double.valueOf(etInterestRate.getText().toString().trim());
                // Years become months here: entering 2 with Year selected gives 2 × 12 = 24.
                double teure = Double.valueOf(etTeure.getText().toString().trim()) * teureType;

                // The rate goes in as the annual percentage; newInstance turns it into a monthly
                // fraction.
                ResultFragment resultFragment = ResultFragment.newInstance(amountRequired, teure, interestRate);
                // Replacing the container and adding to the back stack lets Back or
                // ResultFragment's recalculate button pop to this fragment. The four animations
                // cover enter, exit, pop-enter and pop-exit.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setCustomAnimations(R.anim.slide_down_in, R.anim.slide_up_out, R.anim.slide_up_in, R.anim.slide_down_out)
                        .replace(R.id.Container, resultFragment)
                        .addToBackStack(null)
                        .commit();
            }
        });

        // The 2000 ms wait gives the upgrade request started in onCreate time to store fresh URLs.
        // If it has not finished or has failed, the values saved by an earlier run, or empty
        // strings, are used.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                SharedPreferences sp = getActivity().getSharedPreferences("UpdateInfo", Context.MODE_PRIVATE);
                String bannerUrl = sp.getString("bannerUrl", "");
                String downloadUrl = sp.getString("downloadUrl", "");
                // An empty banner URL leaves the layout's own image. The listener sets the image
                // only when the result is a Bitmap and ignores progress and failure.
                if (!TextUtils.isEmpty(bannerUrl)) {
                    DownloadUtils.getInstance().downloadBitmap(bannerUrl, new DownloadUtils.OnDownloadListener() {
                        @Override
                        public void onDownloadSuccess(Object o) {
                            if (o instanceof Bitmap) {
                                ivBanner.setImageBitmap((Bitmap) o);
                            }
                        }

                        @Override
                        public void onDownloading(ProgressInfo progressInfo) {
                        }

                        @Override
                        public void onDownloadFailed() {
                        }
                    });

                }
                // The banner becomes clickable only when a download URL was stored. A click logs
                // an event and starts the same APK download the update dialog uses.
                if (!TextUtils.isEmpty(downloadUrl)) {
                    ivBanner.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            appEventsLogger.logEvent("fb_banner_main");
                            downloadApk(downloadUrl);
                        }
                    });
                }
            }
        }, 2000);
    }

    private void getUpgradeInfo() {
        // The request runs on the IO scheduler and delivers on the main thread, so onNext can
        // build dialogs and use the activity directly. Errors are ignored: no dialog appears, and
        // the stored URLs keep their previous values.
        subscription = mApiUrl.upgrade("com.belbelor.emicaone")
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Subscriber<ApiResponse<UpdateInfo>>() {
                    @Override
                    public void onCompleted() {
                    }

                    @Override
                    public void onError(Throwable e) {
                    }

                    @Override
                    public void onNext(ApiResponse<UpdateInfo> apiResponse) {
                        // The download URL shown in the dialog is the same one saved below for the
                        // banner.
                        if (apiResponse.getData().isUpdate()) {
                            showUpdateDialog(apiResponse.getData().getDownloadUrl(), apiResponse.getData().isForce());
                        }
                        SharedPreferences sp = getActivity().getSharedPreferences("UpdateInfo", Context.MODE_PRIVATE);
                        SharedPreferences.Editor edit = sp.edit();
                        edit.putString("bannerUrl", apiResponse.getData().getBannerUrl());
                        edit.putString("downloadUrl", apiResponse.getData().getDownloadUrl());
                        // commit() writes the preferences synchronously on the calling thread,
                        // unlike apply().
                        edit.commit();
                    }
                });
    }

    /**
     * A forced update hides the cancel button and turns off cancel-on-outside-touch, so the dialog
     * can close only through upgrade or the Back key.
     */
    private void showUpdateDialog(final String downloadUrl, boolean isForce) {
        View view = View.inflate(getActivity(), R.layout.dialog_update, null);
        // Kept in a field so the button listeners can dismiss it; each call builds a new dialog.
        dialog = new Dialog(getActivity(), R.style.DialogStyle);
        dialog.setContentView(view);
        view.findViewById(R.id.btn_cancel).setVisibility(isForce ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.btn_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appEventsLogger.logEvent("fb_update_dialog_cancel");
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.btn_upgrade).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                appEventsLogger.logEvent("fb_update_dialog_upgrade");
                // The download starts before the dialog closes; its progress appears in the
                // separate dialogProgress.
                downloadApk(downloadUrl);
                dialog.dismiss();
            }
        });

        Window w = dialog.getWindow();
        w.setGravity(Gravity.CENTER);
        dialog.setCanceledOnTouchOutside(!isForce);
        dialog.show();
    }

    /***
     * 选择期限单位：月份或年份
     */
    private void showTeureDialog() {
        View view = View.inflate(getActivity(), R.layout.dialog_list_view, null);
        final Dialog dialog = new Dialog(getActivity(), R.style.DialogStyle);
        dialog.setContentView(view);
        view.findViewById(R.id.tv_month).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // teureType is read only when Calculate is pressed, so switching units
                // reinterprets the tenure already typed rather than converting it.
                teureType = 1;
                tvTeureChoose.setText("Month");
                dialog.dismiss();
            }
        });
        view.findViewById(R.id.tv_year).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                teureType = 12;
                tvTeureChoose.setText("Year");
                dialog.dismiss();
            }
        });

        Window w = dialog.getWindow();
        w.setGravity(Gravity.CENTER);
        // Outside touches do not close this picker; only choosing Month or Year dismisses it.
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();
    }

    public void downloadApk(String apkUrl) {
        // The progress dialog stays up until the success or failure callback dismisses it.
        dialogProgress.show();
        // The file is written to the shared download path as "download.apk", the same path
        // MainActivity installs from on request code 10086.
        DownloadUtils.getInstance().downloadApk(apkUrl, StringFormatUtils.getDownloadPath(), "download.apk", new DownloadUtils.OnDownloadListener() {
            @Override
            public void onDownloadSuccess(Object obj) {
                dialogProgress.dismiss();
                appEventsLogger.logEvent("fb_apk_download_complete");

                String filePath = StringFormatUtils.getDownloadPath() + "download.apk";
                // The download can finish after the fragment has detached. In that case
                // getActivity() is null and installation is skipped.
                if (getActivity() != null) {
                    DownloadUtils.installApk(getActivity(), filePath);
                }
            }

            @Override
            public void onDownloading(ProgressInfo progressInfo) {
                // The same percent drives the bar and the message; for example, 42 gives
                // "Downloading  ( 42 % )".
                dialogProgress.setProgress(progressInfo.getPercent());
                dialogProgress.setMsg("Downloading  ( " + progressInfo.getPercent() + " % )");
            }

            @Override
            public void onDownloadFailed() {
                dialogProgress.dismiss();
            }
        });
    }
}
