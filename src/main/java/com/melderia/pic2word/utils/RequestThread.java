/*
 * Runs one HTTP request and posts its outcome to an Android Handler. run() picks POST or GET from
 * methodType. POST is built by OkHttpUtils.newCall; GET is built here from a URL-encoded query
 * string against AppConst.REQUEST_CONTEXT. Both enqueue the call asynchronously and reply with a
 * Message: what is handlerKey when set, and obj is either the response body text or a JSON error
 * string. When checkAuth is TRUE, GET adds TokenInterceptor and an Authorization header; otherwise
 * it sends a DeviceId header.
 */
package com.melderia.pic2word.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Request thread, for executing request.
 *
 */
public class RequestThread extends Thread {

    public static final int RESULT_SUCC = 1;
    public static final int RESULT_FAIL = -1;

    private Context ctx;

    private String methodType;
    private Map<String, Object> params;
    private String url;

    private Handler handler;

    private String token;

    /**
     * When null, the Message's what is left at 0, so receivers sharing one handler can't tell
     * requests apart by it.
     */
    private Integer handlerKey;

    private Object vo;

    /**
     * Defaults to true, so the two constructors taking an explicit token always authenticate; the
     * first constructor may pass null, which get() treats like false.
     */
    private Boolean checkAuth = true;
    private Boolean jsonContent;

    // Connection timeout, seconds
    private static final int CONNECT_TIMEOUT = 5;
    // Read timeout, seconds
    private static final int READ_TIMEOUT = 100;
    // Write timeout, seconds
    private static final int WRITE_TIMEOUT = 60;


    /**
     * No token is given here, so the stored access token is used; an empty one when none is
     * stored, which the server refuses as an expired login.
     */
    public RequestThread(Context cxt, String url, String methodType, Map<String, Object> params, Handler handler, Boolean checkAuth, Boolean jsonContent, Integer handlerKey) {
        this.ctx = cxt;
        this.url = url;
        this.methodType = methodType;
        this.params = params;
        this.handler = handler;
        this.checkAuth = checkAuth;
        this.token = StringUtils.getNullString(CacheUtils.get(cxt, CacheUtils.LOCAL_ACCESS_TOKEN_KEY));
        this.jsonContent = jsonContent;
        this.handlerKey = handlerKey;
    }

    public RequestThread(Context cxt, String url, Object vo, Handler handler, String token, Integer handlerKey) {
        this.ctx = cxt;
        this.url = url;
        this.methodType = "POST";
        this.vo = vo;
        this.handler = handler;
        this.token = token;
        this.jsonContent = true;
        this.handlerKey = handlerKey;
    }

    public RequestThread(Context cxt, String url, String methodType, Map<String, Object> params, Handler handler, String token,Boolean jsonContent, Integer handlerKey) {
        this.ctx = cxt;
        this.url = url;
        this.methodType = methodType;
        this.params = params;
        this.handler = handler;
        this.token = token;
        this.jsonContent = jsonContent;
        this.handlerKey = handlerKey;
    }

    /**
     * Callback after executed.
     *
     * @param results
     * @throws IOException
     */
    private void parseReqResult(String results) throws IOException {
        // Runs on OkHttp's callback thread; sending through the handler moves the result onto the
        // handler's own thread.
        Message m = Message.obtain();
        if (handlerKey != null) {
            m.what = handlerKey;
        }
        m.obj = results;
        handler.sendMessage(m);
    }

    /**
     * Calack when exception.
     *
     * @param e
     * @param code
     */
    private void parseException(Exception e, int code) {
        Message m = Message.obtain();
        if (handlerKey != null) {
            m.what = handlerKey;
        }
        // Failures are also delivered as a String: the JSON of the result OkHttpUtils builds from
        // the exception and status code, so receivers read obj the same way in both paths.
        m.obj =JsonUtils.transBean2Json(OkHttpUtils.transExp2Result(e,code));
        handler.sendMessage(m);
    }

