/*
 * Base activity that picks night or day styling from the system setting and applies window and
 * status bar flags before the framework's onCreate, then passes itself to AndroidBug5497Workaround
 * after each setContentView. It holds at most one pending permission listener and one pending
 * activity-result listener. Each is cleared just before it is called, so a listener fires at most
 * once and a newer one replaces an older one still waiting. Event handlers are keyed by event
 * class, and the first one registers the activity on the default EventBus until onDestroy.
 * Touch-downs closer than 100 ms are swallowed, and pause and resume are forwarded to registered
 * state listeners.
 */
package com.valretro.common.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AppCompatDelegate;

import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.SystemUtil;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class CommonBaseActivity extends AppCompatActivity {
    /**
     * Global switch read in onCreate; when false, a system in night mode gets day styling and
     * AppCompat's default night mode is not changed at all.
     */
    public static boolean SupportNightMode = true;
    /**
     * Set by prepareActivityResult; onActivityResult takes and clears it, so each listener serves
     * exactly one result.
     */
    protected volatile ActivityResultListener activityResultListener;
    protected volatile PermissionListener permissionListener;
    /**
     * Null until the first addEventHandler call; being non-null also marks that the activity is
     * registered with EventBus.
     */
    private Map<Class<?>, EventHandler> eventHandlerMap;
    /**
     * Time of the last ACTION_DOWN; it starts at construction, so a touch within 100 ms of
     * creation is dropped too.
     */
    private long lastClickTime = System.currentTimeMillis();
    private List<OnActivityStateListener> onActivityStateListeners;

    /**
     * Set in onCreate to the opposite of the effective night mode and passed to
     * ScreenUtil.setStatusFontStyle.
     */
    public boolean darkFontStyle = true;
    public boolean darkNavigationButtonStyle = true;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        boolean isNightMode = SystemUtil.isNightMode(this);
        if(isNightMode) {
            if(SupportNightMode) {
                AppCompatDelegate.setDefaultNightMode(
                        AppCompatDelegate.MODE_NIGHT_YES);
            } else {
                // From here on the activity styles itself as day mode even though the system is in
                // night mode.
                isNightMode = false;
                // 不支持夜间模式
            }
        } else {
            AppCompatDelegate.setDefaultNightMode(AppCompatDelegate.MODE_NIGHT_NO);
        }
        this.darkFontStyle = !isNightMode;
        this.darkNavigationButtonStyle = !isNightMode;

        Window window = getWindow();

        // Content is always laid out under the status bar; the light navigation bar flag is added
        // only in day mode, e.g. night mode with SupportNightMode true gives LAYOUT_FULLSCREEN
        // alone.
        int uiFlag = this.darkNavigationButtonStyle ?
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR :
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;
        window.getDecorView().setSystemUiVisibility(uiFlag);

        ScreenUtil.setStatusFontStyle(this, this.darkFontStyle);

        super.onCreate(savedInstanceState);

        // 初始化一下Handler
        HandlerUtil.init();
    }

    @Override
    public void setContentView(int layoutResID) {
        super.setContentView(layoutResID);

        // Both setContentView overloads do this after the view is in place, so subclasses get it
        // whichever one they call.
        AndroidBug5497Workaround.assistActivity(this);
    }

    @Override
    public void setContentView(View view) {
        super.setContentView(view);

        AndroidBug5497Workaround.assistActivity(this);
    }

    /**
     * 后退方法，关闭当前Activity
     */
    public void back(View view) {
        // The View parameter matches the android:onClick signature, so layouts can bind this
        // directly.
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Only an activity that added an event handler registered with EventBus, so it unregisters
        // only then; nulling the map prevents a second unregister.
        if(eventHandlerMap != null) {
            eventHandlerMap.clear();
            eventHandlerMap = null;
            EventBus.getDefault().unregister(this);
        }

        // Dropping the listeners releases what they capture; results arriving after destruction
        // then find nothing to call.
        activityResultListener = null;
        permissionListener = null;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        List<String> deniedPermissions = new ArrayList<>();
        for(int i = 0; i < grantResults.length; i++) {
            if(grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                deniedPermissions.add(permissions[i]);
            }
        }
        if(permissionListener != null) {
            // The listener is taken and cleared before it is called, so it fires once and may
            // itself request permissions again without being lost.
            PermissionListener listener = permissionListener;
            permissionListener = null;
            // One denied permission is enough for failure, e.g. storage read granted but write
            // denied calls onPermissionFail.
            if(deniedPermissions.size() > 0) {
                listener.onPermissionFail();
            } else {
                listener.onPermissionSuccess();
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any code other than RESULT_OK, including RESULT_CANCELED, goes to onActivityResultNoOk.
        if(resultCode == Activity.RESULT_OK) {
            if(activityResultListener != null) {
                // Cleared before the call, so a listener that starts another activity and calls
                // prepareActivityResult again keeps the new listener.
                ActivityResultListener listener = activityResultListener;
                activityResultListener = null;
                listener.onActivityResult(data);
            }
        } else {
            if(activityResultListener != null) {
                ActivityResultListener listener = activityResultListener;
                activityResultListener = null;
                listener.onActivityResultNoOk(resultCode);
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            // Downs at 1000 and 1080 ms drop the second; the clock updates even for dropped taps,
            // so a run of downs 80 ms apart keeps being dropped after the first.
            if(ev.getAction() == MotionEvent.ACTION_DOWN) {
                long now = System.currentTimeMillis();
                long diff = now - lastClickTime;
                lastClickTime = now;
                if(diff < 100) {
                    return true;
                }
            }
            return super.dispatchTouchEvent(ev);
        } catch (Throwable e) {
            // Any error during dispatch is printed and the event reported as consumed.
            e.printStackTrace();
            return true;
        }
    }

    /**
     * Call before starting the activity whose result is wanted; only the latest listener is kept.
     */
    public void prepareActivityResult(ActivityResultListener listener) {
        this.activityResultListener = listener;
    }
    /**
     * 需要某些权限，有未授予的权限时发起申请
     */
    @RequiresApi(api = Build.VERSION_CODES.M)
    public void needPermissions(PermissionListener listener, String... permissions) {
        // Below API 23 permissions are granted at install, so success is reported synchronously.
        if(Build.VERSION.SDK_INT  < Build.VERSION_CODES.M) {
            listener.onPermissionSuccess();
        } else {
            // Only permissions not yet granted are requested; if all are held, success is reported
            // synchronously with no dialog.
            List<String> reallyPermissions = new ArrayList<>();
            for (String s : permissions) {
                if (checkSelfPermission(s) != PackageManager.PERMISSION_GRANTED) {
                    reallyPermissions.add(s);
                }
            }
            if (reallyPermissions.size() > 0) {
                // Stored only when a request is actually made; it replaces any listener still
                // waiting.
                this.permissionListener = listener;
                requestPermissions(reallyPermissions.toArray(new String[reallyPermissions.size()]), 100);
            } else {
                listener.onPermissionSuccess();
            }
        }
    }

    /**
     * Receives every event posted to the default EventBus on the posting thread, and runs the
     * handler for the event's exact class on the UI thread via HandlerUtil.updateUI; subclasses of
     * a registered class do not match.
     */
    @Subscribe
    public void onEventAsync(Object event) {
        EventHandler eventHandler = eventHandlerMap.get(event.getClass());
        if(eventHandler != null) {
            HandlerUtil.updateUI(this, new HandlerUtil.Handle() {
                @Override
                public void updateUI(Object... args) {
                    eventHandler.onEventPost(event);
                }
            });
        }
    }

    /**
     * One handler per class, so adding another for the same class replaces it; the first call
     * registers the activity, whose subscriber method is onEventAsync.
     */
    public void addEventHandler(Class<?> cls, EventHandler eventHandler) {
        if(eventHandlerMap == null) {
            eventHandlerMap = new HashMap<>();
            EventBus.getDefault().register(this);
        }
        eventHandlerMap.put(cls, eventHandler);
    }

    /**
     * The Class argument only fixes the return type; the cast is unchecked, so a wrong class fails
     * at the caller's assignment.
     */
    public <E> E getView(int resid, Class<E> cls) {
        return (E) findViewById(resid);
    }

    public View getView(int resid) {
        return findViewById(resid);
    }

    public void addOnActivityStateListener(OnActivityStateListener listener) {
        if(onActivityStateListeners == null) {
            onActivityStateListeners = new LinkedList<>();
        }
        onActivityStateListeners.add(listener);
    }

    public void removeOnActivityStateListener(OnActivityStateListener listener) {
        if(onActivityStateListeners == null) {
            onActivityStateListeners = new LinkedList<>();
        }
        onActivityStateListeners.remove(listener);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Listeners run in the order added, after the framework call; they must not add or remove
        // listeners from inside the callback while the list is iterated.
        if(onActivityStateListeners != null && !onActivityStateListeners.isEmpty()) {
            for(OnActivityStateListener listener : onActivityStateListeners) {
                listener.onPause();
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(onActivityStateListeners != null && !onActivityStateListeners.isEmpty()) {
            for(OnActivityStateListener listener : onActivityStateListeners) {
                listener.onResume();
            }
        }
    }

    public interface OnActivityStateListener {
        void onPause();
        void onResume();
    }
}
