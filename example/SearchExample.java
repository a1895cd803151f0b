/*
 * Runs two MelnoNix searches against a TecRfidSuite and prints every callback and listener event
 * to standard output. The test sets the reader's tags, battery and trigger directly. Robolectric
 * supplies the context and a shadow accelerometer and magnetometer, and turn injects their
 * readings. It also supplies shadow MediaPlayer entries so that the two sound URIs can be opened.
 * The first search targets one EPC and waits on latches for the start callback, three RSSI events
 * and a second trigger pull. The second search tracks a part number with OTHER excluded, and each
 * search ends through stop, which blocks until its own callback arrives.
 */
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.util.DataSource;

import jp.co.melnonix.MelnoNix;
import jp.co.toshibatec.TecRfidSuite;

/**
 * An app's part, run under Robolectric with the stand-in reader: searches one tag by its EPC, then
 * one tag by a part number, and prints each callback and event. Run: mvn -q test -Dtest=SearchExample
 */
@RunWith(RobolectricTestRunner.class)
public class SearchExample {

	private static final String TARGET = "3034257BF7194E4000000001";
	private static final String OTHER = "3034257BF7194E4000000002";

	private final Context context = RuntimeEnvironment.getApplication();
	private final ShadowSensorManager sensors = shadowOf(context.getSystemService(SensorManager.class));
	private final Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
	private final Sensor magnetic = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);

	@Test
	public void run() throws Exception {
		// Robolectric's sensor manager only returns sensors that were given to addSensor, so both
		// are added before MelnoNix is built.
		sensors.addSensor(accelerometer);
		sensors.addSensor(magnetic);

		MelnoNix melnoNix = new MelnoNix(context);
		ArrayList<Uri> sounds = new ArrayList<>();
		for (String name : new String[] { "far.ogg", "near.ogg" }) {
			Uri uri = Uri.parse("file:///sdcard/" + name);
			// The MediaPlayer shadow needs media info for each data source before that source can
			// be prepared: a 500 ms duration and no preparation delay.
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, uri), new ShadowMediaPlayer.MediaInfo(500, 0));
			sounds.add(uri);
		}
		melnoNix.setSoundFile(sounds);

		TecRfidSuite reader = new TecRfidSuite();
		// A reader that is not claimed or not enabled makes the start return 103 or 105, as
		// MelnoNixTest checks.
		reader.setClaimed(true);
		reader.setDeviceEnabled(true);
		// Level 80 passes the battery check; MelnoNixTest shows that level 5 while not charging
		// ends the start with error 155.
		reader.setBattery(80, 0);
		// putTag(epc, rssi, level): the tag answers at this power level or above. At level 20 the
		// target is read at the handy power of 30 but not at the find power of 10. Moving it to
		// level 8 makes it answer at the find power too.
		reader.putTag(TARGET, 120, 20);
		reader.putTag(OTHER, 90, 25);

		// Search by EPC.
		setListeners(melnoNix);
		CountDownLatch started = new CountDownLatch(1);
		// Counts down on three RSSI events, which come only after the tag has been found.
		CountDownLatch rssi = new CountDownLatch(3);
		melnoNix.setRssiListener(value -> {
			print("rssiEvent " + value);
			rssi.countDown();
		});
		// Two pulls are expected: one when reading starts and one after the release and pull at
		// the end of this search.
		CountDownLatch triggerOn = new CountDownLatch(2);
		// The power levels 30 and 10 match HANDY and FIND in MelnoNixTest.
		int result = melnoNix.searchStartWithCallback(reader, 32, TARGET, 30, 10,
				(code, error) -> {
					print("finCallback " + code);
					started.countDown();
				},
				() -> {
					print("triggerOnEvent");
					triggerOn.countDown();
				},
				() -> print("triggerOffEvent"),
				(code, extended) -> print("errorEvent " + code + " " + extended));
		print("searchStartWithCallback returned " + result);
		await(started, "search started");
		// Each sensor reading arrives only after the start callback, so the direction events come
		// from a running search.
		turn(0f);
		// Lets several read cycles pass with the tag still answering only at level 20 before it
		// moves nearer.
		Thread.sleep(1000);
		print("the tag comes nearer");
		reader.putTag(TARGET, 120, 8);
		// At 90 degrees the field becomes (-30, 0, -40), which MelnoNixTest reads as facing east.
		turn(90f);
		await(rssi, "RSSI events after discovery");
		// Releasing the trigger sends result 301 with extended code 21 to the running read's error
		// handler, which the search reports as triggerOffEvent. Pulling it again resumes reads and
		// gives the second triggerOnEvent.
		reader.setTrigger(false);
		reader.setTrigger(true);
		await(triggerOn, "trigger pulled again");
		stop(melnoNix);

		// Search by a part number that both tags share, with OTHER excluded.
		setListeners(melnoNix);
		CountDownLatch tracking = new CountDownLatch(1);
		// Same arguments as startByPartNumber in MelnoNixTest: the first 16 hex digits of both
		// EPCs, 32 and 64, and OTHER in lower case in the excluded list.
		result = melnoNix.searchStartWithReadingTagCallback(reader,
				new ArrayList<>(Arrays.asList("3034257BF7194E40")), 32, 64,
				new ArrayList<>(Arrays.asList(OTHER.toLowerCase())), 30, 10,
				() -> print("settingEndEvent"),
				epc -> print("dataEvent " + epc),
				(code, error) -> {
					print("finCallback " + code);
					tracking.countDown();
				},
				() -> print("triggerOnEvent"),
				() -> print("triggerOffEvent"),
				(code, extended) -> print("errorEvent " + code + " " + extended));
		print("searchStartWithReadingTagCallback returned " + result);
		await(tracking, "tracking started");
		// Keeps tracking running for a few read cycles so that RSSI and position events get
		// printed before the stop.
		Thread.sleep(500);
		stop(melnoNix);
	}

	private void setListeners(MelnoNix melnoNix) {
		melnoNix.setPositionMoveListener((absoluteAngle, power, realAngle) ->
				print("positionMoveEvent absoluteAngle=" + absoluteAngle + " power=" + power + " realAngle=" + realAngle));
		melnoNix.setDeviceSensorListener(realAngle -> print("deviceSensorEvent " + realAngle));
		melnoNix.setRssiListener(value -> print("rssiEvent " + value));
	}

	/** The phone lies flat and turns to the azimuth given, in degrees; each reading is sent a few times, as a steady phone does. */
	private void turn(float degrees) throws InterruptedException {
		double radians = Math.toRadians(degrees);
		// The field has a horizontal strength of 30 and a vertical part of -40. At 0 degrees it is
		// (0, 30, -40); at 90 degrees it is (-30, 0, -40). Gravity of 9.81 on z alone means the
		// phone lies face up.
		float[] field = { (float) (-30 * Math.sin(radians)), (float) (30 * Math.cos(radians)), -40f };
		for (int i = 0; i < 3; i++) {
			send(accelerometer, new float[] { 0f, 0f, 9.81f });
			send(magnetic, field);
		}
	}

	private void send(Sensor sensor, float[] values) throws InterruptedException {
		sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder(sensor, values).build());
		// Spaces the events so that the listeners handle them one at a time, as with a real sensor
		// rate.
		Thread.sleep(50);
	}

	private void stop(MelnoNix melnoNix) throws InterruptedException {
		CountDownLatch stopped = new CountDownLatch(1);
		// The stop reports through its own callback; the returned code is only whether the request
		// was taken.
		int result = melnoNix.searchStopWithCallback((code, error) -> {
			print("stop finCallback " + code);
			stopped.countDown();
		});
		print("searchStopWithCallback returned " + result);
		await(stopped, "search stopped");
	}

	private static void await(CountDownLatch latch, String what) throws InterruptedException {
		// Five seconds with no countdown fails the test with AssertionError instead of hanging.
		if (!latch.await(5, TimeUnit.SECONDS)) {
			throw new AssertionError("timed out waiting for " + what);
		}
	}

	private static void print(String line) {
		System.out.println(line);
	}
}
