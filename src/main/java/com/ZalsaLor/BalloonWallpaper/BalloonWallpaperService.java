/*
 * Runs a live wallpaper that draws a chosen background image with a parallax shift and a stream of
 * balloon bitmaps rising over it. The service creates a new engine each time it is asked for one.
 * The engine loads the background named in shared preferences, reloads it when that preference
 * changes, and drives its own animation by posting drawFrame to a Handler every 40 ms while
 * visible. Each frame draws the background shifted by the home-screen offsets, then advances and
 * draws every balloon. At start one balloon is added per frame, and a balloon that floats far
 * enough above the top is refilled with a new image, size, start point and speeds.
 */
package com.ZalsaLor.BalloonWallpaper;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DrawFilter;
import android.graphics.Paint;
import android.graphics.PaintFlagsDrawFilter;
import android.os.Handler;
import android.os.SystemClock;
import android.service.wallpaper.WallpaperService;
import android.view.MotionEvent;
import android.view.SurfaceHolder;

import java.util.Random;
import java.util.Vector;

public class BalloonWallpaperService extends WallpaperService {

    /**
     * Handler bound to the thread that creates the service; drawFrame runs on it both from engine
     * callbacks and through the posted run_draw_bubbles.
     */
    private final Handler mHandler = new Handler();
    
    /**
     * Name of the preferences file the engine reads and listens on; the settings activity writes
     * to the same name, so its choices reach the engine.
     */
    public static final String SHARED_PREFS_NAME="balloon_wallpaper_settings";
    
    
    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public Engine onCreateEngine() {
        return new BubblesEngine();
    }
    
    /**
     * State of one balloon, changed in place by DrawBubbles each frame and reset by FillInfo, so
     * an object is reused rather than replaced; times are in the 10 ms units that DrawBubbles
     * derives.
     */
    private class Bubbles
    {
    	public  float current_time;    			
    	public  float position_x;				 
    	public  float position_y;    			
    	public  float speed_move;			
    	public  float speed_rotate;    		
    	public  float rotate;    
    	/**
    	 * Delay in 10 ms units before the balloon starts moving; current_time is held at this
    	 * value once it gets there.
    	 */
    	public  float timeout;				
    	public  float scale_x;				
    	public  float scale_y;    		
    	public  boolean is_clear;
    	    	
    	public Bitmap bubble_bitmap; 	
    }

    private class BubblesEngine extends Engine implements SharedPreferences.OnSharedPreferenceChangeListener {
    	
    	/**
    	 * Size the list grows toward during startup, one balloon per frame.
    	 */
    	private final int bubbles_count=100; 	
    	/**
    	 * Highest image index; FillInfo cycles bubble_index from 0 up to this value.
    	 */
    	private final int image_bubble_counts=10; 	 
    	/**
    	 * Floor for the halving target size; below it FillInfo resets the target to the bitmap's
    	 * own size.
    	 */
    	private final int scale_value_min=16; 							
    	
        private DrawFilter filter;
        
        private Vector<Bubbles> bubbles; 
         
        /**
         * Posted by drawFrame; each run draws a frame, which posts this runnable again, forming
         * the animation loop.
         */
        private final Runnable run_draw_bubbles = new Runnable() {
            public void run() {
                drawFrame();
            }
        };
        private boolean is_visible = true;
        private boolean is_first_init=true;
        private int width_window=0;
        private int height_window=0;
        private int bubble_index=0;	
    	/**
    	 * Target balloon size in pixels, shared across balloons and halved after each FillInfo;
    	 * the start value 1000 forces a reset on first use.
    	 */
    	private int index_scale_x=1000;		
    	private int index_scale_y=1000; 
    	private float center_window_x=0;
    	private float center_window_y=0;    	
    	private Random random ;  
    	private float bubbles_update_x=0;						
    	private float bubbles_update_pos_x=0;							
    	private boolean update_position_x=false;		
    		
    	private float offset_x;
		private float offset_y;
		/**
		 * Spawn point for the next refilled balloon; x starts at 10000 so the first FillInfo wraps
		 * it to minus the window width.
		 */
		private float bubble_next_position_x ; 
		private float bubble_next_position_y ;
		private Bitmap background; 	
		/**
		 * Time of the last frame; DrawBubbles measures the elapsed time from it and then moves it
		 * forward.
		 */
		private long start_elapsed_time  = SystemClock.elapsedRealtime();
		/**
		 * Half sizes measured on the bitmap decoded in the constructor; used to center and shift
		 * the background and balloons.
		 */
		private float bacground_half_w; 
   		private float bacground_half_h;   		
   		private SharedPreferences preference;   		
   		
