/*
 * Collects an invoice title for either a personal or a company buyer, checks it and stores it
 * through InvoiceDao in MainActivity's static db. A radio group sets invoiceType and swaps which
 * table of fields is visible, and the save handler reads only the fields of that type. Instead of
 * typing, the user can scan a QR code: the camera permission is checked or requested via
 * EasyPermissions, ScanQrActivity is launched, and onActivityResult decodes the returned text and
 * fills the form through fillForm. Permission results are routed from onRequestPermissionsResult
 * back into EasyPermissions, which calls onPermissionsGranted or onPermissionsDenied.
 */
package com.zendarel.chuixue.InvoiceApplication;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TableLayout;
import android.widget.Toast;

import com.kyleduo.switchbutton.SwitchButton;
import com.zendarel.chuixue.InvoiceApplication.db.InvoiceDao;
import com.zendarel.chuixue.InvoiceApplication.util.FormValidator;
import com.zendarel.chuixue.InvoiceApplication.util.ShareDecoder;
import com.zendarel.chuixue.InvoiceApplication.model.Invoice;

import java.util.List;

import org.xutils.ex.DbException;

import pub.devrel.easypermissions.AfterPermissionGranted;
import pub.devrel.easypermissions.AppSettingsDialog;
import pub.devrel.easypermissions.EasyPermissions;

public class AddInvoice extends AppCompatActivity implements EasyPermissions.PermissionCallbacks {

    private Button backButton;
    private Button scanButton;
    private RadioGroup typeRadioGroup;
    private TableLayout companyTable;
    private TableLayout personalTable;
    private Button saveButton;
    private EditText addressEdit;
    private EditText bankEdit;
    private EditText bankAccountEdit;
    private EditText emailEdit;
    private EditText invoiceNumberEdit;
    private EditText phoneEdit;
    private EditText personalPhoneEdit;
    /**
     * One name field serves both types, so the title name is kept when the user switches between
     * personal and company.
     */
    private EditText nameEdit;
    private SwitchButton defaultSwitch;

