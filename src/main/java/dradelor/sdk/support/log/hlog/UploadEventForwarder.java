/*
 * Implements HLog's send listener: each detect, upload and cancel callback is logged and forwarded
 * through module.sendEvent under logId, with the callback's name as the event name. Error
 * callbacks send an EsMap of code and message (per-item failure adds the index), per-item success
 * callbacks send the bare index, and onSendStart sends the list's string form. A successful
 * detection can also start an upload of the detected dates through the module. Beyond the module
 * and logId it holds no state.
 */
package dradelor.sdk.support.log.hlog;

import android.util.Log;

import dradelor.sdk.huan.log.HLog;
import dradelor.sdk.support.args.EsMap;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * 上传事件转发器
 * <p>
 * 将HLog上传过程中的各种事件通过ESHLogModule转发出去
 */
public class UploadEventForwarder implements HLog.SendListener {

    private final static String TAG = "UploadEventForwarder";

    private final ESHLogModule module;
    private final String logId;

    public UploadEventForwarder(ESHLogModule module, String logId) {
        this.module = module;
        this.logId = logId;
    }

    @Override
    public void onCancelFail(int errCode, String errMsg) {
        Log.d(TAG, logId + String.format(" upLoad onCancelFail %d %s", errCode, errMsg));
        EsMap esMap = new EsMap();
        esMap.pushInt("errCode", errCode);
        esMap.pushString("errMsg", errMsg);
        module.sendEvent(logId, "onCancelFail", esMap);
    }

    @Override
    public void onCancelSuccess() {
        Log.d(TAG, logId + " upLoad onCancelSuccess");
        module.sendEvent(logId, "onCancelSuccess", null);
    }

    @Override
    public void onDetectError(int errCode, String errMsg) {
        Log.d(TAG, String.format("detectTask onDetectError %d %s", errCode, errMsg));
        EsMap esMap = new EsMap();
        esMap.pushInt("errCode", errCode);
        esMap.pushString("errMsg", errMsg);
        module.sendEvent(logId, "onDetectError", esMap);
    }

    @Override
    public void onDetectSuccess(boolean enableUpLoad, String[] dates) {
        Log.d(TAG, logId + " detectTask onDetectSuccess " + (enableUpLoad ? "命中：" : "没有命中：") + Arrays.toString(dates));
        EsMap esMap = new EsMap();
        esMap.pushBoolean("needUpLoad", enableUpLoad);
        // The dates go out as one string from Arrays.toString, for example "[a, b]", not as an
        // array; null dates become "null".
        esMap.pushString("dates", Arrays.toString(dates));
        module.sendEvent(logId, "onDetectSuccess", esMap);
        // 如果需要上传日志，则直接发送
        if (enableUpLoad && dates != null) {
            if (module.isAutoUpload()) {
                module.uploadLogs(dates);
            }
        }
    }

    @Override
    public void onItemFail(int index, int errorCode, String errorMessage) {
        Log.d(TAG, logId + String.format(" upLoad onItemFail %d %d %s", index, errorCode, errorMessage));
        EsMap esMap = new EsMap();
        esMap.pushInt("index", index);
        esMap.pushInt("errorCode", errorCode);
        esMap.pushString("errorMessage", errorMessage);
        module.sendEvent(logId, "onItemFail", esMap);
    }

    @Override
    public void onItemPostFail(int index) {
        Log.d(TAG, logId + String.format(" upLoad onItemPostFail %d", index));
        module.sendEvent(logId, "onItemPostFail", index);
    }

    @Override
    public void onItemPostSuccess(int index) {
        Log.d(TAG, logId + String.format(" upLoad onItemPostSuccess %d", index));
        module.sendEvent(logId, "onItemPostSuccess", index);
    }

    @Override
    public void onItemProgress(int index, long nowProgress, long totalProgress) {
        // The logged percent is integer arithmetic: 50 of 300 logs 16. A zero total gives 0.
        Log.d(TAG, logId + String.format(" upLoad onItemProgress index %d %d %d 百分比 %d", index, nowProgress, totalProgress, totalProgress > 0 ? nowProgress * 100 / totalProgress : 0));
        EsMap esMap = new EsMap();
        esMap.pushInt("index", index);
        // The percent is a 0 to 1 fraction rounded to two places, half up, via BigDecimal of its
        // decimal string. For example, 50 of 300 gives 0.1666… and is sent as 0.17; a zero total
        // sends 0.0.
        double progress = totalProgress > 0 ? nowProgress / (totalProgress * 1.0D) : 0D;
        esMap.pushDouble("percent", new BigDecimal(Double.toString(progress)).setScale(2, RoundingMode.HALF_UP).doubleValue());
        module.sendEvent(logId, "onItemProgress", esMap);
    }

    @Override
    public void onItemSendStart(int index, String filePath) {
        Log.d(TAG, logId + String.format(" upLoad onItemSendStart %d %s", index, filePath));
        EsMap esMap = new EsMap();
        esMap.pushInt("index", index);
        esMap.pushString("path", filePath);
        module.sendEvent(logId, "onItemSendStart", esMap);
    }

    @Override
    public void onItemSuccess(int index) {
        Log.d(TAG, logId + String.format("upLoad onItemSuccess %d", index));
        module.sendEvent(logId, "onItemSuccess", index);
    }

    @Override
    public void onSendCancel() {
        Log.d(TAG, logId + " upLoad onSendCancel");
        module.sendEvent(logId, "onSendCancel", null);
    }

    @Override
    public void onSendComplete() {
        Log.d(TAG, logId + " upLoad onSendComplete");
        module.sendEvent(logId, "onSendComplete", null);
    }

    @Override
    public void onSendFail(int errCode, String errMsg) {
        Log.d(TAG, logId + String.format(" upLoad onSendFail %d %s", errCode, errMsg));
        EsMap esMap = new EsMap();
        esMap.pushInt("errCode", errCode);
        esMap.pushString("errMsg", errMsg);
        module.sendEvent(logId, "onSendFail", esMap);
    }

    @Override
    public void onSendStart(ArrayList<String> filePaths) {
        // filePaths must be non-null, because both the log line and the event payload use its
        // toString form.
        Log.d(TAG, logId + " upLoad onSendStart " + filePaths.toString());
        module.sendEvent(logId, "onSendStart", filePaths.toString());
    }
}
