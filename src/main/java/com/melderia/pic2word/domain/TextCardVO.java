/*
 * Card of recognized text for one picture: a title, picture path, optional history id and the text
 * as line results, or an error message in their place. split2line turns a CRLF-joined string into
 * lines and allText joins them back the same way.
 */
package com.melderia.pic2word.domain;

import com.melderia.pic2word.utils.StringUtils;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

public class TextCardVO {
    private String title;
    private String error;
    private String picPath;
    private String histId;


    private List<TextLineResultVO> lines;

    /**
     * Starts false; every constructor except the no-argument one sets it to true.
     */
    private Boolean handerFlag = false;


    public TextCardVO(){}
    public TextCardVO(String error){
        this.error = error;
        this.handerFlag = true;
    }

    /**
     * Lines come from the raw text through split2line, each line built with a second value of 1f.
     */
    public TextCardVO(String title, String picPath, String text, String histId){
        this.title = title;
        this.picPath = picPath;
        this.split2line(text);
        this.histId = histId;
        this.handerFlag = true;
    }


    public TextCardVO(String picPath, String title, List<TextLineResultVO> lines){
        this.picPath = picPath;
        this.title = title;
        this.lines = lines;
        this.handerFlag = true;
    }


    /**
     * Always replaces lines with a new list; text that StringUtils.isEmpty accepts leaves it
     * empty, and "a\r\nb" gives two lines "a" and "b", while "a\r\n" gives one because
     * String.split drops trailing empty parts.
     */
    public void split2line(String text){
        this.lines = new ArrayList<>();
        if(!StringUtils.isEmpty(text)) {
            for (String s : text.split("\r\n")) {
                this.lines.add(new TextLineResultVO(s, 1f));
            }
        }
    }


    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getPicPath() {
        return picPath;
    }

    public void setPicPath(String picPath) {
        this.picPath = picPath;
    }

    public String getHistId() {
        return histId;
    }

    public void setHistId(String histId) {
        this.histId = histId;
    }

    public List<TextLineResultVO> getLines() {
        return lines;
    }

    public void setLines(List<TextLineResultVO> lines) {
        this.lines = lines;
    }

    public Boolean getHanderFlag() {
        return handerFlag;
    }

    public void setHanderFlag(Boolean handerFlag) {
        this.handerFlag = handerFlag;
    }

    /**
     * Appends CRLF after every line, so lines "a" and "b" give "a\r\nb\r\n"; a null or empty list
     * gives an empty string.
     */
    public String allText(){
        StringBuilder sb = new StringBuilder();
        if(CollectionUtils.isNotEmpty(this.lines)){
            for (TextLineResultVO line:this.lines){
                sb.append(line.getText() + "\r\n");
            }
        }
        return sb.toString();
    }


}
