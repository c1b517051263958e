/*
 * Provides stateless bitmap scaling and cropping through one lazily built shared instance; each
 * method returns new bitmaps made with Bitmap.createBitmap and createScaledBitmap without
 * filtering. The parameter-object overload is the one the task uses, scaling to the target size
 * before trimming the edges.
 */
package pl.oblevia.fluffyball.scaleandcrop;

import android.graphics.Bitmap;

public class ScaleAndCropImage {
	private static volatile ScaleAndCropImage instance = null;

	/**
	 * Double-checked locking; the volatile field makes the built instance visible to other
	 * threads.
	 */
	public static ScaleAndCropImage getInstance() {
		if (instance == null) {
			synchronized (ScaleAndCropImage.class) {
				if (instance == null) {
					instance = new ScaleAndCropImage();
				}
			}
		}
		return instance;
	}

	private ScaleAndCropImage() {

	}

	public Bitmap crop(Bitmap srcBitmap, int cutLeft, int cutTop, int cutRight, int cutBottom) {
		// Cuts must leave a positive width and height inside the bitmap, or createBitmap throws;
		// e.g. 672 wide minus 36 and 36 gives 600.
		int w = srcBitmap.getWidth() - cutLeft - cutRight;
		int h = srcBitmap.getHeight() - cutTop - cutBottom;
		return Bitmap.createBitmap(srcBitmap, cutLeft, cutTop, w, h);
	}

	public Bitmap scale(Bitmap srcBitmap, int scaledWidth, int scaledHeight) {
		return Bitmap.createScaledBitmap(srcBitmap, scaledWidth, scaledHeight, false);
	}

	public Bitmap scaleAndCrop(Bitmap srcBitmap, int scaledWidth, int scaledHeight, int cutLeft, int cutTop, int cutRight,
			int cutBottom) {
		Bitmap tempBitmap = Bitmap.createScaledBitmap(srcBitmap, scaledWidth, scaledHeight, false);
		return crop(tempBitmap, cutLeft, cutTop, cutRight, cutBottom);
	}
	
	public Bitmap scaleAndCrop(Bitmap srcBitmap, ScaleAndCropParams params) {
		// Float fields are truncated here, so 537.5 becomes 537.
		Bitmap tempBitmap = Bitmap.createScaledBitmap(srcBitmap, (int) params.scaleX, (int) params.scaleY, false);
		return crop(tempBitmap, (int) params.cutLeft, (int) params.cutTop, (int) params.cutRight, (int) params.cutBottom);
	}

	public Bitmap cropAndScale(Bitmap srcBitmap, int cutLeft, int cutTop, int cutRight, int cutBottom, int scaledWidth,
			int scaledHeight) {
		Bitmap tempBitmap = crop(srcBitmap, cutLeft, cutTop, cutRight, cutBottom);
		return Bitmap.createScaledBitmap(tempBitmap, scaledWidth, scaledHeight, false);
	}

}
