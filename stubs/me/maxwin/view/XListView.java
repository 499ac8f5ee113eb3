package me.maxwin.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.widget.ListView;
import android.widget.TextView;

/**
 * Stand-in for XListView: a ListView with a header that refreshes when the list is pulled down at
 * its top, and a footer that loads more when it is tapped or the list is pulled up at its end.
 * Both call the listener; stopRefresh and stopLoadMore end them.
 */
public class XListView extends ListView {

    public interface IXListViewListener {
        void onRefresh();

        void onLoadMore();
    }

    private final TextView header;
    private final TextView footer;
    private IXListViewListener listener;
    private boolean pullLoadEnable;
    private boolean refreshing;
    private boolean loading;
    private String refreshTime = "";
    private float downY;
    private final float pullDistance;

    public XListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        pullDistance = 60 * getResources().getDisplayMetrics().density;
        header = newBarText(context);
        footer = newBarText(context);
        footer.setOnClickListener(v -> startLoadMore());
        addHeaderView(header, null, false);
        stopRefresh();
        stopLoadMore();
    }

    private TextView newBarText(Context context) {
        TextView view = new TextView(context);
        view.setGravity(Gravity.CENTER);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        view.setPadding(padding, padding, padding, padding);
        return view;
    }

    public void setXListViewListener(IXListViewListener listener) {
        this.listener = listener;
    }

    public void setPullLoadEnable(boolean enable) {
        if (enable && !pullLoadEnable) {
            addFooterView(footer, null, false);
        } else if (!enable && pullLoadEnable) {
            removeFooterView(footer);
        }
        pullLoadEnable = enable;
    }

    public void stopRefresh() {
        refreshing = false;
        header.setText(refreshTime.isEmpty() ? "下拉刷新" : "下拉刷新（最近更新：" + refreshTime + "）");
    }

    public void stopLoadMore() {
        loading = false;
        footer.setText("查看更多");
    }

    public void setRefreshTime(String time) {
        refreshTime = time;
        if (!refreshing) {
            stopRefresh();
        }
    }

    private void startRefresh() {
        if (!refreshing && listener != null) {
            refreshing = true;
            header.setText("正在刷新…");
            listener.onRefresh();
        }
    }

    private void startLoadMore() {
        if (pullLoadEnable && !loading && listener != null) {
            loading = true;
            footer.setText("正在加载…");
            listener.onLoadMore();
        }
    }

    /**
     * XListView's header grows with the finger and refreshes only when pulled past its height;
     * here a fixed header stays shown, and only the 60dp move between finger down and up decides.
     */
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            downY = ev.getY();
        } else if (ev.getAction() == MotionEvent.ACTION_UP) {
            float dy = ev.getY() - downY;
            if (dy > pullDistance && getFirstVisiblePosition() == 0) {
                startRefresh();
            } else if (-dy > pullDistance && getLastVisiblePosition() == getCount() - 1) {
                startLoadMore();
            }
        }
        return super.onTouchEvent(ev);
    }
}
