/*
 * Saves and reads the class name of the push message receiver in the private push
 * SharedPreferences file, under a key built from this class's name.
 */
package com.valretro.push;

import android.content.Context;

public class PushConstants {

    private static final String Key_Receiver = PushConstants.class.getName() + ".Receiver";

    static void setMessageRecieverClass(Context context, Class<?> cls) {
        // apply writes to disk asynchronously.
        context.getSharedPreferences("push", Context.MODE_PRIVATE).edit().putString(Key_Receiver, cls.getName()).apply();
    }

    /**
     * registerPush 登记的消息接收器类名
     */
    public static String getMessageRecieverClass(Context context) {
        return context.getSharedPreferences("push", Context.MODE_PRIVATE).getString(Key_Receiver, null);
    }
}
