// Stand-in for MPAndroidChart (com.github.mikephil.charting), which no registry here serves.
package com.github.mikephil.charting.components;

public class Description {
    private String text = "";

    public String getText() { return text; }
    public void setText(String text) { this.text = text; }
}
