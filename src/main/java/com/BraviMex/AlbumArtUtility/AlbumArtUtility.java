/*
 * Lets the user pick a media category from a grid of six buttons, lists that category's albums,
 * artists, folders, playlists, genres or songs from the media store, and sets or clears cover art
 * for a chosen row. A category tap fills parallel lists of names, thumbnail paths and existence
 * flags, then shows them in a list overlay with a thumbnail per row. A row tap stores the
 * selection in static fields and opens an options dialog: gallery pick with crop, download, choose
 * from existing thumbnails, or clear. setAlbumArt and clearArt read those static fields, so a row
 * must be selected before they run. For albums with a media-store id, art goes to the provider's
 * album-art table; for every other row it is a PNG in a per-category folder, at the path built by
 * getoutpath. The grid, the list overlay and the all-thumbnails overlay are stacked in one
 * RelativeLayout, and the back button hides them from the top down.
 */
package com.BraviMex.AlbumArtUtility;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.NinePatchDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class AlbumArtUtility extends Activity
{
    /**
     * Points to the live instance from onCreate until onDestroy; getoutpath falls back to it to
     * load resources when the static resources field is null.
     */
    public static AlbumArtUtility self = null;	
    /**
     * Static so the static setAlbumArt can reach a content resolver and the external files
     * directory; it is the activity itself.
     */
    public static Context context = null;
    public static Resources resources = null;
    Activity activity = null;
    /**
     * These values match the positions in the items array built in onCreateDialog for id 0:
     * gallery 0, download 1, existing 2, clear 3.
     */
    static final int optionGallery = 0;
	static final int optionDownload = 1;
	static final int optionExisting = 2;
	static final int optionClear = 3;
	/**
	 * That items array has no fifth entry, so the dialog never delivers this value, and
	 * dialogclick does nothing for it.
	 */
	static final int optionCapture = 4;
    /**
     * Request code passed to startActivityForResult for the gallery pick and matched in
     * onActivityResult.
     */
    static final int handleImage = 0;
    /**
     * Holds the localized label of the chosen category. showlist, refreshListPaths, getoutpath and
     * dialogclick compare it to the same resource strings, so it must be set before any of them
     * runs.
     */
    public static String listtype = null;
    /**
     * selectedtext, selectedindex and selectedalbumid are written together by listbuttonlistener;
     * selectedindex indexes listnames and listnames2.
     */
    public static String selectedtext = null;
    /**
     * Built in dialogclick just before DownloadArt is started.
     */
    public static String searchtext = null;
    public static int selectedindex = 0;
    /**
     * This is -1 for any list other than Albums. That value sends setAlbumArt and clearArt down
     * the per-folder file path instead of the media-store path.
     */
    public static int selectedalbumid = 0;    
    /**
     * When this is true at onResume, the list paths are rebuilt and the flag is cleared.
     */
    public static boolean thumbnailset = false;
    MyListAdapter adapter;    
    /**
     * Appended to each sort column so the provider sorts case-insensitively; for example, "ALBUM
     * collate nocase" puts "abc" and "ABD" next to each other.
     */
    String nocase = " collate nocase"; 
    /**
     * Row padding, 10% of cachethumbpx truncated to int: an 80 px thumbnail gives 8 px.
     */
    int pad;
    public Bitmap thumbnonebmp;
    GridView maingrid;
    MyGridAdapter maingridadapter;
    GridView allthumbsgrid;
    AllThumbsAdapter allthumbsadapter;
    NinePatchDrawable btnbg;
    NinePatchDrawable btnbgh;
    NinePatchDrawable lbtnbg;
    NinePatchDrawable lbtnbgh;
    RelativeLayout mainlayout;
    LinearLayout listout;
    LinearLayout allthumbsout;
    ListView list;
    Animation fadein;
    Animation fadeout;    
    TextView[] buttons;
    float lasty;
    boolean moving;
    String thumbnone = "thumbnone";
    /**
     * Labels of the six category buttons, in grid order. Each label is also the button's content
     * description and becomes listtype when tapped.
     */
    ArrayList<String> buttonstext ;
    /**
     * listnames, listpaths and listpathsexists are parallel: index i in each describes the same
     * row. listnames2 (artist) and listalbumids are filled only for Albums, at the same index.
     */
    ArrayList<String> listnames;
    ArrayList<String> listnames2;
    ArrayList<Integer> listalbumids;    
    ArrayList<String> listpaths;
    ArrayList<Boolean> listpathsexists;
    /**
     * Absolute file paths shown by the all-thumbnails grid, rebuilt by showallthumbs.
     */
    ArrayList<String> allthumbspath = new ArrayList<String>();
    
    /**
     * The media provider's album-art table; appending an album id addresses that album's single
     * art row.
     */
    private static final Uri ARTWORK_URI = Uri.parse("content://media/external/audio/albumart");
    FileUtils fileUtils;    
    File imgFile;
    Uri imgUri;
    
    /**
     * Package names checked by isAppInstalled; every category except Albums needs one of the two
     * to be installed.
     */
    String iSenseMusicPackagename = "com.BraviMex.iSenseMusic";
    String iSenseMusicLitePackagename = "com.BraviMex.iSenseMusicLite";
    /**
     * Computed in both onCreate and onResume, so installing a package while this screen is paused
     * takes effect on return.
     */
    boolean iSenseInstalled = false;
    
    @Override
	protected void onDestroy()
	{	
		// Cleared so static code holding self does not reach a destroyed activity.
		self = null;
		super.onDestroy();
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {    	
        super.onCreate(savedInstanceState);
                
        // The statics are assigned first because the static setAlbumArt and getoutpath read them.
        self = this;        
        context = this;
        activity = this;       
                
        mainlayout = new RelativeLayout(context);
        mainlayout.setBackgroundColor(Color.BLACK);
        
        resources = this.getResources();

        // The flag depends only on whether a file named ".tsize" exists under
        // FileUtils.folderpath.
        _root.reducethumbsize = new File(FileUtils.folderpath + ".tsize").exists();
        
        // Installed is true if either the full or the lite package is found.
        if (!isAppInstalled(iSenseMusicPackagename) && !isAppInstalled(iSenseMusicLitePackagename))
        {
        	iSenseInstalled = false;
        }
        else
        {
        	iSenseInstalled = true;
        }	

        // These calls come before pad and the grid sizes because cachethumbpx and gridsizepx are
        // read right after them.
        _root.setinoutpaths(context);
        _root.setcachethumbpx(this, this);
  
    	pad = (int)(_root.cachethumbpx * 0.1);
        
    	// The resolver on _root is reused if already set, so only the first creation assigns it.
    	if (_root.localContentResolver == null)
    	{
            _root.localContentResolver = getContentResolver();
    	}
    	
        this.setContentView(mainlayout);
              
        fileUtils = new FileUtils();
        fileUtils.createalltextures();        
        
        buttonstext = new ArrayList<String>();
        listnames = new ArrayList<String>();
        listnames2 = new ArrayList<String>();
        listalbumids = new ArrayList<Integer>();
        listpaths = new ArrayList<String>();
        listpathsexists = new ArrayList<Boolean>();        
        
        // The casts require these drawables to be nine-patch resources; any other drawable type
        // throws ClassCastException here.
        btnbg = (NinePatchDrawable) resources.getDrawable(R.drawable.button);        
        btnbgh = (NinePatchDrawable) resources.getDrawable(R.drawable.buttonh);        
        lbtnbg = (NinePatchDrawable) resources.getDrawable(R.drawable.listbutton);        
        lbtnbgh = (NinePatchDrawable) resources.getDrawable(R.drawable.listbuttonh);        
    	
        fadein = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
        fadeout = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        
        // The order here sets the grid order. The same resource strings are compared against
        // listtype everywhere else, so adding a category means adding a branch in each of those
        // places.
        buttonstext.add(resources.getString(R.string.Albums));
        buttonstext.add(resources.getString(R.string.Artists));
        buttonstext.add(resources.getString(R.string.Folders));
        buttonstext.add(resources.getString(R.string.Playlists));
        buttonstext.add(resources.getString(R.string.Genres));
        buttonstext.add(resources.getString(R.string.Songs));
                
    	RelativeLayout.LayoutParams mainLP2 = null;
    	
        maingrid = new GridView(this);        
        maingridadapter = new MyGridAdapter();     
        maingrid.setAdapter(maingridadapter);
        // A transparent selector stops the grid from drawing its own highlight; pressed feedback
        // comes from buttonlistener swapping the background.
        maingrid.setSelector(new ColorDrawable(Color.TRANSPARENT)); 
        // AUTO_FIT with a fixed column width lets the grid fit as many square buttons per row as
        // the screen allows.
        maingrid.setNumColumns(GridView.AUTO_FIT);
        maingrid.setColumnWidth(_root.gridsizepx);
                
    	mainLP2 = new RelativeLayout.LayoutParams(
    			RelativeLayout.LayoutParams.FILL_PARENT, 
    			RelativeLayout.LayoutParams.FILL_PARENT);
    	
    	// maingrid is added first, so the two overlays added later draw above it.
    	mainlayout.addView(maingrid,mainLP2);

    	RelativeLayout.LayoutParams listoutlp = 
    			new RelativeLayout.LayoutParams(
    					RelativeLayout.LayoutParams.FILL_PARENT, 
    					RelativeLayout.LayoutParams.FILL_PARENT);
        	    	    	
    	LinearLayout.LayoutParams listlp = 
    			new LinearLayout.LayoutParams(
    					LinearLayout.LayoutParams.FILL_PARENT,
    					LinearLayout.LayoutParams.FILL_PARENT);
                
        listout = new LinearLayout(this);
        list = new ListView(context); 
        adapter = new MyListAdapter();
        list.setAdapter(adapter);
        listout.addView(list,listlp);
        mainlayout.addView(listout,listoutlp);
        // The list overlay stays hidden until showlist fills it.
        listout.setVisibility(View.GONE);

        // The default row image comes from a file named "defaultart" in FileUtils.folderpath when
        // one exists.
        File defArtFile = new File(FileUtils.folderpath + "defaultart");
        if (defArtFile.exists())
        {
        	thumbnonebmp = BitmapFactory.decodeFile(FileUtils.folderpath + "defaultart", _root.bitmapOptions);        	
        }

        // A null bitmap here means the file was missing or could not be decoded, so the bundled
        // drawable is used instead. Both paths end scaled to a cachethumbpx square.
        if (thumbnonebmp != null)
        {                                        
            thumbnonebmp = FileUtils.CreateScaledBitmapNew
                    (thumbnonebmp, _root.cachethumbpx, _root.cachethumbpx, true, true, true);      
        }
        else
        {		            
            // Decode options are sized for a cachethumbpx square before the bundled drawable is
            // decoded.
            BitmapDecodeUtils bu = new BitmapDecodeUtils(R.drawable.defaultartnew, _root.cachethumbpx, _root.cachethumbpx);        
		    thumbnonebmp = BitmapFactory.decodeResource(resources, R.drawable.defaultartnew, bu.optionsToDecode);
		    thumbnonebmp = FileUtils.CreateScaledBitmapNew
		            (thumbnonebmp, _root.cachethumbpx, _root.cachethumbpx, true, true, true);  		    
        }
        
        listout.setBackgroundColor(Color.BLACK);
        list.setScrollContainer(true);        
        list.setFocusable(true);
        list.setFocusableInTouchMode(true);
        list.setVerticalScrollBarEnabled(true);
        list.setVerticalFadingEdgeEnabled(true);           
        list.setHorizontalScrollBarEnabled(false);   
        list.setSmoothScrollbarEnabled(true);
        list.setDividerHeight(0);            	    	    
                
    	RelativeLayout.LayoutParams allthumbsoutLP = 
    			new RelativeLayout.LayoutParams(
    					RelativeLayout.LayoutParams.FILL_PARENT, 
    					RelativeLayout.LayoutParams.FILL_PARENT);
                
    	LinearLayout.LayoutParams allthumbsgridLP = 
    			new LinearLayout.LayoutParams(
    					LinearLayout.LayoutParams.FILL_PARENT, 
    					LinearLayout.LayoutParams.FILL_PARENT);   	
        
    	allthumbsout = new LinearLayout(this);
    	allthumbsout.setBackgroundColor(Color.BLACK);
    	allthumbsgrid = new GridView(this);
    	allthumbsadapter = new AllThumbsAdapter();    	
    	allthumbsgrid.setNumColumns(GridView.AUTO_FIT);        
    	allthumbsgrid.setSelector(new ColorDrawable(Color.TRANSPARENT));
    	// The column width equals cachethumbpx, matching the fixed cell size AllThumbsAdapter
    	// gives each cell.
    	allthumbsgrid.setColumnWidth(_root.cachethumbpx);
    	allthumbsgrid.setAdapter(allthumbsadapter);
        allthumbsout.addView(allthumbsgrid,allthumbsgridLP);
        allthumbsout.setVisibility(View.GONE);        
        // This overlay is added last, so it sits above both the grid and the list.
        mainlayout.addView(allthumbsout,allthumbsoutLP);        
    }

    /**
     * Handles presses on the category buttons. It returns true for every event so the view keeps
     * receiving events through ACTION_UP.
     */
    View.OnTouchListener buttonlistener = new View.OnTouchListener() 
    {        
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	v.setBackgroundDrawable(btnbgh);
                    break;
                case MotionEvent.ACTION_UP:                    	
                    // The content description holds the label set in MyGridAdapter.
                    String cdStr = (String)v.getContentDescription();
                	boolean showIt = true;                    
                    
                	// Albums always opens. Any other category opens only when iSenseInstalled is
                	// true; otherwise the install alert is shown instead of the list.
                	if (!cdStr.equals(resources.getString(R.string.Albums)))
                	{
	                    if (!iSenseInstalled)
	                    {
	                    	showIt = false;
	                    	showNotInstalledAlert();
	                    }
                	}

                	if (showIt)
                	{
	                    listtype = cdStr;                    
	                    showlist();
                	}
                	// falls through to restore the background
                case MotionEvent.ACTION_CANCEL:
                    v.setBackgroundDrawable(btnbg);
                    break;
            }
            return true;
        }
    };

    /**
     * Handles presses on list rows; it always consumes the event so ACTION_UP arrives.
     */
    View.OnTouchListener listbuttonlistener = new View.OnTouchListener() 
    {        
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN:
                	v.setBackgroundDrawable(lbtnbgh);
                    break;
                case MotionEvent.ACTION_UP:                   
                    // The tag holds the row position. MyListAdapter resets the tag on every bind,
                    // so a recycled row reports its current position.
                    selectedindex = (Integer)v.getTag();
                    selectedtext = listnames.get(selectedindex);
                    // listalbumids is empty for every list except Albums because showlist clears
                    // it first. A non-album row therefore always gets -1.
                    if (listalbumids.size() > 0)
                    {
                    	selectedalbumid = listalbumids.get(selectedindex);
                    }
                    else
                    {
                    	selectedalbumid = -1;
                    }
                    // Dialog 0 is a managed dialog: onCreateDialog builds it once and later calls
                    // reuse it.
                    showDialog(0);
                    // falls through to restore the background
                case MotionEvent.ACTION_CANCEL:
                	v.setBackgroundDrawable(lbtnbg);
                	break;
            }
            return true;
        }
    };
    
