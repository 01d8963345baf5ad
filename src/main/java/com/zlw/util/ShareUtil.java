/*
 * Shares a title, description, link and image, either through a chosen platform or through a
 * bottom dialog that lets the user pick one. With no platform, one click listener serves all six
 * dialog buttons: "more" sends the link through the system share sheet, "sms" opens a text message
 * with the link, and the rest share through OnekeyShare, using the button's tag as the platform
 * name. With a platform given, OnekeyShare is configured the same way and shown at once. An empty
 * icon always falls back to the default logo address.
 */
package com.zlw.util;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import cn.sharesdk.onekeyshare.OnekeyShare;

import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.MobileUtil;
import com.valretro.common.util.StringUtil;
import com.zlw.R;

public class ShareUtil {
    public static void share(Context context, String title, String descr, String url){
        // Uses the default logo as the image and passes no platform, so the selection dialog is
        // always shown.
        share(context, title, descr, url, "https://www.shareapp.example/logo.png", null);
    }

    /**
     * When platform is empty, context must be an Activity, because it is cast for the dialog.
     */
    public static void share(Context context, String title, final String descr, final String url, final String icon, String platform){
        // 未指定平台时，弹窗选择平台并绑定点击事件
        if(StringUtil.isEmpty(platform)){
            // 创建弹窗，点击按钮后，dismiss()
            final Dialog dialog = DialogUtil.createBottomDialog((Activity) context, R.layout.dialog_share, ViewGroup.LayoutParams.WRAP_CONTENT);
            // The dialog is shown before the listeners are attached; its buttons become active
            // once the bindings below finish.
            dialog.show();

            // 点击事件
            View.OnClickListener navigateAction = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Matches by view id, because one listener serves every button.
                    if(view.getId() == R.id.more){
                        Intent share = new Intent(Intent.ACTION_SEND);
                        share.setType("text/plain");
                        // Only the link is sent here; the title and description are left out.
                        share.putExtra(Intent.EXTRA_TEXT, url);
                        // NEW_TASK lets the share sheet start even when context is not an
                        // activity.
                        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(share);//完成分享内容
                    }
                    // 短信
                    else if(view.getId() == R.id.sms){
                        // Passes null and the link to the common SMS helper.
                        MobileUtil.openSms(context, null, url);
                    }
                    // 第三方平台的分享
                    else{
                        // Reached by the wechatMoments, wechat, qq and weibo buttons; each must
                        // carry a tag naming its platform, because the tag's toString() is used
                        // directly.
                        OnekeyShare oks = new OnekeyShare();
                        oks.setPlatform(view.getTag().toString());

                        // 关闭sso授权
                        oks.disableSSOWhenAuthorize();

                        // title标题，微信、QQ和QQ空间等平台使用
                        oks.setTitle(title);
                        // titleUrl QQ和QQ空间跳转链接
                        oks.setTitleUrl(url);
                        // text是分享文本，所有平台都需要这个字段
                        oks.setText(descr);
                        //网络图片地址
                        if(StringUtil.isEmpty(icon)){
                            // Fallback image when no icon was supplied.
                            oks.setImageUrl("https://www.shareapp.example/logo.png");
                        }
                        else{
                            oks.setImageUrl(icon);
                        }
                        // url在微信、Facebook等平台中使用
                        oks.setUrl(url);

                        // 启动分享
                        oks.show(context);
                    }

                    // Dismissed after any button, whichever path ran.
                    dialog.dismiss();
                }
            };

            // 给dialog添加点击事件
            View dialogView = dialog.getWindow().getDecorView();
            // Buttons are looked up from the window's root view, so they must be part of the
            // dialog_share layout.
            View rootView = dialogView.getRootView();
            // All six buttons share navigateAction.
            rootView.findViewById(R.id.wechatMoments).setOnClickListener(navigateAction);
            rootView.findViewById(R.id.wechat).setOnClickListener(navigateAction);
            rootView.findViewById(R.id.qq).setOnClickListener(navigateAction);
            rootView.findViewById(R.id.weibo).setOnClickListener(navigateAction);
            rootView.findViewById(R.id.sms).setOnClickListener(navigateAction);
            rootView.findViewById(R.id.more).setOnClickListener(navigateAction);
        }
        else{
            // Same setup as the dialog's platform branch, but the platform string is passed
            // through unchanged.
            OnekeyShare oks = new OnekeyShare();
            oks.setPlatform(platform);

            oks.disableSSOWhenAuthorize();

            oks.setTitle(title);
            oks.setTitleUrl(url);
            oks.setText(descr);
            //网络图片地址
            if(StringUtil.isEmpty(icon)){
                oks.setImageUrl("https://www.shareapp.example/logo.png");
            }
            else{
                oks.setImageUrl(icon);
            }
            oks.setUrl(url);

            oks.show(context);
        }
    }
}
