/*
 * Wraps one backend reply: a success flag, a message, an error code and a payload of type T.
 */
package com.melderia.pic2word.domain;

/**
 * 请求结果：Gson reads and writes it by these field names.
 */
public class RequestResultVO<T> {
    private boolean succ;
    private String msg;
    private String errCode;
    private T data;

    /**
     * Gson uses this no-arg constructor when it creates an instance from JSON.
     */
    public RequestResultVO() {
    }

    /**
     * errCode stays null when this constructor is used.
     */
    public RequestResultVO(boolean succ, String msg, T data) {
        this.succ = succ;
        this.msg = msg;
        this.data = data;
    }

    public boolean isSucc() {
        return succ;
    }

    public void setSucc(boolean succ) {
        this.succ = succ;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getErrCode() {
        return errCode;
    }

    public void setErrCode(String errCode) {
        this.errCode = errCode;
    }

    public T getData() {
        return data;
    }

    public void setData(T data) {
        this.data = data;
    }
}
