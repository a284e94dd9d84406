/*
 * Checks the server's version number, offers an update, downloads the APK and hands it to the
 * system installer, showing progress in a notification. checkUpdate compares the server value with
 * the installed versionCode and, if it is newer, shows an UpdateDialog whose update button calls
 * downloadApk. The body is written to apkFile on the io scheduler while the static
 * downloadProgress is updated. A Handler runnable posts that value on RxBus, which
 * subscribeProgress turns into the notification. After a completed download, the APK's signatures
 * are compared with the installed app's before any install prompt appears.
 */
package com.zendarel.chuixue.InvoiceApplication.util;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.v4.content.FileProvider;
import android.support.v7.app.NotificationCompat;
import android.util.Log;
import android.widget.Toast;

import rx.Observer;
import rx.Subscription;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.schedulers.Schedulers;

import com.zendarel.chuixue.InvoiceApplication.MainActivity;
import com.zendarel.chuixue.InvoiceApplication.R;
import com.zendarel.chuixue.InvoiceApplication.application.MyApplication;
import com.zendarel.chuixue.InvoiceApplication.dialog.UpdateDialog;
import com.zendarel.chuixue.InvoiceApplication.model.IntValue;
import com.zendarel.chuixue.InvoiceApplication.network.RetrofitClient;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashSet;

import okhttp3.ResponseBody;

public class UpdateManager {
    /**
     * Held so unsubscribeAll can cancel the download, the version check and the progress listener.
     * Calling a method again replaces its field without cancelling the earlier subscription.
     */
    private Subscription updateSubscription;
    private Subscription versionSubscription;
    private Subscription progressSubscription;

    /**
     * One fixed path is used by every download, by the signature check and by both install
     * intents. MyApplication.storagePath must be set before an UpdateManager is created.
     */
    private File apkFile = new File(MyApplication.storagePath, "/xinggu.apk");


    /**
     * showLatest matters only when no update is found: true shows a toast that the app is current,
     * false stays silent.
     */
    public void checkUpdate(final Context context, final boolean showLatest) {
        versionSubscription = RetrofitClient.getApi().getVersionInfo()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<String>() {
                    @Override
                    public void onCompleted() {

                    }

                    @Override
                    public void onError(Throwable e) {
                        // A failed request only shows this toast; nothing is retried.
                        Toast.makeText(context, "无法检验最新版本", Toast.LENGTH_LONG).show();
                    }

                    @Override
                    public void onNext(String versionInfo) {
                        checkVersion(versionInfo);
                    }


                    public void checkVersion(String versionInfo) {
                        //获取当前应用的版本号
                        int versionCodeNow = 0;
                        try {
                            // If this lookup throws, versionCodeNow stays 0, so any positive
                            // server version counts as newer.
                            versionCodeNow = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        //获取服务器上最新版本号
                        int versionCodeNew = Integer.parseInt(versionInfo);
                        // The server text must be a bare integer, since parseInt rejects
                        // whitespace or a trailing newline. For example, "12" against an installed
                        // 11 shows the dialog, while 12 against 12 does not.
                        if (versionCodeNow < versionCodeNew) {
                            showUpdateDialog(context, "", apkFile);
                        } else if (showLatest) {
                            Toast.makeText(context, "您使用的版本为最新版本哟", Toast.LENGTH_SHORT).show();
                        }
                    }
                });
    }

    public void subscribeProgress(final Context context) {
        // Receives every IntValue posted on the shared RxBus, not only those from this class, and
        // shows each as the progress notification. No scheduler is set here, so the callback runs
        // on whatever thread RxBus emits on.
        progressSubscription = RxBus.getInstance().toObservable(IntValue.class)
                .subscribe(new Action1<IntValue>() {
                    @Override
                    public void call(IntValue intValue) {
                        handleProgress(intValue);
                    }

                    public void handleProgress(IntValue intValue) {
                        int progressValue = intValue.getValue();
                        Log.d("aaaa", "@@@@@@@@progress" + progressValue);
                        showProgressNotification(context, progressValue);
                    }
                });

    }

