package jp.co.melnonix;

import android.annotation.SuppressLint;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import jp.co.melnonix.callback.EPCDataEvent;
import jp.co.melnonix.callback.ErrorEvent;
import jp.co.melnonix.callback.FinCallback;
import jp.co.melnonix.callback.SettingEndEvent;
import jp.co.melnonix.callback.TriggerOffEvent;
import jp.co.melnonix.callback.TriggerOnEvent;
import jp.co.toshibatec.TecRfidSuite;
import jp.co.toshibatec.callback.BatteryExtendedDataCallback;
import jp.co.toshibatec.callback.DataEventHandler;
import jp.co.toshibatec.callback.ErrorEventHandler;
import jp.co.toshibatec.callback.ExtendedEPCCallback;
import jp.co.toshibatec.callback.ResultCallback;
import jp.co.toshibatec.model.TagEX;
import jp.co.toshibatec.model.TagPack;

/**
 * <pre>
 * Androidプログラミングで探索ナビゲーションアプリの実行に必要なI/Fを提供します。
 * </pre>
 */
public class MelnoNix {
	
	// ===============================================
	//
	// 		＜＜ 各種変数定義 ＞＞
	//
	// ===============================================

	private ArrayList<Float> arraySens = new ArrayList<Float>();
	/**角度平均配列数*/
	public int sensAveCount = 5;
	/**加速度の閾値*/
	public float highPassAccelerometer = 0.3f; // 加速度センサー・ハイパスフィルタの係数値
	/**地磁気の閾値*/
	public float highPassMagneticField = 0.4f; // 地磁気センサー・ハイパスフィルタの係数値
	
	/**
	 * Placeholder worker that is never started, so its isAlive is false and the first sensor event
	 * builds a fresh multiSensThread. Afterwards a finished worker is replaced the same way, so a
	 * new angle calculation starts only once threadSens is no longer alive.
	 */
	private multiSensThread threadSens = new multiSensThread();
	
	/**
	 * Static, so every MelnoNix instance shares it. The search start and stop bodies,
	 * searchSetting, writeConfigToDevice, selectEnabFilter, fiderAlgo and setAngle all hold it. A
	 * power change that waits inside fiderAlgo therefore also delays the next heading update.
	 */
	static final Object mLock = new Object();
	
	/**
	 * Holds the previous sensor pair that checkHithPass compares against. The start methods set
	 * both to null, so the first reading of a search is accepted without a comparison.
	 */
	private float[] fArrBeforeAccell = null;
	private float[] fArrBeforeMagnetic = null;

	/**
	 * Read only by Common.setLog, which the constructor calls with these defaults. Later changes
	 * to logLevel, logEnableConsol or logEnableFile take effect only after setLog() is called.
	 */
	public int logLevel = 2;
	public boolean logEnableConsol = false;
	public boolean logEnableFile = true;

	/**
	 * Passed to setReadTimerInterval each time reads start, by deviceStartReadTags and by the
	 * power-adjusting continuous start.
	 */
	public int readTimerInterval = 100;
	/**
	 * Used as the read timeout for both kinds of read start and as the lower bound of timeOut.
	 * initSetting takes the larger of this value and the SDK "Timeout" option, then adds 3000 ms.
	 */
	public int rwTimeOut = 10000;
	/**
	 * Handed unchanged to SoundManager.setVolume when a search starts.
	 */
	public float volume = -1;

	/**
	 * Q value written by writeConfigToDevice at start. stopSearchWithCallback writes it back when
	 * tagSelected is true and the value lies in 0..15. searchSetting sets Q to 0 while a single
	 * tag is searched.
	 */
	public int handyQValuey = 4;
	/**
	 * SETTING_NO_CHANGE (-1) makes writeConfigToDevice skip setSessionID; handyFrequency at the
	 * same value skips setFrequency in the same way.
	 */
	public int handySessionID = SETTING_NO_CHANGE;
	public int handyFrequency = SETTING_NO_CHANGE;
	/**
	 * The constructor replaces this list with null, so setFrequency receives null unless a caller
	 * assigns a list before starting.
	 */
	public ArrayList<Integer> handyFrequencyAutoList = new ArrayList<Integer>();
	/**
	 * Checked at the moment of use. initSetting prepares the vibrator only when this is true, and
	 * the feedback and stop paths call mCommon only when it is true. Turning it on in the middle
	 * of a search therefore reaches the vibration calls without setVibrator having run.
	 */
	public boolean useVibration = false;
	
	/**
	 * Number of newest readings in arrayContinuityRssi that must all show the tag (RSSI above -1)
	 * before fiderAlgo lowers power by one level.
	 */
	public int continuitySuccessCount = 1;
	/**
	 * Number of newest readings that must all show the tag, while power is at or below
	 * powRangeMin, before isDiscovery is set.
	 */
	public int continuityEndSuccessCount = 3;
	/**
	 * Number of newest readings that must all lack the tag (RSSI -1 or lower) before fiderAlgo
	 * raises power by one level.
	 */
	public int continuityLostCount = 3;
	/**
	 * Power may rise only while powCurrent is below powNearest plus this value. With powNearest 10
	 * and the default 3, power can climb back to 13 but not to 14.
	 */
	public int limitRiseIncrement = 3;

	/**
	 * Goes from STOP to STARTING on a start call, to START when reads begin, to START_FAILE on any
	 * start or runtime failure, to STOPPING inside the stop sequence, and back to STOP when the
	 * stop thread ends. Starts are accepted only in STOP, so a failed start must also be stopped
	 * before a new one.
	 */
	private int searchState = SEARCH_STATE_STOP;
	/**
	 * handyPower becomes the starting and maximum level (powRangeMax); findPower becomes the
	 * minimum level (powRangeMin) at which discovery is judged.
	 */
	private int handyPower;
	private int findPower;

	/**
	 * Cleared by initSetting. The EPC starts set it straight after, while the part-number starts
	 * leave it false until a tag outside the exclusion list is read. mDataSearchEvent ignores
	 * readings while it is false, and stop restores Q only when it is true.
	 */
	private boolean tagSelected;

	public TecRfidSuite tecRfidSuite;

	/**
	 * Bit offset for the select filter. searchSetting uses it for the EPC unless isSpecified is
	 * true, and setMultipleFilter uses it for every part number.
	 */
	private int offset;
	/**
	 * selectSize is the part-number filter length given by the caller. filterLength is that value
	 * rounded up to a multiple of 32 and written to the MultiFilterEnsure option.
	 */
	private int selectSize;
	private int filterLength;
	/**
	 * EPC being searched. The EPC starts give it directly; the part-number data handler first
	 * clears it to null and then sets it to the chosen tag's ID. searchSetting builds the
	 * single-tag select from it.
	 */
	private String epccode = null;
	private ArrayList<String> partNumberList = null;

	/**
	 * Power bounds copied by initSetting: powRangeMax from handyPower and powRangeMin from
	 * findPower.
	 */
	private int powRangeMax = 0;
	private int powRangeMin = 0;
	/**
	 * Level the reader is taken to use now. downPower and upPower change it by one in their
	 * success callbacks, and in firmware mode fiderAlgo overwrites it from the reported power.
	 */
	private int powCurrent = 0;
	/**
	 * Last level sent by the fwMode step, so changePowerLevel is called only when the stepped
	 * level differs from it.
	 */
	private int prepowCurrent = 0;
	/**
	 * Lowest level reached so far in this search. Through limitRiseIncrement it caps how far
	 * upPower may climb back.
	 */
	private int powNearest = 0;

	/**
	 * arrayPower holds power ratios newest first. arrayDirection holds at most two headings,
	 * newest first, taken only from readings that saw the tag. arrayContinuityRssi holds RSSI
	 * values newest first for the judge methods.
	 */
	private ArrayList<Float> arrayPower;
	private ArrayList<Float> arrayDirection;
	private ArrayList<Integer> arrayContinuityRssi;
	/**
	 * Latest averaged heading from setAngle, read by fiderAlgo through getMagnetMotion. It stops
	 * changing once isDiscovery is true.
	 */
	private float realAngle = 0;


	/**
	 * triggerOn is set by the first data event of a trigger pull and cleared by the WAVE_OFF
	 * error, so triggerOnEvent and triggerOffEvent fire once per pull. isDiscovery switches
	 * fiderAlgo to RSSI-driven sound and freezes realAngle.
	 */
	private boolean triggerOn = false;
	private boolean isDiscovery = false;

	/**
	 * Latest raw sensor values, copied by the listener. Either may still be null, and setAngle
	 * then returns without computing.
	 */
	private float[] fAccell = null;
	private float[] fMagnetic = null;

    /**
     * Single result slot shared by every SDK callback, so the blocking steps rely on one request
     * being outstanding at a time. Most steps set it to 0 before the request and read it after the
     * wait. mSetQValueResultCallback and mSelectMultipleTagAllDisableCallback write it only while
     * it is 0. The stop sequence resets it once, so an earlier failure there is not overwritten by
     * those two.
     */
    private int callbackResult = 0;
	
	private Common mCommon = new Common();

    private Context mContext = null;
    /**
     * Replaced by a new SoundManager in initSetting on every start, configured with volume and
     * mSoundfile. The error handlers and the stop sequence stop its tone and sounds.
     */
    private SoundManager mSoundManager = null;
	private ArrayList<Uri> mSoundfile = null;
	
	/**
	 * Copy of the SDK options taken in initSetting. The copy is made before ZeroFire is forced to
	 * 1, before writeConfigToDevice lowers LogLevel, and before selectEnabFilter changes
	 * MultiFilterEnsure. resetSetting writes those three keys back from it.
	 */
	private HashMap<String, Integer> options = new HashMap<String, Integer>();
	
	/**
	 * Each semaphore is created with zero permits right before its SDK request and released by
	 * that request's callback. When the request is refused synchronously, the caller releases the
	 * semaphore itself, so the following tryAcquire returns at once instead of waiting for
	 * timeOut.
	 */
	private Semaphore mSemaphore = null;
	private Semaphore mSetPowerSemaphore = null;
	private Semaphore mChangePowerSemaphore = null;
	private Semaphore mWriteConfigSemaphore = null;
	private Semaphore mWriteFilterSemaphore = null;
	/**
	 * Released when a start attempt finishes, on success or failure. stopSearchWithCallback
	 * acquires it, so a stop waits for the start to settle.
	 */
	private Semaphore mSearchingSemaphore = null;

	/**
	 * Wait limit in milliseconds for every blocking SDK step. It is static, so the value computed
	 * by the latest initSetting of any instance is used by all.
	 */
	private static long timeOut = 0;

	/**
	 * Set by the public setters and cleared together by removeListener at stop and on errors. They
	 * must therefore be registered again for each search.
	 */
	private PositionMoveEventListener positionMoveEventListener = null;
	private DeviceSensorListener deviceSensorListener = null;
	private RssiEventListener rssiEventListener = null;

	private SensorManager mSensorManager = null;
	private SensorEventListener mSensorEventListener = null;

	// ===============================================
	//
	// 		＜＜ 探索ナビゲーション固有定義 ＞＞
	//
	// ===============================================
	//状態定数

	private static final int SEARCH_STATE_STOP = 0;
	/**
	 * The states stored in searchState. START_FAILE marks a start or a run that ended in error and
	 * still needs a stop.
	 */
	private static final int SEARCH_STATE_STOPPING = 1;
	private static final int SEARCH_STATE_START = 2;
	private static final int SEARCH_STATE_STARTING = 3;
	private static final int SEARCH_STATE_START_FAILE = 4;

	/**
	 * Returned by calcDisplacement when no heading has been recorded. fiderAlgo then plays no tone
	 * and sends no position event.
	 */
	private static final float ANGLE_NO_SETTING = -1f;
	/**
	 * Sentinel for handySessionID and handyFrequency meaning the reader setting is left as it is.
	 */
	private static final int SETTING_NO_CHANGE = -1;
	
	/**
	 * Extended codes checked in the error handlers. WAVE_OFF with any non-zero result ends a
	 * trigger pull; LOW_BATTERY with result 301 ends the search.
	 */
	private static final int WAVE_OFF = 21;
	private static final int LOW_BATTERY = 22;
	/**
	 * The battery level a non-charging reader must exceed for a start to go on.
	 */
	private static final int CHECK_BATTERY_LEVEL = 5;
	

	private static final int MOVING_AVERAGE_DIRECTION = 1;
	/**
	 * Largest sound list that setSoundFile accepts.
	 */
	private static final int SOUND_FILE_MAX_VALUE = 16;

	/** ライブラリ名称 */
	private static final String SUITE_NAME = "探索ライブラリ for Android Version ";

	/**
	 * One-slot gate. The handlers offer a reading only when both queues are empty, and fiderAlgo
	 * clears both on every return, so readings that arrive while fiderAlgo runs are dropped
	 * instead of piling up.
	 */
	private LinkedList<Integer> rssiQueue = new LinkedList<Integer>();

	/**
	 * Uses peek rather than poll, so the values stay queued and keep the gate closed until
	 * fiderAlgo finishes and clears the queues.
	 */
	private Runnable mFiderAlgoRunnable = new Runnable() {
		@Override
		public void run() {
			fiderAlgo(rssiQueue.peek(), powerQueue.peek());
		}
	};

	/**
	 * Set by the part-number flow when it switches to the chosen tag. It makes searchSetting
	 * select the EPC at bit offset 32 and stops the data handler from switching a second time. The
	 * start methods reset it.
	 */
	private boolean isSpecified = false;
	/**
	 * Stays -1 until the first reading of a search with RSSI above -1. Before then setAngle sends
	 * no heading and fiderAlgo sends no position event.
	 */
	private float firstRSSI = -1f;

	/**
	 * fwMode at this value means plain reads, no extended EPC reporting and no use of reported
	 * power. INITIAL_FW_MODE is the value fwMode starts with.
	 */
	private static final int FW_BEHAVIOR_OLD = -1;
	private static final int INITIAL_FW_MODE = 1;
	
	// -1 : 旧仕様（FWのパワー自動調整を使わない）
	// 0以上 : パワー自動調整付き逐次読取りを使い、探索中はパワーレベルをfwMode分上げる
	public int fwMode = INITIAL_FW_MODE;
		
	// constants for extended EPC report setting. 
	public int NO_REPORT_SETTING = -1;
	// 拡張EPC報告設定の退避値
	private int mPhaseReport = NO_REPORT_SETTING;
	/**
	 * Together with mPhaseReport, these hold the reader's extended EPC report settings read at
	 * start. Stop writes them back only when all three were read.
	 */
	private int mRssiReport = NO_REPORT_SETTING;
	private int mAntennaReport = NO_REPORT_SETTING;
	
	/**
	 * Paired with rssiQueue; it holds the reported power of the same reading.
	 */
	private LinkedList<Integer> powerQueue = new LinkedList<Integer>();
	
	// ストレージパス
    private String mStoragePath = Environment.getExternalStorageDirectory() + "";
	
