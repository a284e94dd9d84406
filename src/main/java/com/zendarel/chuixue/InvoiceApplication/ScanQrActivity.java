/*
 * Scans a QR code with the camera, or decodes one from an image picked in the gallery, and hands
 * the outcome to the caller through setResult before closing. Both paths build the same bundle:
 * RESULT_TYPE set to success with the decoded text, or to failed with an empty string. The
 * activity result code is RESULT_OK in both cases, so callers must read RESULT_TYPE to tell them
 * apart. The back button closes without a result.
 */
package com.zendarel.chuixue.InvoiceApplication;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.uuzuche.lib_zxing.activity.CaptureFragment;
import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.zendarel.chuixue.InvoiceApplication.util.FileUtils;

/**
 * @此类是扫描二维码界面
 * @此处在onActivityResult()方法中，对相册选择扫描作了判断
 */

public class ScanQrActivity extends AppCompatActivity {

    Button searchByPicButton,backButton; //分别是相册扫描按钮、返回按钮

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_scan_qr);

        CaptureFragment captureFragment = new CaptureFragment();
        // Gives the capture fragment the my_camera layout as its arguments, which has to happen
        // before the fragment is added in the transaction below.
        CodeUtils.setFragmentArgs(captureFragment, R.layout.my_camera);

        captureFragment.setAnalyzeCallback(new CodeUtils.AnalyzeCallback() {
            @Override
            public void onAnalyzeSuccess(Bitmap mBitmap, String result) {

                Intent resultIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt(CodeUtils.RESULT_TYPE, CodeUtils.RESULT_SUCCESS);
                bundle.putString(CodeUtils.RESULT_STRING, result);
                resultIntent.putExtras(bundle);
                setResult(RESULT_OK, resultIntent);
                ScanQrActivity.this.finish();
            }

            @Override
            public void onAnalyzeFailed() {

                Intent resultIntent = new Intent();
                Bundle bundle = new Bundle();
                bundle.putInt(CodeUtils.RESULT_TYPE, CodeUtils.RESULT_FAILED);
                bundle.putString(CodeUtils.RESULT_STRING, "");
                resultIntent.putExtras(bundle);
                setResult(RESULT_OK, resultIntent);
                ScanQrActivity.this.finish();
            }
        });

        getSupportFragmentManager().beginTransaction().replace(R.id.id_scanwindow, captureFragment).commit();

        bindViews();
        searchByPicButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //打开相册
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                // Request code 1 is what onActivityResult checks to recognise the gallery pick.
                startActivityForResult(intent,1);
            }
        });

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Finishing without setResult gives the caller RESULT_CANCELED and no data.
                ScanQrActivity.this.finish();


            }
        });
    }

    /**
     * 获取到相册里面的图片路径做二维码和条形码识别
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only gallery results carrying data are handled; a cancelled pick normally returns no
        // data, so the scanner simply stays open.
        if(requestCode==1&&data!=null) {
            Uri uri = data.getData();
            try {
                //通过URI获取到文件的绝对路径
                Log.d("oooo",FileUtils.getPath(ScanQrActivity.this, uri));

                //查找二维码并解析
                CodeUtils.analyzeBitmap(FileUtils.getPath(ScanQrActivity.this, uri), new CodeUtils.AnalyzeCallback() {

                    @Override
                    public void onAnalyzeSuccess(Bitmap mBitmap, String result) {

                        Log.d("oooo","相册解析二维码成功");
                        Intent resultIntent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putInt(CodeUtils.RESULT_TYPE, CodeUtils.RESULT_SUCCESS);
                        bundle.putString(CodeUtils.RESULT_STRING, result);
                        Log.d("oooo","result:"+result);
                        resultIntent.putExtras(bundle);
                        setResult(RESULT_OK, resultIntent);
                        ScanQrActivity.this.finish();

                    }
                    @Override
                    public void onAnalyzeFailed() {

                        Log.d("oooo","相册解析二维码失败");
                        Intent resultIntent = new Intent();
                        Bundle bundle = new Bundle();
                        bundle.putInt(CodeUtils.RESULT_TYPE, CodeUtils.RESULT_FAILED);
                        bundle.putString(CodeUtils.RESULT_STRING, "");
                        resultIntent.putExtras(bundle);
                        setResult(RESULT_OK, resultIntent);
                        ScanQrActivity.this.finish();
                    }
                });

            } catch (Exception e) {

                // Any exception while resolving or decoding shows a toast and keeps the scanner
                // open instead of returning a result.
                e.printStackTrace();
                Toast.makeText(ScanQrActivity.this,"无法读取该图片",Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void bindViews() {

        searchByPicButton = (Button) findViewById(R.id.id_searchByPic);
        backButton = (Button) findViewById(R.id.id_qr_back);
    }
}
