/*
 * Draws a frame-by-frame picture animation as a live wallpaper, with an optional overlay image and
 * a sound for each reaction to a touch or a shake. On first run the engine starts a
 * ScaleAndCropTask and draws its progress. The task reports back to the service, which stores a
 * preference flag and turns drawing on. From then on drawRunner drives a loop: draw() locks the
 * canvas, drawPattern() advances currentAnimation, currentFrame and currentRepeat and paints the
 * bitmaps loaded last, and prepareBitmap() loads the next frame. Taps, moves and shakes start a
 * new animation only from the resting animation, 0 for type1 and 8 otherwise, and sound completion
 * returns to it.
 */
package pl.oblevia.fluffyball.free;

import android.app.Service;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import pl.oblevia.fluffyball.scaleandcrop.ScaleAndCropTask;
import pl.oblevia.fluffyball.scaleandcrop.ScaleAndCropTaskInterface;

/**
 * Owns the engines and receives the task's callbacks, which reach whichever engine _engine holds.
 */
public class FluffyBallWallpaperService extends WallpaperService implements ScaleAndCropTaskInterface
{
	/**
	 * Holds the engine created or shown last; every ScaleAndCropTask callback draws through it.
	 */
	private FluffyBallEngine _engine;
	
	/**
	 * Each new engine becomes _engine at once, so a task started in its onCreate() reports to it.
	 */
	@Override
	public Engine onCreateEngine()
	{
		_engine = new FluffyBallEngine();
		return _engine;
	}
	
