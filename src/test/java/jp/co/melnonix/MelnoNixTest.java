/*
 * Robolectric tests that drive MelnoNix search starts and stops against a TecRfidSuite subclass.
 * Every callback and listener event is recorded as a string in the shared events list, and the
 * tests check content and order by prefix. The MelnoNix subclass records each power level it
 * passes to setPower. The reader subclass can refuse the battery request, or keep its callback for
 * the test to answer later. setUp claims and enables the reader, places TARGET near and installs
 * the three listeners; tests that stop and search again call it again. Waits poll the list for up
 * to five seconds, and tearDown ends any read still running.
 */
package jp.co.melnonix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Vibrator;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import jp.co.melnonix.callback.ErrorEvent;
import jp.co.melnonix.callback.FinCallback;
import jp.co.melnonix.callback.TriggerOffEvent;
import jp.co.melnonix.callback.TriggerOnEvent;
import jp.co.toshibatec.TecRfidSuite;
import jp.co.toshibatec.callback.BatteryExtendedDataCallback;
import jp.co.toshibatec.callback.ResultCallback;

@RunWith(RobolectricTestRunner.class)
public class MelnoNixTest {

	private static final String TARGET = "3034257BF7194E4000000001";
	private static final String OTHER = "3034257BF7194E4000000002";
	private static final String PART_NUMBER = "3034257BF7194E40";
	/** The power levels the searches use. */
	private static final int HANDY = 30;
	private static final int FIND = 10;
	/**
	 * A tag answers at its level or above: FAR (20) answers at HANDY (30) but not at FIND (10),
	 * NEAR (8) answers at both, and OUT_OF_REACH (31) answers at neither.
	 */
	private static final int FAR = 20;
	private static final int NEAR = 8;
	private static final int OUT_OF_REACH = 31;

	private final Context context = RuntimeEnvironment.getApplication();
	/** Every power level that MelnoNix asks the reader for. */
	private final List<Integer> powerLevels = new CopyOnWriteArrayList<>();
	/**
	 * Overrides the protected setPower only to record each level, then behaves as normal, so
	 * searchByEpc tests can check the order of power steps.
	 */
	private final MelnoNix melnoNix = new MelnoNix(context) {
		@Override
		protected int setPower(int powerLevel, ResultCallback callback) {
			powerLevels.add(powerLevel);
			return super.setPower(powerLevel, callback);
		}
	};
	/** Non-zero: the reader refuses the battery request with this code. */
	private volatile int batteryRefusal = 0;
	/** True: the reader keeps the battery request's callback in heldBattery and answers later. */
	private volatile boolean holdBattery = false;
	private volatile BatteryExtendedDataCallback heldBattery;
	private final TecRfidSuite reader = new TecRfidSuite() {
		@Override
		public int getBatteryExtendedData(BatteryExtendedDataCallback callback) {
			// A refusal returns its code without calling the callback, so MelnoNix sees the
			// failure only through the return value.
			if (0 != batteryRefusal) {
				return batteryRefusal;
			}
			// Returns success but keeps the callback, so the search waits for a battery answer
			// that startRefusals gives later through heldBattery.onCallback.
			if (holdBattery) {
				heldBattery = callback;
				return 0;
			}
			return super.getBatteryExtendedData(callback);
		}
	};
	/** Every callback and event in the order it came. */
	private final List<String> events = new CopyOnWriteArrayList<>();

	private final FinCallback fin = (code, error) -> events.add("fin " + code);
	private final TriggerOnEvent triggerOn = () -> events.add("triggerOn");
	private final TriggerOffEvent triggerOff = () -> events.add("triggerOff");
	private final ErrorEvent errorEvent = (code, extended) -> events.add("error " + code + " " + extended);

	@Before
	public void setUp() {
		reader.setClaimed(true);
		reader.setDeviceEnabled(true);
		reader.putTag(TARGET, 120, NEAR);
		// The tests need many read cycles within their five-second waits, so this package-visible
		// field is lowered before any start.
		melnoNix.readTimerInterval = 20;
		melnoNix.setPositionMoveListener((absoluteAngle, power, realAngle) -> events.add("position " + power + " " + realAngle));
		melnoNix.setDeviceSensorListener(realAngle -> events.add("sensor " + realAngle));
		melnoNix.setRssiListener(rssi -> events.add("rssi " + rssi));
	}

