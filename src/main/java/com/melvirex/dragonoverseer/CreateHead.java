/*
 * Runs the dragon color editor. Swatch taps tint the dragon's two sprite layers, skin as layer 0
 * and pattern as layer 1, using ColorMatrixColorFilter objects built from four-int rows by
 * ColorFilters.createCombinedFilter. The seventh swatch in each group asks the RaceEngine to slide
 * a custom color frame into view, and drags or releases on that frame's palette turn the touch
 * point into the last two filter arguments. The engine sends frame positions and sizes back as
 * BoundsHandler messages, which move or resize the registered views. Setup runs in
 * onWindowFocusChanged after each onResume, once views are measured, and touches are ignored until
 * both resumed and setupDone are true.
 */
package com.melvirex.dragonoverseer;

import android.app.Activity;
import android.content.SharedPreferences;
import android.graphics.ColorMatrixColorFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.melvirex.dragonoverseer.full.R;

import java.lang.ref.WeakReference;

public class CreateHead extends Activity {
    /**
     * Holds the last orientation reported to onConfigurationChanged; onCreate reads it to decide
     * whether to run the extra restore-time initialization.
     */
    static boolean landscape = true;
    /**
     * Filled in onCreate with the views whose ids are skin1 to skin7; index i matches row i of
     * skinColorMatrix.
     */
    final View skinViews[] = new View[7];
    /**
     * Filled in onCreate with the views whose ids are patterncolor1 to patterncolor7; index i
     * matches row i of patternColorMatrix.
     */
    final View patternColorViews[] = new View[7];
    /**
     * Filled in onCreate with the views whose ids are patterntype1 to patterntype5.
     */
    final View patternTypeViews[] = new View[5];
    ColorMatrixColorFilter currentFilter;
    /**
     * Holds one row of four filter arguments per skin swatch, set by resetColorMatrices and passed
     * in column order to ColorFilters.createCombinedFilter; the first two values of row 5 also
     * seed the custom palette filter.
     */
    final int[][] skinColorMatrix = new int[7][4];
    final int[][] patternColorMatrix = new int[7][4];
    /**
     * Per-slot view kinds copied from the engine during setup; BoundsHandler moves slot views of
     * kind 1 and resizes those of kind 2.
     */
    static int[] viewKinds = new int[20];
    /**
     * Number of engine slots, which bounds the BoundsHandler loop; it stays zero until the first
     * setup has run.
     */
    static int viewCount = 0;
    CustomView dragonView = null;
    /**
     * Static so that BoundsHandler, a static nested class, can reach the engine; each onCreate
     * replaces it.
     */
    public static RaceEngine colorController;
	/**
	 * Cleared in onResume and set at the end of the focus-driven setup; while it is false, every
	 * touch is consumed and ignored.
	 */
	public static boolean setupDone;
	/**
	 * Views the engine animates. BoundsHandler pairs customViews[i] with entry i of the engine's
	 * arrays, so setup fills slots 0 and 1 right after registering the matching frame.
	 */
	View[] customViews = new View[5];
	/**
	 * resumed gates touches together with setupDone; the four sizes cache frame and palette
	 * measurements, and a zero width means they have not been measured yet.
	 */
	boolean resumed = false;int skinCustomWidth = 0;int skinCustomHeight = 0;int palleteWidth = 0;int palleteHeight = 0;
	/**
	 * Applies the frame animation steps the engine sends. It holds the activity only through a
	 * WeakReference, so a queued message does not keep a finished screen alive, and it returns
	 * early once the activity has been collected.
	 */
	private static class BoundsHandler extends Handler{
    	private final WeakReference<CreateHead> activity;
    	public BoundsHandler(CreateHead backReference){
    		activity = new WeakReference<CreateHead>(backReference);
    	}
    	
