/*
 * Lets the user search the web for images of the current album or artist text, page through the
 * results and save one as album art. A background search downloads the image search results page
 * and pulls the imgurl, w and h parameters from each href into four parallel lists. The next and
 * previous buttons move imgno and start a startloadImageThread, which cancels and waits out any
 * running loadImageThread before starting a new one. The loader downloads the image at imgno,
 * decodes it at a reduced sample size, scales and rounds it into centerBmp, and posts it to the
 * view through the main-thread handler. Save passes centerBmp to AlbumArtUtility.setAlbumArt and
 * closes the activity on success.
 */
package com.BraviMex.AlbumArtUtility;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

public class DownloadArtBackup1 extends Activity {	
	Activity activity;
    /**
     * Options of the load in progress, kept here so a new starter thread can call
     * requestCancelDecode on them.
     */
    BitmapFactory.Options decodeOptions;
    /**
     * Number of results asked of the search, and the index at which the next button wraps back to
     * 0.
     */
    int total = 10;
    int imgno = 0;
    // Failed loads in a row; once every result has failed, a failure no longer skips on.
    int failed = 0;
    /**
     * True while startsearch rebuilds the lists; next and previous do nothing during that time.
     */
    boolean searching = false;
    /**
     * Direction of the last move, which the loader follows when it skips a failed result.
     */
    boolean forward = true;
    /**
     * Last bitmap that loaded fully; the save button stores only this.
     */
    Bitmap centerBmp = null;
    Button btnsearch, btnsave, btncancel;
    ImageButton btnnext;
    ImageButton btnprev;
    ImageView centerimg;
    TextView textno;
    EditText textbox;
    TextView textinfo;
    loadImageThread loadthread;
    startloadImageThread startthread;
    /**
     * The four lists are parallel, so index i in each describes the same result; hrefw and hrefh
     * hold 0 when a size is unknown.
     */
    ArrayList<String> hreftags = new ArrayList<String>();
    ArrayList<Integer> hrefw = new ArrayList<Integer>();
    ArrayList<Integer> hrefh = new ArrayList<Integer>();
    ArrayList<String> hrefname = new ArrayList<String>();
    /**
     * Built during construction on the main thread, so posted runnables run there and may touch
     * views.
     */
    Handler handler = new Handler();
    ProgressBar progressBar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Initialise the resources member variable, for global use
        AlbumArtUtility.resources = getResources();
        
        // Initialise the cached thumbnail pixel sizes
        _root.setcachethumbpx(this, this);
        
        if(_root.localContentResolver==null){
			_root.localContentResolver = getContentResolver();
		}
        
        setContentView(R.layout.activity_download_art);
        activity = this;
        
        btnnext = (ImageButton)findViewById(R.id.nextimg);
        btnprev = (ImageButton)findViewById(R.id.previmg);
        btnsave = (Button)findViewById(R.id.btnsave);
        btncancel = (Button)findViewById(R.id.btncancel);
        btnsearch = (Button)findViewById(R.id.btnsearch);
        centerimg = (ImageView)findViewById(R.id.centerimg);
        textbox = (EditText)findViewById(R.id.textbox);
        textinfo = (TextView)findViewById(R.id.textinfo);
        textno = (TextView)findViewById(R.id.textno);
        progressBar = (ProgressBar) findViewById(R.id.progressBar);
        
        startthread = new startloadImageThread();
        loadthread = new loadImageThread();
        
