/*
 * The library's log. Nothing is logged until configure enables it; a message is written when its
 * android.util.Log priority is at or above the configured level, to Logcat and, when writeToFile
 * is set, as a line appended to the file that setLogPath names.
 */
package com.ralvitra.bleconfig;

import android.content.Context;
import android.util.Log;

import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class LogHelper {

    private static boolean enable = false;
    private static boolean writeToFile = false;
    private static int level = Log.VERBOSE;
    private static String logPath;

    public static void configure(boolean enable, boolean writeToFile, int level) {
        LogHelper.enable = enable;
        LogHelper.writeToFile = writeToFile;
        LogHelper.level = level;
    }

    public static void setLogPath(Context context, String absolutePath) {
        logPath = absolutePath;
    }

    public static void log(String tag, String message) {
        write(Log.DEBUG, tag, message);
    }

    public static void logInfo(String tag, String message) {
        write(Log.INFO, tag, message);
    }

    public static void logWarn(String tag, String message) {
        write(Log.WARN, tag, message);
    }

    public static void logError(String tag, String message) {
        write(Log.ERROR, tag, message);
    }

    private static void write(int priority, String tag, String message) {
        if (!enable || priority < level) {
            return;
        }
        Log.println(priority, tag, message);
        if (writeToFile && logPath != null) {
            appendLine(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                    + " " + "VDIWEA".charAt(priority - Log.VERBOSE) + "/" + tag + ": " + message + "\n");
        }
    }

    private static synchronized void appendLine(String line) {
        try (Writer writer = new FileWriter(logPath, true)) {
            writer.write(line);
        } catch (IOException e) {
            Log.w("LogHelper", "write log file error : " + e.getMessage());
        }
    }
}