        public BubblesEngine() 
        {  
            super();
            
            // Fixed seed, so every engine draws the same sequence of delays, speeds and sway
            // rates.
            random = new Random(1234); 
            
            background = BitmapFactory.decodeResource(getResources(), R.drawable.background_1);
            
            bacground_half_w=background.getWidth()/2; 
       		bacground_half_h=background.getHeight()/2;  
       		
            bubble_next_position_x=10000; 
            bubble_next_position_y=0; 
            
            // Sets anti-aliasing and bitmap filtering on every draw, smoothing scaled and rotated
            // balloons; the 0 clears no flags.
            filter = new PaintFlagsDrawFilter(0,Paint.ANTI_ALIAS_FLAG |Paint.FILTER_BITMAP_FLAG);
            
            bubbles=new Vector<Bubbles>(bubbles_count);    	
            
            // Registering and then calling the listener with a null key loads the saved background
            // now, not only after the next change.
            preference=getSharedPreferences(SHARED_PREFS_NAME,MODE_PRIVATE);
            preference.registerOnSharedPreferenceChangeListener(this);            
            onSharedPreferenceChanged(preference, null);
            
        }
        
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        	 
         	// For example "Background 7" becomes "7"; with nothing saved the default gives "1".
         	String background_name=(prefs.getString("backgroud_change", "Background 1")).replaceAll("Background ",""); 
         	// A value that does not parse as an integer throws NumberFormatException here, before
         	// the current background is touched.
         	Integer background_index=new Integer(background_name); 
         
        	if(background!=null)
        	{
        		// The old bitmap is recycled before the replacement is decoded, so two full
        		// backgrounds are not held at once.
        		background.recycle(); 
        		background=null;
        	}
        		
        	background = BitmapFactory.decodeResource(getResources(), GetBackgroundResourceId(background_index));
         }
        

        @Override
        public void onCreate(SurfaceHolder surfaceHolder) {
            super.onCreate(surfaceHolder);
            // Touch events reach onTouchEvent only after this call.
            setTouchEventsEnabled(true);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            // Unregistering stops preference changes from calling into the destroyed engine.
            preference.unregisterOnSharedPreferenceChangeListener(this);

            background=null;
            random=null;
            filter=null;
            
            // Each balloon bitmap is recycled to free its pixel memory.
            for (int i=0;i<bubbles.size();i++)
	        	{ 
	        		bubbles.get(i).bubble_bitmap.recycle();
	        		bubbles.get(i).bubble_bitmap=null;
	        	}                 	
            
            bubbles.clear();  
            mHandler.removeCallbacks(run_draw_bubbles);
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            is_visible = visible;
            if (is_visible) {
                // Restarts the clock, so the time spent hidden is not one huge step.
                start_elapsed_time = SystemClock.elapsedRealtime();
                drawFrame();
            } else {
                // Dropping the pending runnable stops the loop while hidden; showing the wallpaper
                // again restarts it through drawFrame.
                mHandler.removeCallbacks(run_draw_bubbles);
            }
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
        
           // FillInfo uses the window size for spawn positions, and DrawBackgroud uses the center.
           width_window=width;
           height_window=height;   
          
           center_window_x=(float)width_window/2;
           center_window_y=(float)height_window/2;                  
           
            // Redraws at once so the new size shows without waiting for the loop.
            drawFrame();
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            super.onSurfaceDestroyed(holder);
            // Clearing is_visible as well means a later drawFrame call does not restart the loop
            // on a surface that is gone.
            is_visible = false;
            mHandler.removeCallbacks(run_draw_bubbles);
        }

        @Override
        public void onOffsetsChanged(float xOffset, float yOffset, float xOffsetStep, float yOffsetStep, int xPixelOffset, int yPixelOffset) 
        {    
        	 
        	if(xOffset<offset_x)        		
        		bubbles_update_x=30;
        	else if(xOffset>offset_x)
        		bubbles_update_x=-30;
        	
        	// Launcher offsets run from 0 to 1 as the home screen scrolls; both drawing methods
        	// use them for parallax.
        	offset_x = xOffset;
            offset_y = yOffset; 
            drawFrame();
        } 
        
