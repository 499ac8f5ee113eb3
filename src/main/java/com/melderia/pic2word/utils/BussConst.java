/*
 * Reply codes from the server: success and token-expiry codes are ints, the not-logged-in code a
 * string.
 */
package com.melderia.pic2word.utils;

public class BussConst {
    // 成功的消息码
    public static final int SUCCESS_CODE = 200;
    // 未登录的code
    public static final String NOT_LOGIN_CODE = "-9999";
    // access_token过期
    public static final int ACESS_TOKEN_EXPIRE_CODE = 403;
}
