/*
 * Turns shared text back into an Invoice, in either of ShareEncoder's two formats. decodeInvoice
 * Base64-decodes and inflates through Compressor, then maps the JSON onto Invoice with Gson.
 * parsePlainText splits the arrow-separated line from buildPlainText, infers the style and fills
 * the fields. It returns null unless the text starts with the BOM character.
 */
package com.zendarel.chuixue.InvoiceApplication.util;

import com.google.gson.Gson;
import com.zendarel.chuixue.InvoiceApplication.model.Invoice;

public class ShareDecoder {
    /*
    返回的类型是发票类的一个对象
     */
    public static Invoice decodeInvoice(String encodedString) {
        Invoice decodedInvoice = null;
        try {
            //先进行解压
            String decodedInvoiceString = Compressor.decodeAndInflate(encodedString);
            //先将字符串转换为json对象
            Gson gson = new Gson();
            decodedInvoice = gson.fromJson(decodedInvoiceString,Invoice.class);
        } catch (Exception e) {

        }
        // Stays null when decoding, inflating or JSON parsing throws, because the exception is
        // caught and ignored; callers must check for null.
        return decodedInvoice;
    }

    public static Invoice parsePlainText(String plainText) {
        Invoice invoice = new Invoice();
        if (plainText.startsWith("\uFEFF")) {
            //首先删除第一位的特殊字符
            plainText = plainText.substring(1);

            String[] info = plainText.split("→");
            // Style is inferred from content. Style 2 is chosen when field 2 holds more than its
            // prefix digit (a tax number), field 3 contains a space (address and phone), or field
            // 4 holds more than its prefix digit; otherwise style 1. For example,
            // "11Name→2→3555→4→AALIPAY_→" splits into "11Name", "2", "3555", "4", which gives
            // style 1 and phone 555.
            if (info[1].length() > 1 || info[2].contains(" ") || info[3].length() > 1) {
                //设置为专票
                invoice.setStyle(2);
            } else {
                //判断是否为普通发票
                invoice.setStyle(1);
            }
            //先对姓名进行设置
            invoice.setName(info[0].substring(2));
            // The name drops the two-character prefix "11". Every other field drops its one-digit
            // prefix, so a field of length 1 is empty.
            if (invoice.getStyle() == 1) {
                if (info[2].length() > 1) {
                    String phone = info[2].substring(1);
                    invoice.setPhone_number(phone);
                }
            } else if (invoice.getStyle() == 2) {
                String invoiceNumber = info[1].substring(1);
                if (!invoiceNumber.isEmpty()) {
                    invoice.setInvoice_number(invoiceNumber);
                }
                String addressSub = info[2].substring(1);
                if (!addressSub.isEmpty()) {
                    //判断电话号码是否存在
                    if (!addressSub.contains(" ")) {
                        invoice.setPhone_number(addressSub);
                    } else {
                        //电话和地址都存在的时候才用空格分开
                        String[] temp = addressSub.split(" ");
                        // The encoder joins address and phone with one space. "3Road 555" becomes
                        // address Road and phone 555. "3Road " splits to one part, so only the
                        // address is set. More than two parts set neither field.
                        if (temp.length == 1) {
                            invoice.setAddress(temp[0]);
                        } else if (temp.length == 2) {
                            invoice.setAddress(temp[0]);
                            invoice.setPhone_number(temp[1]);
                        }
                    }
                }

                String bankSub = info[3].substring(1);
                // Same rule for the bank field: "4Bank 6222" gives bank and account, and a value
                // with no space is taken as the account alone.
                if (!bankSub.isEmpty()) {
                    //判断是否存在账号的信息
                    if (!bankSub.contains(" ")) {
                        invoice.setBank_account(bankSub);
                    } else {
                        //银行和账号都存在的时候才用空格分开
                        String[] temp = bankSub.split(" ");
                        if (temp.length == 1) {
                            invoice.setBank(temp[0]);
                        } else if (temp.length == 2) {
                            invoice.setBank(temp[0]);
                            invoice.setBank_account(temp[1]);
                        }
                    }
                }
            }


        } else {
            invoice = null;
        }
        return invoice;
    }

}
