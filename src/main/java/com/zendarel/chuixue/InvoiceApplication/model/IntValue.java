/*
 * Holds one int, which is set in the constructor and only read afterwards.
 */
package com.zendarel.chuixue.InvoiceApplication.model;

public class IntValue {
    private int value;
    public IntValue(int value) {
        this.value = value;
    }
    public int getValue() {
        return value;
    }
}
