/*
 * Drives the app's voice features under Robolectric: text-to-speech prompts for power and battery
 * broadcasts, and a pushed server message that is shown, spoken and linked to WebActivity. It also
 * covers the spoken pickup distance of a new booking, Speex audio stored on the server then
 * downloaded, decoded to WAV and played, and the MediaPlayer's recovery after a failed load. The
 * remaining tests cover the queueing in BookVoiceEngin and the SDK recorder reading from
 * AudioRecord. Speech is observed through the ShadowTextToSpeech from tts(), and playback through
 * a MediaInfoProvider that records each data source. onDutyFirst returns false, and tests call
 * onDuty where they need it; voice is switched back on and any fake microphone source is cleared
 * after each test.
 */
package cn.com.bravono.taxi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.BatteryManager;
import android.os.Looper;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import cn.com.bravono.taxi.app.TaxiApp;
import cn.com.bravono.taxi.bean.BookBean;
import cn.com.bravono.taxi.custom.AlertDialog;
import cn.com.bravono.taxi.datas.UtilData;
import cn.com.bravono.taxi.util.BookVoiceEngin;
import cn.com.bravono.taxi.voice.AudioPlayer;
import cn.garviria.driver.R;

import com.velvalia.hcicloudsdk.recorder.AudioRecorderInterface;

/** Spoken prompts, pushed messages, a booking's recorded Speex audio and the SDK's recorder. */
@RunWith(RobolectricTestRunner.class)
public class VoiceTest extends BookingTestBase {

	/**
	 * The shadow of the app's TextToSpeech, fetched again before each test; assertions read its
	 * last spoken text.
	 */
	private ShadowTextToSpeech tts;

	@Override
	protected boolean onDutyFirst() {
		return false;
	}

	@Before
	public void setUp() {
		TaxiApp.isVoiceTTSPlayer = true;
		// powerCount is reset to 0 so no count from an earlier test carries over into the power
		// prompts.
		TaxiApp.powerCount = 0;
		tts = tts();
	}

	@After
	public void tearDown() {
		TaxiApp.isVoiceTTSPlayer = true;
		// ShadowAudioRecord's source is static, so clearing it keeps the recorder test's fake
		// microphone out of later tests.
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void powerPromptsAreSpokenOnlyWithVoiceOn() throws Exception {
		// Power-connected is spoken before onDuty is called, unlike the full-battery prompt below.
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_CONNECTED));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("正在为手机充电", tts.getLastSpokenText());