	/**
	 * When sensorMode is non-zero on Android S or later, the sensors register at
	 * SENSOR_DELAY_GAME. Otherwise they register at SENSOR_DELAY_FASTEST.
	 */
	private static final int INITIAL_SENSOR_MODE = 1;
	public int sensorMode = INITIAL_SENSOR_MODE;
	
	/**
	 * Kept for mDataSearchEvent and mErrorEvent, which serve the part-number flow and check these
	 * for null. The 12-argument part-number start sets mSearchErrorEvent to null, so mErrorEvent
	 * then ignores LOW_BATTERY reports.
	 */
	private TriggerOnEvent mTriggerOnEvent;
	private TriggerOffEvent mTriggerOffEvent;
	private FinCallback mCallback;
	private ErrorEvent mSearchErrorEvent;

	
	/**
	 * <pre>
	 * 【探索ライブラリ】に必要な情報を格納しておくためのコンストラクタです。
	 * 
	 * 【処理】
	 * ・ストレージパスを取得します。
	 * </pre>
	 * 
	 * @param Context context
	 */
    public MelnoNix(Context context)
    {
    	// Stores the context used for sensors, vibration and sound. From Android R on, the log
    	// storage path moves to the app-specific directory returned by getExternalFilesDir.
    	mContext = context;
    	
    	if(context != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R){
    		
    		mStoragePath = context.getExternalFilesDir(null) + "";
    	}
    	
		//Log 初期化
		Log.setStoragePath(mStoragePath);
		
		// Overrides the field initializer, so the frequency auto list stays null until a caller
		// sets one.
		handyFrequencyAutoList = null;
		// Applies the default log fields; later changes to them need setLog().
		Common.setLog(logEnableConsol, logEnableFile, logLevel);
	}
    
	/**
	 * Delegates to the tecRfidSuite field, which the start methods assign. It therefore needs a
	 * search start first, or a direct assignment of the public field.
	 */
	protected int getBatteryExtendedData(BatteryExtendedDataCallback callback) {
		
		return tecRfidSuite.getBatteryExtendedData(callback);
		
	}

	/**
	 * <pre>
	 * タグの探索を開始します。
	 * 探索するタグのEPCをパラメータで指定します。
	 * 
	 * 【処理】
	 * ・電池残量を確認します。<br>
	 * ・タグ読み取り設定を書き込みます。<br>
	 * ・センサー、サウンドの設定を行います。<br>
	 * ・フィルターを設定します。<br>
	 * ・逐次読取りでタグの探索を開始します。<br>
	 * </pre>
	 * 
	 * @param TecRfidSuite tecRfidSuite
	 * @param int offset
	 * @param String epccode
	 * @param int handyPower
	 * @param int findPower
	 * @param FinCallback callback
	 * @param TriggerOnEvent triggerOnEvent
	 * @param TriggerOffEvent triggerOffEvent
	 * @param ErrorEvent errorEvent
	 * @return int resultCode
	 * @see FinCallback#finCallback(int resultCode, Error error)
	 */
	public int searchStartWithCallback(TecRfidSuite tecRfidSuite, int offset, String epccode, int handyPower, int findPower, FinCallback callback, TriggerOnEvent triggerOnEvent, TriggerOffEvent triggerOffEvent, ErrorEvent errorEvent) {
		// Everything before the battery request runs under mLock and returns its code at once.
		// After that the method returns 0, which means only that the start was accepted. The real
		// outcome arrives later: a battery failure or a low battery goes to errorEvent, and every
		// later start failure or success goes to callback.finCallback, with the state kept in
		// searchState.
		synchronized (mLock) {
			Log.info("Start");
			Log.info("Android SDKVersion " + Build.VERSION.SDK_INT);
			Log.info(SUITE_NAME + "2.0.6, VersionCode 11");

			// Makes searchSetting use the caller's offset instead of 32.
			isSpecified = false;
			
			//エラーチェック
			if((null == tecRfidSuite) || (null == epccode)){
				Log.error("パラメタepccodeもしくはSDKインスタンスが不正。");
				return 153;
			}

			if(!tecRfidSuite.isClaimed()) {
				Log.error("デバイスは占有されていません。");
				return 103;
			}

			if(!tecRfidSuite.isDeviceEnabled()) {
				Log.error("デバイスが使用可能になっていません。");
				return 105;
			}

			// A search in START_FAILE also blocks a new start until searchStopWithCallback resets
			// the state.
			if(SEARCH_STATE_STOP != searchState) {
				Log.error("探索が停止されていません。");
				return 113;
			}

			arraySens.clear();	// 前の値が残っている場合があるためクリア

			try
			{
				fArrBeforeAccell = null;
				fArrBeforeMagnetic = null;
			}
			catch(Exception ex)
			{
				Log.error(ex.getMessage());
			}

			// Set before any work is handed to other threads. A second start is then rejected with
			// 113, and a stop knows a start is in flight.
			searchState = SEARCH_STATE_STARTING;
			Log.debug("SEARCH_STATE_STARTING");

			//総合設定
			this.tecRfidSuite = tecRfidSuite;
			this.epccode = epccode;

			this.offset = offset;
			this.handyPower = handyPower;
			this.findPower = findPower;

			//共通設定
			initSetting();
			// Set after initSetting, which clears it, so this search counts as having its tag
			// chosen and the stop sequence restores Q.
			tagSelected = true;
			
			// Has zero permits, so stopSearchWithCallback blocks on it until one of the outcome
			// paths below releases it.
			mSearchingSemaphore = new Semaphore(0);
			
			//電池残量が警戒レベル以下かつ充電中でない場合はエラーを通知する。
			int batteryRet = tecRfidSuite.getBatteryExtendedData(new BatteryExtendedDataCallback(){

				@Override
				public void onCallback(int level, int chargingState,
						int resultCode, int extendedResultCode) {
					// A battery read failure goes to errorEvent, not callback. mSearchingSemaphore
					// is released, so a stop already waiting on it goes on.
					if(0 != resultCode) {				
						Log.error("getBatteryExtendedData failed");
						errorEvent.errorEvent(resultCode, extendedResultCode);
						searchState = SEARCH_STATE_START_FAILE;
						mSearchingSemaphore.release();
						return; 
					}

					// Example: chargingState 1 with level 2 goes on. chargingState 0 with level 5
					// fails with 155, because 5 is not above CHECK_BATTERY_LEVEL.
					Log.info("getBatteryExtendedData mBatteryState:" + chargingState + " mBatteryLevel:" + level);

					//充電中または電池残量が警戒レベルを超えている場合は探索を開始する。
					if (1 == chargingState || CHECK_BATTERY_LEVEL < level) {
						// 書き込み設定を行う
						Thread t = new Thread(new Runnable() {
							// The configuration steps each block for up to timeOut on a semaphore,
							// so they run on this separate thread in order: writeConfigToDevice,
							// searchSetting, then the continuous read start.
							@Override
							public void run() {
								// 設定書き込み

								int ret = writeConfigToDevice();
								Log.debug("writeConfigToDevice resultCode=" + ret);

								if (0 != ret) {
									// No sensor listener has been registered yet at this point, so
									// only the state, the semaphore and the callback are handled.
									searchState = SEARCH_STATE_START_FAILE;
									
									mSearchingSemaphore.release();
									Log.error("writeConfigToDevice failed.resultCode=" + ret);
									callback.finCallback(ret, new Error("writeConfigToDevice failed."));
									return;
								}

								// フィルタ、グループ設定を行う。
								ret = searchSetting();
								// searchSetting registers the sensor listener first, so the
								// listener may still be registered after a failure. Here only code
								// 107 unregisters it.
								if (0 != ret) {
									searchState = SEARCH_STATE_START_FAILE;
									if (107 == ret) {
										// 可能ならセンサー処理を止める。
										stopDeviceMotion();
									}
									mSearchingSemaphore.release();
									Log.error("searchSetting failed.resultCode=" + ret);
									callback.finCallback(ret, new Error("searchSetting failed."));
									return;
								}

								// 逐次読取り開始
								ret = startContinuousReadTags(new ResultCallback() {
									@Override
									public void onCallback(int resultCode, int resultCodeExtended) {
										if (0 != resultCode) {
											Log.error("startContinuousReadTags failed.");
											searchState = SEARCH_STATE_START_FAILE;
											if (107 == resultCode) {
												// 可能ならセンサー処理を止める。
												stopDeviceMotion();
											}

											callback.finCallback(resultCode, new Error("startContinuousReadTags failed."));

											mSearchingSemaphore.release();

											return;
										}

										// Set before the release, so a stop that was waiting sees
										// START.
										searchState = SEARCH_STATE_START;
										Log.debug("SEARCH_STATE_START");

										mSearchingSemaphore.release();

										callback.finCallback(0, null);
									}
								}, new DataEventHandler() {
									// Data events are turned back on at every delivery. The first
									// delivery after a trigger release reports triggerOnEvent.
									@Override
									public void onEvent(HashMap<String, TagPack> tagList){
										tecRfidSuite.setDataEventEnabled(true);
										if (!triggerOn) {
											triggerOn = true;
											
											triggerOnEvent.triggerOnEvent();
											Log.info("triggerOnEvent");
										}

										int keepRssi = -1;			// RSSI(読み取った電波の強度を表すパラメータ)
										int keepPower = -1;			// パワーレベル(電波を発する強さのパラメータ)
										// Only the first entry that finds the gate open is queued;
										// later entries in the same event see a full queue and are
										// skipped.
										if (tagList.size() > 0){

											for (Map.Entry<String, TagPack> entry : tagList.entrySet()){
												TagPack value = entry.getValue();

												keepRssi = value.getTagRSSI();
												ArrayList<TagEX> tagEXData = value.getTagEXData();

												if (tagEXData != null && tagEXData.size() > 0){
													TagEX tagEX = tagEXData.get(0);
													if (tagEX != null){
														keepPower = tagEX.getTagPower();
													}
												}

												if (rssiQueue.isEmpty() && powerQueue.isEmpty()) {
													rssiQueue.offer(keepRssi);
													powerQueue.offer(keepPower);
													new Thread(mFiderAlgoRunnable).start();
												}
											}

										}else {
											// An empty list queues -1/-1, which fiderAlgo counts
											// as a miss in the judge methods.
											if (rssiQueue.isEmpty() && powerQueue.isEmpty()){
												rssiQueue.offer(keepRssi);
												powerQueue.offer(keepPower);
												new Thread(mFiderAlgoRunnable).start();
											}
										}
									}
								}, new ErrorEventHandler(){
									@Override
									public void onEvent(int resultCode, int resultCodeExtended){
										Log.info("ErrorEventHandler resultCode:" + resultCode + " resultCodeExtended:" + resultCodeExtended);

										// Feedback is stopped and triggerOffEvent is reported only
										// if a pull was active, so repeated WAVE_OFF reports are
										// ignored.
										if((0 != resultCode) && (WAVE_OFF == resultCodeExtended)){

											// 電波停止（トリガーオフ）
											if (triggerOn) {

												triggerOn = false;

												//連続振動の中止
												if (useVibration){
													mCommon.stopVib();
												}

												//サウンドの停止
												mSoundManager.stopAudioTrack();
												mSoundManager.stopSound();

												triggerOffEvent.triggerOffEvent();
												Log.info("triggerOffEvent");

											}
										} else if (107 == resultCode) {
											// Code 107 ends the search. Feedback and sensors stop,
											// listeners are cleared, the state becomes START_FAILE
											// and callback receives 107. A stop is still needed
											// before the next start.
											Log.info("NOHARDWARE");

											//連続振動の中止
											if (useVibration){
												mCommon.stopVib();
											}

											//サウンドの停止
											mSoundManager.stopAudioTrack();
											mSoundManager.stopSound();

											// センサー処理を止める。
											stopDeviceMotion();

											// フィールドのリスナーの情報をnullにする。
											removeListener();

											searchState = SEARCH_STATE_START_FAILE;

											callback.finCallback(107, new Error("deviceStartReadTags failed."));

										}else if ((301 == resultCode) && (LOW_BATTERY == resultCodeExtended)){
											// LOW_BATTERY during the search is handled like 107,
											// but it is reported through errorEvent instead of
											// callback.
											Log.error("LOW_BATTERY");

											//連続振動の中止
											if (useVibration){
												mCommon.stopVib();
											}

											//サウンドの停止
											mSoundManager.stopAudioTrack();
											mSoundManager.stopSound();

											// センサー処理を止める。
											stopDeviceMotion();

											// フィールドのリスナーの情報をnullにする。
											removeListener();

											searchState = SEARCH_STATE_START_FAILE;

											errorEvent.errorEvent(resultCode, resultCodeExtended);

										}
									}
								});

								//　開始失敗
								if(0 != ret) {
									Log.error("deviceStartReadTags failed.");
									searchState = SEARCH_STATE_START_FAILE;
									if (107 == ret) {
										// 可能ならセンサー処理を止める。
										stopDeviceMotion();
									}
									
									callback.finCallback(ret, new Error("deviceStartReadTags failed."));
									mSearchingSemaphore.release();
									
									return;
								}
							}
						});
						t.start();
					//警戒レベル以下ならエラーを出して、処理を中断。
					} else {
						Log.error("LOW_BATTERY");
						errorEvent.errorEvent(155, extendedResultCode);
						searchState = SEARCH_STATE_START_FAILE;
						mSearchingSemaphore.release();
						return;
					}
				}

			});

			// A refused battery request never calls back, so its code is returned.
			if(0 != batteryRet) {
				Log.error("getBatteryExtendedData failed.resultCode=" + batteryRet);
				// START_FAILE here makes a later stop skip waiting on mSearchingSemaphore, which
				// this refused start never releases.
				searchState = SEARCH_STATE_START_FAILE;
				return batteryRet;
			}

			Log.info("End");
			return 0;
		}

	}

