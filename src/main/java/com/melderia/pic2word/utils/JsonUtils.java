/*
 * Wraps Gson and org.json to turn JSON text into objects and objects into JSON text, and to read
 * single boolean or string fields with a fallback. Each call builds its own Gson, so calls share
 * no configuration.
 */
package com.melderia.pic2word.utils;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Json相关处理
 */
public class JsonUtils {
    /**
     * 将Json字串转成对象
     *
     * @param jsonString
     * @param type
     * @param pattern
     * @return
     */
    public static <T> T transJson2Bean(String jsonString, Type type, String pattern) {
        try {
            Gson gson = null;
            SimpleDateFormat sdf = null;
            // A blank pattern leaves sdf null, and DateAdapter is still registered with that null.
            if (!StringUtils.isEmpty(pattern)) {
                sdf = new SimpleDateFormat(pattern);
            }

            gson = new GsonBuilder().registerTypeAdapter(Date.class, new DateAdapter(sdf))
                    .create();


            return gson.fromJson(jsonString, type);
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException("解析错误，请联系管理员。异常为：" + e.getMessage());
        }
    }

    /**
     * 将对象转换成Json字串
     *
     * @param bean
     * @return
     */
    public static String transBean2Json(Object bean) {
        return new GsonBuilder().create().toJson(bean);
    }

    /**
     * 将日期对象转换成yyyy-MM-dd的Json字串，处理日期时调用该方法
     *
     * @param bean
     * @return
     */
    public static String transBean2Json4Date(Object bean) {
        // Dates are written as yyyy-MM-dd only, so the time of day is lost; transBean2Json keeps
        // Gson's default date output.
        return new GsonBuilder().setDateFormat("yyyy-MM-dd").create().toJson(bean);
    }

    /**
     * 解析Bool值
     *
     * @param jsonObject
     * @param key
     * @param defaultVal
     * @return
     */
    public static Boolean parseBoolFromObj(JSONObject jsonObject, String key, Boolean defaultVal) {
        try {
            // A missing key makes get throw JSONException, which is caught and leads to
            // defaultVal. A value that is present is turned into text and parsed: only text equal
            // to true, ignoring case, gives true, so 1 or yes give false.
            Object val = jsonObject.get(key);
            if (val != null) {
                return Boolean.parseBoolean(String.valueOf(val));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultVal;
    }

    /**
     * 解析string值
     *
     * @param jsonObject
     * @param key
     * @param defaultVal
     * @return
     */
    public static String parseStringFromObj(JSONObject jsonObject, String key, String defaultVal) {
        try {
            Object val = jsonObject.get(key);
            if (val != null) {
                // A JSON null value comes back as the text null, not as defaultVal; numbers come
                // back as their text form.
                return String.valueOf(val);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return defaultVal;
    }
}
