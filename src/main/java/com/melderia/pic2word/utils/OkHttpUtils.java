/*
 * Builds and sends HTTP POST requests with OkHttp to the app's server and turns failures into
 * RequestResultVO objects. getInstance hands out one shared client, built lazily. newCall builds a
 * fresh client for each request so it can attach a TokenInterceptor when a token is needed.
 * postVoSyn is the synchronous path: it asks newCall for a request with a token and a JSON body,
 * runs it on the calling thread, and wraps either the body text or, through transExp2Result, the
 * failure. The only shared state is the static okHttpClient field, set by the private constructor.
 */
package com.melderia.pic2word.utils;

import android.content.Context;

import com.melderia.pic2word.domain.RequestResultVO;

import java.io.IOException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

/**
 * Http请求工具类
 */
public class OkHttpUtils {
    /**
     * volatile, so a thread that sees a non-null value in getInstance's unlocked check also sees a
     * fully built client.
     */
    private volatile static OkHttpClient okHttpClient;
    /**
     * Timeouts in seconds, applied to the shared client and to every client newCall builds.
     */
    private static final int READ_TIMEOUT = 100;
    private static final int CONNECT_TIMEOUT = 60;
    private static final int WRITE_TIMEOUT = 60;

    private OkHttpUtils() {
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
        okBuilder.readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
        okBuilder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS);
        okBuilder.writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS);
        // The pool keeps up to 32 idle connections and evicts each one after 5 minutes unused.
        okBuilder.connectionPool(new ConnectionPool(32, 5, TimeUnit.MINUTES));

        // The constructor works by side effect: it stores the client in the static field, and
        // getInstance discards the OkHttpUtils object it creates.
        OkHttpUtils.okHttpClient = okBuilder.build();
    }

    /**
     * 获取Http请求连接
     *
     * @return
     */
    public static OkHttpClient getInstance() {
        // Double-checked locking: the second check under the class lock stops two threads that
        // both saw null from building two clients.
        if (okHttpClient == null) {
            synchronized (OkHttpUtils.class) {
                if (okHttpClient == null) {
                    new OkHttpUtils();
                }
            }
        }
        return okHttpClient;
    }

    /**
     * 将异常转换成RequestResultVO
     *
     * @return
     */
    public static RequestResultVO<String> transExp2Result(Exception ex, int httpResultCode) {
        RequestResultVO<String> result = new RequestResultVO<String>();
        String msg = "";
        // succ is false for every outcome, and errCode is set only in the expired-login branch.
        result.setSucc(false);

        // ex is null for a non-2xx status; the message then carries the status. -9999 marks an
        // expired login for callers.
        if (httpResultCode == BussConst.ACESS_TOKEN_EXPIRE_CODE) {
            msg = "登录过期，请重新登录";
            result.setErrCode(BussConst.NOT_LOGIN_CODE);
        } else if (httpResultCode == 502) {
            msg = "服务超时，请稍候";
        } else {
            if (ex instanceof SocketException) {
                msg = "连接错误";
            } else if (ex instanceof SocketTimeoutException) {
                msg = "请求超时";
            } else {
                msg = "请求失败：" + (ex != null ? ex.getMessage() : httpResultCode);
            }
        }
        result.setMsg(msg);
        return result;
    }

    /**
     * 以同步方式发送请求
     *
     * @param context
     * @param action
     * @param data
     * @param token
     * @return
     */
    public static RequestResultVO<String> postVoSyn(Context context, String action, Object data, String token) {
        // Always sends a token and a JSON body built from data. context is needed because the
        // token path reads the refresh token through CacheUtils.
        Call call = newCall(true, context, null, action, token, true, data);
        //同步调用,返回Response,会抛出IO异常
        Response response = null;
        try {
            // execute blocks the calling thread until a response arrives or a timeout fires, so
            // this cannot run on Android's main thread.
            response = call.execute();

            // Any status that returns a body becomes a success result holding the raw body text;
            // the status code is not looked at here.
            String dataResult = response.body().string();
            return new RequestResultVO<String>(true, "", dataResult);
        } catch (IOException e) {
            e.printStackTrace();
            // Failures pass 200 as the status, so transExp2Result skips its status branches and
            // picks the message from the exception type alone.
            return OkHttpUtils.transExp2Result(e, 200);
        } catch (Exception e) {
            return OkHttpUtils.transExp2Result(e, 200);
        }
    }

    /**
     * 初始化请求
     *
     * @param isNeedToken 是否需要添加token
     * @param context     上下文，如需要token，则该参数不能为空
     * @param param
     * @param action
     * @param token
     * @param isJosn      是否发json
     * @param data        json数据体，isJosn 为true有效
     * @return
     */
    public static Call newCall(Boolean isNeedToken, Context context,
                               Map<String, Object> param, String action, String token, Boolean isJosn, Object data) {
        OkHttpClient.Builder okBuilder = new OkHttpClient.Builder();
        okBuilder.readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
        okBuilder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS);
        okBuilder.writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS);

        if (Boolean.TRUE.equals(isNeedToken)) {
            //这个添加是用来判断token是否失效
            String retToken = CacheUtils.get(context, CacheUtils.LOCAL_REFRESH_TOKEN_KEY);
            okBuilder.addInterceptor(new TokenInterceptor(context, retToken));
        }

        OkHttpClient client = okBuilder.build();


        //此处使用一个符类，封装键值对参数
        FormBody.Builder builder = new FormBody.Builder();
        // Form values are turned into text with String.valueOf, so a null value is sent as the
        // text null. With no params the form body is empty.
        if (param != null && param.size() > 0) {
            Set<String> keys = param.keySet();
            for (String k : keys) {
                builder.add(k, String.valueOf(param.get(k)));
            }
        }
        //添加参数
        RequestBody formBody = builder.build();

        //创建一个Request
        Request.Builder reqBuilder = new Request.Builder();
        StringBuilder targetUrl = new StringBuilder();
        // The URL is REQUEST_CONTEXT and action joined with no separator, so action has to carry
        // any slash the base lacks.
        targetUrl.append(AppConst.REQUEST_CONTEXT).append(action);
        reqBuilder.url(targetUrl.toString());
        reqBuilder.addHeader("User-Agent", System.getProperty("http.agent"));
        reqBuilder.addHeader("Channle", AppConst.CHANNEL_APP);//android

        if (Boolean.TRUE.equals(isNeedToken)) {
            // token is sent unchanged, with no scheme prefix added here.
            reqBuilder.addHeader("Authorization", token);
        } else {
            // 无token时，加入DeviceId
            reqBuilder.addHeader("DeviceId", AppUtils.getUniquePsuedoID());
        }

        // JSON mode replaces the form body built above. data is serialized with yyyy-MM-dd dates
        // when present; otherwise the param map is serialized, and if both are null the body is
        // the JSON text null.
        if (Boolean.TRUE.equals(isJosn)) {
            reqBuilder.addHeader("Content-Type", "application/json");
            formBody = RequestBody.create(MediaType.parse("application/json;charset=utf-8"),
                    String.valueOf(data != null ? JsonUtils.transBean2Json4Date(data) : JsonUtils.transBean2Json(param)));
        }

        // Every request is a POST, whichever body was chosen.
        reqBuilder.post(formBody);
        //创建一个call
        return client.newCall(reqBuilder.build());
    }
}
