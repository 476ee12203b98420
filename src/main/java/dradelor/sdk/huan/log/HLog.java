/*
 * Provides a static logging facade for an Android app. Each message goes to a console logger and
 * to a file-logging backend, which is chosen at init as Logan or XLog. The facade also uploads
 * dated log files to a server. initLog does some setup on the calling thread and queues the rest
 * on a single-thread executor, where the config is merged, the native library is loaded and
 * innerInitLog sets initCompleted. Until that flag is true, log calls are held by
 * EarlyHLogCacheManager and many other public methods return early. The same executor also runs
 * network config fetching, salvage-task detection and sends started from the main thread; uploads
 * go from findFileByDate through innerSend to UpLoadHelper.
 */
package dradelor.sdk.huan.log;

import android.content.Context;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.huan.dradelor.logan.LoganUtils;
import com.huan.dradelor.xlog.FileUtils;

import dradelor.sdk.huan.log.base.ILog;
import dradelor.sdk.huan.log.base.ILogBase;
import dradelor.sdk.huan.log.base.LogConfig;
import dradelor.sdk.huan.log.base.LogErrorCode;
import dradelor.sdk.huan.log.base.LogFormatUtils;
import dradelor.sdk.huan.log.bean.FindFileResultBean;
import dradelor.sdk.huan.log.bean.NetResultBean;
import dradelor.sdk.huan.log.bean.UploadResultBean;
import dradelor.sdk.huan.log.logan.LogImpLogan;
import dradelor.sdk.huan.log.upload.DeviceInfoHelper;
import dradelor.sdk.huan.log.upload.UpLoadHelper;
import dradelor.sdk.huan.log.xlog.LogImpXLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 日志统一入口，支持 XLog 与 Logan 两种实现
 */
public class HLog implements LogErrorCode {
    private final static String TAG = "HLog";
    /**
     * Stays -1 until InitRunnable copies the merged config's type into it; getLogTypeString maps
     * it back to a name.
     */
    private static int mLogType = -1;
    public final static int LOG_TYPE_X_LOG = 0;
    public final static int LOG_TYPE_LOG_AN = 1;
    /**
     * Created on the executor thread by InitRunnable and null before that, which is why every log
     * method checks it even after the init flag test.
     */
    private static ILog logImp;
    /**
     * Receives every message whether or not init has completed, so console output never depends on
     * the file backend loading.
     */
    private static final ILogBase consoleImp = new LogImpConsole();
    private static ExecutorService mSingleThreadExecutor;
    /**
     * Set on the caller's thread at the first initLog call, so any later call counts as a repeat,
     * even while the first is still running or after its library load failed.
     */
    private static boolean hadInit = false;
    private static InitListener initListener;

    /**
     * Volatile because it is written on the executor thread, or on whichever thread completes a
     * dynamic library load, and read from any caller thread.
     */
    private static volatile boolean initCompleted = false;
    /**
     * Copied from initLog's debug flag; it is passed to the early cache and gates the extra
     * message in prepareSend.
     */
    private static boolean hDebug = false;

    public static boolean hadInitComplete() {
        return initCompleted;
    }

    /**
     * Stored statically and read on the executor thread during init, so it must be set before
     * initLog to receive the early init events.
     */
    public static void setInitListener(InitListener initListener) {
        HLog.initListener = initListener;
    }

    /**
     * 初始化日志，此方法只需执行一次，加载完成可使用静态日志接口。
     *
     * @param context 应用全局的 applicationContext，避免内存泄露
     * @param config  日志初始化配置，为空采用默认配置
     * @param debug   是否是调试模式
     */
    public static void initLog(Context context, LogConfig config, boolean debug) {
        // Passes a null library listener, which selects the static library path in InitRunnable.
        initLog(context, config, debug, null);
    }

    public static void detectSalvageTask(boolean enableSend) {
        detectSalvageTask(enableSend, null);
    }

