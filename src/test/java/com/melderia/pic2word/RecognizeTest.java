/*
 * Robolectric tests for the Recognize tab and the screens that feed it. They cover recognizing
 * several pictures with different p2w.stub.recMethod values, an error card when the stored tokens
 * are replaced, editing one picture in PicEditActivity, preparing up to nine pictures in
 * PrehandlePicActivity, and the permission check before picking. The tests that need a signed-in
 * user use their own mobile number, and the method property is cleared after every test so it does
 * not carry into the next. Results are checked through card text, the shared service log, and the
 * intents and results recorded by Robolectric shadows.
 */
package com.melderia.pic2word;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.melderia.pic2word.activity.IndexActivity;
import com.melderia.pic2word.activity.PicEditActivity;
import com.melderia.pic2word.activity.PrehandlePicActivity;
import com.melderia.pic2word.utils.CacheUtils;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import me.pqpo.smartcropperlib.view.CropImageView;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The recognition method, several pictures, one picture, online and local, picture editing, cards. */
public class RecognizeTest extends AppTestBase {

    @After
    public void resetMethod() {
        // Clearing the property keeps one test's method from reaching the next test on the same
        // JVM.
        System.clearProperty("p2w.stub.recMethod");
    }

    @Test
    public void recognizeSeveralPicturesOnline() throws Exception {
        IndexActivity index = openRecognize("1", "13300000001");
        // With method "1" the model status view stays hidden.
        assertEquals(View.GONE, index.findViewById(R.id.tv_model_status).getVisibility());
        recognizeSeveral(index, false, picture("hello.png"), picture("invoice.png"));
        assertTrue(cardText(index, 0).contains("HELLO WORLD"));
        // The card title is the picture's file name.
        assertEquals("hello.png", ((TextView) card(index, 0).findViewById(R.id.title)).getText().toString());
        // With two cards, card 0 has only a right arrow and card 1 only a left arrow.
        assertNull(((ImageView) card(index, 0).findViewById(R.id.left_arrow)).getDrawable());
        assertNotNull(((ImageView) card(index, 0).findViewById(R.id.right_arrow)).getDrawable());
        assertTrue(cardText(index, 1).contains("TOTAL 480"));
        assertNotNull(((ImageView) card(index, 1).findViewById(R.id.left_arrow)).getDrawable());
        assertNull("last card", ((ImageView) card(index, 1).findViewById(R.id.right_arrow)).getDrawable());
        // The service log shows invoice.png was sent to it for recognition.
        assertTrue(SERVICE.log().stream().anyMatch(l -> l.startsWith("识别 invoice.png")));
    }

    @Test
    public void recognizeLocallyWithTheModel() throws Exception {
        IndexActivity index = openRecognize("3", "13300000002");
        TextView status = index.findViewById(R.id.tv_model_status);
        assertEquals(View.VISIBLE, status.getVisibility());
        // With method "3" the status view is shown with the succ_stat background.
        assertEquals(R.drawable.succ_stat, shadowOf(status.getBackground()).getCreatedFromResId());
        // The mem/trans entries are counted first because the static service's log also holds
        // earlier tests' calls.
        int transBefore = (int) SERVICE.log().stream().filter(l -> l.contains("mem/trans")).count();
        recognizeSeveral(index, true, picture("invoice.png"), picture("hello.png"));
        assertTrue(cardText(index, 0).contains("INVOICE 2026"));
        assertTrue(cardText(index, 1).contains("PICTURE TO TEXT"));
        assertEquals("no service call", transBefore, SERVICE.log().stream().filter(l -> l.contains("mem/trans")).count());
    }

    @Test
    public void refusedRecognitionGivesAnErrorCard() throws Exception {
        IndexActivity index = openRecognize("1", "13300000003");
        // Overwrites both stored tokens after openRecognize has signed in. Recognition then ends
        // in the error view with the message asserted below.
        CacheUtils.put(app, CacheUtils.LOCAL_ACCESS_TOKEN_KEY, "expired");
        CacheUtils.put(app, CacheUtils.LOCAL_REFRESH_TOKEN_KEY, "refused");
        recognizeSeveral(index, false, picture("hello.png"));
        TextView error = card(index, 0).findViewById(R.id.error);
        assertEquals(View.VISIBLE, error.getVisibility());
        assertEquals("登录过期，请重新登录", error.getText().toString());
    }

    private static void drag(View view, float fromX, float fromY, float toX, float toY) {
        // A one-step drag: down, a single move and up at event times 0, 10 and 20 ms.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, fromY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, toX, toY, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, toY, 0));
    }

    private static Bitmap shown(CropImageView view) {
        // The bitmap currently shown. The cast assumes the crop view holds a BitmapDrawable.
        return ((BitmapDrawable) view.getDrawable()).getBitmap();
    }

