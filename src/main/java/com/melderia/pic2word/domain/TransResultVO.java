/*
 * Pairs the line results recognized from one picture with that picture's index, set through the
 * constructor or setters.
 */
package com.melderia.pic2word.domain;

import java.util.List;

/**
 * 识别结果
 */
public class TransResultVO {

    private List<TextLineResultVO> lines;
    /**
     * Boxed, so it stays null when built with the no-argument constructor.
     */
    private Integer picIdx; //所对应图片位置

    public TransResultVO(){}
    public TransResultVO(List<TextLineResultVO> lines, Integer picIdx){
        this.lines = lines;
        this.picIdx = picIdx;
    }


    public List<TextLineResultVO> getLines() {
        return lines;
    }

    public void setLines(List<TextLineResultVO> lines) {
        this.lines = lines;
    }

    public Integer getPicIdx() {
        return picIdx;
    }

    public void setPicIdx(Integer picIdx) {
        this.picIdx = picIdx;
    }
}
