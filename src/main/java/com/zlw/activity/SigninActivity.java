/*
 * A sign-in screen that accepts either a password or an SMS code, toggled through the isSms value
 * bound to the layout, and prefilled with the last account used. sendCode hides the keyboard,
 * checks the phone number length and requests a code. It then turns the send button into a
 * 60-second countdown, driven by a Timer whose ticks hand UI updates to HandlerUtil. submit posts
 * the form, saves the account for next time, stores the session and user id, starts push, and
 * closes the screen. The timer field is shared by the tick task and onDestroy, which cancels a
 * countdown that is still running.
 */
package com.zlw.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.HandlerUtil;
import com.valretro.common.util.KeyValueUtil;
import com.valretro.common.util.KeyboardUtil;
import com.valretro.juicer.view.JFormView;
import com.valretro.push.PushClient;
import com.zlw.R;
import com.zlw.core.BaseProxyActivity;
import com.zlw.core.Http;
import com.zlw.util.UserService;
import com.zlw.webapp.Webapp;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 登陆
 */
public class SigninActivity extends BaseProxyActivity {
	private Timer timer;
	
	/** 启动页面 */
	public static void startActivity(Activity activity) {
		activity.startActivity(createIntent(activity, SigninActivity.class));
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.signin);
		
		/* 绑定数据到模版 */
		JSONObject viewdata =new JSONObject();
		// false starts the screen in password mode; changeType flips it.
		viewdata.put("isSms", false); // 验证码还是密码登陆
		viewdata.put("account", KeyValueUtil.getString("signin_account", null)); // 上次登陆的账户
		vm.putAll(viewdata); // 绑定数据到模版
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A countdown still running stops with the page.
		Timer countdown =timer;
		if(countdown!=null) countdown.cancel();
	}
	
	/** 切换账号密码还是验证码登陆 */
	public void changeType(View view) {
		vm.put("isSms", !vm.getViewdata().getBooleanValue("isSms"));
	}
	
	/** 前往开通账号 */
	public void signup(View view) {
		Webapp.openSignup(getActivity());
	}

	/** 发送短信 */
	public void sendCode(final View v) {
		KeyboardUtil.hide(getActivity(), new KeyboardUtil.OnHideListener() {
			public void onHided() {
				final Button btn =(Button)v;
				String text =btn.getText().toString();
				// The button text doubles as state: a code is requested only while it shows the
				// send label, and during the countdown it holds the seconds left, so taps do
				// nothing.
				if("发送".equals(text)) {
					// 验证手机号
					String account =getView(R.id.account, EditText.class).getText().toString();
					// Input shorter than 11 characters is rejected before any request; longer
					// input is sent as typed.
					if(account.length()<11) {
						Toast.makeText(getActivity(), "请输入手机号码", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// 请求发送短信
					RequestConfig config =new RequestConfig();
					config.mask =true;
					JSONObject params =new JSONObject();
					params.put("account", account);
					params.put("shortCode", true);
					Http.request(getActivity(), "/code/login/v1", params, config, new Response() {
						@Override
						public void onSuccess(JSONObject response, String msg) {
							Toast.makeText(getActivity(), "短信已发送", Toast.LENGTH_SHORT).show();
							// The countdown starts at 60, and the button stays disabled until the
							// last tick re-enables it.
							btn.setText("60");
							btn.setEnabled(false);
							
							timer =new Timer();
							timer.schedule(new TimerTask() {
								@Override
								public void run() {
									// Each tick, one second apart, reads the seconds back from the
									// button text and subtracts one: "60" becomes "59", and at "1"
									// the result 0 turns into the send label.
									int second =Integer.parseInt(btn.getText().toString())-1;
									final String secondStr =second<=0? "发送": second+"";
									// At zero the timer stops itself and clears the field, so
									// onDestroy finds nothing to cancel.
									if(secondStr.equals("发送")) {
										timer.cancel();
										timer =null;
									}
									
									// The tick runs on the Timer's own thread, so the button
									// changes go through HandlerUtil.updateUI instead of being
									// made here.
									HandlerUtil.updateUI(getActivity(), new HandlerUtil.Handle() {
										@Override
										public void updateUI(Object...args) {
											btn.setText(secondStr);
											if(secondStr.equals("发送")) btn.setEnabled(true);
										}
									});
								}
							}, 1000, 1000);
						}
					});
				}
			}
		});
	}
	
	/** 快速登陆 */
	public void submit(View view) {
		JSONObject params =getView(R.id.form, JFormView.class).getFormData();
		params.put("sessionType", "mobile");
		
		// 记录登陆账户
		KeyValueUtil.put("signin_account",  getView(R.id.account, EditText.class).getText().toString());
		
		// 登陆请求
		RequestConfig config =new RequestConfig();
		config.mask =true;
		Http.request(getActivity(), "/project/account/login/v1", params, config, new Response() {
			public void onSuccess(JSONObject data, String msg) {
				JSONObject projectUser =data.getJSONObject("projectUser");
				// The session id stored for the user comes from the newSid field.
				String sessionId =projectUser.getString("newSid");
				long userId =projectUser.getLongValue("userId");
				UserService.setUserinfo(getActivity(), sessionId, userId);
				PushClient.initPushClient(getActivity()); // 初始化推送服务
				PushClient.reportDeivceInfo(getActivity()); // 上报设备信息
				SigninActivity.this.finish();
			}
		});
	}
}
