/*
 * Starts a Pic2wordService in the class's static initialiser and passes its base URL to the app
 * through the p2w.requestContext system property. The test launches the launcher activity, follows
 * at most one further activity it started, and lets the main looper settle after each step. It
 * then walks the view tree of the final screen, and of any dialog still showing over it, printing
 * each visible non-empty text.
 */
package com.melderia.pic2word;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import stubservice.Pic2wordService;

/**
 * The start (the host's part only): the service stand-in on 127.0.0.1 with the app's base address
 * pointed at it; Robolectric, the Android host here, creates the Application and launches the
 * manifest's launcher activity as Android does, then brings up the screen the app opened. It prints
 * which screen is shown and the texts on it. Run: mvn -q -Dtest=AppStart test
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    static {
        try {
            // Started in the static block, so the property is already set when the runner creates
            // the Application.
            Pic2wordService service = new Pic2wordService(0).start();
            System.setProperty("p2w.requestContext", service.baseUrl());
        } catch (java.io.IOException e) {
            // A failure here aborts class initialisation, so no test in the class runs.
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() takes the activity through create, start, resume and becoming visible.
        Activity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        settle();
        // Only the first activity started by the launcher screen is followed; any chain beyond it
        // is not.
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null) {
            activity = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
            settle();
        }
        StringBuilder out = new StringBuilder("Screen shown: " + activity.getClass().getSimpleName() + "\n");
        // The walk covers the whole window, so texts from every fragment in it appear too.
        texts(activity.getWindow().getDecorView(), out);
        // Only the most recent dialog is reported, and only while it is showing.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            out.append("Dialog over it:\n");
            texts(dialog.getWindow().getDecorView(), out);
        }
        System.out.println(out);
    }

    private static void settle() throws InterruptedException {
        // Twenty rounds of running pending main-thread work with 50 ms pauses, about one second,
        // give background request threads time to post their replies.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }

    private static void texts(View view, StringBuilder out) {
        // A view that is not shown hides its whole subtree, so the walk stops there.
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView) {
            TextView tv = (TextView) view;
            // An empty EditText prints its hint in brackets, e.g. [phone]; a null hint prints
            // [null].
            CharSequence text = tv.getText().length() == 0 && view instanceof EditText ? "[" + tv.getHint() + "]" : tv.getText();
            if (text != null && text.length() > 0) {
                out.append("  ").append(view.getClass().getSimpleName()).append(": ").append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }
}
