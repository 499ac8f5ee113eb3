/*
 * Plain bean holding the member fields used to build a token: expiry date, numeric id, full name,
 * user name and mobile, each with a getter and setter that do no checking.
 */
package com.melderia.pic2word.domain;

import java.util.Date;

/**
 * 返回数据中组成token时用到的
 *
 */
public class Member4Token {
    private Date expireDate;

    /**
     * Boxed Integer, so an absent id stays null rather than defaulting to zero.
     */
    private Integer memId;

    private String fullCnName;

    private String userName;

    private String mobile;

    public Date getExpireDate() {
        return expireDate;
    }

    public void setExpireDate(Date expireDate) {
        this.expireDate = expireDate;
    }

    public Integer getMemId() {
        return memId;
    }

    public void setMemId(Integer memId) {
        this.memId = memId;
    }

    public String getFullCnName() {
        return fullCnName;
    }

    public void setFullCnName(String fullCnName) {
        this.fullCnName = fullCnName;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }
}
