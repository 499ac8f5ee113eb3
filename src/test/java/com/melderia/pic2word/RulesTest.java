/*
 * Unit tests, run under Robolectric, that call the app's helpers directly and assert on what they
 * return: the phone check, the number-list parsers, generated export paths, the share intent,
 * typed JSON replies and the OCR predictor. The predictor test reuses one Predictor across several
 * init calls, so its later asserts depend on the order of those re-inits. Fixtures such as app and
 * picture() come from the base class.
 */
package com.melderia.pic2word;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import com.google.gson.reflect.TypeToken;
import com.melderia.pic2word.domain.Member4Token;
import com.melderia.pic2word.domain.RequestResultVO;
import com.melderia.pic2word.domain.TextCardVO;
import com.melderia.pic2word.utils.FileUtils;
import com.melderia.pic2word.utils.JsonUtils;
import com.melderia.pic2word.utils.OcrUtils;
import com.melderia.pic2word.utils.Predictor;
import com.melderia.pic2word.utils.StringUtils;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The rules the jobs rest on: the mobile check, the number parsing, file names, replies, the model. */
public class RulesTest extends AppTestBase {

    @Test
    public void mobileMustBeElevenDigitsStartingWithOne() {
        assertTrue(StringUtils.isMobileNo("13800138000"));
        // The cases trace the rule: a leading 2 fails, 10 and 12 digits fail, a letter in the last
        // place fails, and null gives false rather than an exception.
        assertFalse(StringUtils.isMobileNo("23800138000"));
        assertFalse(StringUtils.isMobileNo("1380013800"));
        assertFalse(StringUtils.isMobileNo("138001380001"));
        assertFalse(StringUtils.isMobileNo("1380013800a"));
        assertFalse(StringUtils.isMobileNo(null));
    }

    @Test
    public void numberListsMayCarrySpaces() {
        // The long list has no spaces, but the float list has a space after each comma, so the
        // float parser must accept whitespace around values; the 0f delta demands exact float
        // equality.
        assertArrayEquals(new long[]{1, 3, 960}, OcrUtils.parseLongsFromString("1,3,960", ","));
        assertArrayEquals(new float[]{0.485f, 0.456f, 0.406f}, OcrUtils.parseFloatsFromString("0.485, 0.456, 0.406", ","), 0f);
    }

    @Test
    public void filesOfOneExportGetNamesOfTheirOwn() {
        String first = FileUtils.genFilePath("doc", "txt");
        String second = FileUtils.genFilePath("doc", "txt");
        // Two calls in a row with the same folder and extension must give different paths, so the
        // name cannot come from those arguments alone.
        assertNotEquals(first, second);
        assertEquals(new File(Environment.getExternalStorageDirectory(), "appfiles/doc").getPath(), new File(first).getParent());
        // The call must also create the parent folder appfiles/doc under external storage, not
        // just name it.
        assertTrue(new File(first).getParentFile().isDirectory());
    }

    @Test
    public void aSharedFileTravelsAsTheStream() {
        File file = new File(FileUtils.genFilePath("doc", "txt"));
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FileUtils.share(activity, file.getPath(), "txt");
        // The started intent carries the send intent under EXTRA_INTENT, as a chooser does, so the
        // send intent is read from that extra.
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", send.getType());
        // The "txt" kind maps to text/plain, and the stream is a plain file URI built from the
        // path.
        assertEquals(Uri.fromFile(file), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void repliesAreReadIntoTheirTypesWithEpochDates() {
        // The TypeToken keeps the generic argument Member4Token at runtime, so Gson builds data as
        // that type instead of a map.
        RequestResultVO<Member4Token> reply = JsonUtils.transJson2Bean(
                "{\"succ\":true,\"errCode\":\"0\",\"data\":{\"mobile\":\"13800138000\",\"expireDate\":86400000}}",
                new TypeToken<RequestResultVO<Member4Token>>() {}.getType(), null);
        assertEquals("13800138000", reply.getData().getMobile());
        // expireDate arrives as epoch milliseconds, and 86400000 ms must come back unchanged from
        // getTime().
        assertEquals(86400000L, reply.getData().getExpireDate().getTime());
    }

    /**
     * Fixes every init argument except the model folder, the mean and the score threshold, so each
     * call in the test varies only those.
     */
    private boolean initPredictor(Predictor predictor, String model, float[] mean, float threshold) {
        return predictor.init(app, model, "labels/ppocr_keys_v1.txt", 4, "LITE_POWER_HIGH", "BGR",
                new long[]{1, 3, 960}, mean, new float[]{0.229f, 0.224f, 0.225f}, threshold);
    }

    @Test
    public void predictorLoadsOnlyAWholeModelAndKeepsLinesAboveTheThreshold() throws Exception {
        Predictor predictor = new Predictor();
        float[] mean = {0.485f, 0.456f, 0.406f};
        // A missing model folder, and a one-value mean for the three-channel shape {1,3,960}, both
        // make init return false; after both failures the predictor reports not loaded.
        assertFalse("missing model", initPredictor(predictor, "models/missing", mean, 0.1f));
        assertFalse("a mean per channel", initPredictor(predictor, "models/ocr_v2_for_cpu", new float[]{0.5f}, 0.1f));
        assertFalse(predictor.isLoaded());

        // The same predictor then initialises successfully, so a failed init must not block a
        // later one.
        assertTrue(initPredictor(predictor, "models/ocr_v2_for_cpu", mean, 0.1f));
        File picture = picture("hello.png");
        TextCardVO card = predictor.runModel(picture.getPath());
        assertEquals("hello.png", card.getTitle());
        // The card's title is the picture's file name, and allText joins lines with CRLF, with one
        // after the last line too.
        assertEquals("HELLO WORLD\r\nPICTURE TO TEXT\r\n", card.allText());

        byte[] png = Files.readAllBytes(picture.toPath());
        // Zeroing bytes 100 to 999 corrupts the PNG, and runModel must report this through the
        // card's error text rather than throw.
        Arrays.fill(png, 100, 1000, (byte) 0);
        Files.write(picture.toPath(), png);
        assertEquals("无法识别该图片", predictor.runModel(picture.getPath()).getError());

        assertTrue(initPredictor(predictor, "models/ocr_v2_for_cpu", mean, 1.01f));
        // A threshold of 1.01 drops every line, and allText is then the empty string, not null.
        assertEquals("no line scores above 1", "", predictor.runModel(picture("invoice.png").getPath()).allText());
    }
}
