package pl.oblevia.fluffyball.scaleandcrop;

import android.graphics.Bitmap;

public class ScaleAndCropImage {
	/**
	 * volatile is required for double-checked locking, so no thread can see a partly constructed
	 * instance.
	 */
	private static volatile ScaleAndCropImage instance = null;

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

	/**
	 * Removes the given pixel counts from each edge. The cuts must leave a positive area inside
	 * the bitmap, or createBitmap throws IllegalArgumentException.
	 */
	public Bitmap crop(Bitmap srcBitmap, int cutLeft, int cutTop, int cutRight, int cutBottom) {
		Bitmap dstBitmap;
		
		int x = cutLeft;
		int y = cutTop;
		int w = srcBitmap.getWidth() - cutLeft - cutRight;
		int h = srcBitmap.getHeight() - cutTop - cutBottom;
		dstBitmap = Bitmap.createBitmap(srcBitmap, x, y, w, h);
		
		return dstBitmap;
	}

	public Bitmap scale(Bitmap srcBitmap, int scaledWidth, int scaledHeight) {
		Bitmap dstBitmap;

		// Passing false turns off filtering.
		dstBitmap = Bitmap.createScaledBitmap(srcBitmap, scaledWidth, scaledHeight, false);

		return dstBitmap;
	}

	public Bitmap scaleAndCrop(Bitmap srcBitmap, int scaledWidth, int scaledHeight, int cutLeft, int cutTop, int cutRight,
			int cutBottom) {
		Bitmap dstBitmap;

		Bitmap tempBitmap = Bitmap.createScaledBitmap(srcBitmap, scaledWidth, scaledHeight, false);
		dstBitmap = crop(tempBitmap, cutLeft, cutTop, cutRight, cutBottom); 
		
		return dstBitmap;
	}
	
	/**
	 * The int casts truncate the float params, so 543.9 becomes 543.
	 */
	public Bitmap scaleAndCrop(Bitmap srcBitmap, ScaleAndCropParams params) {
		Bitmap dstBitmap;

		Bitmap tempBitmap = Bitmap.createScaledBitmap(srcBitmap, (int) params.scaleX, (int) params.scaleY, false);
		dstBitmap = crop(tempBitmap, (int) params.cutLeft, (int) params.cutTop, (int) params.cutRight, (int) params.cutBottom); 
		
		return dstBitmap;
	}

	/**
	 * Cropping runs before scaling here, so the cuts are in source pixels.
	 */
	public Bitmap cropAndScale(Bitmap srcBitmap, int cutLeft, int cutTop, int cutRight, int cutBottom, int scaledWidth,
			int scaledHeight) {
		Bitmap dstBitmap;

		Bitmap tempBitmap = crop(srcBitmap, cutLeft, cutTop, cutRight, cutBottom);
		dstBitmap = Bitmap.createScaledBitmap(tempBitmap, scaledWidth, scaledHeight, false);

		return dstBitmap;
	}

}
