/*
 * Checks the scale-and-crop helpers: how the screen maps to a resizeConsts key, the output size of
 * each ScaleAndCropImage call, and that ScaleAndCropTask delivers every report on the main thread.
 * The task test runs the main looper while it waits, as the wallpaper does.
 */
package pl.oblevia.fluffyball.scaleandcrop;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ScaleAndCropTest {
	private static Point resSizePointOn(String qualifiers) {
		// setQualifiers changes the configuration the application reports before getResSizePoint
		// reads it.
		RuntimeEnvironment.setQualifiers(qualifiers);
		return ScaleAndCropConsts.getResSizePoint(RuntimeEnvironment.getApplication());
	}

	private static void assertSize(int width, int height, Bitmap bitmap) {
		assertEquals(width, bitmap.getWidth());
		assertEquals(height, bitmap.getHeight());
	}

	@Test
	public void getResSizePointMapsTheScreenToATableKey() {
		// An exact size, a size less a 48dp nav bar, a landscape size, one less the bar beside it,
		// and one the table lacks.
		assertEquals(new Point(720, 1280), resSizePointOn("w360dp-h640dp-port-xhdpi"));
		// 592dp at xxhdpi (3×) is 1776 px; adding the 48dp bar, 144 px, gives 1920, so the key is
		// 1080 × 1920.
		assertEquals(new Point(1080, 1920), resSizePointOn("w360dp-h592dp-port-xxhdpi"));
		assertEquals(new Point(720, 1280), resSizePointOn("w640dp-h360dp-land-xhdpi"));
		assertEquals(new Point(1080, 1920), resSizePointOn("w592dp-h360dp-land-xxhdpi"));
		// A 300 × 500dp mdpi screen maps to 480 × 800.
		assertEquals(new Point(480, 800), resSizePointOn("w300dp-h500dp-port-mdpi"));
	}

	@Test
	public void imageCallsGiveTheSizesTheirArgumentsSay() {
		ScaleAndCropImage image = ScaleAndCropImage.getInstance();
		Bitmap frame = Bitmap.createBitmap(800, 1280, Bitmap.Config.ARGB_8888);
		Bitmap smallFrame = Bitmap.createBitmap(400, 640, Bitmap.Config.ARGB_8888);

		// The crop arguments are left, top, right, bottom: 800 - 10 - 30 = 760 and 1280 - 20 - 40
		// = 1220.
		assertSize(760, 1220, image.crop(frame, 10, 20, 30, 40));
		assertSize(480, 800, image.scale(frame, 480, 800));
		// Scaling to 672 × 1075 and then cutting 36 off each side and 51 off the bottom gives 600
		// × 1024.
		assertSize(600, 1024, image.scaleAndCrop(frame, 672, 1075, 36, 0, 36, 51));
		assertSize(600, 1024, image.scaleAndCrop(frame, ScaleAndCropConsts.resizeConsts.get(new Point(600, 1024))));
		assertSize(720, 1184, image.scaleAndCrop(frame, ScaleAndCropConsts.resizeConsts.get(new Point(720, 1184))));
		assertSize(240, 320, image.scaleAndCrop(smallFrame, ScaleAndCropConsts.resizeConsts.get(new Point(240, 320))));
		// Cropping 10 and 20 off the height before scaling still ends at the requested 480 × 800.
		assertSize(480, 800, image.cropAndScale(smallFrame, 0, 10, 0, 20, 480, 800));
	}

	/** Takes the task's reports as the wallpaper service does, noting the thread of each. */
	private static class Reports extends ContextWrapper implements ScaleAndCropTaskInterface {
		final List<Thread> threads = new ArrayList<Thread>();
		/**
		 * null until the finished report arrives, which ends the wait below.
		 */
		Boolean result;

		Reports() {
			super(RuntimeEnvironment.getApplication());
		}

		public void scaleAndCropFinished(Boolean result) {
			this.result = result;
			threads.add(Thread.currentThread());
		}

		public void scaleAndCropError(String error) {
		}

		public void scaleAndCropProgress(Integer percent) {
			threads.add(Thread.currentThread());
		}
	}

	@Test
	public void taskReportsEachStepOnTheMainThread() throws Exception {
		Reports reports = new Reports();
		ScaleAndCropTask task = new ScaleAndCropTask();
		task.connect(reports);
		task.execute();
		// Up to 600 rounds of 50 ms; the reports arrive only as the main looper runs.
		for (int i = 0; i < 600 && reports.result == null; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}

		assertEquals(Boolean.TRUE, reports.result);
		// One progress report per file plus the finished one.
		assertEquals(ScaleAndCropConsts.filesToScaleAndCrop.size() + 1, reports.threads.size());
		for (Thread thread : reports.threads) {
			assertEquals(Looper.getMainLooper().getThread(), thread);
		}
	}
}
