/*
 * Returns the current time as a string, either formatted to milliseconds or as the raw millisecond
 * count, and offers four log-level methods that pass tag and message unchanged to
 * android.util.Log.
 */
package ICommon;

import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Helpers shared by GarvoFen and ICommon: the message timestamp and the log.
 */
public class tools {

    /**
     * getTime
     * 当前时间：isFormat为true时返回格式化时间，否则返回毫秒数
     */
    public static String getTime(boolean isFormat) {
        long now = System.currentTimeMillis();
        if (isFormat) {
            // Locale.US keeps digits and separators the same on every device locale, and a new
            // formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe.
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date(now));
        }
        return String.valueOf(now);
    }

    /**
     * ICS_Log
     * 日志输出，经由android.util.Log
     */
    public static class ICS_Log {
        public static void v(String tag, String msg) {
            Log.v(tag, msg);
        }

        public static void d(String tag, String msg) {
            Log.d(tag, msg);
        }

        public static void i(String tag, String msg) {
            Log.i(tag, msg);
        }

        public static void e(String tag, String msg) {
            Log.e(tag, msg);
        }
    }
}