	/**
	 * <pre>
	 * タグの探索を開始します。
	 * 探索するタグのEPCをパラメータで指定します。
	 * 
	 * 【処理】
	 * ・タグ読み取り設定を書き込みます。<br>
	 * ・センサー、サウンドの設定を行います。<br>
	 * ・フィルターを設定します。<br>
	 * ・逐次読取りでタグの探索を開始します。<br>
	 * </pre>
	 * 
	 * @param TecRfidSuite tecRfidSuite
	 * @param int offset
	 * @param String epccode
	 * @param int handyPower
	 * @param int findPower
	 * @param FinCallback callback
	 * @param TriggerOnEvent triggerOnEvent
	 * @param TriggerOffEvent triggerOffEvent
	 * @return int resultCode
	 * @see FinCallback#finCallback(int resultCode, Error error)
	 */
	public int searchStartWithCallback(TecRfidSuite tecRfidSuite, int offset, String epccode, int handyPower, int findPower, FinCallback callback, TriggerOnEvent triggerOnEvent, TriggerOffEvent triggerOffEvent) {
		
		// Same flow as the nine-argument EPC start, without the battery check and without
		// errorEvent, so its error handler has no LOW_BATTERY branch. The configuration thread
		// starts straight away.
		synchronized (mLock) {
			Log.info("Start");
			Log.info("Android SDKVersion " + Build.VERSION.SDK_INT);
			Log.info(SUITE_NAME + "2.0.6, VersionCode 11");

			isSpecified = false;
			
			//エラーチェック
			if((null == tecRfidSuite) || (null == epccode)){
				Log.error("パラメタepccodeもしくはSDKインスタンスが不正。");
				return 153;
			}

			if(!tecRfidSuite.isClaimed()) {
				Log.error("デバイスは占有されていません。");
				return 103;
			}

			if(!tecRfidSuite.isDeviceEnabled()) {
				Log.error("デバイスが使用可能になっていません。");
				return 105;
			}

			if(SEARCH_STATE_STOP != searchState) {
				Log.error("探索が停止されていません。");
				return 113;
			}

			arraySens.clear();	// 前の値が残っている場合があるためクリア

			try
			{
				fArrBeforeAccell = null;
				fArrBeforeMagnetic = null;
			}
			catch(Exception ex)
			{
				Log.error(ex.getMessage());
			}

			searchState = SEARCH_STATE_STARTING;
			Log.debug("SEARCH_STATE_STARTING");

			//総合設定
			this.tecRfidSuite = tecRfidSuite;
			this.epccode = epccode;

			this.offset = offset;
			this.handyPower = handyPower;
			this.findPower = findPower;

			//共通設定
			initSetting();
			tagSelected = true;

			mSearchingSemaphore = new Semaphore(0);
			
			//探索中に呼ばれる、リスナーを別スレッドで登録
			new Thread(new Runnable() {

				// Runs writeConfigToDevice, searchSetting and the continuous read start in order,
				// each blocking for up to timeOut, outside the caller's thread.
				@Override
				public void run() {
					
					//設定書き込み

					int ret = writeConfigToDevice();
					Log.debug("writeConfigToDevice resultCode=" + ret);
					
					if (0 != ret) {
						searchState = SEARCH_STATE_START_FAILE;
						
						mSearchingSemaphore.release();
						Log.error("writeConfigToDevice failed.resultCode=" + ret);
						callback.finCallback(ret, new Error("writeConfigToDevice failed."));
						return;						
					}
					
					//フィルタ、グループ設定を行う。
					ret = searchSetting();
					if (0 != ret) {
						searchState = SEARCH_STATE_START_FAILE;
						if (107 == ret) {
							//可能ならセンサー処理を止める。
							stopDeviceMotion();
						}
						mSearchingSemaphore.release();
						Log.error("searchSetting failed.resultCode=" + ret);
						callback.finCallback(ret, new Error("searchSetting failed."));
						return;
					}
					
					//逐次読取り開始
					ret = startContinuousReadTags(new ResultCallback(){
						@Override
						public void onCallback(int resultCode, int resultCodeExtended){
							if(0 != resultCode) {
								Log.error("startContinuousReadTags failed.");
								searchState = SEARCH_STATE_START_FAILE;
								if (107 == resultCode) {
									//可能ならセンサー処理を止める。
									stopDeviceMotion();
								}
									
								callback.finCallback(resultCode, new Error("startContinuousReadTags failed."));
									
								mSearchingSemaphore.release();
								return;
							}
							
							searchState = SEARCH_STATE_START;
							Log.debug("SEARCH_STATE_START");

							mSearchingSemaphore.release();
							
							callback.finCallback(0, null);
							
						}						
					}, new DataEventHandler() {
						@Override
						public void onEvent(HashMap<String, TagPack> tagList){
							tecRfidSuite.setDataEventEnabled(true);
							if (!triggerOn) {
								triggerOn = true;
								
								triggerOnEvent.triggerOnEvent();
								Log.info("triggerOnEvent");
							}

							// Stay -1 when the event holds no tags or no TagEX data, which
							// fiderAlgo treats as a miss and as "no reported power".
							int keepRssi = -1;			// RSSI(読み取った電波の強度を表すパラメータ)
							int keepPower = -1;			// パワーレベル(電波を発する強さのパラメータ)
							if (tagList.size() > 0){

								for (Map.Entry<String, TagPack> entry : tagList.entrySet()){
									TagPack value = entry.getValue();

									keepRssi = value.getTagRSSI();
									ArrayList<TagEX> tagEXData = value.getTagEXData();

									if (tagEXData != null && tagEXData.size() > 0){
										TagEX tagEX = tagEXData.get(0);
										if (tagEX != null){
											keepPower = tagEX.getTagPower();
										}
									}

									if (rssiQueue.isEmpty() && powerQueue.isEmpty()) {		// キューにデータが入っていないときのみキューにデータを格納する
										rssiQueue.offer(keepRssi);
										powerQueue.offer(keepPower);
										new Thread(mFiderAlgoRunnable).start();
									}
								}
								
							}else {
								if (rssiQueue.isEmpty() && powerQueue.isEmpty()){		// キューにデータが入っていないときのみキューにデータを格納する
									rssiQueue.offer(keepRssi);
									powerQueue.offer(keepPower);
									new Thread(mFiderAlgoRunnable).start();
								}
							}
						}
					}, new ErrorEventHandler(){
						@Override
						public void onEvent(int resultCode, int resultCodeExtended){
							// The WAVE_OFF branch matches the nine-argument start's: feedback
							// stops and triggerOffEvent fires once per pull.
							if((0 != resultCode) && (WAVE_OFF == resultCodeExtended)){

								//電波停止（トリガーオフ）
								if (triggerOn) {

									triggerOn = false;

									//連続振動の中止
									if (useVibration){
										mCommon.stopVib();
									}

									//サウンドの停止
									mSoundManager.stopAudioTrack();
									mSoundManager.stopSound();

									triggerOffEvent.triggerOffEvent();
									Log.info("triggerOffEvent");

								}
							} else if (107 == resultCode) {
								// Same handling of 107 as the nine-argument start: sensors and
								// listeners are torn down and callback receives 107.
								Log.info("NOHARDWARE");
								
								//連続振動の中止
								if (useVibration){
									mCommon.stopVib();
								}

								//サウンドの停止
								mSoundManager.stopAudioTrack();
								mSoundManager.stopSound();
								
								// センサー処理を止める。
								stopDeviceMotion();
								
								// フィールドのリスナーの情報をnullにする。
								removeListener();

								searchState = SEARCH_STATE_START_FAILE;

								callback.finCallback(107, new Error("deviceStartReadTags failed."));
								
							}
						}
					});

					//　開始失敗
					if(0 != ret) {
						Log.error("deviceStartReadTags failed.");
						searchState = SEARCH_STATE_START_FAILE;
						if (107 == ret) {
							//可能ならセンサー処理を止める。
							stopDeviceMotion();
						}
						callback.finCallback(ret, new Error("deviceStartReadTags failed."));
						mSearchingSemaphore.release();
						return;						
					}

				}
			}).start();

			Log.info("End");
			return 0;
		}

	}
	
	/**
	 * <pre>
	 * タグの探索を開始します。
	 * パートナンバをパラメータとして、設定します。
	 * 
	 * 【処理】
	 * ・電池残量を確認します。<br>
	 * ・タグ読み取り設定を書き込みます。<br>
	 * ・パートナンバのフィルターを設定し、探索するタグを読み取ります。<br>
	 * ・タグ選択後、逐次読取りでタグの探索を開始します。<br>
	 * </pre>
	 * 
	 * @param ArrayList partNumberList
	 * @param int offset
	 * @param int selectSize
	 * @param ArrayList exclusionList
	 * @param int handyPower
	 * @param int findPower
	 * @param FinCallback callback
	 * @param TriggerOnEvent triggerOnEvent
	 * @param TriggerOffEvent triggerOffEvent
	 * @return int resultCode
	 * @see FinCallback#finCallback(int resultCode, Error error)
	 */
	public int searchStartWithReadingTagCallback(TecRfidSuite tecRfidSuite,
									  ArrayList<String> partNumberList,
									  int offset,
									  int selectSize,
									  ArrayList<String> exclusionList,
									  int handyPower,
									  int findPower,
									  SettingEndEvent settingEndEvent,
									  EPCDataEvent dataEvent,
									  FinCallback callback,
									  TriggerOnEvent triggerOnEvent,
									  TriggerOffEvent triggerOffEvent,
									  ErrorEvent errorEvent) {
		
		// Runs in two phases. Phase one reads with one select filter per part number until a tag
		// outside exclusionList answers. That EPC is reported through dataEvent, the reads stop,
		// and phase two searches it with a single EPC select at offset 32 through mDataSearchEvent
		// and mErrorEvent. The synchronous return and the battery handling match the nine-argument
		// EPC start; callback reports failures from either phase and the phase-two start.
		synchronized (mLock) {
			Log.info("Start");
			Log.info("Android SDKVersion " + Build.VERSION.SDK_INT);
			Log.info(SUITE_NAME + "2.0.6, VersionCode 11");

			isSpecified = false;
			
			//エラーチェック
			if((null == tecRfidSuite) || (null == partNumberList)){
				Log.error("フィルタ条件もしくはSDKインスタンスが不正。");
				return 153;
			}

			if(!tecRfidSuite.isClaimed()) {
				Log.error("デバイスは占有されていません。");
				return 103;
			}

			if(!tecRfidSuite.isDeviceEnabled()) {
				Log.error("デバイスが使用可能になっていません。");
				return 105;
			}

			if(SEARCH_STATE_STOP != searchState) {
				Log.error("既に別の処理が実行中です。");
				return 113;
			}

			arraySens.clear();	// 前の値が残っている場合があるためクリア

			try
			{
				fArrBeforeAccell = null;
				fArrBeforeMagnetic = null;
			}
			catch(Exception ex)
			{
				Log.error(ex.getMessage());
			}

			searchState = SEARCH_STATE_STARTING;
			Log.debug("SEARCH_STATE_STARTING");

			//総合設定
			this.tecRfidSuite = tecRfidSuite;
			this.partNumberList = partNumberList;
			this.selectSize = selectSize;
			this.offset = offset;

			// Rounds selectSize up to whole 32-bit words for MultiFilterEnsure. 40 gives 40 / 32 =
			// 1, then (1 + 1) * 32 = 64; 64 stays 64.
			if(selectSize % 32 > 0){
				filterLength = selectSize / 32;
				filterLength = (filterLength + 1) * 32;
			}else{
				filterLength = selectSize;
			}

			this.handyPower = handyPower;
			this.findPower = findPower;

			//共通設定
			initSetting();

			// Released when phase-one reads start or a start step fails. Phase two later replaces
			// it with a new one.
			mSearchingSemaphore = new Semaphore(0);
			
			//電池残量が警戒レベル以下かつ充電中でない場合はエラーを通知する。
			int batteryRet = tecRfidSuite.getBatteryExtendedData(new BatteryExtendedDataCallback(){

				@Override
				public void onCallback(int level, int chargingState,
						int resultCode, int extendedResultCode) {
					if(0 != resultCode) {
						Log.error("getBatteryExtendedData failed");
						errorEvent.errorEvent(resultCode, extendedResultCode);						
						searchState = SEARCH_STATE_START_FAILE;
						mSearchingSemaphore.release();

						return; 
					}

					//警戒レベル以下の場合は、エラーを発生させる。
					if (1 != chargingState &&  CHECK_BATTERY_LEVEL >= level) {
						Log.error("LOW_BATTERY");
						errorEvent.errorEvent(155, extendedResultCode);
						searchState = SEARCH_STATE_START_FAILE;
						mSearchingSemaphore.release();
						return;
					}

					//探索中に呼ばれる、リスナーを別スレッドで登録
					new Thread(new Runnable() {

						// Runs the blocking steps outside the battery callback: configuration, the
						// part-number filters, then plain reads for phase one.
						@Override
						public void run() {

							//設定書き込み
							int ret = writeConfigToDevice();
							
							if (0 != ret) {
								searchState = SEARCH_STATE_START_FAILE;
								
								mSearchingSemaphore.release();
								Log.error("writeConfigToDevice failed.resultCode=" + ret);
								callback.finCallback(ret, new Error("writeConfigToDevice failed."));
								return;
							}
							
							//フィルタ設定
							ret = selectEnabFilter();
							if (0 != ret) {
								searchState = SEARCH_STATE_START_FAILE;
								
								mSearchingSemaphore.release();
								Log.error("selectEnabFilter failed.resultCode=" + ret);
								callback.finCallback(ret, new Error("selectEnabFilter failed."));
								return;
							}
							
							// Reported once the filters are in place and before phase-one reads
							// begin.
							settingEndEvent.settingEndEvent();
							
							// epccode is cleared so the handler can tell whether a tag has been
							// chosen. The callbacks are stored for the shared phase-two handlers,
							// which have no access to these parameters.
							epccode = null;
							mTriggerOnEvent = triggerOnEvent;
							mTriggerOffEvent = triggerOffEvent;
							mCallback = callback;
							mSearchErrorEvent = errorEvent;

							//開始
							ret = deviceStartReadTags(new DataEventHandler() {
								@SuppressLint("DefaultLocale")
								@Override
								public void onEvent(HashMap<String, TagPack> tagList){
									//タグ選択前
									if (!triggerOn) {
										triggerOn = true;
										
										triggerOnEvent.triggerOnEvent();
										Log.info("triggerOnEvent");
									}

									//タグ選択処理
									if(!tagSelected){
										// The first tag in the HashMap's iteration order whose ID,
										// compared in upper case, is not in exclusionList is
										// chosen. That order is unspecified, so with several
										// candidates any one of them may win. Excluded tags only
										// re-enable data events.
										if(tagList.size() > 0){
											String resultEpcCode;

											for(Map.Entry<String, TagPack> entry : tagList.entrySet()){
												TagPack value = entry.getValue();

												resultEpcCode = value.getTagID();

												if(null != resultEpcCode) {
													boolean isExclusionListEaual = false;

													//除外リストに含まれるか確認
													for(int i = 0; i < exclusionList.size(); i++){
														if(resultEpcCode.toUpperCase().equals(exclusionList.get(i).toUpperCase())){
															isExclusionListEaual = true;
															break;
														}
													}

													if(!isExclusionListEaual){
														epccode = resultEpcCode;
														tagSelected = true;

														Log.info("タグ選択済み");
														dataEvent.dataEvent(resultEpcCode);
														break;
													}else{
														tecRfidSuite.setDataEventEnabled(true);
													}
												}
											}


											// With no candidate, the handler returns and waits for
											// the next event.
											if(null == epccode){
												//処理を抜ける
												return;

											} else {
												// Here this is the data handler object, so the block
												// serializes calls into this handler only.
												// isSpecified, set by the phase-two thread, stops a
												// later event from running the switch again.
												synchronized (this) {
													if (isSpecified) {
														return;
													}
													
													//停止
													int ret = deviceStopReadTags(new ResultCallback() {
														@Override
														public void onCallback(int resultCode, int resultCodeExtended) {
															//別スレッドで実行するのはバトンタッチ用のセマフォを生成するため。
															Thread t = new Thread(new Runnable() {
																@Override
																public void run() {
																	// A fresh zero-permit semaphore replaces the one
																	// phase one released, so a stop issued now waits
																	// until phase two starts or fails.
																	mSearchingSemaphore = new Semaphore(0);
																	
																	// Makes searchSetting select the chosen EPC at bit
																	// offset 32 with a length of four bits per ID
																	// character, for example 96 bits for a 24-character
																	// ID.
																	isSpecified = true;

																	//フィルタ、グループ設定
																	int ret = searchSetting();

																	if (0 != ret) {
																		searchState = SEARCH_STATE_START_FAILE;
																		if (107 == ret) {
																			// 可能ならセンサー処理を止める。
																			stopDeviceMotion();
																		}
																		mSearchingSemaphore.release();
																		Log.error("searchSetting failed.resultCode=" + ret);
																		callback.finCallback(ret, new Error("searchSetting failed."));
																		return;
																	}

																	//開始
																    ret = startContinuousReadTags(new ResultCallback() {
																		@Override
																		public void onCallback(int resultCode, int resultCodeExtended) {
																			if (0 != resultCode) {
																				Log.error("startContinuousReadTags failed.");
																				searchState = SEARCH_STATE_START_FAILE;
																				if (107 == resultCode) {
																					// 可能センサー処理を止める。
																					stopDeviceMotion();
																				}
																				mSearchingSemaphore.release();
																				callback.finCallback(resultCode, new Error("startContinuousReadTags failed."));
																				return;
																			}

																			// searchState is already START from phase one, so
																			// fiderAlgo starts working as soon as
																			// mDataSearchEvent queues a reading.
																			callback.finCallback(0, null);
																			tecRfidSuite.setDataEventEnabled(true);
																			mSearchingSemaphore.release();
																		}
																	}, mDataSearchEvent, mErrorEvent);

																	if (ret != 0) {
																		Log.error("startContinuousReadTags failed.");
																		mSearchingSemaphore.release();
																		searchState = SEARCH_STATE_START_FAILE;
																		callback.finCallback(ret, new Error("deviceStopReadTags failed."));
																		return;
																	}
																}
															});
															t.start();
														}
													});

													// A return of 0 means the stop was accepted; the
													// rest happens in its callback.
													if (ret == 0) {
														//処理を抜ける
														return;
													} else {
														Log.error("deviceStopReadTags failed.");
														// START_FAILE makes a later stop skip waiting on
														// mSearchingSemaphore.
														searchState = SEARCH_STATE_START_FAILE;
														callback.finCallback(ret, new Error("deviceStopReadTags failed."));
														return;
													}
												}
											}

										}else{
											tecRfidSuite.setDataEventEnabled(true);
										}
									}
								}
							}, mErrorEvent);

							//　開始失敗
							if(0 != ret) {
								Log.error("deviceStartReadTags failed.");
								searchState = SEARCH_STATE_START_FAILE;
								callback.finCallback(ret, new Error("deviceStartReadTags failed."));
								mSearchingSemaphore.release();
								return;
							}

							// START here covers phase one. A stop then waits only for this
							// release, and fiderAlgo gets readings only once mDataSearchEvent,
							// used in phase two, queues them.
							searchState = SEARCH_STATE_START;
							Log.debug("SEARCH_STATE_START");

							mSearchingSemaphore.release();
						}
					}).start();
				}
			});

			// A refused battery request never calls back, so its code is returned.
			if(0 != batteryRet) {
				Log.error("getBatteryExtendedData failed.resultCode=" + batteryRet);
				searchState = SEARCH_STATE_START_FAILE;
				return batteryRet;
			}

			Log.info("End");
			return 0;
		}

	}

