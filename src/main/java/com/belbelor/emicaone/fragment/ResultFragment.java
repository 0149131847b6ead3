/*
 * Shows the EMI result for the loan entered in MainFragment. newInstance packs the amount, the
 * tenure in months and the rate converted to a monthly fraction into arguments; onCreate reads
 * them back, and initView computes and displays the monthly EMI, principal, total interest and
 * total repayment in rupees. It also loads the banner from the URLs stored in the "UpdateInfo"
 * preferences and lets a banner click download and install an APK with a progress dialog. The
 * recalculate button pops the back stack to the input screen.
 */
package com.belbelor.emicaone.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.belbelor.emicaone.R;
import com.belbelor.emicaone.utils.DownloadCircleDialog;
import com.belbelor.emicaone.utils.DownloadUtils;
import com.belbelor.emicaone.utils.StringFormatUtils;
import com.facebook.appevents.AppEventsLogger;

import me.jessyan.progressmanager.body.ProgressInfo;

public class ResultFragment extends Fragment {

    /**
     * teure is in months and interestRate is a monthly fraction, as newInstance stores them.
     */
    private double amountRequired, interestRate, teure;
    private ImageView ivBanner;
    private DownloadCircleDialog dialogProgress;

    private TextView tvMonthlyEMI, tvTotalPrincinpal, tvTotalInterest, tvTotalRepayment;

    public static ResultFragment newInstance(double amountRequired, double teure, double interestRate) {
        ResultFragment resultFragment = new ResultFragment();
        Bundle bundle = new Bundle();
        bundle.putDouble("amountRequired", amountRequired);
        bundle.putDouble("teure", teure);
        // Converts an annual percentage to a monthly fraction by dividing by 12 months and by 100
        // percent, so 12 becomes 0.01.
        bundle.putDouble("interestRate", interestRate / 1200);
        resultFragment.setArguments(bundle);
        return resultFragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogProgress = new DownloadCircleDialog(getActivity());
        Bundle bundle = getArguments();
        // The 0 defaults apply only if a key is missing; newInstance sets all three.
        amountRequired = bundle.getDouble("amountRequired", 0);
        interestRate = bundle.getDouble("interestRate", 0);
        teure = bundle.getDouble("teure", 0);

    }

    private View view;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // With the view cached, coming back to this fragment keeps the computed texts, and
        // initView with its calculation runs once per instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_result, container, false);
            initView(view);
        }
        return view;
    }

    private void initView(final View view) {
        tvMonthlyEMI = view.findViewById(R.id.tv_monthly_emi);
        tvTotalPrincinpal = view.findViewById(R.id.tv_total_princinpal);
        tvTotalInterest = view.findViewById(R.id.tv_total_interest);
        tvTotalRepayment = view.findViewById(R.id.tv_total_repayment);
        ivBanner = view.findViewById(R.id.iv_banner);

        view.findViewById(R.id.btn_reralculate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getActivity().getSupportFragmentManager().popBackStack();
            }
        });

        // The result is computed once, from the arguments read in onCreate.
        ralculate(amountRequired, interestRate, teure);
        // Preferences are read right away, with no delay; whatever MainFragment last stored is
        // used.
        SharedPreferences sp = getActivity().getSharedPreferences("UpdateInfo", Context.MODE_PRIVATE);
        String bannerUrl = sp.getString("bannerUrl", "");
        final String downloadUrl = sp.getString("downloadUrl", "");
        if (!TextUtils.isEmpty(bannerUrl)) {
            // The banner image is set only for a Bitmap result; progress and failure are ignored.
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
        if (!TextUtils.isEmpty(downloadUrl)) {
            ivBanner.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A new logger is made on each click, unlike MainFragment, which keeps one.
                    AppEventsLogger logger = AppEventsLogger.newLogger(getActivity());
                    logger.logEvent("fb_banner_result");
                    downloadApk(downloadUrl);
                }
            });
        }
    }

    /**
     * 贷款的年、月还款额计算公式是一样的：
     * 月还款额=[贷款金额x月利率x(1+月利率)^还款月数]÷[(1+月利率)^还款月数-1]
     * 年还款额=[贷款金额x年利率x(1+年利率)^还款年数]÷[(1+年利率)^还款年数-1]
     * 注意：上述公式中的“^”号表示乘方，如2^3，就表示2的3次方
     *
     * @param amountRequired
     * @param interestRate
     * @param teure
     */
    private void ralculate(double amountRequired, double interestRate, double teure) {
        // Applies the formula above with monthly rate r and n months. A zero rate would make it
        // 0/0, so the principal is split evenly instead. Example: 12000 at 12% for 12 months gives
        // r = 0.01, (1.01)^12 ≈ 1.1268, and EMI ≈ 12000 × 0.01 × 1.1268 / 0.1268 ≈ 1066.19.
        double monthlyEmi = interestRate == 0 ? amountRequired / teure : amountRequired * interestRate * StringFormatUtils.power((interestRate + 1), teure) / (StringFormatUtils.power((interestRate + 1), teure) - 1);
        // Interest is everything repaid beyond the principal; in the example, 1066.19 × 12 − 12000
        // ≈ 794.3.
        double totalInterest = monthlyEmi * teure - amountRequired;
        double totalRepayment = monthlyEmi * teure;

        // Each amount gets the rupee sign and the StringFormatUtils.moneyFormat format.
        tvMonthlyEMI.setText("\u20b9 " + StringFormatUtils.moneyFormat(monthlyEmi, getActivity()));
        tvTotalPrincinpal.setText("\u20b9 " + StringFormatUtils.moneyFormat(amountRequired, getActivity()));
        tvTotalInterest.setText("\u20b9 " + StringFormatUtils.moneyFormat(totalInterest, getActivity()));
        tvTotalRepayment.setText("\u20b9 " + StringFormatUtils.moneyFormat(totalRepayment, getActivity()));
    }

    public void downloadApk(String apkUrl) {
        // Same download-and-install flow as MainFragment.downloadApk, but without the completion
        // event.
        dialogProgress.show();
        DownloadUtils.getInstance().downloadApk(apkUrl, StringFormatUtils.getDownloadPath()
                , "download.apk", new DownloadUtils.OnDownloadListener() {
                    @Override
                    public void onDownloadSuccess(Object obj) {
                        dialogProgress.dismiss();
                        String filePath = StringFormatUtils.getDownloadPath() + "download.apk";
                        // If the fragment has detached by the time the download finishes,
                        // getActivity() is null and installation is skipped.
                        if (getActivity() != null) {
                            DownloadUtils.installApk(getActivity(), filePath);
                        }
                    }

                    @Override
                    public void onDownloading(ProgressInfo progressInfo) {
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