        textbox.setText(AlbumArtUtility.searchtext);
        Toast.makeText(this, textbox.getText(), Toast.LENGTH_LONG).show();
        btnsearch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	progressBar.setVisibility(ProgressBar.VISIBLE);
            	textinfo.setText(AlbumArtUtility.listtype + " - " + AlbumArtUtility.selectedtext);
            	new Thread()
				{
					public void run()
					{
		            	startsearch();
					}
				}.start();
            }
        });

        btnnext.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
            	forward=true;
            	if(!searching){
            		if(hreftags.size()>0){
	            		imgno++;
	            		// With 10 results, imgno 9 becomes 10 and wraps to 0.
	            		if(imgno>=total||imgno>=hreftags.size()){
	            			imgno=0;
	            		}
	            		// A click while a starter is still running only changes imgno and queues
	            		// no new load.
	            		if(!startthread.isAlive()){
	            			startthread = new startloadImageThread();
	            			startthread.start();
	            		}
            		}
            	}
            }
        });
        btnprev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	forward=false;
            	if(!searching){
            		if(hreftags.size()>0){
	            		imgno--;
	            		if(imgno<0){
	            			imgno=hreftags.size()-1;
	            		}
	            		if(!startthread.isAlive()){
	            			startthread = new startloadImageThread();
	            			startthread.start();
	            		}
            		}
            	}
            }
        });
        btnsave.setOnClickListener(new View.OnClickListener() {
        	@Override
        	public void onClick(View v) {
        		// Saving needs a selected list entry and a loaded bitmap; if setAlbumArt fails the
        		// activity stays open.
        		if((AlbumArtUtility.listtype!=null)&&(AlbumArtUtility.selectedtext!=null)){
	        		if(centerBmp!= null){
	            		boolean isSuccessful = AlbumArtUtility.setAlbumArt(centerBmp, false);
	            		if(isSuccessful){
	            			centerimg.setImageBitmap(null);
	            			AlbumArtUtility.thumbnailset=true;
	            			centerBmp=null;
	            			activity.finish();
	            		}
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
        textinfo.setText(AlbumArtUtility.listtype+" - "+AlbumArtUtility.selectedtext);
        
	    // Search the URL and save to an array
		new Thread()
		{
			public void run()
			{
            	startsearch();
			}
		}.start();
    }
    
    // One search at a time, so two searches never fill the lists together.
    public synchronized void startsearch(){
    	forward=true;
    	searching = true;
    	String searchthis = textbox.getText().toString();
        String searchthistemp = URLEncoder.encode(searchthis);
        try{
        	// num asks for total results.
        	URL url = new URL("https://www.google.com/search?num="+total+"&site=imghp&tbm=isch&q="+searchthistemp+"&safe=active");
        	URLConnection connection = url.openConnection();
	    	StringBuilder builder = new StringBuilder();
	    	BufferedReader reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));
	    	try{
                String line;
                while((line = reader.readLine()) != null) {
                    builder.append(line);
                }   
                reader.close();               
	    	}catch (IOException e){
	    		e.printStackTrace();
	    	}
	    	String query = builder.toString();
	    	try{
		    	// The raw page is also written to AlbumArtUtilitySearch.html on external storage;
		    	// any failure there is ignored.
		    	File tmphtml = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/AlbumArtUtilitySearch.html");
		    	FileOutputStream fout = new FileOutputStream(tmphtml);
		    	fout.write(query.getBytes());
		    	fout.close();
	    	}catch(Exception e1){}
        	// The load threads read the lists, so they are let finish before the lists are refilled.
        	startthread.join();
        	loadthread.join();
	    	hreftags.clear();
	    	hrefw.clear();
	    	hrefh.clear();
	    	hrefname.clear();
	    	// Each pass cuts query past the href just read, so indexOf moves forward until no href
	    	// is left; a missing closing quote makes substring throw and the search ends as an
	    	// error.
	    	while(true){
	    		int hrefindex = query.indexOf("href=\"");
	    		if(hrefindex==-1){
	    			break;
	    		}
	    		query = query.substring(hrefindex+6);
	    		int endindex = query.indexOf("\"");
	    		String hrefurl = query.substring(0, endindex);
	    		query = query.substring(endindex+1);        			    	    	
	    		String tempquery = hrefurl.substring(hrefurl.indexOf("?")+1);
	    		if(tempquery!=null){
	    			ArrayList<String> ParamValues;
	    			if(tempquery.indexOf("&amp;")!=-1){
	    				ParamValues = stringtolist(tempquery,"&amp;");
	    			}else{
	    				ParamValues = stringtolist(tempquery,"&");
	    			}
	        		if(ParamValues.size()>0){
	        			boolean foundimg = false;
	        			int w=0;
	        			int h=0;
	        			for(int i = 0; i < ParamValues.size(); i++){
	        				ArrayList<String> ParamValue = stringtolist(ParamValues.get(i),"=");
	        				// A pair such as "a=b=c" splits into three parts and is ignored.
	        				if(ParamValue.size()==2){
	        					String param = ParamValue.get(0);
	        					String val = ParamValue.get(1);
	        					// Only the first imgurl of an href counts; hrefname gets its last
	        					// path segment, "a.jpg" in the example.
	        					if((!foundimg)&&(param.equals("imgurl")||param.equals("imgUrl"))){
	        						hreftags.add(val);
	        						hrefname.add(val.substring(val.lastIndexOf('/')+1));
	        						foundimg = true;
	        					}
	        					if(param.equals("w") || param.equals("W")){
	        						// A non-numeric w or h throws and the whole search ends as
	        						// "Error in Search".
	        						w = Integer.parseInt(val);
	        					}
	        					if(param.equals("h") || param.equals("H")){
	        						h = Integer.parseInt(val);
	        					}
	        				}
	        			}
	        			if(foundimg){
	        				// If either size is missing, both are stored as 0 so the loader
	        				// decodes at full size.
	        				if(w==0||h==0){
	        					w=0;h=0;
	        				}
	        				hrefw.add(w);
	        				hrefh.add(h);
	        			}
	        		}
	    		}
	    	}
	    	// searching is cleared before the first load so next and previous work again; imgno
	    	// and failed restart for the new list.
	    	if(hreftags.size()>0){
	    		searching = false;
	    		imgno = 0;
	    		failed = 0;
	    		if(!startthread.isAlive()){
	    			startthread = new startloadImageThread();
	    			startthread.start();
	    		}
	    	}else{
	    		handler.post(new Runnable() {
				    @Override
				    public void run() {	
				    	textno.setText("Error in Search");
				    	progressBar.setVisibility(ProgressBar.GONE);
				    }
	    		});
	    	}
        }catch(Exception e){
        	e.printStackTrace();
        	handler.post(new Runnable() {
			    @Override
			    public void run() {	
			    	textno.setText("Error in Search");
			    	progressBar.setVisibility(ProgressBar.GONE);
			    }
    		});
        }
        // Reached after success and after every caught error, so the buttons are never left
        // locked.
        searching = false;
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
     * Splits str at each occurrence of chars: "a=1&b=2" with "&" gives ["a=1","b=2"]. Empty pieces
     * before a separator are kept, but an empty trailing piece is dropped, so "a&" gives ["a"].
     */
    public ArrayList<String> stringtolist(String str,String chars){
    	String strtemp = ""+str;
    	int charscount = chars.length();
    	ArrayList<String> toreturn = new ArrayList<String>();
    	while(true){
    		int index = strtemp.indexOf(chars);
    		if(index==-1){
    			if(strtemp.length()>0){
    				toreturn.add(strtemp);
    			}
    			break;
    		}else{
    			toreturn.add(strtemp.substring(0, index));
    			strtemp = strtemp.substring(index+charscount);
    		}
    	}
    	return toreturn;
    }
    
    /**
     * Runs off the main thread so the wait for the old loader does not block the UI; it polls
     * every 100 ms until that loader ends.
     */
    class startloadImageThread extends Thread{
    	@Override
    	public void run(){
    		if(loadthread.isAlive()){
    			decodeOptions.requestCancelDecode();
    			while(loadthread.isAlive()){
    				try {
						synchronized (this) {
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
					// Shows the position as, for example, "3/10".
					textno.setText((imgno+1)+"/"+hreftags.size());
				}
			});
    	}
    }
	/**
	 * Loads one result into centerBmp; on failure it clicks next or previous again so bad results
	 * are passed over.
	 */
	class loadImageThread extends Thread{
		@Override
		public void run() {
			handler.post(new Runnable() {
				@Override
				public void run() {
					progressBar.setVisibility(ProgressBar.VISIBLE);
					centerimg.setImageBitmap(null);
				}
			});
			// Clamps imgno to the last index when it points past the list.
			if(imgno>=hreftags.size()){
				imgno = hreftags.size()-1;
			}
	        // Fresh options for each load, so a cancel flag set on an earlier load does not stop
	        // this one.
	        decodeOptions = new BitmapFactory.Options();
	        decodeOptions.inScaled = true;
	        decodeOptions.inPurgeable = false;
	        final String imageUrl = hreftags.get(imgno);
	        int sampleSize=1;
	        int desiredheight = _root.thumbsizepx;
	        try{
	        	// The smaller side sets the sample size: w=800, h=600 and thumbsizepx 200 give
	        	// 600/200 = 3. Sizes of 0 give 0, and any exception leaves 1, so no sampling is
	        	// applied then.
	        	if(hrefw.get(imgno)<hrefh.get(imgno)){
	        		sampleSize = hrefw.get(imgno) / desiredheight;
	        	}else{
	        		sampleSize = hrefh.get(imgno) / desiredheight;
	        	}
	        }catch(Exception e){}
			if(sampleSize>1){
        		decodeOptions.inSampleSize = sampleSize;
        	}
			try{
    	    	URL imageURL = new URL(imageUrl);
    	    	HttpURLConnection imageConnection = (HttpURLConnection)imageURL.openConnection();
    	    	InputStream is = imageConnection.getInputStream();    	    	
    	    	// Cleared first so a failed load leaves nothing for the save button to store.
    	    	centerBmp = null;
    	    	centerBmp = BitmapFactory.decodeStream(is, null, decodeOptions);
            	is.close();
        		FileUtils fileUtils = new FileUtils();
	    		if (centerBmp == null){	    			
	    			// decodeStream returns null for data it cannot decode; throwing sends that
	    			// case to the failure path.
	    			throw new Exception();
	    		}
				// scale the decoded bitmap to thumbnail size and round it
				centerBmp = FileUtils.CreateScaledArtBitmap(centerBmp, 
				_root.thumbsizepx, 
				_root.thumbsizepx,
				true);
				centerBmp = fileUtils.getRoundBitmap(centerBmp);
				failed = 0;
				DownloadArtBackup1.this.handler.post(new Runnable() {
				    @Override
				    public void run() {	
				        centerimg.setImageBitmap(centerBmp);
				    }
				});
			}catch(Exception e){
				// A load cancelled for a newer click is no failure; that click already moves on.
				if(decodeOptions.mCancel){
					return;
				}
				// On failure, steps again in the direction the user last moved, so unreadable
				// results are skipped automatically, until every result has failed in a row.
				final boolean skip = ++failed < hreftags.size();
				if(forward){
					DownloadArtBackup1.this.handler.post(new Runnable() {
					    @Override
					    public void run() {					        
					        if(skip) btnnext.performClick();
					        Toast.makeText(getApplicationContext(), "Null Image", Toast.LENGTH_LONG).show();
					    }
			        });
				}else{
					DownloadArtBackup1.this.handler.post(new Runnable() {
					    @Override
					    public void run() {					        
					        if(skip) btnprev.performClick();
					        Toast.makeText(getApplicationContext(), "Null Image", Toast.LENGTH_LONG).show();
					    }
			        });
				}
			}
			// Hides the bar after success or failure; a cancelled load returns earlier, leaving
			// the bar to the load that replaced it.
			DownloadArtBackup1.this.handler.post(new Runnable() {
			    @Override
			    public void run() {	
			    	progressBar.setVisibility(ProgressBar.GONE);
			    }
			});
		}
	}
}
