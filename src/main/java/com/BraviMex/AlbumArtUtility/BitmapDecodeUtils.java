/*
 * Works out BitmapFactory decode options for a byte array, file or resource image. Each source
 * constructor stores its source, probes only the image bounds, and sets a sample size so the
 * decoded image stays near the given maximum, marking whether the source looked decodable. The
 * boolean constructor instead builds fixed options with no probing.
 */
package com.BraviMex.AlbumArtUtility;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class BitmapDecodeUtils {
	
	BitmapFactory.Options optionsToDecode = new BitmapFactory.Options();
	boolean isDecodable = false;
	String filepath;byte[] bytearray;
	/**
	 * The three codes select which stored source setAllOptions reads; they are constant variables,
	 * so the switch can use them as case labels.
	 */
	int resourceid;final int isFile = 0, isResource = 1, isByteArray = 2;
	
	
	/**
	 * The source field is set before setAllOptions, which reads it.
	 */
	BitmapDecodeUtils(byte[] dataarr,int maxwidth,int maxheight){
		bytearray = dataarr;
		setAllOptions( isByteArray,maxwidth,maxheight );
	}
	
	BitmapDecodeUtils(int resourceId,int maxwidth,int maxheight){
		resourceid = resourceId;
		setAllOptions( isResource,maxwidth,maxheight );
	}
	
	BitmapDecodeUtils(String filePath,int maxwidth,int maxheight){
		filepath = filePath;
		setAllOptions( isFile,maxwidth,maxheight );
	}
	
	/**
	 * isDecodable stays false here; with scaled false the decode keeps full size, with no density
	 * scaling and a sample size of 1.
	 */
	BitmapDecodeUtils(boolean scaled){
		optionsToDecode = new BitmapFactory.Options();
		optionsToDecode.inPreferredConfig = Bitmap.Config.ARGB_8888;
		optionsToDecode.inDither = true;
		if (!scaled){
			optionsToDecode.inScaled = false;
			optionsToDecode.inSampleSize = 1;
		}
	}
	
	// Reads only the bounds of the source and prepares decode options with a sample size fitting the maximum size
	private void setAllOptions(int decodetype,int maxwidth,int maxheight){
		BitmapFactory.Options options;
		options = new BitmapFactory.Options();
	    options.inJustDecodeBounds = true;
	    switch (decodetype) {
			case isByteArray:
				BitmapFactory.decodeByteArray(bytearray,0,bytearray.length,options);
				break;
			case isFile:
				BitmapFactory.decodeFile(filepath, options);
				break;
			case isResource:
				BitmapFactory.decodeResource(AlbumArtUtility.resources,resourceid,options);
				break;
		}
	    int tempW = options.outWidth;
	    int tempH = options.outHeight;
	    int samplesize = 1;
	    
	    // A failed bounds read leaves outWidth and outHeight at -1, so it lands here too, and
	    // optionsToDecode keeps its defaults.
	    if (tempW < 2 || tempH < 2) isDecodable = false;
	    else{
	    	// The smaller ratio wins: a 1200x800 source with a 300x300 limit gives min(4, 2) = 2;
	    	// a zero limit throws ArithmeticException.
	    	samplesize = Math.min(tempW/maxwidth, tempH/maxheight);
	    	if (samplesize < 1) samplesize = 1;
	    	isDecodable = true;
		    optionsToDecode = new BitmapFactory.Options();
		    optionsToDecode.inScaled = false;
		    optionsToDecode.inPreferredConfig = Bitmap.Config.ARGB_8888;
		    optionsToDecode.inDither = true;
		    optionsToDecode.inSampleSize = samplesize;
	    }
	}
}
