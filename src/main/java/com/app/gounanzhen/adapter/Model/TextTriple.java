/*
 * Mutable holder of three strings, filled field by field after construction.
 */
package com.app.gounanzhen.adapter.Model;

public class TextTriple {
    public String first;
    public String second;
    public String third;

    public TextTriple() {
    }
}