		// The full battery comes only to the receiver that MainService registers while it runs.
		onDuty();
		Intent full = new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", BatteryManager.BATTERY_STATUS_FULL);
		app.sendBroadcast(full);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("已经充电完成，可以断开电源了", tts.getLastSpokenText());
		// Further updates while it stays full say nothing; the next full charge is told again.
		tts.clearLastSpokenText();
		app.sendBroadcast(full);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(tts.getLastSpokenText());
		// A charging status in between arms the full-charge prompt again for the next full
		// broadcast.
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra("status", BatteryManager.BATTERY_STATUS_CHARGING));
		app.sendBroadcast(full);
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertEquals("已经充电完成，可以断开电源了", tts.getLastSpokenText());

		// With voice off, neither power-disconnected nor battery-low may speak; clearing the text
		// first makes the null check mean exactly that.
		TaxiApp.isVoiceTTSPlayer = false;
		tts.clearLastSpokenText();
		app.sendBroadcast(new Intent(Intent.ACTION_POWER_DISCONNECTED));
		app.sendBroadcast(new Intent(Intent.ACTION_BATTERY_LOW));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		assertNull(tts.getLastSpokenText());
	}

	@Test
	public void pushedMessageShowsSpeaksAndOpensItsLink() throws Exception {
		onDuty();
		// The link points at the server's HTTP port, and the positive button must pass it on
		// unchanged as the url extra.
		String url = "http://127.0.0.1:" + server.getHttpPort() + "/honors.html";
		admin("sendMessage", "{\"driverId\":" + driver + ",\"body\":\"明天起火车站限行\",\"url\":\"" + url + "\",\"isTTS\":1}");
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				// Both checks are needed: the latest dialog must be the app's AlertDialog and
				// already showing before its views are read.
				return ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing();
			}
		});
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("明天起火车站限行", ((TextView) dialog.findViewById(R.id.custom_alert_message)).getText().toString());
		assertEquals("明天起火车站限行", tts.getLastSpokenText());

		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Intent web = shadowOf(app).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), web.getComponent().getClassName());
		assertEquals(url, web.getStringExtra("url"));
	}

	@Test
	public void newBookingSpeaksThePickupDistanceInMetres() throws Exception {
		onDuty();
		// A location fix is set before the booking is made; only the end of the spoken text, with
		// the addresses and the distance, is checked.
		fix(45.703, 126.6);
		book(",\"endAddress\":\"火车站\"");
		waitFor(() -> tts.getLastSpokenText() != null);
		assertTrue(tts.getLastSpokenText(), tts.getLastSpokenText().endsWith("从中央大街到火车站，距乘客上车333米"));
	}

	/** Stores a Speex file on the server (op storeFile or setWelcome): one second of a 440 Hz tone, 8 kHz mono, encoded by Debian's speexenc. */
	private void storeSpeex(String op, String name) throws Exception {
		// A fresh temporary directory holds the generated WAV input and speexenc's output.
		File dir = Files.createTempDirectory("spx").toFile();
		File wav = new File(dir, "in.wav");
		ByteArrayOutputStream pcm = new ByteArrayOutputStream();
		// 8000 samples at 8000 Hz make one second of audio. An amplitude of 8000 keeps the sine
		// well inside the 16-bit range, and each sample is written low byte first.
		for (int i = 0; i < 8000; i++) {
			short s = (short) (8000 * Math.sin(2 * Math.PI * 440 * i / 8000));
			pcm.write(s & 0xff);
			pcm.write(s >> 8 & 0xff);
		}
		DataOutputStream out = new DataOutputStream(new FileOutputStream(wav));
		// DataOutputStream writes big-endian, so every multi-byte header field is byte-reversed
		// into WAV's little-endian order. The RIFF size is 36 plus the data size: 36 + 16000 =
		// 16036.
		out.writeBytes("RIFF");
		out.writeInt(Integer.reverseBytes(36 + pcm.size()));
		out.writeBytes("WAVEfmt ");
		// Format chunk fields: size 16, PCM format 1, 1 channel, 8000 Hz, byte rate 8000 × 2 =
		// 16000, block align 2, 16 bits per sample.
		out.writeInt(Integer.reverseBytes(16));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeShort(Short.reverseBytes((short) 1));
		out.writeInt(Integer.reverseBytes(8000));
		out.writeInt(Integer.reverseBytes(16000));
		out.writeShort(Short.reverseBytes((short) 2));
		out.writeShort(Short.reverseBytes((short) 16));
		out.writeBytes("data");
		out.writeInt(Integer.reverseBytes(pcm.size()));
		pcm.writeTo(out);
		out.close();
		File spx = new File(dir, "in.spx");
		// speexenc must be found on the PATH and exit with 0; inheritIO sends its messages to the
		// test's output.
		assertEquals(0, new ProcessBuilder("speexenc", wav.getPath(), spx.getPath()).inheritIO().start().waitFor());
		HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:" + server.getHttpPort()
				+ "/admin/" + op + "?name=" + name).openConnection();
		c.setDoOutput(true);
		OutputStream body = c.getOutputStream();
		body.write(Files.readAllBytes(spx.toPath()));
		body.close();
		// A 200 reply means the server took the upload under the given name.
		assertEquals(200, c.getResponseCode());
	}

	/** What the app's MediaPlayer is given to play. */
	private String[] played() {
		// The provider writes into this one-element array, so the caller can poll what MediaPlayer
		// was last given.
		final String[] played = new String[1];
		ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
			public ShadowMediaPlayer.MediaInfo get(DataSource source) {
				played[0] = source.toString();
				// Every source is reported as 1000 ms of media with no preparation delay, so a
				// load of any path succeeds once this provider is set.
				return new ShadowMediaPlayer.MediaInfo(1000, 0);
			}
		});
		return played;
	}

	@Test
	public void welcomeAudioLoadedByTheTabsPlaysOnceAtTheNextStart() throws Exception {
		storeSpeex("setWelcome", "welcome.spx");
		// Opening TabGroup fetches the welcome audio, and the wait ends once UtilData reports it
		// may be played automatically.
		Robolectric.buildActivity(TabGroup.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return UtilData.canAutoPlaySpreadAudio();
			}
		});
		// The provider is installed only now, so only plays from the following Welcome start are
		// recorded.
		final String[] played = played();
		Robolectric.buildActivity(Welcome.class).setup();
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return played[0] != null;
			}
		});
		// The welcome clip is played as spread.wav from the files directory and begins with a RIFF
		// header, so it was decoded before playing.
		File wav = new File(app.getFilesDir(), "spread.wav");
		assertEquals(DataSource.toDataSource(wav.getAbsolutePath()).toString(), played[0]);
		assertArrayEquals("RIFF".getBytes("US-ASCII"), Arrays.copyOf(Files.readAllBytes(wav.toPath()), 4));

		// A second start must play nothing, so the clip plays only once.
		played[0] = null;
		Robolectric.buildActivity(Welcome.class).setup();
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(played[0]);
	}

	@Test
	public void bookingSpeexAudioIsDownloadedDecodedAndPlayed() throws Exception {
		storeSpeex("storeFile", "voice1.spx");
		final String[] played = played();
		onDuty();
		fix(37.86, 112.549);
		// The booking names the stored voice1.spx and gives a start position. With the driver's
		// fix set above, the spoken pickup distance must end in 332 metres.
		admin("createBooking", "{\"cityId\":" + city + ",\"startAddress\":\"火车站\",\"endAddress\":\"机场\",\"audioName\":\"voice1.spx\","
				+ "\"forecastDistance\":12000,\"startLongitude\":112549000,\"startLatitude\":37857000}");
		// The popup speaks first; the recording follows once the speech has ended.
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return played[0] != null;
			}
		});
		assertTrue(tts.getLastSpokenText(), tts.getLastSpokenText().endsWith("距乘客上车332米"));
		// The decoded file keeps the .spx name in the files directory. Its RIFF head and more than
		// 8000 bytes show WAV data rather than the Speex download.
		File decoded = new File(app.getFilesDir(), "voice1.spx");
		assertEquals(DataSource.toDataSource(decoded.getAbsolutePath()).toString(), played[0]);
		byte[] head = Arrays.copyOf(Files.readAllBytes(decoded.toPath()), 4);
		assertArrayEquals("RIFF".getBytes("US-ASCII"), head);
		assertTrue(decoded.length() > 8000);
		// STARTED shows that the player went on to start after loading the decoded file.
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
	}

	/** TaxiApp's MediaPlayer for clips and tones. */
	private static MediaPlayer player() throws Exception {
		// mAudioPlayer is private to TaxiApp.voice's class, so reflection is used to reach the
		// AudioPlayer and then its MediaPlayer.
		Field field = TaxiApp.voice.getClass().getDeclaredField("mAudioPlayer");
		field.setAccessible(true);
		return ((AudioPlayer) field.get(TaxiApp.voice)).mplayer;
	}

	@Test
	public void toneThatFailsToLoadLeavesThePlayerReadyForTheNext() throws Exception {
		// A call in a state the platform refuses fails the test, as it throws on a device.
		shadowOf(player()).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.ASSERT);
		// No media is known for the tone yet, so loading it fails.
		TaxiApp.voice.mp3Player(R.raw.book_notice);
		// After the failed load the player is back in IDLE, the only state in which MediaPlayer
		// accepts a new data source.
		assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player()).getState());
		// Installing the provider makes any path loadable, so the next file can start even though
		// nothing was written to it.
		played();
		TaxiApp.voice.mp3Player(new File(app.getFilesDir(), "next.wav").getPath());
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player()).getState());
	}

	@Test
	public void bookAddedWhileAnotherIsAboutToBeSpokenWaitsItsTurn() throws Exception {
		// The two bookings have different start addresses, so the spoken text shows which one was
		// spoken.
		final BookBean first = fetch(book(""), false), second = fetch(book(",\"startAddress\":\"机场\""), false);
		final List<BookBean> started = new CopyOnWriteArrayList<BookBean>(), finished = new CopyOnWriteArrayList<BookBean>();
		BookVoiceEngin.VoiceListener listener = new BookVoiceEngin.VoiceListener() {
			public void onStart(BookBean book) {
				started.add(book);
				if (book == first) {
					// The first book is taken from the queue and not yet spoken.
					BookVoiceEngin.getInstance().addVoice(second, this);
				}
			}

			public void onFinish(BookBean book) {
				finished.add(book);
			}
		};
		BookVoiceEngin.getInstance().addVoice(first, listener);
		// Polls for up to 500 × 20 ms = 10 s without idling the main looper for the first speech
		// to begin, then waits another second so a wrongly started second book would show up.
		for (int i = 0; i < 500 && tts.getLastSpokenText() == null; i++) {
			Thread.sleep(20);
		}
		Thread.sleep(1000);
		// Only the first book has started, although the second was added during its onStart.
		assertEquals(Arrays.asList(first), started);
		assertTrue(tts.getLastSpokenText().contains("中央大街"));
		// The first speech ends (the main looper delivers it); then the second book is spoken.
		waitFor(() -> finished.size() == 2);
		assertEquals(Arrays.asList(first, second), started);
		assertTrue(tts.getLastSpokenText().contains("机场"));
		// Once that chain has ended, a book added later starts a new one.
		BookVoiceEngin.getInstance().addVoice(fetch(book(",\"startAddress\":\"火车站\""), false), listener);
		waitFor(() -> finished.size() == 3);
		assertTrue(tts.getLastSpokenText().contains("火车站"));
	}

	@Test
	public void sdkRecorderReadsFromAudioRecordAfterZeroedStart() throws Exception {
		// 3200 bytes of a constant 7 let the zeroed part be told apart from the microphone's part.
		final byte[] sound = new byte[3200];
		Arrays.fill(sound, (byte) 7);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
				System.arraycopy(sound, 0, data, offset, size);
				return size;
			}
		});
		// The recorder class is loaded by name through reflection and built with its no-argument
		// constructor.
		Constructor<?> make = Class.forName("com.velvalia.hcicloudsdk.android.asr.recorder.AndroidAudioRecorder")
				.getDeclaredConstructor();
		make.setAccessible(true);
		AudioRecorderInterface recorder = (AudioRecorderInterface) make.newInstance();
		assertTrue(recorder.initRecorder("pcm16k16bit") > 0);
		recorder.startRecorder();
		byte[] frames = new byte[3200];
		assertEquals(3200, recorder.read(frames, 0, 3200));
		// 5 frames of 10 ms at 16 kHz, 16 bit are zeroed after a start; the rest is the microphone's.
		assertArrayEquals(new byte[1600], Arrays.copyOfRange(frames, 0, 1600));
		assertArrayEquals(Arrays.copyOfRange(sound, 1600, 3200), Arrays.copyOfRange(frames, 1600, 3200));
		recorder.stopRecorder();
		recorder.releaseRecorder();
		// After release, a read returns -1 instead of data.
		assertEquals(-1, recorder.read(frames, 0, 3200));
	}
}
