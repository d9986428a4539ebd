package com.velrolia.android.sdk.util;

import com.velrolia.android.sdk.AditionView;
import com.velrolia.android.sdk.ErrorReportTask;

/**
 * Log class allows an integrator to set different log levels to write out messages to the Android system log. The default log level is LEVEL_OFF.
 */
public class Log {
    /**
     * Reports are sent only while this is non-null, and each report serializes it with toJSON at
     * the moment of the call.
     */
    public static AditionView aditionView;
    public static int permissionSet = -1;
    /**
     * All log messages returned by {@link Log} will be suppressed if this log level is set.
     */
    public static int LEVEL_OFF = 0;
    /**
     * All error messages returned by {@link Log} will be written to the system log.
     */
    public static int LEVEL_ERRORS = 1;
    /**
     * All messages returned by {@link Log} will be written to the system log.
     */
    public static int LEVEL_DEBUG = 2;

    /**
     * The report level controls when messages are sent as error reports; the log level controls when they are written out.
     */
    public static int REPORT_LEVEL = LEVEL_OFF;
    /**
     * The two levels are independent: a message can be reported without being written to the
     * system log, and the reverse.
     */
    public static int LOG_LEVEL = LEVEL_OFF;

    /**
     * No range check. Any value above LEVEL_DEBUG acts like LEVEL_DEBUG, and any value below
     * LEVEL_ERRORS acts like LEVEL_OFF, because every check uses >=.
     */
    public static void setReportLevel(int level) {
        REPORT_LEVEL = level;
    }

    public static void setLogLevel(int level) {
        LOG_LEVEL = level;
    }

    /**
     * Method for controlling debug log messages.
     *
     * @param msg Log message for debugging purposes.
     */
    public static void d(String msg) {
        // This overload only writes to the system log and never sends a report, whatever
        // REPORT_LEVEL is.
        if (LOG_LEVEL >= LEVEL_DEBUG) {
            android.util.Log.d("AdSDK", msg);
        }
    }

    /**
     * Method for controlling debug log messages.
     *
     * @param ex Exception to log
     * @param msg Log message for debugging purposes.
     */
    public static void d(String msg, Throwable ex) {
        // Passes the default tag to the three-argument overload, so unlike d(String) this one can
        // also report.
        d("AdSDK", msg, ex);
    }

    /**
     * Method for controlling debug log messages.
     *
     * @param tag The tag for best findability in catlog.
     * @param msg Log message for debugging purposes.
     */
    public static void d(String tag, String msg) {
        if (LOG_LEVEL >= LEVEL_DEBUG) {
            android.util.Log.d(tag, msg);
        }

        // If aditionView is null, the report is dropped and nothing signals it.
        if (REPORT_LEVEL >= LEVEL_DEBUG && aditionView != null) {
            String[] infos = new String[]{tag, msg};
            // A new task is built for each message, so each report carries the view state at this
            // moment.
            ErrorReportTask errorReportTask = new ErrorReportTask(aditionView.toJSON());
            errorReportTask.reportError(infos);
        }
    }

    /**
     * Method for controlling debug log messages.
     *
     * @param tag The tag for best findability in catlog.
     * @param msg Log message for debugging purposes.
     */
    public static void d(String tag, String msg, Throwable ex) {
        if (LOG_LEVEL >= LEVEL_DEBUG) {
            android.util.Log.d(tag, msg, ex);
        }

        if (REPORT_LEVEL >= LEVEL_DEBUG && aditionView != null) {
            String[] infos = new String[] {tag, msg};
            ErrorReportTask errorReportTask = new ErrorReportTask(aditionView.toJSON());
            errorReportTask.reportException(ex, infos);
        }
    }

    /**
     * Method for controlling debug log messages just handing over a float value.
     *
     * @param msg Float to log with DEBUG level.
     */
    public static void d(float msg) {
        if (LOG_LEVEL >= LEVEL_DEBUG) {
            android.util.Log.d("AdSDK", String.valueOf(msg));
        }
    }

    /**
     * Method for controlling debug log messages just handing over a int value.
     *
     * @param msg int to log with DEBUG level.
     */
    public static void d(int msg) {
        if (LOG_LEVEL >= LEVEL_DEBUG) {
            android.util.Log.d("AdSDK", String.valueOf(msg));
        }
    }

    /**
     * Method for controlling error log messages.
     *
     * @param msg Error log message for debugging purposes.
     */
    public static void e(String msg) {
        // Like d(String), this never reports, even when REPORT_LEVEL is LEVEL_ERRORS.
        if (LOG_LEVEL >= LEVEL_ERRORS) {
            android.util.Log.e("AdSDK", msg);
         }
    }

    /**
     * Method for controlling error log messages. A Throwable must be provided.
     *
     * @param msg Error log message for debugging purposes.
     */
    public static void e(String msg, Throwable ex) {
        // Uses the "AdSDK" tag so the message goes through both the log path and the report path.
        e("AdSDK", msg, ex);
    }

    /**
     * Method for controlling error log messages.
     *
     * @param tag The tag for best findability in catlog.
     * @param msg Log message for debugging purposes.
     */
    public static void e(String tag, String msg) {
        if (LOG_LEVEL >= LEVEL_ERRORS) {
            android.util.Log.e(tag, msg);
        }

        if (REPORT_LEVEL >= LEVEL_ERRORS && aditionView != null) {
            String[] infos = new String[]{tag, msg};
            ErrorReportTask errorReportTask = new ErrorReportTask(aditionView.toJSON());
            errorReportTask.reportError(infos);
        }
    }

    /**
     * Method for controlling error log messages. A Throwable must be provided.
     *
     * @param tag The tag for best findability in catlog.
     * @param msg Error log message for debugging purposes.
     */
    public static void e(String tag, String msg, Throwable ex) {
        if (LOG_LEVEL >= LEVEL_ERRORS) {
            android.util.Log.e(tag, msg, ex);
        }

        if (REPORT_LEVEL >= LEVEL_ERRORS && aditionView != null) {
            String[] infos = new String[] {tag, msg};
            ErrorReportTask errorReportTask = new ErrorReportTask(aditionView.toJSON());
            errorReportTask.reportException(ex, infos);
        }
    }

    /**
     * Method for controlling exception log messages.
     *
     * @param ex The exception that shall be logged.
     */
    public static void e(Throwable ex, String... params) {
        if (LOG_LEVEL >= LEVEL_ERRORS) {
            // ex must not be null, because its message is read here before anything else.
            android.util.Log.e("AdSDK", ex.getMessage(), ex);
        }

        if (REPORT_LEVEL >= LEVEL_ERRORS && aditionView != null) {
            // Unlike the other overloads, this reports the varargs params in place of a tag and
            // message pair, and params may be empty.
            ErrorReportTask errorReportTask = new ErrorReportTask(aditionView.toJSON());
            errorReportTask.reportException(ex, params);
        }
    }
}
