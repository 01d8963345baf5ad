/*
 * Told when a new WebappView starts loading and how its first load ended.
 */
package com.webapp.core;

public interface OnWebappViewListener {

    void onLoad(WebappView webappView);

    void onFinish(WebappView webappView, boolean success);
}
