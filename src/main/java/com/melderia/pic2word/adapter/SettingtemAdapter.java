/*
 * Feeds a list of setting entries to a ListView, one row per SettingConfVO showing its icon
 * resource and name. The constructor keeps the given list itself, not a copy, so changes the owner
 * makes to that list appear in later getView calls.
 */
package com.melderia.pic2word.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.melderia.pic2word.R;
import com.melderia.pic2word.domain.SettingConfVO;

import java.util.List;

/**
 * 设置项列表：一行一个图标和名称
 */
public class SettingtemAdapter extends BaseAdapter {
    private List<SettingConfVO> data;
    private LayoutInflater layoutInflater;

    public SettingtemAdapter(List<SettingConfVO> data, Context context) {
        this.data = data;
        this.layoutInflater = LayoutInflater.from(context);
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
        // The position doubles as the id, so ids change when the list changes.
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A recycled row is reused and only its icon and text are overwritten; a new row is
        // inflated without being attached to the parent, as an AdapterView requires.
        if (view == null) {
            view = layoutInflater.inflate(R.layout.setting_item, viewGroup, false);
        }
        SettingConfVO item = data.get(i);
        ((ImageView) view.findViewById(R.id.setting_icon)).setImageResource(item.getIcon());
        ((TextView) view.findViewById(R.id.setting_name)).setText(item.getName());
        return view;
    }
}