        @Override
        public void onTouchEvent(MotionEvent event) {
            if (event.getAction() == MotionEvent.ACTION_DOWN) 
            {
            }    
            else if(event.getAction() == MotionEvent.ACTION_MOVE)
            {
            	update_position_x=true;           	
            }
            
            super.onTouchEvent(event);
           
           
        }

        /*
         * Draw one frame of the animation. This method gets called repeatedly
         * by posting a delayed Runnable.
         */
        void drawFrame() 
        {
            final SurfaceHolder holder = getSurfaceHolder();

            Canvas canvas = null;
            try 
            {
                // lockCanvas can return null when the surface is not ready; nothing is drawn then,
                // but the next frame is still scheduled.
                canvas = holder.lockCanvas();
                if (canvas != null) 
                {
                	if(filter!=null)
                		canvas.setDrawFilter(filter);
                	
                	DrawBackgroud(canvas);                	 
                	DrawBubbles(canvas); 
                	              	
                }
            } 
            finally 
            {   
                // Unlocking in finally posts the frame even if drawing throws, so the surface is
                // not left locked.
                if (canvas != null)
                    holder.unlockCanvasAndPost(canvas);
            }

            // drawFrame is called from several callbacks as well as from the loop; removing the
            // pending runnable first keeps at most one queued, so frames do not pile up beyond one
            // per 40 ms.
            mHandler.removeCallbacks(run_draw_bubbles);
            if (is_visible) {
                mHandler.postDelayed(run_draw_bubbles, 40);
            }
        }
        
        
        private void DrawBubbles(Canvas canvas)
        {
        	float elapsed_time=0;
        	long current_elapsed = SystemClock.elapsedRealtime();
        	
        	// Elapsed time in 10 ms units: a 40 ms gap gives 4.0; resetting the start makes the
        	// next frame measure from now.
        	elapsed_time = (current_elapsed - start_elapsed_time) /10.0f;
    		start_elapsed_time = current_elapsed;
    		
        	  for (int i=0;i<bubbles.size();i++)
  	        	{   
  	        		canvas.save(); 
  	        		Bubbles _bubble=bubbles.get(i);  	        		
  	        		
  	        		_bubble.current_time+=elapsed_time;
  	        		
  	        		// A balloon that has risen more than the background's height above y = 0 is
  	        		// refilled in place with a new image, size, start point and speeds.
  	        		if(_bubble.position_y < -background.getHeight())
  	        		{ 	        			
  	        			_bubble=FillInfo(_bubble);
  	        		}  	        		  	       	 
  	        		
  	        		// A balloon is neither moved nor drawn until its accumulated time reaches its
  	        		// random timeout; clamping then stops current_time from growing.
  	        		if(_bubble.current_time >(_bubble.timeout-0.0001f))
  	        		{ 
  	        			_bubble.current_time=_bubble.timeout;    	
  	        			
  	        			_bubble.position_x+=bubbles_update_pos_x;
  	        			// Rises by speed times elapsed units: speed 0.5 over 4.0 units moves it 2
  	        			// px up.
  	        			_bubble.position_y-=_bubble.speed_move* elapsed_time;
  	        			_bubble.rotate+=_bubble.speed_rotate* elapsed_time;	      
  	        			
  	        			// Balloons take the same offset shift as the background: x moves by (0.5 -
  	        			// offset_x) times the half width, and y uses the same vertical term as dy1
  	        			// in DrawBackgroud.
  	        			float x=_bubble.position_x+(0.5f-offset_x)* bacground_half_w;
  	        			float y=(bacground_half_h / 2.0f) -(0.5f-offset_y)* bacground_half_h +_bubble.position_y;
  	        			
  	        			// The sine of the growing phase gives an angle between -1 and 1, which
  	        			// canvas.rotate reads as degrees, so the balloon rocks gently about its
  	        			// draw point.
  	        			float sway_degrees=(float)Math.sin(_bubble.rotate);  
  	        			
  	        			canvas.rotate(sway_degrees,x, y);
  	        			 
  	        			// Scaling applies only with a loaded bitmap and factors below its width
  	        			// and height.
  	        			if((_bubble.bubble_bitmap!=null) && (_bubble.scale_x<_bubble.bubble_bitmap.getWidth()) && (_bubble.scale_y<_bubble.bubble_bitmap.getHeight()))
  	        				canvas.scale(_bubble.scale_x, _bubble.scale_y);   	            					   
  	        		         		
  	        		     if(_bubble.bubble_bitmap!=null) 
  	        	        	  canvas.drawBitmap(_bubble.bubble_bitmap, x, y,null);
  	        	        	         	        		     		
  			 	    
  	        		}
  	        		
  	        		
  	        		
  	        		// Pairs with save above, undoing this balloon's rotate and scale before the
  	        		// next one.
  	        		canvas.restore();
  	        	} 
        	  
        	  // While the flag is set, each frame adds one balloon, so at 40 ms per frame 100
        	  // balloons take about 4 s; the flag clears on the frame that finds the list at
        	  // bubbles_count.
        	  if(is_first_init)
      		{
      			if(bubbles.size()>=bubbles_count)
      				is_first_init=false;
      			
      			LoadBubble(-1,-1);  
      		}
        }
        
          	
        private void DrawBackgroud(Canvas canvas)
        {
        	canvas.save(); 
        	// Centers the background on the window: a 2000 px wide image on a 1080 px window puts
        	// its left edge at 540 - 1000 = -460.
        	canvas.translate(center_window_x - bacground_half_w, center_window_y - bacground_half_h);
        	// offset_x 0 gives +0.5 and offset_x 1 gives -0.5 times the half width, so a full
        	// scroll moves the image by its half width.
        	float dx1=(0.5f-offset_x)* bacground_half_w;
    		float dy1= (bacground_half_h / 2.0f) -(0.5f-offset_y)* bacground_half_h;
    	  	canvas.drawBitmap(background, dx1, dy1, null);        	        
    	    canvas.restore();
    		
        }
         
