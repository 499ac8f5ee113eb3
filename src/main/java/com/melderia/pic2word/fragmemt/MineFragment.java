/*
 * Shows the signed-in member's expiry date, mobile number and full name, a list of setting rows
 * and a logout button, inside an IndexActivity. Every server call goes through the hosting
 * activity's get or postvo methods, passing the shared handler and a REQ_KEY_* code. The handler
 * parses each JSON reply into a RequestResultVO and, by that code, either fills the views or
 * clears the cached tokens and opens LoginActivity. settingList is built once in the constructor
 * and read by both the adapter and the row click listener, so a row's position indexes straight
 * into it.
 */
package com.melderia.pic2word.fragmemt;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.reflect.TypeToken;
import com.melderia.pic2word.R;
import com.melderia.pic2word.activity.IndexActivity;
import com.melderia.pic2word.activity.LoginActivity;
import com.melderia.pic2word.adapter.SettingtemAdapter;
import com.melderia.pic2word.callback.ISettingCallback;
import com.melderia.pic2word.domain.LogoutParamVO;
import com.melderia.pic2word.domain.Member4Token;
import com.melderia.pic2word.domain.RequestResultVO;
import com.melderia.pic2word.domain.SettingConfVO;
import com.melderia.pic2word.utils.AppConst;
import com.melderia.pic2word.utils.AppUtils;
import com.melderia.pic2word.utils.CacheUtils;
import com.melderia.pic2word.utils.DateUtils;
import com.melderia.pic2word.utils.JsonUtils;
import com.melderia.pic2word.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

public class MineFragment extends Fragment {
    // 获取用户信息
    public static final int REQ_KEY_GET_USER_INFO = 0x0001;
    // 退出登录
    public static final int REQ_KEY_LOGOUT = 0x0003;
    // 注销
    public static final int REQ_KEY_LOGOFF = 0x0005;

    private SettingtemAdapter adapter;
    private ListView settingView;
    private TextView tvExpireDate;
    /**
     * Inflated only on the first onCreateView and reused afterwards; the adapter, listeners and
     * view lookups are still redone on every call.
     */
    private View view;
    // 退出登录按钮
    private Button btnLogout;
    // 展示手机号
    private TextView tvMobile;
    // 展示全称
    private TextView tvCnName;
    // 展示设置配置项
    private List<SettingConfVO> settingList = new ArrayList<>();
    // 请求数据的handler
    private Handler handler = new Handler() {
        // msg.what picks the request kind and msg.obj carries the reply body; an unknown what is
        // ignored, and failures are shown through the activity's fail method.
        @Override
        public void handleMessage(Message msg) {
            // A reply that arrives after the fragment left its activity is dropped.
            if (getContext() == null) {
                return;
            }
            // String.valueOf turns a null obj into the text "null" instead of throwing.
            String result = String.valueOf(msg.obj);
            RequestResultVO requestResult;
            switch (msg.what) {
                case REQ_KEY_GET_USER_INFO:
                    // The TypeToken names Member4Token as the data type so that getData can be
                    // cast below; the logout and logoff branches use the raw type because they
                    // read only the flag, code and message.
                    requestResult = JsonUtils.transJson2Bean(result, new TypeToken<RequestResultVO<Member4Token>>(){}.getType(), null);
                    if (requestResult.isSucc()) {
                        onQryMemberInfoSucc((Member4Token) requestResult.getData());
                    } else {
                        // Passes an empty error code, whereas the logout and logoff branches
                        // forward the server's errCode.
                        getContext().fail("", requestResult.getMsg());
                    }
                    break;
                case REQ_KEY_LOGOUT:
                    requestResult = JsonUtils.transJson2Bean(result, new TypeToken<RequestResultVO>(){}.getType(), null);
                    if (requestResult.isSucc()) {
                        logoutSucc();
                    } else {
                        getContext().fail(requestResult.getErrCode(), requestResult.getMsg());
                    }
                    break;
                case REQ_KEY_LOGOFF:
                    requestResult = JsonUtils.transJson2Bean(result, new TypeToken<RequestResultVO>(){}.getType(), null);
                    if (requestResult.isSucc()) {
                        logoffSucc();
                    } else {
                        getContext().fail(requestResult.getErrCode(), requestResult.getMsg());
                    }
                    break;
            }
        }
    };

