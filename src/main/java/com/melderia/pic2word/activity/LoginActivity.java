/*
 * Logs a user in with a mobile number and a one-time code sent by the server. The send-code and
 * login buttons each start a RequestThread tagged with REQ_KEY_SEND_LOGIN_CODE or REQ_KEY_LOGIN.
 * The shared handler parses the JSON reply and routes it by that tag. A successful send starts a
 * 60-second resend countdown, and a successful login stores the token and the number and opens
 * IndexActivity. Each onCreate ends by asking for privacy consent unless consent is already
 * stored, and the saved number prefills the mobile field on the next visit.
 */
package com.melderia.pic2word.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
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

import java.util.HashMap;
import java.util.Map;

public class LoginActivity extends BaseActivity {
    /**
     * Request tags carried in Message.what so the shared handler can tell which reply arrived.
     */
    public static final int REQ_KEY_LOGIN = 1;
    public static final int REQ_KEY_SEND_LOGIN_CODE =2;

    private Button btnLogin, btnSendCode;
    private EditText txtMobile, txtVrfCode;
    private ImageView ivDelMobile;
    private TextView tvTipReg;

    /**
     * Activities are constructed on the main thread, so this field-initialized Handler is bound to
     * the main looper and handleMessage may touch the views.
     */
    private Handler handler=new Handler(){
        @Override
        public void handleMessage(Message msg) {
            // msg.obj is turned into text with String.valueOf and parsed as a wrapper whose data
            // is a LoginResultVO; the send-code reply is parsed with the same type and its data is
            // ignored.
            RequestResultVO<LoginResultVO> result = JsonUtils.transJson2Bean(String.valueOf(msg.obj), new TypeToken<RequestResultVO<LoginResultVO>>() {}.getType(), null);
            // Closes the loading state begun by startRequest in the click handlers before
            // branching, so it ends on success and failure alike.
            endRequest();
            if(result.isSucc()){
                switch (msg.what){
                    case REQ_KEY_LOGIN:
                        loginSuccess(result.getData());
                        break;
                    case REQ_KEY_SEND_LOGIN_CODE:
                        sendLoginCodeSucc();
                        break;
                }
            }else{
                // The send-code click disabled the button, so a failed send must re-enable it,
                // while a success leaves it disabled for the countdown.
                if(msg.what==REQ_KEY_SEND_LOGIN_CODE) {
                    btnSendCode.setEnabled(true);
                }
                fail(result.getErrCode(),result.getMsg());
            }
            super.handleMessage(msg);
        }
    };

