/*
 * Runs once at process start-up. It picks a storage directory, creates it and publishes it in the
 * static storagePath, then initialises the ZXing display settings and the xUtils framework.
 */
package com.zendarel.chuixue.InvoiceApplication.application;

import android.app.Application;
import android.os.Environment;

import com.uuzuche.lib_zxing.activity.ZXingLibrary;

import java.io.File;

import org.xutils.x;

public class MyApplication extends Application {
    public static String storagePath;

    @Override
    public void onCreate() {
        initStorage();

        super.onCreate();
        ZXingLibrary.initDisplayOpinion(this);

        x.Ext.init(this);
        x.Ext.setDebug(true);
    }

    private void initStorage() {
        boolean exist = Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED);
        // External storage is used only when it is mounted; otherwise the app's internal files
        // directory is used. Either way a vendor subfolder is appended and created if absent.
        if (exist) {
            storagePath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            storagePath = getApplicationContext().getFilesDir().toString();
        }
        storagePath += "/vendor";
        File file = new File(storagePath);
        if (!file.exists()) {
            file.mkdirs();
        }
    }
}
