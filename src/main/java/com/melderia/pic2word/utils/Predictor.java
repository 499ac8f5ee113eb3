/*
 * Wraps an on-device OCR engine. init checks the settings, copies the model files from the APK
 * assets into the cache directory, builds the engine on them and reads the label list; runModel
 * then feeds image files through the engine. engine stays null until loadModel succeeds, so
 * runModel needs a successful init first, which isLoaded reports. The threshold stored by init
 * filters every later result.
 */
package com.melderia.pic2word.utils;

import android.content.Context;
import android.content.res.AssetManager;

import com.baidu.paddle.lite.ocr.OcrEngine;
import com.melderia.pic2word.domain.TextCardVO;
import com.melderia.pic2word.domain.TextLineResultVO;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 本地识别：loads the OCR model and its labels from the assets and runs pictures through it.
 */
public class Predictor {
    static Logger log = LoggerFactory.getLogger(Predictor.class);

    /**
     * True only after the last init call passed every check and loaded both the model and the
     * labels.
     */
    private boolean isLoaded = false;
    private OcrEngine engine;
    private List<String> wordLabels = new ArrayList<>();
    /**
     * Minimum confidence a line needs to be kept by runModel.
     */
    private float scoreThreshold;

    /**
     * inputShape is {batch, channels, max side}; mean and std give one value per channel. Any
     * missing asset or inconsistent setting leaves the predictor unloaded and returns false.
     */
    public boolean init(Context appCtx, String modelPath, String labelPath, int cpuThreadNum, String cpuPowerMode,
                        String inputColorFormat, long[] inputShape, float[] inputMean, float[] inputStd,
                        float scoreThreshold) {
        // Reset first, so any early return below leaves isLoaded false even after an earlier
        // successful init.
        isLoaded = false;
        // inputShape[1] is the channel count, so {1, 3, 960} needs exactly three means and three
        // stds; only the lengths are checked here.
        if (inputShape.length != 3 || inputMean.length != inputShape[1] || inputStd.length != inputShape[1]) {
            log.error("输入形状与均值、方差不匹配");
            return false;
        }
        if (!"RGB".equalsIgnoreCase(inputColorFormat) && !"BGR".equalsIgnoreCase(inputColorFormat)) {
            log.error("不支持的颜色格式：{}", inputColorFormat);
            return false;
        }
        // All checks run before any file work, so a bad setting costs no asset copying.
        if (cpuThreadNum < 1 || !cpuPowerMode.startsWith("LITE_POWER_")) {
            log.error("不支持的线程数或功耗模式：{} {}", cpuThreadNum, cpuPowerMode);
            return false;
        }
        this.scoreThreshold = scoreThreshold;
        // && short-circuits: labels are read only if the model loaded, and both must succeed for
        // isLoaded to be true.
        isLoaded = loadModel(appCtx, modelPath, cpuThreadNum) && loadLabel(appCtx, labelPath);
        return isLoaded;
    }

    public boolean isLoaded() {
        return isLoaded;
    }

    /**
     * 模型目录复制到缓存目录后交给识别引擎
     */
    private boolean loadModel(Context appCtx, String modelPath, int cpuThreadNum) {
        AssetManager assets = appCtx.getAssets();
        // The cache copy keeps the asset folder's relative path under the cache directory.
        File modelDir = new File(appCtx.getCacheDir(), modelPath);
        try {
            // assets.list gives the file names inside the folder; null or an empty array is
            // treated as a missing model.
            String[] names = assets.list(modelPath);
            if (names == null || names.length == 0) {
                log.error("模型不存在：{}", modelPath);
                return false;
            }
            // The result of mkdirs is not checked; if the folder can't be made, the open below
            // fails with an IOException that is caught at the end.
            modelDir.mkdirs();
            for (String name : names) {
                // Every init copies all files again, overwriting earlier copies.
                try (InputStream in = assets.open(modelPath + "/" + name);
                     OutputStream out = new FileOutputStream(new File(modelDir, name))) {
                    byte[] buf = new byte[8192];
                    int n;
                    // read returns -1 at the end of the stream, which ends the copy.
                    while ((n = in.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                }
            }
            // The engine is given the cache folder's absolute path.
            engine = new OcrEngine(modelDir.getAbsolutePath(), cpuThreadNum);
            return true;
        } catch (IOException e) {
            log.error("加载模型失败", e);
            return false;
        }
    }

    private boolean loadLabel(Context appCtx, String labelPath) {
        // Cleared so that a repeated init doesn't append the labels twice.
        wordLabels.clear();
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(appCtx.getAssets().open(labelPath), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Only truly empty lines are skipped; a line holding spaces is kept as a label.
                if (!line.isEmpty()) {
                    wordLabels.add(line);
                }
            }
        } catch (IOException e) {
            // A read error is only logged; any labels read before it stay, and the size check
            // below decides success.
            log.error("加载标签失败", e);
        }
        log.info("标签数：{}", wordLabels.size());
        // Success means at least one label was read.
        return !wordLabels.isEmpty();
    }

    /**
     * Lines scored under the threshold are left out; a picture the engine can't read gives an error card.
     */
    public TextCardVO runModel(String imagePath) {
        // The name after the last slash; a path with no slash gives the whole path, since
        // lastIndexOf returns -1.
        String fileName = imagePath.substring(imagePath.lastIndexOf("/") + 1);
        try {
            List<TextLineResultVO> lines = new ArrayList<>();
            for (OcrEngine.Line line : engine.run(imagePath)) {
                // A confidence equal to the threshold is kept: with 0.5, a line at 0.5 stays and
                // one at 0.49 is dropped.
                if (line.getConfidence() >= scoreThreshold) {
                    lines.add(new TextLineResultVO(line.getText(), line.getConfidence()));
                }
            }
            // The list may be empty when no line passes the threshold.
            return new TextCardVO(imagePath, fileName, lines);
        } catch (IOException e) {
            log.error("识别[{}]失败", imagePath, e);
            // Only an IOException becomes an error card carrying its message; other exceptions
            // pass to the caller.
            return new TextCardVO(e.getMessage());
        }
    }
}