    /**
     * Moves focus to the code field and keeps the send button disabled, counting down from 60
     * seconds in 1-second ticks before re-enabling it and restoring its label.
     */
    public void sendLoginCodeSucc(){
        txtVrfCode.requestFocus();
        CountDownTimer timer=new CountDownTimer(60*1000,1*1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates, so a tick at 59980 ms left shows 59 before the
                // resend text.
                btnSendCode.setText((millisUntilFinished/1000)+"秒后重发");
            }

            @Override
            public void onFinish() {
                btnSendCode.setEnabled(true);
                btnSendCode.setText(R.string.lbl_send_verify_code);
                this.cancel();
            }
        };
        timer.start();
    }

    /**
     * Stores the result through CacheUtils.putToken and remembers the typed number under
     * LAST_LOGIN_USER, which onCreate reads back to prefill the field; this activity is not
     * finished.
     */
    public void loginSuccess(LoginResultVO vo){
        CacheUtils.putToken(this,vo);

        CacheUtils.put(this, CacheUtils.LAST_LOGIN_USER,txtMobile.getText().toString());

        Intent intent = new Intent();
        intent.setClass(this,IndexActivity.class);
        startActivity(intent);
    }

    /**
     * Shows a dialog that back or an outside tap cannot close, unless IS_AGREE_PRIVACY is already
     * stored as the string "true"; only the two buttons dismiss it.
     */
    public void popPrivacyDialog() {
        if("true".equals( CacheUtils.get(this, CacheUtils.IS_AGREE_PRIVACY))){
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.privacy_title);

        View view = LayoutInflater.from(this).inflate(R.layout.dlg_privacy, null);
        TextView tvTip = view.findViewById(R.id.tv_tip);
        // LinkMovementMethod is what lets clickable spans in the tip text receive taps.
        tvTip.setMovementMethod(LinkMovementMethod.getInstance());
        // Inside the listeners below, this means the listener, so the activity is kept in _self
        // for CacheUtils.put.
        final LoginActivity _self=this;
        final AlertDialog dialog = builder.setView(view)
                .setPositiveButton("同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        CacheUtils.put(_self, CacheUtils.IS_AGREE_PRIVACY,"true");
                        dialog.dismiss();
                    }
                }).setNegativeButton("不同意", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        //退出
                        Intent intent = new Intent(Intent.ACTION_MAIN);
                        intent.addCategory(Intent.CATEGORY_HOME);
                        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(intent);
                        System.exit(0);
                    }
                }).create();
        dialog.setCancelable(false);
        dialog.show();
    }



    private void gotoRegister(){
        Intent intent=new Intent();
        intent.setClass(this, RegisterActivity.class);
        startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // Gives the anonymous click listeners the activity for RequestThread, where this would
        // mean the listener.
        LoginActivity self=this;
        btnLogin =findViewById(R.id.btnLogin);
        btnSendCode =findViewById(R.id.btnSendVrf);
        txtMobile =findViewById(R.id.mMobile);
        tvTipReg=findViewById(R.id.tv_tip_register);


        String lastMobile= CacheUtils.get(this, CacheUtils.LAST_LOGIN_USER);
        if(!StringUtils.isEmpty(lastMobile)){
            txtMobile.setText(lastMobile);
        }

        ivDelMobile=findViewById(R.id.iv_del_user);
        txtVrfCode=findViewById(R.id.mVerifyCode);

        btnSendCode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobileStr= txtMobile.getText().toString();

                // Only numbers that pass StringUtils.isMobileNo are sent; the login button below
                // checks only that both fields are non-empty.
                if(!StringUtils.isMobileNo(mobileStr)){
                    alert(R.string.msg_valid_mobile);
                    return;
                }

                Map<String,Object> reqParam=new HashMap<>();
                reqParam.put("mobile",mobileStr);

                startRequest();
                // Stays disabled until a failed reply re-enables it or the countdown after a
                // success ends, which stops repeated sends meanwhile.
                btnSendCode.setEnabled(false);
                (new RequestThread(self, "mem/sdlgcode","POST",reqParam,handler,false,false,REQ_KEY_SEND_LOGIN_CODE)).start();
            }
        });

        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String mobileStr= txtMobile.getText().toString();
                String verifycode= txtVrfCode.getText().toString();

                if(StringUtils.isEmpty(mobileStr)||StringUtils.isEmpty(verifycode)){
                    alert(R.string.msg_empty_user_pass);
                    return;
                }

                Map<String,Object> reqParam=new HashMap<>();
                reqParam.put("mobile",mobileStr);
                reqParam.put("verifyCode", verifycode);
                startRequest();
                (new RequestThread(self, "mem/login","POST",reqParam,handler,false,false,REQ_KEY_LOGIN)).start();
            }
        });

        ivDelMobile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                txtMobile.setText("");
            }
        });

        // The clear icon shows only while the field both has focus and holds text.
        txtMobile.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus && txtMobile.getText().toString().length() > 0) {
                    ivDelMobile.setVisibility(View.VISIBLE);
                } else {
                    ivDelMobile.setVisibility(View.GONE);
                }
            }
        });
        txtMobile.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) { //寫變化情况

                // On each edit, empty text hides the clear icon and any text shows it, even
                // without focus.
                if (s.length() == 0){
                    ivDelMobile.setVisibility(View.GONE);
                } else {
                    ivDelMobile.setVisibility(View.VISIBLE);
                }
            }
            @Override
            public void afterTextChanged(Editable s) {

            }

        });

        String regTip=getString(R.string.register_tip);
        String clickPart=getString(R.string.lbl_register);

        // A tap on the register part of the tip opens RegisterActivity through gotoRegister; the
        // span only gets taps because of the LinkMovementMethod set below.
        ClickableSpan clickableSpan=new ClickableSpan() {
            @Override
            public void onClick(@NonNull View widget) {
                LoginActivity.this.gotoRegister();
            }
        };

        tvTipReg.setText(ViewUtils.getClickableString(regTip,clickPart,getColor(R.color.colorPrimary),clickableSpan));
        tvTipReg.setMovementMethod(LinkMovementMethod.getInstance());

        popPrivacyDialog();
    }
}
