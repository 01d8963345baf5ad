/*
 * Proxy base whose onCreate override is empty and does not call super.
 */
package com.zlw.core;

import android.os.Bundle;

import com.valretro.juicer.proxy.Proxy;

public class BaseProxyActivity extends Proxy {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
    }
}
