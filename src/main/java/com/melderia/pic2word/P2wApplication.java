/*
 * Runs once per process start: configures logging, then initialises Realm so later code can open
 * Realm instances.
 */
package com.melderia.pic2word;

import android.app.Application;

import com.melderia.pic2word.utils.LogConfigurator;

import io.realm.Realm;

/**
 * 应用入口：初始化日志与历史记录库
 */
public class P2wApplication extends Application {
    @Override
    public void onCreate() {
        super.onCreate();
        LogConfigurator.configure();
        Realm.init(this);
    }
}
