/*
 * Describes one row of the settings list: an icon resource, a code, a label and the callback for
 * the row, all fixed in the constructor. Only the icon, the name and the callback have getters.
 */
package com.melderia.pic2word.domain;

import com.melderia.pic2word.callback.ISettingCallback;

/**
 * 设置项：图标、编码、名称与点击后的回调
 */
public class SettingConfVO {
    private int icon;
    private String code;
    private String name;
    private ISettingCallback callback;

    public SettingConfVO(int icon, String code, String name, ISettingCallback callback) {
        this.icon = icon;
        this.code = code;
        this.name = name;
        this.callback = callback;
    }

    public int getIcon() {
        return icon;
    }

    public String getName() {
        return name;
    }

    public ISettingCallback getCallback() {
        return callback;
    }
}
