package com.melderia.pic2word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.hjq.bar.TitleBar;
import com.melderia.pic2word.activity.IndexActivity;
import com.melderia.pic2word.activity.PicEditActivity;
import com.melderia.pic2word.activity.PrehandlePicActivity;
import com.melderia.pic2word.utils.CacheUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import me.pqpo.smartcropperlib.view.CropImageView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** J6 method, J7 several pictures, J8 one picture, J9 online and local, J10 picture editing, J11 cards. */
public class RecognizeTest extends AppTestBase {

    @After
    public void resetMethod() {
        System.clearProperty("p2w.stub.recMethod");
    }

    protected static File picture(String name) throws IOException {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        try (InputStream in = RecognizeTest.class.getResourceAsStream("/pics/" + name)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return file;
    }

    /** Answers the picker that the activity started with the files, as the system's picker does. */
    protected static void pick(Activity activity, File... files) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        Intent data = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(files[0]));
        for (int i = 1; i < files.length; i++) {
            clip.addItem(new ClipData.Item(Uri.fromFile(files[i])));
        }
        data.setClipData(clip);
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, data);
    }

    /** Signs in, opens the app on the Recognize tab with the given method, permissions granted. */
    protected IndexActivity openRecognize(String method, String mobile) throws IOException {
        System.setProperty("p2w.stub.recMethod", method);
        signIn(mobile);
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        IndexActivity index = launch(IndexActivity.class);
        waitFor(() -> SERVICE.log().size() > 0 && index.findViewById(R.id.tv_model_status).getBackground() != null
                && (index.findViewById(R.id.tv_model_status).getVisibility() == View.GONE
                || shadowOf(index.findViewById(R.id.tv_model_status).getBackground()).getCreatedFromResId() != 0));
        return index;
    }

    /** Picks the pictures on PrehandlePicActivity, confirms, and hands the result to the Recognize tab. */
    protected static void recognizeSeveral(IndexActivity index, boolean merge, File... files) {
        click(index.findViewById(R.id.btnSelAlbum));
        Intent toPrehandle = shadowOf(index).peekNextStartedActivityForResult().intent;
        PrehandlePicActivity prehandle = Robolectric.buildActivity(PrehandlePicActivity.class, toPrehandle).setup().get();
        click(prehandle.findViewById(R.id.btn_Add));
        pick(prehandle, files);
        click(rightTitle(prehandle.findViewById(R.id.title_bar)));
        shadowOf(index).receiveResult(toPrehandle, Activity.RESULT_OK, shadowOf(prehandle).getResultIntent());
        shadowOf(index).getNextStartedActivityForResult();
        if (files.length > 1) {
            AlertDialog merge_ = ShadowAlertDialog.getLatestAlertDialog();
            assertEquals(index.getString(R.string.msg_confirm_merge), shadowOf(merge_).getMessage().toString());
            click(merge_.getButton(merge ? DialogInterface.BUTTON_POSITIVE : DialogInterface.BUTTON_NEGATIVE));
        }
    }

    protected static TextView rightTitle(TitleBar bar) {
        return (TextView) bar.getChildAt(bar.getChildCount() - 1);
    }

    /** The card at the position, scrolled into view once recognized. */
    protected static View card(IndexActivity index, int position) {
        RecyclerView cards = index.findViewById(R.id.recycler_view);
        cards.scrollToPosition(position);
        waitFor(() -> {
            RecyclerView.ViewHolder holder = cards.findViewHolderForAdapterPosition(position);
            return holder != null && holder.itemView.findViewById(R.id.prog_recog).getVisibility() == View.GONE;
        });
        return cards.findViewHolderForAdapterPosition(position).itemView;
    }

    protected static String cardText(IndexActivity index, int position) {
        return ((EditText) card(index, position).findViewById(R.id.text)).getText().toString();
    }

    @Test
    public void recognizeSeveralPicturesOnline() throws Exception {
        IndexActivity index = openRecognize("1", "13300000001");
        assertEquals(View.GONE, index.findViewById(R.id.tv_model_status).getVisibility());
        recognizeSeveral(index, false, picture("hello.png"), picture("invoice.png"));
        assertTrue(cardText(index, 0).contains("HELLO WORLD"));
        assertEquals("hello.png", ((TextView) card(index, 0).findViewById(R.id.title)).getText().toString());
        assertTrue(cardText(index, 1).contains("TOTAL 480"));
        assertTrue(SERVICE.log().stream().anyMatch(l -> l.startsWith("识别 invoice.png")));
    }

    @Test
    public void recognizeLocallyWithTheModel() throws Exception {
        IndexActivity index = openRecognize("3", "13300000002");
        TextView status = index.findViewById(R.id.tv_model_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        assertEquals(R.drawable.succ_stat, shadowOf(status.getBackground()).getCreatedFromResId());
        int transBefore = (int) SERVICE.log().stream().filter(l -> l.contains("mem/trans")).count();
        recognizeSeveral(index, true, picture("invoice.png"), picture("hello.png"));
        assertTrue(cardText(index, 0).contains("INVOICE 2026"));
        assertTrue(cardText(index, 1).contains("PICTURE TO TEXT"));
        assertEquals("no service call", transBefore, SERVICE.log().stream().filter(l -> l.contains("mem/trans")).count());
    }

    @Test
    public void refusedRecognitionGivesAnErrorCard() throws Exception {
        IndexActivity index = openRecognize("1", "13300000003");
        CacheUtils.put(app, CacheUtils.LOCAL_ACCESS_TOKEN_KEY, "expired");
        CacheUtils.put(app, CacheUtils.LOCAL_REFRESH_TOKEN_KEY, "refused");
        recognizeSeveral(index, false, picture("hello.png"));
        TextView error = card(index, 0).findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("登录过期，请重新登录", error.getText().toString());
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static Bitmap shown(CropImageView view) {
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void editPictureThenRecognizeIt() throws Exception {
        IndexActivity index = openRecognize("1", "13300000004");
        click(index.findViewById(R.id.btnSelSingle));
        pick(index, picture("hello.png"));
        Intent toEdit = shadowOf(index).peekNextStartedActivityForResult().intent;
        PicEditActivity edit = Robolectric.buildActivity(PicEditActivity.class, toEdit).setup().get();
        waitFor(() -> ((CropImageView) edit.findViewById(R.id.iv_source)).getDrawable() != null);
        CropImageView crop = edit.findViewById(R.id.iv_source);
        assertEquals(360, shown(crop).getWidth());

        float[] corners = {360, 130, 300, 120};
        crop.getImageMatrix().mapPoints(corners);
        drag(crop, corners[0], corners[1], corners[2], corners[3]);
        click(edit.findViewById(R.id.bt_crop));
        assertEquals(300, shown(crop).getWidth());
        assertEquals(120, shown(crop).getHeight());

        click(edit.findViewById(R.id.bt_full));
        Bitmap before = shown(crop);
        int grey = -1;
        for (int x = 0; x < before.getWidth() && grey < 0; x++) {
            int red = Color.red(before.getPixel(x, 40));
            if (red > 140 && red < 200) {
                grey = x;
            }
        }
        int red = Color.red(before.getPixel(grey, 40));
        click(edit.findViewById(R.id.bt_sharp));
        assertEquals(Math.round((red - 128) * 1.5f + 128), Color.red(shown(crop).getPixel(grey, 40)));

        click(edit.findViewById(R.id.bt_confirm));
        String path = shadowOf(edit).getResultIntent().getStringExtra(PicEditActivity.PARAM_KEY_EDIT_RESULT);
        assertTrue(path.startsWith(new File(Environment.getExternalStorageDirectory(), "appfiles/temp").getPath()));
        assertTrue(edit.isFinishing());
        shadowOf(index).receiveResult(toEdit, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertTrue(cardText(index, 0).contains("HELLO WORLD"));

        PicEditActivity cancelled = Robolectric.buildActivity(PicEditActivity.class, toEdit).setup().get();
        waitFor(() -> ((CropImageView) cancelled.findViewById(R.id.iv_source)).getDrawable() != null);
        CropImageView rotated = cancelled.findViewById(R.id.iv_source);
        click(cancelled.findViewById(R.id.bt_rotate));
        assertEquals(130, shown(rotated).getWidth());
        assertEquals(360, shown(rotated).getHeight());
        click(cancelled.findViewById(R.id.bt_cancel));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());
    }
}