    @Test
    public void editPictureThenRecognizeIt() throws Exception {
        IndexActivity index = openRecognize("1", "13300000004");
        // The single-picture button skips PrehandlePicActivity. The picked picture goes straight
        // into an edit request.
        click(index.findViewById(R.id.btnSelSingle));
        pick(index, picture("hello.png"));
        Intent toEdit = shadowOf(index).peekNextStartedActivityForResult().intent;
        PicEditActivity edit = Robolectric.buildActivity(PicEditActivity.class, toEdit).setup().get();
        waitFor(() -> ((CropImageView) edit.findViewById(R.id.iv_source)).getDrawable() != null);
        CropImageView crop = edit.findViewById(R.id.iv_source);
        // hello.png is shown at its full width of 360 pixels.
        assertEquals(360, shown(crop).getWidth());

        // Bitmap points (360, 130), the bottom-right corner, and (300, 120) are mapped through the
        // image matrix into view coordinates. Dragging the corner there and cropping leaves a 300
        // by 120 bitmap.
        float[] corners = {360, 130, 300, 120};
        crop.getImageMatrix().mapPoints(corners);
        drag(crop, corners[0], corners[1], corners[2], corners[3]);
        click(edit.findViewById(R.id.bt_crop));
        assertEquals(300, shown(crop).getWidth());
        assertEquals(120, shown(crop).getHeight());

        click(edit.findViewById(R.id.bt_full));
        Bitmap before = shown(crop);
        // Scans row 40 for the first pixel whose red value lies from 141 to 199, a grey that
        // sharpening visibly changes. If none is found, grey stays -1 and getPixel throws.
        int grey = -1;
        for (int x = 0; x < before.getWidth() && grey < 0; x++) {
            int red = Color.red(before.getPixel(x, 40));
            if (red > 140 && red < 200) {
                grey = x;
            }
        }
        int red = Color.red(before.getPixel(grey, 40));
        click(edit.findViewById(R.id.bt_sharp));
        // Sharpening moves red away from 128 by a factor of 1.5: for example, red 160 becomes
        // round(32 * 1.5 + 128) = 176.
        assertEquals(Math.round((red - 128) * 1.5f + 128), Color.red(shown(crop).getPixel(grey, 40)));

        // Confirming writes the edited picture under appfiles/temp, returns its path and finishes
        // the activity.
        click(edit.findViewById(R.id.bt_confirm));
        String path = shadowOf(edit).getResultIntent().getStringExtra(PicEditActivity.PARAM_KEY_EDIT_RESULT);
        assertTrue(path.startsWith(new File(Environment.getExternalStorageDirectory(), "appfiles/temp").getPath()));
        assertTrue(edit.isFinishing());
        // Giving the edit result to the index starts recognition of the edited picture.
        shadowOf(index).receiveResult(toEdit, Activity.RESULT_OK, shadowOf(edit).getResultIntent());
        assertTrue(cardText(index, 0).contains("HELLO WORLD"));

        // A second editor from the same intent, used to test rotation and cancelling.
        PicEditActivity cancelled = Robolectric.buildActivity(PicEditActivity.class, toEdit).setup().get();
        waitFor(() -> ((CropImageView) cancelled.findViewById(R.id.iv_source)).getDrawable() != null);
        CropImageView rotated = cancelled.findViewById(R.id.iv_source);
        click(cancelled.findViewById(R.id.bt_rotate));
        // Rotation swaps the sides: 360 by 130 becomes 130 by 360.
        assertEquals(130, shown(rotated).getWidth());
        assertEquals(360, shown(rotated).getHeight());
        // Cancelling returns RESULT_CANCELED and finishes without a path.
        click(cancelled.findViewById(R.id.bt_cancel));
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cancelled).getResultCode());
        assertTrue(cancelled.isFinishing());
    }

    private static void touch(View view, int action, float x, float y) {
        // Uses the current uptime so event times agree with the looper clock the long-press timing
        // relies on.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    @Test
    public void preparePicturesAddDragDeleteEditConfirm() throws Exception {
        // Launched alone, with no IndexActivity behind it.
        PrehandlePicActivity prehandle = launch(PrehandlePicActivity.class);
        TextView confirm = rightTitle(prehandle.findViewById(R.id.title_bar));
        assertEquals("确定", confirm.getText().toString());
        // Confirming with no pictures only shows msg_no_select_pic.
        click(confirm);
        assertEquals(prehandle.getString(R.string.msg_no_select_pic), ShadowToast.getTextOfLatestToast());

        // Eleven copies of hello.png, p0 to p10, so the second pick goes past the limit of nine.
        File[] files = new File[11];
        for (int i = 0; i < files.length; i++) {
            files[i] = new File(Environment.getExternalStorageDirectory(), "p" + i + ".png");
            Files.copy(picture("hello.png").toPath(), files[i].toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        click(prehandle.findViewById(R.id.btn_Add));
        // Six pictures first, then five more. Only p6 to p8 fit, giving 9 of 9.
        pick(prehandle, Arrays.copyOfRange(files, 0, 6));
        assertEquals("确定（6/9）", confirm.getText().toString());
        click(prehandle.findViewById(R.id.btn_Add));
        pick(prehandle, Arrays.copyOfRange(files, 6, 11));
        assertEquals("at most 9", "确定（9/9）", confirm.getText().toString());
        // When the grid is full, Add shows a toast and starts no picker.
        click(prehandle.findViewById(R.id.btn_Add));
        assertEquals("一次最多上传9张图片！", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(prehandle).getNextStartedActivityForResult());

        RecyclerView grid = prehandle.findViewById(R.id.rvPic);
        waitFor(() -> grid.findViewHolderForAdapterPosition(1) != null);
        View first = grid.findViewHolderForAdapterPosition(0).itemView;
        View second = grid.findViewHolderForAdapterPosition(1).itemView;
        // Holding the press for a second makes it a long press that starts a drag. Ten moves of a
        // tenth of the gap each carry it onto the second cell, swapping p0 and p1.
        touch(grid, MotionEvent.ACTION_DOWN, first.getX() + 20, first.getY() + 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        for (int step = 1; step <= 10; step++) {
            touch(grid, MotionEvent.ACTION_MOVE, first.getX() + 20 + (second.getX() - first.getX()) * step / 10, first.getY() + 20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
        touch(grid, MotionEvent.ACTION_UP, second.getX() + 20, second.getY() + 20);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        // Deletes position 8 (p8) after confirming, leaving p1, p0, p2 to p7.
        click(grid.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.ivDel));
        click(ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("确定（8/9）", confirm.getText().toString());

        waitFor(() -> grid.findViewHolderForAdapterPosition(2) != null);
        // Tapping position 2 opens the editor with p2's path as SRC_EDIT_PIC_PATH.
        click(grid.findViewHolderForAdapterPosition(2).itemView.findViewById(R.id.ivPic));
        Intent toEdit = shadowOf(prehandle).getNextStartedActivityForResult().intent;
        assertEquals(files[2].getPath(), toEdit.getStringExtra("SRC_EDIT_PIC_PATH"));
        PicEditActivity edit = Robolectric.buildActivity(PicEditActivity.class, toEdit).setup().get();
        waitFor(() -> ((CropImageView) edit.findViewById(R.id.iv_source)).getDrawable() != null);
        click(edit.findViewById(R.id.bt_confirm));
        // The edit result replaces p2's entry in the grid.
        shadowOf(prehandle).receiveResult(toEdit, Activity.RESULT_OK, shadowOf(edit).getResultIntent());

        click(confirm);
        // Expected order: p1, p0, the edited p2, then p3 to p7. That is eight paths, with p7 last
        // at index 7.
        ArrayList<String> result = shadowOf(prehandle).getResultIntent().getStringArrayListExtra(PrehandlePicActivity.EXTRA_RESULT_SELECTED_PICS);
        assertEquals(8, result.size());
        assertEquals("dragged", files[1].getPath(), result.get(0));
        assertEquals(files[0].getPath(), result.get(1));
        assertEquals("edited in place", shadowOf(edit).getResultIntent().getStringExtra(PicEditActivity.PARAM_KEY_EDIT_RESULT), result.get(2));
        assertEquals(files[7].getPath(), result.get(7));
    }

    @Test
    public void picturesArePickedOnlyWithThePermissions() throws Exception {
        System.setProperty("p2w.stub.recMethod", "1");
        signIn("13300000005");
        // One answer per requested permission, in request order. The first round denies the second
        // permission.
        int[] denied = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_GRANTED};
        int[] granted = {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED};
        IndexActivity index = null;
        // The first launch gets the partly denied answers, and the second gets all granted.
        for (int[] answer : new int[][]{denied, granted}) {
            IndexActivity shown = launch(IndexActivity.class);
            waitFor(() -> shown.findViewById(R.id.tv_model_status).getVisibility() == View.GONE);
            click(shown.findViewById(R.id.btnSelAlbum));
            ShadowActivity.PermissionsRequest request = shadowOf(shown).getLastRequestedPermission();
            assertEquals(Manifest.permission.CAMERA, request.requestedPermissions[0]);
            shadowOf(shown).getNextStartedActivityForResult(); // the system's permission dialog
            // Delivers the answers by calling the activity's callback directly with the request's
            // code.
            shown.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, answer);
            shadowOf(Looper.getMainLooper()).idle();
            // Only in the denied round: a failure toast appears and no picker is started.
            if (index == null) {
                assertEquals(shown.getString(R.string.msg_request_permission_fail), ShadowToast.getTextOfLatestToast());
                assertNull(shadowOf(shown).getNextStartedActivityForResult());
            }
            index = shown;
        }
        // After all are granted, the album button starts PrehandlePicActivity.
        assertEquals(PrehandlePicActivity.class.getName(), shadowOf(index).getNextStartedActivityForResult().intent.getComponent().getClassName());
    }
}
