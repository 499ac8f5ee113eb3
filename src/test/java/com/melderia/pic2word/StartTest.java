/*
 * Starts the app the way a launcher would: after signing in, it resolves the package's launch
 * intent and builds that activity under Robolectric. It then checks the first fragment, switching
 * between tabs, and start-up side effects. Waiting for the GET to /pic2word/mem/ckReg in the
 * service log makes sure start-up has reached the network before fragments are inspected; the
 * final asserts require the day's log file under appfiles/log and a default Realm instance.
 */
package com.melderia.pic2word;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;

import androidx.fragment.app.FragmentActivity;

import com.melderia.pic2word.fragmemt.HistoryFragment;
import com.melderia.pic2word.fragmemt.MineFragment;
import com.melderia.pic2word.fragmemt.RecognizeFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The start: the launcher activity, after the Application, shows the three tabs. */
public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsThreeTabsOnceSignedIn() throws Exception {
        signIn("13900000001");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The activity class comes from the manifest's launch intent, so the test follows
        // whichever activity is marked as launcher.
        FragmentActivity index = (FragmentActivity) Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();

        waitFor(() -> SERVICE.log().contains("GET /pic2word/mem/ckReg"));
        assertTrue(index.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof RecognizeFragment);
        click(index.findViewById(R.id.tab_history));
        assertTrue(index.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof HistoryFragment);
        click(index.findViewById(R.id.tab_mine));
        assertTrue(index.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MineFragment);
        assertNull("signed in: no login screen", nextStarted());

        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        File logFile = new File(Environment.getExternalStorageDirectory(), "appfiles/log/p2wlog_" + day + ".txt");
        assertTrue(logFile.exists());
        assertNotNull("history store initialised", io.realm.Realm.getDefaultInstance());
    }
}