    /**
     * Fetches the salvage task on the executor and parses the fields upload, taskStatus and id.
     * Status 0 reads the "dates" array and status 4 reads "failDates". Errors are reported as -101
     * for a failed request, -102 for an empty body and -103 for bad JSON.
     */
    public static void detectSalvageTask(boolean enableSend, SendListener sendListener) {
        if (!initCompleted) {
            Log.w(TAG, "初始化未完成，detectSalvageTask");
            return;
        }
        mSingleThreadExecutor.submit(() -> {
            String salvageConfig;
            NetResultBean salvageResult = UpLoadHelper.getSalvageConfig();
            if (salvageResult.success) {
                salvageConfig = salvageResult.resJson;
            } else {
                salvageConfig = null;
                if (sendListener != null) {
                    sendListener.onDetectError(-101, salvageResult.resCode + " ：" + salvageResult.errorMsg);
                    return;
                }
            }
            if (!TextUtils.isEmpty(salvageConfig)) {
                try {
                    JSONObject obj = new JSONObject(salvageConfig);
                    boolean hasSalvage = obj.optBoolean("upload");
                    int taskStatus = obj.optInt("taskStatus", -1);
                    long salvageId = obj.optLong("id");
                    // Example: {"upload":true,"taskStatus":4,"failDates":["a","b"],"id":7} reports
                    // tags [a,b] and, when enableSend is set, uploads them under task id 7. Any
                    // other status or a false upload flag reports no task.
                    if (hasSalvage && (0 == taskStatus || 4 == taskStatus)) {
                        //需要回捞
                        String dateKey;
                        if (0 == taskStatus) {//正常回捞
                            dateKey = "dates";
                        } else {//回捞失败重试
                            dateKey = "failDates";
                        }
                        JSONArray dates = obj.optJSONArray(dateKey);
                        if (dates != null && dates.length() > 0) {
                            int len = dates.length();
                            String[] fileNames = new String[len];
                            for (int i = 0; i < len; i++) {
                                fileNames[i] = dates.optString(i);
                            }
                            if (sendListener != null) {
                                sendListener.onDetectSuccess(true, fileNames);
                            }
                            // This runs on the executor thread, which is not the main looper, so
                            // send uploads inline and the executor stays busy until every file is
                            // done.
                            if (enableSend) {
                                send(fileNames, sendListener, null, salvageId);
                            }
                        } else {
                            // A task with no dates is reported as present with null tags; nothing
                            // is uploaded and the server is not notified.
                            if (sendListener != null) {
                                sendListener.onDetectSuccess(true, null);
                            }
                        }
                    } else {
                        if (sendListener != null) {
                            sendListener.onDetectSuccess(false, null);
                        }
                    }
                } catch (JSONException e) {
                    e(TAG, "回捞任务接口数据解析失败：" + e.getMessage());
                    if (sendListener != null) {
                        sendListener.onDetectError(-103, "json解析出错：" + e.getMessage());
                    }
                }

            } else {
                if (sendListener != null) {
                    sendListener.onDetectError(-102, "接口数据为空");
                }
            }
        });
    }

    /**
     * 初始化日志，此方法只需执行一次，加载完成可使用静态日志接口。
     *
     * @param context    应用全局的 applicationContext，避免内存泄露
     * @param config     日志初始化配置，为空采用默认配置
     * @param debug      是否是调试模式
     * @param soListener 动态 so 加载监听，为空时加载静态 so
     */
    public static void initLog(Context context, LogConfig config, boolean debug, LoadSoListener soListener) {
        Log.d(TAG, "initLog hadInit " + hadInit + "\nconfig：" + config);
        // A repeat call only notifies both listeners; the config and debug flag passed to it are
        // ignored.
        if (hadInit) {
            if (soListener != null) {
                soListener.onSoLoadRepeat();
            }
            if (initListener != null) {
                initListener.onInitRepeat();
            }
            return;
        }
        hadInit = true;
        hDebug = debug;
        // Runs on the caller's thread before anything is queued, so DeviceInfoHelper has the
        // context, and the early cache is configured when config is non-null, before the executor
        // starts.
        initHelper(context, config);
        initSingleThread();
        // Everything after this point happens on the executor: config merge, backend creation,
        // library load and innerInitLog.
        mSingleThreadExecutor.submit(new InitRunnable(context, config, debug, soListener));
    }

    private static void initSingleThread() {
        if (mSingleThreadExecutor == null) {
            mSingleThreadExecutor = Executors.newSingleThreadExecutor();
        }
    }

    /**
     * Carries the initLog arguments to the executor thread and drives the merge, backend choice
     * and library load that lead to innerInitLog.
     */
    private static class InitRunnable implements Runnable {
        private final Context context;
        private final LogConfig config;
        private final boolean debug;
        private final LoadSoListener listener;

        public InitRunnable(Context context, LogConfig config, boolean debug, LoadSoListener listener) {
            this.context = context;
            this.config = config;
            this.debug = debug;
            this.listener = listener;
        }

        @Override
        public void run() {
            Log.d(TAG, "开始执行 InitRunnable");
            if (initListener != null) {
                initListener.onMergeConfigStart();
            }
            // The config is replaced by the merged one here, and every later step uses logConfig
            // rather than the argument.
            LogConfig logConfig = initConfig(context, config);
            if (initListener != null) {
                initListener.onMergeConfigFinish(logConfig);
            }
            mLogType = logConfig.getType();
            // Any type other than LOG_TYPE_LOG_AN selects XLog, so an unexpected value still
            // yields a backend.
            logImp = (mLogType == LOG_TYPE_LOG_AN) ? new LogImpLogan() : new LogImpXLog();
            Log.d(TAG, logImp + " 创建完成");
            // Dynamic path: the caller's listener receives the backend's remote and local library
            // names plus an inner listener, and init proceeds only when the caller reports back
            // through that inner listener.
            if (listener != null) {
                if (initListener != null) {
                    initListener.onSoLoadStart(true);
                }
                listener.onSoNeedLoad(logImp.getRemoteSoName(), logImp.getSoName(), new LoadSoListener() {
                    @Override
                    public void onSoNeedLoad(String remoteSoName, String soName, LoadSoListener listener) {
                        SoLoadHandler.handleNeedLoad(this, remoteSoName, soName, listener);
                    }


                    @Override
                    public void onSoLoadComplete() {
                        if (initListener != null) {
                            initListener.onSoLoadFinish(true);
                        }
                        Log.d(TAG, "动态so加载完成");
                        innerInitLog(context, logConfig, debug);
                    }

                    @Override
                    public void onSoLoadFail(int errCode, String errMsg) {
                        if (initListener != null) {
                            initListener.onSoLoadFail(true, errCode, errMsg);
                        }
                        Log.d(TAG, "动态so加载失败 " + errMsg);
                    }

                    @Override
                    public void onSoLoadRepeat() {
                        SoLoadHandler.handleRepeat(this);
                    }
                });
            } else {
                if (initListener != null) {
                    initListener.onSoLoadStart(false);
                }
                Log.d(TAG, "静态so");
                // Static path: the backend loads its own library synchronously on the executor
                // thread.
                if (logImp.loadSo()) {
                    if (initListener != null) {
                        initListener.onSoLoadFinish(false);
                    }
                    innerInitLog(context, logConfig, debug);
                } else {
                    if (initListener != null) {
                        initListener.onSoLoadFail(false, -104, "静态so加载失败");
                    }
                    Log.d(TAG, "静态so加载失败");
                }
            }
        }
    }

