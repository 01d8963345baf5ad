/*
 * Application-level activity base that adds no members to CommonBaseActivity.
 */
package com.zlw.core;

import com.valretro.common.activity.CommonBaseActivity;

public class BaseActivity extends CommonBaseActivity {
}