	/** Ends a read that a test left running, so that it doesn't go on into the next test. */
	@After
	public void tearDown() {
		reader.stopReadTags((code, extended) -> { });
	}

	@Test
	public void searchByEpcStepsThePowerDownAndFindsTheTagAtTheFindPower() throws Exception {
		List<Integer> tonePitches = new CopyOnWriteArrayList<>();
		// The shadow passes each written audio buffer to this listener; its sign-change count
		// stands for the tone's pitch.
		ShadowAudioTrack.addAudioDataListener((track, pcm, format) -> tonePitches.add(signChanges(pcm)));
		// The tag starts at FAR, so it answers at the handy power but not at the find power.
		// Position events come before any RSSI, and moving the tag to NEAR lets the search find
		// it.
		reader.putTag(TARGET, 120, FAR);
		assertEquals(0, startByEpc());
		awaitCount("position ", 5);
		assertEquals(0, count("rssi"));
		reader.putTag(TARGET, 120, NEAR);
		await("rssi 120");

		assertTrue(events.indexOf("fin 0") >= 0);
		assertTrue(events.indexOf("triggerOn") < indexOf("position "));
		List<Float> powers = positionValues(0);
		// The first position event reports a power fraction of 0.5; the old-firmware test expects
		// 1 instead.
		assertEquals(0.5f, powers.get(0), 0.001f);
		assertTrue(powers.get(powers.size() - 1) < 0.5f);
		assertTrue(indexOf("position ") < indexOf("rssi"));
		assertEquals(0, count("error"));
		assertTrue(tonePitches.get(tonePitches.size() - 1) > tonePitches.get(0));
		// The first two levels asked for are 30, the handy power, and then 21, one above FAR.
		assertEquals(Arrays.asList(HANDY, FAR + 1), powerLevels.stream().limit(2).collect(Collectors.toList()));

		// A second search on the same instance steps the power down again.
		assertEquals(0, stop());
		await("stopped 0");
		powerLevels.clear();
		events.clear();
		// Stop removes the listeners, so they are set again.
		setUp();
		reader.putTag(TARGET, 120, FAR);
		assertEquals(0, startByEpc());
		awaitCount("position ", 5);
		assertEquals(Arrays.asList(HANDY, FAR + 1), powerLevels.stream().limit(2).collect(Collectors.toList()));
	}

	@Test
	public void searchByEpcWithoutErrorEventSkipsTheBatteryCheck() throws Exception {
		// Battery level 1 would end a start that has an errorEvent with error 155. This overload
		// has no errorEvent, yet it still starts and finds the tag.
		reader.setBattery(1, 0);
		assertEquals(0, melnoNix.searchStartWithCallback(reader, 32, TARGET, HANDY, FIND, fin, triggerOn, triggerOff));
		await("fin 0");
		await("rssi 120");
	}

	@Test
	public void searchByPartNumberSelectsAMatchingTagThatIsNotExcluded() throws Exception {
		// TARGET is out of reach, OTHER is near but excluded, and the third tag is near but has a
		// different part number. So no data event may come in the 300 ms below.
		reader.putTag(TARGET, 120, OUT_OF_REACH);
		reader.putTag(OTHER, 90, NEAR);
		reader.putTag("E2801160600002088A6A3C5D", 70, NEAR);
		assertEquals(0, startByPartNumber(errorEvent));
		await("settingEnd");
		Thread.sleep(300);
		assertEquals(0, count("data"));

		reader.putTag(TARGET, 120, NEAR);
		await("rssi 120");
		// Exactly one data event, and only for TARGET, even though reads go on after it is
		// selected.
		assertEquals(Arrays.asList("data " + TARGET), events.stream().filter(e -> e.startsWith("data")).collect(Collectors.toList()));
		assertTrue(indexOf("settingEnd") < indexOf("data"));
		assertTrue(indexOf("data") < indexOf("fin 0"));
		// The expected order is settingEnd, data, fin 0, then RSSI.
		assertTrue(indexOf("fin 0") < indexOf("rssi"));
	}

	@Test
	public void searchByPartNumberWithoutErrorEventSkipsTheBatteryCheck() throws Exception {
		reader.setBattery(1, 0);
		assertEquals(0, melnoNix.searchStartWithReadingTagCallback(reader, new ArrayList<>(Arrays.asList(PART_NUMBER)), 32, 64,
				new ArrayList<>(), HANDY, FIND, () -> events.add("settingEnd"), epc -> events.add("data " + epc), fin, triggerOn, triggerOff));
		await("data " + TARGET);
		await("fin 0");
		await("rssi 120");
	}

