/*
 * Writes log messages to a per-day file named with the yyyyMMdd pattern in a "Logs" folder under
 * the app's external cache, but only after init has supplied a Context and SaveLogFile has
 * switched writing on. The level methods ignore their tag and append the message with a timestamp.
 * Only e(tag, msg, throwable) also sends to the Android log. All file writes are serialized on
 * lockLog.
 */
package com.pririto.trans.util;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class Logger {
	// 调试模式开关
	public static final boolean isDebug = false;
	private static final DateFormat DEFAULT_DATE_FORMAT = new SimpleDateFormat("yyyyMMdd",Locale.getDefault());
	private static Context context;

	public static void init(Context context) {
		Logger.context = context;
		createLogSaveFile();
	}

	private static boolean ToLogFile = false;
	private static File LogFile;

	private static void createLogSaveFile() {
		// Without a Context, LogFile stays null and every later write is silently dropped.
		if (context==null){
			return;
		}
		final File logDir = new File(context.getExternalCacheDir(),"Logs");
		if (!logDir.exists()){
			logDir.mkdirs();
		}
		try {
			synchronized (lockLog) {
				// The name is fixed when this runs, so a process that crosses midnight keeps
				// appending to the earlier day's file.
				LogFile = new File(logDir, TimeUtils.getNowString(DEFAULT_DATE_FORMAT) + ".log");
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public static void SaveLogFile() {
		// Nothing here clears the flag once it is set.
		ToLogFile = true;
	}

	/**
	 * The tag is ignored, so every level produces the same line in the file.
	 */
	public static void d(String tag, String msg) {
		if (ToLogFile) {
			LogFileln(msg);
		}
	}

	public static void v(String tag, String msg) {
		if (ToLogFile) {
			LogFileln(msg);
		}
	}

	public static void i(String tag, String msg) {
		if (ToLogFile) {
			LogFileln(msg);
		}
	}

	public static void w(String tag, String msg) {
		if (ToLogFile) {
			LogFileln(msg);
		}
	}
	
	public static void e(String tag, String msg) {
		if (ToLogFile) {
			LogFileln(msg);
		}
	}
	
	public static void e(Throwable e) 
	{
		e.printStackTrace();
		if (ToLogFile) {
			LogFileln(e);
		}
	}

	public static void e(String tag, String msg, Throwable e) {
		Log.e(tag, msg, e);
		if (ToLogFile) {
			LogFileln(tag + " " + msg);
			LogFileln(e);
		}
	}


	private static final Object lockLog = new Object();
	public static void LogFile(final String msg) {
		if (TextUtils.isEmpty(msg)) return;
		try {
			synchronized (lockLog) {
				File file = LogFile;
				if (file == null) {
					// Creates the file lazily when init ran without a usable directory or was
					// never called.
					createLogSaveFile();
					file = LogFile;
					if (file == null) return;
				}
				FileUtils.writeFileAppend(file, TimeUtils.getNowStringM() + " " + msg);
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	/**
	 * Checking emptiness first matters because msg + "\n" would never be empty.
	 */
	public static void LogFileln(final String msg) {
		if (TextUtils.isEmpty(msg)) return;
		LogFile(msg + "\n");
	}

	public static void LogFileln(Throwable e) {
		try {
			synchronized (lockLog) {
				// Unlike LogFile(String), this does not create the file lazily and writes no
				// timestamp.
				if (e == null || LogFile == null) return;
				// append so the rest of the day's log is kept
				final PrintWriter writer = new PrintWriter(new FileWriter(LogFile, true));
				e.printStackTrace(writer);
				writer.println();
				writer.close();
			}
		}catch (Exception ex){
			ex.printStackTrace();
		}
	}
}