        private void LoadBubble(float pos_x, float pos_y)
        {
        	Bubbles bubble=new Bubbles();
        	bubble=FillInfo(bubble);
        	bubbles.add(bubble);
        }
        
        
        private  Bubbles FillInfo(Bubbles _bubble)
        {  	
        	// The index runs 1 to 10 and then wraps to 0, so successive balloons cycle through 11
        	// images in order.
        	bubble_index++; 
        	if(bubble_index>image_bubble_counts)
        		bubble_index=0; 
        	
        	_bubble.current_time=0;
        	_bubble.bubble_bitmap=BitmapFactory.decodeResource(getResources(), GetResourceId(bubble_index));
        	
        	// Resets when the target leaves 16..999, which happens on the first call and after
        	// halving drops below 16: for 128 px images the scale factors run 1, 0.5, 0.25, 0.125,
        	// and then start over.
        	if((index_scale_x>=1000)||(index_scale_y>=1000)||(index_scale_x<scale_value_min)||(index_scale_y<scale_value_min))
        	{
	        	index_scale_x=_bubble.bubble_bitmap.getWidth();
	        	index_scale_y=_bubble.bubble_bitmap.getHeight();
        	}
        	
        	 if(_bubble.bubble_bitmap!=null)
	        	{
	        		_bubble.scale_x=(1.0f/_bubble.bubble_bitmap.getWidth())*index_scale_x;
	        		_bubble.scale_y=(1.0f/_bubble.bubble_bitmap.getHeight())*index_scale_y;
	        	}
        	
        	
        	index_scale_x=index_scale_x >> 1;
        	index_scale_y=index_scale_y >> 1; 
        	
        	_bubble.is_clear=false; 	
        	
        	// x spawn steps 32 px and wraps to minus the width once past twice the width: with
        	// width 480 it runs -480, -448, and so on, until it passes 960.
        	if(bubble_next_position_x>(width_window*2))
        		bubble_next_position_x=-width_window;
        	
        	// y spawn is set below the bottom edge, at twice the height plus scale_y, and keeps
        	// that value while it stays above the height.
        	if(bubble_next_position_y<=height_window)
        		bubble_next_position_y=(height_window*2)+_bubble.scale_y;
        	
        	_bubble.position_x=bubble_next_position_x;
        	_bubble.position_y=bubble_next_position_y;
        	 
        	bubble_next_position_x+=32;   
        	
        	_bubble.rotate=0;        		
        	// Delay of 0 to 50 units (up to 500 ms); rise of 0.25 to 0.95 px per unit (25 to 95
        	// px/s); sway phase step in radians per unit.
        	_bubble.timeout=getRandomArbitary(0, 50);   
        	_bubble.speed_move=getRandomArbitary(0.25f, 0.95f); 
        	_bubble.speed_rotate=getRandomArbitary(0.005f, 0.05f);
        	
        	
        	return _bubble;
        }
       
