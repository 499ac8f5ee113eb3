/*
 * Binds a list of HistoryVO records to rows showing a thumbnail, text, timestamp, selection
 * checkbox and an operations icon, and runs a multi-select mode. The selection methods act only
 * while checkable is true; setCheckable switches the mode and toggles or clears the selection.
 * deleteSelect removes selected records from the same list object passed to the constructor, so
 * the owner sees the removal without any copy. Taps on a row's operations icon go to the
 * OperateListener, which has to be set before rows are tapped.
 */
package com.melderia.pic2word.adapter;

import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;
import com.melderia.pic2word.R;
import com.melderia.pic2word.domain.HistoryVO;
import com.melderia.pic2word.fragmemt.HistoryFragment;
import com.melderia.pic2word.utils.DateUtils;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * List adapter for history items. Selection is kept as a set of item ids rather than positions, so
 * it stays correct when items are removed. Every change is announced by sending
 * RESP_ITEM_SELECTED_CHANGE to the handler.
 */
public class HistorytemAdapter extends BaseAdapter {
    /**
     * The caller's list, read on every bind and shortened in place by deleteSelect.
     */
    private List<HistoryVO> data;
    private LayoutInflater layoutInflater;
    private Handler handler;
    private Set<String> selected = new HashSet<>();
    private boolean checkable;
    private OperateListener listener;

    public HistorytemAdapter(List<HistoryVO> data, LayoutInflater layoutInflater, Handler handler) {
        this.data = data;
        this.layoutInflater = layoutInflater;
        this.handler = handler;
    }
    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        // The row id is just the position, so it changes for a record when records before it are
        // removed.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        HistItemViewHolder holder;
        if(view == null){
            view = layoutInflater.inflate(R.layout.hist_list_item, null);
            holder = new HistItemViewHolder(view);
            // A recycled view keeps its holder in its tag, so the findViewById lookups run only
            // when a row is first inflated.
            view.setTag(holder);
        }else{
            holder = (HistItemViewHolder) view.getTag();
        }
        HistoryVO item = data.get(i);
        //显示图片的配置
        Picasso.with(layoutInflater.getContext()).load(new File(item.getPicPath())).resize(140, 200).centerCrop().into(holder.src);
        holder.text.setText(item.getText());
        holder.timestamp.setText(DateUtils.transTime2Str(item.getCreateTime()));
        if (checkable) {
            holder.checkbox.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the checkbox's space, so the row layout does not
            // shift when the mode changes.
            holder.checkbox.setVisibility(View.INVISIBLE);
        }
        // Checked state is recomputed from the id set on every bind, because a recycled row still
        // shows the state of whatever record it held before.
        holder.checkbox.setChecked(selected.contains(item.getId()));
        // Replaced on every bind so the listener captures the record this recycled row now shows.
        holder.ivOpt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                listener.operate(item, view);
            }
        });
        return view;
    }

    public void selectAll() {
        if (checkable) {
            for (HistoryVO item : data) {
                selected.add(item.getId());
            }
            onItemChanged();
        }
    }

    public void selectInvert() {
        if(checkable){
            for (HistoryVO item : data) {
                // remove returns false when the id was absent, so each id flips: with records a
                // and b and selection {a}, the result is {b}.
                if (!selected.remove(item.getId())) {
                    selected.add(item.getId());
                }
            }
            onItemChanged();
        }
    }

    /**
     * With true, enters selection mode and toggles the given record's id; with false, leaves it
     * and clears the whole selection, ignoring the record. Calling it with true while already
     * checkable toggles the record again.
     */
    public void setCheckable(boolean checkable, HistoryVO item) {
        if(checkable == true) {
            if(selected.contains(item.getId())) {
                selected.remove(item.getId());
            } else {
                selected.add(item.getId());
            }
        } else {
            selected.clear();
        }
        this.checkable = checkable;
        onItemChanged();
    }

    public boolean isCheckable() {
        return checkable;
    }

    /**
     * Does nothing outside selection mode, so taps then leave the selection unchanged.
     */
    public void toggleCheck(HistoryVO item) {
        if(isCheckable()) {
            if(selected.contains(item.getId())) {
                selected.remove(item.getId());
            } else {
                selected.add(item.getId());
            }
            onItemChanged();
        }
    }

    public void deleteSelect() {
        // Deletes only in selection mode with at least one id selected; the ids stay in the set
        // afterwards until clearSelected or setCheckable(false).
        if (isCheckable() && selected.size() > 0) {
            // for循环里本不应该修改元素，所以使用了迭代器Iterator
            Iterator<HistoryVO> iterator = data.iterator();
            while (iterator.hasNext()) {
                HistoryVO dataItem =  iterator.next();
                if (selected.contains(dataItem.getId())) {
                    iterator.remove();
                }
            }
            onItemChanged();
        }
    }

    private void onItemChanged() {
        // RESP_ITEM_SELECTED_CHANGE is the signal for the owner to refresh the list.
        handler.sendEmptyMessage(HistoryFragment.RESP_ITEM_SELECTED_CHANGE);
    }

    /**
     * Returns the live set, so changes made by the caller affect which rows show as checked.
     */
    public Set<String> getSelected() {
        return selected;
    }

    /**
     * Sends no change message, so this call alone does not redraw the list.
     */
    public void clearSelected() {
        selected.clear();
    }

    static class HistItemViewHolder {
        ImageView src;
        TextView text;
        TextView timestamp;
        CheckBox checkbox;
        ImageView ivOpt;
        HistItemViewHolder(View view){
            src = view.findViewById(R.id.src_pic);
            text = view.findViewById(R.id.result_text);
            timestamp = view.findViewById(R.id.tv_timestamp);
            checkbox = view.findViewById(R.id.selected_check_box);
            ivOpt = view.findViewById(R.id.operates);
        }
    }

    public void setListener(OperateListener listener) {
        this.listener = listener;
    }

    public interface OperateListener {
        void operate(HistoryVO historyVO, View v);
    }
}
