/*
 * Routes tagged log calls at five levels through one swappable IESLog backend held in a static
 * field. init stores the backend and the DEBUG flag, and every static method then forwards to that
 * backend. The logX helpers only fix the tag to "ToolKit". Both backends drop the plain calls
 * while DEBUG is false but write the F-suffixed variants regardless; AndroidLog writes to
 * android.util.Log with the tag, while LLog hands only the message to SLog and folds any
 * throwable's stack trace into the text.
 */
package com.talterio.toolkit.utils.log;

import android.util.Log;

public class L {
	/**
	 * Both backends read this at every call instead of copying it, so assigning it after init
	 * switches filtering on or off immediately; init overwrites it.
	 */
	public static boolean DEBUG = false;

	/**
	 * Null until an init overload runs, and every forwarding method dereferences it, so logging
	 * before init throws NullPointerException.
	 */
	private static IESLog logger;

	public static void d(String tag, String msg) {
		logger.d(tag, msg);
	}

	public static void dF(String tag, String msg) {
		logger.dF(tag, msg);
	}

	public static void e(String tag, String msg) {
		logger.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		logger.e(tag, msg, tr);
	}

	public static void eF(String tag, String msg) {
		logger.eF(tag, msg);
	}

	public static void eF(String tag, String msg, Throwable tr) {
		logger.eF(tag, msg, tr);
	}

	public static IESLog getLog() {
		return logger;
	}

	public static void i(String tag, String msg) {
		logger.i(tag, msg);
	}

	public static void iF(String tag, String msg) {
		logger.iF(tag, msg);
	}