        private  int GetResourceId(int random_index)
        {
        	 // Indices 1 to 10 select the matching image; any other value, including 0, keeps
        	 // balloon_00.
        	 int resource_id=R.drawable.balloon_00;        	 
            if(random_index == 1)
        	{   resource_id=R.drawable.balloon_01;
        		
        	}else if(random_index == 2) {
        		
        		resource_id=R.drawable.balloon_02;
        		
        	} else if(random_index == 3) {
        		
        		resource_id=R.drawable.balloon_03;
        		
        	} else  if(random_index == 4) {
        		
        		resource_id=R.drawable.balloon_04;
        		
        	} else  	if(random_index == 5) {
        		
        		resource_id=R.drawable.balloon_05;
        		
        	} else if(random_index == 6) {
        		
        		resource_id=R.drawable.balloon_06;
        		
        	} else  if(random_index == 7) {
        		
        		resource_id=R.drawable.balloon_07;
        		
        	} else  if(random_index == 8) {
        		 resource_id=R.drawable.balloon_08;
        		
        	} else  if(random_index == 9) {
        		 resource_id=R.drawable.balloon_09;
        		
        	} else  if(random_index == 10) {
        		 resource_id=R.drawable.balloon_10;
        		
        	}
            
            return resource_id;
        }
        
        
        private  int GetBackgroundResourceId(int random_index)
        {
        	 // Indices 2 to 20 select the matching background; 1 and any other value keep
        	 // background_1.
        	 int resource_id=R.drawable.background_1;
        	         	 
            if(random_index == 2)
        	{  
        		resource_id=R.drawable.background_2;        		 
        	}else if(random_index == 3) {
        		
        		resource_id=R.drawable.background_3;
        		
        	} else if(random_index == 4) {
        		
        		resource_id=R.drawable.background_4;
        		
        	} else  if(random_index == 5) {
        		
        		resource_id=R.drawable.background_5;
        		
        	} else  	if(random_index == 6) {
        		
        		resource_id=R.drawable.background_6;
        		
        	} else if(random_index == 7) {
        		
        		resource_id=R.drawable.background_7;
        		
        	} else  if(random_index == 8) {
        		
        		resource_id=R.drawable.background_8;
        		
        	} else  if(random_index == 9) {
        		 resource_id=R.drawable.background_9;
        		 
        	} else  if(random_index == 10) {
        		 resource_id=R.drawable.background_10;
        		 
        	} else  if(random_index == 11) {
       		 resource_id=R.drawable.background_11;
        	} else  if(random_index == 12) {
          		 resource_id=R.drawable.background_12;
          	} else  if(random_index == 13) {
          		 resource_id=R.drawable.background_13;
          	} else  if(random_index == 14) {
          		 resource_id=R.drawable.background_14;
          	} else  if(random_index == 15) {
          		 resource_id=R.drawable.background_15;
          	} else  if(random_index == 16) {
          		 resource_id=R.drawable.background_16;
          	} else  if(random_index == 17) {
          		 resource_id=R.drawable.background_17;
          	} else  if(random_index == 18) {
          		 resource_id=R.drawable.background_18;
          	} else  if(random_index == 19) {
          		 resource_id=R.drawable.background_19;
          	} else  if(random_index == 20) {
          		 resource_id=R.drawable.background_20;
          	}
            
            return resource_id;
        }
        
        private int getRandomInt(int min, int max) {         
            return (int)(Math.floor(random.nextInt() * (max - min + 1)) + min);
        }
        
        /**
         * nextFloat lies in [0, 1), so the result lies in [min, max); for example (0.25, 0.95)
         * with a draw of 0.5 gives 0.6.
         */
        private  float getRandomArbitary(float min, float max) {
            return random.nextFloat()*(max-min)+min;
        }  
         
    }
}
