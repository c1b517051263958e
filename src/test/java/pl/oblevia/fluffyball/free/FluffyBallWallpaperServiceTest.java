/*
 * Exercises FluffyBallWallpaperService's engine end to end. start builds the service and engine
 * and calls their callbacks; touch, doubleTap, shake and show feed in input and settings. The
 * engine's private fields currentAnimation, currentFrame, mp and headdressBitmap are read by
 * reflection. Frame changes are posted to the main looper, so time moves only through idle,
 * idleFor or runToNextTask, while the first-run preparation runs on its own thread, which
 * waitUntil polls. Tests that skip the first run call installFiles before start.
 */
package pl.oblevia.fluffyball.free;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import pl.oblevia.fluffyball.scaleandcrop.ScaleAndCropConsts;
import pl.oblevia.fluffyball.scaleandcrop.ScaleAndCropParams;

/**
 * Robolectric has no wallpaper host, so the test does its part: it creates the engine, lets its
 * surface be drawn on as the system does once the engine is attached, and hands it the surface,
 * visibility, touches and sensor events.
 */
@RunWith(RobolectricTestRunner.class)
public class FluffyBallWallpaperServiceTest {
	/**
	 * The surface size given in onSurfaceChanged; touches land at its horizontal centre.
	 */
	private static final int WIDTH = 480;
	private static final int HEIGHT = 800;
	/**
	 * Touch heights on the 800-pixel surface that fall in the engine's upper and lower bands.
	 */
	private static final int UPPER_Y = 300;
	private static final int LOWER_Y = 500;

	private Context context;
	private SharedPreferences preferences;
	private FluffyBallWallpaperService service;
	private WallpaperService.Engine engine;

	@Before
	public void setUp() {
		context = RuntimeEnvironment.getApplication();
		preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// The engine needs a default accelerometer to listen to, and shake sends its events to
		// that sensor's listeners.
		shadowOf((SensorManager) context.getSystemService(Context.SENSOR_SERVICE))
				.addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
		// As a device would: every sound can be played and lasts long enough to outlive an animation.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// An asset descriptor has no path, so its data source is keyed by its start offset in the
		// package; sound builds the same key for each asset to find which one the player got.
		DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
	}

	@After
	public void tearDown() {
		if (engine != null) {
			// Hiding stops the player, the sensor listener and the posted frames, as the settings
			// test checks, so nothing carries on into the next test.
			engine.onVisibilityChanged(false);
		}
	}

	private void start() {
		service = Robolectric.setupService(FluffyBallWallpaperService.class);
		engine = service.onCreateEngine();
		// The engine draws in the callbacks below, and they need this flag set first.
		ReflectionHelpers.setField(engine, "mDrawingAllowed", true);
		// Callbacks come in the system's order: create, surface size, then visibility; idle then
		// runs the first posted draw.
		engine.onCreate(engine.getSurfaceHolder());
		engine.onSurfaceChanged(engine.getSurfaceHolder(), PixelFormat.RGBA_8888, WIDTH, HEIGHT);
		engine.onVisibilityChanged(true);
		idle();
	}

	/** What the first run leaves behind: every asset in the private files, the flag stored false. */
	private void installFiles() throws Exception {
		byte[] buffer = new byte[8192];
		for (String name : ScaleAndCropConsts.filesToScaleAndCrop) {
			try (InputStream in = context.getAssets().open(name);
					OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
				// read gives -1 at the end, and 0 only for an empty buffer, so > 0 copies every
				// byte.
				for (int n; (n = in.read(buffer)) > 0;) {
					out.write(buffer, 0, n);
				}
			}
		}
		// With the flag stored false the engine skips the preparation and uses these copies as
		// they are.
		preferences.edit().putBoolean("FIRSTRUN_V1_9_0", false).commit();
	}

