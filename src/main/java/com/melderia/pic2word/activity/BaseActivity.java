/*
 * Base activity that gives subclasses a loading dialog, token-checked request starts and failure
 * or toast messages. postvo and get both read the cached access token: when it is empty they open
 * LoginActivity and return, otherwise they start a RequestThread carrying the token, the caller's
 * Handler and its what-code. fail sends the not-logged-in code to LoginActivity and shows every
 * other failure in an alert dialog.
 */
package com.melderia.pic2word.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.alnorio.widget.loading.dialog.LoadingDialog;
import com.melderia.pic2word.utils.BussConst;
import com.melderia.pic2word.utils.CacheUtils;
import com.melderia.pic2word.utils.RequestThread;
import com.melderia.pic2word.utils.StringUtils;

import java.text.MessageFormat;
import java.util.Map;

public class BaseActivity extends FragmentActivity {
	public  void startRequest(){
		LoadingDialog.make(this).show();
	}
	public  void startRequest(String info){
		LoadingDialog.make(this).setMessage(info).show();
	}
	/**
	 * Uses the static LoadingDialog.cancel rather than the instance returned by make.
	 */
	public  void endRequest(){
		LoadingDialog.cancel();

	}



	public void postvo(String url, Object vo, Handler responseHandler, Integer responseWhat) {
		String token = CacheUtils.get(this, CacheUtils.LOCAL_ACCESS_TOKEN_KEY);
		// With no token no thread starts, so the caller's responseHandler never receives a message
		// for this call.
		if (StringUtils.isEmpty(token)) {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			return;
		}
		RequestThread requestThread = new RequestThread(this, url, vo, responseHandler, token, responseWhat);
		requestThread.start();
	}
	public void get(String url, Map<String, Object> paramsMap, Handler responseHandler, Integer responseWhat) {
		String token = CacheUtils.get(this, CacheUtils.LOCAL_ACCESS_TOKEN_KEY);
		if (StringUtils.isEmpty(token)) {
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
			return;
		}
		RequestThread requestThread = new RequestThread(this, url, "GET", paramsMap, responseHandler, token, false, responseWhat);
		requestThread.start();
	}
	public void fail(String code, String msg){
		if (!StringUtils.isEmpty(code)){
			// The code is appended to the text with no separator, e.g. msg "Error" and code "42"
			// give "Error代码：[42]"; code itself is unchanged for the check below.
			msg+="代码：["+code+"]";
		}
		if (BussConst.NOT_LOGIN_CODE.equals(code)) {
			Toast.makeText(this, "未登录或登录过期，请重新登录。", Toast.LENGTH_SHORT ).show();
			Intent intent = new Intent();
			intent.setClass(this, LoginActivity.class);
			startActivity(intent);
		}else{
			new AlertDialog.Builder(this).setTitle("请求失败").setMessage(msg).setPositiveButton("确定", null).show();
		}
	}
	public void alert(String msg) {
		Toast.makeText(this, msg, Toast.LENGTH_SHORT ).show();
	}
	/**
	 * Each int is a string resource id resolved with getString, then placed at {0}, {1}, … of
	 * format in argument order.
	 */
	public void alert(String format,int ... args) {
		String[] strArgs = new String[args.length];
		for (int i=0;i<args.length;i++){
			strArgs[i] = getString(args[i]);
		}
		String msg =MessageFormat.format(format,strArgs);
		Toast.makeText(this, msg, Toast.LENGTH_SHORT ).show();
	}
	public void alert(int id) {
		Toast.makeText(this, id, Toast.LENGTH_SHORT ).show();
	}
}
