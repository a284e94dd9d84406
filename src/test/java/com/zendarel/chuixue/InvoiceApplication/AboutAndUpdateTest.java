/*
 * Drives the About screen and the app-update flow against a MockWebServer that stands in for the
 * update host. Each test points the update.baseUrl property at a fresh server and queues its
 * answers: first the version check's body, then the apk bytes. The tests then click through the
 * screens and wait for toasts, dialogs and notifications that the work posts back to the main
 * looper.
 */
package com.zendarel.chuixue.InvoiceApplication;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.zendarel.chuixue.InvoiceApplication.activity.BanquanActivity;
import com.zendarel.chuixue.InvoiceApplication.activity.HelpActivity;
import com.zendarel.chuixue.InvoiceApplication.activity.LicenseActivity;
import com.zendarel.chuixue.InvoiceApplication.application.MyApplication;
import com.zendarel.chuixue.InvoiceApplication.dialog.UpdateDialog;
import com.zendarel.chuixue.InvoiceApplication.network.RetrofitClient;

import java.io.File;
import java.time.Duration;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;
import okio.Buffer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** About and its pages, and the update check and download against a local update server. */
public class AboutAndUpdateTest extends AppTestSupport {
    private MockWebServer server;

    /**
     * The system property is set before any check runs. The static api field is cleared so that a
     * client built against an earlier test's server address is not carried over.
     */
    @Before
    public void startUpdateServer() throws Exception {
        server = new MockWebServer();
        server.start();
        System.setProperty("update.baseUrl", server.url("/").toString());
        // AppTestSupport notes that Robolectric keeps statics between tests, so this field has to
        // be reset here.
        setStatic(RetrofitClient.class, "api", null);
    }

    @After
    public void stopUpdateServer() throws Exception {
        server.shutdown();
        System.clearProperty("update.baseUrl");
    }