    /**
     * Builds the two setting rows in display order, logoff at position 0 and checkUpdate at 1. The
     * callbacks call getContext when a row is clicked, not here, because no activity is attached
     * while the constructor runs.
     */
    public MineFragment() {
        // 注销
        ISettingCallback logoffCallback = new ISettingCallback() {
            @Override
            public void execute() {
                // Sends both cached tokens, which are null if none were stored, with the fixed app
                // channel and the device id; the reply comes back to handler as REQ_KEY_LOGOFF and
                // leads to logoffSucc on success.
                LogoutParamVO lpv = new LogoutParamVO();
                lpv.setAt(CacheUtils.get(getContext(), CacheUtils.LOCAL_ACCESS_TOKEN_KEY));
                lpv.setRt(CacheUtils.get(getContext(), CacheUtils.LOCAL_REFRESH_TOKEN_KEY));
                lpv.setChannel(AppConst.CHANNEL_APP);
                lpv.setDeviceId(AppUtils.getUniquePsuedoID());
                getContext().postvo("mem/logoff", lpv, handler, REQ_KEY_LOGOFF);
            }
        };
        settingList.add(new SettingConfVO(R.drawable.logoff, "logoff", "注销账号", logoffCallback));

        // 检测更新
        ISettingCallback checkUpdateCallback = new ISettingCallback() {
            @Override
            public void execute() {
                getContext().sendGetVerRequest(false);
            }
        };
        settingList.add(new SettingConfVO(R.drawable.ckupt, "checkUpdate", "检测更新", checkUpdateCallback));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.frag_mine, container, false);
        }

        // 设置项
        adapter = new SettingtemAdapter(settingList, getContext());
        settingView = view.findViewById(R.id.settingList);
        // 添加点击事件
        settingView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // A row whose callback is null does nothing when clicked.
                SettingConfVO sv = settingList.get(position);
                if (sv.getCallback() != null) {
                    sv.getCallback().execute();
                }
            }
        });
        settingView.setAdapter(adapter);

        // 退出登录
        btnLogout = view.findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same payload as the logoff callback, posted to mem/logout instead, with the
                // reply arriving as REQ_KEY_LOGOUT.
                LogoutParamVO lpv = new LogoutParamVO();
                lpv.setAt(CacheUtils.get(getContext(), CacheUtils.LOCAL_ACCESS_TOKEN_KEY));
                lpv.setRt(CacheUtils.get(getContext(), CacheUtils.LOCAL_REFRESH_TOKEN_KEY));
                lpv.setChannel(AppConst.CHANNEL_APP);
                lpv.setDeviceId(AppUtils.getUniquePsuedoID());
                getContext().postvo("mem/logout", lpv, handler, REQ_KEY_LOGOUT);
            }
        });

        // 到期日期
        tvExpireDate = view.findViewById(R.id.tv_expire_date);
        // 手机号
        tvMobile = view.findViewById(R.id.tv_mobile);
        // 真实姓名
        tvCnName = view.findViewById(R.id.tv_full_cn_name);

        // Refetches member info every time the view is created; onQryMemberInfoSucc writes the
        // reply into the three TextViews looked up just above.
        getContext().get("/mem/info", null, handler, REQ_KEY_GET_USER_INFO);
        return view;
    }

    @Override
    public IndexActivity getContext() {
        // Narrows the return type by casting getActivity, so the fragment must be hosted by
        // IndexActivity; it returns null while the fragment is not attached, which handleMessage
        // checks first.
        return (IndexActivity)getActivity();
    }

    // 退出成功的消息
    public void logoutSucc() {
        // 清空本地储存
        CacheUtils.removeToken(getContext());

        // 跳转到登录页面
        Intent intent = new Intent();
        intent.setClass(getContext(), LoginActivity.class);
        startActivity(intent);
    }

    /**
     * Same steps as logoutSucc, preceded by an alert telling the user the account was logged off.
     */
    public void logoffSucc() {
        getContext().alert("注销成功，跳转至登录页面");
        // 清空本地储存
        CacheUtils.removeToken(getContext());

        // 跳转到登录页面
        Intent intent = new Intent();
        intent.setClass(getContext(), LoginActivity.class);
        startActivity(intent);
    }

    public void onQryMemberInfoSucc(Member4Token memberInfo) {
        // memberInfo must be non-null, or the first getter throws; the name goes through
        // StringUtils.getNullString while the mobile is set as received.
        tvExpireDate.setText(DateUtils.transDate2Str(memberInfo.getExpireDate()));
        tvMobile.setText(memberInfo.getMobile());
        tvCnName.setText(StringUtils.getNullString(memberInfo.getFullCnName()));
    }
}
