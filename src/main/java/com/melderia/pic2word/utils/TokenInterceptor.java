/*
 * Sends each request and checks whether the reply carries BussConst.ACESS_TOKEN_EXPIRE_CODE. If
 * so, it exchanges the refresh token for new tokens through GET mem/refreshToken/{rt}, stores
 * them, and retries once with the new access token. If the refresh fails, the original expired
 * response is returned. Any exception along the way is turned into a synthetic 200 response whose
 * JSON body has succ false and a message, so callers see failures as ordinary result bodies.
 */
package com.melderia.pic2word.utils;

import android.content.Context;

import com.google.gson.reflect.TypeToken;
import com.melderia.pic2word.domain.LoginResultVO;
import com.melderia.pic2word.domain.RequestResultVO;

import java.io.IOException;
import java.lang.reflect.Type;
import java.net.SocketTimeoutException;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * Interceptor to check token.
 */
public class TokenInterceptor implements Interceptor {

    private Context ctx;
    /**
     * Fixed at construction; a refresh does not replace it here.
     */
    private String refreshToken;

    public TokenInterceptor(Context ctx, String rt) {
        this.ctx = ctx;
        this.refreshToken = rt;
    }

    private LoginResultVO executeRefresh(String rt) throws IOException {
        String refreshUrl = AppConst.REQUEST_CONTEXT + "mem/refreshToken/" + rt;

        Request refreshRequest = new Request.Builder()
                .url(refreshUrl)
                .header("Channle", AppConst.CHANNEL_APP)
                .header("DeviceId", AppUtils.getUniquePsuedoID())
                .get()
                .build();

        // A plain client without this interceptor, so the refresh reply never triggers another
        // refresh; it uses OkHttp's default timeouts rather than the caller's. The call runs
        // synchronously, on the thread of the original call.
        OkHttpClient refreshClient = new OkHttpClient();
        Response refreshResponse = refreshClient.newCall(refreshRequest).execute();

        if (refreshResponse.isSuccessful()) {
            String jsonResponse = refreshResponse.body().string();

            Type type = new TypeToken<RequestResultVO<LoginResultVO>>() {
            }.getType();
            // The reply is a result envelope; data is returned only when its succ flag is true.
            RequestResultVO<LoginResultVO> result = JsonUtils.transJson2Bean(jsonResponse, type, null);

            if (result.isSucc() == true) {
                return result.getData();
            }
        }

        // Reached on an HTTP error or a refused refresh; null tells intercept to return the
        // original expired response.
        refreshResponse.close();
        return null;
    }

    @Override
    public Response intercept(Chain chain) throws IOException {
        Request request = chain.request();
        try {
            Response response = chain.proceed(request);

            // At most one refresh and one retry; if the retry also returns the expire code, it is
            // returned as is.
            if (isTokenExpired(response)) {
                LoginResultVO result = executeRefresh(this.refreshToken);
                if (result != null) {
                    CacheUtils.putToken(ctx, result); // later requests send the new token
                    // New acess token, retry original url. The 403 response is closed first:
                    // OkHttp refuses a new request while the previous response is open.
                    response.close();
                    // header() replaces, rather than adds to, the original request's Authorization
                    // value.
                    Request newRequest = chain.request().newBuilder().header("Authorization", result.getAccessToken()).build();
                    response = chain.proceed(newRequest);
                }
            }

            return response;
        } catch (Exception e) {
            Response.Builder rb = new Response.Builder();
            RequestResultVO rt = new RequestResultVO();
            rt.setSucc(false);
            String msg = "";
            // Timeouts get a fixed message; other failures get a prefix plus the exception's own
            // message.
            if (e instanceof SocketTimeoutException) {
                msg = "请求超时";
            } else {
                msg = "请求失败：" + e.getMessage();
            }
            rt.setMsg(msg);
            // Status 200 makes isSuccessful() true in RequestThread, so the succ=false JSON
            // reaches the handler as a normal result body.
            return rb.body(ResponseBody.create(MediaType.parse("application/json;charset=utf-8"), JsonUtils.transBean2Json(rt)))
                    .request(request)
                    .code(200).message(msg)
                    .protocol(Protocol.HTTP_1_1).build();
        }
    }

    /**
     * Only the status code is checked; the body is not read.
     */
    private boolean isTokenExpired(Response response) {
        return response.code() == BussConst.ACESS_TOKEN_EXPIRE_CODE;
    }
}
