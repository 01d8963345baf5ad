/*
 * Binds a tree of JuicerView widgets to one JSON data object. On construction it walks the root
 * view once and records which views are rendered, shown or hidden, or enabled by each data key. It
 * also routes clicks from views that carry a click name to a method of that name on a click model.
 * Writes through put or triggerPut store the value, then on the main thread re-render the bound
 * views, set visibility and enabled state, and call the listener. putAll replaces the whole object
 * and re-renders every JuicerView without notifying.
 */
package com.valretro.juicer.core;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;

import androidx.annotation.IdRes;
import androidx.annotation.LayoutRes;

import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ViewModel implements View.OnClickListener {

    private View rootView;
    private JSONObject viewdata;

    private Object clickModel;
    private ViewModelListener viewModelListener;

    /**
     * Each map goes from a data key to the views that react to it; all three are filled only in
     * init and read in notifyChange.
     */
    private Map<String, List<JuicerView>> jbindReference = new HashMap<>(); //绑定效果
    /**
     * Keys here are stored with '!' removed; the '!' kept in each view's own config is read again
     * in notifyChange to invert the value.
     */
    private Map<String, List<JuicerView>> jvisibleReference = new HashMap<>(); //!show_xx; 对应多个viewdata，只能操作VISIABLED和GONE
    private Map<String, List<JuicerView>> jenableReference = new HashMap<>(); //!enbale_xx; 对应多个viewdata

    /**
     * Runs once from the base constructor, so the maps are built before any putAll supplies data.
     * Every JuicerView under the root is handed this model and filed under each key its config
     * names.
     */
    private void init(View rootView) {
        this.rootView = rootView;
        viewdata = new JSONObject();

        List<JuicerView> jviews = Juicer.selectJViews(rootView,false);
        for (JuicerView jview : jviews) {
            jview.holdViewModel(this);
            JuicerViewConfig config = jview.getConfig();
            if(config.jbind != null) {
                List<JuicerView> bindJuicerViews = jbindReference.get(config.jbind);
                if(bindJuicerViews == null) {
                    bindJuicerViews = new ArrayList<>();
                    jbindReference.put(config.jbind, bindJuicerViews);
                }
                bindJuicerViews.add(jview);
            }
            if(config.jvisible != null) {
                // replace drops every '!', so "!show_x" and "show_x" land in the same list under
                // "show_x".
                String viewdataName = config.jvisible.replace("!", "");
                List<JuicerView> visibleJuicerViews =  jvisibleReference.get(viewdataName);
                if(visibleJuicerViews == null) {
                    visibleJuicerViews = new ArrayList<>();
                    jvisibleReference.put(viewdataName, visibleJuicerViews);
                }
                visibleJuicerViews.add(jview);
            }
            if(config.jenable != null) {
                String viewdataName = config.jenable.replace("!", "");
                List<JuicerView> enableJuicerViews =  jenableReference.get(viewdataName);
                if(enableJuicerViews == null) {
                    enableJuicerViews = new ArrayList<>();
                    jenableReference.put(viewdataName, enableJuicerViews);
                }
                enableJuicerViews.add(jview);
            }
            // Only views with a click name get this model as listener; onClick relies on that to
            // cast the view back to JuicerView.
            if(config.jclick != null) {
                ((View) jview).setOnClickListener(this);
            }
        }
    }

    /**
     * 构造函数
     *
     * @param rootView 刚加载布局的view
     */
    public ViewModel(View rootView) {
        init(rootView);
    }

    public ViewModel(Activity activity) {
        // The decor view covers the whole window, so every JuicerView in the activity's content is
        // bound.
        this(activity.getWindow().getDecorView());
    }

    /**
     * 构造函数
     */
    public ViewModel(Context context, @LayoutRes int layoutId) {
        this(LayoutInflater.from(context).inflate(layoutId, null));
    }

    public ViewModel(Context context, @LayoutRes int layoutId, JSONObject viewdata) {
        this(LayoutInflater.from(context).inflate(layoutId, null));
        // putAll runs after init, so the reference maps already exist when the first render
        // happens.
        putAll(viewdata);
    }

    public ViewModel(View rootView, JSONObject viewdata) {
        this(rootView);
        putAll(viewdata);
    }

    public ViewModel(Activity activity, JSONObject viewdata) {
        this(activity.getWindow().getDecorView().getRootView());
        putAll(viewdata);
    }

    public void setViewModelListener(ViewModelListener viewModelListener) {
        this.viewModelListener = viewModelListener;
    }

    public void setClickModel(Object clickModel) {
        this.clickModel = clickModel;
    }

    private void notifyViewdataChanged(final JuicerView triggerJuicerView, final String viewdataName) {

        // Views may only be touched on the main thread; from any other thread the update is posted
        // to the root view's queue and runs later.
        if(Looper.myLooper() == Looper.getMainLooper()) {
            notifyChange(triggerJuicerView, viewdataName);
        } else {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    notifyChange(triggerJuicerView, viewdataName);
                }
            });
        }
    }

    private void notifyChange(JuicerView triggerJuicerView, String viewdataName) {

        List<JuicerView> jbindJuicerViews = jbindReference.get(viewdataName);
        if(jbindJuicerViews != null){
            for (JuicerView juicerView : jbindJuicerViews) {
                // The view that wrote the value, such as one taking user input, is skipped so it
                // is not re-rendered over its own edit.
                if(juicerView != triggerJuicerView)
                    juicerView.render(viewdata, false);
            }
        }

        List<JuicerView> jvisibleJuicerViews = jvisibleReference.get(viewdataName);
        if(jvisibleJuicerViews != null){
            for (JuicerView juicerView : jvisibleJuicerViews) {
                View view = (View) juicerView;
                // fastjson's getBooleanValue gives false for a missing key. Example: show_x is
                // true and the config is "!show_x", so bValue becomes false and the view is GONE.
                boolean bValue = viewdata.getBooleanValue(viewdataName);
                if(juicerView.getConfig().jvisible.charAt(0) == '!') {
                    //取反
                    bValue = !bValue;
                }
                view.setVisibility(bValue ? View.VISIBLE : View.GONE);
            }
        }

        List<JuicerView> jenableJuicerViews = jenableReference.get(viewdataName);
        if(jenableJuicerViews != null){
            for (JuicerView juicerView : jenableJuicerViews) {
                View view = (View) juicerView;
                boolean bValue = viewdata.getBooleanValue(viewdataName);
                if(juicerView.getConfig().jenable.charAt(0) == '!') {
                    //取反
                    bValue = !bValue;
                }
                view.setEnabled(bValue);
            }
        }

        // The listener is called once per change, after all views for that key are updated.
        if(viewModelListener != null) {
            viewModelListener.onModelChanged(viewdataName);
        }
    }

    @Override
    public void onClick(View v) {

        if(clickModel != null) {
            //点击事件转化给MODEL
            try {
                JuicerView jv = (JuicerView) v;
                // getDeclaredMethod finds only methods declared on the click model's own class,
                // taking exactly one View parameter. A missing method or a thrown error is printed
                // and the click is dropped.
                Method onClick = clickModel.getClass().getDeclaredMethod(jv.getConfig().jclick, View.class);
                onClick.setAccessible(true);

                onClick.invoke(clickModel, v);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }


    public void put(String key, String value) {
        putObject(key, value);
    }

    public void put(String key, int value) {
        putObject(key, value);
    }

    public void put(String key, long value) {
        putObject(key, value);
    }

    public void put(String key, boolean value) {
        putObject(key, value);
    }

    /**
     * The given object becomes the live data, and later put calls write into it. No change
     * notification or listener call happens; every JuicerView is re-rendered instead.
     */
    public void putAll(JSONObject viewdata) {

        this.viewdata = viewdata;
        if(Looper.myLooper() == Looper.getMainLooper()) {
            List<JuicerView> jViews = Juicer.selectJViews(rootView, false);
            for (JuicerView jView : jViews) {
                JuicerUtil.renderView(jView, this.viewdata, false);
            }
        } else {
            rootView.post(new Runnable() {
                @Override
                public void run() {
                    List<JuicerView> jViews = Juicer.selectJViews(rootView, false);
                    for (JuicerView jView : jViews) {
                        // The field is read when the posted task runs, so if putAll is called
                        // again before then, the latest object is the one rendered.
                        JuicerUtil.renderView(jView, ViewModel.this.viewdata, false);
                    }
                }
            });
        }
    }

    private void putObject(String viewdataName, Object newValue) {

        // Nothing happens when the stored value equals the new one; a null value is always written
        // and notified. Example: put("n", 1) twice notifies only the first time.
        Object oldValue = JSONUtil.getObject(viewdata, viewdataName, null);
        if(newValue == null || !newValue.equals(oldValue)) {
            JSONUtil.putObject(viewdata, viewdataName, newValue);
            notifyViewdataChanged(null, viewdataName);
        }
    }

    /**
     * Unlike putObject, triggerPut does not compare with the old value. It passes the writing view
     * so that view is skipped when the others re-render.
     */
    public void triggerPut(JuicerView triggerJuicerView, String viewdataName, Object newValue) {

        JSONUtil.putObject(viewdata, viewdataName, newValue);
        notifyViewdataChanged(triggerJuicerView, viewdataName);
    }

    public JSONObject getViewdata() {
        return viewdata;
    }

    public View getRootView() {
        return rootView;
    }

    public Context getContext() {
        return rootView.getContext();
    }

    public View getView(@IdRes int id) {
        return rootView.findViewById(id);
    }

    /**
     * The cast is unchecked; a wrong class fails with ClassCastException where the caller assigns
     * the result.
     */
    public <E> E getView(@IdRes int id, Class<E> clazz) {
        return (E) rootView.findViewById(id);
    }
}