    /*
    显示更新提示
     */
    private void showUpdateDialog(final Context context, String info, final File file) {
        final UpdateDialog dialog = new UpdateDialog(context);
        // With cancelable off, back presses and outside touches don't close the dialog; only the
        // two button callbacks dismiss it.
        dialog.setCancelable(false);

        dialog.setMessage(info);
        //取消功能
        dialog.setCancelListener(new UpdateDialog.CancelListener() {
            @Override
            public void onCancel() {
                Log.d("aaaa", "onCancelClick");
                dialog.dismiss();
            }
        });
        //确认功能
        dialog.setUpdateListener(new UpdateDialog.UpdateListener() {
            @Override
            public void onUpdate() {
                Log.d("aaaa", "onUpdateClick");
                dialog.dismiss();
                // The 0% notification appears at once. Later notifications use the same id 291, so
                // each replaces it.
                showProgressNotification(context, 0);
                downloadApk(context, file);
            }
        });
        dialog.show();
    }

    public void showInstallNotification(Context context) {
        // The signature is checked here too, because this public method can be called directly,
        // without passing through the check in onCompleted.
        if (!isSignedLikeInstalledApp(context, apkFile)) {
            Log.d("aaaa", "apk signature mismatch");
            return;
        }
        Intent intent = new Intent(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            Uri contentUri = FileProvider.getUriForFile(context
                    , "com.zendarel.chuixue.InvoiceApplication.fileProvider", apkFile);
            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
        } else {
            intent.setDataAndType(Uri.fromFile(apkFile),
                    "application/vnd.android.package-archive");
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        Log.d("aaaa", "apkFile" + apkFile.toString());

        // Tapping the notification launches the install intent. Notifying under id 291 replaces
        // the progress notification in place.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(R.mipmap.ic_piao)
                .setContentIntent(pendingIntent)
                .setContentTitle("星谷发票通下载完成");

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(291, builder.build());
    }

    /**
     * Rebuilt on every call with id 291, so each call replaces the last one, and tapping it opens
     * MainActivity. For example, progress 37 gives a title ending in 37% and a bar at 37 of 100.
     */
    private void showProgressNotification(Context context, int progress) {
        Intent intent = new Intent(context, MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, 0);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        builder.setSmallIcon(R.mipmap.ic_piao)
                .setContentIntent(pendingIntent)
                .setContentTitle("星谷发票通正在下载" + progress + "%")
                .setProgress(100, progress, false);

        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.notify(291, builder.build());
    }

    /*
    下载更新文件
     */
    private static int downloadProgress = 0;
    /**
     * Created without a Looper argument, so it binds to the Looper of the thread that constructs
     * UpdateManager, and that thread must have one.
     */
    Handler handler = new Handler();
    /**
     * Reads the static downloadProgress, which writeApkToFile writes on the io thread, and posts
     * it once. The runnable does not reschedule itself, so each postDelayed call yields one
     * progress event.
     */
    Runnable progressTimeoutRunnable =new Runnable() {
        @Override
        public void run() {
            RxBus.getInstance().post(new IntValue(downloadProgress));
        }
    };
    private void downloadApk(final Context context, final File file) {


        Log.d("aaaa", "downLoadAPK");
        // Schedules a single progress report one second after the download starts.
        handler.postDelayed(progressTimeoutRunnable, 1000);
        updateSubscription = RetrofitClient.getApi().downloadApk()
                .map(new Func1<ResponseBody, File>() {
                    @Override
                    public File call(ResponseBody responseBody) {
                        // Runs on the io scheduler set below, so file writing stays off the main
                        // thread. A failed write ends in onError, as a failed request does.
                        File written = writeFile(responseBody);
                        if (written == null) throw new RuntimeException("apk download failed");
                        return written;
                    }

                    public File writeFile(ResponseBody responseBody) {
                        return writeApkToFile(responseBody, file);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(new Observer<File>() {
                    @Override
                    public void onCompleted() {
                        // downloadProgress is reset here and in onError, so the next download
                        // starts from 0.
                        downloadProgress = 0;
                        Log.d("aaaa", "---------onCompleted");
                        // This check guards the direct installer launch below;
                        // showInstallNotification repeats it for its own notification.
                        if (!isSignedLikeInstalledApp(context, apkFile)) {
                            Log.d("aaaa", "apk signature mismatch");
                            return;
                        }
                        showInstallNotification(context);
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            Uri contentUri = FileProvider.getUriForFile(context
                                    , "com.zendarel.chuixue.InvoiceApplication.fileProvider", apkFile);
                            intent.setDataAndType(contentUri, "application/vnd.android.package-archive");
                        } else {
                            intent.setDataAndType(Uri.fromFile(apkFile),
                                    "application/vnd.android.package-archive");
                            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        }
                        // Launches the installer directly as well as through the notification.
                        // Before N, the NEW_TASK flag lets a non-Activity context start it.
                        context.startActivity(intent);
                    }

                    @Override
                    public void onError(Throwable e) {

                        Log.d("aaaa", "---------onerror");
                        // Takes down the progress notification and its pending update.
                        downloadProgress = 0;
                        handler.removeCallbacks(progressTimeoutRunnable);
                        ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(291);
                        Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                    }

                    // Called once with the written file; the follow-up work is all in onCompleted.
                    @Override
                    public void onNext(File written) {

                        Log.d("aaaa", "---------onNext");
                    }
                });

    }

    /**
     * Each subscription is checked for null and for being already unsubscribed, so calling this
     * before anything has started, or more than once, has no further effect.
     */
    public void unsubscribeAll() {
        if (updateSubscription != null && !updateSubscription.isUnsubscribed()) {
            updateSubscription.unsubscribe();
        }
        if (versionSubscription != null && !versionSubscription.isUnsubscribed()) {
            versionSubscription.unsubscribe();
        }
        if (progressSubscription != null && !progressSubscription.isUnsubscribed()) {
            progressSubscription.unsubscribe();
        }
    }

    /**
     * Returns true only if the file exists and parses as an APK with this app's package name and a
     * non-empty set of signatures equal to the installed app's. Any failed lookup gives false.
     * Comparing sets makes signature order irrelevant.
     */
    private boolean isSignedLikeInstalledApp(Context context, File file) {
        if (file == null || !file.exists()) {
            return false;
        }
        PackageManager pm = context.getPackageManager();
        PackageInfo archiveInfo = pm.getPackageArchiveInfo(file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
        if (archiveInfo == null || !context.getPackageName().equals(archiveInfo.packageName)
                || archiveInfo.signatures == null || archiveInfo.signatures.length == 0) {
            return false;
        }
        try {
            PackageInfo installedInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            if (installedInfo.signatures == null || installedInfo.signatures.length == 0) {
                return false;
            }
            return new HashSet<Signature>(Arrays.asList(installedInfo.signatures))
                    .equals(new HashSet<Signature>(Arrays.asList(archiveInfo.signatures)));
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Copies the body to the file in 4096-byte chunks. It returns the file on success or null on
     * any IOException, and the map step turns null into onError. Progress is the integer percent
     * of contentLength written so far.
     */
    private File writeApkToFile(ResponseBody body, File file) {
        try {
            Log.d("aaaa", file.getAbsolutePath());
            InputStream inputStream = null;
            OutputStream outputStream = null;
            try {
                byte[] fileReader = new byte[4096];
                long fileSize = body.contentLength();
                long fileSizeDownloaded = 0;
                inputStream = body.byteStream();
                // FileOutputStream truncates any earlier APK at this path before writing.
                outputStream = new FileOutputStream(file);
                while (true) {
                    int read = inputStream.read(fileReader);
                    if (read == -1) {
                        break;
                    }
                    outputStream.write(fileReader, 0, read);
                    fileSizeDownloaded += read;
                    Log.d("aaaa", "file download: " + fileSizeDownloaded + " of " + fileSize);
                    // Multiplied before dividing to avoid integer truncation: 2048 of 4096 bytes
                    // gives 100*2048/4096 = 50. An unknown (-1) or zero length leaves it as it is.
                    if (fileSize > 0) downloadProgress = (int)(100 * fileSizeDownloaded / fileSize);
                    // At 100% any pending progress report is cancelled, so a download that
                    // finishes within a second posts no progress event.
                    if(downloadProgress == 100) {
                        handler.removeCallbacks(progressTimeoutRunnable);
                    }
                }
                outputStream.flush();
            } catch (IOException e) {
                // An IOException during the copy yields null, and the outer catch does the same
                // for exceptions thrown while closing the streams.
                file = null;
            } finally {
                if (inputStream != null) {
                    inputStream.close();
                }
                if (outputStream != null) {
                    outputStream.close();
                }
            }
        } catch (IOException e) {
            file = null;
        }
        return file;
    }
}
