/*
 * Adapts a ResultReceiver to a ResultCallback. Each received result is posted to the Handler of
 * the constructing thread's Looper and passed on with a fixed token; the result code is dropped.
 */
package com.wellenix.tic;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

final class CallbackResultReceiver extends ResultReceiver {

    private final ResultCallback    callback;
    private final Object            token;

    CallbackResultReceiver(ResultCallback callback, Object token) {
        super(new Handler());
        
        this.callback = callback;
        this.token = token;
    }

    @Override
    protected final void onReceiveResult(int resultCode, Bundle resultData) {
        callback.onResult(resultData, token);
    }

}
