/*
 * Lets the user search the web for album art, page through the results and save the chosen
 * picture. A search runs on a background thread. It downloads an image search results page and
 * pulls each link's imgurl, w and h query parameters into four parallel lists. It then starts
 * loading the first result. Next and previous clicks move imgno and start a startloadImageThread,
 * which cancels and waits out any running loadImageThread before starting a fresh one. That thread
 * downloads, decodes, scales and rounds the bitmap into centerBmp. View updates are posted through
 * the handler, and saving passes centerBmp to AlbumArtUtility.setAlbumArt and closes the activity.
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
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

public class DownloadArt2 extends Activity{

	ImageButton btnnext,btnprev;
	Button btnsave,btncancel,btnsearch;
	ImageView centerimg;
	EditText textbox;
	TextView textinfo,textno;
	ProgressBar progressBar;
	startloadImageThread startthread;
	loadImageThread loadthread;
	BitmapFactory.Options decodeOptions;
	Handler handler;
	Activity activity;
	/**
	 * Caps both the result count requested in the search URL and the index at which next wraps
	 * back to 0.
	 */
	int total = 10;
	/**
	 * Index into the four parallel lists of the result being shown or loaded; the click handlers,
	 * the search thread and the load threads all read or change it.
	 */
	int imgno = 0;
	// Failed loads in a row; once every result has failed, a failure no longer skips on.
	int failed = 0;
	/**
	 * True while startsearch is collecting links; next and previous clicks do nothing during that
	 * time.
	 */
	boolean searching = false;
	/**
	 * Direction of the last move; a failed load uses it to skip on the same way.
	 */
	boolean forward = true;
	
    Bitmap centerBmp = null;
	/**
	 * Each link with an image URL adds exactly one entry to each of the four lists, so one index
	 * addresses the same result in all of them.
	 */
	ArrayList<String> hreftags = new ArrayList<String>();
	ArrayList<Integer> hrefw = new ArrayList<Integer>();
	ArrayList<Integer> hrefh = new ArrayList<Integer>();
	ArrayList<String> hrefname = new ArrayList<String>();

	public DownloadArt2() {
		// The no-argument Handler binds to the constructing thread's looper, the main thread, so
		// posted runnables may touch views.
		handler = new Handler();
	}
			
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
        // Shared state is set before the layout is inflated; the content resolver is only assigned
        // once.
        AlbumArtUtility.resources = getResources();
        _root.setcachethumbpx(this,this);
        
        if(_root.localContentResolver==null)
        	_root.localContentResolver = getContentResolver();
        
		setContentView(R.layout.activity_download_art);
		
		activity = this;
		
		btnnext = (ImageButton) findViewById(R.id.nextimg);
		btnprev = (ImageButton) findViewById(R.id.previmg);
		btnsave = (Button) findViewById(R.id.btnsave);
		btncancel = (Button) findViewById(R.id.btncancel);
		btnsearch = (Button) findViewById(R.id.btnsearch);
		
		centerimg = (ImageView) findViewById(R.id.centerimg);
		
		textbox = (EditText)findViewById(R.id.textbox);
		textinfo = (TextView)findViewById(R.id.textinfo);
		textno = (TextView)findViewById(R.id.textno);
		
		progressBar = (ProgressBar) findViewById(R.id.progressBar);
		
		// Created but never started, so isAlive() and join() on them work before the first real
		// load.
		startthread = new startloadImageThread();
		loadthread = new loadImageThread();
		
		textbox.setText(AlbumArtUtility.searchtext);
		Toast.makeText(this, textbox.getText(), Toast.LENGTH_LONG).show();
		
		btnsearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				progressBar.setVisibility(View.VISIBLE);
				textinfo.setText(AlbumArtUtility.listtype+" - "+AlbumArtUtility.selectedtext);
				
				// Network work runs off the main thread, since Android does not allow it there.
				new Thread(){
					@Override
					public void run() {
						startsearch();
					}
				}.start();
			}
		});	

		btnnext.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				forward = true;
				
				if(!searching && hreftags.size()>0)
				{
					imgno++;
					// Wraps forward, e.g. with 10 results imgno 9 becomes 10 and then 0.
					if(imgno>=total || imgno >= hreftags.size())
					imgno = 0;
					
					// At most one starter runs at a time; while one is alive the click only moves
					// imgno.
					if(startthread.isAlive() == false)
					{	
						startthread = new startloadImageThread();
						startthread.start();
					}
				}
			}
		});	
		
		btnprev.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				forward = false;
				
				if(!searching && hreftags.size()>0)
				{
					imgno--;
					// Wraps backward from 0 to the last result.
					if(imgno<0)
					imgno = hreftags.size()-1;
					
					if(startthread.isAlive() == false)
					{	
						startthread = new startloadImageThread();
						startthread.start();
					}
				}
			}
		});	
		
		btnsave.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {		
				
		        if (AlbumArtUtility.listtype != null && AlbumArtUtility.selectedtext != null) {
		            
		        	// Saving needs a loaded bitmap; only a successful save marks thumbnailset,
		        	// drops the bitmap and closes the screen.
		        	if(centerBmp!=null)
		            if(AlbumArtUtility.setAlbumArt(centerBmp, false))
		            {
			            centerimg.setImageBitmap(null);
			        	AlbumArtUtility.thumbnailset = true;
			        	centerBmp = null;
			        	activity.finish();
		            }
		        }
			}
		});	
		
		btncancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
	        	activity.finish();
			}
		});
		
		// The first search starts on opening, without a click.
		textinfo.setText(AlbumArtUtility.listtype+" - "+AlbumArtUtility.selectedtext);
		
		new Thread(){
			@Override
			public void run() {
				startsearch();
			}
		}.start();	
	}
	
	///main searching, one search at a time
	public synchronized void startsearch()
	{
		// Reset so that a failed first load skips forward.
		forward = true;
		searching = true;
		
		// Encodes the text so spaces and symbols survive as one query parameter.
		String searchthistemp = URLEncoder.encode(textbox.getText().toString());
		
		try {
			URLConnection conn = new URL("https://www.google.com/search?num="+total+"&site=imghp&tbm=isch&q="+searchthistemp+"&safe=active").openConnection();
			
	        StringBuilder sb = new StringBuilder();
	        BufferedReader rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
	        String line;
	        try {
	            // Lines are joined without newlines; the scan below only looks for href
	            // attributes.
	            while ((line = rd.readLine()) != null) {
	                sb.append(line);
	            }
	            rd.close();
	        } catch (IOException e) {
	            e.printStackTrace();
	        }
	        
			String query = sb.toString();
			
			// The load threads read the lists, so they are let finish before the lists are refilled.
			startthread.join();
			loadthread.join();
			hreftags.clear();
			hrefw.clear();
			hrefh.clear();
			hrefname.clear();
			
			//collect image urls and sizes from the href links of the result page
			int indexhref;	
			while(true)
			{
				// Each pass consumes one href attribute from the front of query, so the loop ends
				// once none are left.
				indexhref = query.indexOf("href=\"");
				if(indexhref==-1) break;

				//skip to start of link
				query = query.substring(indexhref+6);

				//cut at closing quote
				indexhref = query.indexOf("\"");
				String hrefurl = query.substring(0,indexhref);
				query = query.substring(indexhref+1);
					
				// With no '?', indexOf gives -1 and the +1 makes it 0, so the whole link is parsed
				// as parameters.
				String tempquery = hrefurl.substring(hrefurl.indexOf("?")+1);
				
				if(tempquery!=null)
            	{
	            	ArrayList<String> ParamValues;
	            	
	            	// Links in the page source may have their separators HTML-escaped as "&amp;".
	            	if(tempquery.indexOf("&amp;")!=-1)
	            	{
	            		ParamValues = stringtolist(tempquery,"&amp;");
	            	}
	            	else
	            	{
	            		ParamValues = stringtolist(tempquery,"&");
	            	}
	            		
	            	if(ParamValues.size()>0)
			        {
			        	String param,val;

			        	boolean foundimg = false;
			        	int i,w=0,h=0;
			        	for(i=0;i<ParamValues.size();i++)
			        	{
			        		ArrayList<String> ParamValue = stringtolist(ParamValues.get(i),"=");
			        		// Only pieces that split into exactly a name and a value count; "flag"
			        		// or "a=b=c" are skipped.
			        		if(ParamValue.size()==2)
			        		{
				        		param = ParamValue.get(0);
				        		val = ParamValue.get(1);
					        	
					        	// Only the first imgurl of a link is kept.
					        	if(foundimg == false)
					        	if(param.equals("imgurl")||param.equals("imgUrl"))
					        	{
					        		hreftags.add(val);
					        		// Keeps the text after the last slash, e.g.
					        		// ".../covers/front.jpg" gives "front.jpg".
					        		hrefname.add(val.substring(val.lastIndexOf("/")+1));
					        		foundimg = true;
					        	}
					        	
					        	if(param.equals("w")||param.equals("W"))
					        		w = Integer.parseInt(val);
					        	
					        	if(param.equals("h")||param.equals("H"))
					        		h = Integer.parseInt(val);
			        		}
				        						        		
			        	}
			        	
			        	if(foundimg)
			        	{
			        		// Sizes are kept only when both are known; otherwise 0x0 is stored,
			        		// which later means no sampling.
			        		if(w!=0 && h!=0)
			        		{
			        			hrefw.add(w);
			        			hrefh.add(h);
			        		}
			        		else
			        		{
			        			hrefw.add(0);
			        			hrefh.add(0);
			        		}
			        	}
			        }
            	
            	}
				
			}//while loop
			
			// A new result set starts at its first image with the failure count cleared.
			if(hreftags.size()>0)
			{	
				searching = false;
				imgno = 0;
				failed = 0;
				if(startthread.isAlive() == false)
				{	
					startthread = new startloadImageThread();
					startthread.start();
				}
			}
			else
			{
				handler.post(new Runnable() {
					@Override
					public void run() {
						textno.setText("Error in Search");
						progressBar.setVisibility(View.GONE);
					}
				});	
			}
			
	    	
		} catch (Exception e) {
			
			e.printStackTrace();
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					textno.setText("Error in Search");
					progressBar.setVisibility(View.GONE);
				}
			});	

			//connection error
		}	
    	// Cleared after both success and error.
    	searching = false;
	}
	
	/**
	 * Loads the result at imgno on its own thread. It is only started by startloadImageThread,
	 * after any earlier load has ended.
	 */
	class loadImageThread extends Thread {
		@Override
		public void run() {
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(View.VISIBLE);
					centerimg.setImageBitmap(null);
				}
			});		
				
			// Keeps imgno inside the lists in case it points past their end.
			if(imgno>=hreftags.size())
				imgno = hreftags.size()-1;
			
	        // A fresh options object per load; the starter cancels through this field, so it must
	        // be set before decoding begins.
	        decodeOptions  = new BitmapFactory.Options();
	        decodeOptions.inScaled = true; //scale based on screen size
	        decodeOptions.inPurgeable = false;
		        
			String imageUrl = hreftags.get(imgno);    			
	        
			int desiredheight = _root.thumbsizepx;
			int w = desiredheight;int h = desiredheight;
			
			int ss=1;
			try {
				if(hrefw.get(imgno)<hrefh.get(imgno))
				{
					// Integer division. Example: 1200x900 with a 300px thumb uses the shorter
					// side, 900/300 = 3, so inSampleSize is 3. Sizes recorded as 0x0 give 0, and
					// decoding is left unsampled.
					ss = hrefw.get(imgno)/w;
				}
				else
				{
					ss = hrefh.get(imgno)/h;
				}
			} catch (Exception e) {
			}
			

			// inSampleSize is only set above 1; 0 or 1 leave full resolution.
			if(ss>1)
				decodeOptions.inSampleSize = ss;
			try {
				URL url = new URL(imageUrl);
				HttpURLConnection connection = (HttpURLConnection) url.openConnection();
				
				BitmapFactory.Options bmpoptssize = new BitmapFactory.Options();
				bmpoptssize.inJustDecodeBounds = true;
				InputStream iscc = connection.getInputStream();
				long ttmp = System.currentTimeMillis();
				Log.e("bitmap size",hrefw.get(imgno)+"x"+hrefh.get(imgno)+","+bmpoptssize.outWidth+"x"+bmpoptssize.outHeight+" time "+(System.currentTimeMillis()-ttmp));

				ttmp = System.currentTimeMillis();
				InputStream is = connection.getInputStream();
				
				centerBmp = null;				
				centerBmp = BitmapFactory.decodeStream(is, null, decodeOptions);			    
				Log.e("time to decode","time "+(System.currentTimeMillis()-ttmp));
				
				is.close();
				
				FileUtils fileUtils = new FileUtils();
				
				// An unreadable or cancelled decode returns null and is handled as a failure.
				if(centerBmp==null)
				throw new Exception();
				
				// Scaled to a square thumbnail first, then rounded.
				centerBmp = FileUtils.CreateScaledArtBitmap(centerBmp, _root.thumbsizepx, _root.thumbsizepx,  true);
				
				centerBmp = fileUtils.getRoundBitmap(centerBmp);
				failed = 0;
				
			    handler.post(new Runnable() {
					@Override
					public void run() {			
					    centerimg.setImageBitmap(centerBmp);
					}
				});
			    
			}
			catch(Exception e)
			{
			    // A load cancelled for a newer click is no failure; that click already moves on.
			    if(decodeOptions.mCancel)
			    	return;
			    
			    //skip to the next image in the current direction, until every result has failed in a row
			    final boolean skip = ++failed < hreftags.size();
			    // Example with three results that all fail: failed becomes 1 and then 2, each of
			    // which skips on, then 3, which equals the size and stops; the toast shows every
			    // time.
			    if(forward)
			    {
			        handler.post(new Runnable() {
						@Override
						public void run() {
					        if(skip) btnnext.performClick();
					        Toast.makeText(getApplicationContext(), "Null Image", Toast.LENGTH_LONG).show();
						}
					});
			    }
			    else
			    {
			        handler.post(new Runnable() {
						@Override
						public void run() {
					        if(skip) btnprev.performClick();
					        Toast.makeText(getApplicationContext(), "Null Image", Toast.LENGTH_LONG).show();
						}
					});
			    }
			}
	        
	        
	        // Reached after success or failure, but not after a cancelled load returns early.
	        handler.post(new Runnable() {
				@Override
				public void run() {
			        progressBar.setVisibility(View.GONE);
				}
			});			
			
		}
	}
	
	/**
	 * Makes sure only one load thread runs. It stops the running load before starting a new one
	 * for the current imgno, then updates the position label.
	 */
	class startloadImageThread extends Thread {
		@Override
		public void run() {
			if(loadthread.isAlive())
			{
				// Asks the running decode to stop early, then polls every 100 ms until that thread
				// ends.
				decodeOptions.requestCancelDecode();
				while(loadthread.isAlive())
				{
					try {
						// Nothing notifies this monitor, so the wait acts as a 100 ms sleep.
						synchronized(this) {
							this.wait(100);
						}
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
				}
			}
			loadthread = new loadImageThread();
			loadthread.start();
			
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Shows a 1-based position, e.g. imgno 0 of 8 results gives "1/8".
					textno.setText((imgno+1)+"/"+hreftags.size());
				}
			});	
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
     * Splits str at each occurrence of the whole separator. Empty pieces between adjacent
     * separators are kept, e.g. "a==b" with "=" gives a, empty, b. A trailing empty piece is
     * dropped, so "w=" gives just "w" and fails the two-part check in startsearch.
     */
    public ArrayList<String> stringtolist(String str,String chars)
    {
		String strtemp = ""+str;
		
		String charstring;
		
		int charscount = chars.length();

		int index;
		
		ArrayList<String> toreturn = new ArrayList<String>();
		
		while(true)
		{
		    index = strtemp.indexOf(chars);
		    
		    if(index==-1) break;
		    
		    charstring = strtemp.substring(0,index);
		    
		    toreturn.add(charstring);
		    
		    // Advances past the full separator length, so multi-character separators like "&amp;"
		    // are removed completely.
		    strtemp = strtemp.substring(index+charscount);

		}	    

		// Text after the last separator is added only when it is not empty.
		if(strtemp.length()>0)
		{
			toreturn.add(strtemp);
		}

		return toreturn;
    }
    
}
