/*
 * Serializes an Invoice for sharing in two forms chosen by its style, 1 or 2. encodeInvoice puts
 * that style's fields under short JSON keys and passes the JSON text to
 * Compressor.compressAndEncode. buildPlainText writes the fields in a fixed arrow-separated
 * layout, prefixed by digits, that ShareDecoder.parsePlainText reads back. Any other style gives
 * an empty string from both methods.
 */
package com.zendarel.chuixue.InvoiceApplication.util;

import android.util.Log;

import com.zendarel.chuixue.InvoiceApplication.model.Invoice;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareEncoder {
    /*
       根据发票样式返回不同的编码文字
        */
    public static String encodeInvoice(Invoice invoice) {
        if (invoice.getStyle() == 1) {
            JSONObject invoiceJson = new JSONObject();
            try {
                // JSONObject.put with a null value removes the key, so null fields are left out of
                // the JSON rather than written as null.
                invoiceJson.put("n", invoice.getName());
                invoiceJson.put("s", "1");
                invoiceJson.put("p", invoice.getPhone_number());
                invoiceJson.put("e", invoice.getEmail());

            } catch (JSONException e) {
                Log.d("mmmm", "json数据转换出错");
            }
            try {
                return Compressor.compressAndEncode(invoiceJson.toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        } else if (invoice.getStyle() == 2) {
            JSONObject invoiceJson = new JSONObject();
            try {
                invoiceJson.put("n", invoice.getName());
                invoiceJson.put("s", "2");
                invoiceJson.put("i", invoice.getInvoice_number());
                invoiceJson.put("a", invoice.getAddress());
                invoiceJson.put("p", invoice.getPhone_number());
                invoiceJson.put("b", invoice.getBank());
                invoiceJson.put("ba", invoice.getBank_account());
            } catch (JSONException e) {
                Log.d("mmmm", "json数据转换出错");
            }
            try {
                return Compressor.compressAndEncode(invoiceJson.toString());
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
        // Reached for any other style, and also when compression throws, since both catch blocks
        // fall through to here.
        return "";

    }

    public static String buildPlainText(Invoice invoice) {
        if (invoice.getStyle() == 1) {
            //11个人姓名→2→3电话→4→AALIPAY_→
            return ( "\uFEFF11" + invoice.getName() + "→"
                    + "2" +"→"
                    + "3" + invoice.getPhone_number() + "→"
                    + "4" + "→"
                    + "AALIPAY_→");
        } else if (invoice.getStyle() == 2) {
            //11公司名称→2税号→3公司地址 电话→4银行名称 银行账号→AALIPAY_→
            String address = "";
            // The trailing space is added only when an address exists, so the decoder sees no
            // space when only the phone is set. Address Road with phone 555 gives "3Road 555".
            // getAddress and getBank must not return null here.
            if (!invoice.getAddress().isEmpty()) {
                address = invoice.getAddress() + " ";
            }
            String bank = "";
            if (!invoice.getBank().isEmpty()) {
                bank = invoice.getBank() + " ";
            }
            return ( "\uFEFF11" + invoice.getName() + "→"
                    + "2" + invoice.getInvoice_number() + "→"
                    + "3" + address + invoice.getPhone_number() + "→"
                    + "4" + bank + invoice.getBank_account() + "→"
                    + "AALIPAY_→");
        }
        return "";
    }
}
