/*
 * Hosts the main three-tab screen: a view pager of three fragments, bottom tab buttons that drive
 * it, an overlay slot for MainBottom, and a startup version check. onCreate sends the user back to
 * WelcomeActivity when ZlwApplication.AppStatus is not 1. Otherwise it fills the tabs list before
 * building the pager, whose onPageSelected iterates that list. It then registers event handlers,
 * starts the push client only when a session id exists, and asks the server for updates. Every
 * fragment returned by getFragment must implement MainTabListener, because page changes, events
 * and onResume cast pager items to it.
 */
package com.zlw.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.app.NotificationManagerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.activity.EventHandler;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.DownloadUtil;
import com.valretro.common.util.FileUtil;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.MobileUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.common.util.VersionUtil;
import com.valretro.juicer.list.JEasyViewPager;
import com.valretro.push.PushClient;
import com.zlw.R;
import com.zlw.core.BaseActivity;
import com.zlw.core.EventSystem;
import com.zlw.core.Http;
import com.zlw.core.ZlwApplication;
import com.zlw.util.UserService;
import com.zlw.webapp.Webapp;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 程序主界面
 */
public class MainActivity extends BaseActivity {

    protected final static String tag = MainActivity.class.getName();

    /**
     * One Tab per bottom button; each Tab's index is the pager position it selects, from 0 to 2.
     */
    private List<Tab> tabs = new ArrayList<Tab>();

    /**
     * Wrapper around the ViewPager; it is null until initPager runs, which is why the
     * RunningStatusChange handler checks it.
     */
    private JEasyViewPager pager;

    /**
     * Passes params as the "params" extra and leaves the calling activity open, unlike goToMain.
     */
    public static void startActivity(Activity activity, String params) {
        Intent intent = new Intent(activity, MainActivity.class);
        intent.putExtra("params", params);
        activity.startActivity(intent);
    }

    /**
     * 启动到主界面
     */
    public static void goToMain(Activity activity) {
        // Finishing the caller removes it from the back stack, so Back from the main screen never
        // returns to it.
        activity.startActivity(new Intent(activity, MainActivity.class));
        activity.finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.main_enter, R.anim.common_activity_fade_out);
        // Page 1 and an open MainBottom use true here; every other state uses false, as in
        // onPageSelected and closeBottom.
        ScreenUtil.setStatusFontStyle(this, false);
        // 如果应用已经被系统强制销毁了，则重启应用
        if (ZlwApplication.AppStatus != 1) {
            Log.d(tag, "应用已被系统强制销毁, 开始重载");
            // Clearing the task discards this activity with any others and starts the welcome flow
            // fresh; the return skips the rest of onCreate, so no tabs, pager or handlers are
            // built.
            Intent intent = new Intent(this, WelcomeActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            this.finish();
            return;
        }

        // Must precede the Tab constructors, which look up their views in this layout.
        setContentView(R.layout.main);

        // 初始化tabs
        tabs.add(new Tab(this, R.id.tab_chat, R.id.tab_chat_icon, R.id.tab_chat_txt, 0, true));
        // Tab indexes 0, 1 and 2 match the pager positions in getFragment; only the chat tab
        // starts selected.
        tabs.add(new Tab(this, R.id.tab_contact, R.id.tab_contact_icon, R.id.tab_contact_txt, 1, false));
        tabs.add(new Tab(this, R.id.tab_me, R.id.tab_me_icon, R.id.tab_me_txt, 2, false));

        // 初始化pager
        initPager();

        initEventHandler();

        // 初始化push client
        if (!StringUtil.isEmpty(UserService.getSid(this))) {
            // Push registration needs a signed-in user; with an empty session id it is skipped
            // until a later launch.
            PushClient.initPushClient(this);
            PushClient.reportDeivceInfo(this);
        }

        checkUpdate();
        // Startup time is measured from ZlwApplication.launchTime to the end of onCreate.
        Log.d(tag, "启动完成, 耗时:" + (System.currentTimeMillis() - ZlwApplication.launchTime) + "ms");
    }