	/**
	 * <pre>
	 * タグの探索を開始します。
	 * パートナンバをパラメータとして、設定します。
	 * 
	 * 【処理】
	 * ・タグ読み取り設定を書き込みます。<br>
	 * ・パートナンバのフィルターを設定し、探索するタグを読み取ります。<br>
	 * ・タグ選択後、逐次読取りでタグの探索を開始します。<br>
	 * </pre>
	 * 
	 * @param ArrayList partNumberList
	 * @param int offset
	 * @param int selectSize
	 * @param ArrayList exclusionList
	 * @param int handyPower
	 * @param int findPower
	 * @param FinCallback callback
	 * @param TriggerOnEvent triggerOnEvent
	 * @param TriggerOffEvent triggerOffEvent
	 * @return int resultCode
	 * @see FinCallback#finCallback(int resultCode, Error error)
	 */
	public int searchStartWithReadingTagCallback(TecRfidSuite tecRfidSuite,
									  ArrayList<String> partNumberList,
									  int offset,
									  int selectSize,
									  ArrayList<String> exclusionList,
									  int handyPower,
									  int findPower,
									  SettingEndEvent settingEndEvent,
									  EPCDataEvent dataEvent,
									  FinCallback callback,
									  TriggerOnEvent triggerOnEvent,
									  TriggerOffEvent triggerOffEvent) {
		
		// Same as the 13-argument part-number start, without the battery check or errorEvent.
		// mSearchErrorEvent is set to null first, so the shared error handler ignores LOW_BATTERY
		// during this search.
		synchronized (mLock) {
			Log.info("Start");
			mSearchErrorEvent = null;
			Log.info("Android SDKVersion " + Build.VERSION.SDK_INT);
			Log.info(SUITE_NAME + "2.0.6, VersionCode 11");

			isSpecified = false;
			
			//エラーチェック
			if((null == tecRfidSuite) || (null == partNumberList)){
				Log.error("フィルタ条件もしくはSDKインスタンスが不正。");
				return 153;
			}

			if(!tecRfidSuite.isClaimed()) {
				Log.error("デバイスは占有されていません。");
				return 103;
			}

			if(!tecRfidSuite.isDeviceEnabled()) {
				Log.error("デバイスが使用可能になっていません。");
				return 105;
			}

			if(SEARCH_STATE_STOP != searchState) {
				Log.error("既に別の処理が実行中です。");
				return 113;
			}

			arraySens.clear();	// 前の値が残っている場合があるためクリア

			try
			{
				fArrBeforeAccell = null;
				fArrBeforeMagnetic = null;
			}
			catch(Exception ex)
			{
				Log.error(ex.getMessage());
			}

			searchState = SEARCH_STATE_STARTING;
			Log.debug("SEARCH_STATE_STARTING");

			//総合設定
			this.tecRfidSuite = tecRfidSuite;
			this.partNumberList = partNumberList;
			this.selectSize = selectSize;
			this.offset = offset;

			// Same rounding as the other part-number start; for example a selectSize of 1 gives 0
			// words plus one, so 32.
			if(selectSize % 32 > 0){
				filterLength = selectSize / 32;
				filterLength = (filterLength + 1) * 32;
			}else{
				filterLength = selectSize;
			}

			this.handyPower = handyPower;
			this.findPower = findPower;

			//共通設定
			initSetting();

			mSearchingSemaphore = new Semaphore(0);
			
			//探索中に呼ばれる、リスナーを別スレッドで登録
			new Thread(new Runnable() {

				// Runs configuration, the part-number filters and the phase-one read start without
				// waiting for a battery check.
				@Override
				public void run() {
					
					//設定書き込み

					int ret = writeConfigToDevice();
					
					if (0 != ret) {
						searchState = SEARCH_STATE_START_FAILE;
						
						mSearchingSemaphore.release();
						Log.error("writeConfigToDevice failed.resultCode=" + ret);
						callback.finCallback(ret, new Error("writeConfigToDevice failed."));
						return;
					}
					
					//フィルタ設定
					ret = selectEnabFilter();
					if (0 != ret) {
						searchState = SEARCH_STATE_START_FAILE;
						
						mSearchingSemaphore.release();
						Log.error("selectEnabFilter failed.resultCode=" + ret);
						callback.finCallback(ret, new Error("selectEnabFilter failed."));
						return;
					}
					
					// Reported after the filters are written and before phase-one reads start.
					settingEndEvent.settingEndEvent();
					
					epccode = null;
					mTriggerOnEvent = triggerOnEvent;
					mTriggerOffEvent = triggerOffEvent;
					mCallback = callback;

					//開始
					ret = deviceStartReadTags(new DataEventHandler() {
						@SuppressLint("DefaultLocale")
						@Override
						public void onEvent(HashMap<String, TagPack> tagList){
							//タグ選択前
							if (!triggerOn) {
								triggerOn = true;
								
								triggerOnEvent.triggerOnEvent();
								Log.info("triggerOnEvent");
							}

							//タグ選択処理
							if(!tagSelected){
								if(tagList.size() > 0){
									String resultEpcCode;

									for(Map.Entry<String, TagPack> entry : tagList.entrySet()){
										TagPack value = entry.getValue();

										resultEpcCode = value.getTagID();

										if(null != resultEpcCode) {
											boolean isExclusionListEaual = false;

											//除外リストに含まれるか確認
											for(int i = 0; i < exclusionList.size(); i++){
												if(resultEpcCode.toUpperCase().equals(exclusionList.get(i).toUpperCase())){
													isExclusionListEaual = true;
													break;
												}
											}

											if(!isExclusionListEaual){
												epccode = resultEpcCode;
												tagSelected = true;

												Log.info("タグ選択済み");
												dataEvent.dataEvent(resultEpcCode);
												break;
											}else{
												tecRfidSuite.setDataEventEnabled(true);
											}
										}
									}


									if(null == epccode){
										//処理を抜ける
										return;

									} else {
										synchronized (this) {
											if (isSpecified) {
												return;
											}
											
											//停止
											int ret = deviceStopReadTags(new ResultCallback() {
												@Override
												public void onCallback(int resultCode, int resultCodeExtended) {
													//別スレッドで実行するのはバトンタッチ用のセマフォを生成するため。
													Thread t = new Thread(new Runnable() {
														@Override
														public void run() {
															// The fresh semaphore makes a stop issued during the
															// switch wait for phase two to start or fail.
															mSearchingSemaphore = new Semaphore(0);
															
															isSpecified = true;

															//フィルタ、グループ設定
															int ret = searchSetting();

															if (0 != ret) {
																searchState = SEARCH_STATE_START_FAILE;
																if (107 == ret) {
																	// 可能ならセンサー処理を止める。
																	stopDeviceMotion();
																}
																mSearchingSemaphore.release();
																Log.error("searchSetting failed.resultCode=" + ret);
																callback.finCallback(ret, new Error("searchSetting failed."));
																return;
															}

															//開始
														    ret = startContinuousReadTags(new ResultCallback() {
																@Override
																public void onCallback(int resultCode, int resultCodeExtended) {
																	if (0 != resultCode) {
																		Log.error("startContinuousReadTags failed.");
																		searchState = SEARCH_STATE_START_FAILE;
																		if (107 == resultCode) {
																			// 可能センサー処理を止める。
																			stopDeviceMotion();
																		}
																		mSearchingSemaphore.release();
																		callback.finCallback(resultCode, new Error("startContinuousReadTags failed."));
																		return;
																	}

																	callback.finCallback(0, null);
																	tecRfidSuite.setDataEventEnabled(true);
																	mSearchingSemaphore.release();
																}
															}, mDataSearchEvent, mErrorEvent);

															if (ret != 0) {
																Log.error("startContinuousReadTags failed.");
																mSearchingSemaphore.release();
																searchState = SEARCH_STATE_START_FAILE;
																callback.finCallback(ret, new Error("deviceStopReadTags failed."));
																return;
															}
														}
													});
													t.start();
												}
											});

											if (ret == 0) {
												//処理を抜ける
												return;
											} else {
												Log.error("deviceStopReadTags failed.");
												searchState = SEARCH_STATE_START_FAILE;
												callback.finCallback(ret, new Error("deviceStopReadTags failed."));
												return;
											}
										}
									}

								}else{
									tecRfidSuite.setDataEventEnabled(true);
								}
							}
						}
					}, mErrorEvent);

					//　開始失敗
					if(0 != ret) {
						Log.error("deviceStartReadTags failed.");
						searchState = SEARCH_STATE_START_FAILE;
						callback.finCallback(ret, new Error("deviceStartReadTags failed."));
						mSearchingSemaphore.release();
						return;
					}

					searchState = SEARCH_STATE_START;
					Log.debug("SEARCH_STATE_START");

					mSearchingSemaphore.release();
				}
			}).start();

			Log.info("End");
			return 0;
		}

	}
	
	//タグ選択後の探索中データイベント
	private DataEventHandler mDataSearchEvent = new DataEventHandler() {
		// Phase-two handler for the part-number starts. It reports the first event of each pull,
		// drops readings until tagSelected is true, and queues the first entry for fiderAlgo
		// through the one-slot gate before re-enabling data events. An event with no tags queues
		// -1/-1 as a miss. When no tag is selected it returns before re-enabling data events.
		@Override
		public void onEvent(HashMap<String, TagPack> tagList){
			if (!triggerOn) {
				triggerOn = true;
				
				if (null != mTriggerOnEvent) {
					mTriggerOnEvent.triggerOnEvent();
				}
				Log.info("triggerOnEvent");
			}

			//タグが選択されていなければ処理を抜ける
			if(!tagSelected){
				return;
			}else{
				int keepRssi = -1;			// RSSI(読み取った電波の強度を表すパラメータ)
				int keepPower = -1;			// パワーレベル(電波を発する強さのパラメータ)
				
				if (tagList.size() > 0){

					for (Map.Entry<String, TagPack> entry : tagList.entrySet()){
						TagPack value = entry.getValue();

						keepRssi = value.getTagRSSI();
						ArrayList<TagEX> tagEXData = value.getTagEXData();

						if (tagEXData != null && tagEXData.size() > 0){
							TagEX tagEX = tagEXData.get(0);
							if (tagEX != null){
								keepPower = tagEX.getTagPower();
							}
						}

						if (rssiQueue.isEmpty() && powerQueue.isEmpty()) {
							rssiQueue.offer(keepRssi);
							powerQueue.offer(keepPower);
							new Thread(mFiderAlgoRunnable).start();
						}
					}

				}else {
					if (rssiQueue.isEmpty() && powerQueue.isEmpty()){
						rssiQueue.offer(keepRssi);
						powerQueue.offer(keepPower);
						new Thread(mFiderAlgoRunnable).start();
					}
				}

				tecRfidSuite.setDataEventEnabled(true);
			}
		}
	};

