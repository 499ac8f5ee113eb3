package com.hjq.bar;

import android.view.View;

/**
 * Stand-in for TitleBar's listener: a click on the left, the title or the right text.
 */
public interface OnTitleBarListener {
    void onLeftClick(View v);

    void onTitleClick(View v);

    void onRightClick(View v);
}
