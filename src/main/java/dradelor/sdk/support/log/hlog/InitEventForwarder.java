/*
 * Implements HLog's init listener: each initialization stage is logged and forwarded through
 * module.sendEvent under the fixed logId, with the callback's own name as the event name. Setting
 * the optional completion callback and promise is up to the caller, and they only take effect if
 * set before a terminal event arrives. The promise is settled at most once: resolved by
 * onInitComplete, rejected by onInitRepeat or onSoLoadFail, then cleared. Event payloads are an
 * EsMap for errors, a boolean for so-load stages, the merged config's string form, or null.
 */
package dradelor.sdk.support.log.hlog;

import android.util.Log;

import dradelor.sdk.huan.log.HLog;
import dradelor.sdk.huan.log.base.LogConfig;
import dradelor.sdk.support.EsPromise;
import dradelor.sdk.support.args.EsMap;

/**
 * 初始化事件转发器
 * <p>
 * 将HLog初始化过程中的各种事件通过ESHLogModule转发出去
 */
public class InitEventForwarder implements HLog.InitListener {

    private final static String TAG = "InitEventForwarder";

    private final ESHLogModule module;
    private final String logId;
    /**
     * Pending result for the caller, settled by the first terminal event and then nulled so a
     * later one cannot settle it again.
     */
    private EsPromise promise;
    private InitCompleteCallback initCallback;

    public InitEventForwarder(ESHLogModule module, String logId) {
        this.module = module;
        this.logId = logId;
    }

    /**
     * Either argument may be null, since every use checks for null first; a second call replaces
     * both values.
     */
    public void setCallbacks(InitCompleteCallback callback, EsPromise promise) {
        this.initCallback = callback;
        this.promise = promise;
    }

    @Override
    public void onGetNetConfigError(int errCode, String errMsg) {
        Log.d(TAG, "onGetNetConfigError " + errMsg);
        EsMap esMap = new EsMap();
        esMap.pushInt("errorCode", errCode);
        esMap.pushString("errorMessage", errMsg);
        module.sendEvent(logId, "onGetNetConfigError", esMap);
    }

    @Override
    public void onInitComplete() {
        if (initCallback != null) {
            // The completion callback runs before the promise resolves and before the event is
            // sent, so it sees the state ahead of any listener.
            initCallback.onInitComplete();
        }
        Log.d(TAG, "onInitComplete");
        if (promise != null) {
            promise.resolve(null);
            promise = null;
        }
        module.sendEvent(logId, "onInitComplete", null);
    }

    @Override
    public void onInitRepeat() {
        Log.d(TAG, "onInitRepeat");
        if (promise != null) {
            promise.reject("onInitRepeat");
            promise = null;
        }
        module.sendEvent(logId, "onInitRepeat", null);
    }

    @Override
    public void onMergeConfigFinish(LogConfig logConfig) {
        Log.d(TAG, "onMergeConfigFinish " + logConfig);
        // logConfig must be non-null here, because it is forwarded in its toString form.
        module.sendEvent(logId, "onMergeConfigFinish", logConfig.toString());
    }

    @Override
    public void onMergeConfigStart() {
        Log.d(TAG, "onMergeConfigStart");
        module.sendEvent(logId, "onMergeConfigStart", null);
    }

    @Override
    public void onSoLoadFail(boolean isDynamic, int errCode, String errMsg) {
        Log.d(TAG, "onSoLoadFail 动态so：" + isDynamic + "，" + errMsg);
        // A so-load failure also ends initialization for the caller, so the pending promise is
        // rejected with the event name as its message.
        if (promise != null) {
            promise.reject("onSoLoadFail");
            promise = null;
        }
        EsMap esMap = new EsMap();
        esMap.pushBoolean("isDynamic", isDynamic);
        esMap.pushInt("errorCode", errCode);
        esMap.pushString("errorMessage", errMsg);
        module.sendEvent(logId, "onSoLoadFail", esMap);
    }

    @Override
    public void onSoLoadFinish(boolean isDynamic) {
        Log.d(TAG, "onSoLoadFinish 动态so：" + isDynamic);
        module.sendEvent(logId, "onSoLoadFinish", isDynamic);
    }

    @Override
    public void onSoLoadStart(boolean isDynamic) {
        Log.d(TAG, "onSoLoadStart 动态so：" + isDynamic);
        module.sendEvent(logId, "onSoLoadStart", isDynamic);
    }

    public interface InitCompleteCallback {
        void onInitComplete();
    }
}