	/**
	 * Replaces any earlier backend and flag, so the last call wins; passing null leaves later
	 * logging calls to fail as described for the field.
	 */
	public static void init(IESLog log, boolean debug) {
		DEBUG = debug;
		try {
			logger = log;
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}

	public static void init(boolean debug) {
		// Default backend is LLog, whose constructor also copies debug into SLog's two flags, so
		// this single call configures both layers.
		init(new LLog(debug), debug);
	}

	/**
	 * The logX helpers differ from the tagged methods only in the fixed "ToolKit" tag; since LLog
	 * discards tags, that tag reaches output only through AndroidLog.
	 */
	public static void logD(String msg) {
		d("ToolKit", msg);
	}

	public static void logDF(String msg) {
		dF("ToolKit", msg);
	}

	public static void logE(String msg) {
		e("ToolKit", msg);
	}

	public static void logE(String msg, Throwable tr) {
		e("ToolKit", msg, tr);
	}

	public static void logEF(String msg) {
		eF("ToolKit", msg);
	}

	public static void logEF(String msg, Throwable tr) {
		eF("ToolKit", msg, tr);
	}

	public static void logI(String msg) {
		i("ToolKit", msg);
	}

	public static void logIF(String msg) {
		iF("ToolKit", msg);
	}

	public static void logW(String msg) {
		w("ToolKit", msg);
	}

	public static void logW(String msg, Throwable tr) {
		w("ToolKit", msg, tr);
	}

	public static void logWF(String msg) {
		wF("ToolKit", msg);
	}

	public static void logWF(String msg, Throwable tr) {
		wF("ToolKit", msg, tr);
	}

	public static void v(String tag, String msg) {
		logger.v(tag, msg);
	}

	public static void vF(String tag, String msg) {
		logger.vF(tag, msg);
	}

	public static void w(String tag, String msg) {
		logger.w(tag, msg);
	}

	public static void w(String tag, String msg, Throwable tr) {
		logger.w(tag, msg, tr);
	}

	public static void wF(String tag, String msg) {
		logger.wF(tag, msg);
	}

	public static void wF(String tag, String msg, Throwable tr) {
		logger.wF(tag, msg, tr);
	}

	/**
	 * Passes tag, message and throwable straight to android.util.Log; plain methods return early
	 * when DEBUG is false, while the F methods never check it.
	 */
	public static final class AndroidLog implements IESLog {
		@Override
		public void d(String tag, String msg) {
			// For example, with DEBUG false, d returns here and nothing is written, whereas dF
			// with the same arguments still writes a debug entry.
			if (!DEBUG) {
				return;
			}
			Log.d(tag, msg);
		}

		@Override
		public void dF(String tag, String msg) {
			Log.d(tag, msg);
		}

		@Override
		public void e(String tag, String msg) {
			if (!DEBUG) {
				return;
			}
			Log.e(tag, msg);
		}

		@Override
		public void e(String tag, String msg, Throwable tr) {
			if (!DEBUG) {
				return;
			}
			Log.e(tag, msg, tr);
		}

		@Override
		public void eF(String tag, String msg) {
			Log.e(tag, msg);
		}

		@Override
		public void eF(String tag, String msg, Throwable tr) {
			Log.e(tag, msg, tr);
		}

		@Override
		public void i(String tag, String msg) {
			if (!DEBUG) {
				return;
			}
			Log.i(tag, msg);
		}

		@Override
		public void iF(String tag, String msg) {
			Log.i(tag, msg);
		}

		@Override
		public void v(String tag, String msg) {
			if (!DEBUG) {
				return;
			}
			Log.v(tag, msg);
		}

		@Override
		public void vF(String tag, String msg) {
			Log.v(tag, msg);
		}

		@Override
		public void w(String tag, String msg) {
			if (!DEBUG) {
				return;
			}
			Log.w(tag, msg);
		}

		@Override
		public void w(String tag, String msg, Throwable tr) {
			if (!DEBUG) {
				return;
			}
			Log.w(tag, msg, tr);
		}

		@Override
		public void wF(String tag, String msg) {
			Log.w(tag, msg);
		}

		@Override
		public void wF(String tag, String msg, Throwable tr) {
			Log.w(tag, msg, tr);
		}
	}

	/**
	 * Ignores every tag argument because the SLog calls take only the message text.
	 */
	public static final class LLog implements IESLog {
		public LLog(boolean debug) {
			SLog.DEBUG = debug;
			SLog.SHOW_LINE = debug;
		}

		@Override
		public void d(String tag, String msg) {
			if (DEBUG) {
				SLog.logD(msg);
			}
		}

		@Override
		public void dF(String tag, String msg) {
			SLog.logDF(msg);
		}

		@Override
		public void e(String tag, String msg) {
			if (DEBUG) {
				SLog.logE(msg);
			}
		}

		@Override
		public void e(String tag, String msg, Throwable tr) {
			if (DEBUG) {
				// The SLog call takes no throwable, so the trace is rendered with
				// Log.getStackTraceString and appended after a newline; message "fail" with an
				// exception becomes "fail", a line break, then the trace lines.
				SLog.logE(msg + '\n' + Log.getStackTraceString(tr));
			}
		}

		@Override
		public void eF(String tag, String msg) {
			SLog.logEF(msg);
		}

		@Override
		public void eF(String tag, String msg, Throwable tr) {
			// Same trace folding as the plain variant, but written whatever DEBUG holds.
			SLog.logEF(msg + '\n' + Log.getStackTraceString(tr));
		}

		@Override
		public void i(String tag, String msg) {
			if (DEBUG) {
				SLog.logI(msg);
			}
		}

		@Override
		public void iF(String tag, String msg) {
			SLog.logIF(msg);
		}

		@Override
		public void v(String tag, String msg) {
			// No verbose call on SLog is used here, so v and vF reuse the debug-level calls.
			if (DEBUG) {
				SLog.logD(msg);
			}
		}

		@Override
		public void vF(String tag, String msg) {
			SLog.logDF(msg);
		}

		@Override
		public void w(String tag, String msg) {
			if (DEBUG) {
				SLog.logW(msg);
			}
		}

		@Override
		public void w(String tag, String msg, Throwable tr) {
			if (DEBUG) {
				SLog.logW(msg + '\n' + Log.getStackTraceString(tr));
			}
		}

		@Override
		public void wF(String tag, String msg) {
			SLog.logWF(msg);
		}

		@Override
		public void wF(String tag, String msg, Throwable tr) {
			SLog.logWF(msg + '\n' + Log.getStackTraceString(tr));
		}
	}

	/**
	 * Each level has a plain form, which both implementations here filter on DEBUG, and an F form,
	 * which both write unconditionally; the Throwable overloads exist only for e and w.
	 */
	public interface IESLog {
		void d(String tag, String msg);

		void dF(String tag, String msg);

		void e(String tag, String msg);

		void e(String tag, String msg, Throwable tr);

		void eF(String tag, String msg);

		void eF(String tag, String msg, Throwable tr);

		void i(String tag, String msg);

		void iF(String tag, String msg);

		void v(String tag, String msg);

		void vF(String tag, String msg);

		void w(String tag, String msg);

		void w(String tag, String msg, Throwable tr);

		void wF(String tag, String msg);

		void wF(String tag, String msg, Throwable tr);
	}
}