	//探索中のエラーイベント
	private ErrorEventHandler mErrorEvent = new ErrorEventHandler(){
		// Error handler shared by both part-number phases. WAVE_OFF ends a trigger pull; 107 ends
		// the search through mCallback; 301 with LOW_BATTERY ends it through mSearchErrorEvent.
		// When mSearchErrorEvent is null, the low-battery report does nothing.
		@Override
		public void onEvent(int resultCode, int resultCodeExtended){
			if((0 != resultCode) && (WAVE_OFF == resultCodeExtended)){
				//電波停止（トリガーオフ）
				if (triggerOn) {
					triggerOn = false;

					//連続振動の中止
					if (useVibration){
						mCommon.stopVib();
					}

					//サウンドの停止
					mSoundManager.stopAudioTrack();
					mSoundManager.stopSound();

					if (null != mTriggerOffEvent) {
						mTriggerOffEvent.triggerOffEvent();
					}
					Log.info("triggerOffEvent");

				}
			} else if (107 == resultCode) {
				Log.info("NOHARDWARE");
				
				//連続振動の中止
				if (useVibration){
					mCommon.stopVib();
				}

				//サウンドの停止
				mSoundManager.stopAudioTrack();
				mSoundManager.stopSound();
				
				// センサー処理を止める。
				stopDeviceMotion();
				
				// フィールドのリスナーの情報をnullにする。
				removeListener();

				searchState = SEARCH_STATE_START_FAILE;

				if (null != mCallback) {
					mCallback.finCallback(107, new Error("deviceStartReadTags failed."));
				}
			}else if ((301 == resultCode) && (LOW_BATTERY == resultCodeExtended)) {
				
				if(null != mSearchErrorEvent){
					Log.error("LOW_BATTERY");

					//連続振動の中止
					if (useVibration){
						mCommon.stopVib();
					}

					//サウンドの停止
					mSoundManager.stopAudioTrack();
					mSoundManager.stopSound();

					// センサー処理を止める。
					stopDeviceMotion();

					// フィールドのリスナーの情報をnullにする。
					removeListener();

					searchState = SEARCH_STATE_START_FAILE;
					mSearchErrorEvent.errorEvent(resultCode, resultCodeExtended);
				}
			}
		}
	};

	/**
	 * <pre>
	 * タグの探索を停止します
	 * 
	 * 【処理】
	 * ・タグ探索を終了させます，探索システムリソースを開放します。
	 * <br><br>
	 * ・タグ探索停止設定を行います。<br>
	 * ・中央演算装置用センサ停止処理を行います。<br>
	 * ・各パラメータを元に戻します。<br>
	 * ・逐次読取りでタグの探索を停止します。<br>
	 * </pre>
	 * @param FinCallback callback
	 * @return int resultCode
	 */
	public int searchStopWithCallback(FinCallback callback) {
		// Rejects the stop with 113 while the state is STOP or STOPPING, then returns 0 and runs
		// the stop on a new thread, since it blocks on several semaphores. The state becomes STOP
		// whatever the result. resetSetting runs only after a clean stop. callback receives the
		// code with an Error in both cases, one with an empty message on success, so callers must
		// test the code rather than the Error.
		synchronized (mLock) {
			Log.info("Start");
			if(SEARCH_STATE_STOPPING == searchState || SEARCH_STATE_STOP == searchState){
				Log.info("停止済みか停止処理中です。");
				return 113;
			}

			//探索を停止してからセッティングを復帰させる。
			new Thread(new Runnable() {
				@Override
				public void run() {
					int ret = stopSearchWithCallback();
					if(0 != ret) {
						searchState = SEARCH_STATE_STOP;
						Log.error("stopSearchWithCallback failed.resultCode=" + ret);
						callback.finCallback(ret, new Error("searchStopWithCallback failed."));
					}else{
						searchState =  SEARCH_STATE_STOP;
						Log.debug("SEARCH_STATE_STOP");
						resetSetting();
						callback.finCallback(ret, new Error(""));
					}
				}
			}).start();


			Log.info("End");
			return 0;
		}
	}

	/**
	 * Stop sequence. It waits for a pending start, then under mLock stops sensors, listeners,
	 * vibration and sound, stops continuous reads, writes back the saved extended EPC reporting
	 * and Q value, and clears all select filters. It returns the last synchronous refusal code if
	 * there was one, else the last non-zero callback result it recorded, else 0.
	 */
	private int stopSearchWithCallback() {
			Log.info("Start");
			
			// A start whose battery request was refused never releases mSearchingSemaphore, so
			// after a failed start waiting on it is skipped.
			if(SEARCH_STATE_START_FAILE == searchState){
				mSearchingSemaphore = null;
			}
			
			// Waits outside mLock, because the start steps take mLock themselves and must be able
			// to finish and release. This acquire has no time limit.
			if(null != mSearchingSemaphore){
				try {
					mSearchingSemaphore.acquire();
				} catch (InterruptedException e) {
					Log.error(e.getMessage());
				}
			}

		// Taken only after the start has settled, so none of the teardown below overlaps a start
		// step.
		synchronized (mLock) {
			Log.debug("センサ、バイブ、音停止開始");
			int ret = 0;

			stopDeviceMotion();

			removeListener();

			//連続振動の中止
			if (useVibration){
				mCommon.stopVib();
			}

			//サウンドの停止
			if(isDiscovery){
				mSoundManager.stopSound();
			}else{
				mSoundManager.stopAudioTrack();
			}

			Log.debug("センサ、バイブ、音停止完了");

			Log.debug("逐次リード停止開始");
			searchState = SEARCH_STATE_STOPPING;
			Log.debug("SEARCH_STATE_STOPPING");

			// Reset once for the whole sequence; the Q and filter callbacks keep an earlier
			// failure instead of overwriting it.
			callbackResult = 0;
			int errorResult = 0;
			int errorCallBackResult = 0;
			
			// Reads are stopped only when the reader reports one of the two continuous modes.
			if(tecRfidSuite.isContinuousReadMode() || tecRfidSuite.isPowerAutomaticAdjustmentContinuousReadMode()){
				mSemaphore = new Semaphore(0);

				ret = stopContinuousReadTags(new ResultCallback(){
					@Override
					public void onCallback(int resultCode, int resultCodeExtended) {
						
						callbackResult = resultCode;
						mSemaphore.release();
					}				
				});

				if(0 != ret) {
					errorResult = ret;
					Log.error("deviceStopReadTags failed.resultCode=" + ret);

					// Releasing here lets the tryAcquire below return at once.
					mSemaphore.release();
				}

				try {
					// A timeout is only logged; the sequence carries on with whatever
					// callbackResult holds.
					if (!mSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
						Log.debug("mSemaphore.tryAcquire returns false");
					}
				} catch (InterruptedException e) {
					Log.error(e.getMessage());
				}					

				if (0 != callbackResult) {
					errorCallBackResult = callbackResult;
					Log.error("deviceStopReadTags failed.resultCode=" + callbackResult);
				}
			}
			Log.debug("逐次リード停止完了");

			// Restored only in firmware mode, and only when all three values were saved by
			// extendedEPCCallback during this start; initSetting reset them to NO_REPORT_SETTING.
			if(FW_BEHAVIOR_OLD < fwMode){
				int phase = NO_REPORT_SETTING;
				int rssi = NO_REPORT_SETTING;
				int antenna = NO_REPORT_SETTING;
				synchronized (this) {
					phase = mPhaseReport;
					rssi = mRssiReport;
					antenna = mAntennaReport;
				}
				if((phase != NO_REPORT_SETTING) && (rssi != NO_REPORT_SETTING) && (antenna != NO_REPORT_SETTING)) {
					Log.debug("拡張EPC設定復元開始");

					mWriteConfigSemaphore = new Semaphore(0);
					ret = setReportExtendedEPC(phase, rssi, antenna, mSetReportExtendedEPCResultCallback);
				
					if (0 != ret) {
						errorResult = ret;
						Log.error("setReportExtendedEPC failed.resultCode=" + ret);

						mWriteConfigSemaphore.release();
					}

					try {
						if (!mWriteConfigSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
							Log.debug("mWriteConfigSemaphore.tryAcquire returns false");
						}
					} catch (InterruptedException e) {
						Log.error(e.getMessage());
					}					
				
					if (0 != callbackResult) {
						errorCallBackResult = callbackResult;
						Log.error("setReportExtendedEPC failed.callbackResult=" + callbackResult);
					}
					Log.debug("拡張EPC設定復元完了");
				}
			}
			
			// A part-number start that never chose a tag skips this step, leaving Q as
			// writeConfigToDevice wrote it, which is handyQValuey.
			if (tagSelected) {
				Log.debug("Q値復元開始");
				// Values outside 0..15, such as 16 or -1, skip the write.
				if (0 <= handyQValuey && handyQValuey <= 15) {
					mWriteConfigSemaphore = new Semaphore(0);
					ret = setQValue(handyQValuey, mSetQValueResultCallback);
					if (0 != ret) {
						errorResult = ret;
						Log.error("setQValue failed.resultCode=" + ret);

						mWriteConfigSemaphore.release();
					}

					try {
						if (!mWriteConfigSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
							Log.debug("mWriteConfigSemaphore.tryAcquire returns false");
						}
					} catch (InterruptedException e) {
						Log.error(e.getMessage());
					}					
					if (0 != callbackResult) {
						errorCallBackResult = callbackResult;
						Log.error("setQValue failed.callbackResult=" + callbackResult);
					}
				}
			}
			Log.debug("Q値復元停止");

				Log.debug("フィルタ全無効設定開始");
				mWriteFilterSemaphore = new Semaphore(0);
				// The filters are cleared in every stop, whether or not they were set.
				ret = selectMultipleTagAllDisable(mSelectMultipleTagAllDisableCallback);
				if (0 != ret) {
					errorResult = ret;
					Log.error("selectMultipleTagAllDisable failed.resultCode=" + ret);

					mWriteFilterSemaphore.release();
				}

				try {
					if (!mWriteFilterSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
						Log.debug("mWriteFilterSemaphore.tryAcquire returns false");
					}
				} catch (InterruptedException e) {
					Log.error(e.getMessage());
				}					
				
				if (0 != callbackResult) {
					errorCallBackResult = callbackResult;
					Log.error("selectMultipleTagAllDisable failed.resultCode=" + callbackResult);
				}
				Log.debug("フィルタ全無効設定完了");

				// A synchronous refusal takes precedence over a callback failure.
				if (0 != errorResult) {
					return errorResult; 
				}

				if (0 != errorCallBackResult) {
					return errorCallBackResult; 
				}

				Log.info("End");
				return ret;
		}
	}

	/**
	 * <pre>
	 * ライブラリ内で発生したログの設定を行います。
	 * 
	 * 【処理】
	 * ・ログ設定が行われるように、パラメータを調整します。<br>
	 * </pre>
	 */
	public void setLog() {
		// Re-applies logLevel, logEnableConsol and logEnableFile to the shared logger; call it
		// after changing those fields.
		Common.setLog(logEnableConsol, logEnableFile, logLevel);
	}

	// ===============================================
	//
	// 		＜＜ 各種設定 ＞＞
	//
	// ===============================================


	/**
	 * 共通設定
	 */
	private void initSetting(){
		//共通設定
		Log.info("Start");

		// Gives each search fresh queues and lists. For the power range, handyPower 30 and
		// findPower 10 start powCurrent, powNearest and prepowCurrent at 30, with 10 as the floor.
		rssiQueue = new LinkedList<Integer>();
		triggerOn = false;
		isDiscovery = false;
		arrayPower = new ArrayList<>();
		arrayDirection = new ArrayList<>();
		arrayContinuityRssi = new ArrayList<>();
		tagSelected = false;

		powRangeMax = handyPower;        //ハンディ出力最大エリア
		powRangeMin = findPower;    //検出状態で認めるエリア

		//パワールレベルのインクリメント・ディクリメント用
		powCurrent = powRangeMax;
		powNearest = powCurrent;
		prepowCurrent = powRangeMax;

		/*
		//振動の発生器をセッティング
		*/
		if (useVibration) {
			// The vibrator is prepared only for searches started while useVibration is true.
			mCommon.setVibrator(mContext);
		}

		//センサーのセッティング
		setSensorManager();

		/*
		//音のセッティング
		*/
		mSoundManager = new SoundManager();
		// A new SoundManager per search takes volume and mSoundfile as they are now; a later
		// setSoundFile call applies from the next start.
		mSoundManager.setVolume(mContext, volume);
		mSoundManager.setMediaPlayer(mContext, mSoundfile);
		mSoundManager.setAudioTrack();
		
		HashMap<String, Integer> sdkopt = new HashMap<String, Integer>();
		// Reads all SDK options and keeps a copy before anything changes them. ZeroFire is forced
		// to 1 when it differs.
		tecRfidSuite.getOptions(sdkopt);
		options = new HashMap<String, Integer>(sdkopt);
		
		// Unboxing the Integer needs the SDK to report both the "ZeroFire" and the "Timeout" keys.
		int zeroFire = sdkopt.get("ZeroFire");
		Log.debug("zeroFire=" + zeroFire);
		if (zeroFire != 1) {
			sdkopt.put("ZeroFire", 1);
			tecRfidSuite.setOptions(sdkopt);
		}

		int sdkTimeOut = sdkopt.get("Timeout");
		// Example: SDK Timeout 5000 and rwTimeOut 10000 give 10000, then 13000 ms after the
		// addition.
		timeOut = (sdkTimeOut > rwTimeOut ? sdkTimeOut : rwTimeOut);
		timeOut += 3000;
		
		firstRSSI = -1f;
		
		// Cleared so that stop restores only values read by this start.
		synchronized (this) {
			mPhaseReport = NO_REPORT_SETTING;
			mRssiReport = NO_REPORT_SETTING;
			mAntennaReport = NO_REPORT_SETTING;
		}

		powerQueue = new LinkedList<Integer>();
		
		Log.info("End");
	}

	private void resetSetting(){
		//共通設定復帰
		Log.info("Start");

		// Writes back only the three option keys this class changes, from the snapshot taken at
		// start.
		HashMap<String, Integer> sdkopt = new HashMap<String, Integer>();
		
		sdkopt.put("ZeroFire", options.get("ZeroFire"));
		sdkopt.put("LogLevel", options.get("LogLevel"));
		sdkopt.put("MultiFilterEnsure", options.get("MultiFilterEnsure"));
		tecRfidSuite.setOptions(sdkopt);
		
		Log.info("End");
	}


	/**
	 * Result slot and wake-up for the setPower step of writeConfigToDevice.
	 */
	private ResultCallback mSetPowerResultCallback = new ResultCallback() {
		@Override
		public void onCallback(int resultCode, int resultCodeExtended){
			callbackResult = resultCode;
			mSetPowerSemaphore.release();
		}
	};
	/**
	 * Keeps an earlier non-zero result. searchSetting and writeConfigToDevice reset callbackResult
	 * before the request, while the stop sequence does not, so a previous failure survives there.
	 */
	private ResultCallback mSetQValueResultCallback = new ResultCallback() {
		@Override
		public void onCallback(int resultCode, int resultCodeExtended){
			if (0 == callbackResult) {
				callbackResult = resultCode;
			}
			mWriteConfigSemaphore.release();
		}
	};
	
	/**
	 * Result and wake-up for setFrequency in writeConfigToDevice.
	 */
	private ResultCallback mSetFrequencyResultCallback = new ResultCallback() {
		@Override
		public void onCallback(int resultCode, int resultCodeExtended){
			callbackResult = resultCode;
			mWriteConfigSemaphore.release();
		}
	};
	
	/**
	 * Result and wake-up for setSessionID in writeConfigToDevice.
	 */
	private ResultCallback mSetSessionIDResultCallback = new ResultCallback() {
		@Override
		public void onCallback(int resultCode, int resultCodeExtended){
			callbackResult = resultCode;
			mWriteConfigSemaphore.release();
		}
	};
	
