/*
 * Builds Android dialogs from layout resources and shows the common ones. The create methods
 * inflate a layout into a new Dialog, set window position, background, animation and size, and
 * return it unshown. alert, confirm, list, input and datepicker build on createCenterDialog or
 * createBottomDialog, fill the layout's views by ID, wire the buttons, show the dialog, and report
 * back through the nested listener interfaces. For datepicker the mode argument is a bit mask of
 * the DatePicker_Mode constants that decides which wheels are visible.
 */
package com.valretro.common.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.InputType;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valretro.common.R;
import com.valretro.common.ui.WheelView;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class DialogUtil {

    /**
     * Bit flags OR-ed together into the datepicker mode, e.g. Year|Month|Day gives 0x07, showing
     * the three date wheels and hiding hour and minute.
     */
    public static final int DatePicker_Mode_Year = 0x01;
    public static final int DatePicker_Mode_Month = 0x02;
    public static final int DatePicker_Mode_Day = 0x04;
    public static final int DatePicker_Mode_Hour = 0x08;
    public static final int DatePicker_Mode_Minite = 0x10;

    /**
     * 创建加载弹窗
     */
    public static Dialog createLoading(
            Activity activity, String text, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        // Inflated with no parent, so the root's layout attributes are ignored and the size comes
        // from the params passed to addContentView.
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(R.layout.common_dialog_loading, null);

        // The loading box is a fixed square, 120 dp per side converted to pixels.
        int pad = PixUtil.dip2px(activity, 120f);

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.addContentView(view, new ViewGroup.LayoutParams(pad, pad));
        dialog.setCancelable(cancelable);

        dialog.getWindow().setWindowAnimations(R.anim.common_dialog_null);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.common_dialog_loading_bg);
        // Elevation 0 drops the window shadow so only the loading background drawable shows.
        dialog.getWindow().setElevation(0);

        if (cancelListener != null) {
            dialog.setOnCancelListener(cancelListener);
        }

        // The layout's own loading text stays unless a non-empty text is given.
        if (!StringUtil.isEmpty(text)) {
            TextView loadingText = view.findViewById(R.id.loadingText);
            loadingText.setText(text);
        }

        return dialog;
    }

    /**
     * 创建顶部弹窗
     */
    public static Dialog createTopDialog(Activity activity, int layoutResID, int height) {

        Dialog dialog = new Dialog(activity);
        // requestFeature has to run before addContentView below or the window throws; it removes
        // the title area so only the inflated view shows.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        // Zero decor padding lets the content reach the window edges.
        dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        dialog.getWindow().setWindowAnimations(R.style.CommonTopDialogAnimation);

        dialog.getWindow().setGravity(Gravity.TOP);

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(layoutResID, null);

        // screen[0] is used as the full width, so the panel spans edge to edge at the given height
        // in pixels.
        int[] screen = ScreenUtil.getScreenSize(activity);
        dialog.addContentView(view, new ViewGroup.LayoutParams(screen[0], height));

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setElevation(0);

        return dialog;
    }

    /**
     * 创建底部弹窗
     */
    public static Dialog createBottomDialog(Activity activity, int layoutResID, int height) {

        Dialog dialog = new Dialog(activity);
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        dialog.getWindow().getDecorView().setPadding(0, 0, 0, 0);
        dialog.getWindow().setWindowAnimations(R.style.CommonBottomDialogAnimation);

        // Only the gravity and the window animation style differ from createTopDialog.
        dialog.getWindow().setGravity(Gravity.BOTTOM);

        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(layoutResID, null);

        int[] screen = ScreenUtil.getScreenSize(activity);
        dialog.addContentView(view, new ViewGroup.LayoutParams(screen[0], height));

        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setElevation(0);

        return dialog;
    }

    public static Dialog createBottomDialog(Activity activity, int layoutResID) {
        // WRAP_CONTENT lets the panel take the height of its content.
        return createBottomDialog(activity, layoutResID, WindowManager.LayoutParams.WRAP_CONTENT);
    }

    /**
     * 创建中间弹窗
     */
    public static Dialog createCenterDialog(Activity activity, int layoutResID, int width, int height) {
        // width and height are pixels or LayoutParams constants; the dialog is returned unshown
        // and with no cancel settings of its own.
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(layoutResID, null);

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        // Must come before addContentView, as in createTopDialog.
        dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.common_dialog_bg);
        dialog.addContentView(view, new ViewGroup.LayoutParams(width, height));
        dialog.getWindow().setElevation(0);

        return dialog;
    }

    public static Dialog createCenterDialog(Activity activity, int layoutResID) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View view = layoutInflater.inflate(layoutResID, null);

        int[] screen = ScreenUtil.getScreenSize(activity);
        // 80% of the screen width, e.g. a 1080 px screen gives 864 px; height wraps the content.
        int width = (int) (screen[0] * 0.8f);

        Dialog dialog = new Dialog(activity, android.R.style.Theme_Material_Dialog_NoActionBar);
        dialog.getWindow().setBackgroundDrawableResource(R.drawable.common_dialog_bg);
        dialog.addContentView(view, new ViewGroup.LayoutParams(width,
                                                               WindowManager.LayoutParams.WRAP_CONTENT));
        dialog.getWindow().setElevation(0);

        return dialog;
    }

    /**
     * 提示框
     */
    public static void alert(Activity activity, String message, OnAlertListener listener) {
        // A null okText keeps the layout's own button label.
        alert(activity, message, null, listener);
    }

    /**
     * 提示框
     */
    public static void alert(Activity activity, String message, String okText, OnAlertListener listener) {
        final Dialog dialog = createCenterDialog(activity, R.layout.common_dialog_alert);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setElevation(0);

        // The inflated layout lives under the decor view after addContentView, so the views are
        // found from its root.
        View view = dialog.getWindow().getDecorView().getRootView();

        TextView messageText = view.findViewById(R.id.message);
        messageText.setText(message + "\t");

        TextView okBtn = view.findViewById(R.id.ok);
        if (okText != null) {
            okBtn.setText(okText);
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // Cancelling also dismisses, so the listener runs whether the dialog closes by OK, back
        // press or a touch outside; listener may be null.
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                if (listener != null)
                    listener.onDismiss();
            }
        });

        dialog.show();
    }

    /**
     * 确认对话框
     */
    public static void confirm(Activity activity, String message, OnConfirmListener listener) {
        // Null labels keep the layout's own button texts.
        confirm(activity, message, null, null, listener);
    }

    /**
     * 确认对话框
     */
    public static void confirm(Activity activity, String message, String cancelText, String okText,
                               final OnConfirmListener listener) {
        final Dialog dialog = createCenterDialog(activity, R.layout.common_dialog_confirm);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setElevation(0);

        View view = dialog.getWindow().getDecorView().getRootView();

        TextView messageText = view.findViewById(R.id.message);
        messageText.setText(message + "\t");

        TextView okBtn = view.findViewById(R.id.ok);
        if (okText != null) {
            okBtn.setText(okText);
        }

        // listener must not be null since both buttons call it unchecked; OK reports true, Cancel
        // false, each after dismissing. Closing by back press or outside touch calls neither.
        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onConfirm(true);
            }
        });

        TextView cancelBtn = view.findViewById(R.id.cancel);
        if (cancelText != null) {
            cancelBtn.setText(cancelText);
        }

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                listener.onConfirm(false);
            }
        });

        dialog.show();
    }

    /**
     * 列表对话框
     */
    public static void list(Activity activity, String title, String[] items, String cancelText,
                            final OnListSelectListener selectListener) {
        final Dialog dialog = createCenterDialog(activity, R.layout.common_dialog_list);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setElevation(0);

        View view = dialog.getWindow().getDecorView().getRootView();

        ScrollView scrollView = view.findViewById(R.id.scrollView);
        // The scroll area gets 48 dp per item, capped at 240 dp: 3 items give 144 dp, while 5 or
        // more give 240. An empty array gives 0.
        int height = items.length * 48;
        if (height > 240) {
            height = 240;
        }
        // The cast assumes the scroll view sits inside a LinearLayout in common_dialog_list.
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) scrollView.getLayoutParams();
        layoutParams.height = PixUtil.dip2px(activity, height);
        scrollView.setLayoutParams(layoutParams);

        // An empty or null title falls back to the common_dialog_select string.
        if (StringUtil.isEmpty(title)) {
            title = activity.getString(R.string.common_dialog_select);
            ((TextView) view.findViewById(R.id.title)).setText(title);
        } else {
            ((TextView) view.findViewById(R.id.title)).setText(title);
        }

        LinearLayout listPanel = view.findViewById(R.id.list);
        LayoutInflater inflater = LayoutInflater.from(activity);
        // Each row's tag stores its index, which the click handler reads back to report the
        // position.
        int i = 0;
        for (String item : items) {
            TextView itemView = (TextView) inflater.inflate(R.layout.common_dialog_list_item, null);
            itemView.setText(item);
            itemView.setTag(i++);
            // Rows are full width and 44 dp high, inserted in array order.
            listPanel.addView(itemView, LinearLayout.LayoutParams.MATCH_PARENT, PixUtil.dip2px(activity, 44));

            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Dismisses first, then reports the row's index and its shown text;
                    // selectListener may be null.
                    dialog.dismiss();
                    if (selectListener != null) {
                        TextView textView = (TextView) v;
                        selectListener.onSelect((Integer) v.getTag(), textView.getText().toString());
                    }
                }
            });
        }

        // Cancel only dismisses; no callback tells the caller nothing was picked.
        TextView cancelBtn = view.findViewById(R.id.cancel);
        if (cancelText != null) {
            cancelBtn.setText(cancelText);
        }
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public static void list(
            Activity activity, String title, String[] items, final OnListSelectListener selectListener) {
        list(activity, title, items, null, selectListener);
    }

    public static void list(Activity activity, String[] items, final OnListSelectListener selectListener) {
        list(activity, null, items, null, selectListener);
    }

    /**
     * 输入框对话框
     */
    public static void input(Activity activity, String hint, String value, final OnInputListener inputListener) {
        // "string" matches no case below, so the layout's own input type is kept.
        input(activity, hint, value, "string", null, inputListener);
    }

    public static void input(Activity activity, String hint, String value, String type, String okText,
                             final OnInputListener inputListener) {
        final Dialog dialog = createCenterDialog(activity, R.layout.common_dialog_input);
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        dialog.getWindow().setElevation(0);

        View view = dialog.getWindow().getDecorView().getRootView();

        final EditText input = view.findViewById(R.id.input);
        if (hint != null) {
            input.setHint(hint);
        }
        if (value != null) {
            input.setText(value);
        }
        // Only "int" and "float" change the keyboard, "float" adding the decimal flag; any other
        // value, or null, leaves the layout's input type.
        if (type != null) {
            switch (type) {
                case "int":
                    input.setInputType(InputType.TYPE_CLASS_NUMBER);
                    break;
                case "float":
                    input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    break;
            }
        }

        TextView okBtn = view.findViewById(R.id.ok);
        if (okText != null) {
            okBtn.setText(okText);
        }

        okBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty text is ignored, so OK does nothing until something is typed. Dismissal
                // and the callback run inside the callback given to KeyboardUtil.hide;
                // inputListener must not be null.
                if (!input.getText().toString().isEmpty()) {
                    KeyboardUtil.hide(activity, new KeyboardUtil.OnHideListener() {
                        @Override
                        public void onHided() {
                            dialog.dismiss();
                            inputListener.onInput(input.getText().toString());
                        }
                    });
                }
            }
        });

        // The keyboard is requested from the show listener, once the dialog is on screen.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                KeyboardUtil.show(activity, input);
            }
        });

        dialog.show();
    }

    /**
     * 日期选择
     */
    public static void datepicker(
            Activity activity, int mode, String format, long time, OnDateSelectedListener listener) {
        // A time of 0 or less starts the wheels at the current moment.
        final Date date = time > 0 ? new Date(time) : new Date();
        final Calendar cal = Calendar.getInstance();
        cal.setTime(date);

        final Dialog dialog = createBottomDialog(activity, R.layout.common_dialog_datepicker,
                                                 WindowManager.LayoutParams.WRAP_CONTENT);

        View view = dialog.getWindow().getDecorView();

        final WheelView year = view.findViewById(R.id.year);
        final WheelView month = view.findViewById(R.id.month);
        final WheelView day = view.findViewById(R.id.day);
        final WheelView hour = view.findViewById(R.id.hour);
        final WheelView minite = view.findViewById(R.id.minite);

        // The year wheel lists 100 years counting down: if the current year is Y, it runs from Y+5
        // to Y-94. A start year outside that range leaves index 0, the top year.
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        thisYear += 5;
        String[] years = new String[100];
        int yearIndex = 0;
        int listedYear = thisYear;
        for (int i = 0; i < years.length; i++) {
            if (listedYear == cal.get(Calendar.YEAR)) {
                yearIndex = i;
            }
            years[i] = "" + listedYear;
            listedYear -= 1;
        }

        year.setItems(Arrays.asList(years));
        year.setSeletion(yearIndex);

        String[] months = new String[12];
        for (int i = 0; i < months.length; i++) {
            months[i] = "" + (i + 1);
        }
        month.setItems(Arrays.asList(months));
        // Calendar.MONTH is zero-based, so it is directly the index of the "1".."12" items.
        month.setSeletion(cal.get(Calendar.MONTH));

        String[] days = new String[31];
        for (int i = 0; i < days.length; i++) {
            days[i] = "" + (i + 1);
        }
        day.setItems(Arrays.asList(days));
        // The day wheel always offers 31 days whatever the month; the index is the day minus one.
        day.setSeletion(cal.get(Calendar.DAY_OF_MONTH) - 1);

        String[] hours = new String[24];
        for (int i = 0; i < hours.length; i++) {
            hours[i] = "" + i;
        }
        hour.setItems(Arrays.asList(hours));
        // Hours run 0 to 23, so HOUR_OF_DAY is the index.
        hour.setSeletion(cal.get(Calendar.HOUR_OF_DAY));

        String[] minitues = new String[]{"0", "10", "20", "30", "40", "50"};
        minite.setItems(Arrays.asList(minitues));
        // The minute wheel steps by ten, so 22 minutes select "20".
        minite.setSeletion(cal.get(Calendar.MINUTE) / 10);

        view.findViewById(R.id.cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        view.findViewById(R.id.ok).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden wheels still supply their current selection, so turning a panel off
                // through mode does not zero that field.
                String y = year.getSeletedItem();
                String M = month.getSeletedItem();
                String d = day.getSeletedItem();
                String H = hour.getSeletedItem();
                String m = minite.getSeletedItem();

                String date = "";
                // Each part is zero-padded to two digits and joined, e.g. month "3" becomes "03"
                // and minute "0" becomes "00", giving the twelve-digit yyyyMMddHHmm string parsed
                // below.
                date += y.length() == 1 ? "0" + y : y;
                date += M.length() == 1 ? "0" + M : M;
                date += d.length() == 1 ? "0" + d : d;
                date += H.length() == 1 ? "0" + H : H;
                date += m.length() == 1 ? "0" + m : m;


                // SimpleDateFormat is lenient by default, so day 31 in a 30-day month rolls into
                // the next month instead of failing.
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHHmm");
                try {
                    Date selectedDate = sdf.parse(date);
                    // The caller gets the date formatted with its own pattern and as epoch
                    // milliseconds; seconds are always zero as the string has minute precision.
                    listener.onSelected((new SimpleDateFormat(format)).format(selectedDate), selectedDate.getTime());
                } catch (ParseException e) {
                    // A parse failure is rethrown unchecked from the click handler.
                    throw new RuntimeException(e);
                }

                // The dialog closes only after the listener returns.
                dialog.dismiss();
            }
        });

        // Each panel is visible only when its bit is set in mode; a mode of 0 hides every wheel.
        view.findViewById(R.id.yearPanel).setVisibility((mode & DatePicker_Mode_Year) > 0 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.monthPanel).setVisibility(
                (mode & DatePicker_Mode_Month) > 0 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.dayPanel).setVisibility((mode & DatePicker_Mode_Day) > 0 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.hourPanel).setVisibility((mode & DatePicker_Mode_Hour) > 0 ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.minitePanel).setVisibility(
                (mode & DatePicker_Mode_Minite) > 0 ? View.VISIBLE : View.GONE);

        dialog.show();
    }

    /**
     * Called whenever the alert closes, by any route.
     */
    public interface OnAlertListener {
        void onDismiss();
    }

    /**
     * isOk is true for the OK button and false for Cancel.
     */
    public interface OnConfirmListener {
        void onConfirm(boolean isOk);
    }

    /**
     * index is the position in the items array and value the row's text.
     */
    public interface OnListSelectListener {
        void onSelect(int index, String value);
    }

    /**
     * Called only with non-empty text.
     */
    public interface OnInputListener {
        void onInput(String value);
    }

    /**
     * dateStr uses the caller's pattern; time is the parsed selection in epoch milliseconds.
     */
    public interface OnDateSelectedListener {
        void onSelected(String dateStr, long time);
    }
}
