/*
 * Robolectric tests that drive MainActivity end to end: the EMI form and its validation, the money
 * field filter, and the update and download flow. Each test starts a MockWebServer whose
 * dispatcher answers by path from the answers map, or with 404, so tests register replies before
 * launching. The upgrade request and downloads finish on OkHttp threads and post back to the
 * paused main looper. waitFor therefore polls a condition while draining that looper.
 */
package com.belbelor.emicaone;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.belbelor.emicaone.utils.ApiService;
import com.belbelor.emicaone.utils.StringFormatUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmiCalculatorTest {
    private final MockWebServer server = new MockWebServer();
    /**
     * A concurrent map, because the dispatcher reads it on server threads while test code writes
     * to it.
     */
    private final Map<String, MockResponse> answers = new ConcurrentHashMap<>();
    private MainActivity activity;

    @Before
    public void startServer() throws Exception {
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // encodedPath leaves out the query, so "/upgrade?packageName=..." matches the
                // "/upgrade" key.
                return answers.getOrDefault(request.getRequestUrl().encodedPath(), new MockResponse().setResponseCode(404));
            }
        });
        server.start();
        // Set before launch because ApiService reads baseUrl when each service is created.
        // url("/") keeps the trailing slash Retrofit needs.
        ApiService.baseUrl = server.url("/").toString();
    }

    @After
    public void stopServer() throws Exception {
        server.shutdown();
    }

    private void answerUpgrade(boolean update, boolean force, String downloadPath) {
        // The JSON mirrors UpdateInfo's fields. Both addresses point back at this server, so
        // downloads go through the same dispatcher, and "/banner.png" gets a 404 unless a test
        // registers it.
        answers.put("/upgrade", new MockResponse().setBody("{\"data\":{\"update\":" + update + ",\"force\":" + force
                + ",\"downloadUrl\":\"" + server.url(downloadPath) + "\",\"bannerUrl\":\"" + server.url("/banner.png") + "\"}}"));
    }

    private void launch() {
        // setup() runs the activity through create, start and resume, so the upgrade request is
        // already under way when this returns.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private SharedPreferences launchWithAnswer() throws InterruptedException {
        launch();
        SharedPreferences sp = activity.getSharedPreferences("UpdateInfo", Context.MODE_PRIVATE);
        // The test treats a stored bannerUrl key in the "UpdateInfo" preferences as the sign that
        // the upgrade reply was handled.
        waitFor(() -> sp.contains("bannerUrl"));
        return sp;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 500 rounds of about 10 ms, so roughly five seconds, before the final assert fails.
        for (int i = 0; i < 500 && !condition.getAsBoolean(); i++) {
            // Runs main-thread tasks posted from OkHttp callbacks, which Robolectric's paused
            // looper would otherwise hold.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(condition.getAsBoolean());
    }

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void calculate(String amount, String tenure, String rate) {
        type(R.id.et_amount_required, amount);
        type(R.id.et_teure, tenure);
        type(R.id.et_interest_rate, rate);
        activity.findViewById(R.id.btn_ralculate).performClick();
        // Advances the main looper clock by one second so work queued by the click, delayed or
        // not, runs before results are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void assertResult(String... values) {
        // The expected values are given in this order: monthly EMI, total principal, total
        // interest, total repayment.
        int[] ids = {R.id.tv_monthly_emi, R.id.tv_total_princinpal, R.id.tv_total_interest, R.id.tv_total_repayment};
        for (int i = 0; i < ids.length; i++) {
            assertEquals("\u20b9 " + values[i], text(ids[i]));
        }
    }

    @Test
    public void monthsGiveTheFourValuesAndRecalculateReturnsToTheForm() throws Exception {
        launch();
        waitFor(() -> server.getRequestCount() > 0);
        calculate("100000", "12", "12");
        // At 12% a year the monthly rate is 0.01. 100000 × 0.01 × 1.01^12 / (1.01^12 − 1) ≈
        // 8884.88, and 12 of those make 106618.55 in total, of which 6618.55 is interest.
        assertResult("8,884.88", "100,000.00", "6,618.55", "106,618.55");
        activity.findViewById(R.id.btn_reralculate).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // After recalculation the result views are gone from the hierarchy, while the entered
        // amount is kept.
        assertNull(activity.findViewById(R.id.tv_monthly_emi));
        assertEquals("100000", text(R.id.et_amount_required));
    }

    @Test
    public void yearsCountTwelveMonthsEach() {
        launch();
        activity.findViewById(R.id.tv_teure_choose).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_year).performClick();
        assertEquals("Year", text(R.id.tv_teure_choose));
        calculate("100000", "2", "12");
        // Two years count as 24 months: 1000 × 1.01^24 / (1.01^24 − 1) ≈ 4707.35, and 24 × 4707.35
        // is about 112976.33.
        assertResult("4,707.35", "100,000.00", "12,976.33", "112,976.33");
    }

    @Test
    public void eachMissingFieldShowsItsToastAndStaysOnTheForm() {
        launch();
        // A tenure of "0" is checked apart from an empty one, and each case has its own message.
        String[][] cases = {{"", "12", "12", "The amount required cannot be empty"}, {"100", "", "12", "The tenure cannot be empty"},
                {"100", "0", "12", "The tenure cannot be 0"}, {"100", "12", "", "The interest rate cannot be empty"}};
        for (String[] c : cases) {
            calculate(c[0], c[1], c[2]);
            assertEquals(c[3], ShadowToast.getTextOfLatestToast());
            assertNull(activity.findViewById(R.id.tv_monthly_emi));
        }
    }

    @Test
    public void moneyFieldsKeepAParsableAmount() {
        launch();
        String[][] cases = {{".5", "0.5"}, {"12.345", "12.34"}, {"05", "5"}, {"0.05", "0.05"}};
        for (String[] c : cases) {
            type(R.id.et_amount_required, c[0]);
            // setText runs the field's TextWatcher synchronously, so the text is already rewritten
            // when it is read back.
            assertEquals(c[1], text(R.id.et_amount_required));
        }
    }

    @Test
    public void anUpdateShowsTheDialogAndStoresBothUrls() throws Exception {
        answerUpgrade(true, false, "/app.apk");
        SharedPreferences sp = launchWithAnswer();
        // Both addresses are stored even when an update is offered.
        assertEquals(server.url("/app.apk").toString(), sp.getString("downloadUrl", ""));
        assertEquals(server.url("/banner.png").toString(), sp.getString("bannerUrl", ""));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.btn_upgrade).getVisibility());
        dialog.findViewById(R.id.btn_cancel).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void aForcedUpdateHidesCancelAndUpgradeDownloads() throws Exception {
        answerUpgrade(true, true, "/app.apk");
        // Registered before launch so the download started by the upgrade button succeeds.
        answers.put("/app.apk", new MockResponse().setBody("apk"));
        launchWithAnswer();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.GONE, dialog.findViewById(R.id.btn_cancel).getVisibility());
        assertFalse(shadowOf(dialog).isCancelableOnTouchOutside());
        dialog.findViewById(R.id.btn_upgrade).performClick();
        // Robolectric reports no install permission by default, so installApk opens the settings
        // screen for a result. Seeing that request shows the download finished and the install
        // step ran.
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
    }

    @Test
    public void withoutAnUpdateTheBannerArrivesAndItsTapDownloadsTheApkForTheInstaller() throws Exception {
        Buffer png = new Buffer();
        // A real 64×32 PNG, so the decoded banner can be told apart by its width.
        Bitmap.createBitmap(64, 32, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png.outputStream());
        // A fixed seed gives the same 100000 bytes each run, which is larger than one 8192-byte
        // buffer, so several progress updates are posted.
        byte[] apk = new byte[100000];
        new Random(1).nextBytes(apk);
        answers.put("/banner.png", new MockResponse().setBody(png));
        answers.put("/app.apk", new MockResponse().setBody(new Buffer().write(apk)));
        answerUpgrade(false, false, "/app.apk");
        launchWithAnswer();
        // With update false, no update dialog is shown.
        assertTrue(ShadowDialog.getShownDialogs().isEmpty());
        // Lets main-thread work delayed by up to two seconds run before the banner is checked.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        ImageView banner = activity.findViewById(R.id.iv_banner);
        waitFor(() -> ((BitmapDrawable) banner.getDrawable()).getBitmap().getWidth() == 64);

        banner.performClick();
        waitFor(() -> shadowOf(activity).peekNextStartedActivityForResult() != null);
        // The apk is written byte for byte as download.apk in the download folder.
        assertArrayEquals(apk, Files.readAllBytes(new File(StringFormatUtils.getDownloadPath(), "download.apk").toPath()));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog.isShowing());
        // The last progress update is 100000 of 100000 bytes, shown as 100 once the dialog has
        // closed.
        assertEquals("Downloading  ( 100 % )", ((TextView) dialog.findViewById(R.id.tv_msg)).getText().toString());
        IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(10086, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, request.intent.getAction());
        assertEquals("package:com.belbelor.emicaone", request.intent.getDataString());

        // Granting the permission and then returning the settings result makes MainActivity call
        // installApk again, which now opens the installer.
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, null);
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        // "download" is the FileProvider path name for the download folder; it is not part of the
        // file's path.
        assertEquals("content://com.belbelor.emicaone.fileprovider/download/download.apk", install.getDataString());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void aMissingApkOrALeftScreenInstallsNothing() throws Exception {
        answerUpgrade(false, false, "/app.apk");
        launchWithAnswer();
        calculate("100000", "12", "12");
        // With no "/app.apk" answer, the download gets a 404 and is reported as a failure; the
        // dialog shows and then closes, and nothing is installed.
        activity.findViewById(R.id.iv_banner).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        waitFor(() -> !dialog.isShowing());
        // The one-second body delay keeps the download running while the activity is recreated.
        answers.put("/app.apk", new MockResponse().setBody("apk").setBodyDelay(1, TimeUnit.SECONDS));
        activity.findViewById(R.id.iv_banner).performClick();
        activity.recreate(); // the phone turns before the download and the banner's two seconds end
        waitFor(() -> !dialog.isShowing());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // Neither the permission request nor the installer is started after the recreate.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
