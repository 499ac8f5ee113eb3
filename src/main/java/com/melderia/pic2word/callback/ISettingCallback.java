/*
 * Callback with a single no-argument execute method, run on demand.
 */
package com.melderia.pic2word.callback;

public interface ISettingCallback {
    void execute();
}
