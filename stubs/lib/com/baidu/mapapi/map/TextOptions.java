// Stand-in for the Baidu map SDK's text label options (com.baidu.mapapi.map.TextOptions), which is
// not served: see mapapi/SDKInitializer.java. A builder that keeps its fields.
package com.baidu.mapapi.map;

import com.baidu.mapapi.model.LatLng;

public class TextOptions extends OverlayOptions {
    String text;
    int bgColor;
    int fontSize;
    int fontColor;
    LatLng position;

    public TextOptions text(String text) {
        this.text = text;
        return this;
    }

    /** ARGB colour. */
    public TextOptions bgColor(int bgColor) {
        this.bgColor = bgColor;
        return this;
    }

    public TextOptions fontSize(int fontSize) {
        this.fontSize = fontSize;
        return this;
    }

    /** ARGB colour. */
    public TextOptions fontColor(int fontColor) {
        this.fontColor = fontColor;
        return this;
    }

    public TextOptions position(LatLng position) {
        this.position = position;
        return this;
    }

    public String getText() {
        return text;
    }

    public LatLng getPosition() {
        return position;
    }
}
