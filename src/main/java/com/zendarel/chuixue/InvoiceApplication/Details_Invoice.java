/*
 * Shows one invoice header from the shared list MainActivity.invoiceList, at the position passed
 * in the intent, and renders it as a QR code. refreshInvoice reads the entry, fills either the
 * personal or the company table, and calls generateQrCode. generateQrCode picks the QR text by
 * providerType and builds the bitmap on a worker thread, which hands it back through uiHandler
 * message 1. A radio change sends message 2 to rebuild the code, and a background loop sends
 * message 3 to swap the hint text. A long press offers saving or sharing qrBitmap; results from
 * the editor reload the entry, and results from the share chooser delete the temporary file.
 */
package com.zendarel.chuixue.InvoiceApplication;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.uuzuche.lib_zxing.activity.CodeUtils;
import com.zendarel.chuixue.InvoiceApplication.application.MyApplication;
import com.zendarel.chuixue.InvoiceApplication.dialog.ShareDialog;
import com.zendarel.chuixue.InvoiceApplication.model.Invoice;
import com.zendarel.chuixue.InvoiceApplication.util.ShareEncoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class Details_Invoice extends AppCompatActivity {

    private Button backButton,editButton;
    private TableLayout personalTable, companyTable;
    private TextView nameText, companyPhoneText, emailText, invoiceNumText, styleText, addressText,
            personalPhoneText, bankText, bankAccountText,hintText;
    private RadioGroup styleGroup;
    /**
     * Index into MainActivity.invoiceList, read from the extra "postion" with a default of -1, and
     * forwarded to the editor under "position".
     */
    private int invoicePosition;
    /**
     * Written by the worker thread in generateQrCode and read on the main thread by message 1 and
     * by save or share; null until the first render has finished.
     */
    private  Bitmap qrBitmap;
    private ImageView qrImage;
    private Invoice invoice;
    /**
     * Flipped on every message 3, so the two hints alternate; because it starts true, the first
     * message shows the long-press hint.
     */
    private boolean hintToggle = true;
    private String qrContent;
    /**
     * 1 selects ShareEncoder.buildPlainText and 2 selects ShareEncoder.encodeInvoice; any other
     * value leaves qrContent as it was.
     */
    private int providerType = 1;

    /**
     * Temporary PNG written by shareBitmap; onActivityResult deletes it for request code 2.
     */
    private File imageFile;
    private ShareDialog shareDialog;
    /**
     * Created with the activity on the main thread, so every case runs there and may touch views.
     * Message 1 shows the finished bitmap, 2 rebuilds the code for the current invoice, and 3
     * toggles the hint. Returning false lets the Handler's own handleMessage run as well.
     */
    private Handler uiHandler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    qrImage.setImageBitmap(qrBitmap);
                    break;
                case 2:
                    generateQrCode(invoice);
                    break;
                case 3:
                    hintToggle = !hintToggle;
                    if (hintToggle) {
                        hintText.setText("商家扫描二维码，快速获取抬头信息");
                    } else {
                        hintText.setText("长按二维码，分享抬头信息");
                    }
                    break;

            }
            return false;
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_details__invoice);
        Intent intent = getIntent();
        invoicePosition = intent.getIntExtra("postion", -1);
        // Read but not used here; refreshInvoice decides the layout from invoice.getStyle()
        // instead.
        boolean isPerson = intent.getBooleanExtra("isPerson", false);
        //控件绑定
        bindViews();
        //设置抬头回退键
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        //为选择生成二维码样式设置监听
        styleGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.rb_Ali) {
                    providerType = 1;
                } else if (checkedId == R.id.rb_XingGu) {
                    providerType = 2;
                }
                // Rebuilds the QR code with the newly chosen providerType, going through the
                // handler onto the main thread.
                uiHandler.sendEmptyMessage(2);
            }
        });
        // Must come after bindViews, because it writes into the bound views.
        refreshInvoice();
        editButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //调转到编辑页面
                Intent intent = new Intent(Details_Invoice.this, Edit_InvoiceHead.class);
                intent.putExtra("position", invoicePosition);
                // Request code 1 makes onActivityResult reload the entry once the editor closes.
                startActivityForResult(intent, 1);
            }
        });

        qrImage.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                shareDialog = new ShareDialog(Details_Invoice.this);
                shareDialog.setSaveListener(new ShareDialog.SaveListener() {
                    @Override
                    public void onSave() {
                        shareDialog.dismiss();
                        saveToGallery(qrBitmap);
                    }
                });
                shareDialog.setShareListener(new ShareDialog.ShareListener() {
                    @Override
                    public void onShare() {
                        shareDialog.dismiss();
                        shareBitmap(qrBitmap);
                    }
                });
                shareDialog.show();
                // Returning false leaves the long click unconsumed.
                return false;
            }
        });

        // Posts message 3 every 5000 ms until this activity finishes. An interrupt during the
        // sleep is only printed, and the loop continues.
        new Thread(new Runnable() {
            @Override
            public void run() {
                while (!isFinishing()) {
                    //每5秒切换一次提示文字
                    uiHandler.sendEmptyMessage(3);
                    try {
                        Thread.sleep(5000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }).start();
    }

    /**
     * 分享生成好的二维码图片
     */
    private void shareBitmap(Bitmap target) {
        //生成图片
        Log.d("sasa", "saveth=  " + MyApplication.storagePath);
        // The name comes from the current time in milliseconds, so repeated shares write separate
        // files into MyApplication.storagePath.
        imageFile = new File(MyApplication.storagePath, System.currentTimeMillis() + ".png");
        Log.d("sasa", "absoultpath=  " + imageFile.getAbsolutePath());
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(imageFile);
            target.compress(Bitmap.CompressFormat.PNG, 100, fos);
            Log.d("sasa", "图片保存");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this,"分享失败",Toast.LENGTH_SHORT).show();
            return;
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                    fos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("image/*");
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
        // Request code 2 makes onActivityResult delete imageFile when the chooser returns.
        startActivityForResult(Intent.createChooser(shareIntent, getTitle()), 2);
    }

    /**
     * 根据传入数据生成相应二维码内容
     */
    private void generateQrCode(Invoice invoice) {
        // With providerType 1 the plain-text form is used; with 2 the encoded form is used.
        if (providerType == 1) {
            qrContent = ShareEncoder.buildPlainText(invoice);
        } else if (providerType == 2) {
            qrContent = ShareEncoder.encodeInvoice(invoice);
        }
        // Encoding runs off the main thread, and message 1 then places the result in qrImage on
        // the main thread.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // An 800 by 800 pixel code with no logo, since the last argument is null.
                qrBitmap = CodeUtils.createImage(qrContent, 800, 800, null);
                uiHandler.sendEmptyMessage(1);
                Log.d("mmmm", "run");
            }
        }).start();
    }

    /**
     * 保存到本地相册
     */
    private void saveToGallery(Bitmap bitmap) {
        // Writes the PNG, asks MediaStore to insert a copy, and then broadcasts a scan request for
        // the written file. A failed write is reported and stops there; a failed insert is only
        // printed.
        String fileName = System.currentTimeMillis() + ".png";
        File file = new File(MyApplication.storagePath, fileName);
        Log.d("sasa", "absoultpath=  " + file.getAbsolutePath());
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(file);
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
            Log.d("sasa", "图片保存");
        } catch (Exception e) {
            e.printStackTrace();
            Toast.makeText(this,"保存失败",Toast.LENGTH_SHORT).show();
            return;
        } finally {
            if (null != fos) {
                try {
                    fos.close();
                    fos.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        try {//插入媒体库的内部数据库里
            // Copies the written file into MediaStore with fileName as its title; a missing file
            // only prints the exception.
            MediaStore.Images.Media.insertImage(getApplicationContext().getContentResolver(), file.getAbsolutePath(), fileName, null);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        //通知媒体库扫描该文件
        Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        Uri uri = Uri.fromFile(file);
        intent.setData(uri);
        sendBroadcast(intent);
        Toast.makeText(this,"已保存至本地相册",Toast.LENGTH_SHORT).show();
    }

    private void bindViews(){
        backButton = (Button) findViewById(R.id.id_de_back);
        personalTable = (TableLayout) findViewById(R.id.id_de_PersonTAB);
        companyTable = (TableLayout) findViewById(R.id.de_companyTAB);
        nameText = (TextView) findViewById(R.id.id_de_name);
        styleText = (TextView) findViewById(R.id.id_de_invoiceStyle);
        companyPhoneText = (TextView) findViewById(R.id.id_de_phoneNum);
        emailText = (TextView) findViewById(R.id.id_de_email);
        invoiceNumText = (TextView) findViewById(R.id.id_de_invoicenum);
        addressText = (TextView) findViewById(R.id.id_de_address);
        personalPhoneText = (TextView) findViewById(R.id.id_de_phoneNum2);
        bankText = (TextView) findViewById(R.id.id_de_bank);
        bankAccountText = (TextView) findViewById(R.id.id_de_bankAccount);
        qrImage = (ImageView) findViewById(R.id.id_QRBItmap);
        styleGroup = (RadioGroup)findViewById(R.id.id_rg_companyStyle);
        editButton = (Button) findViewById(R.id.id_de_edit);
        hintText = (TextView) findViewById(R.id.tv_de_notify);
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the request code is checked, so a cancelled edit also reloads. Code 2 is the share
        // chooser.
        switch (requestCode){
            case 1:
                refreshInvoice();
                break;
            case 2:
                if(imageFile.exists()){
                    imageFile.delete();
                }
                break;
        }
    }

    //刷新抬头信息并生成二维码
    private void refreshInvoice() {
        // Re-reads from the shared list on each call, so edits the editor made to the same entry
        // appear here. Style 1 is personal; any other value is shown as a company.
        invoice = MainActivity.invoiceList.get(invoicePosition);
        if (invoice.getStyle() == 1) {
            //个人抬头
            personalTable.setVisibility(View.VISIBLE);
            companyTable.setVisibility(View.GONE);
            nameText.setText(invoice.getName());
            styleText.setText("个人");
            personalPhoneText.setText(invoice.getPhone_number());
            emailText.setText(invoice.getEmail());
            //生成二维码
            generateQrCode(invoice);
        } else {
            //企业抬头
            companyTable.setVisibility(View.VISIBLE);
            personalTable.setVisibility(View.GONE);
            nameText.setText(invoice.getName());
            styleText.setText("单位");
            companyPhoneText.setText(invoice.getPhone_number());
            invoiceNumText.setText(invoice.getInvoice_number());
            addressText.setText(invoice.getAddress());
            bankText.setText(invoice.getBank());
            bankAccountText.setText(invoice.getBank_account());
            //生成二维码
            generateQrCode(invoice);
        }
    }
}
