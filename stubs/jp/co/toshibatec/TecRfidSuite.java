// Stand-in for the RFID reader's SDK, written from MelnoNix's calls; not the maker's code. See README.md.
package jp.co.toshibatec;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import jp.co.toshibatec.callback.BatteryExtendedDataCallback;
import jp.co.toshibatec.callback.DataEventHandler;
import jp.co.toshibatec.callback.ErrorEventHandler;
import jp.co.toshibatec.callback.ExtendedEPCCallback;
import jp.co.toshibatec.callback.ResultCallback;
import jp.co.toshibatec.model.TagEX;
import jp.co.toshibatec.model.TagPack;

/**
 * <pre>
 * RFIDリーダーの代わりです。タグのある場、トリガー、電池とフィルターを持ち、
 * 読取り中は setReadTimerInterval の間隔でデータイベントを返します。
 * アプリやテストは set〜、putTag、sendError で状態を決めます。
 * コールバックを取る要求は0を返し、呼び出したスレッドでコールバックを一回返します。
 * </pre>
 */
public class TecRfidSuite {

	/** パワーレベル0～31のファームウェアのパワー */
	private static final int[] FW_POWER = { 0, 2, 5, 8, 11, 13, 16, 19, 22, 24, 27, 30, 33, 35, 38, 41,
			44, 47, 49, 52, 54, 56, 58, 61, 63, 65, 67, 69, 70, 72, 73, 75 };
	/** トリガーオフ（電波停止）の結果コードと拡張コード */
	private static final int RESULT_DEVICE_STATUS = 301;
	private static final int EXTENDED_WAVE_OFF = 21;
	/** 旧ファームウェアが拡張EPC報告設定に返す結果コード */
	private static final int RESULT_NOT_SUPPORTED = 156;
	/** EPCバンクでEPCが始まるビット位置 */
	private static final int EPC_BANK_OFFSET = 32;
	/** selectTagEnable のフィルター番号 */
	private static final int SINGLE_FILTER = -1;

	private boolean mClaimed = false;
	private boolean mDeviceEnabled = false;
	private int mBatteryLevel = 100;
	private int mChargingState = 0;
	private boolean mOldFirmware = false;
	private boolean mTriggerPulled = true;

	private final HashMap<String, Integer> mOptions = new HashMap<String, Integer>();
	private int mPower = 0;
	private int mPhaseReport = 0;
	private int mRssiReport = 0;
	private int mAntennaReport = 0;

	/** EPC（16進）から場のタグ */
	private final LinkedHashMap<String, Tag> mTags = new LinkedHashMap<String, Tag>();
	/** フィルター番号からフィルター */
	private final HashMap<Integer, Filter> mFilters = new HashMap<Integer, Filter>();

	private int mReadTimerInterval = 100;
	private boolean mDataEventEnabled = false;
	private int mContinuousReadMode = 1;
	private Read mRead = null;

	public TecRfidSuite() {
		mOptions.put("ZeroFire", 0);
		mOptions.put("Timeout", 5000);
		mOptions.put("LogLevel", 0);
		mOptions.put("MultiFilterEnsure", 0);
	}

	// ===== アプリ、テストが端末の状態を決める =====

	public synchronized void setClaimed(boolean claimed) {
		mClaimed = claimed;
	}

	public synchronized void setDeviceEnabled(boolean deviceEnabled) {
		mDeviceEnabled = deviceEnabled;
	}

	public synchronized void setBattery(int level, int chargingState) {
		mBatteryLevel = level;
		mChargingState = chargingState;
	}

	/**
	 * 旧ファームウェアは setReportExtendedEPC に156を返します。
	 */
	public synchronized void setOldFirmware(boolean oldFirmware) {
		mOldFirmware = oldFirmware;
	}

	/**
	 * タグを場に置きます。同じEPCなら置き換えます（近づくとlevelが下がります）。
	 * @param level このパワーレベル(0～31)以上で応答します
	 */
	public synchronized void putTag(String epc, int rssi, int level) {
		mTags.put(epc, new Tag(rssi, level, toBits(epc)));
	}

	/**
	 * トリガーを離すと読取り中のエラーハンドラに拡張コード21を送り、読取りを止めます。引くと再開します。
	 */
	public void setTrigger(boolean pulled) {
		Read read;
		synchronized (this) {
			boolean released = mTriggerPulled && !pulled;
			mTriggerPulled = pulled;
			read = released ? mRead : null;
		}
		if (null != read) {
			read.mErrorEvent.onEvent(RESULT_DEVICE_STATUS, EXTENDED_WAVE_OFF);
		}
	}

