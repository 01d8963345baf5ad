/*
 * Base class for native actions the page's script can call: each subclass implements run, and
 * returnData URL-encodes a result string and puts it in place of ${data} in the callback script
 * before evaluating it.
 */
package com.webapp.bridge;

import com.alibaba.fastjson.JSONObject;
import com.valretro.common.util.StringUtil;
import com.webapp.core.WebappView;

public abstract class JsInvoker {

    public abstract void run(WebappView mView, JSONObject data, String callback);

    public void returnData(WebappView mView, String callback, String data) {
        if (!StringUtil.isEmpty(data)) {
            // A null result skips encoding and goes to the empty-substitution branch below.
            data = StringUtil.urlEncode(data);
            // 空格编码为%20而不是+
            data = data.replace("+", "%20");
        }
        if (data == null) {
            mView.evaluateJavascript(callback.replace("${data}", ""), null);
        } else {
            mView.evaluateJavascript(callback.replace("${data}", data), null);
        }
    }

}
