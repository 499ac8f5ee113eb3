/*
 * Hosts the main screen, where three buttons swap three fragments into one container, and checks
 * the backend for a newer app version on start and on demand. The version request runs on a
 * RequestThread that is given the handler. The handler parses the message text into a
 * RequestResultVO and, on success, compares the server's verCode with the installed build.
 * quietVerCheck is shared state: each request sets it and the reply reads it, so a later call
 * changes the mode of a reply still pending. HistoryFragment calls editHist to hand a batch to the
 * recognize fragment.
 */
package com.melderia.pic2word.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.Button;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.melderia.pic2word.R;
import com.melderia.pic2word.domain.RequestResultVO;
import com.melderia.pic2word.fragmemt.HistoryFragment;
import com.melderia.pic2word.fragmemt.MineFragment;
import com.melderia.pic2word.fragmemt.RecognizeFragment;
import com.melderia.pic2word.utils.JsonUtils;
import com.melderia.pic2word.utils.RequestThread;

import io.realm.Realm;

/**
 * 主页面：识别、历史、我的三个标签。Each tab replaces the one shown, so the shown fragment is
 * resumed anew.
 */
public class IndexActivity extends BaseActivity implements HistoryFragment.EditRegHistListener {
    public static final int REQ_KEY_GET_VER = 1;

    private final RecognizeFragment recognizeFragment = new RecognizeFragment();
    /**
     * Index order matches the tabs array built in onCreate (0 recognize, 1 history, 2 mine). The
     * same fragment instances are reused on every switch.
     */
    private final Fragment[] fragments = {recognizeFragment, new HistoryFragment(), new MineFragment()};
    private Button[] tabs;
    /**
     * Set by the latest sendGetVerRequest call and read only when a reply arrives.
     */
    private boolean quietVerCheck;

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is turned into a String first, so the reply is expected as JSON text.
            RequestResultVO<JsonObject> result = JsonUtils.transJson2Bean(String.valueOf(msg.obj),
                    new TypeToken<RequestResultVO<JsonObject>>() {}.getType(), null);
            // Only REQ_KEY_GET_VER replies are acted on; any other message just passes to super.
            if (msg.what == REQ_KEY_GET_VER) {
                if (result.isSucc()) {
                    onGetVerSucc(result.getData());
                } else if (!quietVerCheck) {
                    fail(result.getErrCode(), result.getMsg());
                }
            }
            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_index);
        tabs = new Button[]{findViewById(R.id.tab_recognize), findViewById(R.id.tab_history), findViewById(R.id.tab_mine)};
        for (int i = 0; i < tabs.length; i++) {
            final int idx = i;
            tabs[i].setOnClickListener(v -> showTab(idx));
        }
        showTab(0);
        // Quiet on start: the user sees something only if a newer version exists.
        sendGetVerRequest(true);
    }

    private void showTab(int idx) {
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_container, fragments[idx]).commit();
        // Highlights the chosen tab and dims the other two.
        for (int i = 0; i < tabs.length; i++) {
            tabs[i].setTextColor(getColor(i == idx ? R.color.colorPrimary : R.color.colorTabIdle));
        }
    }

    /**
     * Returns a new reference to the default Realm on each call; Realm expects every reference
     * obtained this way to be closed by whoever took it.
     */
    public Realm getRealInstance() {
        return Realm.getDefaultInstance();
    }

    /**
     * 编辑历史批次：the Recognize tab shows the batch when it resumes
     */
    @Override
    public void editHist(String batchId) {
        // The id is stored before the switch, so it is already set when showTab(0) brings the
        // recognize fragment back.
        recognizeFragment.setEditBatchId(batchId);
        showTab(0);
    }

    /**
     * 检测新版本；quiet only offers a newer version and says nothing otherwise
     */
    public void sendGetVerRequest(boolean quiet) {
        // Set before the thread starts, so handling of this request's reply sees this request's
        // mode.
        quietVerCheck = quiet;
        new RequestThread(this, "mem/ver", "GET", null, handler, false, false, REQ_KEY_GET_VER).start();
    }

    private void onGetVerSucc(JsonObject ver) {
        int currVerCode;
        try {
            // versionCode is the integer build number compared with verCode. If the package can't
            // be found it counts as 0, so any server version above 0 offers an update.
            currVerCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            currVerCode = 0;
        }
        // Only a strictly greater code counts: server 2 against installed 1 shows the dialog,
        // while 1 against 1 falls to the no-update branch.
        if (ver.get("verCode").getAsInt() > currVerCode) {
            // Kept final for the lambda; the download button opens it with ACTION_VIEW, in
            // whatever app handles the link.
            final String url = ver.get("url").getAsString();
            new AlertDialog.Builder(this)
                    .setTitle("检测更新")
                    .setMessage(getString(R.string.msg_new_version, ver.get("verName").getAsString()))
                    .setPositiveButton("下载", (dialog, which) -> startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))))
                    .setNegativeButton("以后再说", null)
                    .show();
        } else if (!quietVerCheck) {
            // Reached only for manual checks when the installed build is current.
            alert(R.string.msg_no_new_version);
        }
    }
}
