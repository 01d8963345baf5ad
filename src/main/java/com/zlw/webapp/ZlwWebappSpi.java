/*
 * Adapts the webapp runtime to this app. Dev mode and dev-server checks come from Profile, web
 * pages open in the browser, and the package URL comes from Webapp.
 */
package com.zlw.webapp;

import android.content.Context;

import com.valretro.common.util.MobileUtil;
import com.webapp.core.WebappMetadata;
import com.webapp.core.WebappSpi;
import com.zlw.R;
import com.zlw.core.Profile;

public class ZlwWebappSpi implements WebappSpi {
    private final Context context;

    public ZlwWebappSpi(Context context) {
        this.context = context;
    }

    @Override
    public boolean isDev() {
        return Profile.isDev(context);
    }

    @Override
    public void openWebPage(Context context, String url) {
        MobileUtil.openBrowser(context, url);
    }

    /**
     * 页面所在包的名称（.../包名/index.html，开发时.../包名/src/index.html）和图标
     */
    @Override
    public WebappMetadata getWebappMetadata(String url) {
        // Takes the folder name before index.html, skipping an optional src/. For example,
        // .../a/shop/index.html?x and .../a/shop/src/index.html both give shop. A URL that does
        // not match comes back whole as the name.
        String name = url.replaceFirst("^.*?/([^/]+)/(src/)?index\\.html.*$", "$1");
        return new WebappMetadata(name, R.drawable.lib_webapp_icon);
    }

    @Override
    public String getWebappPackageUrl(Context context) {
        return Webapp.getWebappPackageUrl(context);
    }

    @Override
    public boolean isDevServerUrl(String url) {
        return url.startsWith(Profile.getDevServer());
    }
}