    /**
     * With a null config only the context is set; the early cache, privacy flag and base URL keep
     * whatever state their helpers start with.
     */
    private static void initHelper(Context context, LogConfig config) {
        DeviceInfoHelper.setContext(context);
        if (config == null) {
            return;
        }
        EarlyHLogCacheManager.init(config.isCacheEarlyLogs(), hDebug);
        DeviceInfoHelper.setHadAgreePrivate(config.isAgreePrivate());
        String baseUrl = config.getBaseUrl();
        if (!TextUtils.isEmpty(baseUrl)) {
            UpLoadHelper.setBaseUrl(baseUrl);
        }
    }

    /**
     * The backends are initialized before the flag is set, so any log call that sees initCompleted
     * true reaches an initialized backend.
     */
    private static void innerInitLog(Context context, LogConfig config, boolean debug) {
        logImp.init(context, config, debug);
        consoleImp.init(context, config, debug);
        initCompleted = true;
        EarlyHLogCacheManager.flushAndClear();

        if (initListener != null) {
            initListener.onInitComplete();
        }
        // Cleanup runs inline on the current thread after onInitComplete, while the network fetch
        // is only queued on the executor.
        deleteCopyAndTimeOutFiles(config.getMaxAliveDay());
        Log.d(TAG, "初始化完成");
        if (debug) {
            HLog.d(TAG, "logConfig-->" + config);
        }
        fetchNetConfigAsync(context, config);
    }

    /**
     * 异步拉取网络配置，缓存到 SharedPreferences，下次启动生效。
     * 获取到的配置不会改变本次已初始化的日志行为。
     */
    private static void fetchNetConfigAsync(Context context, LogConfig config) {
        //跳过网络配置时不拉取
        if (config.isJumpNetWorkConfig()) {
            return;
        }
        // The JSON stored here is read by initConfig on the next initLog, so it never changes the
        // running config. A null or empty body leaves the previous cache in place, and a failed
        // request is reported to initListener.
        mSingleThreadExecutor.submit(new Runnable() {
            @Override
            public void run() {
                NetResultBean netResult = UpLoadHelper.getGlobalConfig();
                if (netResult.success) {
                    String netJson = netResult.resJson;
                    if (netJson != null && !netJson.isEmpty()) {
                        context.getSharedPreferences("huan_log_config", Context.MODE_PRIVATE)
                                .edit()
                                .putString("net_config_json", netJson)
                                .apply();
                        Log.d(TAG, "fetchNetConfigAsync: 网络配置已缓存，将在下次初始化时生效");
                    }
                } else {
                    if (initListener != null) {
                        initListener.onGetNetConfigError(netResult.resCode, netResult.errorMsg);
                    }
                }
            }
        });
    }

    /**
     * Merge order: a null config becomes the builder default, checkPrams runs, then the cached
     * network JSON is applied unless skipped, and fillDefaultValue fills whatever is still unset.
     */
    private static LogConfig initConfig(Context context, LogConfig config) {
        if (config == null) {
            config = new LogConfig.Builder().build();
        }
        config.checkPrams(context);
        boolean jumpNetWorkConfig = config.isJumpNetWorkConfig();
        // The cached string may be null on a first run or after a failed fetch; fillNetWorkValue
        // receives it as is.
        if (!jumpNetWorkConfig) {
            //读取缓存的网络配置
            String netConfig = context.getSharedPreferences("huan_log_config", Context.MODE_PRIVATE)
                    .getString("net_config_json", null);
            Log.d(TAG, "initConfig config1 read cache " + config);
            LogConfig.fillNetWorkValue(config, netConfig);
        }

        Log.d(TAG, "initConfig config2 " + config);
        LogConfig.fillDefaultValue(config);
        Log.d(TAG, "initConfig config3 " + config);
        return config;
    }


