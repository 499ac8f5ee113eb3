package com.alnorio.widget.loading.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

/**
 * Stand-in for the loading dialog: a spinner with a message that the user can't dismiss; the
 * static cancel() closes the one shown.
 */
public class LoadingDialog {
    private static Dialog shown;

    private final Dialog dialog;
    private final TextView message;

    private LoadingDialog(Context context) {
        LinearLayout layout = new LinearLayout(context);
        layout.setGravity(Gravity.CENTER_VERTICAL);
        int padding = (int) (20 * context.getResources().getDisplayMetrics().density);
        layout.setPadding(padding, padding, padding, padding);
        layout.addView(new ProgressBar(context));
        message = new TextView(context);
        message.setText("加载中…");
        message.setPadding(padding, 0, 0, 0);
        layout.addView(message);
        dialog = new Dialog(context);
        dialog.setContentView(layout);
        dialog.setCancelable(false);
    }

    public static LoadingDialog make(Context context) {
        return new LoadingDialog(context);
    }

    public LoadingDialog setMessage(String text) {
        message.setText(text);
        return this;
    }

    public void show() {
        cancel();
        shown = dialog;
        dialog.show();
    }

    public static void cancel() {
        if (shown != null) {
            shown.dismiss();
            shown = null;
        }
    }
}