	/**
	 * 読取り中のエラーハンドラにエラーを送ります（リーダー消失107、電池残量不足301と22など）。
	 */
	public void sendError(int resultCode, int resultCodeExtended) {
		Read read;
		synchronized (this) {
			read = mRead;
		}
		if (null != read) {
			read.mErrorEvent.onEvent(resultCode, resultCodeExtended);
		}
	}

	// ===== 状態 =====

	public synchronized boolean isClaimed() {
		return mClaimed;
	}

	public synchronized boolean isDeviceEnabled() {
		return mDeviceEnabled;
	}

	public synchronized void getOptions(HashMap<String, Integer> options) {
		options.putAll(mOptions);
	}

	public synchronized void setOptions(HashMap<String, Integer> options) {
		mOptions.putAll(options);
	}

	public int getBatteryExtendedData(BatteryExtendedDataCallback callback) {
		int level;
		int chargingState;
		synchronized (this) {
			level = mBatteryLevel;
			chargingState = mChargingState;
		}
		callback.onCallback(level, chargingState, 0, 0);
		return 0;
	}

	// ===== 設定 =====

	public int setPower(int powerLevel, ResultCallback callback) {
		synchronized (this) {
			mPower = powerLevel;
		}
		return answer(callback, 0);
	}

	public int setQValue(int valueQ, ResultCallback callback) {
		return answer(callback, 0);
	}

	public int setSessionID(int sessionID, ResultCallback callback) {
		return answer(callback, 0);
	}

	public int setFrequency(int frequencyChannel, ArrayList<Integer> autoFrequencyList, ResultCallback callback) {
		return answer(callback, 0);
	}

	public int setReportSuppliment(int modeType, ResultCallback callback) {
		return answer(callback, 0);
	}

	public int setReportExtendedEPC(int phase, int rssi, int antenna, ResultCallback callback) {
		boolean oldFirmware;
		synchronized (this) {
			oldFirmware = mOldFirmware;
			if (!oldFirmware) {
				mPhaseReport = phase;
				mRssiReport = rssi;
				mAntennaReport = antenna;
			}
		}
		return answer(callback, oldFirmware ? RESULT_NOT_SUPPORTED : 0);
	}

	public int getReportExtendedEPC(ExtendedEPCCallback callback) {
		int phase;
		int rssi;
		int antenna;
		synchronized (this) {
			phase = mPhaseReport;
			rssi = mRssiReport;
			antenna = mAntennaReport;
		}
		callback.onCallback(phase, rssi, antenna, 0, 0);
		return 0;
	}

	// ===== フィルター =====

	/**
	 * EPCバンクのoffsetビット目（EPCの先頭は32）からsizeビットがfilterの先頭sizeビットと同じタグだけを読みます。
	 */
	public int selectTagEnable(String filter, int offset, int size, ResultCallback callback) {
		return selectMultipleTagEnable(SINGLE_FILTER, filter, offset, size, 0, callback);
	}

	public int selectMultipleTagEnable(int indexer, String filter, int offset, int size, int condition, ResultCallback callback) {
		String bits = toBits(filter);
		synchronized (this) {
			mFilters.put(indexer, new Filter(offset - EPC_BANK_OFFSET, bits.substring(0, Math.min(size, bits.length()))));
		}
		return answer(callback, 0);
	}

	public int selectMultipleTagAllDisable(ResultCallback callback) {
		synchronized (this) {
			mFilters.clear();
		}
		return answer(callback, 0);
	}

	// ===== 読取り =====

	public synchronized void setReadTimerInterval(int interval) {
		mReadTimerInterval = interval;
	}

	public synchronized void setDataEventEnabled(boolean enabled) {
		mDataEventEnabled = enabled;
	}

	public synchronized boolean isContinuousReadMode() {
		return null != mRead && !mRead.mPowerAdjustment;
	}

	public synchronized boolean isPowerAutomaticAdjustmentContinuousReadMode() {
		return null != mRead && mRead.mPowerAdjustment;
	}

	public int startReadTags(String filterID, String filterMask, int timeout, DataEventHandler dataEvent, ErrorEventHandler errorEvent) {
		startRead(false, dataEvent, errorEvent);
		return 0;
	}

