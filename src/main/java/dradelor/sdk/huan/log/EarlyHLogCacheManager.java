/*
 * Buffers log calls made before the logger is ready and later replays them through HLog. Before
 * init, cacheLog queues up to MAX_PRE_INIT_LOGS entries. After init, it appends to a second list
 * only if init enabled early logging, and otherwise only warns that the entry was dropped.
 * flushAndClear replays the pre-init queue first, then the post-init list, prefixing each line
 * with its captured time and thread id, and then nulls both buffers so later calls are no longer
 * stored. All three public methods are synchronized on the class, so the static state changes
 * under one lock.
 */
package dradelor.sdk.huan.log;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;

public class EarlyHLogCacheManager {

    private static final String       TAG            = "EarlyHLogCacheManager";
    /**
     * 最多预存 30 条日志
     */
    private static final int MAX_PRE_INIT_LOGS = 30;

    /**
     * Created eagerly so calls before init can be kept; set to null by init with early logging off
     * or by flushAndClear, after which pre-init calls return without storing or warning.
     */
    private static ConcurrentLinkedQueue<EarlyLogBean> mPreInitLogs = new ConcurrentLinkedQueue<>();

    /**
     * Exists only between an init that enabled early logging and the next flushAndClear.
     */
    private static CopyOnWriteArrayList<EarlyLogBean> mEarlyLogs;

    /**
     * Chooses which buffer cacheLog uses; once init sets it, nothing here resets it.
     */
    private static volatile boolean mHasInitCalled = false;

    private static boolean mCacheEarlyLogs = false;
    /**
     * Starts true, so each cacheLog before init echoes to Log.d; init replaces it with the
     * caller's value.
     */
    private static boolean debug           = true;

    /**
     * Each call either stores one EarlyLogBean with the caller's thread id and the current time,
     * or warns via Log.w; nothing reaches HLog until flushAndClear.
     */
    public static synchronized void cacheLog(int level, String tag, String msg, String format, Object[] args, Throwable tr) {
        if (debug) {
            Log.d(TAG, "cacheLog " + level + " " + tag + " " + msg + " " + format);
        }
        if (!mHasInitCalled) {
            //初始化未开始
            if (mPreInitLogs != null) {
                // When the queue already holds 30 entries the incoming call is not stored, so the
                // first 30 calls are the ones kept.
                if (mPreInitLogs.size() >= MAX_PRE_INIT_LOGS) {
                    Log.w(TAG, "预存已满 " + MAX_PRE_INIT_LOGS + "，丢弃旧日志");
                    return;
                }
                mPreInitLogs.offer(new EarlyLogBean(level, tag, msg, format, args, tr, Thread.currentThread().getId(), System.currentTimeMillis()));
            }
            return;
        } else {
            // Reached after init; with early logging off, or once flushAndClear has nulled the
            // list, control falls through to the warning below.
            if (mCacheEarlyLogs && mEarlyLogs != null) {
                //开关打开，添加日志到初始化后收集的早期日志
                mEarlyLogs.add(new EarlyLogBean(level, tag, msg, format, args, tr, Thread.currentThread().getId(), System.currentTimeMillis()));
                return;
            }
        }
        //开关未打开，丢弃日志
        if (msg != null) {
            // The warning shows msg when present, else the raw format string, without applying
            // args.
            Log.w(TAG, String.format("初始化未完成，日志丢弃%s %s", tag, msg));
        } else {
            Log.w(TAG, String.format("初始化未完成，日志丢弃%s %s", tag, format));
        }
    }

    /**
     * 将暂存日志回写，并清空缓存。cacheLog waits for it, so no entry is added while the buffers are
     * written and cleared.
     */
    public static synchronized void flushAndClear() {
        if (debug) {
            HLog.d(TAG, "flushAndClear preInitLogs: " + (mPreInitLogs != null ? mPreInitLogs.size() : 0) + ", earlyLogs: " + (mEarlyLogs != null ? mEarlyLogs.size() : 0));
        }

        // Both flags are taken once; cacheLog cannot add entries meanwhile, so the sizes and loops
        // below see the same buffers.
        boolean needFlushPreInit = mPreInitLogs != null && !mPreInitLogs.isEmpty();
        boolean needFlushEarly = mEarlyLogs != null && !mEarlyLogs.isEmpty();

        if (needFlushPreInit || needFlushEarly) {
            // For example, 3 queued pre-init calls and 2 post-init calls report a total of 5.
            int totalCount = (needFlushPreInit ? mPreInitLogs.size() : 0) + (needFlushEarly ? mEarlyLogs.size() : 0);
            HLog.i(TAG, "开始回写暂存日志，总数量：" + totalCount);

            // One formatter, Date and builder are reused for every bean; writeLogBean resets the
            // builder and the Date's time on each call.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.getDefault());
            final Date date = new Date();
            final StringBuilder sb = new StringBuilder(128);

            // Pre-init entries are written before post-init ones, so replay keeps the order in
            // which they were buffered.
            if (needFlushPreInit) {
                for (EarlyLogBean bean : mPreInitLogs) {
                    writeLogBean(bean, sdf, date, sb);
                }
            }
            if (needFlushEarly) {
                for (EarlyLogBean bean : mEarlyLogs) {
                    writeLogBean(bean, sdf, date, sb);
                }
            }
            HLog.i(TAG, "完成回写暂存日志");
        }
        // Buffers are dropped even when nothing was written; afterwards cacheLog before init
        // returns silently and after init only warns, until an init with early logging recreates
        // the post-init list.
        if (mPreInitLogs != null) {
            mPreInitLogs.clear();
            mPreInitLogs = null;
        }
        if (mEarlyLogs != null) {
            mEarlyLogs.clear();
            mEarlyLogs = null;
        }
    }

