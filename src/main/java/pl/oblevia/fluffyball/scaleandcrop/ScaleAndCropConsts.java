/*
 * Holds the fixed tables that drive image preparation: a map from a portrait screen size to the
 * scale-and-crop settings for that size, the 800x1280 size the source images are drawn for, and
 * the ordered list of asset names to process. The static block fills both tables when the class is
 * first used, so any later lookup sees them filled. getResSizePoint turns the current display into
 * one of the map's keys, and the caller then reads the settings for that key from resizeConsts.
 */
package pl.oblevia.fluffyball.scaleandcrop;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.Display;
import android.view.WindowManager;

import java.util.ArrayList;
import java.util.Hashtable;

public class ScaleAndCropConsts {
	/**
	 * Keys are portrait sizes with the short side as x; android.graphics.Point compares by x and
	 * y, so a freshly built Point finds its entry.
	 */
	public static Hashtable<Point, ScaleAndCropParams> resizeConsts;
	/**
	 * Reference size of the source art; images smaller than it on both sides get their settings
	 * rescaled by the task.
	 */
	public static Point sourceSizePoint = new Point(800, 1280);
	/**
	 * The order here sets the processing order and so the progress percentages; it holds 111 names
	 * in all.
	 */
	public static ArrayList<String> filesToScaleAndCrop;
	
	static {
		ScaleAndCropConsts.prepareResizeConstsInfo();
		ScaleAndCropConsts.prepareFilesInfo();
	}
	
	private static void prepareResizeConstsInfo() {
		ScaleAndCropConsts.resizeConsts = new Hashtable<Point, ScaleAndCropParams>();
		
		// Each entry scales first, then cuts, with arguments in the order width, height, left,
		// right, top, bottom; for 600x1024 the image becomes 672x1075, then 36 off each side and
		// 51 off the bottom leave 600 wide and 1075-51=1024 high.
		ScaleAndCropConsts.resizeConsts.put(new Point(1080, 1920), new ScaleAndCropParams(800, 1280, 40, 40, 0, 0));
		ScaleAndCropConsts.resizeConsts.put(new Point(800, 1280), new ScaleAndCropParams(800, 1280, 0, 0, 0, 0));
		ScaleAndCropConsts.resizeConsts.put(new Point(720, 1280), new ScaleAndCropParams(800, 1280, 40, 40, 0, 0));
		ScaleAndCropConsts.resizeConsts.put(new Point(720, 1184), new ScaleAndCropParams(800, 1200, 40, 40, 8, 8));
		ScaleAndCropConsts.resizeConsts.put(new Point(600, 1024), new ScaleAndCropParams(672, 1075, 36, 36, 0, 51));
		ScaleAndCropConsts.resizeConsts.put(new Point(540, 960), new ScaleAndCropParams(608, 976, 34, 34, 0, 16));
		ScaleAndCropConsts.resizeConsts.put(new Point(480, 854), new ScaleAndCropParams(544, 870, 32, 32, 0, 16));
		ScaleAndCropConsts.resizeConsts.put(new Point(480, 800), new ScaleAndCropParams(544, 870, 32, 32, 0, 70));
		ScaleAndCropConsts.resizeConsts.put(new Point(320, 480), new ScaleAndCropParams(344, 550, 12, 12, 0, 70));
		ScaleAndCropConsts.resizeConsts.put(new Point(240, 400), new ScaleAndCropParams(272, 435, 16, 16, 0, 35));
		ScaleAndCropConsts.resizeConsts.put(new Point(240, 320), new ScaleAndCropParams(240, 384, 0, 0, 0, 64));
	}
	
	private static void prepareFilesInfo() {
		ScaleAndCropConsts.filesToScaleAndCrop = new ArrayList<String>();
		// Adds 1.jpg through 86.jpg.
		for(int i = 1; i <= 86; i++) {
			ScaleAndCropConsts.filesToScaleAndCrop.add(i + ".jpg");
		}
		ScaleAndCropConsts.filesToScaleAndCrop.add("cap1.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("cap2.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("cap3.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("cap4.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("cap5.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("cap6.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("cap7.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("cap8.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("cap9.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("cap10.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("cap11.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("cap12.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("cap13.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("cap14.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("cap15.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("cap16.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("cap17.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("cap18.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("cap19.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("cap20.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("bow1.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("bow2.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("bandanna1.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("bandanna2.png");
		ScaleAndCropConsts.filesToScaleAndCrop.add("bandanna3.png");
	}
	
	public static Point getResSizePoint(Context c) {
		WindowManager wm = (WindowManager) c.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int width = display.getWidth();
		int height = display.getHeight();
		Point p;
		int navigationBarHeightInPx;
		boolean isLandscape = (c.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
		// Assumed bar thickness of 48 dp in pixels, e.g. 96 px at density 2.
		navigationBarHeightInPx = (int) (48.0F * c.getResources().getDisplayMetrics().density);
		if(!isLandscape) {
			// Check for exact sizes
			p = new Point(width, height);
			if(ScaleAndCropConsts.resizeConsts.containsKey(p)) return p;
			
			// Check for sizes with an added nav bar
			p = new Point(width, height + navigationBarHeightInPx);
			// For example, 1080x1776 at density 3 misses the exact check, and 1080x(1776+144)
			// matches the 1080x1920 key.
			if(ScaleAndCropConsts.resizeConsts.containsKey(p)) return p;
		} else {
			// In landscape the sides are swapped so the key stays short side first; e.g. 1280x720
			// becomes 720x1280.
			p = new Point(height, width);
			if(ScaleAndCropConsts.resizeConsts.containsKey(p)) return p;
			// Tries the bar added to the short side.
			p = new Point(height + navigationBarHeightInPx, width);
			if(ScaleAndCropConsts.resizeConsts.containsKey(p)) return p;
			// Phones keep the nav bar beside the screen in landscape, on its long side.
			p = new Point(height, width + navigationBarHeightInPx);
			if(ScaleAndCropConsts.resizeConsts.containsKey(p)) return p;
		}
		
		// Fall back to a default size
		p = new Point(480, 800);
		// 480x800 is itself a key, so every value returned has an entry in resizeConsts.
		return p;
	}
}