	private void settings(String color, String headdress, int volume) {
		// commit writes at once, so the values are there when the next onVisibilityChanged(true)
		// reads them.
		preferences.edit().putString("prefColor", color).putString("prefHeaddress", headdress)
				.putInt("volume", volume).commit();
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/** Waits for the preparation task's background thread, running the main looper meanwhile. */
	private static void waitUntil(java.util.function.BooleanSupplier done) throws InterruptedException {
		// 600 rounds of 50 ms give the preparation about thirty seconds; the looper runs between
		// rounds so the task's reports are delivered.
		for (int i = 0; i < 600 && !done.getAsBoolean(); i++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue("timed out", done.getAsBoolean());
	}

	private int animation() {
		return ReflectionHelpers.getField(engine, "currentAnimation");
	}

	private int frame() {
		return ReflectionHelpers.getField(engine, "currentFrame");
	}

	private MediaPlayer player() {
		return ReflectionHelpers.getField(engine, "mp");
	}

	/** The asset that the engine's player was given. */
	private String sound() throws Exception {
		DataSource source = shadowOf(player()).getDataSource();
		// The player's source is compared with each of the 28 sound assets; null means none
		// matched.
		for (int i = 1; i <= 28; i++) {
			AssetFileDescriptor afd = context.getAssets().openFd("dzwiek" + i + ".mp3");
			if (DataSource.toDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength()).equals(source)) {
				return "dzwiek" + i + ".mp3";
			}
		}
		return null;
	}

	private String drawnText() {
		// Relies on the holder giving back the canvas the engine drew on, whose shadow keeps every
		// drawText so far; each text ends with a newline in the result.
		Canvas canvas = engine.getSurfaceHolder().lockCanvas();
		engine.getSurfaceHolder().unlockCanvasAndPost(canvas);
		ShadowLegacyCanvas shadow = Shadow.extract(canvas);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < shadow.getTextHistoryCount(); i++) {
			text.append(shadow.getDrawnTextEvent(i).text).append('\n');
		}
		return text.toString();
	}

	private void touch(int action, int y) {
		long now = SystemClock.uptimeMillis();
		// Down time equals event time, so each call is a fresh gesture at the surface's horizontal
		// centre.
		engine.onTouchEvent(MotionEvent.obtain(now, now, action, WIDTH / 2, y, 0));
	}

