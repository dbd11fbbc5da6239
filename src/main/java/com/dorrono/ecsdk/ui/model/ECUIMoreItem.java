package com.dorrono.ecsdk.ui.model;

import android.graphics.drawable.Drawable;

/**
 * One row of the More screen: what it shows and what a tap opens (an action key or a URL).
 */
public class ECUIMoreItem {
    public String name;
    public Drawable icon;
    public String action;
    public String url;

    public ECUIMoreItem(String name, Drawable icon, String action, String url) {
        this.name = name;
        this.icon = icon;
        this.action = action;
        this.url = url;
    }
}
