/*
 * Realm-stored record of one recognized picture and its text. Records that share a batchId form
 * one recognition batch, ordered inside it by batSort, while the history list orders records by
 * createTime.
 */
package com.melderia.pic2word.domain;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;

import java.util.Date;

public class HistoryVO extends RealmObject {

    /**
     * Primary key, so each id is stored at most once; HistoryFragment deletes records by this
     * value.
     */
    @PrimaryKey
    private String id;

    private String batchId; //识别批次
    private String picPath; //图片地址
    private String text; //对应文字
    private Date createTime; //记录生成时间
    /**
     * Position within the batch; readers sort ascending on it before joining the batch's text.
     */
    private int batSort; //排序


    /**
     * Realm needs a public no-argument constructor to create managed instances.
     */
    public HistoryVO(){
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getBatchId() {
        return batchId;
    }

    public void setBatchId(String batchId) {
        this.batchId = batchId;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public int getBatSort() {
        return batSort;
    }

    public void setBatSort(int batSort) {
        this.batSort = batSort;
    }
}