	public int startPowerAutomaticAdjustmentContinuousReadMode(int timeout, ResultCallback callback, DataEventHandler dataEvent, ErrorEventHandler errorEvent) {
		startRead(true, dataEvent, errorEvent);
		return answer(callback, 0);
	}

	/**
	 * 0にすると、パワー自動調整をやめ、setPowerのパワーで読みます。
	 */
	public int changeContinuousReadMode(int readMode, ResultCallback callback) {
		synchronized (this) {
			mContinuousReadMode = readMode;
		}
		return answer(callback, 0);
	}

	public int stopReadTags(ResultCallback callback) {
		return stopRead(callback);
	}

	public int stopPowerAutomaticAdjustmentContinuousReadMode(ResultCallback callback) {
		return stopRead(callback);
	}

	private synchronized void startRead(boolean powerAdjustment, DataEventHandler dataEvent, ErrorEventHandler errorEvent) {
		mContinuousReadMode = 1;
		mRead = new Read(powerAdjustment, dataEvent, errorEvent);
		mRead.start();
	}

	private int stopRead(ResultCallback callback) {
		synchronized (this) {
			mRead = null;
		}
		return answer(callback, 0);
	}

	/**
	 * 今のパワーで応答し、フィルターを通るタグを集めます。
	 */
	private synchronized HashMap<String, TagPack> readField(boolean powerAdjustment) {
		HashMap<String, TagPack> tagList = new HashMap<String, TagPack>();
		for (String epc : mTags.keySet()) {
			Tag tag = mTags.get(epc);
			if (tag.mLevel > mPower || !passesFilters(tag.mBits)) {
				continue;
			}
			ArrayList<TagEX> tagEX = null;
			if (powerAdjustment) {
				tagEX = new ArrayList<TagEX>();
				tagEX.add(new TagEX(FW_POWER[0 == mContinuousReadMode ? mPower : tag.mLevel]));
			}
			tagList.put(epc, new TagPack(epc, tag.mRssi, tagEX));
		}
		return tagList;
	}

	private boolean passesFilters(String epcBits) {
		if (mFilters.isEmpty()) {
			return true;
		}
		for (Filter filter : mFilters.values()) {
			if (0 <= filter.mFrom && epcBits.startsWith(filter.mBits, filter.mFrom)) {
				return true;
			}
		}
		return false;
	}

	private static String toBits(String hex) {
		StringBuilder bits = new StringBuilder();
		for (char c : hex.toCharArray()) {
			String nibble = Integer.toBinaryString(Character.digit(c, 16) & 0xF);
			bits.append("0000".substring(nibble.length())).append(nibble);
		}
		return bits.toString();
	}

	private int answer(ResultCallback callback, int resultCode) {
		callback.onCallback(resultCode, 0);
		return 0;
	}

	private static class Tag {
		private final int mRssi;
		/** このパワーレベル以上で応答する */
		private final int mLevel;
		/** EPCのビット列 */
		private final String mBits;

		Tag(int rssi, int level, String bits) {
			mRssi = rssi;
			mLevel = level;
			mBits = bits;
		}
	}

	/**
	 * EPCのmFromビット目からがmBitsと同じタグを通します。
	 */
	private static class Filter {
		private final int mFrom;
		private final String mBits;

		Filter(int from, String bits) {
			mFrom = from;
			mBits = bits;
		}
	}

	/**
	 * 一回の読取り。止められるか次の読取りに替わるまで、間隔ごとにデータイベントを一回返します。
	 */
	private class Read extends Thread {
		private final boolean mPowerAdjustment;
		private final DataEventHandler mDataEvent;
		private final ErrorEventHandler mErrorEvent;

		Read(boolean powerAdjustment, DataEventHandler dataEvent, ErrorEventHandler errorEvent) {
			mPowerAdjustment = powerAdjustment;
			mDataEvent = dataEvent;
			mErrorEvent = errorEvent;
			setDaemon(true);
		}

		@Override
		public void run() {
			while (true) {
				int interval;
				synchronized (TecRfidSuite.this) {
					interval = mReadTimerInterval;
				}
				try {
					Thread.sleep(interval);
				} catch (InterruptedException e) {
					return;
				}
				HashMap<String, TagPack> tagList;
				synchronized (TecRfidSuite.this) {
					if (mRead != this) {
						return;
					}
					if (!mTriggerPulled || !mDataEventEnabled) {
						continue;
					}
					mDataEventEnabled = false;
					tagList = readField(mPowerAdjustment);
				}
				mDataEvent.onEvent(tagList);
			}
		}
	}
}
