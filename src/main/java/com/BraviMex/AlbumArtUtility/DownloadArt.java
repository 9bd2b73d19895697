/*
 * Lets the user pick cover art from a web image search. Opening the screen, or pressing search,
 * runs startsearch on a worker thread, which scrapes image urls and sizes from the result page
 * into four parallel lists. Next and previous move imgno through those lists and start a
 * startloadImageThread. That thread cancels and waits for any running loadImageThread before
 * starting a new one, which downloads, subsamples and crops the image. Worker threads post all
 * view changes through handler, and saving hands the shown bitmap to AlbumArtUtility.setAlbumArt
 * and closes the screen.
 */
package com.BraviMex.AlbumArtUtility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;

public class DownloadArt extends Activity {
	ImageButton btnnext,btnprev;
	Button btnsave,btncancel,btnsearch;
	ImageView centerimg;
	EditText textbox;
	TextView textinfo,textno;
	ProgressBar progressBar;
	/**
	 * imgno indexes the href lists; total is set to the result count after each search and bounds
	 * imgno on next.
	 */
	int total = 10, imgno = 0;
	/** Failed loads in a row; once every result has failed, a failure no longer skips on. */
	int failed = 0;
	/**
	 * searching makes next and previous ignore clicks while the lists are refilled; forward is the
	 * last direction clicked, reused to skip a failed image the same way.
	 */
	boolean searching = false, forward = true;
	Bitmap centerBmp = null;
	/**
	 * Options of the current load, kept in a field so that a new click can cancel that decode.
	 */
	BitmapFactory.Options decodeOptions;
	/**
	 * The four lists stay index-aligned: a link adds to all of them only when it has an imgurl.
	 */
	ArrayList<String> hreftags = new ArrayList<String>();
	ArrayList<Integer> hrefw = new ArrayList<Integer>();
	ArrayList<Integer> hrefh = new ArrayList<Integer>();
    ArrayList<String> hrefname = new ArrayList<String>();
	Activity activity;
    /**
     * Created with the activity on the UI thread, so posted runnables update the views there.
     */
    Handler handler = new Handler();
    startloadImageThread startthread;
    loadImageThread loadthread;
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) { 
		super.onCreate(savedInstanceState);

		_root.reducethumbsize = new File(FileUtils.folderpath + ".tsize").exists();
		AlbumArtUtility.resources = getResources();
		_root.setcachethumbpx(this,this);
		if (_root.localContentResolver == null){
			_root.localContentResolver = getContentResolver();
		}
		
		setContentView(R.layout.activity_download_art);
		activity = this;
		btnnext = (ImageButton) findViewById(R.id.nextimg);
		btnprev = (ImageButton) findViewById(R.id.previmg);
		btnsave = (Button) findViewById(R.id.btnsave);
		btncancel = (Button) findViewById(R.id.btncancel);
		btnsearch = (Button) findViewById(R.id.btnsearch);
		centerimg = (ImageView) findViewById(R.id.centerimg);
		textbox = (EditText) findViewById(R.id.textbox);
		textinfo = (TextView) findViewById(R.id.textinfo);
		textno = (TextView) findViewById(R.id.textno);
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		RelativeLayout.LayoutParams centerimgLP = new RelativeLayout.LayoutParams(_root.thumbsizepx,_root.thumbsizepx);
		centerimgLP.addRule(RelativeLayout.CENTER_IN_PARENT);
		centerimg.setLayoutParams(centerimgLP);
		
		// These threads are not started, so isAlive is false and join returns at once until real
		// threads replace them.
		startthread = new startloadImageThread();
		loadthread = new loadImageThread();
		textbox.setText(AlbumArtUtility.searchtext);
		Toast.makeText(this,textbox.getText(),Toast.LENGTH_LONG).show();
		btnsearch.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				progressBar.setVisibility(View.VISIBLE);
                textinfo.setText(AlbumArtUtility.listtype + " - " + AlbumArtUtility.selectedtext);
                // The network search cannot run on the UI thread; because startsearch is
                // synchronized, repeated clicks run one search after another.
                new Thread(){
                    public void run() {
                        startsearch();
                    }
                }.start();
			}
		});
		
		btnnext.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				forward = true;
				if (!searching && hreftags.size()>0){
					imgno += 1;
					// Wraps to the first result: with 10 results, next from index 9 goes to 0.
					if (imgno >= total || imgno >= hreftags.size()) imgno = 0;
					// While a start thread is still running, a click only moves imgno.
					if (!startthread.isAlive())
					{
						startthread = new startloadImageThread();
						startthread.start();
					}
				}
			}
		});
		
		btnprev.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				forward = false;
				if (!searching && hreftags.size()>0){
					imgno -= 1;
					// Wraps to the last result.
					if (imgno < 0) imgno = hreftags.size()-1;
					if (!startthread.isAlive())
					{
						startthread = new startloadImageThread();
						startthread.start();
					}
				}
			}
		});
		
		btnsave.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
	    		// Needs a chosen item and a loaded bitmap; the screen closes only when the save
	    		// reports success.
	    		if (AlbumArtUtility.listtype != null && AlbumArtUtility.selectedtext != null && centerBmp != null){
	    			if (AlbumArtUtility.setAlbumArt(centerBmp, false)){
	    				centerimg.setImageBitmap(null);
	    	    		AlbumArtUtility.thumbnailset = true;
	    	    		centerBmp = null;
                        activity.finish();
	    	    	}
	    		}
	    	}
	    });
		
		btncancel.setOnClickListener(new View.OnClickListener() {
	    	public void onClick(View v) {
				activity.finish();
	    	}
	    });
		
		
		// A search also starts at once when the screen opens, using the text preset from
		// AlbumArtUtility.searchtext.
		textinfo.setText(AlbumArtUtility.listtype + " - " + AlbumArtUtility.selectedtext);
        new Thread(){
            public void run() {
                startsearch();
            }
        }.start();
			
	}
	
	
	
	
	/**
	 * Runs on a worker thread, one search at a time: fetches the result page, waits for a running
	 * load to end, fills the href lists with up to 50 entries, then loads the first image.
	 */
	public synchronized void startsearch(){
		forward = true;
		searching = true;
		
		String searchthistemp = URLEncoder.encode(textbox.getText().toString());
		try {
			// When the system property searchurl is set, it replaces the default search address.
			URL url = new URL(System.getProperty("searchurl", "https://images.search.yahoo.com/search/images") + "?p=" + searchthistemp.replace(' ', '+') + "&toggle=1&cop=mss&ei=UTF-8");
	        URLConnection connection = url.openConnection();

	        StringBuilder builder = new StringBuilder();
	        // The page is read into one string with line breaks dropped; a read error keeps what
	        // was read so far.
	        BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	        try {
	            while (true) {
	                String line = reader.readLine();
	                if (line == null)
	                    break;
	                builder.append(line);
	            }
	            reader.close();
	        } catch (IOException e1) {
	            e1.printStackTrace();
	        }
			String query = builder.toString();
			
			// The load threads read the lists, so they are let finish before the lists are refilled.
			startthread.join();	loadthread.join();
			hreftags.clear();	hrefw.clear();	hrefh.clear();
            hrefname.clear();
            // Collect image urls and their sizes from the query parameters of the result links
            while (hreftags.size() <= 49){
            	int x = query.indexOf("href='");	
            	if (x == -1){break;}
            	// Cutting query past each match moves the scan forward, so each link is read once.
            	query = query.substring(x+6);
            	int y = query.indexOf("'");
            	String hrefurl = query.substring(0, y);
            	query = query.substring(y+1);
            	// Only links with a query string can carry the parameters, for example
            	// ...?imgurl=host%2Fa.jpg&w=600&h=400.
            	x = hrefurl.indexOf("?");
            	if (x != -1){
            		boolean foundimg;
            		int w,h;
            		w=0;h=0;
            		String tempquery = hrefurl.substring(x+1);
            		if (tempquery != null){
            			ArrayList<String> ParamValues = stringtolist(tempquery,"&");
            			if (ParamValues.size()>0){
            				foundimg=false;
	            			for (int i = 0;i < ParamValues.size();i++){
	            				ArrayList<String> ParamValue = stringtolist(ParamValues.get(i),"=");
	            				// A pair whose value holds another '=' splits into three parts and
	            				// is skipped.
	            				if (ParamValue.size()==2){
	            					String param = ParamValue.get(0);
	            					String val = ParamValue.get(1);
	            					// Only the first imgurl of a link is taken, while w and h are
	            					// read in whatever order they appear.
	            					if (foundimg==false){
	            						if (param.equals("imgurl")){
	            							val = URLDecoder.decode(val, "UTF-8");
	            							// A decoded value shorter than four characters, or a w
	            							// or h that is not a number, throws and ends the whole
	            							// search with "Error in Search".
	            							if (!val.substring(0,4).equals("http")){val = "http://" + val;}
	            							Log.e("imgurl",val);
	            							hreftags.add(val);
                                            // The name is the text after the last slash.
                                            hrefname.add(val.substring(val.lastIndexOf("/")+1));
	            							foundimg=true;
	            						}
	            					}
	            					if (param.equals("w")){
	            						w = Integer.parseInt(val);
	            					}
	            					if (param.equals("h")){
	            						h = Integer.parseInt(val);
	            					}
	            				}
	            			}
	            			if (foundimg){
	            				// If either size is missing, both become 0, which later leaves the
	            				// image unsampled.
	            				if (w == 0 || h == 0){
	            					w=0;h=0;
	            				}
	            				hrefw.add(w);
	            				hrefh.add(h);
	            			}
            			}
            		}
            	}
            }
            
            // Success resets the position and the failure count, then loads the first image.
            if(hreftags.size()>0){
            	searching = false;
            	imgno = 0;	failed = 0;
            	total = hreftags.size();
            	if (!startthread.isAlive())
            	{	startthread = new startloadImageThread();
            		startthread.start();
            	}
            }
            else {handler.post(new Runnable() { public void run() {
                    textno.setText("Error in Search");
    				progressBar.setVisibility(View.GONE);
                }});}
		} catch (Exception e1) {
			e1.printStackTrace();
			handler.post(new Runnable() { public void run() {
                textno.setText("Error in Search");
				progressBar.setVisibility(View.GONE);
            }});
		}
		
    	// Reached after both success and failure, so next and previous work again.
    	searching = false;
	}
	
	
	
	/**
	 * Runs between a click and a load, so that only one loadImageThread decodes at a time.
	 */
	class startloadImageThread extends Thread {
	    public void run() {
        	if (loadthread.isAlive()){
        		// Asks the running decode to stop early; that load then sees mCancel and returns
        		// without skipping.
        		decodeOptions.requestCancelDecode();
        		while (true){
        			if (!loadthread.isAlive()){break;}
        			try {
        				// Waits on its own monitor as a 100 ms pause; nothing notifies it, so it
        				// simply rechecks the load thread.
        				synchronized(this) {
        				this.wait(100);
        			}   } catch (InterruptedException e) {
        				e.printStackTrace();
        			}
        		}
        	}
        	loadthread = new loadImageThread();
        	loadthread.start();
			handler.post(new Runnable() { public void run() {
				// Shows the position counting from one, for example 1/50.
				textno.setText((imgno+1) + "/" + hreftags.size());
	        }});
        }
	}
	
	class loadImageThread extends Thread {
	    public void run() {
	    	handler.post(new Runnable() { public void run() {
	    		progressBar.setVisibility(View.VISIBLE);
	    		centerimg.setImageBitmap(null);
	        }});
	    	// Clamps imgno in case it is past the end of the lists.
	    	if (imgno >= hreftags.size()){imgno = hreftags.size()-1;}
	    	// Each load gets fresh options, so a cancel of the previous load does not carry over.
	    	decodeOptions = new BitmapFactory.Options();
	    	decodeOptions.inScaled = true;
	    	decodeOptions.inPurgeable = false;
	    	String imageUrl = hreftags.get(imgno);
	    	int ss=1,desiredheight;
	    	desiredheight = _root.thumbsizepx;
	    	try{
		    	// The sample size is the shorter side divided by the thumb size: 1600x1200 with
		    	// 300 px gives 4, while sizes of 0 give 0, which is not applied.
		    	if (hrefw.get(imgno) < hrefh.get(imgno)){
		    		ss=hrefw.get(imgno)/desiredheight;
		    	}else{
		    		ss=hrefh.get(imgno)/desiredheight;
		    	}
	    	}catch (Exception e){;}
	    	if (ss>1){decodeOptions.inSampleSize = ss;}
	    	try{
	    		URL imageLink = new URL(imageUrl);
				HttpURLConnection imageConnection = (HttpURLConnection) imageLink.openConnection();
				InputStream is = imageConnection.getInputStream();
				// Cleared first, so a failed download leaves no stale bitmap for save to use.
				centerBmp = null;	
				centerBmp = BitmapFactory.decodeStream(is,null,decodeOptions);
				is.close();
				
				if (centerBmp == null) {throw new Exception();}
	        	// Cropped to a square to fit the square view.
	        	centerBmp = FileUtils.CropSquareArtBitmap(centerBmp,true);
	        	// A good load resets the run of failures.
	        	failed = 0;
	        	handler.post(new Runnable() {
		    	    public void run() {
		    	        centerimg.setImageBitmap(centerBmp);
		    	    }
		    	});
	    	}catch (Exception e){
	    		// A load cancelled for a newer click is no failure; that click already moves on.
	    		if (decodeOptions.mCancel) return;
	    		// On failure it clicks on in the same direction to skip the image, until every
	    		// result has failed in a row.
	    		final boolean skip = ++failed < hreftags.size();
	    		if (forward == true){
	    			handler.post(new Runnable() {
	  	    	        public void run() {
		  	    	        if (skip) btnnext.performClick();
		  	    	        Toast.makeText(getApplicationContext(),"Null Image", Toast.LENGTH_LONG).show();
	  	    	        }
		  	    	});
	    		}else{
	    			handler.post(new Runnable() {
	  	    	        public void run() {
		  	    	        if (skip) btnprev.performClick();
		  	    	        Toast.makeText(getApplicationContext(),"Null Image", Toast.LENGTH_LONG).show();
	  	    	        }
		  	    	});
	    		}
	    	}
	    	// A cancelled load has already returned above, leaving the bar to the next load.
	    	handler.post(new Runnable() { public void run() {
	    		progressBar.setVisibility(View.GONE);
	        }});
	    }
	}

	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
	}
	
	
	/**
	 * Splits on the literal separator string. Empty pieces at the start or in the middle are kept
	 * and only a trailing empty piece is dropped, so "a&&b&" gives [a, "", b] and empty text gives
	 * an empty list.
	 */
	public ArrayList<String> stringtolist(String text,String chars){
		String strtemp = text + "";
		int x;
		int charscount = chars.length();
		ArrayList<String> toreturn = new ArrayList<String>();
		while (true){
			x = strtemp.indexOf(chars);
			if (x == -1){
				if (strtemp.length()>0){toreturn.add(strtemp);}
				break;
			}else{
				toreturn.add(strtemp.substring(0,x));
				strtemp = strtemp.substring(x+charscount);
			}
		}
		return toreturn;
	}
	
	
}
