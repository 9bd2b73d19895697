/*
 * Keeps the folder paths for cached thumbnails under external storage, creates those folders with
 * a .nomedia marker, and turns album art bitmaps into square, scaled or rounded thumbnails. The
 * path strings are static and built once from the storage root. The rounded methods read the
 * instance field round, which is fixed from _root.thumbsizepx when the instance is made, so
 * _root's size must be set first. getRoundBitmap, getRoundScaledBitmap and CreateScaledArtBitmap
 * recycle the source they receive, CropSquareArtBitmap does so only when it actually crops, and
 * CreateScaledBitmapNew only when asked, so callers must not touch a recycled source afterwards.
 */
package com.BraviMex.AlbumArtUtility;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.os.Environment;
import android.util.Log;

import java.io.File;

public class FileUtils {
    /**
     * Ends with a slash so the folder names below can be appended directly; every path here is
     * fixed when the class loads.
     */
    public static String sdpath = (Environment.getExternalStorageDirectory().getAbsolutePath() + "/");
    
    public static String folderpath = sdpath + "iSenseFiles/";
    public static String albumpath = folderpath + "Albumthumbs/";//Albums path
    public static String artistpath = folderpath + "Artistthumbs/";
    public static String playlistpath = folderpath + "Playlistthumbs/";
    public static String genrepath = folderpath + "Genrethumbs/";
    public static String folderthumbspath = folderpath + "Folderthumbs/";
    public static String songpath = folderpath + "Songthumbs/";
    
    /**
     * Becomes true on the first createalltextures call and stays true.
     */
    public static boolean createdonce = false;
    /**
     * border is the inset in pixels of the drawn rounded rect on each side; smooth is the number
     * of soft-edge steps used by the rounding methods.
     */
    public static int border=2, smooth=2, quality=100, count= 0;
    int thumbsbordercolor = Color.parseColor("#1A1A1A");
    public static String nfile = ".nomedia";
    Bitmap tempImage;
    
    /**
     * Evaluated per instance at construction, so an instance made while _root.thumbsizepx is still
     * 0 gets a radius of 0 and draws square corners; for 512 px it is 10.24 truncated to 10.
     */
    float round = (int) (_root.thumbsizepx*0.02);//corner radius of the rounded-rect rendering: 2% of _root.thumbsizepx
    
    /**
     * mkdirs also creates missing parents, so the iSenseFiles folder appears with the first call,
     * and folders that already exist are left as they are.
     */
    public void createDirectories() {
        try {
            new File(albumpath).mkdirs();
            new File(artistpath).mkdirs();
            new File(playlistpath).mkdirs();
            new File(genrepath).mkdirs();
            new File(folderthumbspath).mkdirs();
            new File(songpath).mkdirs();
        } catch (Exception e) {
            exitapplication();
        }
    }


    /**
     * Prepares the thumbnail folders and puts an empty .nomedia file in the top folder, which
     * tells Android's media scanner not to index these thumbnails as user pictures. Repeat calls
     * add nothing, because both mkdirs and the exists check skip what is already there.
     */
    public void createalltextures() {

        createDirectories();

        if(createdonce==false) createdonce = true;
        try {
            File noFile = new File(folderpath + nfile);
            if(!noFile.exists())    noFile.createNewFile();
        } catch(Exception e) {exitapplication();}
    }
    