	@Test
	public void stopRestoresTheReaderAndAllowsANewSearch() throws Exception {
		// LogLevel 3 is set on the reader so that the test can see MelnoNix change it to 2 during
		// the search (with ZeroFire 1) and put back 0 and 3 after the stop.
		HashMap<String, Integer> options = new HashMap<>();
		options.put("LogLevel", 3);
		reader.setOptions(options);
		assertEquals(0, startByEpc());
		await("fin 0");
		reader.getOptions(options);
		assertEquals(1, (int) options.get("ZeroFire"));
		assertEquals(2, (int) options.get("LogLevel"));

		assertEquals(0, stop());
		await("stopped 0");
		reader.getOptions(options);
		assertEquals(0, (int) options.get("ZeroFire"));
		assertEquals(3, (int) options.get("LogLevel"));
		assertFalse(reader.isPowerAutomaticAdjustmentContinuousReadMode());
		// With no search running, a second stop returns 113 and gives no callback.
		assertEquals(113, stop());

		assertEquals(0, startByEpc());
		awaitCount("fin 0", 2);
		assertEquals(0, stop());
		awaitCount("stopped 0", 2);

		// A stop at once after a start waits for the start to finish, then stops it.
		for (int i = 3; i < 23; i++) {
			// i starts at 3 because two stops were already counted. Every start in this loop still
			// gives fin 0, so the final count is 2 + 20 + 1 = 23.
			assertEquals(0, startByEpc());
			assertEquals(0, stop());
			awaitCount("stopped 0", i);
		}
		assertEquals(0, startByEpc());
		awaitCount("fin 0", 23);
	}

	@Test
	public void triggerReleaseAndPullAreReported() throws Exception {
		assertEquals(0, startByEpc());
		await("triggerOn");
		// Releasing the trigger reaches the search as result 301 with extended code 21, and it is
		// reported as triggerOff rather than as an error event.
		reader.setTrigger(false);
		await("triggerOff");
		reader.setTrigger(true);
		awaitCount("triggerOn", 2);
	}

	@Test
	public void deviceErrorsDuringASearch() throws Exception {
		assertEquals(0, startByEpc());
		await("fin 0");
		// With an errorEvent set, 301 with 22 is passed through unchanged.
		reader.sendError(301, 22);
		await("error 301 22");
		assertEquals(0, stop());
		await("stopped 0");

		// Without an errorEvent the low-battery error is not handled and tracking goes on.
		setUp();
		assertEquals(0, melnoNix.searchStartWithReadingTagCallback(reader, new ArrayList<>(Arrays.asList(PART_NUMBER)), 32, 64,
				new ArrayList<>(), HANDY, FIND, () -> { }, epc -> { }, fin, triggerOn, triggerOff));
		await("rssi 120");
		reader.sendError(301, 22);
		// Clearing the events after the 301 with 22 proves that new RSSI events still come, so
		// tracking went on. Code 107 then ends the search with fin 107 and no error event.
		events.clear();
		await("rssi 120");
		reader.sendError(107, 0);
		await("fin 107");
		assertEquals(0, count("error"));
	}

