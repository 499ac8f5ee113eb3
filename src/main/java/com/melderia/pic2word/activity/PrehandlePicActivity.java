/*
 * Holds an ordered list of up to nine image paths shown in a three-column grid. The user fills it
 * from the Matisse picker, reorders it by long-press drag, prunes it after a confirm dialog and
 * edits one entry at a time in PicEditActivity. An edited image replaces its entry through the
 * index kept in currCropIdx when the editor returns. The title bar's right button shows the count
 * out of nine, is refreshed after each add and delete, and returns the list under
 * EXTRA_RESULT_SELECTED_PICS.
 */
package com.melderia.pic2word.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.melderia.pic2word.R;
import com.melderia.pic2word.adapter.PrehandlerPicAdapter;
import com.melderia.pic2word.utils.AppConst;
import com.melderia.pic2word.view.DividerGridItemDecoration;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.PicassoEngine;
import com.zhihu.matisse.filter.MaxSizeFilter;
import com.zhihu.matisse.internal.entity.CaptureStrategy;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;

/**
 * 图片预处理页面，对图片进行预览，裁剪
 */
public class PrehandlePicActivity extends BaseActivity {

    public static final int MAX_UPLOAD_PIC=9;

    public static final String EXTRA_RESULT_SELECTED_PICS = "extra_result_selected_path";

    /**
     * Index of the entry open in PicEditActivity, or -1 when no edit is pending.
     */
    private int currCropIdx=-1;

    /**
     * Returns 0 when the list is null or empty, else its size.
     */
    public int getSelectedNum(){
        if(fileList!=null&&fileList.size()>0){
            return fileList.size();
        }
        return 0;
    }



    public static final int REQUEST_CROP_SHARP = 3;
    /**
     * 01 is an octal literal, equal to 1.
     */
    public static final int REQUEST_LOAD_IMAGE = 01;

    ArrayList<String> fileList = new ArrayList<>();
    RecyclerView rvPic;
    PrehandlerPicAdapter adapter = null;
    Button btnAdd;
    private GridLayoutManager mGridLayoutManager;
    private TitleBar titleBar;

    /**
     * Appends the picker's paths in their returned order, then updates the title count and redraws
     * the whole grid.
     */
    private void addFile2Selected(List<String> files) {
        fileList.addAll(files);
        setTopRightButton();
        adapter.notifyDataSetChanged();
    }

