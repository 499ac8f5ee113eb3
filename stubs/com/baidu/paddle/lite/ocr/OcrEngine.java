package com.baidu.paddle.lite.ocr;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for Paddle-Lite's native OCR runtime, which is built for Android devices only. It hands
 * the picture to Debian's tesseract and gives back each recognized line with its confidence (0 to
 * 1). The model folder holds tesseract.lang: the languages tesseract reads with. The service
 * stand-in recognizes its pictures through {@link #tesseract} as well.
 */
public class OcrEngine {

    public static class Line {
        private final String text;
        private final float confidence;

        Line(String text, float confidence) {
            this.text = text;
            this.confidence = confidence;
        }

        public String getText() {
            return text;
        }

        public float getConfidence() {
            return confidence;
        }
    }

    private final String langs;
    private final int threads;

    public OcrEngine(String modelDir, int threads) throws IOException {
        this.langs = new String(Files.readAllBytes(Paths.get(modelDir, "tesseract.lang")), StandardCharsets.UTF_8).trim();
        this.threads = threads;
    }

    public List<Line> run(String imagePath) throws IOException {
        return tesseract(imagePath, langs, threads);
    }

    /**
     * Runs tesseract's tsv output and joins the words of each line; the line's confidence is the
     * mean of its words'.
     */
    public static List<Line> tesseract(String imagePath, String langs, int threads) throws IOException {
        ProcessBuilder pb = new ProcessBuilder("tesseract", imagePath, "stdout", "-l", langs, "tsv");
        pb.environment().put("OMP_THREAD_LIMIT", String.valueOf(threads));
        pb.redirectError(ProcessBuilder.Redirect.DISCARD);
        Process process = pb.start();
        String tsv = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        try {
            if (process.waitFor() != 0) {
                throw new IOException("无法识别该图片");
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IOException(e);
        }
        Map<String, StringBuilder> texts = new LinkedHashMap<>();
        Map<String, float[]> confs = new LinkedHashMap<>();
        for (String row : tsv.split("\n")) {
            String[] cols = row.split("\t", -1);
            if (cols.length < 12 || !"5".equals(cols[0]) || cols[11].trim().isEmpty()) {
                continue;
            }
            String key = cols[1] + "." + cols[2] + "." + cols[3] + "." + cols[4];
            String word = cols[11].trim();
            StringBuilder sb = texts.computeIfAbsent(key, k -> new StringBuilder());
            if (sb.length() > 0 && !(isCjk(sb.charAt(sb.length() - 1)) && isCjk(word.charAt(0)))) {
                sb.append(' ');
            }
            sb.append(word);
            float[] sum = confs.computeIfAbsent(key, k -> new float[2]);
            sum[0] += Math.max(0f, Float.parseFloat(cols[10]));
            sum[1]++;
        }
        List<Line> lines = new ArrayList<>();
        for (Map.Entry<String, StringBuilder> e : texts.entrySet()) {
            float[] sum = confs.get(e.getKey());
            lines.add(new Line(e.getValue().toString(), sum[0] / sum[1] / 100f));
        }
        return lines;
    }

    private static boolean isCjk(char c) {
        return Character.UnicodeScript.of(c) == Character.UnicodeScript.HAN || (c >= 0x3000 && c <= 0x303F) || (c >= 0xFF00 && c <= 0xFFEF);
    }
}
