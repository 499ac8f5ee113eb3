package com.melderia.pic2word;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.melderia.pic2word.domain.LoginResultVO;
import com.melderia.pic2word.domain.RequestResultVO;
import com.melderia.pic2word.utils.CacheUtils;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.List;
import java.util.function.BooleanSupplier;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubservice.Pic2wordService;

/**
 * Runs the app under Robolectric against the service stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected static final Pic2wordService SERVICE;

    static {
        try {
            SERVICE = new Pic2wordService(0).start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("p2w.requestContext", SERVICE.baseUrl());
    }

    protected final Application app = RuntimeEnvironment.getApplication();

    /** Each test has its own storage folders; FileProvider keeps the first ones it saw in a static cache. */
    @Before
    public void forgetFileProviderRoots() throws ReflectiveOperationException {
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Idles the main looper until the condition holds; replies arrive on other threads meanwhile. */
    protected static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T launch(Class<T> activityClass) {
        return Robolectric.buildActivity(activityClass).setup().get();
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** The code that the SMS gateway's stand-in last wrote to the service's log for the mobile. */
    protected static String lastCode(String mobile) {
        List<String> log = SERVICE.log();
        synchronized (log) {
            for (int i = log.size() - 1; i >= 0; i--) {
                String line = log.get(i);
                if (line.contains(mobile) && line.contains("验证码")) {
                    return line.substring(line.length() - 6);
                }
            }
        }
        return null;
    }

    /** Registers the mobile with the service and stores its tokens, as a registration does. */
    protected LoginResultVO signIn(String mobile) throws IOException {
        post("mem/sdrgcode", new FormBody.Builder().add("mobile", mobile).build());
        String json = post("mem/register", new FormBody.Builder().add("mobile", mobile).add("verifyCode", lastCode(mobile)).build());
        RequestResultVO<LoginResultVO> result = new Gson().fromJson(json, new TypeToken<RequestResultVO<LoginResultVO>>() {}.getType());
        CacheUtils.putToken(app, result.getData());
        return result.getData();
    }

    private static String post(String action, FormBody form) throws IOException {
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(SERVICE.baseUrl() + action).post(form).build()).execute()) {
            return response.body().string();
        }
    }
}
