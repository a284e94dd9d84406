/*
 * Holds one invoice title and serves two roles: it is the xUtils row of the invoice table, and it
 * is the Gson shape of a shared code. Each stored field has a column name. Every field except the
 * id and the default flag also has a short serialized key. Callers fill an instance through the
 * setters and save it through InvoiceDao, and findAll returns the rows in id order.
 */
package com.zendarel.chuixue.InvoiceApplication.model;

import com.google.gson.annotations.SerializedName;

import org.xutils.db.annotation.Column;
import org.xutils.db.annotation.Table;

/**
 * One invoice title, personal (style 1) or company (style 2). The serialized names are the short
 * keys ShareEncoder.encodeInvoice writes, so ShareDecoder can read a scanned code back with Gson.
 */
@Table(name = "invoice")
public class Invoice {

    // Auto-generated row id; findAll returns rows in this order, and InvoiceDao swaps ids to
    // reorder them.
    @Column(name = "id", isId = true, autoGen = true)
    public int id;

    /**
     * ShareDecoder reads scanned codes by these short keys, so renaming one stops it from reading
     * codes built with the old key.
     */
    @SerializedName("n")
    @Column(name = "name")
    private String name;

    /**
     * Set to 1 for a personal title and 2 for a company title, as the test builders set it; the
     * personal and company forms and tabs switch on it.
     */
    @SerializedName("s")
    @Column(name = "style")
    private int style;

    @SerializedName("p")
    @Column(name = "phone_number")
    private String phone_number;

    @SerializedName("e")
    @Column(name = "email")
    private String email;

    @SerializedName("i")
    @Column(name = "invoice_number")
    private String invoice_number;

    @SerializedName("a")
    @Column(name = "address")
    private String address;

    @SerializedName("b")
    @Column(name = "bank")
    private String bank;

    @SerializedName("ba")
    @Column(name = "bank_account")
    private String bank_account;

    /**
     * The tests show this flag following the title chosen with the set-default button, and landing
     * on the only title left after a delete.
     */
    @Column(name = "is_default")
    private boolean is_default;

    /**
     * Only style 1 counts as personal, so 2 or any other value is treated as a company title.
     */
    public boolean isPersonalInvoice() {
        return style == 1;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getStyle() {
        return style;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public String getPhone_number() {
        return phone_number;
    }

    public void setPhone_number(String phone_number) {
        this.phone_number = phone_number;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getInvoice_number() {
        return invoice_number;
    }

    public void setInvoice_number(String invoice_number) {
        this.invoice_number = invoice_number;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        this.address = address;
    }

    public String getBank() {
        return bank;
    }

    public void setBank(String bank) {
        this.bank = bank;
    }

    public String getBank_account() {
        return bank_account;
    }

    public void setBank_account(String bank_account) {
        this.bank_account = bank_account;
    }

    public boolean is_default() {
        return is_default;
    }

    public void setIs_default(boolean is_default) {
        this.is_default = is_default;
    }
}