/**
 * Attached to the transparent view on top of each all-thumbnails cell, whose content description
 * is the image file path.
 */
View.OnTouchListener allthumbsgridlistener = new View.OnTouchListener() 
{        
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            	// A semi-transparent white overlay is shown while the cell is pressed.
            	v.setBackgroundColor(Color.parseColor("#66ffffff"));
                break;            	
            case MotionEvent.ACTION_UP:
            	try
            	{
            		String filepath = (String)v.getContentDescription();
            		File tempfile = new File(filepath);
            		if (tempfile.exists())
            		{
            			Bitmap bmp = BitmapFactory.decodeFile(filepath, _root.bitmapOptions);
            			if (bmp != null)
            			{
            				// The second argument is true only when the path starts with
            				// FileUtils.folderpath (indexOf returns 0). For example, a file under
            				// the albums folder passes true, so setAlbumArt only rescales it. An
            				// entry from _root.albumartinpath located elsewhere passes false, so
            				// setAlbumArt rounds it.
            				AlbumArtUtility.setAlbumArt(bmp,filepath.indexOf(FileUtils.folderpath) == 0);
            				allthumbsout.setVisibility(View.GONE);
	                        allthumbsout.startAnimation(fadeout);
            				// Input and output paths are refreshed before refreshListPaths, which
            				// reads _root.albumartinpath.
            				_root.setinoutpaths(context);
            				refreshListPaths();
            			}
            		}
            	}
            	catch (Exception e) {}
            	// falls through to clear the highlight
            case MotionEvent.ACTION_CANCEL:            	
            	v.setBackgroundColor(Color.TRANSPARENT);
            	break;
            default:
            	break;
        }
        
        return true;
    }
};
    
    private void showNotInstalledAlert()
    {
    	// The positive button opens a store page for the full package only, via ACTION_VIEW; the
    	// negative button and cancel just dismiss.
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder
		.setTitle(R.string.isensemusicnotinstalledtitle)
		.setMessage(R.string.isensemusicnotinstalledtext)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {				
				Intent gotomarket = 
						new Intent(Intent.ACTION_VIEW, 
								Uri.parse("https://play.google.com/store/apps/details?id=" + iSenseMusicPackagename));
				startActivity(gotomarket);	
			}
		})
		.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {				
				
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {	

			}
		})
		.setOnKeyListener(new DialogInterface.OnKeyListener() {
			public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
				// Returning true marks the search key as handled while this alert is shown; every
				// other key goes to default handling.
				if (keyCode == KeyEvent.KEYCODE_SEARCH) {
					return true;
				}										
				return false;
			}
		});
		
		AlertDialog alert = builder.create();
		alert.show(); 	
    }
    
     
    /**
     * Supplies one square button per label in buttonstext.
     */
    class MyGridAdapter extends BaseAdapter 
    {        
        public int getCount() {
            return buttonstext.size();
        }

        public Object getItem(int position) {
            return position; 
        }

        public long getItemId(int position) {            
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) 
        { 	
        	TextView txt;

        	// A recycled TextView keeps its background, listener and size, so only the text and
        	// content description are rebound.
        	if (convertView == null) 
            { 
                txt = new TextView(context);
                txt.setGravity(Gravity.CENTER);
                txt.setBackgroundDrawable(btnbg);
                txt.setOnTouchListener(buttonlistener);                                
                txt.setLayoutParams(new GridView.LayoutParams(
                		_root.gridsizepx, 
                		_root.gridsizepx));                
            } 
            else 
            {
                txt = (TextView) convertView;
            } 
        	
        	txt.setText(buttonstext.get(position));        	
            txt.setContentDescription(buttonstext.get(position));
            
            return txt; 
        }
    } 
    
    /**
     * Builds list rows of a thumbnail and a name from the parallel lists.
     */
    class MyListAdapter extends BaseAdapter 
    {        
        public int getCount() {
            return listnames.size();
        }

        public Object getItem(int position) {
            return position; 
        }

        public long getItemId(int position) {            
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) 
        { 
        	LinearLayout v;
            TextView txt;
            ImageView img;
            
            if (convertView == null) 
            { 
            	v = new LinearLayout(context);            	
            	v.setOrientation(LinearLayout.HORIZONTAL);
            	v.setPadding(pad,pad,pad,pad);
            	
            	// The tag is set in both branches so listbuttonlistener reads the position of the
            	// row currently bound.
            	v.setTag(Integer.valueOf(position));
            	v.setOnTouchListener(listbuttonlistener);
            	v.setBackgroundDrawable(lbtnbg);
            	
                img = new ImageView(context);
                txt = new TextView(context);
                txt.setPadding(pad,0,pad,0);
                
                LinearLayout.LayoutParams lpImg = new LinearLayout.LayoutParams
                		(_root.cachethumbpx, _root.cachethumbpx);            	
            	LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            			LinearLayout.LayoutParams.WRAP_CONTENT, 
            			LinearLayout.LayoutParams.WRAP_CONTENT);
            	
            	// The image is child 0 and the text is child 1; the recycle branch depends on
            	// these exact indexes.
            	v.addView(img, 0, lpImg);
            	v.addView(txt, 1, lp);
            	
            	
            } 
            else 
            { 
            	v = (LinearLayout) convertView;                
                v.setTag(Integer.valueOf(position));
                img = (ImageView) v.getChildAt(0);
                txt = (TextView) v.getChildAt(1);
                
            }
            
            try
            {
                txt.setText(listnames.get(position));        
                
                // Needs refreshListPaths to have filled listpathsexists to the size of listnames.
                // Any exception is swallowed, leaving the row as it was last bound.
                if (listpathsexists.get(position))
                {
                	String pathTmp = listpaths.get(position);
		            // The decoder helper is built for a cachethumbpx square and decides through
		            // isDecodable whether the file is decoded at all.
		            BitmapDecodeUtils bu 
		            	= new BitmapDecodeUtils(
		            			pathTmp, _root.cachethumbpx, _root.cachethumbpx);
		            Bitmap bmp = null;
		            if (bu.isDecodable)
		            {
		            	bmp = BitmapFactory.decodeFile(pathTmp, bu.optionsToDecode);		            
		            	bmp = FileUtils.CropSquareArtBitmap(bmp, true);
		            }
		            // If decoding or cropping gives null, the row shows the default thumbnail.
		            if (bmp != null)
	            	{
		            	img.setImageBitmap(bmp);
	            	}
		            else
		            {
		            	img.setImageBitmap(thumbnonebmp);
		            }
                }
                else
                {
                	img.setImageBitmap(thumbnonebmp);
                }
            }
            catch (Exception e){}            
            
            return v; 
        }
    } 
      
    /**
     * Shows every file gathered by showallthumbs as a square cell with a touch layer on top.
     */
    class AllThumbsAdapter extends BaseAdapter 
    {        
        public int getCount() {
            return allthumbspath.size();
        }

        public Object getItem(int position) {
            return position; 
        }

        public long getItemId(int position) {        	
            return position;
        }

        public View getView(int position, View convertView, ViewGroup parent) 
        { 
        	RelativeLayout imgOut;
            ImageView img;
            RelativeLayout imgUp;
            
            if (convertView == null) 
            { 
            	imgOut = new RelativeLayout(context);            	
                img = new ImageView(context);
                img.setScaleType(ImageView.ScaleType.FIT_XY);                
                imgUp = new RelativeLayout(context);
                // The touch layer is added after the image, so it draws above the image and
                // receives touches.
                imgUp.setOnTouchListener(allthumbsgridlistener);
                                
                RelativeLayout.LayoutParams imgLP = new RelativeLayout.LayoutParams(
                		RelativeLayout.LayoutParams.FILL_PARENT, 
                		RelativeLayout.LayoutParams.FILL_PARENT);
                
                RelativeLayout.LayoutParams imgUpLP = new RelativeLayout.LayoutParams(
                		RelativeLayout.LayoutParams.FILL_PARENT, 
                		RelativeLayout.LayoutParams.FILL_PARENT);               
                
                imgOut.setLayoutParams(new GridView.LayoutParams(_root.cachethumbpx, _root.cachethumbpx));
                imgOut.addView(img, imgLP);
                imgOut.addView(imgUp, imgUpLP);
            } 
            else 
            {
				imgOut = (RelativeLayout) convertView;
                img = (ImageView) imgOut.getChildAt(0);
                imgUp = (RelativeLayout) imgOut.getChildAt(1);
            }
   
            String pathTmp = allthumbspath.get(position);
            // Set on every bind so a recycled cell reports its current file path to
            // allthumbsgridlistener.
            imgUp.setContentDescription(pathTmp);
            
            try
            {		            
		            BitmapDecodeUtils bu 
		            	= new BitmapDecodeUtils(
		            			pathTmp, _root.cachethumbpx, _root.cachethumbpx);
		            Bitmap bmp = null;
		            if (bu.isDecodable)
		            {
		            	bmp = BitmapFactory.decodeFile(pathTmp, bu.optionsToDecode);
		            	bmp = FileUtils.CropSquareArtBitmap(bmp, true);
		            }
		            // This may set null, which clears the image so a recycled cell does not show
		            // the previous picture.
		            img.setImageBitmap(bmp);
            }
            catch (Exception e)
            {
            	
	        }
            
            return imgOut; 
        }    		
    }     

    /**
     * Collects every existing thumbnail in category order (albums, artists, folders, playlists,
     * genres, songs), then shows the overlay.
     */
    private void showallthumbs()
    {
    	allthumbspath.clear();

        File albumfolder = new File(FileUtils.albumpath);
        File artistfolder = new File(FileUtils.artistpath);
        File folderfolder = new File(FileUtils.folderthumbspath);
        File playlistfolder = new File(FileUtils.playlistpath);
        File genrefolder = new File(FileUtils.genrepath);
        File songfolder = new File(FileUtils.songpath);
        File allfolders[][] = new File[][] 
        { 
        		albumfolder.listFiles(), 
        		artistfolder.listFiles(), 
        		folderfolder.listFiles(), 
        		playlistfolder.listFiles(), 
        		genrefolder.listFiles(), 
        		songfolder.listFiles()
        };
                
        for (int j = 0; j < allfolders.length; j++)
        {
        	for (int i = 0; i < allfolders[j].length; i++)
        	{
        		// Only regular files are kept; subdirectories are skipped.
        		if (allfolders[j][i].isFile())
        		{
        			allthumbspath.add(allfolders[j][i].getAbsolutePath());
        		}
        	}
        	
        	// The paths in _root.albumartinpath.list are added after the album folder's files and
        	// before the artist folder's.
        	if (j == 0)
        	{
        		for (String pathTmp : _root.albumartinpath.list)
        		{
        			allthumbspath.add(pathTmp);
        		}        		
        	}
        }
        
        allthumbsout.setVisibility(View.VISIBLE);
        allthumbsout.startAnimation(fadein);
        // The adapter is notified only after the list is complete.
        allthumbsadapter.notifyDataSetChanged();

    }
    
    /**
     * Fills the parallel lists for the current listtype and shows the list overlay. All lists are
     * cleared first so stale entries from another category never mix in.
     */
    private void showlist()
    {
        listnames.clear();
        listnames2.clear();
        listalbumids.clear();
        listpaths.clear();
        listpathsexists.clear();
        
        Cursor cur;
        int total = 0;
        int albumindex = 0;
        int albumidindex = 0;
        int artistindex = 0; 
        int dataindex = 0;
        
        // Albums is the only branch that also fills listnames2 with the artist and listalbumids
        // with the album id, at the same index as the name.
        if (listtype.equals(resources.getString(R.string.Albums)))
        {
            String[] requestedColumns = 
            {  
                    MediaStore.Audio.Albums.ALBUM,
                    MediaStore.Audio.Albums._ID,
                    MediaStore.Audio.Albums.ARTIST
            };            		
            
        	cur = _root.localContentResolver.
        			query(
        					MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI, 
        					requestedColumns, 
        					null, 
        					null, 
        					MediaStore.Audio.Albums.ALBUM + nocase);
            // An empty result returns before refreshListPaths and before the overlay is shown, so
            // the lists stay cleared and nothing opens.
            if (cur.getCount() <= 0) {cur.close(); return;}
            total = cur.getCount();
            albumindex = cur.getColumnIndex(MediaStore.Audio.Albums.ALBUM);
            albumidindex = cur.getColumnIndex(MediaStore.Audio.Albums._ID);            
            artistindex = cur.getColumnIndex(MediaStore.Audio.Albums.ARTIST);
            
            if (total > 0)
            {
	            cur.moveToFirst();
	            for (int i = 0; i < total; i++)
	            {
	            	listnames.add(cur.getString(albumindex));
	            	listnames2.add(cur.getString(artistindex));
	            	listalbumids.add(cur.getInt(albumidindex));
	            	cur.moveToNext();
	            }
            }            
            cur.close();
        }
        if (listtype.equals(resources.getString(R.string.Artists)))
        {
            String[] requestedColumns = 
            {  
                    MediaStore.Audio.Artists.ARTIST
            };	
                    	
        	cur = _root.localContentResolver.
        			query(
        					MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI, 
        					requestedColumns, 
        					null, 
        					null, 
        					MediaStore.Audio.Artists.ARTIST + nocase);
            if (cur.getCount() <= 0) {cur.close(); return;}
            total = cur.getCount();
            artistindex = cur.getColumnIndex(MediaStore.Audio.Artists.ARTIST);     
            
            if (total > 0)
            {
	            	            
	            cur.moveToFirst();
	            for (int i = 0; i < total; i++)
	            {
	            	listnames.add(cur.getString(artistindex));
	            	cur.moveToNext();
	            }
            }            
            cur.close();
        }
        // Folders are derived from every audio file path. For example, "/sdcard/Music/Rock/a.mp3"
        // is cut to "/sdcard/Music/Rock" at the last slash, then to "Rock" after the next slash.
        if (listtype.equals(resources.getString(R.string.Folders)))
        {
            String[] requestedColumns = 
            {  
                    MediaStore.Audio.AudioColumns.DATA
            };	
                    	
        	cur = _root.localContentResolver.
        			query(
        					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
        					requestedColumns, 
        					null, 
        					null, 
        					null);
            if (cur.getCount() <= 0) {cur.close(); return;}            
            dataindex = cur.getColumnIndex(MediaStore.Audio.AudioColumns.DATA); 
            
            
            cur.moveToFirst();

            String folder;
            ArrayList<String> folders = new ArrayList<String>();
            for (int i = 0; i < cur.getCount(); i++)
            {
	        	folder = cur.getString(dataindex);
				folder = folder.substring(0,folder.lastIndexOf("/"));
				folder = folder.substring(folder.lastIndexOf("/")+1);
				
				// Duplicates are removed by last path segment only, so "/x/Rock" and "/y/Rock"
				// become a single "Rock" entry.
				if (!folders.contains(folder))
				{
					folders.add(folder);
				}
				
	        	cur.moveToNext();
            }
            cur.close();
            
            //sort the list
			ArrayList<String> foldersSorted = new ArrayList<String>();
			foldersSorted.add(folders.get(0));
			for (int i = 1; i < folders.size(); i++)
			{
    			int j=0;
    			while(j < foldersSorted.size() 
    					&& (folders.get(i).compareToIgnoreCase(foldersSorted.get(j))) >= 0)
    			{
    				j++;
    			}
				foldersSorted.add(j, folders.get(i));
			}
			
			for (int i = 0; i < foldersSorted.size(); i++)
			{
				listnames.add(foldersSorted.get(i));
			}
            
        }
        
        // Playlists, Genres and Songs fill listnames only, sorted by the provider without regard
        // to case.
        if (listtype.equals(resources.getString(R.string.Playlists)))
        {
            String[] requestedColumns = 
            {  
                    MediaStore.Audio.Playlists.NAME
            };	
                    	
        	cur = _root.localContentResolver.
        			query(
        					MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, 
        					requestedColumns, 
        					null, 
        					null, 
        					MediaStore.Audio.Playlists.NAME + nocase);
            if (cur.getCount() <= 0) {cur.close(); return;}
            total = cur.getCount();
            int playlistindex = cur.getColumnIndex(MediaStore.Audio.Playlists.NAME); 

            if (total > 0)
            {
	            cur.moveToFirst();
	            for (int i = 0; i < total; i++)
	            {
	            	listnames.add(cur.getString(playlistindex));
	            	cur.moveToNext();
	            }
            }            
            cur.close();
        }
        
        if (listtype.equals(resources.getString(R.string.Genres)))
        {
            String[] requestedColumns = 
            {  
                    MediaStore.Audio.Genres.NAME
            };
                    	
        	cur = _root.localContentResolver.
        			query(
        					MediaStore.Audio.Genres.EXTERNAL_CONTENT_URI, 
        					requestedColumns, 
        					null, 
        					null, 
        					MediaStore.Audio.Genres.NAME + nocase);
            if (cur.getCount() <= 0) {cur.close(); return;}
            total = cur.getCount();
            int genreindex = cur.getColumnIndex(MediaStore.Audio.Genres.NAME); 
            
            if (total > 0)
            {
	            cur.moveToFirst();
	            for (int i = 0; i < total; i++)
	            {
	            	listnames.add(cur.getString(genreindex));
	            	cur.moveToNext();
	            }
            }            
            cur.close();
        }      
        
        if (listtype.equals(resources.getString(R.string.Songs)))
        {
            String[] requestedColumns = 
            {  
                    MediaStore.Audio.Media.TITLE
            };
             
        	cur = _root.localContentResolver.
        			query(
        					MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, 
        					requestedColumns, 
        					null, 
        					null, 
        					MediaStore.Audio.Media.TITLE + nocase);  
            if (cur.getCount() <= 0) {cur.close(); return;}
            total = cur.getCount();
            int titleindex = cur.getColumnIndex(MediaStore.Audio.Media.TITLE); 

            if (total > 0)
            {
	            cur.moveToFirst();
	            for (int i = 0; i < total; i++)
	            {
	            	listnames.add(cur.getString(titleindex));
	            	cur.moveToNext();
	            }
            }            
            cur.close();
        }            
        
        // Paths are built only after listnames is final, keeping the parallel lists the same
        // length.
        refreshListPaths();        
        listout.setVisibility(View.VISIBLE);
        listout.startAnimation(fadein);
    }

    /**
     * Rebuilds listpaths and listpathsexists from listnames for the current listtype, adding
     * exactly one entry per name so the lists stay parallel. It ends by notifying the list
     * adapter.
     */
    public void refreshListPaths()
    {
        listpaths.clear();
        listpathsexists.clear();
    
        if (listtype.equals(resources.getString(R.string.Albums)))
        {
            for (int i = 0; i < listnames.size(); i++)
            {
        		// For albums, the per-folder file named from the album title is checked first.
        		String pathtemp = FileUtils.albumpath + FileUtils.modifyFileName(listnames.get(i));    		
        		File file = new File(pathtemp);

                if (file.exists())
                {                
		            listpaths.add(pathtemp);  		            
		            listpathsexists.add(true);
                }
                else
                {
                	// If that file is missing, the album id is looked up in
                	// _root.albumartinpath.albumIds, which runs parallel to its list. For example,
                	// id 42 at index 3 gives list entry 3. listalbumids must hold one id per name
                	// here, which showlist ensures for Albums.
                	int indexTmp = _root.albumartinpath.albumIds.indexOf(listalbumids.get(i));                	
                	if (indexTmp != -1)
                	{
                		String pathtemp2 = _root.albumartinpath.list.get(indexTmp);
                		File file2 = new File(pathtemp2);
                		
                		if (file2.exists())
                		{
                			listpaths.add(pathtemp2);  		            
    			            listpathsexists.add(true);
                		}
                		else
                		{
                            // When neither file exists, the per-folder path is still recorded with
                            // a false flag, so the row shows the default thumbnail.
                            listpaths.add(pathtemp);  		            
    			            listpathsexists.add(false);
                		}
                	}
                	else
	                {
			            listpaths.add(pathtemp); 			            
			            listpathsexists.add(false);
	                }
                }    
            }
        }
        else if (listtype.equals(resources.getString(R.string.Artists)))
        {
            // The other categories check only their own folder, using the same name transformation
            // as getoutpath, so saved art is found again.
            for (int i = 0; i < listnames.size(); i++)
            {
        		String pathtemp = FileUtils.artistpath + FileUtils.modifyFileName(listnames.get(i));    		
        		File file = new File(pathtemp);

	            listpaths.add(pathtemp); 
	            listpathsexists.add(file.exists());             
            }
        }        
        else if (listtype.equals(resources.getString(R.string.Folders)))
        {
            for (int i = 0; i < listnames.size(); i++)
            {
        		String pathtemp = FileUtils.folderthumbspath + FileUtils.modifyFileName(listnames.get(i));    		
        		File file = new File(pathtemp);                

	            listpaths.add(pathtemp);  
	            listpathsexists.add(file.exists());
            	
            }
        }
        else if (listtype.equals(resources.getString(R.string.Playlists)))
        {
            for (int i = 0; i < listnames.size(); i++)
            {
        		String pathtemp = FileUtils.playlistpath + FileUtils.modifyFileName(listnames.get(i));    		
        		File file = new File(pathtemp);

	            listpaths.add(pathtemp);  
	            listpathsexists.add( file.exists());
            	            	
            }
        }
        else if (listtype.equals(resources.getString(R.string.Genres)))
        {
            for (int i = 0; i < listnames.size(); i++)
            {
        		String pathtemp = FileUtils.genrepath + FileUtils.modifyFileName(listnames.get(i));    		
        		File file = new File(pathtemp);

	            listpaths.add(pathtemp);  
	            listpathsexists.add( file.exists());
            	            	
            }
        }            
        else if (listtype.equals(resources.getString(R.string.Songs)))
        {
            for (int i = 0; i < listnames.size(); i++)
            {
        		String pathtemp = FileUtils.songpath + FileUtils.modifyFileName(listnames.get(i));    		
        		File file = new File(pathtemp);

	            listpaths.add(pathtemp);  
	            listpathsexists.add( file.exists());
            	            	
            }
        }       
        
        // The notify makes visible rows rebind with the new paths.
        adapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onPause()
    {
    	super.onPause();
    }
    
    @Override
    protected void onResume()
    {
    	boolean sdnotmounted = false;
    	
    	// If external storage is not mounted, a toast is shown and the activity finishes. finish
    	// only schedules closing, so super.onResume still runs below.
    	if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
    	{
    		sdnotmounted = true;    		
    	}
    	
    	if (sdnotmounted)
    	{
            Toast.makeText
            (this, 
                resources.getString(R.string.sdcardnotmounted), 
                Toast.LENGTH_LONG).show();    		    		    		
            this.finish();
    	}    	
        super.onResume();
        
        // setinoutpaths runs before refreshListPaths because album rows read _root.albumartinpath.
        if (AlbumArtUtility.thumbnailset)
        {
        	try
        	{
        		if (adapter != null)
	        	{
        			_root.setinoutpaths(context);
	        		refreshListPaths();
	        	}
        	}
        	catch (Exception e)
        	{
        		e.printStackTrace();
        	}
        	
        	AlbumArtUtility.thumbnailset = false;
        }
        
        if (!isAppInstalled(iSenseMusicPackagename) && !isAppInstalled(iSenseMusicLitePackagename))
        {
        	iSenseInstalled = false;
        }
        else
        {
        	iSenseInstalled = true;
        }
    }
    
    @Override
    public void onBackPressed()
    {
    	// The all-thumbnails overlay is checked first because it sits above the list; back leaves
    	// the activity only when neither overlay is visible.
    	if (allthumbsout.getVisibility() == View.VISIBLE)
		{
			allthumbsout.startAnimation(fadeout);
			allthumbsout.setVisibility(View.GONE);			
		}
    	else
    	if (listout.getVisibility() == View.VISIBLE)
		{
			listout.startAnimation(fadeout);
			listout.setVisibility(View.GONE);			
		}
    	else
    	{
    		super.onBackPressed();
    	}
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {        	
    	// The menu has a single disclaimer item, so onOptionsItemSelected shows the disclaimer for
    	// any selection.
    	menu.clear();
    	menu.add(R.string.disclaimer);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
	public boolean onOptionsItemSelected(MenuItem item)
    {
        showDialog(1);
    	return super.onOptionsItemSelected(item);
    }

    /**
     * Receives the index of the tapped entry in the options dialog; the cases use the option
     * constants, which match that array's order.
     */
    DialogInterface.OnClickListener dialogclick = new DialogInterface.OnClickListener()
	{
		public void onClick(DialogInterface dialog, int which)
		{
	 		switch (which)
	 		{		  		
		  		case optionDownload:
		  			
		  			{
			  			// Album searches add the artist from listnames2 at the same index: album
			  			// "Blue" by "Band" gives "Blue Band". Other categories search by the row
			  			// name alone.
			  			if (listtype.equals(resources.getString(R.string.Albums)))  				
			  			{
			  				searchtext = selectedtext + 
			  						" " + listnames2.get(selectedindex);
			  				
			  				Intent artintent = new Intent(context,DownloadArt.class);
	  						startActivity(artintent);		
			  			}
			  			else
			  			{
			  				searchtext = selectedtext;
			  				Intent artintent = new Intent(context,DownloadArt.class);
	  						startActivity(artintent);	
			  			}
		  			}
		  			
		  			break;
		  			
		  		case optionExisting:		  		
		  			showallthumbs();		  			
		  			break;
		  			
		  		case optionGallery:		  		
                    // Asks an image picker for a square crop of thumbsizepx on each side, written
                    // as PNG to ".tempphoto" in FileUtils.folderpath instead of being returned in
                    // the intent. onActivityResult reads that file back.
                    Intent pictureIntent = new Intent(Intent.ACTION_PICK);
                    pictureIntent.setType("image/*");
                    pictureIntent.putExtra("crop", "true");
                    pictureIntent.putExtra("aspectX", 1);
                    pictureIntent.putExtra("aspectY", 1);
                    pictureIntent.putExtra("outputX", _root.thumbsizepx);
                    pictureIntent.putExtra("outputY", _root.thumbsizepx);
                    pictureIntent.putExtra("return-data", false);
                    pictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(new File(FileUtils.folderpath + ".tempphoto")));
                    pictureIntent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

                    startActivityForResult(pictureIntent,handleImage);
                    break;
		  			
		  		case optionClear:
		  			// clearArt reads the selection fields set when the row was tapped.
		  			clearArt();
		  			break;		  			
		  			
		  		case optionCapture:		  			
		  			break;
	 		}
		}
	};    
	
    /**
     * Managed dialogs are built once per id and cached by the activity; 0 is the row options list
     * and 1 is the disclaimer.
     */
    @Override
    @Deprecated
    protected Dialog onCreateDialog(int id) 
    { 
    	Dialog result = null;
    	
    	AlertDialog alertDialog;   
    	
    	switch(id) 
    	{
	        case 0:
	        		AlertDialog.Builder selectDialog 
	        				= new AlertDialog.Builder(context);
	        		
	        		selectDialog.setTitle(resources.getString(R.string.optionstext));
	        			        		
	            	String[] items = new String[]
	            	{
	            			resources.getString(R.string.optiongallery),
	            			resources.getString(R.string.optiondownload),
	            			resources.getString(R.string.optionexisting),
	            			resources.getString(R.string.optionclear)
	            	};
	
	            selectDialog.setItems(items,dialogclick);
		    	
	            result = selectDialog.create();
	            break;	            
        
	        case 1:	            
	
	        	alertDialog = new AlertDialog.Builder(context).create();
		    	result =  alertDialog;	        	
		         	
		        alertDialog.setTitle(resources.getString(R.string.disclaimer));
		        alertDialog.setMessage(resources.getString(R.string.disclaimeraau));
		        // The neutral button's listener is empty, so tapping OK only dismisses the dialog.
		        alertDialog.setButton(DialogInterface.BUTTON_NEUTRAL, 
		        		resources.getString(android.R.string.ok), new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int which) {
		
		        }});	
		        break;
	        default:
	        	result =  super.onCreateDialog(id);
		        break;	    	
    	}
    	
        return result;
    }    
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) 
    {
	    // Only a gallery result with RESULT_OK is handled; cancellation and other result codes are
	    // ignored.
	    switch (requestCode) 
	    {		        
		        case handleImage:			        	
			        if (resultCode != RESULT_CANCELED) 
			        {
			        	if (resultCode == Activity.RESULT_OK)
			        	{
			                // The picker wrote the image to the temp file. If the file is missing
			                // or cannot be decoded, the bitmap is null and setAlbumArt returns
			                // false, so nothing is refreshed.
			                Bitmap bitmap = BitmapFactory.decodeFile(FileUtils.folderpath + ".tempphoto");
		                	// false is passed as isRound, so art saved for a non-album row goes
		                	// through getRoundScaledBitmap.
		                	if (setAlbumArt(bitmap,false))
		                	{
		                		try
			                	{
			                		if (adapter != null)
				                	{
			                			_root.setinoutpaths(context);
				                		refreshListPaths();				                		
				                	}
			                	}
			                	catch (Exception e)
			                	{
			                		e.printStackTrace();
			                	}
		                	}
			        	}
			        }

		            break;			        
	    }
	    super.onActivityResult(requestCode, resultCode, data);     
    }
	
	/**
	 * Removes the art for the current selection from both the media store (when an album id is
	 * known) and the category folder, then refreshes the list.
	 */
	public void clearArt()
    {
    	
    	if (selectedalbumid > -1)
    	{
    		ContentResolver res = context.getContentResolver();
    		Uri uri = ContentUris.withAppendedId(ARTWORK_URI, selectedalbumid);
    		if (uri != null) 
    		{
    		    String artPathTmp = null;
    			// The art row is read before deletion because its DATA column holds the image file
    			// path, which cannot be read once the row is gone.
    			Cursor cur = res.query
                        (uri, null, null, null, null);
                if (cur != null)
                {
                    if (cur.getCount() > 0)
                    {
                        cur.moveToFirst();
                        artPathTmp = 
                        	cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.DATA));
                    }
                    cur.close();
                }
    			
    			int delCount = res.delete(uri, null, null);
    			// The image file is deleted only when the provider actually removed the row.
    			if (delCount > 0)
    			{
    			    if (artPathTmp != null)
                    {
    			        File delFile = new File(artPathTmp);
    			        if (delFile.exists() && delFile.isFile())
                        {
                        	delFile.delete();
                        }
                    }
    			    
    				_root.setinoutpaths(context);
    			}    			
    		} 
    	}    	    	     
    	
    	// The per-folder file is removed in every case; for albums this also clears any copy under
    	// FileUtils.albumpath.
    	String outpath = getoutpath(); 

    	File newFile = new File(outpath);
    	
    	if (newFile.exists())
    	{
    		newFile.delete();

    		// The parent folder is recreated so later saves into this category folder find it.
    		new File(newFile.getParent()).mkdirs();
    	}

    	refreshListPaths();
    }
        
	/**
	 * Maps listtype to its category folder and appends the transformed selectedtext. It needs
	 * listtype and selectedtext set, and returns an empty string if listtype matches no label.
	 */
	public static String getoutpath()
	{
    	String outpath = ""; 
    	String outname = FileUtils.modifyFileName(selectedtext);
    	
    	if (resources == null)
    	{
    		resources = self.getResources();
    	}
    	
        if (listtype.equals(resources.getString(R.string.Albums)))
        {  
        	outpath = FileUtils.albumpath + outname;  	
        }
        else if (listtype.equals(resources.getString(R.string.Artists)))
        {   
        	outpath = FileUtils.artistpath + outname;  		                               
        }
        else if (listtype.equals(resources.getString(R.string.Folders)))
        {  
        	outpath = FileUtils.folderthumbspath + outname;  		            
        }
        else if (listtype.equals(resources.getString(R.string.Playlists)))
        {  
        	outpath = FileUtils.playlistpath + outname;  	
        }
        else if (listtype.equals(resources.getString(R.string.Genres)))
        {  
        	outpath = FileUtils.genrepath + outname;		            
        }
        else if (listtype.equals(resources.getString(R.string.Songs)))
        {          
        	outpath = FileUtils.songpath + outname; 	
        }   
        
        return outpath;
	}
    
    /**
     * Saves art for the current selection and returns true on success. A null bitmap returns
     * false. A known album id sends the art to the media provider; every other selection gets a
     * PNG at getoutpath.
     */
    public static boolean setAlbumArt(Bitmap art,boolean isRound)
    {
    	if (art == null)
    	{
    		return false;
    	}
    	
    	if (selectedalbumid > -1)
    	{
    		ContentResolver res = context.getContentResolver();
    		Uri uri = ContentUris.withAppendedId(ARTWORK_URI, selectedalbumid);
    		if (uri != null) 
    		{
                boolean gotPath = false;
                // Three album-thumbnail folders are tried in turn: the path under public external
                // storage, a path derived from this app's external files directory, and finally
                // creating the second path.
                String pathFolder =
                        Environment.getExternalStorageDirectory().getAbsolutePath()
                                + "/Android/data/com.android.providers.media/albumthumbs";
                if (new File(pathFolder).exists())
                {
                    System.out.println(pathFolder);
                    gotPath = true;
                }

                if (!gotPath)
                {
                    try
                    {
                    	// The external files directory is ".../Android/data/<this package>/files";
                    	// getParentFile then getParent gives ".../Android/data", and the
                    	// provider's albumthumbs folder is appended.
                    	pathFolder = context.getExternalFilesDir(null).getParentFile().getParent() + "/com.android.providers.media/albumthumbs";
                    	if (new File(pathFolder).exists())
	                    {
	                        System.out.println(pathFolder);
	                        gotPath = true;
	                    }
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

                // If the first two lookups fail, pathFolder already holds the derived path (or
                // still the first one if the derivation threw), and that path is created.
                if (!gotPath)
                {
                    new File(pathFolder+"/").mkdirs();
                    if (new File(pathFolder).exists())
                    {
                        System.out.println(pathFolder);
                        gotPath = true;
                    }
                }

                if (gotPath)
                {
                    // The file is named from the current millisecond count, so each save gets a
                    // new name and the previous file can be deleted separately.
                    String filePath = pathFolder+"/"+String.valueOf(System.currentTimeMillis());
                    File artFile;
                    boolean saved = false;

    			    try
    			    {
                        artFile = new File(filePath);
                        artFile.createNewFile();
                        FileOutputStream newFileOutputStream =
                                new FileOutputStream(artFile);

                        // Album art is stored as JPEG at quality 75; saved stays false if
                        // compression fails, which skips the provider update.
                        saved = art.compress(Bitmap.CompressFormat.JPEG, 75, newFileOutputStream);
                        newFileOutputStream.close();


                        if (saved)
                        {
                            String previousArtPath = null;
                            boolean update = false;

                            // An existing row means update instead of insert; its DATA column
                            // gives the old file so it can be removed after a successful update.
                            Cursor cur = res.query(uri, null, null, null, null);
                            if (cur != null)
                            {
                                if (cur.getCount() > 0)
                                {
                                    update = true;
                                    cur.moveToFirst();
                                    previousArtPath = cur.getString(cur.getColumnIndex(MediaStore.MediaColumns.DATA));
                                }
                                cur.close();
                            }

                            ContentValues values = new ContentValues();
                            values.put("album_id", selectedalbumid);
                            values.put(MediaStore.MediaColumns.DATA, filePath);


                            if (update)
                            {
                                int upcount = res.update(uri, values, null, null);
                                System.out.println("Updated Rows "+upcount);
                                // Zero updated rows counts as failure, so the new file is deleted
                                // below and false is returned.
                                if (upcount == 0)
                                {
                                    saved = false;
                                }
                                else
                                if (previousArtPath  != null)
                                {
                                    File previousArt = new File(previousArtPath);
                                    if (previousArt.exists() && previousArt.isFile())
                                    {
                                        previousArt.delete();
                                    }
                                }
                            }
                            else
                            {
                                Uri insertedImageUri = res.insert(ARTWORK_URI, values);
                                if (insertedImageUri == null)
                                {
                                    saved = false;
                                }
                            }
                        }

                        if (saved)
                        {
                        	// Any per-folder album file is removed so refreshListPaths' first
                        	// check misses it and falls through to the provider's art.
                        	String oldArtPath = FileUtils.albumpath + FileUtils.modifyFileName(selectedtext);
                        	File oldArtFile = new File(oldArtPath);
                        	if (oldArtFile.exists())
                        	{
                        		oldArtFile.delete();
                        	}
                        	
                    		return true;
                    	}
                    	else
                        {
                    		// On failure the newly written file is removed so no orphan remains in
                    		// the thumbnails folder.
                    		new File(filePath).delete();
                        }
    			    }
    			    catch (Exception e)
                    {
    			        e.printStackTrace();
                    }
    		    }
    		}
    	}    	
    	else
        {               						    				    		
            FileUtils utils = new FileUtils();
            // Art not already from this app's folder is passed through getRoundScaledBitmap at
            // thumbsizepx. App-folder art is rescaled only when it is not already a thumbsizepx
            // square.
            if (!isRound)
            {
            	art = utils.getRoundScaledBitmap(art, _root.thumbsizepx);
            }
            else
            {
                if (art.getWidth() != _root.thumbsizepx
                        || art.getHeight() != _root.thumbsizepx)
                {
                    art = FileUtils.CreateScaledBitmapNew(art, _root.thumbsizepx, _root.thumbsizepx,
                            true, true, true);
                }                        
            }
        	
        	String outpath = getoutpath();
    		
            try
            {            	
	        	File newFile = new File(outpath);
	        	newFile.createNewFile();   
	        	FileOutputStream newFileOutputStream = 
	        			new FileOutputStream(newFile);
	        	// Written as PNG at FileUtils.quality to the path getoutpath builds from the
	        	// current selection.
	        	art.compress(Bitmap.CompressFormat.PNG, FileUtils.quality, newFileOutputStream);
	        	newFileOutputStream.close();
	        	
	        	return true;
            }	        
            catch (Exception e) 
            {            	
            }                    
    	}
    	
    	// Reached when the album folder could not be found or created, or when saving threw.
    	return false;
    }
    
    
    protected void onPrepareDialog(int id, Dialog dialog) 
    {
    	super.onPrepareDialog(id, dialog);
    }    
    
    /**
     * getPackageInfo throws NameNotFoundException for a package that is not installed, and that
     * exception is what yields false.
     */
    private boolean isAppInstalled(String uri) {
        PackageManager pm = this.getPackageManager();
        boolean installed = false;
        try {
           pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
           installed = true;
        } catch (PackageManager.NameNotFoundException e) {
           installed = false;
        }
        return installed;
     }
}
