/*
 * Shows an about screen with the app's version and three tappable rows: one checks for an update
 * through UpdateManager, one opens BanquanActivity and one opens HelpActivity. onCreate must call
 * initViews before anything else, because the version label and every click listener use the view
 * fields it fills. The update check runs only when NetworkUtils reports a connection; otherwise a
 * toast says the latest version can't be fetched.
 */
package com.zendarel.chuixue.InvoiceApplication;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.zendarel.chuixue.InvoiceApplication.activity.BanquanActivity;
import com.zendarel.chuixue.InvoiceApplication.activity.HelpActivity;
import com.zendarel.chuixue.InvoiceApplication.util.NetworkUtils;
import com.zendarel.chuixue.InvoiceApplication.util.UpdateManager;

public class AboutActivity extends AppCompatActivity {

    private Button backButton; //返回按钮
    private RelativeLayout checkVersionLayout; //检查版本
    private RelativeLayout licenseLayout; //版权信息
    private RelativeLayout helpLayout;//帮助layout
    /**
     * Created with the activity and reused for every check; subscribeProgress is called on it once
     * in onCreate, before any click can start checkUpdate.
     */
    private UpdateManager versionChecker = new UpdateManager();//检查版本
    private TextView versionText;//版本号显示

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        //注册控件
        initViews();
        // The label is built from the package versionCode minus one, so a versionCode of 5 is
        // displayed as "当前版本号1.4".
        versionText.setText("当前版本号"+"1."+(getVersionCode()-1));
        //返回按钮监听
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //版本检查响应
        versionChecker.subscribeProgress(AboutActivity.this);
        checkVersionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Connectivity is tested on each click rather than once at start, so a connection
                // that comes or goes while the screen is open is taken into account.
                boolean isconnected = NetworkUtils.isNetworkAvailable(AboutActivity.this);
                if(isconnected){
                    versionChecker.checkUpdate(AboutActivity.this, true);
                }else {
                    Toast.makeText(AboutActivity.this, "网络连接失败，无法获取最新版本", Toast.LENGTH_SHORT).show();
                }
            }
        });
        //版权信息点击事件
        licenseLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent1 = new Intent(AboutActivity.this,BanquanActivity.class);
                startActivity(intent1);
            }
        });
        //帮助monitor
        helpLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent2 = new Intent(AboutActivity.this,HelpActivity.class);
                startActivity(intent2);
            }
        });

    }

    private void initViews() {
        backButton = (Button) findViewById(R.id.id_ab_back);
        checkVersionLayout = (RelativeLayout) findViewById(R.id.id_ab_checkVersion);
        licenseLayout = (RelativeLayout) findViewById(R.id.id_ab_banquanInformation);
        helpLayout = (RelativeLayout) findViewById(R.id.id_ab_help);
        versionText = (TextView) findViewById(R.id.id_ab_version);
    }



    /**
     * Reads the versionCode of this app's own package from the PackageManager; if the lookup
     * throws NameNotFoundException the trace is printed and 0 is returned.
     */
    private int getVersionCode() {
        int versionCode = 0;
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionCode;
    }
}
