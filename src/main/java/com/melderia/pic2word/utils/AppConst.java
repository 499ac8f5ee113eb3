package com.melderia.pic2word.utils;

public class AppConst {
     /**
      * Ends with a slash. The system property p2w.requestContext points it elsewhere (the service
      * stand-in).
      */
     public static final String REQUEST_CONTEXT = System.getProperty("p2w.requestContext", "https://www.appvendor.example/pic2word/");

    // 总目录
    public static final String APP_DIR = "appvendor";

    // 分享的目录
    public static final String DOC_DIR = "doc";
    // 存储行为日志的目录
    public static final String LOG_DIR = "log";
    // 缓存文件夹
    public static final String TEMP_DIR = "temp";

    // 渠道，固定：app
    public static final String CHANNEL_APP = "2";

    // 隐私政策
    public static final String PRIVACY_URL = "http://www.appvendor.example/p2wprivacy.html";

    // 文件提供商
    public static final String APP_FILE_PROVIDER_KEY = "com.melderia.pic2word.fileProvider";
}
