// Stand-in for a vendor push SDK's token callback.
package com.huawei.android.hms.agent.push.handler;

public interface GetTokenHandler {
    void onResult(int rstCode);
}
