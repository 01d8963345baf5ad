/*
 * Display name and icon resource id of a webapp.
 */
package com.webapp.core;

public class WebappMetadata {
    public String name;
    public int icon;

    public WebappMetadata(String name, int icon) {
        this.name = name;
        this.icon = icon;
    }
}
