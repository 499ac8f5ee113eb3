/*
 * Lists stored recognition history from Realm newest first, ten rows per page, where pull-down
 * reloads from the start and pull-up appends the next page. A long press enters selection mode and
 * shows bottom buttons for cancel, select all and invert. The adapter is handed mHandler, whose
 * messages refresh the title bar's delete label and color. The title bar's right action confirms,
 * then removes the selected rows from the adapter and deletes their records from Realm
 * asynchronously. Each row's pop-up menu edits, copies, exports or shares its whole batch, joining
 * the records' text in batSort order.
 */
package com.melderia.pic2word.fragmemt;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.widget.PopupMenu;
import androidx.fragment.app.Fragment;

import com.hjq.bar.OnTitleBarListener;
import com.hjq.bar.TitleBar;
import com.melderia.pic2word.R;
import com.melderia.pic2word.activity.IndexActivity;
import com.melderia.pic2word.adapter.HistorytemAdapter;
import com.melderia.pic2word.domain.HistoryVO;
import com.melderia.pic2word.domain.RequestResultVO;
import com.melderia.pic2word.utils.DocxUtils;
import com.melderia.pic2word.utils.FileUtils;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import me.maxwin.view.XListView;

import org.apache.commons.collections4.CollectionUtils;

/**
 * Implementing the XListView listener routes pull-down to onRefresh and pull-up to onLoadMore.
 */
public class HistoryFragment extends Fragment implements XListView.IXListViewListener {

    /**
     * Inflated once and kept, so later onCreateView calls reuse the same view tree.
     */
    private View view;

    private HistorytemAdapter mAdapter;
    /**
     * Shared with the adapter; query changes it in place and then notifies the adapter.
     */
    private ArrayList<HistoryVO> items = new ArrayList<HistoryVO>();
    private XListView mListView;

    private LinearLayout bottomButtons;

    /**
     * Maximum number of rows added by one refresh or load-more.
     */
    private static int limit = 10;
    private Button btnCancelSelect;
    private Button btnSelectAll;
    private Button btnSelectInvert;

    private TitleBar titleBar;

    /**
     * Message code that mHandler answers by refreshing the title bar.
     */
    public final static int RESP_ITEM_SELECTED_CHANGE = 1;

    /**
     * Narrows the return type to IndexActivity, whose history, alert and request helpers this
     * fragment calls; any other host activity makes the cast throw.
     */
    @Override
    public IndexActivity getContext() {
        return (IndexActivity)this.getActivity();
    }

    /**
     * Created with no looper argument, it binds to the creating thread's looper, here the UI
     * thread, so onToggleItemsChanged may touch views.
     */
    private Handler mHandler = new Handler() {
        public void handleMessage(Message msg) {
            if(msg.what ==RESP_ITEM_SELECTED_CHANGE){
                onToggleItemsChanged();
            }
            super.handleMessage(msg);
        };
    };


    public interface EditRegHistListener {
        void editHist(String batchId);
    }


