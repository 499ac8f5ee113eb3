/*
 * Persists small values in SharedPreferences, where every key names its own private preferences
 * file and the value always sits under the fixed entry "tstring". Strings are stored as they are;
 * objects are Java-serialized and Base64-encoded by obj2str and turned back by str2obj. putToken,
 * get and removeToken all use the same access and refresh token keys, so they read, write and
 * clear the same two files.
 */
package com.melderia.pic2word.utils;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.melderia.pic2word.domain.LoginResultVO;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class CacheUtils {

    // 最后一次登录的用户信息
    public static final String LAST_LOGIN_USER = "pic2wordLastMobile";
    // 是否同意隐私政策 true false
    public static final String IS_AGREE_PRIVACY = "isAgreePrivacy";

    // access_token
    public final static String LOCAL_ACCESS_TOKEN_KEY = "pic2wordAt";
    // refresh_token
    public final static String LOCAL_REFRESH_TOKEN_KEY = "pic2wordRt";

    static final String TAG = "CacheUtils";

    /**
     * commit writes synchronously and its boolean result is ignored; a null value removes the
     * entry, so get then returns null.
     */
    public static void put(Context ctx, String key, String value) {
        SharedPreferences sp = ctx.getSharedPreferences(key, Context.MODE_PRIVATE);
        sp.edit().putString("tstring", value).commit();
    }

    /**
     * Returns null when nothing is stored under this key.
     */
    public static String get(Context ctx, String key) {
        SharedPreferences sp = ctx.getSharedPreferences(key, Context.MODE_PRIVATE);
        // 根据key读取值
        return sp.getString("tstring", null);
    }

    public static void putObj(Context ctx, String key, Object obj) {
        SharedPreferences sp = ctx.getSharedPreferences(key, Context.MODE_PRIVATE);
        String str = obj2str(obj);
        sp.edit().putString("tstring", str).commit();
    }

    /**
     * Returns null when the entry is missing, when StringUtils.isEmpty reports it empty, or when
     * str2obj fails.
     */
    public static Object getObj(Context ctx, String key) {
        SharedPreferences sp = ctx.getSharedPreferences(key, Context.MODE_PRIVATE);
        // 根据key读取值
        String str = sp.getString("tstring", null);
        if (!StringUtils.isEmpty(str)) {
            return str2obj(str);
        } else {
            return null;
        }
    }

    /**
     * Reverses obj2str: Base64-decodes the text and reads one object back with ObjectInputStream.
     * Any failure is printed and null is returned, so a null result does not tell a bad string
     * apart from a stored null.
     */
    public static Object str2obj(String str) {
        byte[] mobileBytes = Base64.decode(str.getBytes(), Base64.DEFAULT);
        ByteArrayInputStream bais = new ByteArrayInputStream(mobileBytes);
        ObjectInputStream ois;
        Object obj = null;
        try {
            ois = new ObjectInputStream(bais);
            obj = ois.readObject();
            ois.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return obj;
    }

    /**
     * Serializes obj with ObjectOutputStream and Base64-encodes the bytes with DEFAULT flags,
     * which insert line breaks. A non-Serializable obj raises an IOException, which is printed,
     * and null is returned.
     */
    public static String obj2str(Object obj) {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ObjectOutputStream oos;
        try {
            oos = new ObjectOutputStream(baos);
            oos.writeObject(obj);
            String str = new String(Base64.encode(baos.toByteArray(),
                    Base64.DEFAULT));
            oos.close();
            return str;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * 保存token
     * @param ctx
     * @param tokenData
     */
    public static void putToken(Context ctx, LoginResultVO tokenData) {
        // Each token goes into its own preferences file; a null token removes the one stored
        // before.
        put(ctx, LOCAL_REFRESH_TOKEN_KEY, tokenData.getRefreshToken());
        put(ctx, LOCAL_ACCESS_TOKEN_KEY, tokenData.getAccessToken());
    }

    /**
     * Clears the "tstring" entry in both token files but keeps the files, so a later get on either
     * key returns null.
     */
    public static void removeToken(Context ctx) {
        SharedPreferences sp = ctx.getSharedPreferences(CacheUtils.LOCAL_ACCESS_TOKEN_KEY, Context.MODE_PRIVATE);
        sp.edit().remove("tstring").commit();

        sp = ctx.getSharedPreferences(CacheUtils.LOCAL_REFRESH_TOKEN_KEY, Context.MODE_PRIVATE);
        sp.edit().remove("tstring").commit();
    }
}