    private void selectByMatisse(){

        // Allows only the slots left, for example 3 when 6 are chosen; the add button stops calls
        // at nine, so this is at least 1. Photos can also be taken, with the file provider
        // authority from AppConst, and results return to onActivityResult as REQUEST_LOAD_IMAGE.
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .countable(true)
                .addFilter(new MaxSizeFilter(15, 4 * 1024, 4 * 1024 * 1024))
                .maxSelectable(MAX_UPLOAD_PIC - getSelectedNum())
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new PicassoEngine())
                .showPreview(true)
                .capture(true)
                .captureStrategy(new CaptureStrategy(true, AppConst.APP_FILE_PROVIDER_KEY))
                .forResult(REQUEST_LOAD_IMAGE);
    }


    private void showConfDelPicDialog(final int position) {

        AlertDialog.Builder builder = new AlertDialog.Builder(PrehandlePicActivity.this);
        builder.setTitle("提示");
        builder.setMessage("是否确认删除？");
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The removal itself is done by the adapter; the title is refreshed afterwards so
                // its count follows the change.
                adapter.onDelSucc(position);
                setTopRightButton();
            }
        });
        builder.setNegativeButton("取消", null);
        builder.show();
    }

    private void initAdapter() {
        adapter = new PrehandlerPicAdapter(this,  fileList,MAX_UPLOAD_PIC);
        rvPic.setAdapter(adapter);
        mGridLayoutManager = new GridLayoutManager(this, 3);
        rvPic.setLayoutManager(mGridLayoutManager);
        rvPic.addItemDecoration(new DividerGridItemDecoration(this));

        // Long press starts a drag in any of the four directions; swipe flags are 0, so onSwiped
        // has nothing to handle.
        ItemTouchHelper.Callback callback=new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                int dragFlags= ItemTouchHelper.DOWN| ItemTouchHelper.UP| ItemTouchHelper.LEFT| ItemTouchHelper.RIGHT;
                return makeMovementFlags(dragFlags,0);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Moves one step at a time with adjacent swaps so the others shift instead of
                // trading places: moving from 0 to 2 turns A,B,C into B,A,C and then B,C,A, which
                // matches notifyItemMoved.
                int from=viewHolder.getAdapterPosition();
                int to=target.getAdapterPosition();
                if(from<to){
                    for(int i=from;i<to;i++){
                        Collections.swap(fileList,i,i+1);
                    }
                }else{
                    for(int i=from;i>to;i--){
                        Collections.swap(fileList,i,i-1);
                    }
                }
                adapter.notifyItemMoved(from,to);
                return true;
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {

            }

            @Override
            public void onSelectedChanged(@Nullable RecyclerView.ViewHolder viewHolder, int actionState) {
                // Vibrates for 70 ms when a drag begins; the call that ends the drag comes with
                // the idle state and does nothing here.
                if(actionState!=ItemTouchHelper.ACTION_STATE_IDLE){
                    Vibrator vib = (Vibrator)getSystemService(VIBRATOR_SERVICE);
                    vib.vibrate(70);
                }

                super.onSelectedChanged(viewHolder, actionState);
            }

            @Override
            public void clearView(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                super.clearView(recyclerView, viewHolder);
                // Rebinds every item once the drag is released, so each cell is redrawn for its
                // final position.
                adapter.notifyDataSetChanged();
            }

            @Override
            public boolean isLongPressDragEnabled() {
                return true;
            }
        };

        new ItemTouchHelper(callback).attachToRecyclerView(rvPic);


        adapter.setListener(new PrehandlerPicAdapter.PrehandleListener() {
            @Override
            public void del(View view, int position) {
                showConfDelPicDialog(position);
            }

            @Override
            public void crop(View view, int position) {
                // Remembers which entry is being edited, since the result brings back only the new
                // path; the "SRC_EDIT_PIC_PATH" key must match the one PicEditActivity reads.
                String path=fileList.get(position);
                setCurrCropIdx(position);
                Intent intent=new Intent();
                intent.setClass(getContext(), PicEditActivity.class);
                intent.putExtra("SRC_EDIT_PIC_PATH",path);
                startActivityForResult(intent,REQUEST_CROP_SHARP);
            }
        });

    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_prehandle_pic);
        rvPic = findViewById(R.id.rvPic);
        titleBar=findViewById(R.id.title_bar);
        // Uses only the list size and titleBar, so it can run before initAdapter, but only after
        // titleBar is found.
        setTopRightButton();

        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {

            }

            @Override
            public void onTitleClick(View v) {

            }

            @Override
            public void onRightClick(View v) {
                // Confirming with no pictures only shows a message; otherwise the whole ordered
                // list goes back to the caller.
                if(fileList==null||fileList.size()<=0){
                    alert(R.string.msg_no_select_pic);
                    return;
                }

                Intent intent=new Intent();
                intent.putStringArrayListExtra(EXTRA_RESULT_SELECTED_PICS, fileList);
                setResult(RESULT_OK,intent);
                finish();
            }


        });

        btnAdd=findViewById(R.id.btn_Add);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(fileList.size()>=MAX_UPLOAD_PIC){
                    Toast.makeText(PrehandlePicActivity.this, "一次最多上传"+MAX_UPLOAD_PIC+"张图片！",
                            Toast.LENGTH_SHORT).show();
                    return;
                }else {
                    selectByMatisse();

                }
            }
        });

        initAdapter();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            // The edited path replaces the entry at currCropIdx, which is then reset to -1; with
            // no pending index the path is dropped.
            if(requestCode==REQUEST_CROP_SHARP){
                String path=data.getStringExtra(PicEditActivity.PARAM_KEY_EDIT_RESULT);
                if(getCurrCropIdx()>=0){//刷新文件列表
                    fileList.set(getCurrCropIdx(),path);
                    adapter.notifyItemChanged(getCurrCropIdx());
                    setCurrCropIdx(-1);
                }
            }
            // Matisse.obtainPathResult yields the picked paths; an empty result leaves the list
            // untouched.
            if (requestCode == REQUEST_LOAD_IMAGE && data != null) {
                List<String> files = Matisse.obtainPathResult(data);
                if (CollectionUtils.isNotEmpty(files)) {
                    addFile2Selected(files);
                }
            }
        }
    }

    /**
     * 设置右上角按钮文字
     */
    private void setTopRightButton() {
        // With none selected the plain confirm label shows in one color; otherwise the label gains
        // the count, such as （4/9） for four pictures, in another color.
        int selectNum=getSelectedNum();
        if (selectNum<= 0) {
            titleBar.setRightColor(0xffa4a4a4);

            titleBar.setRightTitle(R.string.lbl_confirm);
        } else {
            titleBar.setRightColor(0xffe74c3c);
            titleBar.setRightTitle(getString(R.string.lbl_confirm)+"（"+selectNum + "/" + MAX_UPLOAD_PIC+"）");
        }
    }

    public int getCurrCropIdx() {
        return currCropIdx;
    }

    public void setCurrCropIdx(int currCropIdx) {
        this.currCropIdx = currCropIdx;
    }

    /**
     * Gives the inner listeners the activity, where this would refer to the listener.
     */
    public PrehandlePicActivity getContext(){
        return this;
    }

    @Override
    public void onPointerCaptureChanged(boolean hasCapture) {

    }
}
