/*
 * A splash screen that loads the webapp version list on a background task and stays up for at
 * least one second in total before opening MainActivity and finishing; back presses are ignored
 * while it shows.
 */
package com.zlw.activity;

import android.os.Bundle;

import com.valretro.common.util.TaskUtil;
import com.webapp.core.WebappContext;
import com.zlw.core.BaseActivity;
import com.zlw.core.ZlwApplication;

/**
 * 启动页
 */
public class WelcomeActivity extends BaseActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before super.onCreate, so the value is in place while the base class initialises.
		ZlwApplication.AppStatus =1;
		super.onCreate(savedInstanceState);
		TaskUtil.execute(this, new TaskUtil.TaskListener() {
			@Override
			public Object doInBackground(TaskUtil.CommonTask task) {
				long start =System.currentTimeMillis();
				
				// 短暂延时
				try {
					Thread.sleep(200);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				
				// 加载webapp版本列表
				WebappContext.loadVersionList(WelcomeActivity.this, true);
				
				// 延时，保证启动页展示时间大于1秒
				long diff =System.currentTimeMillis()-start-1000;
				if(diff<0) {
					try {
						Thread.sleep(-diff);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
				return null;
			}
			@Override
			public void onPostExecute(Object parameter) {
				MainActivity.startActivity(WelcomeActivity.this, null);
				WelcomeActivity.this.finish();
			}
		});
	}
	
	@Override
	public void onBackPressed() {
	    // 屏蔽返回事件
	}
}