    private void initPager() {

        // Position 0 gives MainTabIndex and 2 gives MainTabMe; any other position, in practice 1,
        // gives MainTabSelection.
        pager = new JEasyViewPager(getView(R.id.pager, ViewPager.class), 3) {

            @Override
            public Fragment getFragment(int position) {
                switch (position) {
                    case 0:
                        return MainTabIndex.newInstance();
                    case 2:
                        return MainTabMe.newInstance();
                    default:
                        return MainTabSelection.newInstance();
                }
            }

            @Override
            public void onPageSelected(int position, Fragment fragment) {
                // Position 1 is the only page that sets the status bar font style with true.
                ScreenUtil.setStatusFontStyle(MainActivity.this, position == 1);
                for (Tab tab : MainActivity.this.tabs) {
                    // Every tab is updated, not just the new one. Selecting page 2: tabs 0 and 1
                    // get onSelectChange(false) and onPageChange(false); tab 2 gets
                    // onSelectChange(true), onPageChange(true) and then refresh.
                    boolean selected = tab.index == position;
                    tab.onSelectChange(selected);
                    MainTabListener listener = (MainTabListener) MainActivity.this.pager.getAdapter().getItem(tab.index);
                    listener.onPageChange(selected);
                    if (selected) {
                        listener.refresh(MainActivity.this);
                    }
                }
            }
        };
    }

