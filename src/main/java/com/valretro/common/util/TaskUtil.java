/*
 * Runs a listener's work on a background thread, optionally showing a loading dialog over an
 * activity. execute builds a CommonTask. On the UI thread, CommonTask calls the listener's
 * onPreExecute and shows the mask, then runs doInBackground off the UI thread. Afterwards it
 * dismisses the mask and passes the result to onPostExecute. The activity is held weakly: if it is
 * gone, the background work is skipped and the result callback is not made.
 */
package com.valretro.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import com.valretro.common.R;

import java.lang.ref.WeakReference;
import java.util.concurrent.Executors;

/**
 * 异步任务
 */
public class TaskUtil {

    public static void execute(Activity activity, TaskListener listener) {
        execute(activity, null, listener);
    }

    /**
     * @param cfg 可空
     */
    public static void execute(Activity activity, Config cfg, TaskListener listener) {
        // Each call creates a new cached thread pool, so tasks never queue behind one another.
        new CommonTask(activity, cfg, listener).executeOnExecutor(Executors.newCachedThreadPool());
    }

    public static class Config {

        /**
         * 是否显示“等待中”
         */
        public boolean mask = true;

        /**
         * 是否可user终止
         */
        public boolean cancelable = false;

        /**
         * mask显示对应消息内容
         */
        public String maskMessage = "请稍等";

    }

    public abstract static class TaskListener {

        /**
         * 后台任务启动时回调
         */
        public void onPreExecute(CommonTask task) {
        }

        /**
         * 在后台线程中执行。
         *
         * @return 返回值会传入onPostExecute，且由UI线程处理。
         */
        public abstract Object doInBackground(CommonTask task);

        /**
         * 后台任务结束后回调
         *
         * @param result doInBackground返回值
         */
        public void onPostExecute(Object result) {
        }

    }

    public static class CommonTask extends AsyncTask<Object, Object, Object> {

        private WeakReference<Activity> weakActivity;
        private Config cfg;
        private TaskListener taskListener;

        private Dialog dialog;
        private TextView loadingText;

        public CommonTask(Activity activity, Config cfg, TaskListener taskListener) {
            this.weakActivity = new WeakReference<Activity>(activity);
            this.cfg = cfg;
            this.taskListener = taskListener;

            // A Config built here differs from the field defaults because the mask is turned off.
            // A null cfg therefore runs with no dialog.
            if (this.cfg == null) {
                this.cfg = new Config();
                // 未传入config则不使用mask
                this.cfg.mask = false;
                this.cfg.cancelable = false;
            }
        }

        /**
         * 修改loading显示内容
         */
        public void setLoadText(final String text) {
            // May be called from the background thread; the change is posted to the UI.
            // loadingText is only set when the mask dialog was built in onPreExecute; without a mask
            // the text is dropped.
            HandlerUtil.updateUI(weakActivity.get(), new HandlerUtil.Handle() {
                @Override
                public void updateUI(Object... args) {
                    if (loadingText != null) {
                        loadingText.setText(text);
                    }
                }
            });
        }

        @Override
        protected void onPreExecute() {
            // The listener is told before the mask dialog is built and shown.
            taskListener.onPreExecute(this);

            Activity activity = weakActivity.get();
            if (activity != null && cfg.mask) {
                if (cfg.cancelable) {
                    dialog = DialogUtil.createLoading(activity, cfg.maskMessage, true, new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            // Cancelling the dialog cancels the task with interruption. AsyncTask
                            // then calls onCancelled instead of onPostExecute.
                            cancel(true);
                        }
                    });
                } else {
                    dialog = DialogUtil.createLoading(activity, cfg.maskMessage, false, null);
                }

                // The text view is looked up by ID inside the dialog from DialogUtil, and
                // setLoadText later writes into it.
                loadingText = dialog.getWindow().getDecorView().findViewById(R.id.loadingText);
                dialog.show();
            }
        }

        @Override
        protected Object doInBackground(Object... params) {
            Activity activity = weakActivity.get();
            if (activity == null) {
                // 监控
                Log.d("aa", "错误监控: weakActivity.get() == null , 跳过doInBackground");
                // Returning null still leads to onPostExecute, which again finds the activity gone
                // and skips the listener.
                return null;
            }

            return taskListener.doInBackground(this);
        }

        @Override
        protected void onPostExecute(Object o) {
            Activity activity = weakActivity.get();
            if (activity != null) {
                // dialog stays null when the mask was off, or when the activity was already gone
                // in onPreExecute.
                if (cfg.mask && dialog != null) {
                    dialog.dismiss();
                }

                // The listener gets the result only while the activity is alive. Otherwise the
                // result is dropped.
                taskListener.onPostExecute(o);
            }
        }

        @Override
        protected void onCancelled() {
            // Only the mask is cleaned up here. The listener gets no callback for a cancelled
            // task.
            if (cfg.mask && dialog != null) {
                dialog.dismiss();
            }
        }
    }

}
