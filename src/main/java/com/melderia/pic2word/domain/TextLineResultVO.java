/*
 * Pairs one recognized line of text with its confidence score, as Predictor.runModel builds it
 * from each engine line it keeps.
 */
package com.melderia.pic2word.domain;

/**
 * 识别出的一行文字及其置信度（0～1）
 */
public class TextLineResultVO {
    private String text;
    private float score;

    public TextLineResultVO() {
    }

    public TextLineResultVO(String text, float score) {
        this.text = text;
        this.score = score;
    }

    public String getText() {
        return text;
    }

    public float getScore() {
        return score;
    }
}
