/*
 * Registers a user with a mobile number and a verification code. One button posts the number to
 * mem/sdrgcode and another posts the number and code to mem/register, each on a RequestThread that
 * reports back through the shared handler. The handler parses every reply as a RequestResultVO of
 * LoginResultVO, ends the busy state and dispatches on msg.what, which it matches against the same
 * keys passed to the threads. A successful code request starts a 60-second countdown on the send
 * button, and a successful registration caches the token and mobile number and opens
 * IndexActivity. Failures go to fail with the server's error code and message.
 */
package com.melderia.pic2word.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.gson.reflect.TypeToken;
import com.melderia.pic2word.R;
import com.melderia.pic2word.domain.LoginResultVO;
import com.melderia.pic2word.domain.RequestResultVO;
import com.melderia.pic2word.utils.CacheUtils;
import com.melderia.pic2word.utils.JsonUtils;
import com.melderia.pic2word.utils.RequestThread;
import com.melderia.pic2word.utils.StringUtils;
import com.melderia.pic2word.utils.ViewUtils;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

public class RegisterActivity extends BaseActivity {
    /**
     * Request keys handed to RequestThread and matched against msg.what in the handler; the two
     * only need to differ from each other.
     */
    public static final int REQ_KEY_SEND_REGISTER_CODE = 2;
    public static final int REQ_KEY_REGISTER = 1;

    private Button btnSendCode;
    private Button btnRegister;
    private EditText txtMobile;
    private ImageView ivDelMobile;
    private EditText txtVrfCode;
    private TextView tvTipLogin;

    /**
     * Created in a field initializer, so it is bound to the looper of the thread constructing the
     * activity, and handleMessage runs there, where touching the views is allowed.
     */
    @SuppressLint("HandlerLeak")
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // Both kinds of reply are parsed with the same type, so a code-request reply is also
            // read as carrying a LoginResultVO; for it only the success flag and message are used.
            Type type = new TypeToken<RequestResultVO<LoginResultVO>>() {}.getType();
            RequestResultVO<LoginResultVO> res = JsonUtils.transJson2Bean(String.valueOf(msg.obj), type, null);
            // Ends the busy state begun by startRequest in either click handler, before branching,
            // so it happens on success and failure alike.
            endRequest();
            if (res.isSucc()) {
                switch (msg.what) {
                    case REQ_KEY_SEND_REGISTER_CODE:
                        sendRegisterCodeSucc();
                        break;
                    case REQ_KEY_REGISTER:
                        registerSuccess(res.getData());
                        break;
                }
            } else {
                // The send button was disabled on click and only the countdown re-enables it after
                // a success, so a failed request must re-enable it here or the user could never
                // retry.
                if(msg.what == REQ_KEY_SEND_REGISTER_CODE) {
                    btnSendCode.setEnabled(true);
                }
                fail(res.getErrCode(), res.getMsg());
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Moves focus to the code field and counts down 60 seconds in 1-second ticks while the send
     * button stays disabled.
     */
    public void sendRegisterCodeSucc() {
        txtVrfCode.requestFocus();
        CountDownTimer timer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Shows whole seconds left by integer division: millisUntilFinished of 59000 gives
                // 59, and 999 gives 0.
                btnSendCode.setText((millisUntilFinished / 1000) + "秒后重发");
            }

            @Override
            public void onFinish() {
                // The only place a successful send gets re-enabled; the label resource restores
                // the button's original text.
                btnSendCode.setEnabled(true);
                btnSendCode.setText(R.string.lbl_send_verify_code);
                this.cancel();
            }
        };
        timer.start();
    }

    /**
     * Called with the data of a successful register reply.
     */
    public void registerSuccess(LoginResultVO loginResult) {
        alert("注册成功，跳转至主页面");
        CacheUtils.putToken(this, loginResult);
        // The mobile number is read from the field when the reply arrives, not when the request
        // was sent, so it reflects any edit made in between.
        CacheUtils.put(this, CacheUtils.LAST_LOGIN_USER, txtMobile.getText().toString());
        Intent intent = new Intent();
        intent.setClass(this, IndexActivity.class);
        startActivity(intent);
    }

    private void gotoLogin() {
        Intent intent = new Intent();
        intent.setClass(this, LoginActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        this.btnRegister = findViewById(R.id.btnRegister);
        this.btnSendCode = this.findViewById(R.id.btnSendVrf);
        this.txtMobile = findViewById(R.id.mMobile);
        this.ivDelMobile = findViewById(R.id.iv_del_user);
        this.txtVrfCode = findViewById(R.id.mVerifyCode);
        this.tvTipLogin = findViewById(R.id.tv_tip_login);

        // Captured for the anonymous listeners, where this would refer to the listener itself.
        final RegisterActivity ctx = this;
        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String mobile = txtMobile.getText().toString();
                // Only the code request checks the number's format; registration below checks just
                // that both fields are non-empty.
                if(!StringUtils.isMobileNo(mobile)) {
                    alert(R.string.msg_valid_mobile);
                    return;
                }
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("mobile", mobile);
                startRequest();
                // Disabled before the request starts so repeated taps cannot send several code
                // requests; it comes back on at the countdown's end or on a failed reply.
                btnSendCode.setEnabled(false);
                new RequestThread(ctx, "mem/sdrgcode", "POST",
                        param, handler, false, false, REQ_KEY_SEND_REGISTER_CODE).start();
            }
        });

        btnRegister.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String mobile = txtMobile.getText().toString();
                final String verifyCode = txtVrfCode.getText().toString();
                if(StringUtils.isEmpty(mobile) || StringUtils.isEmpty(verifyCode)) {
                    alert(R.string.msg_empty_user_pass);
                    return;
                }
                Map<String, Object> param = new HashMap<String, Object>();
                param.put("mobile", mobile);
                param.put("verifyCode", verifyCode);
                startRequest();
                new RequestThread(ctx, "mem/register", "POST",
                        param, handler, false, false, REQ_KEY_REGISTER).start();
            }
        });

        ivDelMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                txtMobile.setText("");
            }
        });

        // On focus the clear icon shows only when the field already has text, and it hides
        // whenever focus leaves.
        this.txtMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus && txtMobile.getText().toString().length() > 0) {
                    ivDelMobile.setVisibility(View.VISIBLE);
                } else {
                    ivDelMobile.setVisibility(View.GONE);
                }
            }
        });

        this.txtMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // While typing, visibility follows the text alone: any character shows the icon,
                // and an empty field, including one just cleared by the icon, hides it.
                if(s.length() == 0) {
                    ivDelMobile.setVisibility(View.GONE);
                } else {
                    ivDelMobile.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        // Passes the hint text, the login label, the primary colour and a span whose click calls
        // gotoLogin to build the clickable hint.
        tvTipLogin.setText(ViewUtils.getClickableString(getString(R.string.login_tip), getString(R.string.lbl_login),
                getColor(R.color.colorPrimary), new ClickableSpan() {
                        @Override
                        public void onClick(@NonNull View view) {
                            gotoLogin();
                        }
                    }
        ));
        // Without LinkMovementMethod a TextView does not deliver clicks to a ClickableSpan, so the
        // login link would do nothing.
        tvTipLogin.setMovementMethod(LinkMovementMethod.getInstance());
    }
}