    /**
     * One buffered call: its arguments as given plus the thread id and time at capture;
     * writeLogBean overwrites message or format with the prefixed text.
     */
    private static class EarlyLogBean {
        int    level;
        String tag;
        String message;
        String      format;
        Object[]    args;
        Throwable   tr;
        long        threadId;
        long        timestamp;

        EarlyLogBean(int level, String tag, String msg, String format, Object[] args, Throwable tr, long threadId, long timestamp) {
            this.level = level;
            this.tag = tag;
            this.message = msg;
            this.format = format;
            this.args = args;
            this.tr = tr;
            this.threadId = threadId;
            this.timestamp = timestamp;
        }
    }

    /**
     * Marks init as done, so later cacheLog calls skip the pre-init queue. Enabling early logging
     * creates the post-init list if absent; disabling it discards anything queued before init.
     */
    public static synchronized void init(boolean enableEarlyLog, boolean debug) {
        EarlyHLogCacheManager.debug = debug;
        mHasInitCalled = true;
        mCacheEarlyLogs = enableEarlyLog;
        if (enableEarlyLog && mEarlyLogs == null) {
            mEarlyLogs = new CopyOnWriteArrayList<>();
        } else if (!enableEarlyLog && mPreInitLogs != null) {
            mPreInitLogs.clear();
            mPreInitLogs = null;
        }
    }

    // level: 0 verbose, 1 debug, 2 info, 3 warn, 4 error, 5 fatal
    private static void writeLogBean(EarlyLogBean bean, SimpleDateFormat sdf, Date date, StringBuilder msg) {
        // The builder is shared across calls, so it is emptied first; for thread 12 and message
        // ready the text becomes [time][12] ready, with time in the formatter's pattern.
        msg.setLength(0);
        date.setTime(bean.timestamp);
        msg.append("[");
        msg.append(sdf.format(date));
        msg.append("][");
        msg.append(bean.threadId);
        msg.append("] ");
        if (bean.message != null) {
            msg.append(bean.message);
            bean.message = msg.toString();
        } else if (bean.format != null) {
            msg.append(bean.format);
            bean.format = msg.toString();
        }
        // A message takes precedence over format, args and throwable: it is written as plain text
        // and any throwable is not passed on.
        if (bean.message != null) {
            switch (bean.level) {
                case 1:
                    HLog.d(bean.tag, bean.message);
                    break;
                case 2:
                    HLog.i(bean.tag, bean.message);
                    break;
                case 3:
                    HLog.w(bean.tag, bean.message);
                    break;
                case 4:
                    HLog.e(bean.tag, bean.message);
                    break;
                case 5:
                    HLog.f(bean.tag, bean.message);
                    break;
                case 0:
                    HLog.v(bean.tag, bean.message);
                    break;
                default:
                    break;

            }
        } else if (bean.tr == null) {
            // No throwable: the prefixed format and args go to the varargs overload; a level
            // outside 0 to 5 writes nothing.
            switch (bean.level) {
                case 1:
                    HLog.d(bean.tag, bean.format, bean.args);
                    break;
                case 2:
                    HLog.i(bean.tag, bean.format, bean.args);
                    break;
                case 3:
                    HLog.w(bean.tag, bean.format, bean.args);
                    break;
                case 4:
                    HLog.e(bean.tag, bean.format, bean.args);
                    break;
                case 5:
                    HLog.f(bean.tag, bean.format, bean.args);
                    break;
                case 0:
                    HLog.v(bean.tag, bean.format, bean.args);
                    break;
                default:
                    break;
            }
        } else if (bean.args == null) {
            switch (bean.level) {
                case 3:
                    HLog.w(bean.tag, bean.format, bean.tr);
                    break;
                case 4:
                    HLog.e(bean.tag, bean.format, bean.tr);
                    break;
                case 5:
                    HLog.f(bean.tag, bean.format, bean.tr);
                    break;
                default:
                    break;
            }
        } else {
            // Throwable and args together are likewise written only for warn, error and fatal.
            switch (bean.level) {
                case 3:
                    HLog.w(bean.tag, bean.format, bean.tr, bean.args);
                    break;
                case 4:
                    HLog.e(bean.tag, bean.format, bean.tr, bean.args);
                    break;
                case 5:
                    HLog.f(bean.tag, bean.format, bean.tr, bean.args);
                    break;
                default:
                    break;
            }
        }
    }
}