    	@Override
        public void handleMessage(Message msg)
        {
    		CreateHead currentReference = activity.get();
    		if(currentReference == null){
    			return;
    		}
    		// Each message carries per-slot arrays: a busy flag, a switch flag, and positions and
    		// sizes in tenths of a pixel.
    		Bundle cb = msg.getData();
            boolean[] vbs = cb.getBooleanArray("ViewBusy");boolean[] vsw = cb.getBooleanArray("ViewSwitches");
            int[] posX = cb.getIntArray("CurrentViewPosX");int[] posY = cb.getIntArray("CurrentViewPosY");
            int[] sizeX = cb.getIntArray("CurrentViewSizesX");int[] sizeY = cb.getIntArray("CurrentViewSizesY");
            // Only slots below viewCount that have a view and a set busy flag are changed; all
            // other slots are left as they are.
            for(int i = 0; i < viewCount; i++){
            	if(currentReference.customViews[i] != null && vbs[i]){
            		// Kind 1 slots are moved; a posX of 1234 places the view at x = 123.4.
            		if(viewKinds[i] == 1){
            			((View) currentReference.customViews[i]).setX(posX[i] / 10f);
                		((View) currentReference.customViews[i]).setY(posY[i] / 10f);
                		// A false switch flag marks the last step, so the slot is handed back to
                		// the engine as no longer busy.
                		if(vsw[i] == false){
                			colorController.setViewBusy(i, false);
                		}
            		}else if(viewKinds[i] == 2){
            			// Kind 2 views are treated as RelativeLayouts, so any other view type
            			// registered as kind 2 makes this cast throw.
            			RelativeLayout currentview = (RelativeLayout) currentReference.customViews[i];
            			LayoutParams params = currentview.getLayoutParams();
            			// Tenths are rounded to whole pixels; a sizeX of 1235 gives 123.5, which
            			// rounds to 124.
            			params.width = StrictMath.round((sizeX[i] / 10f));
                		params.height = StrictMath.round((sizeY[i] / 10f));
                		currentview.setLayoutParams(params);
                		if(vsw[i] == false){
                			colorController.setViewBusy(i, false);
                		}
            		}
            	}
            }
        }
	}
	/**
	 * Created with the activity and passed to the RaceEngine in onCreate, which sends its bounds
	 * messages here.
	 */
	private final BoundsHandler handler = new BoundsHandler(this);
	/**
	 * Gives the dragon view its own on-screen rectangle. It looks the view up again by its id, so
	 * acc must be in this layout with a unique id, and it passes the screen position and measured
	 * size to setAllBounds. Sizes are zero before layout, so setup calls this only after window
	 * focus.
	 */
	private void updateViewBounds(CustomView acc) {
		int y, x, width, height;
    	int touchedViewID = acc.getId();
    	int[] pos = new int[2];
	    findViewById(touchedViewID).getLocationOnScreen(pos);
	    x = pos[0];
	    y = pos[1];
	    width = findViewById(touchedViewID).getWidth();
	    height = findViewById(touchedViewID).getHeight();
	    Log.v("View X", Integer.toString(x));
	    Log.v("View Y", Integer.toString(y));
	    Log.v("View Width", Integer.toString(width));
	    Log.v("View Height", Integer.toString(height));
    	acc.setAllBounds(x,y,width,height);	
	}
    /**
     * One listener class serves every swatch, pattern type and palette, and each touch is routed
     * by the view's id.
     */
    public class ViewTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// Until setup has run after the latest resume, the touch falls through to the final
			// return true and is swallowed.
			if(setupDone == true && resumed){
				// Claiming the down event lets the same view receive the later move and up events.
				if(event.getAction() == MotionEvent.ACTION_DOWN){
					return true;
				}else if(event.getAction() == MotionEvent.ACTION_UP){
					// A release counts as a tap only inside the view's own bounds, so sliding off
					// a swatch before lifting cancels the choice.
					if((event.getX() >= 0  && event.getX() <= v.getWidth() )&&(event.getY() >= 0 && event.getY() <= v.getHeight())){
				        int touchedViewID = v.getId();
				    	switch(touchedViewID){
					    	// Swatches 1 to 6 build a filter from the matching skinColorMatrix row
					    	// and apply it to sprite layer 0; skin1 passes row 0, which is all
					    	// zeros.
					    	case R.id.skin1: currentFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(skinColorMatrix[0][0],skinColorMatrix[0][1],skinColorMatrix[0][2],skinColorMatrix[0][3]);
						    				 dragonView.setSpriteFilter(currentFilter, 0);
						    				 break;
					    	case R.id.skin2: currentFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(skinColorMatrix[1][0],skinColorMatrix[1][1],skinColorMatrix[1][2],skinColorMatrix[1][3]);
					                         dragonView.setSpriteFilter(currentFilter, 0);
					 				         break;
					    	case R.id.skin3: currentFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(skinColorMatrix[2][0],skinColorMatrix[2][1],skinColorMatrix[2][2],skinColorMatrix[2][3]);
					    	                 dragonView.setSpriteFilter(currentFilter, 0);
					 				         break;
					    	case R.id.skin4: currentFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(skinColorMatrix[3][0],skinColorMatrix[3][1],skinColorMatrix[3][2],skinColorMatrix[3][3]);
					    	                 dragonView.setSpriteFilter(currentFilter, 0);
					 				         break;
					    	case R.id.skin5: currentFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(skinColorMatrix[4][0],skinColorMatrix[4][1],skinColorMatrix[4][2],skinColorMatrix[4][3]);
					    	                 dragonView.setSpriteFilter(currentFilter, 0);
					 				         break;
					    	case R.id.skin6: currentFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(skinColorMatrix[5][0],skinColorMatrix[5][1],skinColorMatrix[5][2],skinColorMatrix[5][3]);
					    	                 dragonView.setSpriteFilter(currentFilter, 0);
					 				         break;
					    	// The seventh skin swatch has no preset. It asks the engine to slide
					    	// the skin frame to x = 0, the same target it was registered with,
					    	// unless the engine reports the frame already open.
					    	case R.id.skin7: if(!colorController.isFrameOpen("skincustomcolor")){
					    	     				colorController.slideTo("skincustomcolor", 0.0f);
			    	     					}else{
					    	     				Log.v("view is busy", String.valueOf(true));
			    	     					}
					    	     			break;
					    	// Pattern colors.
					    	case R.id.patterncolor1: currentFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(patternColorMatrix[0][0],patternColorMatrix[0][1],patternColorMatrix[0][2],patternColorMatrix[0][3]);
			    	                 dragonView.setSpriteFilter(currentFilter, 1);
									 findViewById(R.id.patterntypepallet).setVisibility(View.VISIBLE);
			 				         break;
					    	case R.id.patterncolor2: currentFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(patternColorMatrix[1][0],patternColorMatrix[1][1],patternColorMatrix[1][2],patternColorMatrix[1][3]);
					    	                 dragonView.setSpriteFilter(currentFilter, 1);
											 findViewById(R.id.patterntypepallet).setVisibility(View.VISIBLE);
					 				         break;
					    	case R.id.patterncolor3: currentFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(patternColorMatrix[2][0],patternColorMatrix[2][1],patternColorMatrix[2][2],patternColorMatrix[2][3]);
					    	                 dragonView.setSpriteFilter(currentFilter, 1);
					    	                 findViewById(R.id.patterntypepallet).setVisibility(View.VISIBLE);
					 				         break;
					    	case R.id.patterncolor4: currentFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(patternColorMatrix[3][0],patternColorMatrix[3][1],patternColorMatrix[3][2],patternColorMatrix[3][3]);
					    	                 dragonView.setSpriteFilter(currentFilter, 1);
					                         findViewById(R.id.patterntypepallet).setVisibility(View.VISIBLE);
					 				         break;
					    	case R.id.patterncolor5: currentFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(patternColorMatrix[4][0],patternColorMatrix[4][1],patternColorMatrix[4][2],patternColorMatrix[4][3]);
					    	                 dragonView.setSpriteFilter(currentFilter, 1);
					    	                 findViewById(R.id.patterntypepallet).setVisibility(View.VISIBLE);
					 				         break;
					    	case R.id.patterncolor6: currentFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(patternColorMatrix[5][0],patternColorMatrix[5][1],patternColorMatrix[5][2],patternColorMatrix[5][3]);
					    	                 dragonView.setSpriteFilter(currentFilter, 1);
					    	                 findViewById(R.id.patterntypepallet).setVisibility(View.VISIBLE);
					 				         break;
					    	// The custom pattern frame is slid to the screen width minus its own
					    	// width, the right-aligned x it was registered with, and then shown; a
					    	// frame the engine reports open is left alone.
					    	case R.id.patterncolor7: if(!colorController.isFrameOpen("patterncustomcolor")){
					    		colorController.slideTo("patterncustomcolor", (float) (StartScreen.screenWidth - findViewById(R.id.patterncustomcolor).getWidth()));
			     					colorController.showFrame("patterncustomcolor");
					    	     	}
					    	     	break;
					    	// Pattern Types Here:
					    	case R.id.patterntype1: dragonView.deactivateSprite(1);
					 				         break;
					    	// Types 2 to 4 hide the picker and load skinpattern1 to skinpattern3
					    	// into layer 1, so type n loads pattern n - 1.
					    	case R.id.patterntype2: findViewById(R.id.patterntypepallet).setVisibility(View.GONE);
					    	                    	dragonView.loadSpriteBitmap(1, "skinpattern1");
					 				         break;
					    	case R.id.patterntype3: findViewById(R.id.patterntypepallet).setVisibility(View.GONE);
					    	                    	dragonView.loadSpriteBitmap(1, "skinpattern2");
					 				         break;
					    	case R.id.patterntype4: findViewById(R.id.patterntypepallet).setVisibility(View.GONE);
					    	 						dragonView.loadSpriteBitmap(1, "skinpattern3");
					 				         break;
				    	}
					}
					// Palette releases are clamped to the palette's bounds.
				    int touchedViewID = v.getId();
				    int Hue;
				    int SatVal;
				    switch(touchedViewID){
					    // A color is applied only when the engine does not report the skin frame
					    // open; otherwise the release is logged and dropped.
					    case R.id.customcolorpallete: if(!colorController.isFrameOpen("skincustomcolor")){
		    	     						int[] pos = new int[2];
		    	     						// Positions are raw screen coordinates minus the
		    	     						// palette's screen location, clamped to the range 0
		    	     						// through its width and height.
		    	     						findViewById(R.id.customcolorpallete).getLocationOnScreen(pos);
		    	     						int x = pos[0];
		    	     						int y = pos[1];
							    	    	float Xpos;float Ypos;
							    	    	if(event.getRawX() > v.getWidth() + x){ Xpos = (float) v.getWidth();}
							    	    	else if (event.getRawX() < x){Xpos = 0;}else{ Xpos = event.getRawX() - x;}
							    	    	if(event.getRawY() > v.getHeight() + y){Ypos = (float) v.getHeight();}
							    	    	else if (event.getRawY() < y){Ypos = 0;}else{ Ypos = event.getRawY() - y;} 
							    	    	// The point is mapped across the palette: x from 0 to
							    	    	// width gives Hue from -185 to 185, and y from 0 to
							    	    	// height gives SatVal from 0 to -90. On a 370 by 300
							    	    	// palette, a release at 100, 150 gives Hue 100 - 185 =
							    	    	// -85 and SatVal -45, and the casts truncate toward
							    	    	// zero.
							    	    	Hue = (int) (Xpos * (370f/v.getWidth())) - 185;
							    	    	SatVal = (int)( Ypos * (-90f / v.getHeight()));
							    	    	// The first two arguments always come from skin row 5,
							    	    	// so the palette replaces only the last two values of
							    	    	// that preset.
							    	    	currentFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(skinColorMatrix[5][0],skinColorMatrix[5][1],SatVal,Hue);
					                        dragonView.setSpriteFilter(currentFilter, 0);
					                        // Asks the engine to hide the skin frame once a color
					                        // has been committed.
					                        colorController.hideFrame("skincustomcolor");
					                        Log.v("Hue is:", String.valueOf(Hue));
					                        Log.v("Satval is:", String.valueOf(SatVal));
					                        break;
				    	     			}else{
				    	     				Log.v("View is Busy", String.valueOf(true));
				    	     				break;
		    	     					}
					    // Uses the same mapping for the pattern palette, tinting layer 1 from
					    // pattern row 5 and then showing the type picker like the other pattern
					    // swatches.
					    case R.id.custompatterncolorpallete: if(!colorController.isFrameOpen("patterncustomcolor")){
					    	    	int[] pos = new int[2];
		    	     						findViewById(R.id.custompatterncolorpallete).getLocationOnScreen(pos);
		    	     						int x = pos[0];
		    	     						int y = pos[1];
		    	     						float Xpos;float Ypos;
						    	    	    if(event.getRawX() > v.getWidth() + x){ Xpos = (float) v.getWidth();}
						    	    	    else if (event.getRawX() < x){Xpos = 0;}else{ Xpos = event.getRawX() - x;}
						    	    	    if(event.getRawY() > v.getHeight() + y){Ypos = (float) v.getHeight();}
						    	    	    else if (event.getRawY() < y){Ypos = 0;}else{ Ypos = event.getRawY() - y;} 
						    	    	    Hue = (int) (Xpos * (370f/v.getWidth())) - 185;
						    	    	    SatVal = (int)( Ypos * (-90f / v.getHeight()));
					    	    	currentFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(patternColorMatrix[5][0],patternColorMatrix[5][1],SatVal,Hue);
								    dragonView.setSpriteFilter(currentFilter, 1);
									colorController.hideFrame("patterncustomcolor");
									findViewById(R.id.patterntypepallet).setVisibility(View.VISIBLE);
									Log.v("Hue is:", String.valueOf(Hue));
							        Log.v("Satval is:", String.valueOf(SatVal));
									break;
								   }else{
			    	     				Log.v("View is Busy", String.valueOf(true));
			    	     				break;
								   }
				    }
				}else if(event.getAction() == MotionEvent.ACTION_MOVE){
					// Drags update the color live, but only while the finger stays inside the
					// view. Moves are not clamped; instead this in-bounds test keeps the offsets
					// within the palette.
					if((event.getX() >= 0  && event.getX() <= v.getWidth() )&&(event.getY() >= 0 && event.getY() <= v.getHeight())){
						int touchedViewID = v.getId();
						int Hue;int SatVal;
						switch(touchedViewID){
				    	    case R.id.customcolorpallete: if(!colorController.isFrameOpen("skincustomcolor")){
				    	    								int[] pos = new int[2];
				    	     								findViewById(R.id.customcolorpallete).getLocationOnScreen(pos);
				    	     								int x = pos[0];
				    	     								int y = pos[1];
													    // Applies the same Hue and SatVal formulas as a
													    // release, on every move event, without closing the
													    // frame.
													    Hue = (int) ((event.getRawX() - x) * (370f/v.getWidth())) - 185;
													    SatVal = (int)((event.getRawY() - y) * (-90f / v.getHeight()));
													    currentFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(skinColorMatrix[5][0],skinColorMatrix[5][1],SatVal,Hue);
							                            dragonView.setSpriteFilter(currentFilter, 0);
							                            break;
				    	     					}else{
				    	     						Log.v("View is Busy", String.valueOf(true));
						    	     				break;
						    	     			}
				    	    case R.id.custompatterncolorpallete: if(!colorController.isFrameOpen("patterncustomcolor")){
						    	     					int[] pos = new int[2];
						    	     					findViewById(R.id.custompatterncolorpallete).getLocationOnScreen(pos);
						    	     					int x = pos[0];
						    	     					int y = pos[1];
											    	    Hue = (int) ((event.getRawX() - x) * (370f/v.getWidth())) - 185;
											    	    SatVal = (int)((event.getRawY() - y) * (-90f / v.getHeight()));
											    	    currentFilter = (ColorMatrixColorFilter) ColorFilters.createCombinedFilter(patternColorMatrix[5][0],patternColorMatrix[5][1],SatVal,Hue);
							                            dragonView.setSpriteFilter(currentFilter, 1);
							                            break;
			    	     					}else{
			    	     						Log.v("View is Busy", String.valueOf(true));
						    	     				break;
						    	     		}
						}
					}
				}
			}
			