    /**
     * Read from the cache each time a GET is built, not at construction.
     */
    private String getRt(){
        return CacheUtils.get(this.ctx, CacheUtils.LOCAL_REFRESH_TOKEN_KEY);
    }

    /**
     * Get
     */
    private void get() {
        // Timeout & token refresh
        OkHttpClient.Builder httpBuilder = new OkHttpClient.Builder();
        //Set timeout
        httpBuilder.readTimeout(READ_TIMEOUT, TimeUnit.SECONDS);
        httpBuilder.connectTimeout(CONNECT_TIMEOUT, TimeUnit.SECONDS);
        httpBuilder.writeTimeout(WRITE_TIMEOUT, TimeUnit.SECONDS);

        // Only an exact TRUE adds the refresh interceptor; null or false sends the request without
        // it.
        if (Boolean.TRUE.equals(this.checkAuth)) {
            //Check acess roke expire.
            httpBuilder.addInterceptor(new TokenInterceptor(this.ctx, this.getRt()));
        }
        OkHttpClient client = httpBuilder.build();

        // Params
        String paramStr = "";
        String pvStr = "";
        // Builds the query in the map's key iteration order. Values go through String.valueOf and
        // then URL encoding, while keys are used as is. Example: iterating {page=1, q="a b"} gives
        // "page=1&q=a+b".
        if (this.params != null && this.params.size() > 0) {
            int cnt = 1;
            for (String key : this.params.keySet()) {
                try {
                    pvStr = URLEncoder.encode(String.valueOf(this.params.get(key)), "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                if (cnt == 1) {
                    paramStr = paramStr + key + "=" + pvStr;
                } else {
                    paramStr = paramStr + "&" + key + "=" + pvStr;
                }
                cnt++;
            }
        }
        String url = "";
        // With no params, no '?' is appended.
        if("".equals(paramStr)){
            url = this.url;
        }else{
            // this.url is a relative path. It is appended to the base address below.
            url = this.url + "?"+paramStr;
        }

        // Request by GET method.
        Request.Builder builder = new Request.Builder()
                .url(AppConst.REQUEST_CONTEXT + url)
                .get()
                .addHeader("User-Agent", System.getProperty("http.agent"))
                .addHeader("Channle", AppConst.CHANNEL_APP);

        // The token is the whole header value, with no scheme prefix; unauthenticated calls
        // identify the device instead.
        if (Boolean.TRUE.equals(this.checkAuth)) {
            builder.addHeader("Authorization", this.token);
        }else{
            builder.addHeader("DeviceId", AppUtils.getUniquePsuedoID());
        }

        if (Boolean.TRUE.equals(this.jsonContent)) {
            builder.addHeader("Content-Type", "application/json");
        }

        Request request = builder.build();

        Call call = client.newCall(request);
        // enqueue returns at once, so run() and this thread end before the reply; the callbacks
        // run later on OkHttp's dispatcher threads.
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // Network failures are reported with code 200. When the refresh interceptor is
                // installed, exceptions inside it become a 200 response and arrive in onResponse
                // instead.
                parseException(e, 200);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    // string() reads the whole body and closes it; on the error branch only the
                    // status code is reported and the body is discarded.
                    String strResponse = response.body().string();
                    parseReqResult(strResponse);
                } else {
                    response.close();
                    parseException(null, response.code());
                }
            }
        });
    }

    /**
     * Request building, headers and auth are left to OkHttpUtils.newCall; result handling matches
     * get().
     */
    private void post() {
        Call call = OkHttpUtils.newCall(this.checkAuth, this.ctx, this.params, this.url, this.token, this.jsonContent, this.vo);
        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                parseException(e, 200);
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (response.isSuccessful()) {
                    String strResponse = response.body().string();
                    parseReqResult(strResponse);
                } else {
                    response.close();
                    parseException(null, response.code());
                }
            }
        });
    }

    @Override
    public void run() {
        // Case-sensitive match: any other value, including null, sends a GET.
        if ("POST".equals(this.methodType)) {
            post();
        } else {
            get();
        }
    }
}