	/**
	 * Result and wake-up for setReportSuppliment in writeConfigToDevice.
	 */
	private ResultCallback setReportSupplimentResultCallback = new ResultCallback() {
		@Override
		public void onCallback(int resultCode, int resultCodeExtended){
			callbackResult = resultCode;
			mWriteConfigSemaphore.release();
		}
	};
	
	/**
	 * Like the Q callback, it records a result only while callbackResult is still 0, for the same
	 * reason in the stop sequence.
	 */
	private ResultCallback mSelectMultipleTagAllDisableCallback = new ResultCallback() {
		@Override
		public void onCallback(int resultCode, int resultCodeExtended){
			if (0 == callbackResult) {
				callbackResult = resultCode;
			}
			mWriteFilterSemaphore.release();
		}
	};
	
	/**
	 * Result and wake-up for the single EPC select in searchSetting.
	 */
	private ResultCallback mSelectTagEnableCallback = new ResultCallback() {
		@Override
		public void onCallback(int resultCode, int resultCodeExtended){
			callbackResult = resultCode;
			mWriteFilterSemaphore.release();
		}
	};
	
	// ===============================================
	//
	// 		＜＜ 探索共通関数 ＞＞
	//
	// ===============================================
	private int searchSetting(){
		// Runs under mLock in this order: register the sensors, clear all filters, select epccode,
		// set Q to 0. Each SDK step waits for up to timeOut, and the first non-zero refusal or
		// callback result is returned. After a failure the sensors stay registered unless the
		// caller stops them.
		synchronized (mLock) {
		Log.info("Start");
			
		startDeviceMotion();
		
		mWriteFilterSemaphore = new Semaphore(0);
		callbackResult = 0;
		int ret = selectMultipleTagAllDisable(mSelectMultipleTagAllDisableCallback);
		
		if(0 != ret) {
			Log.error("selectMultipleTagAllDisable failed.resultCode=" + ret);
		
			mWriteFilterSemaphore.release();
			
			return ret;
		}
		
		try {
			if (!mWriteFilterSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
				Log.debug("mWriteFilterSemaphore.tryAcquire returns false");
			}
		} catch (InterruptedException e) {
			Log.error(e.getMessage());
		}					
		
		if (0 != callbackResult) {
			Log.error("selectMultipleTagAllDisable failed.resultCode=" + callbackResult);
			
			return callbackResult;
		}
		
			mWriteFilterSemaphore = new Semaphore(0);
		callbackResult = 0;
		// The select length is four bits per character, so "3000ABCD" gives 32 bits. With
		// isSpecified the offset is fixed at 32; otherwise the caller's offset is used.
		if(isSpecified){
			ret = selectTagEnable(epccode, 32,
					epccode.length() * 4, mSelectTagEnableCallback);
		}else{
			ret = selectTagEnable(epccode, offset, epccode.length() * 4, mSelectTagEnableCallback);
		}
		
		if(0 != ret) {
			Log.error("selectTagEnable failed.resultCode=" + ret);
			
			mWriteFilterSemaphore.release();
			
			return ret;
		}
		
		try {
			if (!mWriteFilterSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
				Log.debug("mWriteFilterSemaphore.tryAcquire returns false");
			}
		} catch (InterruptedException e) {
			Log.error(e.getMessage());
		}					
		
		if (0 != callbackResult) {
				Log.error("selectTagEnable failed.resultCode=" + callbackResult);
			
			return callbackResult;
		}

			mWriteConfigSemaphore = new Semaphore(0);
			callbackResult = 0;
			// Q is 0 while one tag is searched; the stop sequence restores handyQValuey.
			ret = setQValue(0, mSetQValueResultCallback);
		
		if(0 != ret) {
			Log.error("setQValue failed.resultCode=" + ret);
			
			mWriteConfigSemaphore.release();
			
			return ret;
		}
	
		try {
			if (!mWriteConfigSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
				Log.debug("mWriteConfigSemaphore.tryAcquire returns false");
			}
		} catch (InterruptedException e) {
			Log.error(e.getMessage());
		}					
		
		if (0 != callbackResult) {
			Log.error("setQValue failed.resultCode=" + callbackResult);
			
			return callbackResult;
		}
	
		Log.info("End");
		return 0;
		}		
	
	}

	/**
	 * Handles one queued reading under mLock. After discovery it only drives RSSI sound, vibration
	 * and rssiEvent. Before that, it records the reading, the heading and the power ratio, gives
	 * feedback and a position event, then adjusts power: at the floor it judges discovery, in
	 * firmware mode it steps up by fwMode, and otherwise it lowers power after
	 * continuitySuccessCount hits or raises it after continuityLostCount misses. Every return
	 * clears both queues to reopen the gate.
	 */
	private void fiderAlgo(int keepRssi, int keepPower) {
		synchronized (mLock) {

			Log.debug("Start");

			// Readings that arrive before START, or after a stop or failure, are discarded.
			if (searchState != SEARCH_STATE_START) {
				rssiQueue.clear();
				powerQueue.clear();
				return;
			}

			// 初回のRSSIを保持する。
			if(firstRSSI <= -1f){
				firstRSSI = keepRssi;
			}

			/*
			//　探索中処理
			*/

			//発見済みの場合はRSSIに応じて鳴動させる
			if (isDiscovery) {

				// サウンドの停止
				if(mSoundManager.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
					mSoundManager.stopAudioTrack();
				}

				//振動の設定
				if((keepRssi > -1) && (useVibration)){
					mCommon.invocationVib();
				}
				
				mSoundManager.playSound(keepRssi);

				rssiEvent(keepRssi);

				rssiQueue.clear();
				powerQueue.clear();

				return;
			}

			//探索状態
			if (arrayContinuityRssi.size() >= Math.max(continuitySuccessCount, Math.max(continuityEndSuccessCount, continuityLostCount))) {
				arrayPower.remove(arrayPower.size() - 1);
    			arrayContinuityRssi.remove(arrayContinuityRssi.size() - 1);	// リストの最終データを削除
			}

			// Index 0 is the newest reading, which the judge methods read first.
			arrayContinuityRssi.add(0, keepRssi);		// リストの先頭にRSSIを登録
			float realDirectionTerminal = getMagnetMotion();

			//方向性、パワーベクトルの保持
			if (keepRssi > -1) {
				if (arrayDirection.size() > 1) {
					arrayDirection.remove(arrayDirection.size() - 1);	// リストの最古データを削除
				}
				arrayDirection.add(0, realDirectionTerminal);	// リストの先頭に角度を登録
			}

			//FWのパワー自動調整を使う場合、報告されたパワーを現在のパワーレベルに換算する
			if((FW_BEHAVIOR_OLD < fwMode) && (keepPower > -1)){
				// Maps the reported power to a level and clamps it to the range. With range
				// 10..30, a reported 16 gives level 6 and becomes 10; a value missing from the
				// table gives -1 and also becomes 10.
				int powerLevel = convertFwPowerToPowerLevel( keepPower );
				if(powerLevel < powRangeMin) {
					powCurrent = powRangeMin;
				} else if(powerLevel > powRangeMax) {
					powCurrent = powRangeMax;
				} else {
					powCurrent = powerLevel;
				}
				Log.debug( "ConvertPower:" + "keepPower = " + keepPower + " -> powCurrent = " + powCurrent );
			}
			// Position of powCurrent within the range: (max - min - (max - current)) / (max -
			// min). With 30, 10 and 20 that is 10 / 20 = 0.5; at max it is 1.0 and at min 0.
			float powerPercent = ((float) powRangeMax - powRangeMin - (powRangeMax - powCurrent)) / (powRangeMax - powRangeMin);
			
			//パワー情報の蓄積・削除
			if(arrayPower.size() >= 2 * (continuitySuccessCount + continuityLostCount)){
				arrayPower.remove(arrayPower.size() - 1);
			}

			arrayPower.add(0, powerPercent);	//パワー割合を蓄積する

			Log.debug("powerPercent=" + powerPercent + "arrayPower=" + arrayPower);

			// Mean of the recent ratios, used as the tone input and as the power in the position
			// event.
			float avePower = getPowerAverage(arrayPower);
			float absoluteAngle = calcDisplacement(arrayDirection);

			// Feedback follows only readings that saw the tag. After the first such reading
			// arrayDirection is non-empty, so the angle is set and the tone plays.
			if (keepRssi > -1) {

				//振動の設定
				if (useVibration) {
					mCommon.invocationVib();
				}

				//音の変動
				if(absoluteAngle != ANGLE_NO_SETTING) {
					mSoundManager.playAudioTrack(avePower);
				}
			}

			if ((ANGLE_NO_SETTING != absoluteAngle) && (-1f < firstRSSI)) {
				// 絶対角、パワーと角度をIFに返す。
				positionMoveEvent(absoluteAngle, avePower, realDirectionTerminal);
			}

			// At or below the floor, power is not lowered any further, and discovery needs
			// continuityEndSuccessCount hits in a row. In the power-adjusting mode the reader is
			// first switched with changeContinuousReadMode(0) and pinned to powRangeMin; both
			// calls block.
			if (powCurrent <= powRangeMin){	// 最小パワーに到達

				if(judgeEndPresenceTag(arrayContinuityRssi)){
					if((!isDiscovery) && (tecRfidSuite.isPowerAutomaticAdjustmentContinuousReadMode())) {
						changeContinuousReadMode(0);
						changePowerLevel(powRangeMin);
					}
					isDiscovery = true;

					Log.info("isDiscovery");
				}

				rssiQueue.clear();
				powerQueue.clear();
				return;
			} else if ((fwMode > FW_BEHAVIOR_OLD) && (keepPower > -1)){
				Log.debug("fwMode:" + fwMode);
				Log.debug("powCurrent+α=" + (powCurrent + fwMode) + " powRamgeMax=" + powRangeMax);
				if(powCurrent + fwMode < powRangeMax){
					powCurrent += fwMode;

					if (prepowCurrent != powCurrent){
						prepowCurrent = powCurrent;
						changePowerLevel(powCurrent);
					}

					if(powCurrent < powNearest){
						powNearest = powCurrent;
					}
				}
				
				arrayContinuityRssi.clear();

				rssiQueue.clear();
				powerQueue.clear();

				return;

			}else if ( judgePresenceTag(arrayContinuityRssi) ) {	//指定回数連続でタグがつかめた場合

				// Lowers power by one and waits for up to timeOut for the callback, which updates
				// powCurrent and powNearest.
				mChangePowerSemaphore = new Semaphore(0);

				downPower(powCurrent - 1);

				try {
					if (!mChangePowerSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
						Log.debug("mChangePowerSemaphore.tryAcquire returns false");
					}
				} catch (InterruptedException e) {
					Log.error(e.getMessage());
				}

				arrayContinuityRssi.clear();

				rssiQueue.clear();
				powerQueue.clear();
				return;

			} else if (judgeLostTag(arrayContinuityRssi)) {		//指定回数連続でタグが取れなかった場合

				// Power may rise only while it is below powNearest + limitRiseIncrement and while
				// powCurrent + 1 stays within powRangeMax.
				if(powNearest + limitRiseIncrement > powCurrent){
					if(powCurrent + 1 > powRangeMax){
						Log.info("レベルを上げたいが、既にMAXだから何もしない");
					}else{
						mChangePowerSemaphore = new Semaphore(0);

						upPower(powCurrent + 1);

						try {
							if (!mChangePowerSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
								Log.debug("mChangePowerSemaphore.tryAcquire returns false");
							}
						} catch (InterruptedException e) {
							Log.error(e.getMessage());
						}

						rssiQueue.clear();
						powerQueue.clear();

						return;

					}
				}
				else{
					Log.info("もう、最大で上昇できるパワーに到達しているので、これ以上あげることはできません");
				}
			}

			// Reached when no branch changed power; clearing the queues reopens the gate for the
			// next reading.
			rssiQueue.clear();
			powerQueue.clear();
			Log.debug("End");
		}

	}

	private void downPower(int pow) {
		// Applies the level through setPower. On a successful callback, powCurrent is decremented
		// rather than set to pow, the history is cleared and powNearest follows. The semaphore is
		// released on any callback, or directly here when setPower is refused.
		Log.debug("Start");

		if (0 != setPower(pow, new ResultCallback() {
			@Override
			public void onCallback(int resultCode, int resultCodeExtended) {
				if (0 == resultCode) {

					powCurrent--;

					Log.debug("PowerDown= " + powCurrent);

					arrayContinuityRssi.clear();

					if(powCurrent < powNearest){
						powNearest = powCurrent;
					}
				}
				mChangePowerSemaphore.release();
			}
		})) {
			mChangePowerSemaphore.release();
		}

		Log.debug("End");

	}

	private void upPower(int pow) {
		// Mirror of downPower: on success powCurrent is incremented and the history cleared, while
		// powNearest is left as it is.
		Log.debug("Start");

		if(0 != setPower(pow, new ResultCallback() {
			@Override
			public void onCallback(int resultCode, int resultCodeExtended) {
				if (0 == resultCode) {
					Log.debug("PowerUp= " + powCurrent);
					arrayContinuityRssi.clear();
					powCurrent++;
				}
				mChangePowerSemaphore.release();
			}
		})) {
			mChangePowerSemaphore.release();
		}

		Log.debug("End");

	}

	private float getPowerAverage(ArrayList<Float> array){

		// Plain mean. fiderAlgo calls it right after adding a ratio, so the list is not empty
		// there.
		float sum = 0;

		for(float value : array){
			sum += value;
		}

		return sum / array.size();
	}


	/**
	 * 方向の履歴から重み付きで変位角を求める。
	 *
	 */
	private float calcDisplacement(ArrayList<Float> array) {


		// 方向データが無ければ未設定
		if (array.size() == 0) {
			return ANGLE_NO_SETTING;
		}

		// With two entries, the newest heading is moved by the wrapped difference to the older one
		// times 1/1.5, two thirds of the way. Each further entry would weigh 0.9 times the one
		// before.
		float nowPoint 	= array.get(0);
		float weight 	= 1.0f;

		for (int i = 1; i < array.size(); i++) {
			float deltaAngle = Common.convertArc360to180(array.get(i) - array.get(i - 1));
			nowPoint = Common.convertArc360to180(nowPoint + deltaAngle * weight/1.5f);
			weight *= 0.9f;
		}

		return nowPoint;
	}

	private float calcAngleAve(ArrayList<Float> array){
		// Averages headings around the last element, which in arraySens is the newest because
		// setAngle appends and drops index 0. Each other entry's wrapped offset from that base is
		// summed and divided by the full count, the base counting as zero, and the mean offset is
		// added back. For example, base 0 with offsets 10 and 20 gives a mean offset of 30 / 3 =
		// 10.
		if (array.size() == 0) {
			//データが無ければ「0」を返す(変化量として)
			return 0;
		}
		if ( array.size() == 1){
			//データが1つなら全部同じ
			return array.get(0);
		}

		float directionBase = array.get(array.size()-1);	// リストの最後(古い値)を基準とする
		float totalAngle = 0;				// 各角度の変化量の累計値
		float averageAngle = 0;				// その平均値
		for (int i = array.size() - 1 - 1; i >= 0; i--)
		{
			totalAngle += Common.convertArc360to180(array.get(i) - directionBase);
		}

		averageAngle = Common.convertArc360to180(totalAngle / array.size());

		// 変化量の平均値がでたので、元の角度に加算して返す
		return Common.convertArc360to180(directionBase + averageAngle);
	}
	
