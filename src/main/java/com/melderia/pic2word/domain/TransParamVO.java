/*
 * Parameters for a server-side recognition request: one picture's base64 text, its position and
 * its name.
 */
package com.melderia.pic2word.domain;

/**
 * 后台识别的请求参数
 */
public class TransParamVO {
    private String base64; // 图片base64
    /**
     * Integer rather than int, so a position that was never set stays null.
     */
    private Integer picIdx; // 图片位置
    private String picName; // 图片名称

    public String getBase64() {
        return base64;
    }

    public void setBase64(String base64) {
        this.base64 = base64;
    }

    public Integer getPicIdx() {
        return picIdx;
    }

    public void setPicIdx(Integer picIdx) {
        this.picIdx = picIdx;
    }

    public String getPicName() {
        return picName;
    }

    public void setPicName(String picName) {
        this.picName = picName;
    }
}