    /**
     * 历史记录的操作弹出菜单
     * @param vo
     * @param itemView
     */
    private void popOperateMenu(final HistoryVO vo, View itemView) {
        //创建弹出式菜单对象
        PopupMenu popup = new PopupMenu(getContext(), itemView);//第二个参数是绑定的那个view
        //获取菜单填充器
        MenuInflater inflater = popup.getMenuInflater();
        //填充菜单
        inflater.inflate(R.menu.hist_item_pop_menu, popup.getMenu());
        //绑定菜单项的点击事件
        popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {

                // Every action works on the whole batch of the pressed row, not only that record.
                int id = item.getItemId();
                switch (id){
                    case R.id.edit:
                        getContext().editHist(vo.getBatchId());
                        break;
                    case R.id.copyTxt:
                        copyText(vo.getBatchId());
                        break;
                    case R.id.exportTxt:
                        export(vo.getBatchId(), "txt");
                        break;
                    case R.id.shareTxt:
                        shareText(vo.getBatchId());
                        break;
                    default:
                        break;
                }
                // Returns false, leaving the menu click reported as not consumed.
                return false;
            }
        });
        //显示
        popup.show();
    }




    /**
     * Joins the batch's texts in batSort order and sends them as plain text through an ACTION_SEND
     * intent.
     */
    private void shareText(String batchId) {
        //先从数据库中提取出对应文字
        RealmResults<HistoryVO> results = getContext().getRealInstance().where(HistoryVO.class).equalTo("batchId", batchId).findAll().sort("batSort", Sort.ASCENDING);
        StringBuilder sb = new StringBuilder();
        for (HistoryVO vo:results){
            // Nothing is inserted between records, so any line breaks must already be inside each
            // record's text.
            sb.append(vo.getText());
        }
        String content = sb.toString();
        //分享功能
        Intent intent=new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        intent.setType("text/plain");
        startActivity(intent);
    }

    /**
     * 将该批次的照片转文字复制到剪切板
     * @param batchId
     */
    private void copyText(String batchId) {
        //先从数据库中提取出对应文字
        RealmResults<HistoryVO> results = getContext().getRealInstance().where(HistoryVO.class).equalTo("batchId", batchId).findAll().sort("batSort", Sort.ASCENDING);
        StringBuilder sb = new StringBuilder();
        for (HistoryVO vo:results){
            sb.append(vo.getText());
        }
        String content = sb.toString();
        //copy至剪切板
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        // The label only describes the clip; the copied content is the joined batch text.
        ClipData clip = ClipData.newPlainText("Label", content);
        clipboard.setPrimaryClip(clip);
        //pop alert
        getContext().alert(R.string.msg_copy_succ);
    }

    /**
     * 通过批次号进行导出
     * @param batchId
     */
    private RequestResultVO<String> expByBatch(String batchId, String expType) {
        //查找相关数据
        RealmResults<HistoryVO> results = getContext().getRealInstance().where(HistoryVO.class).equalTo("batchId", batchId).findAll().sort("batSort", Sort.ASCENDING);
        StringBuilder sb = new StringBuilder();
        for (HistoryVO vo:results){
            sb.append(vo.getText());
        }
        String content = sb.toString();
        //全部记录保存成文件
        String productFilePath = FileUtils.genFilePath("doc", expType);
        RequestResultVO<String> result;
        // Only "txt" and "docx" call DocxUtils; any other type returns a failed result carrying
        // the unsupported-format message.
        switch (expType){
            case "txt":
                result = DocxUtils.saveText2Txt(productFilePath, content);
                break;
            case "docx":
                result = DocxUtils.saveText2Docx(productFilePath, content);
                break;
            default:
                result = new RequestResultVO<String>(false, this.getString(R.string.msg_unsupport_format),null);
                break;
        }
        // On success the result's data is overwritten with the file path, which export then shows.
        if(result.isSucc()){
            result.setData(productFilePath);
        }
        return result;
    }


    /**
     * 导出
     */
    public void export(String batchId, String expType) {
        // Runs the whole export on the calling thread between startRequest and endRequest; within
        // this fragment it is only called with "txt".
        getContext().startRequest(getString(R.string.msg_exporting));
        RequestResultVO<String> result = this.expByBatch(batchId, expType);
        if(result.isSucc()){
            getContext().alert("{0}" + result.getData(), R.string.msg_exp_succ_pref);
        } else {
            getContext().alert("{0}" + result.getMsg() ,R.string.msg_exp_fail_pref);
        }
        getContext().endRequest();
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only the first call inflates; later calls reuse the view but still build a new adapter,
        // rebind every listener and reload the first page.
        if (view == null) {
            view = inflater.inflate(R.layout.frag_hist, container, false);
        }
        mListView = view.findViewById(R.id.xListView);
        mListView.setPullLoadEnable(true);
        // The adapter wraps the same items list and gets mHandler to report selection changes.
        mAdapter = new HistorytemAdapter(items, inflater, mHandler);
        mAdapter.setListener(new HistorytemAdapter.OperateListener() {
            @Override
            public void operate(HistoryVO vo, View view) {
                popOperateMenu(vo, view);
            }
        });
        mListView.setAdapter(mAdapter);
        mListView.setXListViewListener(this);
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // Looks the item up through parent's adapter, whose positions match the click
                // position even when the list has header rows.
                HistoryVO item = (HistoryVO) parent.getAdapter().getItem(position);
                mAdapter.toggleCheck(item);
            }

        });

        mListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
                // Already in selection mode: returns false, leaving the long press unconsumed.
                if (mAdapter.isCheckable()){
                    return false;
                } else {
                    //显示底下操作按钮
                    bottomButtons.setVisibility(View.VISIBLE);
                    //进入选择模式并选中当前项
                    HistoryVO item = (HistoryVO) parent.getAdapter().getItem(position);
                    // Enters selection mode with the pressed row as the first selected item;
                    // returning true consumes the press.
                    mAdapter.setCheckable(true, item);
                    return true;
                }
            }
        });

        // Assigned after the long-click listener is set, which is fine because that listener reads
        // it only when a press happens.
        bottomButtons = view.findViewById(R.id.bottom_button);
        btnCancelSelect = view.findViewById(R.id.operate_cancel);
        btnSelectAll = view.findViewById(R.id.operate_select);
        btnSelectInvert = view.findViewById(R.id.invert_select);

        // Cancel hides the bottom bar and leaves selection mode with no item passed.
        btnCancelSelect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //取消底下显示按钮
                bottomButtons.setVisibility(View.GONE);
                //退出选择模式
                mAdapter.setCheckable(false,null);
            }
        });
        btnSelectAll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.selectAll();
            }
        });
        btnSelectInvert.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mAdapter.selectInvert();
            }
        });


        //组件初始化
        titleBar = view.findViewById(R.id.layout_title);
        // The right title is the delete action; onToggleItemsChanged replaces this text with the
        // selected count.
        titleBar.setRightTitle("删除");
        titleBar.setOnTitleBarListener(new OnTitleBarListener() {
            @Override
            public void onLeftClick(View v) {
            }

            @Override
            public void onTitleClick(View v) {
            }

            @Override
            public void onRightClick(View v) {
                // Deletion is offered only in selection mode with at least one row selected;
                // otherwise the tap does nothing.
                if (mAdapter.isCheckable() && mAdapter.getSelected().size() > 0) {
                    new AlertDialog.Builder(getContext())
                            .setTitle("待确认")
                            .setMessage("是否确认删除这些记录？")
                            .setPositiveButton("是", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The rows leave the list first, then batchDelHist copies the
                                    // adapter's selection, so deleteSelect must keep the selection
                                    // intact or nothing is deleted from Realm.
                                    mAdapter.deleteSelect();
                                    batchDelHist();
                                }
                            })
                            .setNegativeButton("否", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            }

        });

        //载入第一页信息
        query(true);


        return view;
    }

    /**
     * 批量删除历史
     */
    private void batchDelHist() {
        // A copy of the adapter's set is read later on the transaction thread, so the ids are
        // copied into an array there.
        final Set<String> idlist = new HashSet<>(mAdapter.getSelected());
        // An empty selection returns before any transaction is queued.
        if(CollectionUtils.isEmpty(idlist)){
            return;
        }
        // execute runs on a Realm background thread with its own realm instance. The selection is
        // cleared here on the UI thread; the delete works from the copy.
        getContext().getRealInstance().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                // Realm's in() takes an array, so the copied set is converted here; ids with no
                // matching record are simply not deleted.
                String[] array = new String[idlist.size()];
                idlist.toArray(array);
                 realm.where(HistoryVO.class).and().in("id", array).findAll().deleteAllFromRealm();
            }
        });
        // Runs as soon as the transaction is queued, before it commits.
        mAdapter.clearSelected();
    }


    /**
     * Stops both the refresh and load-more indicators after every query, whichever started it, and
     * stamps the refresh time label.
     */
    private void onLoad() {
        mListView.stopRefresh();
        mListView.stopLoadMore();
        mListView.setRefreshTime(getString(R.string.lbl_just));
    }

    /**
     * Index of the first row the latest query added; set to items.size() on load-more and to zero
     * on reload.
     */
    private int offset = 0;

    /**
     * Re-reads all history newest first and appends rows [offset, offset + limit). A load-more
     * starts after the rows shown, so the third load with limit 10 has offset 20 and adds rows 20
     * to 29, and rows deleted from the list are not skipped. Past the end it adds nothing. Because
     * the full result is re-read each time, rows added between loads shift the pages.
     */
    private void query(boolean reload){
        RealmResults<HistoryVO> all = getContext().getRealInstance().where(HistoryVO.class).findAll().sort("createTime", Sort.DESCENDING);
        List<HistoryVO> addlist = new ArrayList<>();
        if(reload){
            offset = 0;
        } else {
            offset = items.size();
        }
        for (int i=offset;i<offset+limit && i<all.size();i++){
            addlist.add(all.get(i));
        }
        // The list is cleared only after the page has been read, so a reload swaps the contents
        // before the single notify.
        if (reload){
            items.clear();
        }
        items.addAll(addlist);
        mAdapter.notifyDataSetChanged();
        onLoad();
    }

    /**
     * xlist下拉刷新
     */
    @Override
    public void onRefresh() {
        query(true);
    }

    /**
     * xlist上拉加载更多
     */
    @Override
    public void onLoadMore() {
        query(false);
    }

    /**
     * 监测到历史记录选择数目变化时处理标题栏
     */
    public void onToggleItemsChanged(){
        // Reads the adapter's current selection count, so with 3 selected the label becomes
        // 删除（3）项, and at 0 it returns to the plain label.
        int selectNum = mAdapter.getSelected().size();
        if (selectNum> 0 ){
            titleBar.setRightTitle("删除（" + selectNum + "）项");
            // Colors are ARGB ints: opaque red while rows are selected, opaque grey otherwise.
            titleBar.setRightColor(0xffe74c3c);
        }else {
            titleBar.setRightTitle("删除");
            titleBar.setRightColor(0xffa4a4a4);
        }
        // Redraws the rows so their check marks match the new selection.
        mAdapter.notifyDataSetChanged();
    }



}