    /**
     * Sends client type, org type and the installed version code. On success it either shows the
     * update dialog when app.hasNew is true, or, when no update is offered, asks the user to
     * enable disabled notifications, so one response never shows both dialogs.
     */
    private void checkUpdate() {
        // 检测是否有新版本, 如果有则提示升级
        JSONObject params = new JSONObject();
        params.put("client", "android");
        params.put("orgType", "project");
        params.put("version", VersionUtil.getVersionCode(this));
        Http.request(this, "/config/info/v1", params, new Response() {
            @Override
            public void onSuccess(JSONObject data, String msg) {
                final JSONObject app = data.getJSONObject("app");
                if (app.getBooleanValue("hasNew")) {
                    final boolean force = app.getBooleanValue("force");
                    final String url = app.getString("url");
                    final Context context = MainActivity.this;
                    // The dialog takes 85% of the screen width; a 1080-pixel-wide screen gives
                    // (int) 918.0 = 918 pixels.
                    int width = (int) (ScreenUtil.getScreenSize(MainActivity.this)[0] * 0.85f);
                    final Dialog dialog = DialogUtil.createCenterDialog(MainActivity.this, R.layout.dialog_update, width, ViewGroup.LayoutParams.WRAP_CONTENT);
                    // Back and outside taps cannot dismiss the dialog; only the cancel button can,
                    // and it is hidden for forced updates.
                    dialog.setCancelable(false);
                    View view = dialog.getWindow().getDecorView();
                    TextView updateInfo = view.findViewById(R.id.updateInfo);
                    updateInfo.setText(app.getString("info"));
                    final View progressPanel = view.findViewById(R.id.progressPanel);
                    final ProgressBar progressBar = view.findViewById(R.id.progressbar);
                    final TextView percent = view.findViewById(R.id.percent);
                    final View operatePanel = view.findViewById(R.id.operatePanel);
                    view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    view.findViewById(R.id.update).setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            // The package is saved as zlw.apk under the app's external files
                            // directory "update".
                            final File target = new File(getExternalFilesDir("update") + "/zlw.apk");
                            DownloadUtil.download(MainActivity.this, url, target.getAbsolutePath(), new DownloadUtil.DownloadListener() {

                                @Override
                                public void onStart() {
                                    // The buttons are replaced by the progress bar, which starts
                                    // at 0 and "0%".
                                    operatePanel.setVisibility(View.GONE);
                                    progressPanel.setVisibility(View.VISIBLE);
                                    progressBar.setVisibility(View.VISIBLE);
                                    progressBar.setProgress(0);
                                    percent.setText("0%");
                                }

                                @Override
                                public void onProgress(int progress) {
                                    // The progress value is shown as given with a percent sign, so
                                    // 42 becomes "42%".
                                    progressBar.setProgress(progress);
                                    percent.setText(progress + "%");
                                }

                                @Override
                                public void onComplete() {
                                    // The dialog stays open; the downloaded file is handed to
                                    // FileUtil.openInSystemApp.
                                    FileUtil.openInSystemApp(context, target.getAbsolutePath(), true);
                                }

                                @Override
                                public void onFailed(int errorCode, String description) {
                                    // Restoring the buttons and hiding the progress lets the user
                                    // retry or, when allowed, cancel.
                                    operatePanel.setVisibility(View.VISIBLE);
                                    progressPanel.setVisibility(View.GONE);
                                    Toast.makeText(context, "下载失败", Toast.LENGTH_SHORT).show();
                                }
                            });
                        }
                    });
                    // A forced update shows the force view and hides cancel; together with
                    // setCancelable(false), no shown control closes the dialog.
                    view.findViewById(R.id.force).setVisibility(force ? View.VISIBLE : View.GONE);
                    view.findViewById(R.id.cancel).setVisibility(force ? View.GONE : View.VISIBLE);
                    dialog.show();
                } else {
                    if (!NotificationManagerCompat.from(MainActivity.this).areNotificationsEnabled()) {
                        DialogUtil.confirm(MainActivity.this, "开启推送通知才能第一时间接收消息， 是否立即前往打开通知?", new DialogUtil.OnConfirmListener() {
                            @Override
                            public void onConfirm(boolean ok) {
                                if (ok) {
                                    MobileUtil.openNotificationSetting(MainActivity.this);
                                }
                            }
                        });
                    }
                }
            }
        });
    }

    /**
     * Registers two handlers: running-status changes are fanned out to every pager fragment, and
     * order messages update the "me" badge and the current page.
     */
    private void initEventHandler() {
        this.addEventHandler(EventSystem.RunningStatusChange.class, new EventHandler() {

            @Override
            public void onEventPost(final Object event) {
                // The handler may run before the pager exists, so nothing is done until then; the
                // work itself goes through HandlerUtil.updateUI.
                if (pager != null) {
                    HandlerUtil.updateUI(MainActivity.this, new HandlerUtil.Handle() {
                        @Override
                        public void updateUI(Object... params) {
                            EventSystem.RunningStatusChange change = (EventSystem.RunningStatusChange) event;
                            // Every page is notified, not only the visible one, so hidden tabs
                            // also learn whether the app is in the background.
                            for (int i = 0; i < pager.getAdapter().getCount(); i++) {
                                ((MainTabListener) pager.getAdapter().getItem(i)).onRunningStatusChange(change.isBackgroundRunning);
                            }
                        }
                    });
                }
            }
        });
        this.addEventHandler(EventSystem.OrderMsg.class, new EventHandler() {

            @Override
            public void onEventPost(Object event) {
                HandlerUtil.updateUI(MainActivity.this, new HandlerUtil.Handle() {
                    @Override
                    public void updateUI(Object... params) {
                        // The badge on the "me" tab is driven by the stored "msgcount" value: any
                        // count above 0 shows it, 0 or a missing key hides it.
                        int count = KeyValueUtil.getInt("msgcount", 0);
                        getView(R.id.me_dot).setVisibility(count > 0 ? View.VISIBLE : View.GONE);
                        // Only page 2 is refreshed, and only while it is on screen; other pages
                        // keep their current content.
                        if (pager.getPager().getCurrentItem() == 2) {
                            ((MainTabListener) pager.getAdapter().getItem(pager.getPager().getCurrentItem())).refresh(MainActivity.this);
                        }
                    }
                });
            }
        });
    }


    /**
     * Binds one bottom button's panel, icon and text to a pager position; a click switches pages
     * without animation, and the icon and text selected states mirror the current page.
     */
    private static class Tab implements View.OnClickListener {

        Activity activity;
        ViewPager pager;
        View panel;
        ImageView icon;
        TextView text;
        int index;

        public Tab(Activity activity, int panelId, int iconId, int textId, int index, boolean selected) {
            this.activity = activity;
            // The raw ViewPager is looked up by id rather than taken from the JEasyViewPager
            // wrapper, since Tabs are built before initPager.
            this.pager = activity.findViewById(R.id.pager);
            this.panel = activity.findViewById(panelId);
            this.icon = activity.findViewById(iconId);
            this.text = activity.findViewById(textId);
            this.index = index;
            panel.setOnClickListener(this);
            // Sets the initial highlight without waiting for a page selection.
            onSelectChange(selected);
        }

        public void onSelectChange(boolean selected) {
            this.icon.setSelected(selected);
            this.text.setSelected(selected);
        }

        @Override
        public void onClick(View v) {
            // The "me" tab requires a session: with an empty sid the sign-in screen opens and the
            // page does not change.
            if (index == 2 && StringUtil.isEmpty(UserService.getSid(activity))) {
                SigninActivity.startActivity(activity);
                return;
            }
            // false switches pages instantly without a scroll animation.
            pager.setCurrentItem(index, false);
        }
    }

    /**
     * super is not called, so neither view nor fragment state is written to outState.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // 不保存界面状态
    }

    /**
     * 在切换tab时触发的事件
     */
    public interface MainTabListener {

        /**
         * 应用前后台运行状态改变时触发
         */
        void onRunningStatusChange(boolean isRunning);

        /**
         * 页面切换到当前tab时触发
         */
        void refresh(Activity activity);

        /**
         * 当前tab状态改变时触发&回切到当前tab后触发
         */
        void onPageChange(boolean isSelected);
    }

    /**
     * Each call puts a new MainBottom into fragmentContainer and adds the transaction to the back
     * stack, so the popBackStack in MainBottom.dismiss removes it. The container is made visible
     * here and hidden again by dismiss.
     */
    public void openBottom(View view) {
        FragmentManager manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(R.id.fragmentContainer, MainBottom.getInstance());
        transaction.addToBackStack(null);
        transaction.commit();
        this.getView(R.id.fragmentContainer).setVisibility(View.VISIBLE);
        ScreenUtil.setStatusFontStyle(this, true);
    }

    /**
     * Finds the first MainBottom among the attached fragments and starts its exit animation;
     * removal happens later, when that animation ends. The status bar style is restored to match
     * the current page: true for page 1, false otherwise.
     */
    public void closeBottom(View view) {
        List<Fragment> list = getSupportFragmentManager().getFragments();
        for (Fragment fragment : list) {
            if (fragment instanceof MainBottom) {
                ((MainBottom) fragment).dismiss();
                if (pager.getPager().getCurrentItem() == 1) {
                    ScreenUtil.setStatusFontStyle(this, true);
                } else {
                    ScreenUtil.setStatusFontStyle(this, false);
                }
                return;
            }
        }
    }

    public void openQuote(View view) {
        Webapp.openQuote(this);
    }

    /**
     * MainBottom.dismiss uses this to hide the container after popping its own transaction.
     */
    public View getFragmentContainer() {
        return this.getView(R.id.fragmentContainer);
    }

    /**
     * Back first closes an open MainBottom. Otherwise it launches the home screen instead of
     * calling super, so this activity moves to the background without finishing.
     */
    @Override
    public void onBackPressed() {
        List<Fragment> list = getSupportFragmentManager().getFragments();
        for (Fragment fragment : list) {
            if (fragment instanceof MainBottom) {
                this.closeBottom(null);
                return;
            }
        }
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_HOME);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ((MainTabListener) pager.getAdapter().getItem(pager.getPager().getCurrentItem())).refresh(MainActivity.this);
        int count = KeyValueUtil.getInt("msgcount", 0);
        getView(R.id.me_dot).setVisibility(count > 0 ? View.VISIBLE : View.GONE);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }
}
