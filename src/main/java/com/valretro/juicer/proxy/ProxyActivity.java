/*
 * Generic host activity that builds the Proxy named by the "proxyClass" extra and forwards each
 * lifecycle callback to it. For start, stop, pause, resume, restart and destroy, the activity runs
 * its own handling first and then the proxy's. For back, save, restore and activity results, the
 * proxy's return value decides whether the activity's own handling runs.
 */
package com.valretro.juicer.proxy;

import android.content.Intent;
import android.os.Bundle;

import com.valretro.common.activity.CommonBaseActivity;

public class ProxyActivity extends CommonBaseActivity {

    private Proxy proxy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        // The proxy is built before super.onCreate, but its own onCreate runs only after the
        // activity is created.
        createProxyImpl();
        super.onCreate(savedInstanceState);
        proxy.onCreate(savedInstanceState);
    }

    private void createProxyImpl() {

        // Keeps a single proxy instance per activity object.
        if(proxy != null) return;

        try {
            // A missing extra, unknown class or class without an accessible no-argument
            // constructor becomes a RuntimeException, so the activity fails to start.
            proxy = (Proxy) Class.forName(getIntent().getStringExtra("proxyClass")).newInstance();
            proxy.setActivity(this);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public <E extends Proxy> E getProxy(Class<E> proxyClass) {
        // The cast is unchecked; proxyClass only fixes the return type and is not compared with
        // the real class.
        return (E) proxy;
    }

    @Override
    protected void onStart() {
        super.onStart();
        proxy.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        proxy.onStop();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        proxy.onDestroy();
    }

    @Override
    public void onBackPressed() {
        if(proxy.onBackPressed()) {
            super.onBackPressed();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        proxy.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        proxy.onResume();
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        proxy.onRestart();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // When the proxy returns false, the activity's default state saving is skipped.
        if(proxy.onSaveInstanceState(outState)) {
            super.onSaveInstanceState(outState);
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        if(proxy.onRestoreInstanceState(savedInstanceState)) {
            super.onRestoreInstanceState(savedInstanceState);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if(proxy.onActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }
}
