package jp.co.melnonix;

import android.content.Context;
import android.os.VibrationEffect;
import android.os.Vibrator;

/**
 * <pre>
 * ログ設定、振動、角度変換の共通処理です。
 * </pre>
 */
public class Common {

	/** 一回の振動の長さ(ms) */
	private static final long VIBRATION_MILLIS = 50;

	private Vibrator mVibrator = null;

	/**
	 * <pre>
	 * ログの出力先とレベルをLogに渡します。
	 * </pre>
	 * @param boolean enableConsole
	 * @param boolean enableFile
	 * @param int logLevel
	 */
	public static void setLog(boolean enableConsole, boolean enableFile, int logLevel) {
		Log.setLog(enableConsole, enableFile, logLevel);
	}

	/**
	 * <pre>
	 * 端末のバイブレーターを取得します。
	 * </pre>
	 * @param Context context
	 */
	public void setVibrator(Context context) {
		mVibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
	}

	/**
	 * <pre>
	 * 短く一回振動させます。
	 * </pre>
	 */
	public void invocationVib() {
		if (null != mVibrator) {
			mVibrator.vibrate(VibrationEffect.createOneShot(VIBRATION_MILLIS, VibrationEffect.DEFAULT_AMPLITUDE));
		}
	}

	/**
	 * <pre>
	 * 振動を止めます。
	 * </pre>
	 */
	public void stopVib() {
		if (null != mVibrator) {
			mVibrator.cancel();
		}
	}

	/**
	 * <pre>
	 * 角度(度)を-180～180に変換します。270は-90、-190は170になります。
	 * </pre>
	 * @param float angle
	 * @return float
	 */
	public static float convertArc360to180(float angle) {
		float result = angle % 360f;
		if (result > 180f) {
			result -= 360f;
		} else if (result < -180f) {
			result += 360f;
		}
		return result;
	}
}