	/**
	 * 直近 continuityEndSuccessCount 回連続でRSSIが取れていれば
	 * 最終的にタグを発見できたと判断する
	 */
	private boolean judgeEndPresenceTag(ArrayList<Integer> rssis) {
		// Example with the default 3: the newest-first list [40, 35, -1] fails because the third
		// value is not above -1. A list with fewer than 3 readings also fails.
		if (rssis.size() < continuityEndSuccessCount){
			return false;
		}

		for (int i = 0; i < continuityEndSuccessCount; i++) {
			int rssi = rssis.get(i);
			if (rssi <= -1f){
				return false;
			}
		}
		
		return true;
	}

	/**
	 * 直近 continuitySuccessCount 回連続でRSSIが取れていれば
	 * タグを検出できたと判断する
	 */
	private boolean judgePresenceTag(ArrayList<Integer> rssis) {
		// With the default of 1, only the newest reading decides.
		if (rssis.size() < continuitySuccessCount){
			return false;
		}

		for (int i = 0; i < continuitySuccessCount; i++) {
			int rssi = rssis.get(i);
			if (rssi <= -1f) {
				return false;
			}
		}

		return true;
	}

	/**
	 * 直近 continuityLostCount 回連続でRSSIが取れていなければ
	 * タグを見失ったと判断する
	 */
	private boolean judgeLostTag(ArrayList<Integer> rssis) {
		// All of the newest continuityLostCount values must be -1 or lower; [-1, -1, 20] with a
		// count of 3 is not a loss.
		if (rssis.size() < continuityLostCount){
			return false;
		}

		for (int i = 0; i < continuityLostCount; i++) {
			int rssi = rssis.get(i);
			if (rssi > -1f) {
				return false;
			}
		}

		return true;
	}
	
