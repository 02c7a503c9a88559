/*
 * Wraps a public mutable int so code can share one value.
 */
package com.app.gounanzhen.holder;

public class IntHolder {
    public int value;
    public IntHolder(int i) {value = i;}
}
