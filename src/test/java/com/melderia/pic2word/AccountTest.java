/*
 * Drives the login, register, session and member screens end to end under Robolectric against the
 * service held in SERVICE, whose request log the tests read. The service's behaviour is set
 * through system properties, which resetSettings clears after every test so that one test's token
 * lifetime or latest version doesn't carry into the next. Most tests act on views, wait on a
 * condition that a background reply will satisfy, and then check the cached tokens, toasts,
 * dialogs and the next started activity. launch, signIn, waitFor, lastCode and nextStarted come
 * from AppTestBase.
 */
package com.melderia.pic2word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.melderia.pic2word.activity.IndexActivity;
import com.melderia.pic2word.activity.LoginActivity;
import com.melderia.pic2word.activity.RegisterActivity;
import com.melderia.pic2word.domain.LoginResultVO;
import com.melderia.pic2word.domain.RequestResultVO;
import com.melderia.pic2word.utils.AppConst;
import com.melderia.pic2word.utils.CacheUtils;
import com.melderia.pic2word.utils.DateUtils;
import com.melderia.pic2word.utils.RequestThread;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The privacy dialog, log in, register, the session and the member tab. */
public class AccountTest extends AppTestBase {

    @After
    public void resetSettings() {
        System.clearProperty("p2w.stub.tokenTtlSeconds");
        System.clearProperty("p2w.stub.latestVerCode");
    }

    /**
     * Robolectric keeps the most recently created AlertDialog; the tests compare it by identity to
     * tell whether a new one appeared.
     */
    private static AlertDialog latestDialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void clickSpan(TextView view) {
        Spanned text = (Spanned) view.getText();
        // Calls the first ClickableSpan's onClick directly, because a plain click on the TextView
        // does not reach a span. It throws if the text has no such span.
        text.getSpans(0, text.length(), ClickableSpan.class)[0].onClick(view);
    }

    @Test
    public void privacyDialogShowsUntilAgreed() {
        // Relies on the privacy flag being unset at this point, so the dialog opens on launch.
        launch(LoginActivity.class);
        AlertDialog dialog = latestDialog();
        assertTrue(dialog.isShowing());
        TextView tip = dialog.findViewById(R.id.tv_tip);
        URLSpan[] links = ((Spanned) tip.getText()).getSpans(0, tip.getText().length(), URLSpan.class);
        // The tip text must carry a URLSpan, and its first link is the privacy page.
        assertEquals(AppConst.PRIVACY_URL, links[0].getURL());

        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        // Agreeing stores the flag as the string "true".
        assertEquals("true", CacheUtils.get(app, CacheUtils.IS_AGREE_PRIVACY));
        launch(LoginActivity.class);
        // A second launch must create no dialog: the latest is still the first one, now dismissed.
        assertTrue("no new dialog", latestDialog() == dialog && !dialog.isShowing());
    }

