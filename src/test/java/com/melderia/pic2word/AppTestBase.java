/*
 * Base class for Robolectric tests that drive the app's activities against a Pic2wordService run
 * in the same JVM. A static block starts the service once, when the class is initialized, and puts
 * its base URL in the p2w.requestContext system property before any test runs. The helpers build
 * on one another: signIn posts to the service and caches the returned tokens, openRecognize signs
 * in, grants permissions and launches IndexActivity, and recognizeSeveral walks the album flow
 * through PrehandlePicActivity and back. Service replies arrive on other threads, so waitFor keeps
 * idling the main looper until a condition holds or 30 seconds pass.
 */
package com.melderia.pic2word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.hjq.bar.TitleBar;
import com.melderia.pic2word.activity.IndexActivity;
import com.melderia.pic2word.activity.PrehandlePicActivity;
import com.melderia.pic2word.domain.LoginResultVO;
import com.melderia.pic2word.domain.RequestResultVO;
import com.melderia.pic2word.utils.CacheUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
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
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import stubservice.Pic2wordService;

/**
 * Runs the app under Robolectric against the service stand-in on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /**
     * Shared by every subclass and every test. Its log() list is read by lastCode and by tests
     * that check which requests the service saw, so tests use distinct mobile numbers to avoid
     * matching each other's entries.
     */
    protected static final Pic2wordService SERVICE;

    static {
        try {
            // A static initializer cannot throw a checked IOException, so a failed start is
            // rethrown unchecked and the class fails to initialize.
            SERVICE = new Pic2wordService(0).start();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        // Set once here, after start(), so every test in the JVM sees the same base URL.
        System.setProperty("p2w.requestContext", SERVICE.baseUrl());
    }

    /**
     * The current test's Robolectric application, used for shadow queries on started activities
     * and permissions, and as the context passed to CacheUtils.
     */
    protected final Application app = RuntimeEnvironment.getApplication();

    /** Each test has its own storage folders; FileProvider keeps the first ones it saw in a static cache. */
    @Before
    public void forgetFileProviderRoots() throws ReflectiveOperationException {
        // Reads the private static field by name through reflection. If the field is absent,
        // getDeclaredField throws and every test fails in setup.
        Field cache = androidx.core.content.FileProvider.class.getDeclaredField("sCache");
        cache.setAccessible(true);
        ((java.util.Map<?, ?>) cache.get(null)).clear();
    }

    /** Idles the main looper until the condition holds; replies arrive on other threads meanwhile. */
    protected static void waitFor(BooleanSupplier condition) {
        // The deadline uses wall-clock time, not looper time, so a reply that never comes fails
        // the test instead of looping forever.
        long end = System.currentTimeMillis() + 30000;
        while (true) {
            // Advances the main looper's clock by 20 ms and runs the tasks that fall due, so
            // posted callbacks and delayed UI work run before the condition is checked.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (condition.getAsBoolean()) {
                return;
            }
            // The condition is checked before the deadline, so a condition that first holds on the
            // last pass still passes.
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                // A real sleep gives the background threads time to post their replies to the
                // looper.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    protected static void click(View view) {
        // Draining the main looper runs the work the click listener posted before the caller
        // asserts.
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static <T extends Activity> T launch(Class<T> activityClass) {
        // setup() creates, starts and resumes the activity, so its views are ready for
        // findViewById and clicks.
        return Robolectric.buildActivity(activityClass).setup().get();
    }

    protected Intent nextStarted() {
        // Takes the next started intent off the application's queue. Repeated calls walk forward,
        // and null means the queue is empty.
        return shadowOf(app).getNextStartedActivity();
    }

    /** The code that the SMS gateway's stand-in last wrote to the service's log for the mobile. */
    protected static String lastCode(String mobile) {
        // Walks from newest to oldest, so when a mobile has several codes the latest one wins.
        List<String> log = SERVICE.log();
        // Iterates while holding the list's own lock, so it cannot overlap writers that lock the
        // same list.
        synchronized (log) {
            for (int i = log.size() - 1; i >= 0; i--) {
                String line = log.get(i);
                if (line.contains(mobile) && line.contains("验证码")) {
                    // The code is taken as the last six characters of the line. A line ending in
                    // "...123456" yields "123456".
                    return line.substring(line.length() - 6);
                }
            }
        }
        // Null when no line names the mobile together with the marker text.
        return null;
    }

    /** Registers the mobile with the service and stores its tokens, as a registration does. */
    protected LoginResultVO signIn(String mobile) throws IOException {
        // Asking for a code first makes the service log one for this mobile, and lastCode then
        // reads it back.
        post("mem/sdrgcode", new FormBody.Builder().add("mobile", mobile).build());
        String json = post("mem/register", new FormBody.Builder().add("mobile", mobile).add("verifyCode", lastCode(mobile)).build());
        // The anonymous TypeToken keeps the LoginResultVO type argument, which erasure would drop
        // from a plain class literal.
        RequestResultVO<LoginResultVO> result = new Gson().fromJson(json, new TypeToken<RequestResultVO<LoginResultVO>>() {}.getType());
        // Writes the returned data into the application's cache, so activities launched afterwards
        // find it already stored.
        CacheUtils.putToken(app, result.getData());
        return result.getData();
    }

    private static String post(String action, FormBody form) throws IOException {
        // Uses a new OkHttpClient on each call. The action has no leading slash and is appended to
        // baseUrl() as it is. Try-with-resources closes the response once the body has been read
        // into a String.
        try (Response response = new OkHttpClient().newCall(new Request.Builder().url(SERVICE.baseUrl() + action).post(form).build()).execute()) {
            return response.body().string();
        }
    }

    protected static File picture(String name) throws IOException {
        // Copies the classpath resource under /pics to external storage, replacing any earlier
        // copy, so the app can open it by file path. A missing resource gives a null stream, and
        // Files.copy then throws.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (InputStream in = AppTestBase.class.getResourceAsStream("/pics/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Answers the picker that the activity started with the files, as the system's picker does. */
    protected static void pick(Activity activity, File... files) {
        // Consumes the pending startActivityForResult request. If no request is pending this is
        // null and request.intent throws.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent();
        // The first file starts the ClipData and the rest are added as items, so at least one file
        // is required.
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        data.setClipData(clip);
        // Answering with the original request intent lets Robolectric deliver the result to
        // onActivityResult with the request's code.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    /** Signs in, opens the app on the Recognize tab with the given method, permissions granted. */
    protected IndexActivity openRecognize(String method, String mobile) throws IOException {
        // Set before signing in and launching, so the value is already in place when IndexActivity
        // starts. RecognizeTest clears it after each test.
        System.setProperty("p2w.stub.recMethod", method);
        signIn(mobile);
        // Granted up front, so the picture buttons do not stop at a permission request.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IndexActivity index = launch(IndexActivity.class);
        View status = index.findViewById(R.id.tv_model_status);
        // Waits until the status view is hidden or has a background created from a resource.
        // getCreatedFromResId returns 0 while no resource background is set.
        waitFor(() -> status.getVisibility() == View.GONE || shadowOf(status.getBackground()).getCreatedFromResId() != 0);
        return index;
    }

    /** Picks the pictures on PrehandlePicActivity, confirms, and hands the result to the Recognize tab. */
    protected static void recognizeSeveral(IndexActivity index, boolean merge, File... files) {
        click(index.findViewById(R.id.btnSelAlbum));
        // Peeks without consuming, so the same intent can launch PrehandlePicActivity and later be
        // answered.
        Intent toPrehandle = shadowOf(index).peekNextStartedActivityForResult().intent;
        // The index's request intent becomes PrehandlePicActivity's launch intent, so any extras
        // it carries reach that activity.
        PrehandlePicActivity prehandle = Robolectric.buildActivity(PrehandlePicActivity.class, toPrehandle).setup().get();
        click(prehandle.findViewById(R.id.btn_Add));
        pick(prehandle, files);
        // Clicking the title bar's right text confirms the selection and sets the activity's
        // result intent.
        click(rightTitle(prehandle.findViewById(R.id.title_bar)));
        shadowOf(index).receiveResult(toPrehandle, Activity.RESULT_OK, shadowOf(prehandle).getResultIntent());
        // Now removes the request that was only peeked above, so later calls see only newer
        // requests.
        shadowOf(index).getNextStartedActivityForResult();
        // A single file shows no merge question. With two or more, the latest dialog must show
        // msg_confirm_merge, and the merge flag picks the positive or negative button.
        if (files.length > 1) {
            AlertDialog merge_ = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(index.getString(R.string.msg_confirm_merge), shadowOf(merge_).getMessage().toString());
            click(merge_.getButton(merge ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE));
        }
    }

    protected static TextView rightTitle(TitleBar bar) {
        // Relies on the TitleBar's right-hand view being its last child.
        return (TextView) bar.getChildAt(bar.getChildCount() - 1);
    }

    /** The card at the position, scrolled into view once recognized. */
    protected static View card(IndexActivity index, int position) {
        RecyclerView cards = index.findViewById(R.id.recycler_view);
        // Scrolling first makes the RecyclerView lay out a holder for the position. Without it,
        // findViewHolderForAdapterPosition can stay null.
        cards.scrollToPosition(position);
        waitFor(() -> {
            RecyclerView.ViewHolder holder = cards.findViewHolderForAdapterPosition(position);
            // A card counts as finished once its prog_recog view is GONE, whether recognition
            // succeeded or failed.
            return holder != null && holder.itemView.findViewById(R.id.prog_recog).getVisibility() == View.GONE;
        });
        // The holder is looked up again after the wait, because the one inside the lambda is not
        // visible here.
        return cards.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String cardText(IndexActivity index, int position) {
        // Goes through card, so the text is read only after recognition has finished.
        return ((EditText) card(index, position).findViewById(R.id.text)).getText().toString();
    }
}
