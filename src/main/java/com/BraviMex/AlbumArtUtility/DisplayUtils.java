/*
 * Measures the screen for sizing. It reads display metrics, adjusts the reported dpi by checking
 * it against Android's standard density buckets, and turns pixels and dpi into a diagonal in
 * inches. setdpi writes xdpi and ydpi into fields that each metrics method then copies into its
 * result, so it must run before those fields are read. The max-size variant also tries to get the
 * full display size, falling back to requesting each orientation in turn.
 */
package com.BraviMex.AlbumArtUtility;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

public class DisplayUtils {
	/**
	 * Results of the last setdpi call, shared by all methods of one instance.
	 */
	float xdpi,ydpi;
	
	
	public DisplayMetrics getDisplayMetrics(Context context,Activity activity){
		@SuppressWarnings("deprecation")
        Display display = activity.getWindowManager().getDefaultDisplay();
		DisplayMetrics dm = new DisplayMetrics();
		display.getMetrics(dm);
		setdpi(dm);
		dm.xdpi = xdpi;
		dm.ydpi = ydpi;
		return dm;
	}
	
	
	@SuppressWarnings("deprecation")
	public DisplayMetrics getDisplayMetricsMaxSize(Context context,Activity activity,boolean isPortrait){
        Display display = activity.getWindowManager().getDefaultDisplay();
        DisplayMetrics dm = new DisplayMetrics();
        display.getMetrics(dm);
        setdpi(dm);
        dm.xdpi = xdpi;
        dm.ydpi = ydpi;
        
        // The raw size comes from getRealSize; any failure falls back to measuring both
        // orientations.
        try {
        	Point realSize = new Point();
        	display.getRealSize(realSize);
            dm.widthPixels = realSize.x;
            dm.heightPixels = realSize.y;
        } catch (Exception ex) {
            // Measure the display in both orientations and keep the larger sides
            int height1,width1,height2,width2;
            int currentOrientation = context.getResources().getConfiguration().orientation;
            if (currentOrientation == Configuration.ORIENTATION_LANDSCAPE){
            	DisplayMetrics dm1 = getDisplayMetrics(context,activity);
            	width1 = dm1.widthPixels; height1 = dm1.heightPixels;
            	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            	DisplayMetrics dm2 = getDisplayMetrics(context,activity);
            	width2 = dm2.heightPixels; height2 = dm2.widthPixels;
            }else{
            	DisplayMetrics dm1 = getDisplayMetrics(context,activity);
            	width1 = dm1.heightPixels; height1 = dm1.widthPixels;
            	activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            	DisplayMetrics dm2 = getDisplayMetrics(context,activity);
            	width2 = dm2.widthPixels; height2 = dm2.heightPixels;
            }
            // Leaves the orientation the caller asks for, which need not be the one in use before.
            if (isPortrait) activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            else activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            
            // In both branches width1 and width2 hold the long side and height1 and height2 the
            // short side, so the max keeps the larger long and short sides seen.
            int maxwidth = width1 > width2 ? width1 : width2;
            int maxheight = height1 > height2 ? height1 : height2;
            
            // The larger long side goes on whichever axis is currently longer in dm.
            if (dm.widthPixels > dm.heightPixels){
            	dm.widthPixels = maxwidth; dm.heightPixels = maxheight;
            } else {
            	dm.heightPixels = maxwidth; dm.widthPixels = maxheight;
            }
            
        }
        
        return dm;
	}
	
	
	 public float getScreenSize(Context context,Activity activity) {
		 DisplayMetrics dm = getDisplayMetrics(context,activity);
		 
	     double x = Math.pow(dm.widthPixels/dm.xdpi,2);
	     double y = Math.pow(dm.heightPixels/dm.ydpi,2);
	     double D = Math.sqrt(x+y);
	     // Rounds to one decimal: a 1080x1920 screen with an adjusted dpi of 480 gives sqrt(2.25²
	     // + 4²) ≈ 4.59, so 4.6.
	     float ScreenSize = Math.round(D *10)/10.0F;
	     
	     return ScreenSize ;
	 }
	 
	 /**
	  * Same diagonal as getScreenSize, but from pixel counts passed in, such as those from
	  * getDisplayMetricsMaxSize, with the adjusted dpi.
	  */
	 public float getScreenSizeMax(Context context,Activity activity,int widthPixels,int heightPixels) {
		 DisplayMetrics dm = getDisplayMetrics(context,activity);
		 
	     double x = Math.pow(widthPixels /dm.xdpi,2);
	     double y = Math.pow(heightPixels/dm.ydpi,2);
	     double D = Math.sqrt(x+y);
	     float ScreenSize = Math.round(D *10)/10.0F;
	     
	     return ScreenSize ;
	 }
	 
	 
	 public void setdpi(DisplayMetrics dm){
		 // The density as a dpi value; for example, a density of 2.0 gives 320.
		 int deviceDensity = (int)(DisplayMetrics.DENSITY_DEFAULT*dm.density);
		 boolean indensities = false;
		 int[] densities = {DisplayMetrics.DENSITY_LOW,DisplayMetrics.DENSITY_MEDIUM,DisplayMetrics.DENSITY_HIGH,DisplayMetrics.DENSITY_XHIGH};
		 
		 for (int i = 0;i<densities.length;i++){ if (deviceDensity == densities[i])indensities=true; }
		 
		 xdpi = 0;
		 // Snaps the reported xdpi to the nearer of the two buckets around it: 200 lies between
		 // 160 and 240, whose integer midpoint is 200, so it snaps to 240.
		 for (int i = 0;i < densities.length-1;i++){
			 if (dm.xdpi >= densities[i] && dm.xdpi <= densities[i+1]){
				 if (dm.xdpi < ((densities[i] + densities[i+1])/2) ) xdpi = densities[i];
				 else xdpi = densities[i+1];
				 break;
			 }
		 }
		 // Values outside 120 to 320 snap to the nearest end.
		 if (xdpi == 0){
			 if (dm.xdpi < (densities[0]) ) xdpi = densities[0];
			 if (dm.xdpi > (densities[densities.length-1])) xdpi = densities[densities.length-1];
		 }
		 // The reported xdpi is kept only when it snaps to the device's own bucket; otherwise the
		 // density-derived value replaces it. With a density of 2.0, a reported 305 snaps to 320
		 // and is kept, while 200 snaps to 240 and becomes 320.
		 if (xdpi == deviceDensity && indensities) xdpi = dm.xdpi;
		 else xdpi = deviceDensity;


		 // Same snapping and check for the vertical dpi.
		 ydpi = 0;
		 for (int i = 0;i < densities.length-1;i++){
			 if (dm.ydpi >= densities[i] && dm.ydpi <= densities[i+1]){
				 if (dm.ydpi < ((densities[i] + densities[i+1])/2) ) ydpi = densities[i];
				 else ydpi = densities[i+1];
				 break;
			 }
		 }
		 if (ydpi == 0){
			 if (dm.ydpi < (densities[0]) ) ydpi = densities[0];
			 if (dm.ydpi > (densities[densities.length-1])) ydpi = densities[densities.length-1];
		 }
		 if (ydpi == deviceDensity && indensities) ydpi = dm.ydpi;
		 else ydpi = deviceDensity;

	 }

}
