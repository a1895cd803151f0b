/*
 * Writes library log lines to the Android console, to a file, or to both, keeping only the lines
 * within the level that Common.setLog sets. All state is static, and the setters and write are
 * synchronized on the class, so lines from concurrent threads never interleave in the file. File
 * output is on by default, but it is skipped until setStoragePath gives a directory. The default
 * level is 2, and a line is written when its level is no greater than the set level, so level 0
 * writes nothing.
 */
package jp.co.melnonix;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * <pre>
 * ライブラリのログを出力します。
 * 
 * 【処理】
 * ・レベル 0:出力なし、1:エラー、2:エラーと情報、3:エラーと情報とデバッグを出力します。<br>
 * ・各行に時刻、レベル、呼び出し元のクラスとメソッドを付けます。<br>
 * ・コンソール（android.util.Log）とストレージパスのログファイルに出力します。<br>
 * </pre>
 */
public class Log {

	private static final String TAG = "MelnoNix";
	private static final String FILE_NAME = "MelnoNix.log";

	private static final int LEVEL_ERROR = 1;
	private static final int LEVEL_INFO = 2;
	private static final int LEVEL_DEBUG = 3;

	private static String mStoragePath = null;
	private static boolean mEnableConsole = false;
	private static boolean mEnableFile = true;
	private static int mLogLevel = LEVEL_INFO;

	/**
	 * <pre>
	 * ログファイルを置くストレージパスを設定します。
	 * </pre>
	 * @param String storagePath
	 */
	public static synchronized void setStoragePath(String storagePath) {
		mStoragePath = storagePath;
	}

	/**
	 * <pre>
	 * 出力先とログレベルを設定します。Common.setLogから呼ばれます。
	 * </pre>
	 */
	static synchronized void setLog(boolean enableConsole, boolean enableFile, int logLevel) {
		mEnableConsole = enableConsole;
		mEnableFile = enableFile;
		mLogLevel = logLevel;
	}

	public static void error(String message) {
		write(LEVEL_ERROR, android.util.Log.ERROR, "E", message);
	}

	public static void info(String message) {
		write(LEVEL_INFO, android.util.Log.INFO, "I", message);
	}

	public static void debug(String message) {
		write(LEVEL_DEBUG, android.util.Log.DEBUG, "D", message);
	}

	private static synchronized void write(int level, int priority, String mark, String message) {
		if (level > mLogLevel) {
			return;
		}

		// [0] is write, [1] is error, info or debug, [2] is their caller.
		StackTraceElement caller = new Throwable().getStackTrace()[2];
		// The index of 2 holds only while error, info and debug call write directly; any extra
		// method in between would log the wrong caller.
		String className = caller.getClassName();
		// The line looks like "yyyy-MM-dd HH:mm:ss.SSS E MelnoNix#searchStartWithCallback text".
		// It uses the simple class name and is formatted in the US locale, so the digits do not
		// depend on the device language.
		String line = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
				+ " " + mark + " " + className.substring(className.lastIndexOf('.') + 1)
				+ "#" + caller.getMethodName() + " " + message;

		if (mEnableConsole) {
			android.util.Log.println(priority, TAG, line);
		}

		if (mEnableFile && null != mStoragePath) {
			// The file is opened in append mode and closed on each call, so every line is on disk
			// at once. A write failure goes only to the console as a warning and never reaches the
			// caller.
			try (Writer writer = new OutputStreamWriter(
					new FileOutputStream(new File(mStoragePath, FILE_NAME), true), StandardCharsets.UTF_8)) {
				writer.write(line + "\n");
			} catch (IOException e) {
				android.util.Log.w(TAG, "log file write failed: " + e.getMessage());
			}
		}
	}
}
