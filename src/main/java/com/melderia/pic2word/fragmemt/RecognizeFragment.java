/*
 * Lets the user pick pictures, turns each into a text card and exports, shares, copies or stores
 * the cards. In onCreateView the server is asked which recognition method to use, and the
 * selection buttons do nothing until that reply sets recMethod. Multi-picture selection returns
 * straight from PrehandlePicActivity, while a single picture goes through PicEditActivity first;
 * both end in recognizeText, which may ask whether to merge and then starts one RecognizeTask per
 * file. Each task recognizes on the device with Predictor, which a worker HandlerThread loads, or
 * by posting the image to the server, and fills its own slot of textList, the list the
 * RecyclerView adapter shows. The merge flag and the edit batch id, set before recognition or by
 * edit, decide how exportDoc builds files and how batchSaveHist groups the Realm history records.
 */
package com.melderia.pic2word.fragmemt;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.reflect.TypeToken;
import com.melderia.pic2word.R;
import com.melderia.pic2word.activity.IndexActivity;
import com.melderia.pic2word.activity.PicEditActivity;
import com.melderia.pic2word.activity.PrehandlePicActivity;
import com.melderia.pic2word.adapter.TextResultRecyclerAdapter;
import com.melderia.pic2word.domain.HistoryVO;
import com.melderia.pic2word.domain.RequestResultVO;
import com.melderia.pic2word.domain.TextCardVO;
import com.melderia.pic2word.domain.TransParamVO;
import com.melderia.pic2word.domain.TransResultVO;
import com.melderia.pic2word.utils.AppConst;
import com.melderia.pic2word.utils.CacheUtils;
import com.melderia.pic2word.utils.DocxUtils;
import com.melderia.pic2word.utils.FileUtils;
import com.melderia.pic2word.utils.JsonUtils;
import com.melderia.pic2word.utils.OcrUtils;
import com.melderia.pic2word.utils.OkHttpUtils;
import com.melderia.pic2word.utils.Predictor;
import com.melderia.pic2word.utils.StringUtils;
import com.zhihu.matisse.Matisse;
import com.zhihu.matisse.MimeType;
import com.zhihu.matisse.engine.impl.PicassoEngine;
import com.zhihu.matisse.filter.MaxSizeFilter;
import com.zhihu.matisse.internal.entity.CaptureStrategy;
import com.zhihu.matisse.listener.OnSelectedListener;

import io.realm.Realm;
import io.realm.RealmResults;
import io.realm.Sort;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 识别处理器
 */
public class RecognizeFragment extends Fragment implements TextResultRecyclerAdapter.WriteTextListener {

    static Logger log = LoggerFactory.getLogger(RecognizeFragment.class);

    /**
     * Deferred action for requestPermission, which runs it at once only when all three permissions
     * are already held; after a permission dialog the callback is not kept, and
     * onRequestPermissionsResult picks the picker again from the request code.
     */
    public interface IPmsGrantedCallback {
        void execute();
    }
    /**
     * Set from the merge dialog answer in startRecogonize and forced to true by edit; exportDoc
     * reads it to write one file or one file per card, and batchSaveHist reads it to share a batch
     * id or not.
     */
    protected boolean mergeflag = false; // 是否将多张图合并
    /**
     * When set, batchSaveHist updates the records of this batch instead of creating new ones, and
     * onResume reloads the batch; startRecogonize resets it to null so a fresh recognition is
     * stored as new history.
     */
    private String editBatchId; //当前编辑的批次ID（历史编辑）
    /**
     * Parsed from the server reply in onQryRecMtdSucc; REC_METHOD_LOCAL means on-device
     * recognition with the Predictor, and any other value sends each picture to the server.
     */
    private int recMethod = -1; // 识别方式 -1：未检要求后台识别与本地识别
    private View view; // 当前屏幕
    protected TextView tvStatus; // 模型加载情况
    private RecyclerView recyclerView; // 结果展示
    private Button btnSelAlbum; // 多选相册
    private Button btnSelSingle; // 单选相册
    private Button btnExp; // 导出文本
    /**
     * Paths of the pictures being recognized, where position i becomes card i of textList.
     */
    protected String[] fileList = null; // 选择的文件列表
    /**
     * Request codes for startActivityForResult, told apart in onActivityResult.
     */
    public final static int REQUEST_SELECT_MULTI_IMAGE = 1;
    public final static int REQUEST_SELECT_SINGLE_IMAGE = 2;
    public final static int REQUEST_CROP_SHARP = 3;
    /**
     * Compared only with recMethod, so sharing the value 3 with REQUEST_CROP_SHARP causes no
     * clash.
     */
    public final static int REC_METHOD_LOCAL = 3;
    /**
     * Passed to requestPermissions so onRequestPermissionsResult knows which picker to open after
     * the grant.
     */
    public final static int REQ_PMS_SEL_MULTI_PIC = 1;
    public final static int REQ_PMS_SEL_SINGLE_PIC = 2;
    /**
     * Message what for replies delivered to handler.
     */
    public final static int REQ_KEY_QRY_REC_MTD = 1;
    public final static int REQ_KEY_API_TRANS = 2;
    /**
     * Message what codes between the main-thread receiver and the worker-thread sender that loads
     * the model.
     */
    public final static int REQUEST_LOAD_MODEL = 0;
    public static final int RESPONSE_LOAD_MODEL_SUCCESSED = 0;
    public static final int RESPONSE_LOAD_MODEL_FAILED = 1;
    /**
     * Backing list of recyclerAdapter: startRecogonize fills it with empty cards, each
     * RecognizeTask replaces one slot, edit fills it from history, and write changes cards in
     * place.
     */
    private List<TextCardVO> textList = new ArrayList<>();
    /**
     * The fragment is passed as WriteTextListener, so text edited in a card comes back through
     * write with the card index.
     */
    private TextResultRecyclerAdapter recyclerAdapter = new TextResultRecyclerAdapter(textList, this);

