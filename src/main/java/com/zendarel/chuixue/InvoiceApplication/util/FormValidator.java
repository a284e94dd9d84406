package com.zendarel.chuixue.InvoiceApplication.util;

/**
 * Format checks for the fields of the add and edit forms.
 */
public class FormValidator {

    // A mainland mobile number: 11 digits starting with 1.
    public static boolean isPhoneNumber(String phone) {
        return phone.matches("1\\d{10}");
    }

    public static boolean isEmail(String email) {
        return email.matches("[\\w.+-]+@[\\w-]+(\\.[\\w-]+)*\\.[A-Za-z]{2,}");
    }

    // 15 to 20 digits and letters, as the form's toast says.
    public static boolean isTaxNumber(String taxNumber) {
        return taxNumber.matches("[0-9A-Za-z]{15,20}");
    }

    public static boolean isBankAccount(String account) {
        return account.matches("\\d+");
    }
}