    public void exitapplication() {
    }

    
    /**
     * The source is cropped to a width and height of size - border starting at (border, border),
     * so bmp must be at least size pixels on each side or createBitmap throws. The output keeps
     * the source's config, and the source is not recycled.
     */
    public Bitmap getBorderedBitmap(Bitmap bmp) {
        int size = _root.thumbsizepx;
        Bitmap tempBmp = Bitmap.createBitmap(size, size, bmp.getConfig());
        Canvas localCanvas = new Canvas(tempBmp);
        Paint localPaint = new Paint();
        localPaint.setDither(true);
        localPaint.setAntiAlias(true);
        localPaint.setFilterBitmap(true);
        // The shader draws the cropped copy with its top-left at canvas (0,0), and CLAMP repeats
        // its edge pixels wherever the drawn shape reaches past it.
        localPaint.setShader(new BitmapShader(Bitmap.createBitmap(bmp, border, border, -border + size, -border + size), Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        // With size 256 and border 2 the rounded rect spans 2 to 254, so a 2-pixel margin on each
        // side stays unpainted.
        localCanvas.drawRoundRect(new RectF(border, border, -border + size, -border + size), round, round, localPaint);
        return tempBmp;        
    }
    
    /**
     * Returns null for a null source or one with a side of 10 px or less. Otherwise it paints the
     * source unscaled at the top-left of a thumbsizepx square inside rounded corners. The source
     * is recycled on success and also when drawing fails.
     */
    public Bitmap getRoundBitmap(Bitmap bmp) {
     
        Bitmap tempBmp = null;
        try {
            int size = _root.thumbsizepx;
            if(  bmp == null || bmp.getWidth()<=10  || bmp.getHeight()<=10  ) { return tempBmp; }
            tempBmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas localCanvas = new Canvas(tempBmp);
            Paint localPaint = new Paint();
            localPaint.setDither(true);
            localPaint.setAntiAlias(true);
            localPaint.setFilterBitmap(true);
            localPaint.setShader(new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
            // Draws smooth+1 rounded rects, each inset one more pixel, with alpha
            // 255/(smooth+1-i); with smooth 2 that is 85, 127 and 255. The outer passes overlap
            // fewer times, so the edge fades in over a few pixels while the centre ends fully
            // opaque.
            for(int i=0; i<=smooth; i++) {
                localPaint.setAlpha( (255)/(smooth+1-i)  );
                localCanvas.drawRoundRect(new RectF(border+i, border+i, -border + size-i, -border + size-i), round, round, localPaint);
            }
            bmp.recycle();
            bmp=null;
            return tempBmp;
        }
        catch(Exception e) {
            Log.e("ERROR ROUNDING", "in function getRoundBitmap()");
            if(tempBmp!=null)  { tempBmp.recycle(); tempBmp=null; }
            if(bmp!=null)  { bmp.recycle(); bmp=null; }
            return null;
        }
    }
    
    /**
     * Like getRoundBitmap, but fits the source into a dstSize square first, scaling its shorter
     * side to dstSize.
     */
    public Bitmap getRoundScaledBitmap(Bitmap bmp, int dstSize) {
        Bitmap tempBmp = null;
        try {
            int size = dstSize;
            if(bmp == null || bmp.getWidth()<=10  || bmp.getHeight()<=10) { return tempBmp; }
            tempBmp = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
            Canvas localCanvas = new Canvas(tempBmp);
            Paint localPaint = new Paint();
            localPaint.setDither(true);
            localPaint.setAntiAlias(true);
            localPaint.setFilterBitmap(true);
            BitmapShader bs;
            if(bmp.getWidth() != size || bmp.getHeight() != size) { 
            	
            	bs = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP); 
            	
                Matrix m = new Matrix();
                float s=1;
                // Scales by the shorter side so the square is covered, then centres horizontally
                // only, so a tall image keeps its top. Example: 400x200 into 100 gives s 0.5, a
                // 200x100 image and dx -50, which cuts 50 pixels off each side.
                if(bmp.getWidth() > bmp.getHeight())
                    s = ((float)size/bmp.getHeight());    
                else
                    s = ((float)size/bmp.getWidth());
                float dx = (size-s*bmp.getWidth())/2;
                m.setScale(s,s);
                m.postTranslate(dx, 0);
                bs.setLocalMatrix(m);
            }
            else
                bs = new BitmapShader(bmp, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP); 
            
            localPaint.setShader(bs);

            // i is declared outside the loop so that afterwards it equals smooth, and the final
            // fill starts just inside the last ring.
            int i=0;
            for(i=0; i<smooth; i++) {
                localPaint.setAlpha( (i+1)*255/(smooth+1) );//alpha rises towards the inner edge
                Path pr = new Path();
                // The outer rect is wound clockwise and the next, one pixel smaller,
                // counter-clockwise, so under the default non-zero fill the path is a one-pixel
                // ring rather than a solid shape.
                pr.addRoundRect(new RectF(border + i, border + i, -border + size-i, (-border + size-i)), round,round, Path.Direction.CW);
                pr.addRoundRect(new RectF(border + (1+i), border + (1+i), -border + size-(1+i), (-border + size-(1+i))), round,round, Path.Direction.CCW);
                localCanvas.drawPath(pr, localPaint);
            }
            // The core inside the rings is drawn fully opaque; with smooth 2 the two rings get
            // alpha 85 and 170.
            localPaint.setAlpha(255);
            localCanvas.drawRoundRect(new RectF(border + i, border+ i, -border + size-i, -border + size-i), round, round, localPaint);
            bmp.recycle();
            bmp=null;
            return tempBmp;
        }
        catch(Exception e) {
            Log.e("ERROR ROUNDING", "in function getRoundScaledBitmap()");
            if(tempBmp!=null) {	tempBmp.recycle(); tempBmp=null; }
            if(bmp!=null)  { bmp.recycle(); bmp=null; }
            return null;
        }
    }
    
    
    /**
     * Builds a file name from the String hash. A null name is hashed as an empty string, giving 0,
     * and the minus sign of a negative hash becomes S, so -12345 becomes S12345.
     */
    public static String modifyFileName(String stringtemp) {
        
        if(stringtemp==null)
            stringtemp = "";
        stringtemp = stringtemp.hashCode() + "";
        stringtemp = stringtemp.replace('-', 'S');
        return stringtemp;
    }
    /**
     * Centre-crops a landscape source to a square of its height; a portrait source is cut to its
     * width from the top, since no translation is set for it. A square source is returned as the
     * same object without drawing or recycling. Otherwise the source is recycled and the new
     * bitmap returned.
     */
    public static Bitmap CropSquareArtBitmap(Bitmap src, boolean useFiltering) {
        Bitmap result = null;
        try {
            if(src == null || src.getWidth()<=10  || src.getHeight()<=10) { return null; }
            Matrix m = new Matrix();
            int size = 0;
            if(src.getWidth() != src.getHeight()) {
                
                float dx = 0;
                if(src.getWidth() > src.getHeight())  {
                    size = src.getHeight();                    
                    // The negative shift centres the crop: a 300x200 source gives size 200 and dx
                    // -50.
                    dx = (size-src.getWidth())/2.0F;
                    m.setTranslate(dx, 0);
                }
                else
                    size = src.getWidth();
                result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
                Canvas canvas = new Canvas(result);
                Paint paint = new Paint();
                paint.setDither(true);
                paint.setFilterBitmap(useFiltering);
                paint.setAntiAlias(true);
                canvas.drawBitmap(src, m, paint);
                src.recycle();
                src = null;
                // src now refers to the result, so the shared return below hands back either the
                // untouched square source or the crop.
                src=result;
            }
        } catch (Exception e) {
            Log.e("Crop Error","in function CropSquareArtBitmap()");
            e.printStackTrace();
            try {
            	//the new image may have been created, e.g. if an error occurs while drawing, so recycle both the initial and the resulting bitmap
                //the new image may not have been created, so recycle each bitmap only if not null
                if(result!=null) { result.recycle(); }
                if(src!=null) { src.recycle(); }
            } catch(Exception e1) {
            }
            src = null;
            return null;
        }
        return src;
    }
    
    /**
     * Scales so the source's shorter side matches the corresponding target side, then centres
     * horizontally; any vertical overflow is cut from the bottom. The source is recycled both on
     * success and on failure.
     */
    public static Bitmap CreateScaledArtBitmap(Bitmap src, int dstWidth, int dstHeight, boolean useFiltering) {
    	Bitmap result= null;
        try {
            if(src == null || src.getWidth()<=10  || src.getHeight()<=10) { return null; }
            Matrix m = new Matrix();
            float dx, s=1;
            dx = 0;
            if(src.getWidth() > src.getHeight()) {
                s = ((float)dstHeight/(src.getHeight()));
            }
            else {
                s = ((float)dstWidth/(src.getWidth()));
            }
            // Example: 200x400 into 100x100 gives s 0.5, a 100x200 image and dx 0, so the lower
            // half falls outside the target.
            dx = (dstWidth-src.getWidth()*s)/2;
            m.setScale(s,s);
            m.postTranslate(dx, 0);
            result = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setDither(true);
            paint.setFilterBitmap(useFiltering);
            paint.setAntiAlias(true);
            canvas.drawBitmap(src, m, paint);
            src.recycle();
            src = null;
        } catch (Exception e) {
            Log.e("Scaling Error","in function CreateScaledArtBitmap()");
            e.printStackTrace();
            try {
                if(result!=null) { result.recycle(); result=null; }
                if(src!=null) { src.recycle(); src=null; }
            } catch(Exception e1) {
            }
            src = null;
            return null;
        }
        return result;
    }
    
    /**
     * Uses the same scale choice as CreateScaledArtBitmap but without horizontal centring, so a
     * wide source keeps its left part. The source stays valid for the caller, and any failure,
     * including a null source, is thrown rather than turned into null.
     */
    public static Bitmap CreateScaledBitmapWithoutRecyling(Bitmap src, int dstWidth, int dstHeight, boolean useFiltering)
    throws Exception {
        Matrix m = new Matrix();
        float s=1;
        if(src.getWidth() > src.getHeight())
            s = ((float)dstHeight/(src.getHeight()));
        else
            s = ((float)dstWidth/(src.getWidth()));
        m.setScale(s,s);
        Bitmap result = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(result);
        Paint paint = new Paint();
        paint.setDither(true);
        paint.setFilterBitmap(useFiltering);
        paint.setAntiAlias(true);
        
        canvas.drawBitmap(src, m, paint);
        return result;
    }
        
    /**
     * With stretch, the axes scale separately to fill the target exactly. Without it, the shorter
     * side fits and a wide image is centred horizontally. The source is recycled only when recycle
     * is true.
     */
    public static Bitmap CreateScaledBitmapNew(Bitmap src, int dstWidth, int dstHeight, boolean stretch, boolean useFiltering, boolean recycle) {
        Bitmap result = null;
        try {
            float sx=1, sy=1, dx, dy;
            
            // A zero dimension is derived from the other to keep the aspect ratio, using integer
            // division: a 400x200 source with width 0 and height 100 gets width 200.
            if(dstWidth == 0){
                dstWidth = src.getWidth()*dstHeight/src.getHeight();
            }
            else if(dstHeight == 0)
                dstHeight = src.getHeight()*dstWidth/src.getWidth();
            
            Matrix m = new Matrix();
            dx = 0;
            if(stretch) {
                sx = ((float)dstWidth/(src.getWidth()));
                sy = ((float)dstHeight/(src.getHeight()));
            }
            else {
                if(src.getWidth() > src.getHeight()) {
                    sy = ((float)dstHeight/(src.getHeight()));
                    sx = sy;
                    dx = (dstWidth - src.getWidth()*sx)/2;
                }
                else {
                    sx = ((float)dstWidth/(src.getWidth()));
                    sy = sx;
                }
            }
            m.setScale(sx,sy);
            if(dx!=0) m.postTranslate(dx, 0);
            result = Bitmap.createBitmap(dstWidth, dstHeight, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(result);
            Paint paint = new Paint();
            paint.setDither(true);
            paint.setFilterBitmap(useFiltering);
            paint.setAntiAlias(true);
            canvas.drawBitmap(src, m, paint);
            if(recycle) { src.recycle(); src = null;}
        } catch (Exception e) {
            e.printStackTrace();
            try {
                if(result!=null) { result.recycle(); result = null;}
                if(src!=null && recycle) { src.recycle(); src = null;}
            } catch(Exception e1) {
            }
            // Any failure, including a zero-size target that createBitmap rejects, yields null.
            return null;
            
        }
        return result;
    }
    
}