	private class FluffyBallEngine extends Engine implements
		SensorEventListener,
	    GestureDetector.OnGestureListener,
	    MediaPlayer.OnCompletionListener,
	    MediaPlayer.OnPreparedListener,
	    MediaPlayer.OnErrorListener
	{
		private SensorManager sensorManager;
	    /**
	     * Time of the last shake that was acted on; shakes within 200 ms of it are dropped.
	     */
	    private long lastUpdate;
	    /**
	     * Bound to the thread that builds the engine; it runs the draw loop and the progress
	     * screen.
	     */
	    private final Handler handler = new Handler();
	    /**
	     * One tick of the draw loop. draw() reposts it, so at most one tick is pending, and any
	     * exception from a frame is printed rather than leaving run().
	     */
	    private final Runnable drawRunner = new Runnable()
		{
			@Override
			public void run()
			{
				try
				{
					if(filesOnDevice)
					{
						draw();
					}
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
			}
		};
		/**
		 * Draws the pending screen at 0 %, posted once when the first-run task starts.
		 */
		private final Runnable drawStartDownloadRunner = new Runnable()
		{
			@Override
			public void run()
			{
				try{
				drawProgress(getString(R.string.app_files_scaleandcrop_pending),0);
				}catch(Exception e)
				{
					e.printStackTrace();
					
				}

			}
		};
		private boolean visible = true;
		/**
		 * Tap zones set in onSurfaceChanged(); rAnim1 takes double taps and strokes, rAnim2 only
		 * double taps.
		 */
		private Rect rAnim1;
		private Rect rAnim2;
		/**
		 * The single sound player; createPlayer() releases the old one before making a new one.
		 */
		private MediaPlayer mp;
		private GestureDetector gestureDetector;
		private int screenWidth, screenHeight;
		public ScaleAndCropTask scaleAndCropTask;
		/**
		 * Stays false until the frame files exist; while it is false, draw() and double taps do
		 * nothing.
		 */
		private Boolean filesOnDevice = false;
		/**
		 * Sound number mapped to the time it was last picked, so randomFile() can avoid repeats;
		 * selectedAnimations does the same for randomAnimation().
		 */
		private HashMap<Integer, Long> selections;	
		private HashMap<Integer, Long> selectedAnimations;	
		/**
		 * Indexes into the Consts tables: which animation, which frame of it, and how many extra
		 * passes it has made.
		 */
		private int currentFrame = 0;
		private int currentAnimation = 0;
		private int currentRepeat = 0;
		private Bitmap animationBitmap = null;
		private Bitmap headdressBitmap = null;
		private Paint paint = null;
		
		/**
		 * The volume preference divided by 100; the default 50 gives 0.5.
		 */
		private float volume = 0.5f;
		private String type = "type1";
		private String headdress = "none";
		Boolean isFirstRun = true;
		
	    /**
	     * Reads the preferences so the first frames use the chosen type and overlay;
	     * onVisibilityChanged() reads them again each time the wallpaper is shown.
	     */
	    public FluffyBallEngine()
	    {
	        super();
	        selections = new HashMap<Integer, Long>(42);
	        selectedAnimations = new HashMap<Integer, Long>(42);
	        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(FluffyBallWallpaperService.this);
			 volume = 0.01f * preferences.getInt("volume", 50);	
			 type = preferences.getString("prefColor", "type1");	
			 headdress = preferences.getString("prefHeaddress", "none");	
			
			 currentAnimation = type.equalsIgnoreCase("type1") ? 0 : 8;
			 currentFrame = 0;
			 currentRepeat = 0;
		     Log.e("dfdfd", type +" <> "+headdress +" <> "+volume +"{}"+currentAnimation);
			 paint = new Paint();
		     paint.setAntiAlias(true);
		     paint.setColor(Color.argb(128, 128, 255, 255));
		     paint.setStyle(Paint.Style.STROKE);
		     paint.setStrokeJoin(Paint.Join.ROUND);
		     paint.setStrokeWidth(10f);
	    
	    }

		@Override
		public void onCreate(SurfaceHolder surfaceHolder)
		{
			super.onCreate(surfaceHolder);
			try {
				// The flag defaults to true and only scaleAndCropFinished() stores false after a
				// success, so a failed or cancelled run starts the task again with the next
				// engine.
				isFirstRun = PreferenceManager
						.getDefaultSharedPreferences(
								getApplicationContext()).getBoolean(
								"FIRSTRUN_V1_9_0", true) 
						;
				
				if (isFirstRun) {
					scaleAndCropTask = new ScaleAndCropTask();
					scaleAndCropTask.connect(FluffyBallWallpaperService.this);
					scaleAndCropTask
							.execute();
					handler.post(drawStartDownloadRunner);
					
				} else {
					// The files already exist, so frame 0 is loaded now and the first tick has a
					// bitmap to draw.
					filesOnDevice = true;
					prepareBitmap();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			
			sensorManager = (SensorManager) getSystemService(Service.SENSOR_SERVICE);
	    	sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);
	    	
	    	gestureDetector = new GestureDetector(new GestureDetector.SimpleOnGestureListener()
	    	{
	    		@Override
	    		public boolean onDoubleTap(MotionEvent e)
	    		{
	    			// Double taps made before the files exist are ignored; the checks in
	    			// proccessDoubleTap() need ACTION_DOWN.
	    			if(filesOnDevice)
	    			{
		    			int eventaction = e.getAction(); 
		    			
			    		int X = (int)e.getX(); 
			    	    int Y = (int)e.getY(); 
			    	    proccessDoubleTap(X, Y, eventaction);
	    			}
	    	        return false;
	    	    }

				@Override
				public boolean onSingleTapConfirmed(MotionEvent e)
				{
					return super.onSingleTapConfirmed(e);
				}
	    	});
		}
		

		@Override
		public void onDestroy() {
			// The task is cancelled only while it is still running; then the player is released.
			if(scaleAndCropTask != null && !scaleAndCropTask.isCancelled() && scaleAndCropTask.isRunning()){
				scaleAndCropTask.cancel(true);
			}
			if(mp != null)
				mp.release();
			super.onDestroy();
		}
		
		/**
		 * Loads the current animation's current frame from the app's private files into
		 * animationBitmap, and "<headdress>.png" into headdressBitmap. The overlay is cleared when
		 * headdress is "none" and for the shake animations 7 and 15. Returns the milliseconds
		 * spent, which draw() subtracts from the frame time. If a file throws, the exception is
		 * printed and each field keeps what it held before.
		 */
		private long prepareBitmap() throws IOException
		{
			long milisStart = Calendar.getInstance().getTimeInMillis();
			// Runs on every frame, so a volume read from the preferences reaches a sound that is
			// already playing.
			if(mp !=null)
				mp.setVolume(volume, volume);
			String filePath = "";
	    	
	    	 
	    	 InputStream stream = null;

	         try
	         {
	        	 filePath = String.format(Locale.getDefault(),"%d.jpg", Consts.frames[currentAnimation][currentFrame]);
	             if (filePath == null || filePath.length() == 0)
	                 return 0;
	             
	             stream = FluffyBallWallpaperService.this.openFileInput(filePath);
	             animationBitmap = BitmapFactory.decodeStream(stream);
	             if(!headdress.equalsIgnoreCase("none") && currentAnimation !=7 && currentAnimation !=15)
	             {
	            	 filePath =  String.format(Locale.getDefault(),"%s.png",headdress);
	            	 
		             if (filePath != null && filePath.length() != 0)
		             {
		            	 // The frame's stream is closed before the variable is reused; the finally
		            	 // block closes only the overlay's.
		            	 stream.close();
		            	 stream = FluffyBallWallpaperService.this.openFileInput(filePath);
		            	 headdressBitmap = BitmapFactory.decodeStream(stream);
		             }
	             }
	             else
	             {
	            	 headdressBitmap = null;
	             }
	         }
	         catch (Exception e)
	         {
	             e.printStackTrace();
	         }
	         finally
	         {
	        	 if(stream!=null)
	        	 {
	        		 try
		 			{
		        			
		        		 stream.close();
		    		}
		    		catch (IOException e)
		    		{
		    			e.printStackTrace();
		    		}
	        
	        	 }
	         }

	         return Calendar.getInstance().getTimeInMillis() - milisStart;
		}

		/**
		 * The listener is removed on every call, so a visible engine is registered once and a
		 * hidden one not at all.
		 */
		@Override
		public void onVisibilityChanged(boolean visible)
		{
			
			try
			{
				this.visible = visible;
				sensorManager = (SensorManager) getSystemService(Service.SENSOR_SERVICE);
		    	sensorManager.unregisterListener(this);
		    	
				if (visible)
				{
				    // The engine now on screen takes over the task's callbacks.
				    _engine = this;
				    handler.post(drawRunner);
				    sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_NORMAL);

					// Settings may have changed while hidden, so they are read again and the
					// animation restarts from the resting animation of the chosen type, with all
					// counters at zero.
					SharedPreferences preferences = PreferenceManager
							.getDefaultSharedPreferences(FluffyBallWallpaperService.this);
					volume = 0.01f * preferences.getInt(
							"volume",
							50);
					type = preferences.getString(
							"prefColor",
							"type1");
					headdress = preferences.getString(
							"prefHeaddress",
							"none");
					if (this.mp != null)
						mp.setVolume(volume, volume);
	
					currentAnimation = type
							.equalsIgnoreCase("type1") ? 0
							: 8;
					currentFrame = 0;
					currentRepeat = 0;
					Log.e("dfdfd", type + " <> " + headdress + " <> " + volume
							+ "{} " + currentAnimation);
				}
				else
				{
				    // While hidden, the loop and the sound stop until the engine is shown again.
				    handler.removeCallbacks(drawRunner);
					if(mp!=null && mp.isPlaying())
					{
						mp.stop();
					}
				}
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		}

		@Override
		public void onSurfaceDestroyed(SurfaceHolder holder)
		{
			super.onSurfaceDestroyed(holder);
		    // draw() stops reposting and drawProgress() draws nothing until onVisibilityChanged()
		    // shows the engine again.
		    this.visible = false;
		    handler.removeCallbacks(drawRunner);
			
		}

		@Override
		public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height)
		{
			screenWidth = width;
			screenHeight = height;
			// Both zones span nearly the full width, rAnim1 from 25.4 % to 50.2 % of the height
			// and rAnim2 from 51.7 % to 74.6 %. On 1080 x 1920 they are (1, 487, 1046, 963) and
			// (1, 992, 1046, 1432), with a gap between them.
			rAnim1 = new Rect((int)(0.001*width), (int)(0.254*height) , (int)(0.969*width),(int)(0.502*height));
			rAnim2 = new Rect((int)(0.001*width),(int)( 0.517*height), (int)(0.969*width), (int)(0.746*height));
			
			super.onSurfaceChanged(holder, format, width, height);
		}
		
		/**
		 * Removes any queued tick so the repost at the end is the only one pending, draws, then
		 * waits for the frame time less the load time. With 80 ms per frame and 30 ms spent
		 * loading, the next tick comes 50 ms later; after a 100 ms load it comes at once.
		 */
		private void draw()
		{
			if(this.filesOnDevice)
			{
				SurfaceHolder holder = this.getSurfaceHolder();
				Canvas canvas = null;
			    this.handler.removeCallbacks(this.drawRunner);
			    long prepareTime = 0;
			    int frameTime = 0;
			    try
			    {
			        canvas = holder.lockCanvas();
			        // Read before drawPattern() advances the counters, so it is the time of the
			        // frame drawn now.
			        frameTime = Consts.frameAnimationTimes[currentAnimation][currentFrame] ;
			        prepareTime = drawPattern(canvas);
			    }
			    finally
			    {
			        // Unlocking in finally keeps the surface from staying locked if drawing
			        // throws.
			        if (canvas != null)
			            holder.unlockCanvasAndPost(canvas);
				}
			    if (this.visible)
			        this.handler.postDelayed(this.drawRunner, prepareTime > frameTime ? 0 : frameTime-prepareTime );
				}
			
		}
		
		/**
		 * Clears the surface and draws percent in 100 px text with its top at a quarter of the
		 * height, and info in 20 px text with its bottom at half the height. Does nothing while
		 * hidden or without a holder, and cancels any queued draw tick.
		 */
		private void drawProgress(Object info,Integer percent)
		{
			if (this.visible)
			{
				SurfaceHolder holder = this.getSurfaceHolder();
				if (holder != null)
				{
					Canvas canvas = null;
				    this.handler.removeCallbacks(this.drawRunner);
				    
				    try
				    {
				        canvas = holder.lockCanvas();
	
				        paint.setStyle(Paint.Style.FILL);
					    paint.setAntiAlias(true);
						canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

						String infoMessage = info.toString();
						
						
						paint.setTextSize(100f);
						drawHvAlignedText(canvas, screenWidth/2, screenHeight/4, percent+ "%", paint, Paint.Align.CENTER, TextVertAlign.Top);
						paint.setTextSize(20f);
						drawHvAlignedText(canvas, screenWidth/2, screenHeight/2, infoMessage, paint, Paint.Align.CENTER, TextVertAlign.Bottom);
				        }
				    finally
				    {
				        if (canvas != null)
				            holder.unlockCanvasAndPost(canvas);
					}
				    
					}
				}
			
		}
		
		/**
		 * Advances the counters, draws the bitmaps that the previous tick loaded, then loads those
		 * for the new state, so each tick shows what the tick before prepared. Returns
		 * prepareBitmap()'s time.
		 */
		private long drawPattern(Canvas canvas)
		{
			Bitmap bitmap = this.animationBitmap;
			
			int framesLimit = Consts.frames[currentAnimation].length-1; 
			Log.e("Anim-frame-repeat: ",currentAnimation+"-"+currentFrame+"-"+ currentRepeat + "   " + Consts.frames[currentAnimation][currentFrame]);
			// The frame wraps after the last one; with four frames it runs 0, 1, 2, 3, 0.
			if(currentFrame < framesLimit)
			{
				currentFrame++;
			}
			else
			{
				currentFrame = 0;
			}
			if(currentFrame == 0)
			{
				// Each wrap counts one more pass until the count reaches Consts.repeats; the wrap
				// after that goes back to rest. With repeats 2 the animation runs three times:
				// wraps take the count from 0 to 1, then from 1 to 2, then return to rest. A
				// negative value loops until something else changes the animation.
				if(currentRepeat < Consts.repeats[currentAnimation] || Consts.repeats[currentAnimation] < 0)
				{
					// A looping animation counts no runs, so the animation that takes over from it
					// gets all of its own.
					currentRepeat = Consts.repeats[currentAnimation] < 0 ? 0 : currentRepeat + 1;
				}
				else
				{
					currentAnimation = type.equalsIgnoreCase("type1") ? 0 :8;
					currentRepeat = 0;
				}
			}
			
			// Both bitmaps are stretched over the whole surface, with the overlay on top.
			Rect dst = new Rect(0, 0, screenWidth, screenHeight); 

	        if (bitmap != null)
	        	canvas.drawBitmap(bitmap, null, dst, null);
	        if (headdressBitmap != null )
	        	canvas.drawBitmap(headdressBitmap, null, dst, null);
	        long milisDiff =0;
			try
			{
				milisDiff = prepareBitmap();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
	        return milisDiff;
		}
		
		

		@Override
		public void onSensorChanged(SensorEvent event)
		{
			if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
		    {
				detectShake(event);
		    }
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy)
		{
			
		}
		
		/**
		 * Squared acceleration divided by g squared is about 1 at rest; 3 or more means at least
		 * about 1.73 g. From rest 0 with type1 a shake starts animation 7, and from rest 8 with
		 * type2 it starts 15; in any other case it does nothing. The loop is not restarted, so the
		 * next tick picks up the change.
		 */
		private void detectShake(SensorEvent event)
		{
			float[] values = event.values;
			float x = values[0];
			float y = values[1];
			float z = values[2];
            float accelerationSquared = (x * x + y * y + z * z)
                            / (SensorManager.GRAVITY_EARTH * SensorManager.GRAVITY_EARTH);
            long actualTime = System.currentTimeMillis();
            if (accelerationSquared >= 3)
            {
            	if (actualTime - lastUpdate < 200)
            	{                   
            		return;            
            	} 
            	lastUpdate = actualTime;  
            	
            	if(currentAnimation == 0 && type.equalsIgnoreCase("type1"))
            	{
            		currentFrame = 0;
            		currentAnimation = 7;
            		createPlayer("dzwiek16.mp3",0);
            	}
            	if(currentAnimation == 8 && type.equalsIgnoreCase("type2"))
            	{
            		currentFrame = 0;
            		currentAnimation = 15;
            		createPlayer("dzwiek16.mp3",0);
            	}
            }
		}
		
		/**
		 * Strokes count only when headdress is "none": a move may start stroke animation 16 or 17,
		 * and lifting the finger while its sound plays ends it. All other events go to
		 * gestureDetector, which needs the downs and ups to find double taps.
		 */
		@Override
		public void onTouchEvent(MotionEvent event)
		{
			if(headdress.equalsIgnoreCase("none") && event.getAction() == MotionEvent.ACTION_MOVE)
			{
		        int X = (int)event.getX(); 
		        int Y = (int)event.getY(); 
			    proccessMove(X, Y, MotionEvent.ACTION_MOVE);
			}
			else if(headdress.equalsIgnoreCase("none") && event.getAction() == MotionEvent.ACTION_UP )
			{
				// A lift ends the stroke only while its sound still plays; once the sound ends,
				// onCompletion() has already returned to rest.
				if(mp !=null && mp.isPlaying() && (currentAnimation == 16 || currentAnimation ==17))
				{
					mp.stop();
					currentAnimation = type.equalsIgnoreCase("type1") ? 0 :8;
					currentFrame = 0;
					currentRepeat = 0;
				}
				else
				{
					gestureDetector.onTouchEvent(event);
				}
			}
			else
			{
				gestureDetector.onTouchEvent(event);
			}
		}

		/**
		 * These listener methods do nothing; gestureDetector uses the anonymous listener built in
		 * onCreate().
		 */
		@Override
		public boolean onDown(MotionEvent e)
		{
			return false;
		}

		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
		{
			return false;
		}

		@Override
		public void onLongPress(MotionEvent e)
		{
			
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
		{
			return false;
		}

		@Override
		public void onShowPress(MotionEvent e)
		{
			
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e)
		{
			return false;
		}
		
		/**
		 * The blocks run in order. Each one moves currentAnimation off 0 or 8, and the two
		 * rectangles do not overlap, so one tap starts at most one animation.
		 */
		private void proccessDoubleTap(int x, int y, int eventaction)
		{
			int nrAnimation;
			String str = "";
			// From rest 0, rAnim1 picks one of animations 1 to 5, not repeated within 20 s, with
			// the sound of the same number.
			if(rAnim1.contains(x,y) && this.currentAnimation==0 && eventaction == MotionEvent.ACTION_DOWN)
			{
				nrAnimation = randomAnimation(1,5,true,20000);
				
				switch(nrAnimation)
				{
					case 1:
					{
						str= "dzwiek1.mp3";
						break;
					}
					case 2:
					{
						str= "dzwiek2.mp3";
						break;
					}
					case 3:
					{
						str= "dzwiek3.mp3";
						break;
					}
					case 4:
					{
						str= "dzwiek4.mp3";
						break;
					}
					case 5:
					{
						str= "dzwiek5.mp3";
						break;
					}
				}
				// prepareBitmap() loads frame 0 of the new animation now and the loop restarts at
				// once, so the next tick shows it without waiting out the old frame's delay.
				createPlayer(str,0);
				currentAnimation = nrAnimation;
				currentFrame = 0;
			    handler.removeCallbacks(drawRunner);
			    try
				{
					prepareBitmap();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			    handler.post(drawRunner);
			}
			// The same for rest 8: animations 9 to 13 with sounds 1 to 5 in the same order.
			if(rAnim1.contains(x,y) && this.currentAnimation==8 && eventaction == MotionEvent.ACTION_DOWN)
			{
				nrAnimation = randomAnimation(9,13,true,20000);
				
				switch(nrAnimation)
				{
					case 9:
					{
						str= "dzwiek1.mp3";
						break;
					}
					case 10:
					{
						str= "dzwiek2.mp3";
						break;
					}
					case 11:
					{
						str= "dzwiek3.mp3";
						break;
					}
					case 12:
					{
						str= "dzwiek4.mp3";
						break;
					}
					case 13:
					{
						str= "dzwiek5.mp3";
						break;
					}
				}
				createPlayer(str,0);
				currentAnimation = nrAnimation;
				currentFrame = 0;
			    handler.removeCallbacks(drawRunner);  
			    try
				{
					prepareBitmap();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			    handler.post(drawRunner);
			}
			// rAnim2 always plays animation 6 (14 from rest 8), with a random sound from 6 to 15
			// (19 to 28 from rest 8), not repeated within 30 s.
			if(rAnim2.contains(x,y) && this.currentAnimation==0 && eventaction == MotionEvent.ACTION_DOWN)
			{
				
				str = randomFile(6,15,true,30000);
				
				
				createPlayer(str,0);
				currentAnimation = 6;
				currentFrame = 0;
			    handler.removeCallbacks(drawRunner);
			    try
				{
					prepareBitmap();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			    handler.post(drawRunner);
			    
			}
			if(rAnim2.contains(x,y) && this.currentAnimation==8 && eventaction == MotionEvent.ACTION_DOWN)
			{
				
				str = randomFile(19,28,true,30000);
				
				
				createPlayer(str,0);
				currentAnimation = 14;
				currentFrame = 0;
			    handler.removeCallbacks(drawRunner);
			    try
				{
					prepareBitmap();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			    handler.post(drawRunner);
			    
			}
		}
		
		/**
		 * A move inside rAnim1 at rest starts stroke animation 16 (17 from rest 8) with its sound.
		 * Later moves find the animation off rest and do nothing, so one stroke starts it once.
		 */
		private void proccessMove(int x, int y, int eventaction)
		{
			if(rAnim1.contains(x,y) && this.currentAnimation==0 && MotionEvent.ACTION_MOVE == eventaction)
			{
				createPlayer("dzwiek17.mp3",0);
				currentAnimation = 16;
				currentFrame = 0;
			    handler.removeCallbacks(drawRunner);
			    try
				{
					prepareBitmap();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			    handler.post(drawRunner);	
			}
			if(rAnim1.contains(x,y) && this.currentAnimation==8 && MotionEvent.ACTION_MOVE == eventaction)
			{
				createPlayer("dzwiek18.mp3",0);
				currentAnimation = 17;
				currentFrame = 0;
			    handler.removeCallbacks(drawRunner);
			    try
				{
					prepareBitmap();
				}
				catch (IOException e)
				{
					e.printStackTrace();
				}
			    handler.post(drawRunner);	
			}
		}

		/**
		 * The old player is released before a new one is made, so only one sound plays at a time.
		 * prepareAsync() runs after startDelayMillis on a Handler of the calling thread, then
		 * onPrepared() starts playback. If the asset can't be opened, the exception is printed and
		 * mp is left unprepared and silent.
		 */
		public void createPlayer(String filename, int startDelayMillis)
		{
			try
			{
				if(mp != null)
					mp.release();
				mp = null;
				mp = new MediaPlayer();
				mp.setOnPreparedListener(this);
				mp.setOnCompletionListener(this);
				mp.setOnErrorListener(this);
				AssetFileDescriptor afd = FluffyBallWallpaperService.this.getApplicationContext().getAssets().openFd(filename);
				
				if (mp != null && afd !=null)
				{
					mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
					afd.close();
					mp.setVolume(volume, volume);
					Log.e("Prepare", "prepare");
					new Handler().postDelayed(new Runnable()
					{
						@Override
						public void run()
						{
							mp.prepareAsync();
						}
					}, startDelayMillis);
					
				}
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}

		}
		
		
		/**
		 * Returns "dzwiek<n>.mp3" with n uniform in minNumber..maxNumber. With checkRepeat,
		 * numbers picked less than diffTime ms ago are skipped. If every number in the range is
		 * that recent, their entries are cleared first, so the loop always has one left to pick.
		 * The time of each pick is stored in selections.
		 */
		private String randomFile(int minNumber, int maxNumber, boolean checkRepeat , int diffTime)
		{	
			String ext = ".mp3";
			String prefix = "dzwiek";
			String result = "";
			int selectedSound;
			int k =0;
			if(checkRepeat)
			{
				long currentTimestamp = (new Date()).getTime();
				boolean isPossibleRandom = false;
				for(k =  minNumber;k<=maxNumber;k++)
				{
					Long timestamp = selections.get(k);
					if(timestamp == null || timestamp + diffTime <currentTimestamp )
					{
						isPossibleRandom = true;
						break;
					}
				}
				if(!isPossibleRandom)
				{
					for(k =  minNumber;k<=maxNumber;k++)
					{
						selections.remove(k);
					}
				}
				do
				{
					// random() lies in [0, 1), so the value falls in [min, max + 1) before
					// flooring; for 6..15, 0.97 gives 15.7 and so 15.
					selectedSound = (int)Math.floor(Math.random()*((maxNumber-minNumber)+1) + minNumber);
					
				}while (selections.containsKey(selectedSound) && selections.get(selectedSound) + diffTime >= currentTimestamp  );
				
				selections.put(selectedSound, currentTimestamp);	
				
				result = prefix+selectedSound+ext;
			}
			else
			{
				selectedSound = (int)Math.floor(Math.random()*((maxNumber-minNumber)+1) + minNumber);	
				result = prefix +selectedSound+ext;
			}
						
			return result;
		}
		
		/**
		 * Uses randomFile()'s picking rule but returns the number and records it in
		 * selectedAnimations. For 1..5 with all five picked in the last 20 s, the five entries are
		 * cleared and any of them may be picked.
		 */
		private int randomAnimation(int minNumber, int maxNumber, boolean checkRepeat , int diffTime)
		{	
			int selectedAnimation = 0;
			int k =0;
			if(checkRepeat)
			{
				long currentTimestamp = (new Date()).getTime();
				boolean isPossibleRandom = false;
				for(k =  minNumber;k<=maxNumber;k++)
				{
					Long timestamp = selectedAnimations.get(k);
					if(timestamp == null || timestamp + diffTime <currentTimestamp )
					{
						isPossibleRandom = true;
						break;
					}
				}
				if(!isPossibleRandom)
				{
					for(k =  minNumber;k<=maxNumber;k++)
					{
						selectedAnimations.remove(k);
					}
				}
				do
				{
					selectedAnimation = (int)Math.floor(Math.random()*((maxNumber-minNumber)+1) + minNumber);
					
				}while (selectedAnimations.containsKey(selectedAnimation) && selectedAnimations.get(selectedAnimation) + diffTime >= currentTimestamp  );
				
				selectedAnimations.put(selectedAnimation, currentTimestamp);	
				
			}
			else
			{
				selectedAnimation = (int)Math.floor(Math.random()*((maxNumber-minNumber)+1) + minNumber);	
			}
						
			return selectedAnimation;
		}

		@Override
		public void onPrepared(MediaPlayer mp)
		{
			//play sound
			mp.start();
		}

		/**
		 * When a sound ends, the animation returns to rest with all counters at zero, and the loop
		 * picks this up on its next tick.
		 */
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			currentAnimation = type.equalsIgnoreCase("type1") ? 0 :8;
			currentFrame = 0;
			currentRepeat = 0;
		}

		/**
		 * Returning false makes MediaPlayer go on to call onCompletion(), which returns the
		 * animation to rest.
		 */
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra)
		{
			Log.e("error", "Error");
			return false;
		}
	}

	/**
	 * Vertical text alignment used in drawHvAlignedText.
	 */
	public enum TextVertAlign {
	  /** The text's top pixel is at the set height. */
	  Top,
	  /** The text's center pixel is at the set height. */
	  Middle,
	  /** The text's baseline is at the set height. */
	  Baseline,
	  /** The text's bottom pixel is at the set height. */
	  Bottom
	}
	
	/**
	 * Text bounds are measured from the baseline, with top negative above it, and v is moved so
	 * the chosen edge lands at v. With top -72 and bottom 5 at v 480, Top puts the baseline at
	 * 552, Bottom at 475, and Middle at 480 + 72 - 38 = 514. Sets the alignment on the paint it is
	 * given.
	 */
	private static void drawHvAlignedText(Canvas c, float h, float v, String text, Paint p,
		    Paint.Align horizAlign, TextVertAlign vertAlign) {
		  p.setTextAlign(horizAlign);
		  Rect r = new Rect();
		  p.getTextBounds(text, 0, text.length(), r);
		  switch (vertAlign) {
		    case Top:
		      v-=r.top;
		      break;
		    case Middle:
		    	v-=r.top + r.height() / 2;
		      break;
		    case Baseline:
		      break;
		    default: //Bottom
		    	v-=r.height()+r.top   ;
		      break;
		  }
		  c.drawText(text, h, v, p);
		}

	@Override
	public void onCreate()
	{
		super.onCreate();
	}

	@Override
	public void scaleAndCropFinished(Boolean result)
	{
		// Order matters. Show 100 %, load the first frame, store the flag so later engines skip
		// the task, then set filesOnDevice and restart drawing through onVisibilityChanged() if
		// the engine is shown.
		if(result){
			_engine.drawProgress(getString(R.string.app_files_scaleandcrop_finished),100);
			
			try{
				_engine.prepareBitmap();
			}catch(IOException e) {
				e.printStackTrace();
			}
			
			SharedPreferences preferences = PreferenceManager
					.getDefaultSharedPreferences(getApplicationContext());
			
			SharedPreferences.Editor editor = preferences.edit();
 
			editor.putBoolean("FIRSTRUN_V1_9_0", false);
			editor.commit();
			
			_engine.scaleAndCropTask=null;
			_engine.filesOnDevice = true;
		    _engine.onVisibilityChanged(_engine.visible);
		}else{
			// On failure the flag stays true, so the task runs again when an engine is next
			// created.
			_engine.drawProgress(getString(R.string.app_files_scaleandcrop_problem),999);
			Toast.makeText(getApplicationContext(), getString(R.string.app_files_scaleandcrop_problem), Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Only shows the message; drawing and the stored flag are left as they are.
	 */
	@Override
	public void scaleAndCropError(String message)
	{
		Toast.makeText(getApplicationContext(), message, Toast.LENGTH_LONG).show();
	}

	@Override
	public void scaleAndCropProgress(Integer integer)
	{
		// Redraws the pending screen with the task's percent.
		_engine.drawProgress(getString(R.string.app_files_scaleandcrop_pending),integer);
	}
}