	@Test
	public void startRefusals() throws Exception {
		// A null EPC is refused with 153, before the reader state is checked.
		assertEquals(153, melnoNix.searchStartWithCallback(reader, 32, null, HANDY, FIND, fin, triggerOn, triggerOff, errorEvent));
		reader.setClaimed(false);
		assertEquals(103, startByEpc());
		reader.setClaimed(true);
		reader.setDeviceEnabled(false);
		assertEquals(105, startByEpc());
		reader.setDeviceEnabled(true);

		// Level 5 while not charging still starts, returning 0. It then reports error 155 and no
		// fin, and a stop is still needed to end it.
		reader.setBattery(5, 0);
		assertEquals(0, startByEpc());
		await("error 155");
		assertEquals(0, stop());
		await("stopped 0");
		assertEquals(0, count("fin"));

		// A battery request that the reader refuses at once fails the start, and a stop ends it.
		batteryRefusal = 101;
		// The refusal code 101 becomes the start's return value, yet a stop afterwards returns 0
		// and calls back, for both kinds of search.
		assertEquals(101, startByEpc());
		assertEquals(0, stop());
		awaitCount("stopped 0", 2);
		assertEquals(101, startByPartNumber(errorEvent));
		assertEquals(0, stop());
		awaitCount("stopped 0", 3);
		batteryRefusal = 0;

		// A stop while the battery answer is still out waits for it, and a low battery or a failed
		// read ends the stop too.
		holdBattery = true;
		// Three stops are already counted. Each of the four rounds answers the held battery
		// request 100 ms after the stop, with level 5, charging 0 and result 0 or 201, and expects
		// that stop to finish.
		int stops = 3;
		for (int resultCode : new int[] { 0, 201 }) {
			for (boolean byEpc : new boolean[] { true, false }) {
				assertEquals(0, byEpc ? startByEpc() : startByPartNumber(errorEvent));
				assertEquals(0, stop());
				Thread.sleep(100);
				heldBattery.onCallback(5, 0, resultCode, 0);
				awaitCount("stopped 0", ++stops);
			}
		}
		holdBattery = false;
		assertEquals(0, count("fin"));

		// Level 5 while charging passes the check; a second start while the search runs returns
		// 113.
		reader.setBattery(5, 1);
		assertEquals(0, startByEpc());
		await("fin 0");
		assertEquals(113, startByEpc());
	}

	@Test
	public void directionFollowsTheSensorsOnceTheTagWasRead() throws Exception {
		ShadowSensorManager sensors = shadowOf(context.getSystemService(SensorManager.class));
		Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
		Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetic);
		reader.putTag(TARGET, 120, OUT_OF_REACH);
		assertEquals(0, startByEpc());
		await("fin 0");