    /**
     * 删除临时 copy 文件及超过保存天数的日志文件
     *
     * @param maxAliveDay 日志保存天数，单位天
     */
    private static void deleteCopyAndTimeOutFiles(long maxAliveDay) {
        // Deletes every .copy file in the backend's log directory, plus any file last modified
        // more than maxAliveDay days ago.
        Log.d(TAG, "deleteCopyAndTimeOutFiles 线程：" + Thread.currentThread().getName());
        if (logImp != null) {
            String logDir = logImp.getLogDir();
            File cacheFile = new File(logDir);
            if (cacheFile.isDirectory()) {
                File[] cacheLogFiles = cacheFile.listFiles();
                if (cacheLogFiles != null) {
                    for (File file : cacheLogFiles) {
                        // The int constant times a long day count is computed as a long. Example:
                        // maxAliveDay 7 gives a limit of 604,800,000 ms, so a file modified eight
                        // days ago is deleted.
                        if (file != null && (file.getName().endsWith(".copy") || (System.currentTimeMillis() - file.lastModified()) > (86400000 * maxAliveDay))) {
                            file.delete();
                        }
                    }
                }
            }
        }
    }

    /**
     * Asks the backend to write out buffered content; before init there is nothing to flush and
     * the call is dropped.
     */
    public static void flush() {
        if (!initCompleted) {
            Log.w(TAG, "初始化未完成，flush");
            return;
        }
        if (logImp != null) {
            logImp.flush();
        }
    }

    /**
     * Only paths ending in .copy are deleted, so this cannot remove a backend's own log files,
     * only the temporary copies made by prepareSend.
     */
    public static void deleteCopyFiles(ArrayList<String> filePaths) {
        if (!initCompleted) {
            Log.w(TAG, "初始化未完成，deleteCopyFiles");
            return;
        }
        if (filePaths != null && !filePaths.isEmpty()) {
            for (String path : filePaths) {
                if (!TextUtils.isEmpty(path) && path.endsWith(".copy")) {
                    File f = new File(path);
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        }
    }

    /**
     * Same pattern for every level: before init the message is cached with a numeric level (v 0, d
     * 1, i 2, w 3, e 4, f 5); after init it goes to the backend, and in both cases it also goes to
     * the console.
     */
    public static void v(String tag, String tips) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(0, tag, tips, null, null, null);
        } else {
            if (logImp != null) {
                logImp.v(tag, tips);
            }
        }
        consoleImp.v(tag, tips);
    }

