// Stand-in for a vendor push SDK's client: no push service here; registering only logs.
package com.xiaomi.mipush.sdk;

import android.content.Context;
import android.util.Log;

public class MiPushClient {
    public static void registerPush(Context c, String appId, String appKey) {
        Log.d("MiPushClient", "registerPush: no push service, appId=" + appId);
    }
}
