/*
 * Base for screen logic hosted by the generic ProxyActivity. createIntent names the Proxy subclass
 * in an extra, and the activity instantiates it by reflection and forwards its lifecycle and
 * result callbacks. The accessors delegate to the host activity and work only after setActivity.
 * The boolean hooks return true to let the activity run its default handling, or false to skip it.
 */
package com.valretro.juicer.proxy;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;
import androidx.annotation.StringRes;

import com.valretro.juicer.core.ViewModel;

public abstract class Proxy {

    protected ViewModel vm;

    /**
     * The subclass needs a public no-argument constructor, since ProxyActivity creates it with
     * newInstance.
     */
    public static Intent createIntent(Context context, Class<? extends Proxy> clazz) {

        Intent i = new Intent(context, ProxyActivity.class);
        i.putExtra("proxyClass", clazz.getName());
        return i;
    }

    private ProxyActivity activity;

    protected void setActivity(ProxyActivity activity) {
        this.activity = activity;
    }

    public Intent getIntent() {
        return activity.getIntent();
    }

    public Context getContext() {
        return activity;
    }

    public ProxyActivity getActivity() {
        return activity;
    }

    public void finish() {
        activity.finish();
    }

    public void setContentView(@LayoutRes int layoutId) {
        activity.setContentView(layoutId);
        // The ViewModel is built after the layout is set, so it scans the inflated views. The
        // proxy becomes the click model, so jclick names map to methods declared on the subclass.
        vm = new ViewModel(activity);
        vm.setClickModel(this);
    }

    public <T extends View> T findViewById(@IdRes int id) {
        return activity.findViewById(id);
    }

    public <E> E getView(@IdRes int id, Class<E> clazz) {
        return (E) findViewById(id);
    }

    public View getView(@IdRes int id) {
        return findViewById(id);
    }
    public String getString(@StringRes int resId){
        return activity.getString(resId);
    }

    /**
     * Returning false skips the activity's own onActivityResult.
     */
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        return true;
    }

    protected void onStop() {
    }

    /**
     * Returning false keeps the activity from handling back, so it stays open.
     */
    public boolean onBackPressed() {
        return true;
    }

    protected void onDestroy() {
    }

    protected abstract void onCreate(Bundle savedInstanceState);

    protected void onPause() {
    }

    protected void onResume() {
    }

    protected void onRestart() {
    }

    protected void onStart() {
    }

    protected boolean onSaveInstanceState(Bundle outState) {
        return true;
    }

    protected boolean onRestoreInstanceState(Bundle savedInstanceState) {
        return true;
    }
}
