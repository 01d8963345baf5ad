/*
 * Stores the signed-in session id and user id in KeyValueUtil and clears them on sign-out. Keys
 * carry the class name as a prefix, and reads return null or 0 when nothing is stored. Signing out
 * also stops the push service.
 */
package com.zlw.util;

import android.content.Context;

import com.valretro.common.util.KeyValueUtil;
import com.valretro.push.PushService;

public class UserService {

    /**
     * For example, this resolves to "com.zlw.util.UserService.Sid".
     */
    private static final String CacheKey_Sid = UserService.class.getName() + ".Sid";
    private static final String CacheKey_Uid = UserService.class.getName() + ".Uid";
    private static final String CacheKey_FirstSignin = UserService.class.getName() + ".FirstSignin";

    /**
     * 获取登录后的 sid
     */
    synchronized public static String getSid(Context context){
        // Null means no session is stored.
        return KeyValueUtil.getString(CacheKey_Sid, null);
    }

    /**
     * 获取登录后的用户 uid
     */
    public static long getUid(Context context) {
        // 0 means no user id is stored.
        return KeyValueUtil.getLong(CacheKey_Uid, 0L);
    }

    /**
     * Locked on the class, the same lock getSid uses, so getSid waits until both values are
     * written.
     */
    synchronized public static void setUserinfo(Context context, String sid, long uid){
        KeyValueUtil.put(CacheKey_Sid, sid);
        KeyValueUtil.put(CacheKey_Uid, uid);
    }

    public static void signout(Context context) {
        KeyValueUtil.remove(CacheKey_Sid);
        KeyValueUtil.remove(CacheKey_Uid);

        // The push service is stopped after the stored ids are removed.
        PushService.stopService(context);
    }
}