    /**
     * 图片选择与编辑结果处理
     * @param requestCode
     * @param resultCode
     * @param intent
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled pickers or editors fall through here and leave the current cards unchanged.
        if (resultCode == Activity.RESULT_OK) {
            if(requestCode == REQUEST_SELECT_MULTI_IMAGE && intent!=null){
                List<String> pathList = intent.getStringArrayListExtra(PrehandlePicActivity.EXTRA_RESULT_SELECTED_PICS);
                // Null and empty lists both stop here, so no recognition and no merge question
                // follow.
                if(!CollectionUtils.isNotEmpty(pathList)){
                    log.info("选择多张图片，张数：0");
                    return;
                }
                int size = pathList.size();
                log.info("选择多张图片，张数：" + size);
                // Copied to an array because recognizeText and RecognizeTask work on String
                // arrays.
                String[] fileList = new String[size];
                pathList.toArray(fileList);
                recognizeText(fileList);
            }else if(requestCode == REQUEST_SELECT_SINGLE_IMAGE){
                // A single picture is not recognized yet: onSelectSingleSucc first opens the
                // editor, whose result returns as REQUEST_CROP_SHARP.
                List<String> pathList = Matisse.obtainPathResult(intent);
                log.info("选择单张图片");
                onSelectSingleSucc(pathList);
            }else if(requestCode == REQUEST_CROP_SHARP){
                String filePath = intent.getStringExtra(PicEditActivity.PARAM_KEY_EDIT_RESULT);
                // With one path, recognizeText skips the merge question and recognizes unmerged.
                String[] fileList = {filePath};
                recognizeText(fileList); // 识别文字
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // 存在编辑中的历史批次则展示
        String editBatchId = getEditBatchId();
        if(!StringUtils.isEmpty(editBatchId)){
            edit(editBatchId);
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // 添加布局
        if(view == null){
            view = inflater.inflate(R.layout.frag_recognize, container, false);
        }
        tvStatus = view.findViewById(R.id.tv_model_status);
        btnSelAlbum = view.findViewById(R.id.btnSelAlbum);
        btnSelSingle = view.findViewById(R.id.btnSelSingle);
        btnExp = view.findViewById(R.id.btnExp);
        // 点击选择多张图片事件
        btnSelAlbum.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Until the recognition method reply arrives, taps are ignored, because
                // startRecogonize would return without recognizing.
                if(recMethod == -1){
                    return; // 等待是否后台识别返回
                }
                // 请求权限
                requestPermission(new IPmsGrantedCallback() {
                    @Override
                    public void execute() {
                        // 跳转图片选择
                        selectMultiAlbum();

                    }
                },REQ_PMS_SEL_MULTI_PIC);

            }
        });
        btnSelSingle.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(recMethod == -1){
                    return; // 等待是否后台识别返回
                }
                // 请求权限
                requestPermission(new IPmsGrantedCallback() {
                    @Override
                    public void execute() {
                        // 跳转图片选择
                        selectSingleAlbum();

                    }
                },REQ_PMS_SEL_SINGLE_PIC);




            }
        });
        btnExp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Nothing to export before any recognition or history load, so an alert is shown
                // instead of the popup.
                if(CollectionUtils.isEmpty(textList)){
                    getContext().alert(R.string.msg_has_not_reg);
                    return;
                }
                // 显示弹框让用户选择
                showPopExpMtdWindow();
            }
        });

        // 识别结果展示
        recyclerView = view.findViewById(R.id.recycler_view);
        // Horizontal layout: the cards scroll sideways, one per picture in fileList order.
        LinearLayoutManager manager = new LinearLayoutManager(getContext());
        manager.setOrientation(LinearLayoutManager.HORIZONTAL);
        recyclerView.setLayoutManager(manager);
        recyclerView.setAdapter(recyclerAdapter);

        // 本地识别工具初始化
        receiver = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Once the fragment is detached getContext returns null, so a late result is
                // dropped and the model is loaded again when the view is rebuilt.
                if(getContext() == null){ // 已离开页面，返回时重新加载
                    return;
                }
                switch (msg.what) {
                    case RESPONSE_LOAD_MODEL_SUCCESSED:
                        onLoadModelSuccessed();
                        break;
                    case RESPONSE_LOAD_MODEL_FAILED:
                        getContext().alert(R.string.msg_load_model_fail);
                        onLoadModelFailed();
                        break;
                }
            }
        };
        // A new worker thread on each view creation; onDestroyView quits it, so sender is only
        // usable while the view exists.
        worker = new HandlerThread("Predictor Worker");
        worker.start();
        // Bound to the worker looper, so the slow onLoadModel call stays off the main thread and
        // only its true/false result is sent back to receiver.
        sender = new Handler(worker.getLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == REQUEST_LOAD_MODEL) {
                    boolean status = onLoadModel();
                    if (status) {
                        //加载模型成功
                        receiver.sendEmptyMessage(RESPONSE_LOAD_MODEL_SUCCESSED);
                    } else {
                        // 加载模型失败
                        receiver.sendEmptyMessage(RESPONSE_LOAD_MODEL_FAILED);
                    }
                }
            }
        };

        // 每次加载判断识别方式
        getContext().get("mem/ckReg", null, handler, REQ_KEY_QRY_REC_MTD);

        return view;
    }

    /**
     * 启动识别，处理后台识别的方式，合并导出的选择等
     * @param mergeflag
     */
    private void startRecogonize(boolean mergeflag){
        // The flag and the cleared batch id are stored before the recMethod check, so even a
        // skipped run leaves later exports and saves treating the cards as new.
        log.info("是否合并 ：" + mergeflag);
        setMergeflag(mergeflag);
        setEditBatchId(null);
        if(recMethod == -1){
            return;
        }
        // One empty placeholder per file is added before any task starts, so each task can set its
        // own index later; for example three files give slots 0, 1 and 2, filled in whatever order
        // the tasks finish.
        clearResult(); // 清空之前结果
        int size = fileList.length;
        for(int i=0;i<size;i++){
            textList.add(new TextCardVO());
            // Each task gets the current method and its index; AsyncTask.execute uses the serial
            // executor by default, so the pictures are recognized one after another.
            RecognizeTask task = new RecognizeTask(getContext(), recMethod, i);
            task.execute(fileList[i]);
        }
    }

