/*
 * Writes log calls to the Android console through android.util.Log, filtered by an on/off switch
 * and a minimum level. Each method prints only when conOpen is true and its own rank is at least
 * level. Calls with args are first formatted through LogFormatUtils.getFormatStr. init copies both
 * settings from a LogConfig, and setLevel can change the threshold later.
 */
package dradelor.sdk.huan.log;

import android.content.Context;
import android.util.Log;

import dradelor.sdk.huan.log.base.ILogBase;
import dradelor.sdk.huan.log.base.LogConfig;
import dradelor.sdk.huan.log.base.LogFormatUtils;

public class LogImpConsole implements ILogBase {

    // level: 0 verbose, 1 debug, 2 info, 3 warn, 4 error, 5 fatal
    private boolean conOpen = true;
    /**
     * Default 2 lets info, warn, error and fatal through and drops verbose and debug until init or
     * setLevel changes it.
     */
    private int     level   = 2;


    public LogImpConsole() {
    }

    @Override
    public boolean loadSo() {
        // This console output needs no native library.
        return false;
    }

    @Override
    public void init(Context context, LogConfig logConfig, boolean isMainProcess) {
        // A null config keeps the defaults of console on and level 2; isMainProcess is not read.
        if (logConfig != null) {
            level = logConfig.getLevel();
            conOpen = logConfig.isConOpen();
        }
    }

    @Override
    public void v(String tag, String msg) {
        // Rank 0 passes only when level is 0 or lower; level 1, for example, suppresses every
        // verbose call.
        if (conOpen && 0 >= level) {
            Log.v(tag, msg);
        }
    }

    @Override
    public void v(String tag, String msg, Object... args) {
        if (conOpen && 0 >= level) {
            // Formatting runs only after the check passes, so suppressed calls build no string.
            Log.v(tag, LogFormatUtils.getFormatStr(msg, args));
        }
    }

    @Override
    public void d(String tag, String msg) {
        if (conOpen && 1 >= level) {
            Log.d(tag, msg);
        }
    }

    @Override
    public void d(String tag, String msg, Object... args) {
        if (conOpen && 1 >= level) {
            Log.d(tag, LogFormatUtils.getFormatStr(msg, args));
        }
    }

    @Override
    public void i(String tag, String msg) {
        if (conOpen && 2 >= level) {
            Log.i(tag, msg);
        }
    }

    @Override
    public void i(String tag, String msg, Object... args) {
        if (conOpen && 2 >= level) {
            Log.i(tag, LogFormatUtils.getFormatStr(msg, args));
        }
    }

    @Override
    public void w(String tag, String msg) {
        if (conOpen && 3 >= level) {
            Log.w(tag, msg);
        }
    }

    @Override
    public void w(String tag, String msg, Throwable tr) {
        if (conOpen && 3 >= level) {
            Log.w(tag, msg, tr);
        }
    }

    @Override
    public void w(String tag, String msg, Object... args) {
        // With args as an Object array this resolves to the four-parameter overload with a null
        // throwable, so the check and formatting live in one place.
        w(tag, msg, null, args);
    }

    @Override
    public void w(String tag, String msg, Throwable tr, Object... args) {
        if (conOpen && 3 >= level) {
            Log.w(tag, LogFormatUtils.getFormatStr(msg, args), tr);
        }
    }

    @Override
    public void e(String tag, String msg) {
        if (conOpen && 4 >= level) {
            Log.e(tag, msg);
        }

    }

    @Override
    public void e(String tag, String msg, Throwable tr) {
        if (conOpen && 4 >= level) {
            Log.e(tag, msg, tr);// 没有tr,就不打印栈空间
        }

    }

    @Override
    public void e(String tag, String msg, Object... args) {
        // Routed like the warn variant, with a null throwable.
        e(tag, msg, null, args);
    }

    @Override
    public void e(String tag, String msg, Throwable tr, Object... args) {
        if (conOpen && 4 >= level) {
            Log.e(tag, LogFormatUtils.getFormatStr(msg, args), tr);// 没有tr,就不打印栈空间
        }

    }

    @Override
    public void f(String tag, String msg) {
        // Fatal has rank 5 but prints at Log.e error priority, so it differs from e only in
        // passing at a higher threshold.
        if (conOpen && 5 >= level) {
            Log.e(tag, msg);
        }
    }

    @Override
    public void f(String tag, String msg, Throwable tr) {
        if (conOpen && 5 >= level) {
            Log.e(tag, msg, tr);
        }

    }

    @Override
    public void f(String tag, String msg, Object... args) {
        f(tag, msg, null, args);
    }

    @Override
    public void f(String tag, String msg, Throwable tr, Object... args) {
        if (conOpen && 5 >= level) {
            Log.e(tag, LogFormatUtils.getFormatStr(msg, args), tr);
        }
    }

    @Override
    public int getLevel() {
        return level;
    }

    @Override
    public void setLevel(int level) {
        // Any int is stored as given; 6, for example, silences every method, since the highest
        // rank checked is 5.
        this.level = level;
    }

    @Override
    public String getSoName() {
        return "";
    }

    @Override
    public String getRemoteSoName() {
        return "";
    }
}
