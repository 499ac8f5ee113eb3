/*
 * Shows the chosen picture files in a RecyclerView as 100x100 thumbnails, each with a delete icon.
 * A tap on a thumbnail goes to the listener's crop. A tap on the delete icon goes to its del, or,
 * when no listener is set, removes the file at once through onDelSucc. The positions handed to the
 * listener are those captured at bind time, which onDelSucc keeps current by rebinding the rows
 * from the removed one onward.
 */
package com.melderia.pic2word.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.squareup.picasso.Picasso;
import com.melderia.pic2word.R;
import com.melderia.pic2word.activity.PrehandlePicActivity;

import java.io.File;
import java.util.List;

/**
 * 文件处理功能 - 已选定文件列表
 */
public class PrehandlerPicAdapter extends RecyclerView.Adapter<PrehandlerPicAdapter.MyViewHolder> {

    // 文件处理页面
    private PrehandlePicActivity context;
    /**
     * Holds the last inflated row; each call to onCreateViewHolder overwrites it.
     */
    View view;

    /**
     * The caller's list, edited in place by onDelSucc.
     */
    List<String> fileList = null;
    PrehandleListener listener;

    /**
     * Defaults to the cap of 9 and is replaced by the constructor argument.
     */
    int picNum = PrehandlePicActivity.MAX_UPLOAD_PIC;

    public PrehandlerPicAdapter(PrehandlePicActivity context, List<String> fileList, int picNum) {
        this.context = context;
        this.fileList = fileList;
        this.picNum = picNum;
    }

    public void setListener(PrehandleListener listener) {
        this.listener = listener;
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {

        view = LayoutInflater.from(context).inflate(R.layout.prehandler_pic_item, parent, false);

        return new MyViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final MyViewHolder holder, final int position) {
        // Picasso decodes the file scaled and centre-cropped to 100x100 before showing it.
        Picasso.with(context).load(new File(fileList.get(position))).resize(100, 100).centerCrop().into(holder.ivPic);
        holder.ivDel.setVisibility(View.VISIBLE);

        holder.ivDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Without a listener, deletion is local and immediate; with one, the listener
                // decides and the list is left as it is here.
                if(listener != null) {
                    listener.del(view, position);
                } else {
                    onDelSucc(position);
                }
            }
        });

        holder.ivPic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.crop(view, position);
            }
        });
    }

    /**
     * Notifies the range from position onward so later rows rebind and their click listeners
     * capture the shifted positions: deleting position 0 of three files makes the former rows 1
     * and 2 rebind as 0 and 1.
     */
    public void onDelSucc(int position) {
        fileList.remove(position);
        notifyItemRemoved(position);
        notifyItemRangeChanged(position, getItemCount());
    }

    @Override
    public int getItemCount() {
        return fileList.size();
    }

    /**
     * 定义我们内部的ViewHolder
     */
    static class MyViewHolder extends RecyclerView.ViewHolder {

        ImageView ivPic;
        ImageView ivDel;

        MyViewHolder(View view) {
            super(view);
            ivPic = view.findViewById(R.id.ivPic);
            ivDel = view.findViewById(R.id.ivDel);
        }
    }

    public interface PrehandleListener {
        void crop(View view, int position);
        void del(View view, int position);
    }


}