    /**
     * 查询识别方式回调处理
     * @param data
     */
    public void onQryRecMtdSucc(String data){
        // The server sends the method as text; a value that is not a number makes parseInt throw
        // NumberFormatException.
        this.recMethod = Integer.parseInt(data);
        log.info("识别方式：" + recMethod);
        // Only on-device recognition needs the model, so the status view stays visible to show the
        // load outcome; for server recognition it is hidden.
        if(recMethod == REC_METHOD_LOCAL){ // 本地识别需要加载模型
            loadModel();
        }else{
            tvStatus.setVisibility(View.GONE);
        }
    }

    /**
     * 合并识别的文本
     * @return
     */
    private String getMergedText(){
        // Joins allText of every card in list order with nothing between cards; an empty list
        // gives an empty string.
        StringBuilder sb = new StringBuilder();
        if(textList!=null && textList.size()>0){
            for(TextCardVO card:textList){
                // 跳过错误的结果
                if(!StringUtils.isEmpty(card.getError())){
                    continue;
                }
                sb.append(card.allText());
            }
        }
        return sb.toString();
    }

    /**
     * 生成导出文件，生成doc类文档
     * @param fileType
     * @return
     */
    private RequestResultVO<String> exportDoc(String fileType){
        // Merged export writes the combined text of all cards without errors into one new file.
        if(isMergeflag()){ // 如果是需要合并
            String allText = getMergedText(); // 合并文本
            String filePath = FileUtils.genFilePath("doc", fileType);
            RequestResultVO result = null;
            switch(fileType){
                case "txt":
                    result = DocxUtils.saveText2Txt(filePath, allText);
                    break;
                case "docx":
                    result = DocxUtils.saveText2Docx(filePath, allText);
                    break;
                default:
                    // Only txt and docx are handled; any other type yields a failed result with
                    // the unsupported-format message.
                    result = new RequestResultVO(false, getString(R.string.msg_unsupport_format), null);
                    break;
            }
            // On success the result data becomes the written path, which startExport shows to the
            // user.
            if(result.isSucc()){ // 成功写入数据
                result.setData(filePath);
            }
            return result;
        }else{ // 不需要合并
            // Unmerged export writes one file per card, including cards with errors, collecting
            // failure messages and written paths separately.
            StringBuilder errSb = new StringBuilder(); // 错误结果收集
            StringBuilder succSb = new StringBuilder(); // 成功结果收集
            for(TextCardVO card:textList){
                String text = card.allText();
                String filePath = FileUtils.genFilePath("doc", fileType);
                RequestResultVO result = null;
                switch(fileType){
                    case "txt":
                        result = DocxUtils.saveText2Txt(filePath, text);
                        break;
                    case "docx":
                        result = DocxUtils.saveText2Docx(filePath, text);
                        break;
                    default:
                        // Each card adds the same unsupported-format message and skips writing, so
                        // an unknown type gives one message per card.
                        errSb.append(getString(R.string.msg_unsupport_format) + ";");
                        continue; // 之后代码跳过
                }
                if(result.isSucc()){ // 成功写入数据
                    succSb.append(filePath).append(";");
                }else{// 失败写入
                    errSb.append(result.getMsg()).append(";");
                }
            }
            // Any single failure makes the whole export fail and the written paths are not
            // returned; for example with three cards where the second fails, files one and three
            // exist but only the error text is reported.
            if(errSb.length() > 0){
                // 存在错误返回错误文件集
                return new RequestResultVO(false, errSb.toString(), null);
            }
            // Paths are joined with ";" and end with one, e.g. "a.txt;b.txt;".
            return new RequestResultVO(true, "", succSb.toString());
        }
    }