	private void doubleTap(int y) {
		// Two 50 ms presses 100 ms apart at one point, timed by the events themselves: down at
		// now, up at now + 50, down at now + 100, up at now + 150. No looper time passes.
		long now = SystemClock.uptimeMillis();
		engine.onTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, WIDTH / 2, y, 0));
		engine.onTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, WIDTH / 2, y, 0));
		engine.onTouchEvent(MotionEvent.obtain(now + 100, now + 100, MotionEvent.ACTION_DOWN, WIDTH / 2, y, 0));
		engine.onTouchEvent(MotionEvent.obtain(now + 100, now + 150, MotionEvent.ACTION_UP, WIDTH / 2, y, 0));
	}

	private void shake() {
		SensorManager sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		// A reading of 30 on the x axis, about three times gravity, arrives as one accelerometer
		// event.
		shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
				.setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
				.setValues(new float[] {30f, 0f, 0f}).build());
	}

	private void show(String color, String headdress, int volume) {
		// Settings apply only when the engine is shown, so they are written first.
		settings(color, headdress, volume);
		engine.onVisibilityChanged(true);
		idle();
	}

	@Test
	public void firstRunFitsEveryAssetToTheScreenThenAnimates() throws Exception {
		// installFiles is not called, so the flag is absent and reads as true, and starting runs
		// the preparation.
		start();
		// A preview comes and goes while the preparation runs; its result still reaches this engine.
		WallpaperService.Engine preview = service.onCreateEngine();
		ReflectionHelpers.setField(preview, "mDrawingAllowed", true);
		preview.onCreate(preview.getSurfaceHolder());
		engine.onVisibilityChanged(false);
		preview.onVisibilityChanged(true);
		preview.onVisibilityChanged(false);
		preview.onDestroy();
		engine.onVisibilityChanged(true);
		// The preparation stores the flag false only once every file is done.
		waitUntil(() -> !preferences.getBoolean("FIRSTRUN_V1_9_0", true));

		Point screen = ScaleAndCropConsts.getResSizePoint(service);
		ScaleAndCropParams params = ScaleAndCropConsts.resizeConsts.get(screen);
		for (String name : ScaleAndCropConsts.filesToScaleAndCrop) {
			Bitmap bitmap = BitmapFactory.decodeFile(context.getFileStreamPath(name).getPath());
			// Each output is the table's scaled size less its cuts: a scale of 672 × 1075 with
			// cuts 36, 0, 36, 51 gives 672 - 36 - 36 = 600 by 1075 - 0 - 51 = 1024.
			assertEquals(name, (int) (params.scaleX - params.cutLeft - params.cutRight), bitmap.getWidth());
			assertEquals(name, (int) (params.scaleY - params.cutTop - params.cutBottom), bitmap.getHeight());
		}
		String text = drawnText();
		// The drawn text keeps the pending message as well as the final 100% line followed by the
		// finished message.
		assertTrue(text, text.contains(context.getString(R.string.app_files_scaleandcrop_pending)));
		assertTrue(text, text.contains("100%\n" + context.getString(R.string.app_files_scaleandcrop_finished)));
		// Drawing has started with the rest animation and moves on with each frame time.
		assertEquals(0, animation());
		// currentFrame is already 1 after the first draw, and one frame time of 200 ms moves it to
		// 2.
		assertEquals(1, frame());
		idleFor(Consts.frameAnimationTimes[0][1]);
		assertEquals(2, frame());
	}

	@Test
	public void firstRunWithAMissingAssetReportsTheProblemAndKeepsTheFlag() throws Exception {
		// filesToScaleAndCrop is static and shared, so the name with no asset goes first and is
		// taken out in finally whatever happens.
		ScaleAndCropConsts.filesToScaleAndCrop.add(0, "missing.png");
		try {
			start();
			// The toast is the sign that the preparation has stopped.
			waitUntil(() -> ShadowToast.shownToastCount() > 0);
		} finally {
			ScaleAndCropConsts.filesToScaleAndCrop.remove(0);
		}

		String problem = context.getString(R.string.app_files_scaleandcrop_problem);
		assertEquals(problem, ShadowToast.getTextOfLatestToast());
		assertTrue(drawnText().contains("999%\n" + problem));
		// The flag stays unset, so the next start runs the preparation again.
		assertTrue(preferences.getBoolean("FIRSTRUN_V1_9_0", true));
	}

	@Test
	public void laterRunLoopsTheRestAnimationAndEndsAFiniteOneBackAtIt() throws Exception {
		installFiles();
		start();
		ShadowLooper looper = shadowOf(Looper.getMainLooper());

		// Animation 0 loops for good through its frames, one frame a draw.
		for (int step = 1; step <= 2 * Consts.frames[0].length; step++) {
			assertEquals(0, animation());
			assertEquals(step % Consts.frames[0].length, frame());
			looper.runToNextTask();
		}

		doubleTap(UPPER_Y);
		// An upper-band tap picks one of animations 1 to 5.
		int tapped = animation();
		int draws = 0;
		// Only tasks that change the frame count as draws; the bound of 100 ends the loop if the
		// animation never returns.
		while (animation() == tapped && draws <= 100) {
			int before = frame();
			looper.runToNextTask();
			if (frame() != before) {
				draws++;
			}
		}
		// With repeats 2 and five frames that is (2 + 1) × 5 = 15 draws before rest.
		assertEquals((Consts.repeats[tapped] + 1) * Consts.frames[tapped].length, draws);
		assertEquals(0, animation());
	}

	@Test
	public void doubleTapInTheUpperBandPlaysEachAnimationOnceWithItsSound() throws Exception {
		installFiles();
		start();

		Set<Integer> played = new HashSet<Integer>();
		for (int i = 0; i < 5; i++) {
			MediaPlayer previous = player();
			doubleTap(UPPER_Y);
			if (previous != null) {
				// A new double tap ends the previous tap's player, leaving it in END.
				assertEquals(ShadowMediaPlayer.State.END, shadowOf(previous).getState());
			}
			int animation = animation();
			// Five taps give five different animations, so none repeats until all five have
			// played.
			assertTrue(played.add(animation));
			assertEquals("dzwiek" + animation + ".mp3", sound());
			// 2000 ms outlasts the 1500 ms of three runs, so the next tap starts from rest.
			idleFor(2000);
		}
		assertEquals(Set.of(1, 2, 3, 4, 5), played);

		show("type2", "none", 50);
		doubleTap(UPPER_Y);
		int animation = animation();
		assertTrue(animation >= 9 && animation <= 13);
		// Type2 tap animations 9 to 13 play the same sounds as type1's 1 to 5.
		assertEquals("dzwiek" + (animation - 8) + ".mp3", sound());
	}

	@Test
	public void doubleTapInTheLowerBandPlaysItsAnimationWithUnrepeatedSounds() throws Exception {
		installFiles();
		start();

		Set<String> sounds = new HashSet<String>();
		for (int i = 0; i < 10; i++) {
			doubleTap(LOWER_Y);
			assertEquals(6, animation());
			// Ten taps give ten different sounds, which the loop below shows are dzwiek6 to
			// dzwiek15, so none repeats within ten.
			assertTrue(sounds.add(sound()));
			idleFor(2000);
		}
		for (int i = 6; i <= 15; i++) {
			assertTrue(sounds.contains("dzwiek" + i + ".mp3"));
		}

		show("type2", "none", 50);
		doubleTap(LOWER_Y);
		assertEquals(14, animation());
		int number = Integer.parseInt(sound().replaceAll("dzwiek|\\.mp3", ""));
		// Type2 lower taps use dzwiek19 to dzwiek28 instead.
		assertTrue(number >= 19 && number <= 28);
	}

	@Test
	public void rubbingTheUpperBandPlaysUntilTheFingerIsLifted() throws Exception {
		installFiles();
		start();

		// A move with no down before it starts rubbing.
		touch(MotionEvent.ACTION_MOVE, UPPER_Y);
		assertEquals(16, animation());
		assertEquals("dzwiek17.mp3", sound());
		// The player reports playing only after the looper has run.
		idle();
		assertTrue(player().isPlaying());
		// Lifting the finger stops the sound and returns to rest at once.
		touch(MotionEvent.ACTION_UP, UPPER_Y);
		assertFalse(player().isPlaying());
		assertEquals(0, animation());

		show("type2", "none", 50);
		touch(MotionEvent.ACTION_MOVE, UPPER_Y);
		assertEquals(17, animation());
		assertEquals("dzwiek18.mp3", sound());

		// With a headdress rubbing starts nothing.
		show("type2", "cap1", 50);
		touch(MotionEvent.ACTION_MOVE, UPPER_Y);
		// Type2 rest, 8, stays.
		assertEquals(8, animation());
	}

	@Test
	public void shakingPlaysTheShakeAnimationOfTheType() throws Exception {
		installFiles();
		start();

		shake();
		// Type1 shake is 7 and type2's is 15; both use dzwiek16.
		assertEquals(7, animation());
		assertEquals("dzwiek16.mp3", sound());

		// 2000 ms lets the shake animation end.
		idleFor(2000);
		Thread.sleep(250); // shakes closer than 200 ms count as one
		show("type2", "none", 50);
		shake();
		assertEquals(15, animation());
		assertEquals("dzwiek16.mp3", sound());
	}

	@Test
	public void settingsApplyWhenShownAndHidingStopsEverything() throws Exception {
		installFiles();
		// A volume of 30 becomes a player volume of 30 / 100 = 0.3.
		settings("type1", "cap3", 30);
		start();

		// A headdress other than none loads its bitmap while resting.
		assertNotNull(ReflectionHelpers.getField(engine, "headdressBitmap"));
		shake();
		assertEquals(0.3f, shadowOf(player()).getLeftVolume(), 0.001f);
		idle();
		assertTrue(player().isPlaying());
		idleFor(200); // the next frame
		assertNull("no headdress over the shake animation", ReflectionHelpers.getField(engine, "headdressBitmap"));

		engine.onVisibilityChanged(false);
		SensorManager sensorManager = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
		assertFalse(player().isPlaying());
		// Hiding unregisters the engine, and the frame stays frozen for the 2000 ms below.
		assertFalse(shadowOf(sensorManager).hasListener((android.hardware.SensorEventListener) engine));
		int frame = frame();
		idleFor(2000);
		assertEquals(frame, frame());

		engine.onVisibilityChanged(true);
		idle();
		assertTrue(shadowOf(sensorManager).hasListener((android.hardware.SensorEventListener) engine));
		// Showing again registers the listener again and restarts the rest animation, whose frame
		// is 1 after the first draw.
		assertEquals(0, animation());
		assertEquals(1, frame());

		MediaPlayer player = player();
		engine.onDestroy();
		// onDestroy releases the player, which leaves it in END.
		assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
	}

	/** Taps the settings screen's row of a list preference, then the entry at index in its dialog. */
	private static void pick(ListView rows, int row, int index) {
		rows.performItemClick(rows.getAdapter().getView(row, null, rows), row, row);
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// Clicking index in the dialog's own list selects that entry; the item view may be null.
		dialog.getListView().performItemClick(null, index, index);
		// The preference posts the dismissal to a window that Robolectric never attaches.
		dialog.dismiss();
		idle();
	}

	@Test
	public void settingsScreenChoicesApplyWhenTheWallpaperIsShownAgain() throws Exception {
		installFiles();
		start();
		engine.onVisibilityChanged(false);

		// Rows: 0 colour, 1 headdress, 2 volume. Entry 1 of the colour list is type2 and entry 5
		// of the headdress list is cap5, as the assertions below show.
		ListView rows = Robolectric.buildActivity(FluffyBallSettingsActivity.class).setup().get().getListView();
		pick(rows, 0, 1);
		pick(rows, 1, 5);
		// The volume slider, moved up by six key steps of 5 from its default 50.
		View slider = rows.getAdapter().getView(2, null, rows).findViewById(com.android.internal.R.id.seekbar);
		for (int i = 0; i < 6; i++) {
			slider.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		}
		assertEquals("type2", preferences.getString("prefColor", null));
		assertEquals("cap5", preferences.getString("prefHeaddress", null));
		assertEquals(80, preferences.getInt("volume", 0));

		// The choices reach the engine only now: type2 rest 8, a headdress bitmap, and volume 80
		// as 0.8.
		engine.onVisibilityChanged(true);
		idle();
		assertEquals(8, animation());
		assertEquals(1, frame());
		assertNotNull(ReflectionHelpers.getField(engine, "headdressBitmap"));
		shake();
		assertEquals(15, animation());
		assertEquals(0.8f, shadowOf(player()).getLeftVolume(), 0.001f);
	}
}