			return true;
		}
    }
    /**
     * Tears the screen down in order. resumed is cleared first so listener calls stop acting, then
     * the engine is stopped, the dragon view paused, the engine released, and the activity
     * finished.
     */
    protected void exitScreen(){
    	resumed = false;
    	// Need to cancel any pending message so can't be sent to dead activity.
    	handler.removeMessages(1);
    	colorController.stop();
    	dragonView.pause();
    	colorController.release();
    	finish();
    	releaseResources();
	}
    private void releaseResources() {
    	
	}
	/**
	 * Overridden without calling super, so the system back key does nothing on this screen.
	 */
	@Override
    public void onBackPressed() {

   	}
    protected void onExitHook(){
    	
    }
    /**
     * Places the custom color frames off screen before the engine animates them. Sizes are read
     * once and cached, with a zero skinCustomWidth as the not-measured mark, so this must run
     * after layout; a zero reading is retried on the next call.
     */
    private void layoutCustomColorViews(){
    	if(skinCustomWidth == 0){ skinCustomWidth = findViewById(R.id.skincustomcolor).getWidth();
    											   skinCustomHeight = findViewById(R.id.skincustomcolor).getHeight();
    											   palleteWidth = findViewById(R.id.customcolorpallete).getWidth();
    											   palleteHeight = findViewById(R.id.customcolorpallete).getHeight();
    	}
    	// Skin Custom Color options View.
    	findViewById(R.id.skincustomcolor).setX(-skinCustomWidth);
    	int[] pos = new int[2];
    	findViewById(R.id.customcolorframe).getLocationOnScreen(pos);
    	int x = pos[0];int y = pos[1];
    	// Pattern Custom Color options View.
    	findViewById(R.id.custompatterncolorframe).getLocationOnScreen(pos);
    	int x2 = pos[0];int y2 = pos[1];
    	// Both palettes sit 14% of the way down the skin frame's height, for example 70 pixels for
    	// a 500 pixel frame; the pattern palette reuses the skin frame's height.
    	findViewById(R.id.customcolorpallete).setY((float) (skinCustomHeight * 0.14));
    	findViewById(R.id.custompatterncolorpallete).setY((float) (skinCustomHeight * 0.14));
    	// The pattern palette's x is the skin frame width minus the palette width plus the pattern
    	// frame's screen x, for example 400 - 300 + 0 = 100.
    	findViewById(R.id.custompatterncolorpallete).setX(skinCustomWidth - palleteWidth + x2);
    	// The pattern frame starts at the screen width, just off the right edge.
    	findViewById(R.id.patterncustomcolor).setX(StartScreen.screenWidth);
    	Log.v("Pattern Custom X Location is:", String.valueOf(x2));
    	Log.v("Screenwidth is:", String.valueOf(StartScreen.screenWidth));
    	Log.v("Views Width is:", String.valueOf(skinCustomWidth));
    	Log.v("Views Width is:", String.valueOf(palleteWidth));
    	
    }
    /**
     * Tints swatch views 0 to 5 with their own rows so each one shows its color; index 6, the
     * custom swatch, is not tinted.
     */
    public void applyColorFilters() {
    	for(int i = 0; i < 6; i++){
    		((ImageView) skinViews[i]).setColorFilter(ColorFilters.createCombinedFilter(skinColorMatrix[i][0],skinColorMatrix[i][1],skinColorMatrix[i][2],skinColorMatrix[i][3]));
            ((ImageView) patternColorViews[i]).setColorFilter(ColorFilters.createCombinedFilter(patternColorMatrix[i][0],patternColorMatrix[i][1],patternColorMatrix[i][2],patternColorMatrix[i][3]));
    	}
	}
    /**
     * Restores the preset tables. Each row's four values go to createCombinedFilter in order, and
     * the custom palette path fills the last two slots with SatVal and Hue. Rows 0 and 6 are all
     * zero, and the skin and pattern tables hold the same values.
     */
    public void resetColorMatrices() {
    	// Skin colorMatrix.
		skinColorMatrix[0][0] = 0;skinColorMatrix[0][1] = 0;skinColorMatrix[0][2] = 0;skinColorMatrix[0][3] = 0;
		skinColorMatrix[1][0] = -20;skinColorMatrix[1][1] = -10;skinColorMatrix[1][2] = -30;skinColorMatrix[1][3] = 35;
		skinColorMatrix[2][0] = 0;skinColorMatrix[2][1] = 0;skinColorMatrix[2][2] = -60;skinColorMatrix[2][3] = 120;
		skinColorMatrix[3][0] = -25;skinColorMatrix[3][1] = -20;skinColorMatrix[3][2] = -70;skinColorMatrix[3][3] = 158;
		skinColorMatrix[4][0] = -10;skinColorMatrix[4][1] = 0;skinColorMatrix[4][2] = -55;skinColorMatrix[4][3] = -120;
		skinColorMatrix[5][0] = -40;skinColorMatrix[5][1] = -60;skinColorMatrix[5][2] = 0;skinColorMatrix[5][3] = -55;
		skinColorMatrix[6][0] = 0;skinColorMatrix[6][1] = 0;skinColorMatrix[6][2] = 0;skinColorMatrix[6][3] = 0;
		// Pattern colorMatrix.
		patternColorMatrix[0][0] = 0;patternColorMatrix[0][1] = 0;patternColorMatrix[0][2] = 0;patternColorMatrix[0][3] = 0;
		patternColorMatrix[1][0] = -20;patternColorMatrix[1][1] = -10;patternColorMatrix[1][2] = -30;patternColorMatrix[1][3] = 35;
		patternColorMatrix[2][0] = 0;patternColorMatrix[2][1] = 0;patternColorMatrix[2][2] = -60;patternColorMatrix[2][3] = 120;
		patternColorMatrix[3][0] = -25;patternColorMatrix[3][1] = -20;patternColorMatrix[3][2] = -70;patternColorMatrix[3][3] = 158;
		patternColorMatrix[4][0] = -10;patternColorMatrix[4][1] = 0;patternColorMatrix[4][2] = -55;patternColorMatrix[4][3] = -120;
		patternColorMatrix[5][0] = -40;patternColorMatrix[5][1] = -60;patternColorMatrix[5][2] = 0;patternColorMatrix[5][3] = -55;
		patternColorMatrix[6][0] = 0;patternColorMatrix[6][1] = 0;patternColorMatrix[6][2] = 0;patternColorMatrix[6][3] = 0;
		
    }
	@Override
	public void onConfigurationChanged(android.content.res.Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Orientations other than portrait or landscape leave the flag unchanged.
	    if(newConfig.orientation == android.content.res.Configuration.ORIENTATION_PORTRAIT){landscape = false;}else if(newConfig.orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE){landscape = true;}
	}
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    	// On a restore while the last known orientation is landscape, the initializer runs once
    	// more with true before the usual call.
    	if(savedInstanceState != null && landscape)
    	{
    		AppInitializer.initialize(this,true);
    	}
    	// No screen opens this one, so the StartScreen statics it reads (package name, screen
    	// size) are filled here.
    	AppInitializer.initialize(this, false);
    	new Handler();
        setContentView(R.layout.activity_create_skin);
        
        // The dragon view must exist in activity_create_skin, because it is used at once without a
        // null check.
        dragonView = (CustomView) findViewById(R.id.CustDragon);
        // The layout hides this view, which only this screen draws on.
        dragonView.setVisibility(View.VISIBLE);
        // Raising both frames keeps them drawn above the swatches and the dragon as they slide in.
        findViewById(R.id.skincustomcolor).bringToFront();
        findViewById(R.id.patterncustomcolor).bringToFront();
        
        // A new engine is built on each creation and given the handler, so its bounds messages
        // reach BoundsHandler; it is initialized here, before setup registers any frames.
        colorController = new RaceEngine(this, handler);
        
        colorController.initialize();
    	// The selected race id defaults to 3, and the display name defaults to racename3 when no
    	// name is stored under racename plus that id.
    	SharedPreferences preferences = getSharedPreferences("StoredInfo", 0);
		String selectedRaceId = preferences.getString("selected", "3");
    	String dragonName = preferences.getString("racename" + selectedRaceId, "racename3");
        ((TextView) findViewById(R.id.racename)).setText(dragonName);
        
		// Presets are loaded before applyColorFilters runs and before any swatch touch reads them.
		resetColorMatrices();
		
		// Done Button View Initialization.
        ImageView doneButton = (ImageView) findViewById(R.id.button_confirm);
        doneButton.setOnTouchListener(new DoneButtonTouchListener(this,doneButton));
        
        // Back Button View Initialization.
        ImageView backButton = (ImageView) findViewById(R.id.button_back);
        backButton.setOnTouchListener(new CreateHeadTouchListener(this,backButton));
        
        // Touch listeners for the skin and pattern color views.
        for(int i = 0; i < skinViews.length; i++){
        	// Ids are looked up by name, skin1 to skin7 and patterncolor1 to patterncolor7; each
        	// must exist in the layout, because the view is used without a null check.
        	int skinViewID = getResources().getIdentifier("skin" + String.valueOf(i+1), "id", getPackageName());
        	skinViews[i] = findViewById(skinViewID);
        	skinViews[i].setOnTouchListener(new ViewTouchListener());
        	int patternColorViewID = getResources().getIdentifier("patterncolor" + String.valueOf(i+1), "id", getPackageName());
        	patternColorViews[i] = findViewById(patternColorViewID);
        	patternColorViews[i].setOnTouchListener(new ViewTouchListener());
        }
       
        // Touch listeners for the pattern type views.
        for(int i = 0; i < patternTypeViews.length; i++){
        	// patterntype1 to patterntype5 must also exist in the layout for the same reason.
        	int patternTypeViewID = getResources().getIdentifier("patterntype" + String.valueOf(i+1), "id", getPackageName());
        	patternTypeViews[i] = findViewById(patternTypeViewID);
        	patternTypeViews[i].setOnTouchListener(new ViewTouchListener());
        }
        findViewById(R.id.custompatterncolorpallete).setOnTouchListener(new ViewTouchListener());
        findViewById(R.id.customcolorpallete).setOnTouchListener(new ViewTouchListener());
        // Tints the swatches now that the views and presets are in place.
        applyColorFilters();
   	
    }
    @Override
    protected void onPause(){
    	super.onPause();
    }
    @Override
    protected void onResume() {
    	// Clearing setupDone makes the next window focus rerun setup and blocks touches until it
    	// has run.
    	Boolean setupStatus = false;
    	setupDone = setupStatus;
    	Log.v("onResume", "Called!");
        super.onResume();
        if(dragonView != null){dragonView.resume();}
        if(colorController != null){colorController.resume();}
    	// Set last, so setup and touches only start after the dragon view and engine have resumed.
    	resumed = true;
        
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
    	
    	
    }
	@Override
    public void onWindowFocusChanged(boolean hasFocus){
		super.onWindowFocusChanged(hasFocus);
		// Setup runs here rather than in onCreate because views have been measured by the time the
		// window gains focus.
		Boolean setupStatus = true;
    	// Run the setup once after each resume.
    	if(resumed == true && !(setupDone) ){
    		SharedPreferences preferences = getSharedPreferences("StoredInfo", 0);
    		layoutCustomColorViews();
    		// The skin frame is registered with 0 as its x and the pattern frame with its
    		// right-aligned x; these match the slideTo targets the seventh swatches use.
    		colorController.registerView("skincustomcolor", (100), 0f);
    		// Filled right after the matching registration, since BoundsHandler pairs
    		// customViews[i] with the engine's entry i.
    		customViews[0] = findViewById(R.id.skincustomcolor);
    		float x = StartScreen.screenWidth - findViewById(R.id.patterncustomcolor).getWidth();
    		colorController.registerView("patterncustomcolor", (100), x);
    		customViews[1] = findViewById(R.id.patterncustomcolor);
    		// The static kinds and count are copied after both registrations, so BoundsHandler
    		// sees both frames.
    		viewKinds = colorController.getViewTypes();
    		viewCount = colorController.getViewCount();
    		
    		// Layer 0 gets the selected race image and layer 1 gets pattern 1, which stays
    		// switched off until a pattern type is chosen.
    		dragonView.loadBitmap(0, "dragonrace" + preferences.getString("selected", "3"));
    		// Pattern 1.
    		dragonView.loadBitmap(1, "skinpattern1");
    		dragonView.deactivateSprite(1);
    		// Bounds are set only now, after layout, so the dragon view gets its real screen
    		// rectangle.
    		updateViewBounds(dragonView);
    		Log.v("Params Set", "true");
    		
    		String skinName = preferences.getString("selected", "3");
    		int resourceId = getResources().getIdentifier("dragonrace" + skinName, "drawable", getPackageName());
    		// The engine starts before setupDone is set, so touches are accepted only once it is
    		// running.
    		colorController.start();
    		setupStatus = true;
    		setupDone = setupStatus;
    		
    	}Log.v("On window Focus", String.valueOf(true)); 
	}
	 
}