    /**
     * 开始导出处理
     * @param fileType
     */
    private void startExport(String fileType){
        // Export runs on the calling thread between startRequest and endRequest, which bracket the
        // exporting message.
        getContext().startRequest(getString(R.string.msg_exporting));
        RequestResultVO<String> result = exportDoc(fileType);
        if(result.isSucc()){ // 导出成功
            // History is saved only after a successful export; a copy of the list is passed
            // because the save runs later in an async transaction while textList may be cleared or
            // refilled.
            batchSaveHist(new ArrayList<>(textList)); // 保存成功成功的识别结果
            getContext().alert("{0}" + result.getData(), R.string.msg_exp_succ_pref);
        }else{ // 导出失败
            getContext().alert("{0}" + result.getMsg(), R.string.msg_exp_fail_pref);
        }
        getContext().endRequest();
    }

    /**
     * 导出方式选择等
     */
    private void showPopExpMtdWindow(){
        IndexActivity context = getContext();
        View popExpMtdVw = View.inflate(context, R.layout.pop_exp_method, null);
        // 获取按钮
        Button btnExpDocx = popExpMtdVw.findViewById(R.id.btn_exp_docx);
        Button btnExpTxt = popExpMtdVw.findViewById(R.id.btn_exp_txt);
        Button btnNativeTxt =popExpMtdVw.findViewById(R.id.btn_exp_clipboard);
        Button btnShareTxt = popExpMtdVw.findViewById(R.id.btn_share_txt);
        Button btnCancel = popExpMtdVw.findViewById(R.id.btn_pop_cancel);
        // 获取屏幕尺寸
        int width = getResources().getDisplayMetrics().widthPixels;
        int height = getResources().getDisplayMetrics().heightPixels*1/3;
        // 获取弹框
        PopupWindow popupWindow = new PopupWindow(popExpMtdVw, width, height);
        // Focusable and outside-touchable, so a tap outside closes it and runs the dismiss
        // listener that restores the window.
        popupWindow.setFocusable(true);
        popupWindow.setOutsideTouchable(true);
        // 弹框选择事件监听
        btnExpDocx.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Dismissing first restores the window dim before the export starts.
                popupWindow.dismiss();
                startExport("docx");
            }
        });
        btnExpTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                startExport("txt");
            }
        });
        btnShareTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing always sends the merged text of the cards without errors, whatever the
                // merge flag is.
                popupWindow.dismiss();
                //指定intent的action为ACTION_SEND
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_SEND);
                //指定intent待传输的数据
                intent.putExtra(Intent.EXTRA_TEXT,getMergedText());
                //指定intent待传输的数据的类型
                intent.setType("text/plain");
                //启动intent
                startActivity(intent);
            }
        });
        btnNativeTxt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
                // The clipboard also gets the merged text, skipping cards with errors.
                String resultStr = RecognizeFragment.this.getMergedText();
                ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
                ClipData clip = ClipData.newPlainText("Label", resultStr);
                clipboard.setPrimaryClip(clip);
                context.alert(R.string.msg_copy_succ);
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popupWindow.dismiss();
            }
        });

        // 设置背景变灰色
        popupWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override
            public void onDismiss() { //重新把背景调整为正常
                WindowManager.LayoutParams lp = context.getWindow().getAttributes();
                lp.alpha = 1;
                context.getWindow().setAttributes(lp);
            }
        });
        // The host window is dimmed to half opacity while the popup is open.
        WindowManager.LayoutParams layoutParams = context.getWindow().getAttributes();
        layoutParams.alpha = 0.5f;
        context.getWindow().setAttributes(layoutParams);
        popupWindow.showAtLocation(popExpMtdVw, Gravity.BOTTOM, 0, 50);

    }

    /***********************以下为图片选择相关方法*********************************/
    final void selectMultiAlbum(){
        // PrehandlePicActivity returns its chosen paths under EXTRA_RESULT_SELECTED_PICS, handled
        // in onActivityResult.
        Intent intent = new Intent();
        intent.setClass(getContext(), PrehandlePicActivity.class);
        startActivityForResult(intent, REQUEST_SELECT_MULTI_IMAGE);
    }

    /**
     * 单张图片进行选择
     */
    private void selectSingleAlbum(){
        // Matisse picker limited to one image, with camera capture saved through the app's
        // FileProvider authority; the chosen path returns as REQUEST_SELECT_SINGLE_IMAGE.
        Matisse.from(this)
                .choose(MimeType.ofImage())
                .addFilter(new MaxSizeFilter(15, 4096, 4194304))
                .maxSelectable(1)
                .restrictOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
                .thumbnailScale(0.85f)
                .imageEngine(new PicassoEngine())
                .setOnSelectedListener(new OnSelectedListener() {
                    @Override
                    public void onSelected(
                            @NonNull List<Uri> uriList, @NonNull List<String> pathList) {
                        // 选择变化时不处理，确认后由onActivityResult打开编辑
                    }
                })
                .showPreview(false)
                .capture(true)
                .captureStrategy(new CaptureStrategy(true, AppConst.APP_FILE_PROVIDER_KEY))
                .forResult(REQUEST_SELECT_SINGLE_IMAGE);
    }

    /*************************以下为本地识别方式相关方法******************************/

    /**
     * 本地识别加载模型
     * @return
     */
    public boolean onLoadModel() {
        // Runs on the worker thread; an exception counts as a failed load, so receiver gets the
        // failure message instead of the thread stopping.
        try{
            return predictor.init(getContext(), modelPath, labelPath, cpuThreadNum,
                    cpuPowerMode,
                    inputColorFormat,
                    inputShape, inputMean,
                    inputStd, scoreThreshold);
        }catch(Exception e){
            log.info("加载模型异常：" + e.getMessage());
            return false;
        }
    }

    /**
     * Loaded on the worker thread and used by RecognizeTask, which checks isLoaded before running
     * the model.
     */
    protected Predictor predictor = new Predictor();
     /**
      * Model and label locations passed unchanged to predictor.init.
      */
     protected String modelPath = "models/ocr_v2_for_cpu";
     protected String labelPath = "labels/ppocr_keys_v1.txt";

    /**
     * Settings passed unchanged to predictor.init; the arrays are parsed from comma-separated text
     * with the given separator.
     */
    protected int cpuThreadNum = 4;
    protected String cpuPowerMode = "LITE_POWER_HIGH";
    protected String inputColorFormat = "BGR";
    protected long[] inputShape = OcrUtils.parseLongsFromString("1,3,960", ",");
    protected float[] inputMean = OcrUtils.parseFloatsFromString("0.485, 0.456, 0.406", ",");
    protected float[] inputStd = OcrUtils.parseFloatsFromString("0.229,0.224,0.225", ",");
    protected float scoreThreshold = 0.1f;

    /**
     * Entry point for every selection path; it keeps the files in fileList before any dialog so
     * startRecogonize can read them later.
     */
    public void recognizeText(String[] fileList){
        log.info("开始识别");
        // 保存选择的文件
        setFileList(fileList);
        // With no file or one file there is nothing to merge, so recognition starts right away
        // unmerged.
        if(fileList == null || fileList.length<=1){
            startRecogonize(false);
            return;
        }
        // 是否合并确认提示框
        new AlertDialog.Builder(getContext())
                .setTitle("待确认")
                .setMessage(R.string.msg_confirm_merge)
                .setPositiveButton("是",  new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startRecogonize(true);
                    }
                })
                .setNegativeButton("否", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startRecogonize(false);
                    }
                })
                .show();
    }


    /**
     * Set in onCreateView; receiver updates the status view on the main thread, sender hands work
     * to the worker thread.
     */
    protected Handler receiver = null;
    protected Handler sender = null;
    protected HandlerThread worker = null;
    /**
     * Only queues the request; the outcome arrives later through receiver, so this must not be
     * called before onCreateView creates sender.
     */
    public void loadModel() {
        sender.sendEmptyMessage(REQUEST_LOAD_MODEL);

    }

    public void onLoadModelSuccessed() {
        log.info("加载模型成功");
        // The status view background shows the load result.
        tvStatus.setBackgroundResource(R.drawable.succ_stat);
    }

    public void onLoadModelFailed() {
        log.error("加载模型失败");
        tvStatus.setBackgroundResource(R.drawable.fail_stat);
    }

    /*************************以下为历史编辑相关方法*******************************/

    /**
     * 传入批次ID，展示识别结构
     * @param editBatchId
     */
    public void edit(String editBatchId){
        // Reads the batch records from Realm sorted by batSort ascending, so cards appear in their
        // saved order.
        RealmResults<HistoryVO> results = getContext().getRealInstance().where(HistoryVO.class)
                .equalTo("batchId", editBatchId)
                .findAll()
                .sort("batSort", Sort.ASCENDING);
        //复制出
        List<TextCardVO> ascVOList = new ArrayList<>();
        for(HistoryVO vo:results){
            String picPath = vo.getPicPath();
            // The card name is the part of the path after the last "/", or the whole path when
            // there is none.
            String picName = picPath.substring(picPath.lastIndexOf("/")+1);
            // The history id is kept on the card so batchSaveHist can write back to the same
            // records.
            ascVOList.add(new TextCardVO(picName, picPath, vo.getText(), vo.getId()));
        }
        // 设置结果
        textList.clear();
        textList.addAll(ascVOList);
        recyclerAdapter.notifyDataSetChanged();
        // A history batch exports as one merged file.
        setMergeflag(true);
    }

    /**
     * 选择的处理
     * @param pathList
     */
    private void onSelectSingleSucc(List<String> pathList){
        // Only the first path is edited; an empty or null list does nothing.
        if(CollectionUtils.isNotEmpty(pathList)){
            Intent intent = new Intent();
            intent.setClass(getContext(), PicEditActivity.class);
            // The editor reads the source picture path under this key and returns the edited path
            // as PARAM_KEY_EDIT_RESULT.
            intent.putExtra("SRC_EDIT_PIC_PATH", pathList.get(0)); // 将路径传入
            startActivityForResult(intent, REQUEST_CROP_SHARP);
        }
    }

    /**
     * 保存识别记录
     * @param list
     */
    private void batchSaveHist(List<TextCardVO> list){
        // The transaction runs on a Realm background thread, so the call returns at once and
        // saving finishes later.
        getContext().getRealInstance().executeTransactionAsync(new Realm.Transaction() {
            @Override
            public void execute(Realm realm) {
                List<HistoryVO> histList = new ArrayList<>();
                String newBatchId = StringUtils.getUuid(); // 新的批次id
                // The flag and batch id are read when the transaction runs, not when batchSaveHist
                // is called. Merged: the saved cards share one batch with batSort 1..n. Not merged:
                // each card gets its own batch with batSort 1. For example, three merged pictures
                // make one batch with sorts 1,2,3, and unmerged they make three batches each with
                // sort 1.
                boolean isMergeflag = isMergeflag();
                // No edit batch means new records with fresh ids.
                if(StringUtils.isEmpty(getEditBatchId())){ // 首次添加
                    int size = list.size();
                    for(int i=0;i<size;i++){
                        TextCardVO card = list.get(i);
                        if(card.getPicPath() == null) continue; // 识别失败或未完成的卡片不保存
                        // 是否合并影响批次号与顺序
                        int batSort = isMergeflag?histList.size()+1:1;
                        String batchId = isMergeflag?newBatchId:StringUtils.getUuid();
                        HistoryVO histVO = new HistoryVO();
                        histVO.setId(StringUtils.getUuid());
                        histVO.setPicPath(card.getPicPath());
                        histVO.setText(card.allText());
                        histVO.setCreateTime(new Date());
                        histVO.setBatchId(batchId);
                        histVO.setBatSort(batSort);
                        histList.add(histVO);
                    }
                }else{ // 编辑历史
                    // Editing keeps every card in the batch, including ones without a picture
                    // path.
                    String batchId = getEditBatchId();
                    int size = list.size();
                    int j = 0;
                    for(int i=0;i<size;i++){
                        TextCardVO card = list.get(i);
                        HistoryVO histVO = new HistoryVO();
                        // The id read by edit lets insertOrUpdate match the stored record; the
                        // creation time is reset to now.
                        histVO.setId(card.getHistId());
                        histVO.setPicPath(card.getPicPath());
                        histVO.setText(card.allText());
                        histVO.setCreateTime(new Date());
                        histVO.setBatchId(batchId);
                        // Sorts are renumbered 1..n in the current list order.
                        histVO.setBatSort(++j);
                        histList.add(histVO);
                    }
                }

                // Records are inserted or updated together in the one transaction.
                realm.insertOrUpdate(histList);
            }
        });
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // 视图重建时会新建工作线程，旧线程随视图退出
        worker.quit();
    }

    @Override
    public IndexActivity getContext(){
        // Returns the host activity cast to IndexActivity, or null once detached, which the
        // handlers check before touching views.
        return (IndexActivity) getActivity();
    }

    public String getEditBatchId() {
        return editBatchId;
    }

    public void setEditBatchId(String editBatchId) {
        this.editBatchId = editBatchId;
    }

    public boolean isMergeflag() {
        return mergeflag;
    }

    public void setMergeflag(boolean mergeflag) {
        this.mergeflag = mergeflag;
    }

    public void clearResult(){
        // The adapter is told the list changed so no old cards stay on screen.
        textList.clear();
        recyclerAdapter.notifyDataSetChanged();
    }

    @Override
    public void write(int picIdx, String text) {
        // The card at picIdx is changed in place and the adapter is not notified here.
        TextCardVO card = textList.get(picIdx);
        card.split2line(text); // 分行处理
    }

    /**
     * 权限处理
     * @param requestCode
     * @param permissions
     * @param grantResults
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Indexes 0..2 follow the request order in requestPermission: camera, read storage, write
        // storage. All three must be granted; an interrupted request has no results and counts as
        // refused.
        if(grantResults.length == 3 && grantResults[0] == PackageManager.PERMISSION_GRANTED &&
                grantResults[1] == PackageManager.PERMISSION_GRANTED &&
                grantResults[2] == PackageManager.PERMISSION_GRANTED){

            // The picker is chosen by request code, since the callback given to requestPermission
            // is not kept.
            if(requestCode == REQ_PMS_SEL_MULTI_PIC){
                selectMultiAlbum();
            }else if(requestCode == REQ_PMS_SEL_SINGLE_PIC){
                selectSingleAlbum();
            }
        }else{
            // Any refused or interrupted request ends with this alert and no picker.
            getContext().alert(R.string.msg_request_permission_fail);
        }
    }

    /**
     * 获取当前选择的文件
     * @return
     */
    public String[] getFileList() {
        return fileList;
    }

    public void setFileList(String[] fileList) {
        this.fileList = fileList;
    }

    /**
     * 申请权限总控
     * @param work
     * @param requestCode
     */
    private void requestPermission(IPmsGrantedCallback work, int requestCode){
        // 请求权限
        if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA)!= PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(getContext(), Manifest.permission.WRITE_EXTERNAL_STORAGE)!=PackageManager.PERMISSION_GRANTED){
            //1.相机权限 2.读取储存空间权限 3.写入储存空间权限 未赋予则申请权限
            requestPermissions(new String[]{Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
        }else{
            // Reached only when all three permissions are already granted.
            work.execute();
        }
    }

    /**
     * 单张图片文字识别异步任务（本地或后台）
     */
    private class RecognizeTask extends AsyncTask<String, Integer, TextCardVO>{
        /**
         * Own copies of the method and index, fixed when the task is created, so a later change to
         * the fragment's recMethod does not affect a running task.
         */
        private Context context;
        private int recMethod;
        private int picIdx;

        public RecognizeTask(Context context, int recMethod, int picIdx){
            this.context = context;
            this.recMethod = recMethod;
            this.picIdx = picIdx; // 记录第几张图片，便于校正文本
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected TextCardVO doInBackground(String... fileList) {

            // 离线识别
            if(recMethod == REC_METHOD_LOCAL){
                log.info("本地识别");
                // A model still loading or one that failed gives an error card instead of text.
                if(predictor.isLoaded()){
                    return predictor.runModel(fileList[0]);
                }else{
                    log.error("模型未加载成功");
                    return new TextCardVO("模型未加载成功");
                }
            }else{ // 在线识别
                log.info("后台识别");
                // Server path: the picture is sent as base64 with its index and name, posted
                // synchronously on the task thread with the cached access token.
                TransParamVO param = new TransParamVO();
                String filePath = fileList[0];
                String base64 = FileUtils.imageToBase64(filePath);//图片转base64
                param.setBase64(base64);
                param.setPicIdx(picIdx);
                String fileName = filePath.substring(filePath.lastIndexOf("/")+1);
                param.setPicName(fileName); // 图片名称
                String ak = CacheUtils.get(getContext(), CacheUtils.LOCAL_ACCESS_TOKEN_KEY);
                RequestResultVO<String> okHttpResult = OkHttpUtils.postVoSyn(getContext(), "mem/trans", param, ak);
                // A transport failure becomes an error card carrying the request message.
                if(!okHttpResult.isSucc()){
                    log.error("识别[{}]失败，原因：{}", filePath, okHttpResult.getMsg());
                    return new TextCardVO(okHttpResult.getMsg());
                }
                // The TypeToken keeps the generic type so the data parses as TransResultVO; a
                // business failure becomes an error card as well.
                RequestResultVO<TransResultVO> transResult =
                        JsonUtils.transJson2Bean(okHttpResult.getData(),
                                new TypeToken<RequestResultVO<TransResultVO>>() {}.getType(), null);
                if(transResult.isSucc()){ // 成功解析识别的文本
                    TransResultVO transVO = transResult.getData();
                    log.info("识别{}成功");
                    // The recognized lines become the card text, with the path and file name kept
                    // for history.
                    return new TextCardVO(filePath, fileName, transVO.getLines());
                }else{
                    log.error("识别[{}]失败，原因：{}", filePath, transResult.getMsg());
                    return new TextCardVO(transResult.getMsg());
                }
            }

        }


        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
        }

        @SuppressLint("NewApi")
        private boolean isHasInstallPermissionWithO(Context context) {
            if (context == null) {
                return false;
            }
            return context.getPackageManager().canRequestPackageInstalls();
        }

        /**
         * 结果处理
         * @param textVO
         */
        @Override
        protected void onPostExecute(TextCardVO textVO) {
            // Runs on the main thread, replaces the placeholder made in startRecogonize and
            // redraws only that card.
            textList.set(picIdx, textVO);
            recyclerAdapter.notifyItemChanged(picIdx);
        }

    }

    // *************************************handler处理器************************************
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(@NonNull Message msg) {
            if(getContext() == null){ // 已离开页面，返回时重新查询
                return;
            }
            // The reply body arrives in msg.obj and is parsed into a RequestResultVO without a
            // data type, so the data is read as text.
            String okMsgStr = String.valueOf(msg.obj);
            RequestResultVO result = JsonUtils.transJson2Bean(okMsgStr,
                    new TypeToken<RequestResultVO>(){}.getType(), null);
            // Only the recognition method reply is handled; a business failure is passed to fail
            // with its code and message, and recMethod stays -1.
            if(msg.what == REQ_KEY_QRY_REC_MTD){ // 检查是否后台识别成功
                if(result.isSucc()){ //业务成功
                    onQryRecMtdSucc(String.valueOf(result.getData()));
                }else{
                    getContext().fail(result.getErrCode(), result.getMsg());
                }
            }
            super.handleMessage(msg);
        }
    };
}
