/*
 * Host services that the webapp code calls: dev mode, page opening, metadata, the package list URL
 * and dev server checks.
 */
package com.webapp.core;

import android.content.Context;

/**
 * 基座提供给webapp库的服务
 */
public interface WebappSpi {

    boolean isDev();

    void openWebPage(Context context, String url);

    WebappMetadata getWebappMetadata(String url);

    String getWebappPackageUrl(Context context);

    boolean isDevServerUrl(String url);
}