    /**
     * The License page is built directly rather than reached through About.
     */
    @Test
    public void aboutShowsTheVersionAndItsPagesOpenAndClose() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.id_main_btn_about);
        AboutActivity about = follow(main, AboutActivity.class);
        assertEquals("当前版本号1.4", text(about, R.id.id_ab_version));
        click(about, R.id.id_ab_banquanInformation);
        BanquanActivity banquan = follow(about, BanquanActivity.class);
        click(banquan, R.id.id_ban_back);
        assertTrue(banquan.isFinishing());
        click(about, R.id.id_ab_help);
        HelpActivity help = follow(about, HelpActivity.class);
        click(help, R.id.id_help_back);
        assertTrue(help.isFinishing());
        LicenseActivity license = Robolectric.buildActivity(LicenseActivity.class).setup().get();
        click(license, R.id.id_li_back);
        assertTrue(license.isFinishing());
        click(about, R.id.id_ab_back);
        assertTrue(about.isFinishing());
    }

    private void goOffline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private static UpdateDialog updateDialog() throws InterruptedException {
        // The dialog is shown from background work, so this polls until it is both the latest
        // dialog and showing.
        waitUntil(() -> ShadowDialog.getLatestDialog() instanceof UpdateDialog && ShadowDialog.getLatestDialog().isShowing());
        return (UpdateDialog) ShadowDialog.getLatestDialog();
    }

    /**
     * Toasts are reset first, so a matching toast left by an earlier check cannot satisfy the
     * wait.
     */
    private void check(AboutActivity about, MockResponse response, String toast) throws Exception {
        ShadowToast.reset();
        server.enqueue(response);
        click(about, R.id.id_ab_checkVersion);
        waitUntil(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void manualCheckSaysUpToDateOffersANewerVersionOrSaysItCannotCheck() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // A body of 5 gets the up-to-date toast. The request path shows which file on the update
        // host is read.
        check(about, new MockResponse().setBody("5"), "您使用的版本为最新版本哟");
        assertEquals("/app_update/updateVersionXGFPT.txt", server.takeRequest().getPath());

        server.enqueue(new MockResponse().setBody("6"));
        click(about, R.id.id_ab_checkVersion);
        Dialog dialog = updateDialog();
        dialog.findViewById(R.id.id_dia_cancel).performClick();
        assertFalse(dialog.isShowing());

        // A body of 1.5 and a connection dropped at the start both end in the same cannot-check
        // toast.
        check(about, new MockResponse().setBody("1.5"), "无法检验最新版本");
        check(about, new MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START), "无法检验最新版本");

        // The request count is taken before going offline to prove the offline check never reaches
        // the server.
        int requests = server.getRequestCount();
        goOffline();
        click(about, R.id.id_ab_checkVersion);
        assertEquals("网络连接失败，无法获取最新版本", ShadowToast.getTextOfLatestToast());
        assertEquals(requests, server.getRequestCount());
    }

    @Test
    public void startupCheckRunsOnceSilentlyWhenUpToDate() throws Exception {
        // The first MainActivity checks for an update once. The second must not, so after a short
        // sleep any late request would show in the count, and an up-to-date answer leaves no toast
        // or dialog.
        setStatic(MainActivity.class, "firstLaunch", true);
        server.enqueue(new MockResponse().setBody("5"));
        Robolectric.buildActivity(MainActivity.class).setup();
        waitUntil(() -> server.getRequestCount() == 1);
        Thread.sleep(300);
        Robolectric.buildActivity(MainActivity.class).setup();
        Thread.sleep(300);
        idle();
        assertEquals(1, server.getRequestCount());
        assertNull(ShadowToast.getLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void startupCheckOffersANewerVersionAndToastsWhenOffline() throws Exception {
        setStatic(MainActivity.class, "firstLaunch", true);
        server.enqueue(new MockResponse().setBody("6"));
        Robolectric.buildActivity(MainActivity.class).setup();
        updateDialog();

        // The flag is raised again so that the next MainActivity runs its startup check. Offline,
        // it gives the network toast, and the count stays at the single earlier request.
        setStatic(MainActivity.class, "firstLaunch", true);
        goOffline();
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals("网络连接失败，无法获取最新版本", ShadowToast.getTextOfLatestToast());
        assertEquals(1, server.getRequestCount());
    }

    private String notificationTitle() {
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Reads the title of the notification with id 291, which the download updates as it goes.
        return String.valueOf(shadowOf(shadowOf(manager).getNotification(291)).getContentTitle());
    }

    /** Answers the check with a newer version and the update button with an apk of `size` bytes. */
    private File download(AboutActivity about, int size) throws Exception {
        server.enqueue(new MockResponse().setBody("6"));
        // The apk is throttled to 1024 bytes per 100 ms, so 8192 bytes take about 800 ms. This
        // leaves time to see a partial percentage.
        server.enqueue(new MockResponse().setBody(new Buffer().write(new byte[size])).throttleBody(1024, 100, TimeUnit.MILLISECONDS));
        click(about, R.id.id_ab_checkVersion);
        updateDialog().findViewById(R.id.id_dia_update).performClick();
        // This is the file the download writes to, so tests can watch its length grow.
        return new File(MyApplication.storagePath, "/xinggu.apk");
    }

    @Test
    public void downloadShowsProgressAndRefusesAnApkNotSignedLikeTheApp() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        File apk = download(about, 8192);
        // Right after the update button is clicked, the title shows 0%.
        assertEquals("星谷发票通正在下载0%", notificationTitle());
        waitUntil(() -> apk.length() > 0);
        // Once bytes arrive, a second of looper time lets progress posts run, and the title must
        // then show 1% to 99%.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(notificationTitle(), notificationTitle().matches("星谷发票通正在下载[1-9][0-9]?%"));
        waitUntil(() -> apk.length() == 8192);
        Thread.sleep(300);
        idle();
        // The first recorded request is the version check, so it is skipped to reach the apk
        // request.
        server.takeRequest();
        assertEquals("/app_update/app-release.apk", server.takeRequest().getPath());
        assertTrue(notificationTitle().startsWith("星谷发票通正在下载"));
        // No archive info is registered for this file, so the download ends without the finished
        // title or an install screen.
        assertNull(shadowOf(about).getNextStartedActivity());
    }

    @Test
    public void aMatchingApkGetsTheInstallNotificationAndScreen() throws Exception {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        PackageInfo archive = new PackageInfo();
        archive.packageName = app.getPackageName();
        archive.signatures = new Signature[] {new Signature("0a0b0c")};
        // The installed package and the archive at the download path are given the same signature.
        // The signature check then passes, and the install screen opens.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).signatures = archive.signatures;
        shadowOf(app.getPackageManager()).setPackageArchiveInfo(new File(MyApplication.storagePath, "/xinggu.apk").getAbsolutePath(), archive);

        download(about, 2048);
        waitUntil(() -> "星谷发票通下载完成".equals(notificationTitle()));
        Intent install = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // The install intent carries a content: Uri for the apk.
        assertEquals("content", install.getData().getScheme());
    }
}
