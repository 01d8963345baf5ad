/*
 * Fragment for the user's account page, whose layout click handlers are the public methods here
 * because the fragment is registered as the click model. refresh fetches customer info when a
 * session id exists and merges it into the view model with isSignin set; without one it merges an
 * empty object. customerService and baizhu read phone and baizhuUrl from that merged data.
 * imageOrder fetches the user's organisations and branches on how many there are.
 */
package com.zlw.activity;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.valretro.common.socket.RequestConfig;
import com.valretro.common.socket.Response;
import com.valretro.common.util.DialogUtil;
import com.valretro.common.util.MobileUtil;
import com.valretro.common.util.PixUtil;
import com.valretro.common.util.ScreenUtil;
import com.valretro.common.util.StringUtil;
import com.valretro.juicer.core.ViewModel;
import com.zlw.R;
import com.zlw.comp.LoadingLayout;
import com.zlw.core.Http;
import com.zlw.util.UserService;
import com.zlw.webapp.Webapp;

public class MainTabMe extends Fragment implements MainActivity.MainTabListener {

  private ViewModel vm;

  public static Fragment newInstance() {
    MainTabMe fragment = new MainTabMe();
    Bundle args = new Bundle();
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    vm = new ViewModel(getContext(), R.layout.main_me);
    vm.setClickModel(this);
    LinearLayout view = vm.getView(R.id.userPanel, LinearLayout.class);
    // Top padding is the status bar height plus 2dp, and the other paddings are kept.
    int height = ScreenUtil.getStatusBarHeight(getContext(), false) + PixUtil.dip2px(getContext(), 2);
    view.setPadding(view.getPaddingLeft(), height, view.getPaddingRight(), view.getPaddingBottom());
    return vm.getRootView();
  }

  @Override
  public void refresh(Activity activity) {
    // refresh may arrive before onCreateView has built the view model, and then it is skipped.
    if (vm == null) {
      return;
    }
    // A stored session id decides between fetching the profile and the signed-out branch.
    if (UserService.getSid(activity) != null) {
      JSONObject data = new JSONObject();
      RequestConfig config = new RequestConfig();
      config.cache = true;
      final LoadingLayout loadingLayout = vm.getView(R.id.loading, LoadingLayout.class);
      // The spinner shows only while no signed-in data has been merged, so later refreshes update
      // without it.
      if (!vm.getViewdata().getBooleanValue("isSignin")) {
        loadingLayout.showLoading();
      }
      Http.request(activity, "/customer/info/v1", data, config, new Response() {
        @Override
        public void onSuccess(JSONObject data, String msg) {
          // Setting the flag before merging makes later refreshes skip the spinner.
          data.put("isSignin", true);

          vm.putAll(data);
          loadingLayout.hideLoading();
        }
      });
    } else {
      JSONObject data = new JSONObject();
      vm.putAll(data);
      // A refresh that ended the session (unlogin) may have left the spinner showing.
      vm.getView(R.id.loading, LoadingLayout.class).hideLoading();
    }
  }
  public void signin(View view) {
    SigninActivity.startActivity(getActivity());
  }

  public void setting(View view) {
    Webapp.openSetting(getActivity());
  }

  public void openOrder(View view) {
    // The view's tag supplies the order value; a button without a tag throws NullPointerException
    // on toString.
    Webapp.openOrder(getActivity(), view.getTag().toString());
  }

  public void message(View view) {
    Webapp.openMessage(getActivity(), false);
  }

  public void imageOrder(View view) {
    final Activity activity = getActivity();
    RequestConfig config = new RequestConfig();
    config.mask = true;
    Http.request(activity, "/customer/org/list/v1", null, config, new Response() {
      @Override
      public void onSuccess(JSONObject data, String msg) {
        final JSONArray orgArray = data.getJSONArray("orgArray");
        // No organisations prompts the user to create one, exactly one opens directly, and more
        // show a picker whose index maps back to orgArray in the same order.
        if (orgArray.isEmpty()) {
          DialogUtil.confirm(activity, "您还没有项目是否前往创建? ", new DialogUtil.OnConfirmListener() {
            @Override
            public void onConfirm(boolean isPositive) {
              if (isPositive) {
                Webapp.openAddOrg(activity);
              }
            }
          });
        } else if (orgArray.size() == 1) {
          Webapp.openImageOrder(activity, orgArray.getJSONObject(0).getLongValue("orgId"));
        } else {
          String[] orgNames = new String[orgArray.size()];
          for (int i = 0; i < orgArray.size(); i++) {
            orgNames[i] = orgArray.getJSONObject(i).getString("orgName");
          }
          DialogUtil.list(activity, "选择项目", orgNames, new DialogUtil.OnListSelectListener() {
            @Override
            public void onSelect(int index, String text) {
              Webapp.openImageOrder(activity, orgArray.getJSONObject(index).getLongValue("orgId"));
            }
          });
        }
      }
    });
  }


  public void orgList(View view) {
    Webapp.openOrgList(getActivity());
  }

  public void storeList(View view) {
    Webapp.openStoreList(getActivity());
  }

  public void customerService(View view) {
    // Uses the phone merged by refresh; when it is missing or empty, the tap does nothing.
    String phone = vm.getViewdata().getString("phone");
    if (!StringUtil.isEmpty(phone)) {
      MobileUtil.openCall(getActivity(), phone);
    }
  }

  public void baizhu(View view) {
    // Opens baizhuUrl from the merged data only when it is non-empty.
    if (!StringUtil.isEmpty(vm.getViewdata().getString("baizhuUrl"))) {
      Webapp.openWebapp(getActivity(), vm.getViewdata().getString("baizhuUrl"));
    }
  }

  @Override
  public void onRunningStatusChange(boolean isRunning) {
  }

  @Override
  public void onPageChange(boolean isSelected) {
  }
}
