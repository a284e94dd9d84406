/*
 * Edits one invoice header, at the position given in the intent, inside MainActivity.invoiceList.
 * fillFields shows the personal table (style 1) or the company table and fills it with the entry's
 * current values. Save removes spaces from the inputs and checks them, then writes them into the
 * same Invoice object and updates MainActivity.db before finishing. The name is required, and the
 * other checked fields are tested only when non-empty. A database failure is only logged, and the
 * activity still finishes with the in-memory list already changed.
 */
package com.zendarel.chuixue.InvoiceApplication;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TableLayout;
import android.widget.Toast;

import com.zendarel.chuixue.InvoiceApplication.model.Invoice;
import com.zendarel.chuixue.InvoiceApplication.util.FormValidator;

import org.xutils.ex.DbException;

public class Edit_InvoiceHead extends AppCompatActivity {

    private Button backButton,saveButton;
    private EditText nameEdit,personalPhoneEdit,emailEdit,companyPhoneEdit,invoiceNumEdit,addressEdit,bankEdit,bankAccountEdit;
    private TableLayout personalTable,companyTable;
    /**
     * Index into MainActivity.invoiceList, read from the extra "position" with a default of -1.
     */
    private int invoicePosition;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit__invoice_head);
        Intent intent = getIntent();
        invoicePosition = intent.getIntExtra("position",-1);
        bindViews();
        // Needs bindViews first, because it fills the bound EditTexts and tables.
        fillFields();

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //个人
                if (MainActivity.invoiceList.get(invoicePosition).getStyle() == 1) {
                    //取出数据
                    String newName = nameEdit.getText().toString().replace(" ","");
                    String newPhone = personalPhoneEdit.getText().toString().replace(" ","");
                    String newEmail = emailEdit.getText().toString().replace(" ","");
                    //对新数据进行验证
                    if(TextUtils.isEmpty(newName)){
                        Toast.makeText(Edit_InvoiceHead.this,"请填写抬头名称",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // An empty phone passes and is saved as empty, clearing the old value.
                    if(!TextUtils.isEmpty(newPhone)){
                        if(!FormValidator.isPhoneNumber(newPhone)){
                            Toast.makeText(Edit_InvoiceHead.this,"请填写正确手机号码",Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    if(!TextUtils.isEmpty(newEmail)){
                        if(!FormValidator.isEmail(newEmail)){
                            Toast.makeText(Edit_InvoiceHead.this,"请填写正确邮箱地址",Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    //更新抬头列表中的数据
                    Invoice invoice = MainActivity.invoiceList.get(invoicePosition);
                    invoice.setName(newName);
                    invoice.setPhone_number(newPhone);
                    invoice.setEmail(newEmail);
                    MainActivity.invoiceList.set(invoicePosition ,invoice);
                    //更新数据库
                    try {
                        // Persists the changed object; on DbException only a log line is written,
                        // and finish still runs, so the list and the database can differ.
                        MainActivity.db.update(invoice);
                    } catch (DbException e) {
                        Log.d("mmmm","db更新失败");
                    }
                    //返回上一页
                    finish();
                //企业
                } else {
                    String newName = nameEdit.getText().toString().replace(" ","");
                    String newPhone2 = companyPhoneEdit.getText().toString().replace(" ","");
                    String newInvoice_num = invoiceNumEdit.getText().toString().replace(" ","");
                    // Address and bank are only stripped of spaces and are saved without any
                    // format check.
                    String newAddress = addressEdit.getText().toString().replace(" ","");
                    String newBank = bankEdit.getText().toString().replace(" ","");
                    String newBankAccount = bankAccountEdit.getText().toString().replace(" ","");
                    if(TextUtils.isEmpty(newName)){
                        Toast.makeText(Edit_InvoiceHead.this,"请填写抬头名称",Toast.LENGTH_SHORT).show();
                        return;
                    }
                    // The tax number is optional; an empty value skips the check and is saved as
                    // empty.
                    if(!TextUtils.isEmpty(newInvoice_num)){
                        // The tax number format itself is decided by
                        // FormValidator.isTaxNumber. The toast describes it as 15 to 20
                        // digits and letters.
                        if(!FormValidator.isTaxNumber(newInvoice_num)){
                            Toast.makeText(Edit_InvoiceHead.this,"税号为15到20位的数字和字母",Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    if(!TextUtils.isEmpty(newPhone2)){
                        if(!FormValidator.isPhoneNumber(newPhone2)){
                            Toast.makeText(Edit_InvoiceHead.this,"请填写正确手机号码",Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    // The bank account, like the phone, is checked only when something was
                    // entered.
                    if(!TextUtils.isEmpty(newBankAccount)){
                        if(!FormValidator.isBankAccount(newBankAccount)){
                            Toast.makeText(Edit_InvoiceHead.this,"请填写正确银行账号",Toast.LENGTH_SHORT).show();
                            return;
                        }
                    }
                    //更新抬头列表数据
                    Invoice invoice = MainActivity.invoiceList.get(invoicePosition);
                    invoice.setName(newName);
                    invoice.setPhone_number(newPhone2);
                    invoice.setInvoice_number(newInvoice_num);
                    invoice.setAddress(newAddress);
                    invoice.setBank(newBank);
                    invoice.setBank_account(newBankAccount);
                    // The company fields are written back the same way as the personal ones, so
                    // Details_Invoice sees them when it re-reads the list.
                    MainActivity.invoiceList.set(invoicePosition,invoice);
                    //更新数据库
                    try {
                        MainActivity.db.update(invoice);
                    } catch (DbException e) {
                        Log.d("mmmm","db更新失败");
                    }
                    //返回上一页
                    finish();
                }
            }
        });
    }

    private void bindViews() {
        backButton = (Button)findViewById(R.id.id_ed_back);
        saveButton = (Button)findViewById(R.id.id_btn_save);
        addressEdit = (EditText)findViewById(R.id.id_ed_address);
        bankEdit = (EditText)findViewById(R.id.id_ed_bank);
        bankAccountEdit = (EditText)findViewById(R.id.id_ed_bankAccount);
        emailEdit = (EditText)findViewById(R.id.id_ed_email);
        invoiceNumEdit = (EditText)findViewById(R.id.id_ed_invoicenum);
        companyPhoneEdit = (EditText)findViewById(R.id.id_ed_phoneNum);
        personalPhoneEdit = (EditText)findViewById(R.id.id_ed_phoneNum2);
        nameEdit = (EditText)findViewById(R.id.id_ed_et_name);
        companyTable = (TableLayout) findViewById(R.id.ed_companyTAB);
        personalTable = (TableLayout) findViewById(R.id.ed_personalTAB);
    }

    private void fillFields(){
        // All seven values are read for either style, but only those for the entry's style are put
        // into the fields.
        String name = MainActivity.invoiceList.get(invoicePosition).getName();
        String phone_number = MainActivity.invoiceList.get(invoicePosition).getPhone_number();
        String email = MainActivity.invoiceList.get(invoicePosition).getEmail();
        String invoice_number = MainActivity.invoiceList.get(invoicePosition).getInvoice_number();
        String address = MainActivity.invoiceList.get(invoicePosition).getAddress();
        String bank = MainActivity.invoiceList.get(invoicePosition).getBank();
        String bank_account = MainActivity.invoiceList.get(invoicePosition).getBank_account();
        if(MainActivity.invoiceList.get(invoicePosition).getStyle() == 1){
            //个人
            personalTable.setVisibility(View.VISIBLE);
            companyTable.setVisibility(View.GONE);
            nameEdit.setText(name);
            personalPhoneEdit.setText(phone_number);
            emailEdit.setText(email);
        }else {
            //企业
            personalTable.setVisibility(View.GONE);
            companyTable.setVisibility(View.VISIBLE);
            nameEdit.setText(name);
            companyPhoneEdit.setText(phone_number);
            invoiceNumEdit.setText(invoice_number);
            addressEdit.setText(address);
            bankEdit.setText(bank);
            bankAccountEdit.setText(bank_account);

        }
    }
}