	// ===============================================
	//
	// 		＜＜ センサー管理 ＞＞
	//
	// ===============================================
	private void startDeviceMotion(){
		// Each event stores a clone of its values by sensor type, then hands the latest pair to a
		// new multiSensThread if the previous one has ended. Pairs arriving in the meantime are
		// kept in fAccell/fMagnetic, and only the newest is used later. The listener is recreated
		// on every call, and mSensorManager must already have been set by initSetting.
		mSensorEventListener = new SensorEventListener(){

			@Override
			public void onAccuracyChanged(Sensor sensor, int accuracy) {
			}

			@Override
			public void onSensorChanged(SensorEvent event) {
				switch (event.sensor.getType()) {
				
					//地磁気センサの取得
					case Sensor.TYPE_MAGNETIC_FIELD:
						fMagnetic = event.values.clone();
						break;
				
					//加速度センサの取得
					case Sensor.TYPE_ACCELEROMETER:
						fAccell = event.values.clone();
						break;

					default:
						break;
				}
				
				//角度計算スレッドが動いていなければ起動する
				if (!threadSens.isAlive())
				{
					threadSens = new multiSensThread();
					threadSens.startWithParam(fAccell, fMagnetic);		
				}
			}
		};
		
		// SensorManagerにSensorEventListenerをセットする
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && sensorMode != 0) {
			Log.info("samplingPeriodUs = SENSOR_DELAY_GAME");
			mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_GAME);
			mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_GAME);
		 } else {
			 Log.info("samplingPeriodUs = SENSOR_DELAY_FASTEST");
			 mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER),SensorManager.SENSOR_DELAY_FASTEST);
			 mSensorManager.registerListener(mSensorEventListener, mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD),SensorManager.SENSOR_DELAY_FASTEST);
		 }

	}
	/**
	 * Worker that runs setAngle once on copies of the arrays made in startWithParam, so later
	 * sensor events cannot change its inputs. A null array leaves its copy null, and setAngle then
	 * returns.
	 */
	private class multiSensThread extends Thread
	{
		private float[] fArrAccell = null;
		private float[] fArrMagnetic = null;

		
		public void startWithParam(float[] accArr, float[] magArr){
			
			if(null != accArr)
				fArrAccell = accArr.clone();
			
			if(null != magArr)
				fArrMagnetic = magArr.clone();
			
			// Runs at minimum priority so the heading work yields to other threads.
			setPriority(Thread.MIN_PRIORITY);
			start();
		}		
		
		@Override
		public void run(){
			
			try
			{
				setAngle(fArrAccell, fArrMagnetic);
			}
			catch(Exception ex)
			{
				Log.error(ex.getMessage());
				return;
			}
			
		}
	}

	// 前回値からの変動が閾値以下ならtrue、閾値を超えた場合や例外時はfalseを返す
	private boolean checkHithPass(float[] accArr, float[] magArr){
		// Returns false when any accelerometer axis moved more than highPassAccelerometer, or any
		// magnetic axis more than highPassMagneticField, since the previous call. For example, an
		// axis going from 9.5 to 9.9 differs by 0.4 > 0.3, so the heading is skipped. The first
		// call after a start has no previous pair and returns true. The finally block stores the
		// current pair in every case, so each call compares with the one just before it.
		boolean hitResult = true;
		try
		{
			if( fArrBeforeAccell != null && fArrBeforeMagnetic != null )
			{
				float fluctuation = 0.0f;
	
				// 加速度センサー/地磁気センサー の値定数判定
				for( int i = 0; i < accArr.length; i++ )
				{
					// Compares only up to the length of the shorter array.
					if( i >= fArrBeforeAccell.length ){
						break;
					}
					
					fluctuation = Math.abs( accArr[i] - fArrBeforeAccell[i] );
					if( fluctuation > highPassAccelerometer )
					{
						hitResult = false;
						break;
					}
				}
	
				// 加速度センサーは動きが無いようだが磁場だけは～
				if( hitResult ){
					for( int i = 0; i < magArr.length; i++ )
					{
						if(i >= fArrBeforeMagnetic.length){
							break;
						}
						
						fluctuation = Math.abs( magArr[i] - fArrBeforeMagnetic[i] );
						if( fluctuation > highPassMagneticField )
						{
							hitResult = false;
							break;
						}
					}
				}
			}
		}
		catch(Exception ex)
		{
			Log.error(ex.getMessage());
			hitResult = false;
		}
		finally
		{
			try
			{
				fArrBeforeAccell = accArr.clone();
				fArrBeforeMagnetic = magArr.clone();
			}
			catch(Exception ex)
			{
				Log.error(ex.getMessage());
			}
		}
		
		return hitResult;
	}
	
	// センサーの回転角を取得
	private void setAngle( float[] accArr, float[] magArr  )
	{
		
		// Runs under mLock, so it waits while fiderAlgo or a configuration step holds the lock. It
		// turns the pair into a rotation matrix, keeps the axes unchanged with AXIS_X/AXIS_Y,
		// converts the azimuth fAttitude[0] from radians to degrees, and averages it with the
		// recent headings. Before discovery the result becomes realAngle and, once a first RSSI
		// exists, a device sensor event.
		synchronized (mLock) {
			if( accArr == null || magArr == null)
			{
				return;
			}
			
			if(!checkHithPass(accArr, magArr))	// 閾値を超える変動があった場合は、方向を求めない
			{
				return;
			}
		
			float angle = 0.0f;
			
			float[] inR = new float[9];
			SensorManager.getRotationMatrix(inR, null, accArr, magArr);
			
			float[] outR = new float[9];
			SensorManager.remapCoordinateSystem(inR, SensorManager.AXIS_X, SensorManager.AXIS_Y, outR);
			
			float[] fAttitude = new float[3];
			SensorManager.getOrientation(outR, fAttitude);
			
			// Caps the history at sensAveCount; with 5, the sixth heading drops the oldest.
			if(arraySens.size() >= sensAveCount){
				arraySens.remove(0);
			}

			//角度を-180～180に変換して蓄積
			arraySens.add(Common.convertArc360to180(rad2deg(fAttitude[0])));

			angle = calcAngleAve(arraySens);

			// After discovery the heading is neither stored nor reported.
			if (!isDiscovery) {
				realAngle = angle;

				if (0 > firstRSSI )
				{
					//初回RSSI取得前は通知しない。
					return;
				}
				deviceSensorEvent(angle);
			}
		}
	}	
	
	private float rad2deg(float rad){
		// For example, π/2 becomes 90.
		return 180f * rad / (float)Math.PI;
	}

	private void stopDeviceMotion(){
		// Unregisters the listener from all its sensors; the listener field itself is kept.
		if (null != mSensorEventListener)
		{
			mSensorManager.unregisterListener(mSensorEventListener);
		}
	}

	private float getMagnetMotion(){
		// Returns the last heading stored by setAngle.
		return  realAngle;
	}

	// ===============================================
	//
	// 		＜＜ イベント通知 ＞＞
	//
	// ===============================================
	/**
	 * 位置移動イベントをリスナーに通知する。
	 */
	private void positionMoveEvent(float absoluteAngle, float power, float realAngle){
		// Notifies only when a listener is registered. removeListener clears them at stop and on
		// errors, so events stop until they are set again.
		if(null != positionMoveEventListener){
			positionMoveEventListener.positionMoveEvent(absoluteAngle, power, realAngle);
		}
	}	
	private void deviceSensorEvent(float realAngle){
		if(null != deviceSensorListener){
			deviceSensorListener.deviceSensorEvent(realAngle);
		}
	}
	private void rssiEvent(int rssi){
		if(null != rssiEventListener){
			rssiEventListener.rssiEvent(rssi);
		}
	}

	private int selectEnabFilter(){
		// With an empty partNumberList, no filter is written and 0 is returned.
		synchronized (mLock) {
			Log.info("Start");
			
			HashMap<String, Integer> sdkopt = new HashMap<String, Integer>();
			sdkopt.put("MultiFilterEnsure", filterLength);
			
			tecRfidSuite.setOptions(sdkopt);
			
			int ret = 0;
			
			for(int i = 0; i < partNumberList.size(); i++){
				
				ret = setMultipleFilter(i);
				if (ret != 0) {
					break;
				}
			}
			Log.info("End");
			
			return ret;
		}
	}
	
	
	private int setMultipleFilter(int indexer){
		// Writes filter slot indexer for part number indexer with condition 0, using the shared
		// offset and selectSize, and waits for up to timeOut.
		mWriteFilterSemaphore = new Semaphore(0);
		callbackResult = 0;
		int ret = selectMultipleTagEnable(indexer, partNumberList.get(indexer), offset, selectSize, 0, new ResultCallback() {
			@Override
			public void onCallback(int resultCode, int resultCodeExtended) {
				callbackResult = resultCode;
				mWriteFilterSemaphore.release();		
			}
		});
		
		if (0 != ret) {
			Log.error("selectMultipleTagEnable failed. resultCode="+ret);
			mWriteFilterSemaphore.release();
			return ret;
		}
		
		try {
			if (!mWriteFilterSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
				Log.debug("mWriteFilterSemaphore.tryAcquire returns false");
			}
		} catch (InterruptedException e) {
			Log.error(e.getMessage());
		}					
		
		if (0 != callbackResult) {
			Log.error("selectMultipleTagEnable failed.resultCode=" + callbackResult);
			return callbackResult;
		}
		
		return 0;
		
	}

	private int writeConfigToDevice(){
		// Writes the start configuration under mLock in order: cap the SDK LogLevel, read the
		// extended EPC reporting (firmware mode), report supplement 1, power handyPower, Q, then
		// the optional frequency and session, and finally enable extended reporting (firmware
		// mode). Each step blocks for up to timeOut, and the first failure code is returned.
		synchronized (mLock) {
			Log.info("Start");
			
			HashMap<String, Integer> sdkopt = new HashMap<String, Integer>();
		    tecRfidSuite.getOptions(sdkopt);
		    
		    int loglevel = sdkopt.get("LogLevel");
		    
		    //SDKのログレベルが2より大きい場合は2に設定し直す。
			if(2 < loglevel){
				sdkopt.put("LogLevel", 2);
		    	tecRfidSuite.setOptions(sdkopt);
		    	
		    	Log.debug("SDKLoglevel=" + 2);
		    }else{
		    	Log.debug("SDKLoglevel=" + loglevel);
			}
		    
		    // Reads the current extended EPC report settings so that stop can restore them.
		    if(FW_BEHAVIOR_OLD < fwMode){
		    	mWriteConfigSemaphore = new Semaphore(0);
		    	callbackResult = 0;
		    	int ret = getReportExtendedEPC(extendedEPCCallback);
		    	
		    	if(0 != ret) {
		    		Log.error("getReportExtendedEPC failed.resultCode=" + ret);
		    		
		    		mWriteConfigSemaphore.release();
		    		
		    		return ret;
		    	}
		    	
		    	try {
		    		if (!mWriteConfigSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
		    			Log.debug("mWriteConfigSemaphore.tryAcquire return false" );
		    		}
		    	} catch (InterruptedException e) {
		    		Log.error(e.getMessage());
		    	}					
		    	
		    	if (0 != callbackResult) {
		    		Log.error("getReportExtendedEPC failed.resultCode=" + callbackResult);
		    		
		    		return callbackResult;
		    	}
		    	Log.debug("getReportExtendedEPC success");
		    }
		    
		    mWriteConfigSemaphore = new Semaphore(0);
		    callbackResult = 0;
		    int ret = setReportSuppliment(1, setReportSupplimentResultCallback);		

		    if(0 != ret) {
				Log.error("setReportSuppliment failed.resultCode=" + ret);
				
				mWriteConfigSemaphore.release();
				
				return ret;
			}
		
			try {
				if (!mWriteConfigSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
					Log.debug("mWriteConfigSemaphore.tryAcquire returns false");
				}
			} catch (InterruptedException e) {
				Log.error(e.getMessage());
			}					
			
			if (0 != callbackResult) {
				Log.error("setReportSuppliment failed.resultCode=" + callbackResult);
				
				return callbackResult;
			}
		
			mSetPowerSemaphore = new Semaphore(0);
			callbackResult = 0;
			
			// Starts at handyPower, the top of the range.
			ret = setPower(handyPower, mSetPowerResultCallback);	

			if(0 != ret) {
				Log.error("setPower failed.resultCode=" + ret);
				
				mSetPowerSemaphore.release();
				
				return ret;
			}
		
			try {
				if (!mSetPowerSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
					Log.debug("mSetPowerSemaphore.tryAcquire return false");
				}
			} catch (InterruptedException e) {
				Log.error(e.getMessage());
			}					
				
			if (0 != callbackResult) {
				Log.error("setPower failed.resultCode=" + callbackResult);
				
				return callbackResult;
			}
		
			mWriteConfigSemaphore = new Semaphore(0);
			callbackResult = 0;
			ret = setQValue(handyQValuey, mSetQValueResultCallback);
			
			if(0 != ret) {
				Log.error("setQValue failed.resultCode=" + ret);
				
				mWriteConfigSemaphore.release();
				
				return ret;
			}
		
			try {
				if (!mWriteConfigSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
					Log.debug("mWriteConfigSemaphore.tryAcquire returns false");
				}
			} catch (InterruptedException e) {
				Log.error(e.getMessage());
			}					
			
			if (0 != callbackResult) {
				Log.error("setQValue failed.resultCode=" + callbackResult);
				
				return callbackResult;
			}
		
			Log.debug("setQValue success.handyQValuey=" + handyQValuey);

			if (handyFrequency != SETTING_NO_CHANGE) {
				mWriteConfigSemaphore = new Semaphore(0);
				callbackResult = 0;
				ret = setFrequency(handyFrequency, handyFrequencyAutoList, mSetFrequencyResultCallback);
			
				if(0 != ret) {
					Log.error("setFrequency failed.resultCode=" + ret);
				
					mWriteConfigSemaphore.release();
				
					return ret;
				}
			
				try {
					if (!mWriteConfigSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
						Log.debug("mWriteConfigSemaphore.tryAcquire returns false");
					}
				} catch (InterruptedException e) {
					Log.error(e.getMessage());
				}					
			
				if (0 != callbackResult) {
					Log.error("setFrequency failed.resultCode=" + callbackResult);
				
					return callbackResult;
				}
				Log.debug("setFrequency success.handyFrequency=" + handyFrequency);
			}
		
			if (handySessionID != SETTING_NO_CHANGE) {
				mWriteConfigSemaphore = new Semaphore(0);
				callbackResult = 0;
				ret = setSessionID(handySessionID, mSetSessionIDResultCallback);			

				if(0 != ret) {
					Log.error("setSessionID failed.resultCode=" + ret);

					mWriteConfigSemaphore.release();

					return ret;
				}
		
				try {
					if (!mWriteConfigSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
						Log.debug("mWriteConfigSemaphore.tryAcquire return false");
					}
				} catch (InterruptedException e) {
					Log.error(e.getMessage());
				}					
			
				if (0 != callbackResult) {
					Log.error("setSessionID failed.resultCode=" + callbackResult);
				
					return callbackResult;
				}
				Log.debug("setSessionID success.handySessionID=" + handySessionID);
			}
			Log.info("End");

			ret = 0;
			if(FW_BEHAVIOR_OLD < fwMode){
				
				mWriteConfigSemaphore = new Semaphore(0);
				callbackResult = 0;
				
				ret = setReportExtendedEPC(1, 1, 1, mSetReportExtendedEPCResultCallback);
			
				if(0 != ret) {
					Log.error("setReportExtendedEPC failed.resultCode=" + ret);
				
					mWriteConfigSemaphore.release();
				
					return ret;
				}
			
				try {
					if (!mWriteConfigSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
						Log.debug("mWriteConfigSemaphore.tryAcquire return false");
					}
				} catch (InterruptedException e) {
					Log.error(e.getMessage());
				}					
			
				if(0 != callbackResult) {
					Log.error("setReportExtendedEPC failed.resultCode=" + callbackResult);

					// Code 156 from enabling extended reporting switches this instance to
					// FW_BEHAVIOR_OLD, and the start goes on with plain reads. Later starts do not
					// reset fwMode, so they also use the old behavior, and stop no longer restores
					// the saved reporting.
					if(156 == callbackResult){
						fwMode = FW_BEHAVIOR_OLD;
					} else {
						return callbackResult;
					}
				}
				Log.debug("setReportExtendedEPC success");
			}		

			return ret;
		}
	}

	/**
	 * These wrappers are protected, so a subclass can override them. Each returns the SDK's
	 * synchronous code, and the outcome arrives in the callback.
	 */
	protected int setPower (int powerLevel, ResultCallback callback) {
		return tecRfidSuite.setPower(powerLevel, callback);
	}

	protected int setQValue (int valueQ, ResultCallback callback) {
		return tecRfidSuite.setQValue(valueQ, callback);
	}

	protected int setSessionID (int SessionID, ResultCallback callback) {
		return tecRfidSuite.setSessionID(SessionID, callback);
	}

	protected int setFrequency (int frequencyChannel, ArrayList<Integer> autoFrequencyList, ResultCallback callback) {
		return tecRfidSuite.setFrequency(frequencyChannel, autoFrequencyList, callback);
	}

	protected int setReportSuppliment (int modeType, ResultCallback callback) {
		return tecRfidSuite.setReportSuppliment(modeType, callback);
	}

	protected int selectMultipleTagEnable (int indexer, String filter, int offset, int size, int condition, ResultCallback callback) {
		return tecRfidSuite.selectMultipleTagEnable(indexer, filter, offset, size, condition, callback);
	}

	protected int selectTagEnable (String filter, int offset, int size ,ResultCallback callback) {
		return tecRfidSuite.selectTagEnable(filter, offset, size, callback);
	}

	protected int selectMultipleTagAllDisable (ResultCallback callback) {
		return tecRfidSuite.selectMultipleTagAllDisable(callback);
	}

	protected int deviceStartReadTags(final DataEventHandler dataEvent, final ErrorEventHandler errorEvent) {
		// Sets the read interval, enables data events, starts reads with rwTimeOut, and wraps the
		// handlers so that errors are logged before being forwarded.
		tecRfidSuite.setReadTimerInterval(readTimerInterval);
		tecRfidSuite.setDataEventEnabled(true);
		return tecRfidSuite.startReadTags(null, null, rwTimeOut, new DataEventHandler() {
			@Override
			public void onEvent(HashMap<String, TagPack> tagList) {
				dataEvent.onEvent(tagList);
			}
		}, new ErrorEventHandler() {
			@Override
			public void onEvent(int resultCode, int resultCodeExtended) {
				Log.debug("ErrorEventHandler "+ "resultCode=" + resultCode + "resultCodeExtended=" + resultCodeExtended);
				errorEvent.onEvent(resultCode, resultCodeExtended);
			}
		});
	}

	protected int deviceStopReadTags (ResultCallback callback) {
		return tecRfidSuite.stopReadTags(callback);
	}
	
	// ===============================================
	//
	// 		＜＜ リスナー共通 ＞＞
	//
	// ===============================================

	/**
	 * <pre>
	 * ターゲット座標移動イベントです。
	 * 場所が変わったことにより使用されます。
	 * 
	 * 【処理】
	 * ・位置変更が行われたことを、リスナーに通知します。
	 * </pre>
	 * @param PositionMoveEventListener positionMoveEventListener
	 */
	public void setPositionMoveListener(PositionMoveEventListener positionMoveEventListener){		
		// Can be called at any time and takes effect with the next event; removeListener clears
		// it.
		Log.info("Start");
		this.positionMoveEventListener = positionMoveEventListener;
		Log.info("End");
	}

	/**
	 * <pre>
	 * 端末センサー検出イベントです。
	 * 端末が動いたことにより使用されます。
	 * 
	 * 【処理】
	 * ・端末センサーの検出を通知します。
	 * </pre>
	 * @param DeviceSensorListener deviceSensorListener
	 */
	public void setDeviceSensorListener(DeviceSensorListener deviceSensorListener){
		Log.info("Start");
		this.deviceSensorListener = deviceSensorListener;
		Log.info("End");
	}
	
	/**
	 * <pre>
	 * ＲＳＳＩ更新リスナーです。
	 * 
	 * 【処理】
	 * ・ＲＳＳＩの変化を通知します。
	 * </pre>
	 * @param RssiEventListener rssiEventListener
	 */
	public void setRssiListener(RssiEventListener rssiEventListener){
		Log.info("Start");
		this.rssiEventListener = rssiEventListener;
		Log.info("End");
	}
	
	private void setSensorManager(){
		// Needs the non-null context given to the constructor.
		mSensorManager = (SensorManager)mContext.getSystemService(Context.SENSOR_SERVICE);
	}

	/**
	 * <pre>
	 * サウンド設定を行います。
	 * 
	 * 【処理】
	 * ・サウンドを設定します。<br>
	 * </pre>
	 * @param ArrayList soundFile
	 * @return Boolean
	 */
	public boolean setSoundFile(ArrayList<Uri> SoundFile){
		Log.info("Start");

		// Example: 17 URIs return false and keep the previous list, while 16 are accepted. The
		// list is used by the next start's SoundManager.
		if (SoundFile.size() > SOUND_FILE_MAX_VALUE){
			Log.error("setSoundFile failed.");
			return false;
		}

		mSoundfile = SoundFile;
		Log.info("End");
		return true;
	}
	
	//インターフェースのリスナー登録解除
	private void removeListener(){
		// Clears all three listeners, which silences position, heading and RSSI events until they
		// are set again.
		Log.info("Start");
		positionMoveEventListener = null;
		deviceSensorListener = null;
		rssiEventListener = null;
		Log.info("End");
	}

	private int getReportExtendedEPC (ExtendedEPCCallback callback) {
		return tecRfidSuite.getReportExtendedEPC(callback);
	}
	
	private ExtendedEPCCallback extendedEPCCallback = new ExtendedEPCCallback() {
		// Records the result and wakes writeConfigToDevice. On success it also saves the phase,
		// RSSI and antenna settings for stop to restore.
		@Override
		public void onCallback(int phase, int rssi, int antenna, int resultCode, int resultCodeExtended){
			
			callbackResult = resultCode;
			mWriteConfigSemaphore.release();	
			
			Log.debug("ExtendedEPCCallback" + " phase = " + phase + ", rssi = " + rssi + ", antenna = " + antenna + ", resultCode = " + resultCode + ", resultCodeExtended = " + resultCodeExtended);
			
			if(resultCode == 0){
				synchronized (this) {
					mPhaseReport = phase;
					mRssiReport = rssi;
					mAntennaReport = antenna;
				}
			}
		}
	};
	
	private int setReportExtendedEPC (int phase, int rssi, int antenna, ResultCallback callback) {
		return tecRfidSuite.setReportExtendedEPC(phase, rssi, antenna, callback);
	}
	
	/**
	 * Result and wake-up for setReportExtendedEPC, both when enabling at start and when restoring
	 * at stop.
	 */
	private ResultCallback mSetReportExtendedEPCResultCallback = new ResultCallback() {
		@Override
		public void onCallback(int resultCode, int resultCodeExtended) {
			callbackResult = resultCode;
			mWriteConfigSemaphore.release();
		}
	};
	
	private int startContinuousReadTags(final ResultCallback callback, final DataEventHandler dataEvent,
			final ErrorEventHandler errorEvent) {

		// In the old mode the callback is invoked synchronously with (0, 0) after a successful
		// start, so callers handle success the same way in both modes.
		int resultCode;
		if(FW_BEHAVIOR_OLD < fwMode){
			// パワー自動調整付き逐次読取りを開始する
			resultCode = deviceStartPowerAutomaticAdjustmentContinuousReadMode(callback, dataEvent, errorEvent);
		} else {
			// 旧仕様の場合は通常の逐次読取り
			resultCode = deviceStartReadTags(dataEvent, errorEvent);

			if(resultCode == 0) {
				callback.onCallback(0, 0);
			}
		}
		return resultCode;
	}

	private int stopContinuousReadTags(ResultCallback callback) {

		// Chooses by the reader's current mode, which after discovery may be the one set by
		// changeContinuousReadMode(0).
		int resultCode;
		if(tecRfidSuite.isPowerAutomaticAdjustmentContinuousReadMode()){
			resultCode = deviceStopPowerAutomaticAdjustmentContinuousReadMode(callback);
		} else {
			resultCode = deviceStopReadTags(callback);
		}

		return resultCode;
	}

	private int deviceStartPowerAutomaticAdjustmentContinuousReadMode(final ResultCallback callback, final DataEventHandler dataEvent, final ErrorEventHandler errorEvent) {
		tecRfidSuite.setReadTimerInterval(readTimerInterval);
		tecRfidSuite.setDataEventEnabled(true);
		return tecRfidSuite.startPowerAutomaticAdjustmentContinuousReadMode(rwTimeOut, callback, new DataEventHandler() {
			@Override
			public void onEvent(HashMap<String, TagPack> tagList) {
				dataEvent.onEvent(tagList);
			}
		}, new ErrorEventHandler() {
			@Override
			public void onEvent(int resultCode, int resultCodeExtended) {
				Log.debug("ErrorEventHandler "+ "resultCode=" + resultCode + "resultCodeExtended=" + resultCodeExtended);
				errorEvent.onEvent(resultCode, resultCodeExtended);
			}
		});
	}
	
	private int deviceStopPowerAutomaticAdjustmentContinuousReadMode (ResultCallback callback) {
		return tecRfidSuite.stopPowerAutomaticAdjustmentContinuousReadMode(callback);
	}
	
	private int convertFwPowerToPowerLevel(int power) {
		// The table index is the power level: "16" sits at index 6, so 16 maps to 6. The table has
		// 32 entries, giving levels 0..31, and a value not listed gives -1.
		List<String> fwPowerList = Arrays.asList( "0", "2", "5", "8", "11", "13", "16", "19",
		"22", "24", "27", "30", "33", "35", "38", "41", "44", "47", "49", "52",
		"54", "56", "58", "61", "63", "65", "67", "69", "70", "72", "73", "75" );
		return fwPowerList.indexOf(String.valueOf(power));
	}

	private void changePowerLevel(int pow){
		// Blocking setPower whose callback only wakes the wait; powCurrent is not changed here.
		mChangePowerSemaphore = new Semaphore(0);

		int ret = setPower(pow, new ResultCallback() {
			@Override
			public void onCallback(int resultCode, int resultCodeExtended) {
				mChangePowerSemaphore.release();
			}
		});

		if (ret != 0){
			mChangePowerSemaphore.release();
		}

		try {
			if (!mChangePowerSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
				Log.debug("changePowerLevel timeOut");
			}
		} catch (InterruptedException e) {
			Log.error(e.getMessage());
		}

	}

	private int changeContinuousReadMode(int readMode){
		// Blocking mode change. It returns the synchronous code, or the callback result when that
		// is non-zero.
		Log.debug("Start");

		mSemaphore = new Semaphore(0);

		callbackResult = 0;

		int resultCode = tecRfidSuite.changeContinuousReadMode(readMode, new ResultCallback(){
			@Override
			public void onCallback(int resultCode, int resultCodeExtended) {

				callbackResult = resultCode;
				mSemaphore.release();
			}
		});

		if (0 != resultCode) {
			mSemaphore.release();
			Log.error("changeContinuousReadMode failed. " + " resultCode=" + resultCode);
		}

		try {
			if (!mSemaphore.tryAcquire(timeOut, TimeUnit.MILLISECONDS)) {
				Log.debug("changeContinuousReadMode timeout");
			}
		} catch (InterruptedException e) {
			Log.error(e.getMessage());
		}

		if (0 != callbackResult) {
			Log.error("changeContinuousReadMode failed. " + "callbackResult=" + callbackResult);
			resultCode = callbackResult;
		}

		Log.debug("End");

		return resultCode;

	}
}
