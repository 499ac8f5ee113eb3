/*
 * Loads the image whose path arrives in the SRC_EDIT_PIC_PATH extra, lets the user crop, rotate
 * and raise contrast, and returns the edited image as a new JPEG path. Every button except cancel
 * posts a message keyed by a REQ_KEY constant, and the handler runs the matching step on the main
 * thread. Each step replaces the bitmap field and reloads it into the crop view, so edits build on
 * one another.
 */
package com.melderia.pic2word.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;

import com.melderia.pic2word.R;
import com.melderia.pic2word.utils.FileUtils;
import com.melderia.pic2word.utils.ImageUtils;

import me.pqpo.smartcropperlib.view.CropImageView;

public class PicEditActivity extends BaseActivity implements View.OnClickListener{
    public static final String PARAM_KEY_EDIT_RESULT="PIC_EDIT_RESULT_PATH";
    public static final int REQ_KEY_CONFIRM_EDIT = 5;
    public static final int REQ_KEY_CONTRAST_PIC = 4;
    public static final int REQ_KEY_CROP_PIC = 2;
    public static final int REQ_KEY_FULL_CROP = 6;
    public static final int REQ_KEY_LOAD_ORIGIN_PIC = 1;
    public static final int REQ_KEY_ROTATE_PIC = 3;

    private CropImageView imageView;
    private Bitmap bitmap;

    private Handler handler;
    private String srcPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pic_edit);
        // Must exist before sendMessage is first called at the end of onCreate.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                switch (msg.what){
                    case REQ_KEY_LOAD_ORIGIN_PIC:
                        loadPic();
                        break;
                    case REQ_KEY_CROP_PIC:
                        crop();
                        break;
                    case REQ_KEY_ROTATE_PIC:
                        rotate();
                        break;
                    case REQ_KEY_CONTRAST_PIC:
                        sharp();
                        break;
                    case REQ_KEY_CONFIRM_EDIT:
                        confirm();
                        break;
                    case REQ_KEY_FULL_CROP:
                        fullCrop();
                        break;
                    default:break;
                }
            }
        };

        srcPath=getIntent().getStringExtra("SRC_EDIT_PIC_PATH");

        imageView = findViewById(R.id.iv_source);
        findViewById(R.id.bt_cancel).setOnClickListener(this);
        findViewById(R.id.bt_crop).setOnClickListener(this);
        findViewById(R.id.bt_rotate).setOnClickListener(this);
        findViewById(R.id.bt_sharp).setOnClickListener(this);
        findViewById(R.id.bt_confirm).setOnClickListener(this);
        findViewById(R.id.bt_full).setOnClickListener(this);


        // Posted rather than called, so the decode runs on a later pass of the main loop after
        // onCreate returns.
        sendMessage(REQ_KEY_LOAD_ORIGIN_PIC);
    }

    private void sendMessage(int reqKey){
        Message message=Message.obtain();
        message.what=reqKey;
        handler.sendMessage(message);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void loadPic(){
        bitmap= BitmapFactory.decodeFile(srcPath);
        imageView.setImageToCrop(bitmap);
    }

    /**
     * Replaces the bitmap with the area inside the crop frame, so a later rotate or confirm works
     * on the cropped image.
     */
    public void crop() {
        bitmap = imageView.crop();
        imageView.setImageToCrop(bitmap);
    }

    /**
     * Writes the current bitmap to a fresh tmp .jpg path between startRequest and endRequest on
     * the main thread, then returns that path under PARAM_KEY_EDIT_RESULT with RESULT_OK.
     */
    public void confirm(){
        startRequest();
        String path = FileUtils.genFilePath("tmp", "jpg");
        ImageUtils.bitmap2file(path, bitmap);
        endRequest();

        Intent intent=new Intent();
        intent.putExtra(PARAM_KEY_EDIT_RESULT,path);
        setResult(RESULT_OK,intent);
        finish();
    }

    /**
     * Changes only the crop frame in the view; the bitmap stays as it is until crop runs.
     */
    public void fullCrop(){
        imageView.setFullImgCrop();
    }

    public void rotate() {
        // Passes 90 as the angle on each press, working on the result of earlier edits.
        bitmap = ImageUtils.rotate(bitmap, 90);
        imageView.setImageToCrop(bitmap);
    }

    public void sharp() {
        bitmap = ImageUtils.contrast1(bitmap);
        imageView.setImageToCrop(bitmap);
    }

    /**
     * Finishes without setResult, so the caller receives RESULT_CANCELED and keeps its original
     * path.
     */
    public void cancel(){
        finish();
    }



    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.bt_cancel:
                cancel();
                break;
            case R.id.bt_crop:
                sendMessage(REQ_KEY_CROP_PIC);
                break;
            case R.id.bt_rotate:
                sendMessage(REQ_KEY_ROTATE_PIC);
                break;
            case R.id.bt_sharp:
                sendMessage(REQ_KEY_CONTRAST_PIC);
                break;
            case R.id.bt_confirm:
                sendMessage(REQ_KEY_CONFIRM_EDIT);
                break;
            case R.id.bt_full:
                sendMessage(REQ_KEY_FULL_CROP);
            default:break;
        }
    }
}
