/*
 * Runs in the background to rebuild the app's private image cache: it deletes every file there,
 * then reads each listed asset, scales and crops it for the current screen, and writes it under
 * the same name. Progress, completion and errors reach the context only if it implements
 * ScaleAndCropTaskInterface. run catches exceptions itself and reports them as a false result.
 */
package pl.oblevia.fluffyball.scaleandcrop;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import com.github.ignition.core.tasks.IgnitedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class ScaleAndCropTask extends IgnitedAsyncTask<Context, Void, Integer, Boolean> {
	Context context;
	@Override
	protected Boolean run(Void... params) throws Exception {
		try {
			// Must be set before the helpers run, since they all read this field.
			this.context = getContext();
			this.prepareImagesCache();
			return true;
		} catch (Exception e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	protected void onCompleted(Context context, Boolean result) {
		if (context instanceof ScaleAndCropTaskInterface) {
			((ScaleAndCropTaskInterface) context).scaleAndCropFinished(result);
		}
	}

	@Override
	protected void onError(Context context, Exception e) {
		e.printStackTrace();

		if (context instanceof ScaleAndCropTaskInterface) {
			((ScaleAndCropTaskInterface) context).scaleAndCropError(e.getMessage());
		}
	}

	@Override
	protected void onProgress(Context context, Integer... progress) {
		super.onProgress(context, progress);

		if (context instanceof ScaleAndCropTaskInterface) {
			((ScaleAndCropTaskInterface) context).scaleAndCropProgress(progress[0]);
		}
	}
	
	private void prepareFrames() throws IOException {
		Point resPoint = ScaleAndCropConsts.getResSizePoint(context);
		ScaleAndCropParams scaleAndCropParams = ScaleAndCropConsts.resizeConsts.get(resPoint);
		
		InputStream is;
		String frame;
		Bitmap bitmap;
		Bitmap resized;
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		FileOutputStream fos;
		ScaleAndCropParams scaleAndCropParamsNew;
		int percent;
		for(int i = 0; i < ScaleAndCropConsts.filesToScaleAndCrop.size(); i++) {
			frame = ScaleAndCropConsts.filesToScaleAndCrop.get(i);
			is = context.getAssets().open(frame);
			bitmap = BitmapFactory.decodeStream(is, null, bounds);
			is.close();
			
			// A fresh copy per image, because the branch below changes it.
			scaleAndCropParamsNew = new ScaleAndCropParams(scaleAndCropParams);
			// Smaller art gets no cuts and is shrunk by its width ratio; e.g. a 400-wide image on
			// a 600x1024 screen gives 672*0.5=336 by 1075*0.5=537.5.
			if(bitmap.getWidth() < ScaleAndCropConsts.sourceSizePoint.x
					&& bitmap.getHeight() < ScaleAndCropConsts.sourceSizePoint.y) {
				scaleAndCropParamsNew.zeroCuts();
				scaleAndCropParamsNew.scaleX *= ((float) bitmap.getWidth() / ScaleAndCropConsts.sourceSizePoint.x);
				scaleAndCropParamsNew.scaleY *= ((float) bitmap.getWidth() / ScaleAndCropConsts.sourceSizePoint.x);
			}
			
			resized = ScaleAndCropImage.getInstance().scaleAndCrop(bitmap, scaleAndCropParamsNew);
			
			// Same name as the asset, overwriting it in private storage.
			fos = context.openFileOutput(frame, Context.MODE_PRIVATE);
			
			if(this.getFileExt(frame).equalsIgnoreCase("jpg")) {
				resized.compress(Bitmap.CompressFormat.JPEG, 90, fos);
			} else {
				resized.compress(Bitmap.CompressFormat.PNG, 90, fos);
			}
			fos.close();
			
			// Update progress
			percent = (i + 1) * 100 / ScaleAndCropConsts.filesToScaleAndCrop.size();
			// The percent from the line above rounds down: after the first of 111 files it is
			// 100/111 = 0, after the last it is 100.
			publishProgress(percent);
		}
	}
	
	private void prepareImagesCache() throws IOException {
		// Clearing first drops files from an earlier run before new ones are written.
		this.removeAllFiles();

		this.prepareFrames();
	}
	
	private void removeAllFiles() {
		File dir = context.getFilesDir();
		String[] files = context.fileList();
		File f;
		for(int i = 0; i < files.length; i++) {
			String filename = files[i];
			f = new File(dir, filename);
			if(f.exists()) {
				f.delete();
			}
		}
	}
	
	public String getFileExt(String FileName) {
		// Text after the last dot; a name with no dot is returned whole, since lastIndexOf gives
		// -1.
		return FileName.substring(FileName.lastIndexOf(".") + 1, FileName.length());
	}
}