    // 1 = 个人, 2 = 单位
    private int invoiceType = 2;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_invoice);

        initViews();
        //选择个人或单位的时候
        typeRadioGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Any checked id other than rb_company is treated as personal, and the type and
                // the visible table are always changed together.
                if (checkedId == R.id.rb_company) {
                    invoiceType = 2;
                    companyTable.setVisibility(View.VISIBLE);
                    personalTable.setVisibility(View.GONE);
                } else {
                    invoiceType = 1;
                    personalTable.setVisibility(View.VISIBLE);
                    companyTable.setVisibility(View.GONE);
                }
            }
        });

        //扫描按钮监听
        scanButton.setOnClickListener(new View.OnClickListener() {
            @AfterPermissionGranted(102)
            @Override
            public void onClick(View v) {
                // Without the camera permission, the request is made with code 102 and the scanner
                // is not started on this click.
                if (!EasyPermissions.hasPermissions(AddInvoice.this, Manifest.permission.CAMERA)) {
                    EasyPermissions.requestPermissions(AddInvoice.this, "当前操作需要授予照相机的权限", 102, Manifest.permission.CAMERA);
                } else {
                    //转跳到扫描界面
                    Intent intent = new Intent(AddInvoice.this, ScanQrActivity.class);
                    // Request code 1 is not checked in onActivityResult, which looks only at the
                    // result code and the extras.
                    startActivityForResult(intent, 1);
                }
            }
        });

        //返回按钮监听
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //保存按钮监听
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (invoiceType == 1) {
                    // Every space is stripped from every field, the name included, so "Li Ming" is
                    // saved as "LiMing".
                    String name = nameEdit.getText().toString().replace(" ", "");
                    String p_number = personalPhoneEdit.getText().toString().replace(" ", "");
                    String email = emailEdit.getText().toString().replace(" ", "");
                    // The name is the only required field; phone and email may be left empty, but
                    // a non-empty value must pass its FormValidator check or the save stops with a
                    // toast.
                    if (!TextUtils.isEmpty(name)) {
                        if (!TextUtils.isEmpty(p_number) && !FormValidator.isPhoneNumber(p_number)) {
                            Toast.makeText(AddInvoice.this, "请填写正确手机号码", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!TextUtils.isEmpty(email) && !FormValidator.isEmail(email)) {
                            Toast.makeText(AddInvoice.this, "请填写正确邮箱地址", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            Invoice invoice = new Invoice();
                            invoice.setName(name);
                            // Style is written with the same 1/2 code as invoiceType, the same
                            // code fillForm reads back from a decoded invoice.
                            invoice.setStyle(1);
                            invoice.setPhone_number(p_number);
                            invoice.setEmail(email);
                            // When the switch is off the setter is not called, so the record keeps
                            // whatever default the Invoice object starts with.
                            if (defaultSwitch.isChecked()) {
                                invoice.setIs_default(true);
                            }
                            // The static db field of MainActivity is used; this activity opens no
                            // database of its own.
                            InvoiceDao.saveInvoice(MainActivity.db, invoice);
                            Log.d("mmmm","保存成功");
                        } catch (DbException e) {
                            // A failed save keeps the form open with the entry, to try again.
                            e.printStackTrace();
                            Toast.makeText(AddInvoice.this, "保存失败", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        // The screen closes only after saveInvoice returns without a DbException.
                        finish();
                    } else {
                        Toast.makeText(AddInvoice.this, "请填写抬头名称", Toast.LENGTH_SHORT).show();
                    }
                } else if (invoiceType == 2) {
                    // Company titles read the company table's own phone field rather than the
                    // personal one.
                    String name = nameEdit.getText().toString().replace(" ", "");
                    String invoice_num = invoiceNumberEdit.getText().toString().replace(" ", "");
                    String address = addressEdit.getText().toString().replace(" ", "");
                    String phone = phoneEdit.getText().toString().replace(" ", "");
                    String bank = bankEdit.getText().toString().replace(" ", "");
                    String bankAccount = bankAccountEdit.getText().toString().replace(" ", "");
                    if (!TextUtils.isEmpty(name)) {
                        // Tax number, phone and bank account are each optional but checked when
                        // filled; the first failing check shows its toast and nothing is saved,
                        // while address and bank are stored without any check.
                        if (!TextUtils.isEmpty(invoice_num) && !FormValidator.isTaxNumber(invoice_num)) {
                            Toast.makeText(AddInvoice.this, "税号为15到20位的数字和字母", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!TextUtils.isEmpty(phone) && !FormValidator.isPhoneNumber(phone)) {
                            Toast.makeText(AddInvoice.this, "请填写正确手机号码", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!TextUtils.isEmpty(bankAccount) && !FormValidator.isBankAccount(bankAccount)) {
                            Toast.makeText(AddInvoice.this, "请填写正确银行账号", Toast.LENGTH_SHORT).show();
                            return;
                        }

                        try {
                            Invoice invoice = new Invoice();
                            invoice.setName(name);
                            invoice.setInvoice_number(invoice_num);
                            invoice.setAddress(address);
                            invoice.setStyle(2);
                            invoice.setPhone_number(phone);
                            invoice.setBank(bank);
                            invoice.setBank_account(bankAccount);
                            if (defaultSwitch.isChecked()) {
                                invoice.setIs_default(true);
                            }
                            InvoiceDao.saveInvoice(MainActivity.db, invoice);
                            Log.d("mmmm","保存成功");
                        } catch (DbException e) {
                            e.printStackTrace();
                            Toast.makeText(AddInvoice.this, "保存失败", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        finish();
                    } else {
                        Toast.makeText(AddInvoice.this, "请填写抬头名称", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.d("oooo", "onActivityResult");
        // Only RESULT_OK is handled, so a cancelled scan leaves the form untouched and shows
        // nothing; within it, result_type 1 marks a decoded code and any other value gets the
        // format-error toast.
        if (resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            if (bundle.getInt("result_type") == 1) {
                Log.d("oooo", "成功解析二维码");
                String result = bundle.getString("result_string");
                Log.d("oooo", result);

                // Both decoders run on the same text; the decodeInvoice result wins when both
                // succeed, parsePlainText is the fallback, and the text is rejected only when both
                // return null.
                Invoice qrResult = ShareDecoder.decodeInvoice(result);
                Invoice decodeInvoice = ShareDecoder.parsePlainText(result);

                if (qrResult == null && decodeInvoice == null) {
                    Toast.makeText(AddInvoice.this, "二维码格式错误，请选择正确的二维码", Toast.LENGTH_SHORT).show();
                    Log.d("oooo", "二维码格式错误1");
                } else {
                    if (qrResult != null) {
                        fillForm(qrResult);
                    } else {
                        fillForm(decodeInvoice);
                    }
                }
            } else {
                Toast.makeText(AddInvoice.this, "二维码格式错误，请选择正确的二维码", Toast.LENGTH_SHORT).show();
                Log.d("oooo", "二维码格式错误2");
            }
        }
    }

    /**
     * Checking a radio button goes through the group's listener, so invoiceType and the visible
     * table follow the decoded style and a later save uses it. Fields of the other type are not
     * cleared, and a style other than 1 or 2 fills in only the name.
     */
    private void fillForm(Invoice result) {
        nameEdit.setText(result.getName());
        if (result.getStyle() == 1) {
            typeRadioGroup.check(R.id.rb_personal);
            personalPhoneEdit.setText(result.getPhone_number());
            emailEdit.setText(result.getEmail());
        } else if (result.getStyle() == 2) {
            typeRadioGroup.check(R.id.rb_company);
            invoiceNumberEdit.setText(result.getInvoice_number());
            addressEdit.setText(result.getAddress());
            phoneEdit.setText(result.getPhone_number());
            bankEdit.setText(result.getBank());
            bankAccountEdit.setText(result.getBank_account());
        }
    }

    /**
     * Must run right after setContentView, since every listener and fillForm use these fields.
     */
    private void initViews() {
        backButton = (Button) findViewById(R.id.id_bt_back);
        typeRadioGroup = (RadioGroup) findViewById(R.id.id_radiogroup);
        companyTable = (TableLayout) findViewById(R.id.id_table_company);
        personalTable = (TableLayout) findViewById(R.id.id_table_personal);
        saveButton = (Button) findViewById(R.id.id_save);
        addressEdit = (EditText) findViewById(R.id.id_add_et_address);
        bankEdit = (EditText) findViewById(R.id.id_add_et_bank);
        bankAccountEdit = (EditText) findViewById(R.id.id_add_et_banknum);
        emailEdit = (EditText) findViewById(R.id.id_add_et_email);
        invoiceNumberEdit = (EditText) findViewById(R.id.id_add_et_invoicenum);
        phoneEdit = (EditText) findViewById(R.id.id_add_et_phonenum);
        personalPhoneEdit = (EditText) findViewById(R.id.id_add_et_phonenum2);
        nameEdit = (EditText) findViewById(R.id.id_add_et_name);
        defaultSwitch = (SwitchButton) findViewById(R.id.id_add_switchBtn);
        scanButton = (Button) findViewById(R.id.id_scanning);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Passing the result on to EasyPermissions is what leads to onPermissionsGranted or
        // onPermissionsDenied being called.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this);
    }

    @Override
    public void onPermissionsGranted(int requestCode, List<String> perms) {
        // Some permissions have been granted
    }

    @Override
    public void onPermissionsDenied(int requestCode, List<String> perms) {
        // A denial that can still be asked again does nothing here; only a permanent denial shows
        // a dialog leading to the app settings with request code 100, and choosing cancel closes
        // this screen.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            new AppSettingsDialog.Builder(this, getString(R.string.rationale_ask_again))
                    .setTitle(getString(R.string.titie_setting_dialog))
                    .setPositiveButton(getString(R.string.settings))
                    .setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            finish();
                        }
                    })
                    .setRequestCode(100)
                    .build()
                    .show();
        }
    }
}