    /**
     * Format and args are cached unformatted and passed to the backend unformatted, so formatting
     * happens inside the cache or the backend.
     */
    public static void v(String tag, String format, Object... args) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(0, tag, null, format, args, null);
        } else {
            if (logImp != null) {
                logImp.v(tag, format, args);
            }
        }
        consoleImp.v(tag, format, args);
    }

    public static void i(String tag, String tips) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(2, tag, tips, null, null, null);
        } else {
            if (logImp != null) {
                logImp.i(tag, tips);
            }
        }
        consoleImp.i(tag, tips);
    }

    public static void e(String tag, String tips) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(4, tag, tips, null, null, null);
        } else {
            if (logImp != null) {
                logImp.e(tag, tips);
            }
        }
        consoleImp.e(tag, tips);
    }

    public static void w(String tag, String tips) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(3, tag, tips, null, null, null);
        } else {
            if (logImp != null) {
                logImp.w(tag, tips);
            }
        }
        consoleImp.w(tag, tips);
    }

    public static void d(String tag, String tips) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(1, tag, tips, null, null, null);
        } else {
            if (logImp != null) {
                logImp.d(tag, tips);
            }
        }
        consoleImp.d(tag, tips);
    }

    public static void f(String tag, String tips) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(5, tag, tips, null, null, null);
        } else {
            if (logImp != null) {
                logImp.f(tag, tips);
            }
        }
        consoleImp.f(tag, tips);
    }

    public static void i(String tag, String format, Object... args) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(2, tag, null, format, args, null);
        } else {
            if (logImp != null) {
                logImp.i(tag, format, args);
            }
        }
        consoleImp.i(tag, format, args);
    }

    /**
     * In the cache the tips text goes into the format slot with null args alongside the throwable,
     * unlike the plain two-argument overload, which uses the tips slot.
     */
    public static void e(String tag, String tips, Throwable tr) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(4, tag, null, tips, null, tr);
        } else {
            if (logImp != null) {
                logImp.e(tag, tips, tr);
            }
        }
        consoleImp.e(tag, tips, tr);
    }

    /**
     * The throwable comes before the varargs here, so a call whose first extra argument is a
     * Throwable resolves to this overload rather than the plain format one.
     */
    public static void e(String tag, String format, Throwable tr, Object... args) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(4, tag, null, format, args, tr);
        } else {
            if (logImp != null) {
                logImp.e(tag, format, tr, args);
            }
        }
        consoleImp.e(tag, format, tr, args);
    }

    public static void e(String tag, String format, Object... args) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(4, tag, null, format, args, null);
        } else {
            if (logImp != null) {
                logImp.e(tag, format, args);
            }
        }
        consoleImp.e(tag, format, args);
    }

    /**
     * Cached the same way as the error overload with a throwable: tips in the format slot with
     * null args.
     */
    public static void w(String tag, String tips, Throwable tr) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(3, tag, null, tips, null, tr);
        } else {
            if (logImp != null) {
                logImp.w(tag, tips, tr);
            }
        }
        consoleImp.w(tag, tips, tr);
    }

    public static void w(String tag, String format, Throwable tr, Object... args) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(3, tag, null, format, args, tr);
        } else {
            if (logImp != null) {
                logImp.w(tag, format, tr, args);
            }
        }
        consoleImp.w(tag, format, tr, args);
    }

    public static void w(String tag, String format, Object... args) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(3, tag, null, format, args, null);
        } else {
            if (logImp != null) {
                logImp.w(tag, format, args);
            }
        }
        consoleImp.w(tag, format, args);
    }

    public static void d(String tag, String format, Object... args) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(1, tag, null, format, args, null);
        } else {
            if (logImp != null) {
                logImp.d(tag, format, args);
            }
        }
        consoleImp.d(tag, format, args);
    }

    /**
     * Level 5 is cached for f, one above error in this class's numbering.
     */
    public static void f(String tag, String tips, Throwable tr) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(5, tag, null, tips, null, tr);
        } else {
            if (logImp != null) {
                logImp.f(tag, tips, tr);
            }
        }
        consoleImp.f(tag, tips, tr);
    }

    public static void f(String tag, String format, Throwable tr, Object... args) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(5, tag, null, format, args, tr);
        } else {
            if (logImp != null) {
                logImp.f(tag, format, tr, args);
            }
        }
        consoleImp.f(tag, format, tr, args);
    }

    public static void f(String tag, String format, Object... args) {
        if (!initCompleted) {
            EarlyHLogCacheManager.cacheLog(5, tag, null, format, args, null);
        } else {
            if (logImp != null) {
                logImp.f(tag, format, args);
            }
        }
        consoleImp.f(tag, format, args);
    }

    /**
     * Returns null before init and an empty string for a type that is neither constant, even
     * though such a type still got an XLog backend.
     */
    public static String getLogTypeString() {
        if (!initCompleted) {
            Log.w(TAG, "初始化未完成，getLogTypeString");
            return null;
        }
        if (mLogType == LOG_TYPE_LOG_AN) {
            return "logan";
        } else if (mLogType == LOG_TYPE_X_LOG) {
            return "xLog";
        }
        return "";
    }

    /**
     * A fixed string returned without any init check.
     */
    public static String getVersion() {
        return "0.1.2";
    }

    /**
     * 获取所有日志文件路径列表
     */
    public static ArrayList<String> getAllLogFiles() {
        // After init this returns an empty list, not null, when there is no backend or the
        // directory is missing.
        if (!initCompleted) {
            Log.w(TAG, "初始化未完成，getAllLogFiles");
            return null;
        }
        ArrayList<String> logs = new ArrayList<>();
        // Reads the static field once so the checks and uses below all see the same backend.
        ILog logImp = HLog.logImp;
        if (logImp != null) {
            String dirPath = logImp.getLogDir();
            if (dirPath != null) {
                File dir = new File(dirPath);
                if (dir.isDirectory()) {
                    File[] logFiles = dir.listFiles();
                    if (logFiles != null) {
                        // Every entry is included, including .copy files and any subdirectories,
                        // with no filtering by date.
                        for (File file : logFiles) {
                            if (file != null && file.exists()) {
                                String filePath = file.getAbsolutePath();
                                logs.add(filePath);
                            }
                        }
                    }
                }
            }
        }
        return logs;
    }

    /**
     * 根据日期上传日志，主线程调用时切换到后台线程执行
     *
     * @param tagsByDate 日志日期
     * @param listener   结果监听器
     */
    public static void send(String[] tagsByDate, SendListener listener) {
        send(tagsByDate, listener, null);
    }

    public static void send(String[] tagsByDate, SendListener listener, Map<String, Object> params) {
        send(tagsByDate, listener, params, null);
    }

    /**
     * 根据日期上传日志，主线程调用时切换到后台线程执行
     *
     * @param tagsByDate   日志日期
     * @param listener     结果监听器
     * @param upLoadParams 附带参数
     * @param taskId       回捞任务 id，为空时不通知任务结果
     */
    public static void send(String[] tagsByDate, SendListener listener, Map<String, Object> upLoadParams, Long taskId) {
        // When called from the main looper the work is queued on the executor and this returns at
        // once; from any other thread the upload runs inline and blocks that thread.
        if (!initCompleted) {
            Log.w(TAG, "初始化未完成，send");
            return;
        }
        if (Looper.myLooper() == Looper.getMainLooper()) {
            Log.d(TAG, "主线程调用send");
            mSingleThreadExecutor.submit(() -> {
                innerSend(tagsByDate, listener, upLoadParams, taskId);
            });
        } else {
            Log.d(TAG, "子线程调用send " + Thread.currentThread().getName());
            innerSend(tagsByDate, listener, upLoadParams, taskId);
        }
    }

    /**
     * 根据日期返回日志文件路径list
     *
     * @param tagsByDate 日志日期
     * @return ArrayList<String>
     */
    public static ArrayList<String> getSendFilesPath(String[] tagsByDate) {
        // Goes through findFileByDate, so for the current date it also flushes the backend and may
        // create a .copy file that the caller should later remove with deleteCopyFiles.
        if (!initCompleted) {
            Log.w(TAG, "初始化未完成，getSendFilesPath");
            return null;
        }
        FindFileResultBean findFileResultBean = findFileByDate(tagsByDate);
        ArrayList<String> fileList;
        if (findFileResultBean != null) {
            fileList = findFileResultBean.filePaths;
        } else {
            fileList = null;
        }
        return fileList;
    }

    /**
     * Uploads the files found for the given dates one by one, then decides between failure and
     * completion from the failure list, notifying the salvage task when taskId is non-null.
     */
    private static void innerSend(String[] tagsByDate, SendListener listener, Map<String, Object> upLoadParams, Long taskId) {
        ArrayList<String> fileList;
        FindFileResultBean findFileResultBean = findFileByDate(tagsByDate);
        if (findFileResultBean != null) {
            fileList = findFileResultBean.filePaths;
        } else {
            fileList = null;
        }
        // No dates matched a file, or no valid array was given: the send is cancelled, and a
        // salvage task is closed with status 5.
        if (fileList == null || fileList.isEmpty()) {
            if (listener != null) {
                listener.onSendCancel();
            }
            if (taskId != null) {
                NetResultBean netResultBean = UpLoadHelper.notifyTaskComplete(taskId, 5, "", "未找到指定日期日志");
                if (netResultBean.success) {
                    if (listener != null) {
                        listener.onCancelSuccess();
                    }
                } else {
                    if (listener != null) {
                        listener.onCancelFail(netResultBean.resCode, netResultBean.errorMsg);
                    }
                }
            }
            return;
        }
        if (listener != null) {
            listener.onSendStart(fileList);
        }
        int totalSize = fileList.size();
        ArrayList<UploadResultBean> resultBeans = new ArrayList<>();
        ArrayList<UploadResultBean> failResultBeans = new ArrayList<>();
        // findFileByDate appends to findDates and filePaths together, so index i in fileList
        // always belongs to filterDates.get(i).
        ArrayList<String> filterDates = findFileResultBean.findDates;
        for (int i = 0; i < totalSize; i++) {
            String path = fileList.get(i);
            Log.d(TAG, "send path " + path);

            // One result bean per file, filled by whichever of the success or failure callbacks
            // fires.
            UploadResultBean uploadResultBean = new UploadResultBean();
            int finalI = i;

            // The summary after this loop reads the lists filled by these callbacks, so it only
            // reflects callbacks that have run by the time uploadFile returns.
            UpLoadHelper.uploadFile(
                    path,
                    new UpLoadHelper.UploadFileListener() {
                        @Override
                        public void onProgress(long current, long max) {
                            if (listener != null) {
                                listener.onItemProgress(finalI, current, max);
                            }
                        }

                        @Override
                        public void onStart() {
                            if (listener != null) {
                                listener.onItemSendStart(finalI, path);
                            }
                        }

                        @Override
                        public void onPostSuccess() {
                            if (listener != null) {
                                listener.onItemPostSuccess(finalI);
                            }
                            uploadResultBean.isSuccess = true;
                            uploadResultBean.date = filterDates.get(finalI);
                            resultBeans.add(uploadResultBean);
                        }

                        @Override
                        public void onFail(int errCode, String errMsg) {
                            if (listener != null) {
                                listener.onItemFail(finalI, errCode, errMsg);
                            }
                            uploadResultBean.isSuccess = false;
                            uploadResultBean.date = filterDates.get(finalI);
                            uploadResultBean.errCode = errCode;
                            uploadResultBean.errMsg = errMsg;
                            failResultBeans.add(uploadResultBean);
                        }

                        @Override
                        public void onPostFail(int resCode, String errorMsg) {
                            if (listener != null) {
                                listener.onItemPostFail(finalI);
                            }
                            uploadResultBean.isSuccess = false;
                            uploadResultBean.date = filterDates.get(finalI);
                            // A post failure always records -103, so buildFailMessage gives it the
                            // third label, with the server code kept in the message.
                            uploadResultBean.errCode = -103;
                            uploadResultBean.errMsg = resCode + " ：" + errorMsg;
                            failResultBeans.add(uploadResultBean);
                        }

                        @Override
                        public void onSuccess() {
                            if (listener != null) {
                                listener.onItemSuccess(finalI);
                            }
                            // Only temporary copies are deleted after a successful upload;
                            // original log files stay on disk.
                            if (path.endsWith(".copy")) {
                                Log.d(TAG, "删除临时文件 " + path);
                                File f = new File(path);
                                f.delete();
                            }
                        }
                    },
                    upLoadParams
            );

        }

        // Success is judged only from the failure list; the success list is not consulted.
        boolean uploadError = !failResultBeans.isEmpty();
        if (taskId != null) {
            // With a task and any failure, the listener gets onSendFail and the server gets status
            // 4 with the failed dates. The return means onSendFail fires at most twice and
            // onSendComplete never fires.
            if (uploadError) {
                if (listener != null) {
                    listener.onSendFail(-101, String.format(Locale.ENGLISH, "总个数：%d, 失败个数：%d", totalSize, failResultBeans.size()));
                }
                StringBuilder filters = new StringBuilder();
                StringBuilder outErrorMsg = buildFailMessage(failResultBeans, filters);
                NetResultBean netResultBean = UpLoadHelper.notifyTaskComplete(taskId, 4, filters.toString(), outErrorMsg.toString());
                if (!netResultBean.success && listener != null) {
                    listener.onSendFail(-102, netResultBean.resCode + " ：" + netResultBean.errorMsg);
                }
                return;
            } else {
                ArrayList<String> emptyDates = findFileResultBean.emptyDates;
                String noFindError;
                // Example: emptyDates [a, b] builds "未找到日期：a，b" as the completion note; with none
                // missing the note is empty.
                if (emptyDates.isEmpty()) {
                    noFindError = "";
                    Log.d(TAG, "文件上传全部完成 通知任务完成" + taskId);
                } else {
                    StringBuilder builder = new StringBuilder("未找到日期：");
                    int size = emptyDates.size();
                    for (int i = 0; i < size; i++) {
                        builder.append(emptyDates.get(i));
                        if (i < size - 1) {
                            builder.append("，");
                        }
                    }
                    noFindError = builder.toString();
                }

                // Status 1 closes the task as done. If that notification fails, the listener gets
                // -102 and no onSendComplete, even though every file uploaded.
                NetResultBean netResultBean = UpLoadHelper.notifyTaskComplete(taskId, 1, "", noFindError);
                if (!netResultBean.success) {
                    if (listener != null) {
                        listener.onSendFail(-102, netResultBean.resCode + " ：" + netResultBean.errorMsg);
                    }
                    return;
                }
            }
        }

        // Reached without a task, or with a task whose completion notice succeeded; in the latter
        // case uploadError is false, so the task path ends in onSendComplete.
        if (uploadError) {
            if (listener != null) {
                listener.onSendFail(-101, String.format(Locale.ENGLISH, "总个数：%d, 失败个数：%d", totalSize, failResultBeans.size()));
            }
        } else {
            if (listener != null) {
                listener.onSendComplete();
            }
        }
    }

    /**
     * Fills filters with comma-joined dates and returns a labelled message. Example: two failures
     * dated a (-101, "x") and b (-103, "y") give filters "a,b" and the message
     * "执行失败日期：a（获取上传链接失败：x），b（提交文件信息失败：y）".
     */
    private static StringBuilder buildFailMessage(ArrayList<UploadResultBean> failResultBeans, StringBuilder filters) {
        StringBuilder outErrorMsg = new StringBuilder("执行失败日期：");
        int errorCount = failResultBeans.size();
        for (int i = 0; i < errorCount; i++) {
            UploadResultBean uploadResultBean = failResultBeans.get(i);
            filters.append(uploadResultBean.date);
            if (i < errorCount - 1) {
                filters.append(",");
            }
            outErrorMsg.append(uploadResultBean.date);
            String other;
            // Codes -101 to -103 get their own labels; any other code from onFail falls to the
            // unknown label.
            switch (uploadResultBean.errCode) {
                case -101:
                    other = "（获取上传链接失败：";
                    break;
                case -102:
                    other = "（文件上传过程失败：";
                    break;
                case -103:
                    other = "（提交文件信息失败：";
                    break;
                default:
                    other = "（未知错误：";
                    break;
            }
            outErrorMsg.append(other).append(uploadResultBean.errMsg).append("）");
            if (i < errorCount - 1) {
                outErrorMsg.append("，");
            }
        }
        return outErrorMsg;
    }

    /**
     * Tasks share the single executor with init, config fetching and queued sends, so they run one
     * at a time in submission order.
     */
    public static void submitTask(Runnable task) {
        if (!initCompleted) {
            Log.w(TAG, "初始化未完成，submitTask");
            return;
        }
        mSingleThreadExecutor.submit(task);
    }

    /**
     * Returns null before init, without a backend, or for a null or empty array. Empty strings are
     * skipped and land in neither list. Example: ["d1", "", "d2"] where only d1 has a file gives
     * findDates [d1], filePaths [path1] and emptyDates [d2].
     */
    public static FindFileResultBean findFileByDate(String[] tagsByDate) {
        if (!initCompleted) {
            Log.w(TAG, "初始化未完成，findFileByDate");
            return null;
        }
        FindFileResultBean resultBean;
        if (logImp != null && tagsByDate != null && tagsByDate.length >= 1) {
            resultBean = new FindFileResultBean();
            ArrayList<String> fileList = null;
            // The requested date and the current time are compared through their string forms, so
            // only an exactly equal value counts as today.
            String currentDate = String.valueOf(LoganUtils.getCurrentTime());
            for (String dateString : tagsByDate) {
                if (!TextUtils.isEmpty(dateString)) {
                    long dateTime = LogFormatUtils.getDateTime(dateString);
                    boolean isCurrentDate = String.valueOf(dateTime).equals(currentDate);
                    // Today's file is flushed before its path is looked up, so buffered lines are
                    // on disk before it is copied.
                    if (dateTime > 0 && isCurrentDate) {
                        logImp.d(TAG, "prepareSend刷新前 " + dateString);
                        logImp.flush();
                    }
                    String cachePath = logImp.getLogFilePath(dateString);
                    if (!TextUtils.isEmpty(cachePath)) {
                        resultBean.findDates.add(dateString);
                        if (fileList == null) {
                            fileList = new ArrayList<>();
                        }
                        if (isCurrentDate) {
                            // Today's file may still be written to, so a copy is sent instead;
                            // other dates use the log file directly.
                            cachePath = prepareSend(cachePath);
                        }
                        fileList.add(cachePath);
                    } else {
                        resultBean.emptyDates.add(dateString);
                    }
                }
            }
            // Stays null when no date matched, which innerSend treats the same as an empty list.
            resultBean.filePaths = fileList;
        } else {
            resultBean = null;
        }
        return resultBean;
    }

    /**
     * 将日志文件复制为 .copy 临时文件
     *
     * @param logFileCachePath 日志文件路径
     * @return 复制成功返回 copy 路径，否则返回原路径
     */
    private static String prepareSend(String logFileCachePath) {
        String result;
        if (hDebug) {
            Log.d(TAG, "prepareSend 命中copy");
        }
        // The copy sits beside the original with .copy appended. If copying fails the original
        // path is returned, so the caller cannot tell which one it received except by the suffix.
        String copyPath = logFileCachePath + ".copy";
        File cacheFile = new File(logFileCachePath);
        File copyFile = new File(copyPath);
        if (FileUtils.copyFile(cacheFile, copyFile)) {
            result = copyPath;
        } else {
            result = logFileCachePath;
        }
        return result;
    }

    /**
     * 调整日志输出级别
     *
     * @param logLevel 日志级别
     */
    public static void setLogLevel(int logLevel) {
        // Before init the level change is dropped entirely, including for the console.
        if (!initCompleted) {
            Log.w(TAG, String.format("初始化未完成，setLogLevel %d", logLevel));
            return;
        }
        if (logImp != null) {
            logImp.setLevel(logLevel);
        }
        consoleImp.setLevel(logLevel);
    }

    /**
     * Read from the console logger, so it answers even before init and does not check the backend.
     */
    public static int getLogLevel() {
        return consoleImp.getLevel();
    }

    /**
     * Stored through DeviceInfoHelper without an init check, so it can be set before initLog.
     */
    public static void setUserId(String userId) {
        DeviceInfoHelper.setUserId(userId);
    }

    public static String getUserId() {
        return DeviceInfoHelper.getUserId();
    }

    /**
     * Result of the salvage check: hasTask is true when a task with status 0 or 4 exists, and tags
     * may be null when that task has no dates.
     */
    public interface TaskDetectListener {
        /**
         * 回捞任务检测完成
         */
        void onDetectSuccess(boolean hasTask, String[] tags);

        /**
         * 检测服务端数据出错了
         */
        void onDetectError(int errCode, String errorMsg);

    }

    /**
     * Receives upload events. The item callbacks carry the file's index in the list given to
     * onSendStart, and the send ends in exactly one of the complete, fail or cancel paths.
     */
    public interface SendListener extends TaskDetectListener {
        /**
         * 开始上传，回调待上传的文件列表
         */
        void onSendStart(ArrayList<String> uploadList);

        /**
         * Index is the position in the upload list, not in the requested date array, since dates
         * without files are dropped.
         */
        void onItemProgress(int index, long current, long max);

        void onItemSendStart(int index, String path);

        void onItemFail(int index, int errCode, String errMsg);

        void onItemPostFail(int index);

        void onItemPostSuccess(int index);

        void onItemSuccess(int index);

        /**
         * 文件上传失败或者任务通知接口失败了
         */
        void onSendFail(int errCode, String errorMsg);

        /**
         * 所有文件上传 完成了
         */
        void onSendComplete();

        /**
         * Called when no files matched; the cancel success and failure callbacks follow only when
         * a task id was given.
         */
        void onSendCancel();

        void onCancelSuccess();

        void onCancelFail(int errCode, String errorMsg);
    }

    /**
     * Init events, delivered on the executor thread or on the thread that completes a dynamic
     * library load.
     */
    public interface InitListener {
        void onSoLoadFinish(boolean dynamic);

        void onSoLoadStart(boolean dynamic);

        /**
         * so 加载失败，日志将无法正常写入
         */
        void onSoLoadFail(boolean dynamic, int errCode, String errMsg);

        /**
         * 初始化完成
         */
        void onInitComplete();

        /**
         * Fired by every initLog call after the first.
         */
        void onInitRepeat();

        void onMergeConfigStart();

        void onMergeConfigFinish(LogConfig config);

        void onGetNetConfigError(int resCode, String resMsg);
    }

    /**
     * Used both by the caller, who is handed library names through onSoNeedLoad, and by the inner
     * listener the caller must call with onSoLoadComplete or onSoLoadFail to finish init.
     */
    public interface LoadSoListener {
        void onSoNeedLoad(String remoteSoName, String soName, LoadSoListener listener);

        void onSoLoadComplete();

        void onSoLoadFail(int errorCode, String errorMsg);

        void onSoLoadRepeat();
    }
}