		// Lying flat, facing east.
		for (int i = 0; i < 20; i++) {
			// For five rounds the tag is out of reach and no sensor event may come; then moving
			// the tag to FAR lets the search read it.
			if (5 == i) {
				assertEquals(0, count("sensor"));
				reader.putTag(TARGET, 120, FAR);
			}
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(accelerometer, new float[] { 0f, 0f, 9.81f }).build());
			Thread.sleep(20);
			// Face up with the field (-30, 0, -40), the expected angle is 90 degrees: east.
			sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(magnetic, new float[] { -30f, 0f, -40f }).build());
			Thread.sleep(20);
		}
		assertEquals(90f, Float.parseFloat(events.get(indexOf("sensor")).split(" ")[1]), 0.5f);
		List<Float> angles = positionValues(1);
		assertEquals(90f, angles.get(angles.size() - 1), 0.5f);

		// Worked values: 270 % 360 = 270, above 180, so -90; -190 % 360 = -190, below -180, so
		// 170; 405 % 360 = 45.
		assertEquals(-90f, Common.convertArc360to180(270f), 0f);
		assertEquals(170f, Common.convertArc360to180(-190f), 0f);
		assertEquals(45f, Common.convertArc360to180(405f), 0f);
	}

	@Test
	public void soundFileForTheRssiBandPlaysAfterDiscovery() throws Exception {
		ArrayList<Uri> files = new ArrayList<>();
		for (int i = 0; i < 17; i++) {
			files.add(Uri.parse("file:///sdcard/sound" + i + ".ogg"));
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, files.get(i)), new ShadowMediaPlayer.MediaInfo(500, 0));
		}
		// A list of 17 files is rejected with false; a list of three is accepted with true.
		assertFalse(melnoNix.setSoundFile(files));
		assertTrue(melnoNix.setSoundFile(new ArrayList<>(files.subList(0, 3))));
		List<MediaPlayer> players = new CopyOnWriteArrayList<>();
		// The listener is registered after setSoundFile, so the three players it sees are created
		// when the search starts.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
		// RSSI 20 falls in band 20 / 16 = 1, so only the second player may be playing.
		reader.putTag(TARGET, 20, NEAR);

		assertEquals(0, startByEpc());
		await("rssi 20");
		assertEquals(3, players.size());
		assertFalse(players.get(0).isPlaying());
		assertTrue(players.get(1).isPlaying());
		assertFalse(players.get(2).isPlaying());
	}

	@Test
	public void logFileHoldsTheLinesOfItsLevelOnly() throws Exception {
		File log = new File(context.getExternalFilesDir(null), "MelnoNix.log");
		log.delete();
		// Level 1 keeps only error lines, so the file must hold exactly one E line naming
		// MelnoNix#searchStartWithCallback with the not-claimed message.
		melnoNix.logLevel = 1;
		melnoNix.setLog();
		reader.setClaimed(false);
		assertEquals(103, startByEpc());

		String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
		assertTrue(text, text.matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3} E MelnoNix#searchStartWithCallback デバイスは占有されていません。\n"));
	}

	@Test
	public void oldFirmwareSearchesWithPlainReadsAndTheLibrarysPowerSteps() throws Exception {
		// Old firmware refuses the extended EPC report with 156. The search then uses a plain
		// continuous read without power adjustment, and its first power fraction is 1 instead of
		// 0.5.
		reader.setOldFirmware(true);
		reader.putTag(TARGET, 120, FAR);
		assertEquals(0, startByEpc());
		await("fin 0");
		assertTrue(reader.isContinuousReadMode());
		assertFalse(reader.isPowerAutomaticAdjustmentContinuousReadMode());
		awaitCount("position ", 5);
		reader.putTag(TARGET, 120, NEAR);
		await("rssi 120");

		List<Float> powers = positionValues(0);
		assertEquals(1f, powers.get(0), 0.001f);
		assertTrue(powers.get(1) < 1f && powers.get(1) > 0.5f);
	}

	@Test
	public void vibratesWhileReadingAndStopCancelsIt() throws Exception {
		// While reading, vibration is on; after the stop, the shadow vibrator reports that it has
		// stopped.
		melnoNix.useVibration = true;
		ShadowVibrator vibrator = shadowOf(context.getSystemService(Vibrator.class));
		assertEquals(0, startByEpc());
		await("position ");
		assertTrue(vibrator.isVibrating());
		assertEquals(0, stop());
		await("stopped 0");
		assertFalse(vibrator.isVibrating());
	}

	private int startByEpc() {
		return melnoNix.searchStartWithCallback(reader, 32, TARGET, HANDY, FIND, fin, triggerOn, triggerOff, errorEvent);
	}

	private int startByPartNumber(ErrorEvent error) {
		return melnoNix.searchStartWithReadingTagCallback(reader, new ArrayList<>(Arrays.asList(PART_NUMBER)), 32, 64,
				new ArrayList<>(Arrays.asList(OTHER.toLowerCase())), HANDY, FIND, () -> events.add("settingEnd"),
				epc -> events.add("data " + epc), fin, triggerOn, triggerOff, error);
	}

	private int stop() {
		return melnoNix.searchStopWithCallback((code, error) -> events.add("stopped " + code));
	}

	/** The power (0) or the angle (1) of each position event. */
	private List<Float> positionValues(int field) {
		// Events have the form "position <power> <angle>", so field 0 maps to token 1 and field 1
		// to token 2.
		return events.stream().filter(e -> e.startsWith("position "))
				.map(e -> Float.parseFloat(e.split(" ")[1 + field])).collect(Collectors.toList());
	}

	/** How often 16-bit little-endian samples change sign: the higher the tone, the more. */
	private static int signChanges(byte[] pcm) {
		int changes = 0;
		// The sign of a little-endian 16-bit sample is in its odd byte, so the loop compares byte
		// 3 with byte 1, and so on. For example, samples 100 and -100 have high bytes 0x00 and
		// 0xFF, which counts as one change.
		for (int i = 3; i < pcm.length; i += 2) {
			if ((pcm[i] < 0) != (pcm[i - 2] < 0)) {
				changes++;
			}
		}
		return changes;
	}

	private int indexOf(String prefix) {
		for (int i = 0; i < events.size(); i++) {
			if (events.get(i).startsWith(prefix)) {
				return i;
			}
		}
		return -1;
	}

	private long count(String prefix) {
		return events.stream().filter(e -> e.startsWith(prefix)).count();
	}

	private void await(String prefix) throws InterruptedException {
		awaitCount(prefix, 1);
	}

	private void awaitCount(String prefix, int times) throws InterruptedException {
		long end = System.currentTimeMillis() + 5000;
		// Polls every 10 ms, matching by prefix. On timeout the message lists every event so far.
		while (count(prefix) < times) {
			if (System.currentTimeMillis() > end) {
				fail("no " + times + " × " + prefix + " in " + events);
			}
			Thread.sleep(10);
		}
	}
}
