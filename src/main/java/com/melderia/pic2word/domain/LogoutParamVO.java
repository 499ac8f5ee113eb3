/*
 * Carries the two tokens, the channel and the device id sent with a logout or account deletion
 * request, as plain fields with getters and setters.
 */
package com.melderia.pic2word.domain;

/**
 * 退出登录与注销的参数
 */
public class LogoutParamVO {
    private String at; // access_token
    private String rt; // refresh_token
    private String channel;
    private String deviceId;

    public String getAt() {
        return at;
    }

    public void setAt(String at) {
        this.at = at;
    }

    public String getRt() {
        return rt;
    }

    public void setRt(String rt) {
        this.rt = rt;
    }

    public String getChannel() {
        return channel;
    }

    public void setChannel(String channel) {
        this.channel = channel;
    }

    public String getDeviceId() {
        return deviceId;
    }

    public void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }
}
