/*
 * Loads the native log library by reflection on the so manager taken from the EsProxy helper, and
 * finds, uploads and prunes xlog files kept one level below xlogDir. For loading, loadSo picks
 * methods by their parameter types, not their names. It then hands a dynamic-proxy callback to the
 * download step, which runs loadLibrary on success and reports coded failures to the
 * LoadSoListener. For uploading, upLoadOldXLog moves the work off the main thread, and
 * uploadXLogFiles resolves dates to files through findXLogFilesByDates, uploads each one and
 * reports one aggregate result. The static xlogDir is read by every directory scan and must hold a
 * path before any of them runs.
 */
package dradelor.sdk.support.log.hlog;

import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.huan.dradelor.logan.LoganHelper;
import com.tencent.mars.xlog.XLogUtil;

import dradelor.sdk.huan.log.HLog;
import dradelor.sdk.huan.log.base.LogFormatUtils;
import dradelor.sdk.huan.log.upload.UpLoadHelper;
import dradelor.sdk.support.args.EsArray;
import dradelor.sdk.support.core.EsProxy;
import dradelor.sdk.support.core.IEsHelper;
import dradelor.sdk.support.xlog.upload.LogUtils;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;

public class SoLoadHandler {

    private final static String TAG = "SoLoadHandler";
    /**
     * Root of the log tree shared by all three scans; each scan descends exactly one level of
     * subdirectories and treats their direct children as log files.
     */
    private static String xlogDir;

    public static String[] toStringArray(EsArray dates) {
        // Keeps only String elements, in order, and skips anything else; for example ["a", 5, "b"]
        // gives ["a", "b"], and null or empty input gives an empty array.
        ArrayList<String> list = new ArrayList<>();
        if (dates != null && dates.size() > 0) {
            for (int i = 0; i < dates.size(); i++) {
                Object o = dates.get(i);
                if (o instanceof String) {
                    list.add((String) o);
                }
            }
        }
        String[] strings = list.toArray(new String[0]);
        Log.d(TAG, "coverEsArray2StrArr\ndates: " + dates + "\nres: " + Arrays.toString(strings));
        return strings;
    }

