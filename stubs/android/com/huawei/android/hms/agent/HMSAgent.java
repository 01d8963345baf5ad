// Stand-in for a vendor push SDK's agent: no push service here; getToken answers "unavailable".
package com.huawei.android.hms.agent;

import android.app.Application;
import android.util.Log;
import com.huawei.android.hms.agent.push.handler.GetTokenHandler;

public class HMSAgent {
    public static void init(Application app) { Log.d("HMSAgent", "init: no push service"); }

    public static class Push {
        /** Answers at once with -1: no token available. */
        public static void getToken(GetTokenHandler h) { h.onResult(-1); }
    }
}