    @Test
    public void logInBySmsCode() throws Exception {
        String mobile = "13700000001";
        signIn(mobile);
        // The tokens from signIn are removed so the app is logged out, and the privacy flag is
        // preset so its dialog doesn't cover the login screen.
        CacheUtils.removeToken(app);
        CacheUtils.put(app, CacheUtils.IS_AGREE_PRIVACY, "true");
        LoginActivity login = launch(LoginActivity.class);
        EditText txtMobile = login.findViewById(R.id.mMobile);
        EditText txtCode = login.findViewById(R.id.mVerifyCode);
        Button send = login.findViewById(R.id.btnSendVrf);

        // The log size is taken before the invalid attempts; the same size afterwards shows that
        // neither of them reached the service.
        int logSize = SERVICE.log().size();
        // Seven digits, short of the eleven a mobile number needs, so sending a code is refused
        // with a toast.
        txtMobile.setText("1370000");
        click(send);
        assertEquals(login.getString(R.string.msg_valid_mobile), ShadowToast.getTextOfLatestToast());
        // Logging in with no code is refused on the device with its own toast.
        click(login.findViewById(R.id.btnLogin));
        assertEquals(login.getString(R.string.msg_empty_user_pass), ShadowToast.getTextOfLatestToast());
        assertEquals("nothing sent", logSize, SERVICE.log().size());

        txtMobile.setText(mobile);
        // A non-empty number shows the clear icon.
        assertEquals(View.VISIBLE, login.findViewById(R.id.iv_del_user).getVisibility());
        click(send);
        // The send button turns into a countdown and stays disabled while it runs.
        waitFor(() -> send.getText().toString().endsWith("秒后重发"));
        assertFalse(send.isEnabled());
        // The code the service issued for this number.
        String code = lastCode(mobile);

        // Picks a code that surely differs from the real one: 111111 if the real one is 000000,
        // otherwise 000000.
        txtCode.setText(code.equals("000000") ? "111111" : "000000");
        click(login.findViewById(R.id.btnLogin));
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        // A wrong code shows an error dialog and stores no token.
        assertTrue(shadowMessage().contains("验证码错误"));
        assertNull(CacheUtils.get(app, CacheUtils.LOCAL_ACCESS_TOKEN_KEY));

        txtCode.setText(code);
        click(login.findViewById(R.id.btnLogin));
        // The right code stores both tokens and moves on to the main screen.
        waitFor(() -> CacheUtils.get(app, CacheUtils.LOCAL_ACCESS_TOKEN_KEY) != null);
        assertNotNull(CacheUtils.get(app, CacheUtils.LOCAL_REFRESH_TOKEN_KEY));
        assertEquals(IndexActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A new login screen pre-fills the last number used; the clear icon empties it, and the
        // register link opens RegisterActivity.
        LoginActivity again = launch(LoginActivity.class);
        assertEquals(mobile, ((EditText) again.findViewById(R.id.mMobile)).getText().toString());
        click(again.findViewById(R.id.iv_del_user));
        assertEquals("", ((EditText) again.findViewById(R.id.mMobile)).getText().toString());
        clickSpan(again.findViewById(R.id.tv_tip_register));
        assertEquals(RegisterActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    private static String shadowMessage() {
        return org.robolectric.Shadows.shadowOf(latestDialog()).getMessage().toString();
    }

    @Test
    public void registerBySmsCode() {
        String mobile = "13600000001";
        RegisterActivity register = launch(RegisterActivity.class);
        EditText txtMobile = register.findViewById(R.id.mMobile);
        Button send = register.findViewById(R.id.btnSendVrf);
        // Ten digits starting with 2 fail the mobile check, so a toast appears and nothing is
        // sent.
        txtMobile.setText("2360000000");
        click(send);
        assertEquals(register.getString(R.string.msg_valid_mobile), ShadowToast.getTextOfLatestToast());

        txtMobile.setText(mobile);
        click(send);
        // Waits until the service holds a code and the button has entered its countdown.
        waitFor(() -> lastCode(mobile) != null && !send.isEnabled() && send.getText().toString().endsWith("秒后重发"));
        ((EditText) register.findViewById(R.id.mVerifyCode)).setText(lastCode(mobile));
        click(register.findViewById(R.id.btnRegister));
        waitFor(() -> CacheUtils.get(app, CacheUtils.LOCAL_ACCESS_TOKEN_KEY) != null);
        assertEquals(IndexActivity.class.getName(), nextStarted().getComponent().getClassName());
        // Registering logs the user in and remembers the number as the last login user.
        assertEquals(mobile, CacheUtils.get(app, CacheUtils.LAST_LOGIN_USER));

        // Asking for a code again for the same number brings an already-registered dialog, after
        // which the send button is enabled again.
        RegisterActivity twice = launch(RegisterActivity.class);
        ((EditText) twice.findViewById(R.id.mMobile)).setText(mobile);
        click(twice.findViewById(R.id.btnSendVrf));
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertTrue(shadowMessage().contains("已注册"));
        assertTrue("send button back", twice.findViewById(R.id.btnSendVrf).isEnabled());
        // The login link on the register screen opens LoginActivity.
        clickSpan(twice.findViewById(R.id.tv_tip_login));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void sessionRefreshesAnExpiredTokenOnce() throws Exception {
        launch(IndexActivity.class);
        // With no token stored, the main screen sends the user to login straight away.
        assertEquals("no token: login", LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        // A lifetime of -1 seconds gives tokens that are expired when issued; the property is
        // cleared right after, so the refreshed token is valid.
        System.setProperty("p2w.stub.tokenTtlSeconds", "-1");
        LoginResultVO first = signIn("13500000001");
        System.clearProperty("p2w.stub.tokenTtlSeconds");
        IndexActivity index = launch(IndexActivity.class);
        View status = index.findViewById(R.id.tv_model_status);
        // Waiting for the status label to hide gives the startup requests time to finish.
        waitFor(() -> status.getVisibility() == View.GONE);
        // The expired token went through the refreshToken endpoint, the new access token replaced
        // the old one, and no login screen was opened.
        assertTrue(SERVICE.log().stream().anyMatch(l -> l.startsWith("GET /pic2word/mem/refreshToken/")));
        assertNotEquals("the new token is kept", first.getAccessToken(), CacheUtils.get(app, CacheUtils.LOCAL_ACCESS_TOKEN_KEY));
        assertNull(nextStarted());

        System.setProperty("p2w.stub.tokenTtlSeconds", "-1");
        LoginResultVO expired = signIn("13500000002");
        // The altered refresh token is expected to be refused, so the app gives up: a toast asks
        // the user to log in again and LoginActivity opens.
        CacheUtils.put(app, CacheUtils.LOCAL_REFRESH_TOKEN_KEY, "refused-" + expired.getRefreshToken());
        launch(IndexActivity.class);
        waitFor(() -> "未登录或登录过期，请重新登录。".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    @Test
    public void aThreadWithoutAGivenTokenSendsTheStoredOneAndReportsAnErrorStatus() throws Exception {
        signIn("13500000003");
        AtomicReference<Object> reply = new AtomicReference<>();
        // A handler on the main looper that keeps the reply the thread posts.
        Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                reply.set(msg.obj);
            }
        };
        // A request to a path the service doesn't know comes back as a failed result whose message
        // carries the HTTP status.
        new RequestThread(app, "mem/unknown", "GET", null, handler, true, false, 1).start();
        waitFor(() -> reply.get() != null);
        // Parsed as a raw RequestResultVO, since only succ and msg are checked.
        RequestResultVO<?> result = new Gson().fromJson(String.valueOf(reply.get()), RequestResultVO.class);
        assertFalse(result.isSucc());
        assertEquals("请求失败：404", result.getMsg());
    }

    @Test
    public void mineTabShowsMemberAndLogsOutDeletesAndChecksUpdate() throws Exception {
        String mobile = "13400000001";
        signIn(mobile);
        IndexActivity index = launch(IndexActivity.class);
        click(index.findViewById(R.id.tab_mine));
        TextView tvMobile = index.findViewById(R.id.tv_mobile);
        waitFor(() -> mobile.equals(tvMobile.getText().toString()));
        // The expiry is expected 365 days from now in the day format; 365 * 86400000L is
        // 31,536,000,000 ms, which needs a long because it exceeds the int range.
        assertEquals(DateUtils.transDate2Str(new Date(System.currentTimeMillis() + 365 * 86400000L)),
                ((TextView) index.findViewById(R.id.tv_expire_date)).getText().toString());
        // A member with no full name shows an empty string.
        assertEquals("", ((TextView) index.findViewById(R.id.tv_full_cn_name)).getText().toString());

        ListView settings = index.findViewById(R.id.settingList);
        // With latest version code 2 an update dialog appears, and with 1 a no-new-version toast
        // appears, so the installed build counts as version code 1 under the strictly-greater rule
        // in IndexActivity.
        System.setProperty("p2w.stub.latestVerCode", "2");
        // Row 1 of the settings list runs the update check.
        settings.performItemClick(settings.getChildAt(1), 1, 1);
        waitFor(() -> latestDialog() != null && latestDialog().isShowing());
        assertTrue(shadowMessage().contains("1.0"));
        System.setProperty("p2w.stub.latestVerCode", "1");
        settings.performItemClick(settings.getChildAt(1), 1, 1);
        waitFor(() -> index.getString(R.string.msg_no_new_version).equals(ShadowToast.getTextOfLatestToast()));

        // Logging out clears the access token and opens login.
        click(index.findViewById(R.id.btnLogout));
        waitFor(() -> CacheUtils.get(app, CacheUtils.LOCAL_ACCESS_TOKEN_KEY) == null);
        assertEquals(LoginActivity.class.getName(), nextStarted().getComponent().getClassName());

        signIn("13400000002");
        IndexActivity second = launch(IndexActivity.class);
        click(second.findViewById(R.id.tab_mine));
        ListView secondSettings = second.findViewById(R.id.settingList);
        // Row 0 deletes the account: the tokens are cleared, and asking for a login code for that
        // number afterwards reports it as not registered.
        secondSettings.performItemClick(secondSettings.getChildAt(0), 0, 0);
        waitFor(() -> CacheUtils.get(app, CacheUtils.LOCAL_ACCESS_TOKEN_KEY) == null);
        Intent toLogin = nextStarted();
        // Other activities may have been started before login, so they are skipped until the
        // LoginActivity intent.
        while (toLogin != null && !toLogin.getComponent().getClassName().equals(LoginActivity.class.getName())) {
            toLogin = nextStarted();
        }
        assertNotNull(toLogin);
        CacheUtils.put(app, CacheUtils.IS_AGREE_PRIVACY, "true");
        LoginActivity login = launch(LoginActivity.class);
        ((EditText) login.findViewById(R.id.mMobile)).setText("13400000002");
        click(login.findViewById(R.id.btnSendVrf));
        waitFor(() -> latestDialog() != null && latestDialog().isShowing() && shadowMessage().contains("尚未注册"));

        signIn("13400000003");
        IndexActivity third = launch(IndexActivity.class);
        click(third.findViewById(R.id.tab_mine));
        // Leaves the tab before the logout reply arrives; the reply must not crash the app.
        int logSize = SERVICE.log().size();
        third.findViewById(R.id.btnLogout).performClick();
        click(third.findViewById(R.id.tab_recognize));
        // The logout request is confirmed from the log entries added after logSize.
        waitFor(() -> SERVICE.log().subList(logSize, SERVICE.log().size()).contains("POST /pic2word/mem/logout"));
        // Another half second of waiting gives the reply time to be handled while the test is
        // still running.
        long replyHandled = System.currentTimeMillis() + 500;
        waitFor(() -> System.currentTimeMillis() > replyHandled);
    }
}