    /***
     * 清理过期的xlog 大于days的log文件以及.copy临时文件都删除
     * @param days 天数
     */
    public static void deleteOldXLogs(long days) {
        // Only files inside first-level subdirectories are examined, so files lying directly in
        // xlogDir are never deleted.
        File f = new File(xlogDir);
        if (f.isDirectory()) {
            File[] listFiles = f.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    if (file.isDirectory()) {
                        File[] logs = file.listFiles();
                        if (logs != null) {
                            for (File subLogFile : logs) {
                                // 清理xlog
                                if (subLogFile.getName().endsWith(".copy")
                                        || System.currentTimeMillis() - subLogFile.lastModified() > days * 86400000L) {
                                    Log.d(TAG, "deleteOldXLogCATOFiles 删除 " + subLogFile.getAbsolutePath());
                                    subLogFile.delete();
                                }
                            }
                        }
                        // 清理空的文件夹
                        String[] list = file.list();
                        // A folder is removed only when it is empty after pruning and its own
                        // last-modified time, not its files', is over a day old.
                        if (
                            // 为空
                                (list == null || list.length == 0)
                                        // 距离文件夹最后一次修改日期已经过去1天
                                        && System.currentTimeMillis() - file.lastModified() > 86400000L
                        ) {
                            Log.d(TAG, "deleteOldXLog 删除文件夹 " + file.getName());
                            file.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * 在日志目录中查找所有xlog文件
     * <p>
     * 遍历日志目录下的各子目录，收集其中所有文件的完整路径，不区分日期
     *
     * @return 所有xlog文件绝对路径列表
     */
    public static ArrayList<String> findAllXLogFiles() {
        // Collects every direct child of every subdirectory with no date filter; a missing or
        // non-directory root gives an empty list.
        ArrayList<String> list = new ArrayList<>();
        File f = new File(xlogDir);
        if (f.isDirectory()) {
            File[] listFiles = f.listFiles();
            if (listFiles != null) {
                for (File file : listFiles) {
                    if (file.isDirectory()) {
                        File[] logs = file.listFiles();
                        if (logs != null) {
                            for (File subLogFile : logs) {
                                Log.d(TAG, "findAllXLogFiles " + subLogFile.getAbsolutePath());
                                list.add(subLogFile.getAbsolutePath());
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * 在日志目录中查找指定日期的xlog文件
     * <p>
     * 遍历日志目录下的各子目录，按时间命名规则查找对应xlog文件，
     * 旧版本日志会先刷盘到磁盘再复制为.copy临时文件
     *
     * @param dates 日期数组
     * @return 匹配的xlog文件绝对路径列表
     */
    public static ArrayList<String> findXLogFilesByDates(String[] dates) {
        ArrayList<String> list = new ArrayList<>();
        File f = new File(xlogDir);
        if (f.isDirectory()) {
            File[] listFiles = f.listFiles();
            if (listFiles != null) {
                // Computed once before the loop; a date whose parsed time equals this value as a
                // string marks the file that is still being written.
                String currentDateTime = String.valueOf(LoganHelper.currentDateTime());
                for (File file : listFiles) {
                    if (file.isDirectory()) {
                        // Each date is tried in every subdirectory, so one date can match files in
                        // several folders; dates must not be null.
                        for (String date : dates) {
                            if (!TextUtils.isEmpty(date)) {
                                long timeByDateStr = LogFormatUtils.getDateTime(date);
                                // Dates that parse to zero or less are skipped without any report.
                                if (timeByDateStr > 0) {
                                    String xLogFileNameByTime = LogFormatUtils.getXLogFileNameByTime(timeByDateStr);
                                    // The expected name is <subdir>/log_<name>.xlog, where name is
                                    // derived from the parsed time by getXLogFileNameByTime.
                                    String filePath = file.getAbsolutePath() + File.separator + "log_" + xLogFileNameByTime + ".xlog";
                                    boolean isXLog = String.valueOf(timeByDateStr).equals(currentDateTime);
                                    if (isXLog) {
                                        XLogUtil.d(TAG, "appenderFlushSync 旧版xlog " + filePath);
                                        // Buffered entries are flushed synchronously before the
                                        // existence check and the copy, so the snapshot includes
                                        // them. The flush repeats for every subdirectory in which
                                        // the current date is tried.
                                        XLogUtil.appenderFlushSync(true);
                                    }
                                    // 检测文件是否存在，存在则发送文件
                                    if (LogFormatUtils.isFile(filePath)) {
                                        Log.d(TAG, "findXLogFiles " + filePath);
                                        // 旧版xlog先复制一份进行发送，防止xlog写入数据时候发送导致xlog损坏
                                        if (isXLog) {
                                            // If the copy fails, copyXLogForSend returns the
                                            // original path and the live file is sent instead.
                                            filePath = copyXLogForSend(filePath);
                                        }
                                        list.add(filePath);
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return list;
    }

    /**
     * so库加载回调
     * <p>
     * <ul>
     *     <li>下载成功后回调：调用so库加载方法加载so</li>
     *     <li>下载失败后回调：透传错误信息给调用方</li>
     * </ul>
     *
     * @param callbackClazz       回调接口Class
     * @param soManager           so管理器实例
     * @param loadLibraryMethod   so加载方法
     * @param version             so版本号
     * @param abi                 设备ABI架构
     * @param loadSoListener      加载结果监听器
     * @return 回调代理对象
     */
    private static Object createLoadSoCallback(Class<?> callbackClazz, Object soManager, Method loadLibraryMethod, String version, String abi, HLog.LoadSoListener loadSoListener) {
        // Splits the callback interface's public methods by parameter count: a method with
        // parameters becomes the error handler and a no-argument one becomes the success handler.
        // If several fall into one group, the last one returned by getMethods wins.
        Method[] callbackMethods = callbackClazz.getMethods();
        Method onErrMethod = null;//失败回调方法
        Method onSuccessMethod = null;//成功回调方法
        for (Method callbackMethod : callbackMethods) {
            int length = callbackMethod.getParameterTypes().length;
            if (length > 0) {
                // 带参数的方法是失败
                Log.d(TAG, "getCallback onError " + callbackMethod.getName());
                onErrMethod = callbackMethod;
            } else {
                // 成功回调无参数
                Log.d(TAG, "getCallback onSuccess " + callbackMethod.getName());
                onSuccessMethod = callbackMethod;
            }
        }
        // Effectively final copies, because the lambda below must capture them.
        Method finalOnErrMethod = onErrMethod;
        Method finalOnSuccessMethod = onSuccessMethod;
        // Every call on the proxy, whichever method, is routed to invokeLoadSoCallback together
        // with the captured loading context.
        return Proxy.newProxyInstance(callbackClazz.getClassLoader(),
                // 动态代理接口为下载完成回调接口
                new Class[]{callbackClazz},
                (proxy, method, args) ->
                        // 拦截下载结果回调，调用加载so的方法
                        invokeLoadSoCallback(finalOnSuccessMethod, loadLibraryMethod, soManager, version, abi, loadSoListener, finalOnErrMethod, proxy, method, args));
    }

    /**
     * 执行so加载回调处理
     * <p>
     * 根据回调方式判断下载结果：
     * <ul>
     *     <li>成功回调：执行loadLibrary加载so文件</li>
     *     <li>失败回调：透传错误信息给调用方</li>
     * </ul>
     *
     * @param onSuccessMethod     成功回调方法
     * @param loadLibraryMethod   so加载方法
     * @param soManager           so管理器实例
     * @param version             so版本号
     * @param abi                 ABI架构
     * @param loadSoListener      加载结果监听器
     * @param onErrMethod         失败回调方法
     * @param proxy               代理对象
     * @param method              实际调用的方法
     * @param args                方法参数
     * @return null
     */
    private static Object invokeLoadSoCallback(Method onSuccessMethod, Method loadLibraryMethod, Object soManager, String version, String abi, HLog.LoadSoListener loadSoListener, Method onErrMethod, Object proxy, Method method, Object[] args) throws Throwable {
        // Matching is by method name only, so overloads that share a name count as the same
        // handler; calls that match neither name do nothing.
        if (onSuccessMethod != null && onSuccessMethod.getName().equals(method.getName())) {
            // 下载so成功
            // 下载完成后，开始加载so
            Log.d(TAG, "so下载成功回调");
            try {
                // Loads the downloaded library with (version, abi). Any exception, including one
                // thrown inside loadLibrary and wrapped by reflection, is reported as -102 with
                // its message.
                loadLibraryMethod.invoke(soManager, version, abi);
                Log.d(TAG, "so load成功");
                loadSoListener.onSoLoadComplete();
            } catch (Exception e) {
                Log.d(TAG, "loadSo失败 " + e.getMessage());
                loadSoListener.onSoLoadFail(-102, "loadSo失败 " + e.getMessage());
            }
        } else if (onErrMethod != null && onErrMethod.getName().equals(method.getName())) {
            // 下载so失败
            Log.d(TAG, "so下载失败");
            // The download failure is reported as -101; the arguments the error callback received
            // are not passed on.
            loadSoListener.onSoLoadFail(-101, "so下载失败");
        }
        return null;
    }

    /**
     * 上传xlog文件任务
     * <p>
     * 用于子线程执行上传
     *
     * @param dates 日期数组
     */
    private static void uploadXLogFilesTask(String[] dates, HLog.SendListener sendListener) {
        uploadXLogFiles(dates, sendListener);
    }


    /***
     * 进行远端加载so并尝试执行hlog
     * @param version so版本
     * @param abi abi
     * @param loadSoListener 加载so的回调
     */
    public static void loadSo(String version, String abi, HLog.LoadSoListener loadSoListener) {
        // Looks up getSoManager as a public no-argument method on the helper's runtime class, so
        // the helper needs no compile-time type for it.
        IEsHelper esHelper = EsProxy.get();
        Class<? extends IEsHelper> esHelperClass = esHelper.getClass();
        try {
            Method getSoManagerMethod = esHelperClass.getMethod("getSoManager");
            Object soManager = getSoManagerMethod.invoke(esHelper);
            if (soManager != null) {
                Method prepareSoMethod = null;
                Method loadLibraryMethod = null;
                Method loadLibraryWithCompletionMethod = null;
                Class<?> soManagerClass = soManager.getClass();
                Method[] methods = soManagerClass.getMethods();
                // A three-parameter method whose third parameter is not String-like is taken as
                // prepareSo, and that third type is the callback interface. Two String-like
                // parameters mark loadLibrary. A String-like first parameter with a
                // non-String-like second marks the completion variant.
                for (Method method : methods) {
                    Class<?>[] parameterTypes = method.getParameterTypes();
                    // isAssignableFrom(String.class) also accepts Object or CharSequence
                    // parameters as String-like. The loop stops once prepare and load are both found.
                    if (parameterTypes.length == 3 && !parameterTypes[2].isAssignableFrom(String.class)) {
                        Log.d(TAG, "命中方法 " + method);
                        prepareSoMethod = method;
                        if (loadLibraryMethod != null) {
                            break;
                        }
                    } else if (parameterTypes.length == 2 && parameterTypes[0].isAssignableFrom(String.class) && parameterTypes[1].isAssignableFrom(String.class)) {
                        Log.d(TAG, "命中方法 " + method);
                        loadLibraryMethod = method;
                        if (prepareSoMethod != null) {
                            break;
                        }
                    } else if (parameterTypes.length == 2 && parameterTypes[0].isAssignableFrom(String.class) && !parameterTypes[1].isAssignableFrom(String.class)) {
                        Log.d(TAG, "命中方法 " + method);
                        loadLibraryWithCompletionMethod = method;
                        // getMethods returns methods in no particular order, so when several
                        // methods fit one shape, the one picked depends on that order and on when
                        // the loop stops.
                        if (loadLibraryMethod != null && prepareSoMethod != null) {
                            break;
                        }
                    }
                }
                if (loadLibraryMethod != null) {
                    // The prepareSo path wins and is called as (version, false, callback); its
                    // success handler then runs loadLibrary(version, abi).
                    if (prepareSoMethod != null) {
                        // 使用第一个优先加载
                        Class<?>[] prepareSoParameterTypes = prepareSoMethod.getParameterTypes();
                        Class<?> callbackClazz = prepareSoParameterTypes[2];
                        // 准备加载so回调
                        Object callback = createLoadSoCallback(callbackClazz, soManager, loadLibraryMethod, version, abi, loadSoListener);
                        // 调用prepareSo加载so
                        prepareSoMethod.invoke(soManager, version, false, callback);
                        return;
                    } else if (loadLibraryWithCompletionMethod != null) {
                        // 没有prepareSo方法，使用loadLibraryWithCompletion
                        loadLibraryWithCompletionMethod.invoke(soManager, version, createLoadSoCallback(loadLibraryWithCompletionMethod.getParameterTypes()[1], soManager, loadLibraryMethod, version, abi, loadSoListener));
                        return;
                    }
                }
                // Reached when loadLibrary is missing, or when it is present but neither prepareSo
                // nor the completion variant was found.
                loadSoListener.onSoLoadFail(-103, "获取prepareSo方法或者loadLibrary方法失败");
            } else {
                Log.e(TAG, "获取soManager失败");
                loadSoListener.onSoLoadFail(-103, "获取soManager失败");
            }
        } catch (Exception e) {
            // Any failure here, including a missing getSoManager or an exception thrown by the
            // invoked prepare method, is reported as -103.
            Log.e(TAG, "反射出错：" + Log.getStackTraceString(e));
            loadSoListener.onSoLoadFail(-103, "反射出错：" + e.getMessage());
        }
    }

    /***
     * xlog旧版，进行复制一份操作，避免发送过程中写入日志导致文件损坏
     * @param filePath 原文件路径
     */
    private static String copyXLogForSend(String filePath) {
        Log.d(TAG, "prepareSend 命中copy");
        // The snapshot sits next to the original with a .copy suffix. It is removed after a
        // successful upload, or by deleteOldXLogs regardless of age.
        String path = filePath + ".copy";
        boolean copied = LogUtils.copyFile(new File(filePath), new File(path));
        if (copied) {
            filePath = path;
        }
        return filePath;
    }

    /***
     * 上传指定日期的xlog日志
     * @param dates 日期数组
     * @param sendListener 上传结果监听器
     */
    public static void upLoadOldXLog(String[] dates, HLog.SendListener sendListener) {
        // On a thread with no Looper, myLooper is null, so the scan and upload run inline on the
        // calling thread.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // 处于主线程直接跳转到子线程操作，因为检测可能耗时
            HLog.submitTask(() -> uploadXLogFilesTask(dates, sendListener));
        } else {
            uploadXLogFiles(dates, sendListener);
        }
    }

    /**
     * 上传xlog文件
     * <p>
     * 完整流程：
     * <ol>
     *     <li>调用findXLogFilesByDates获取文件列表（内部完成复制逻辑）</li>
     *     <li>循环调用UpLoadHelper.uploadFile上传每个文件</li>
     *     <li>上传完成后清理copy文件</li>
     * </ol>
     *
     * @param dates       日期数组
     * @param sendListener 上传结果监听器
     */
    public static void uploadXLogFiles(String[] dates, HLog.SendListener sendListener) {
        Log.d(TAG, "upLoadOldXLog\ndates: " + Arrays.toString(dates));
        // 获取需要上传到文件列表
        ArrayList<String> filePaths = findXLogFilesByDates(dates);
        // No matching file means onSendCancel is the only callback, and onSendStart is never sent.
        if (filePaths.isEmpty()) {
            // 取消上传
            if (sendListener != null) {
                sendListener.onSendCancel();
            }
            return;
        }
        if (sendListener != null) {
            // onSendStart gets the whole list before any upload begins, and each item's index is
            // its position in this list.
            sendListener.onSendStart(filePaths);
        }
        // One-element arrays, so the anonymous listeners can increment the counts: post-successes,
        // and files finished either way. The last file to finish sends the final report.
        int[] successAmount = new int[]{0};
        int[] finishedAmount = new int[]{0};
        int size = filePaths.size();
        for (int i = 0; i < size; i++) {
            // Per-iteration copies, so each listener reports its own index and path.
            int index = i;
            String filePath = filePaths.get(index);
            Log.d(TAG, "send path " + filePath);
            UpLoadHelper.uploadFile(filePath, new UpLoadHelper.UploadFileListener() {
                @Override
                public void onStart() {
                    if (sendListener != null) {
                        sendListener.onItemSendStart(index, filePath);
                    }
                }

                @Override
                public void onProgress(long now, long max) {
                    if (sendListener != null) {
                        sendListener.onItemProgress(index, now, max);
                    }
                }

                @Override
                public void onSuccess() {
                    if (sendListener != null) {
                        sendListener.onItemSuccess(index);
                    }
                    // Only snapshot files are deleted after upload; an original .xlog stays on
                    // disk.
                    if (filePath.endsWith(".copy")) {
                        Log.d(TAG, "删除临时文件 " + filePath);
                        new File(filePath).delete();
                    }
                }

                @Override
                public void onPostSuccess() {
                    if (sendListener != null) {
                        sendListener.onItemPostSuccess(index);
                    }
                    // Example: with size 3, two post-successes and one post-failure bring
                    // finishedAmount to 3 on whichever comes last. successAmount is then 2, so
                    // onSendFail reports total 3, failed 1; three post-successes give
                    // onSendComplete.
                    successAmount[0]++;
                    // 如果是最后一个结束的文件
                    if (++finishedAmount[0] >= size) {
                        if (sendListener != null) {
                            if (successAmount[0] >= size) {
                                sendListener.onSendComplete();
                            } else {
                                sendListener.onSendFail(-101, String.format(Locale.ENGLISH, "总个数：%d, 失败个数：%d", size, size - successAmount[0]));
                            }
                        }
                    }
                }

                @Override
                public void onFail(int errorCode, String errorMessage) {
                    if (sendListener != null) {
                        sendListener.onItemFail(index, errorCode, errorMessage);
                    }
                }

                @Override
                public void onPostFail(int errorCode, String errorMessage) {
                    if (sendListener != null) {
                        sendListener.onItemPostFail(index);
                        // A post failure counts as finished without success, and if it is the last
                        // to finish it reports the aggregate failure.
                        if (++finishedAmount[0] >= size) {
                            sendListener.onSendFail(-101, String.format(Locale.ENGLISH, "总个数：%d, 失败个数：%d", size, size - successAmount[0]));
                        }
                    }
                }
            }, null);
        }
    }
}
