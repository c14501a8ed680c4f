/*
 * Builds a screen that pairs a grid of local album tiles with a WebView showing remote pages for a
 * numbered choice, and serves whitelisted asset paths under one URL prefix from the app's bundled
 * assets. A caller constructs it, adds getRootView() to its layout, then calls loadChoice or
 * reload. Loading is tracked through the shared fields loadState and loadPending, which the posted
 * runnables and the WebViewClient callbacks check before acting. cancelLoading must run before a
 * new load so that timers from an older load cannot fire. releaseImages recycles the tile bitmaps
 * once the screen is no longer drawn.
 */
package app.data;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.MimeTypeMap;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import app.device.NetworkUtils;

import com.melmetro.android.game.yopuzzleBirds.R;

import java.io.InputStream;
import java.util.ArrayList;

/**
 * Owns one inflated layout; every method touches its views, so they are all expected to run on the
 * UI thread.
 */
public class AlbumChooser {
	
	/**
	 * One grid tile; albumId holds a negative number as text, and the adapter parses it back with
	 * Integer.parseInt when searching for the search tile.
	 */
	private class AlbumItem
	{
		public Bitmap icon;
		public String title;
		public String description;
		public String albumId;
		public int fileCount;
	}
	
	/**
	 * Starts with three fixed tiles and can add or remove a fourth search tile; the ids it hands
	 * out are sent to the bridge on click.
	 */
	private class AlbumAdapter extends BaseAdapter
	{
		class AlbumViewHolder
		{
		    public ImageView iconView;
		    public TextView titleView;
		    public TextView descView;
		}
		
		private Context context;
		private ArrayList<AlbumItem> albums;
		/**
		 * Two translucent white backgrounds that alternate by row position in getView.
		 */
		private int rowColors[] = { 0xA0FFFFFF, 0x80FFFFFF };
		
		/**
		 * Decodes three drawables eagerly, so each tile holds a full bitmap until clearAlbums or
		 * removeAlbum recycles it.
		 */
		public AlbumAdapter(Context context)
		{
			this.context = context;
			
			albums = new ArrayList<AlbumItem>();
			
			AlbumItem albumInt = new AlbumItem();
			Resources rs = context.getResources();
			
			albumInt.icon = BitmapFactory.decodeResource(rs, R.drawable.int_icon);
			albumInt.title = context.getString(R.string.text_album_int);
			albumInt.description = context.getString(R.string.discr_album_int);
			// Ids -1, -2 and -3 mark the built-in tiles, and -4 is kept for the search tile added
			// later.
			albumInt.albumId = "-1";
			albumInt.fileCount = 100;
			
			albums.add(albumInt);
			
			AlbumItem albumFav = new AlbumItem();
			
			albumFav.icon = BitmapFactory.decodeResource(rs, R.drawable.favorites);
			albumFav.title = context.getString(R.string.text_album_favorites);
			albumFav.description = context.getString(R.string.desc_album_favorites);
			albumFav.albumId = "-2";
			albumFav.fileCount = 100;
			
			albums.add(albumFav);
		
			AlbumItem albumExt = new AlbumItem();
			
			albumExt.icon = BitmapFactory.decodeResource(rs, R.drawable.ext_icon);
			albumExt.title = context.getString(R.string.text_album_ext);
			albumExt.description = context.getString(R.string.desc_album_ext);
			albumExt.albumId = "-3";
			albumExt.fileCount = 1;
			
			albums.add(albumExt);
		}
		
		/**
		 * Recycles the bitmap before removing the item, so the item must not be drawn again
		 * afterwards; a null album is ignored.
		 */
		private void removeAlbum(AlbumItem album) {
			
			if( album == null ) return;
			
			if( album.icon != null )
			{
				album.icon.recycle();
				album.icon = null;
			}
			
			albums.remove(album);
		}
		
		/**
		 * Recycles every bitmap and empties the list, leaving an empty grid until a new adapter is
		 * made.
		 */
		public void clearAlbums() {
			for(AlbumItem album : albums) {
				if( album.icon != null ){
					album.icon.recycle();
					album.icon = null;
				}
			}
			
			albums.clear();
		}
		
		/**
		 * Scans for the tile with id -4 so that repeated calls never add a second search tile;
		 * showing appends it at the end, after the three fixed tiles.
		 */
		public void setSearchAlbumVisible( boolean visible ) {
			
			AlbumItem album = null;
			
			if( visible ) {
			
				for(AlbumItem item : albums)
				{
					if( Integer.parseInt(item.albumId) == -4 ) {
						album = item;
						break;
					}
				}
				
				if( album == null )
				{
					Resources rs = context.getResources();
					album = new AlbumItem();
					
					album.icon = BitmapFactory.decodeResource(rs, R.drawable.search_gallery);
					album.title = context.getString(R.string.text_album_search);
					album.description = context.getString(R.string.desc_album_search);
					album.albumId = "-4";
					album.fileCount = 1;
					
					albums.add(album);
				}				
			}
			else {
				
				for(AlbumItem item : albums)
				{
					if( Integer.parseInt(item.albumId) == -4 ) {
						album = item;
						break;
					}
				}
				
				// When no search tile exists, album stays null and removeAlbum returns at once, so
				// hiding it twice does nothing.
				removeAlbum(album);
			}
			
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return albums.size();
		}

		@Override
		public Object getItem(int position) {
			return albums.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			
			AlbumItem album = albums.get(pos);
			AlbumViewHolder holder;
		    
			// Reuses recycled rows through the holder stored as the view tag, so findViewById runs
			// only when a row is first inflated.
			if( convertView == null) {
				
				holder = new AlbumViewHolder();
		        
				LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				convertView = inflater.inflate(R.layout.grid_local_album, null, false);
		        		        
		        holder.iconView = (ImageView)convertView.findViewById(R.id.album_icon);
		        holder.titleView = (TextView)convertView.findViewById(R.id.album_title);
		        holder.descView = (TextView)convertView.findViewById(R.id.album_discr);
		        
		        convertView.setTag(holder); 
			}
			else {
				holder = (AlbumViewHolder) convertView.getTag();		        
			}
		    			    
			holder.iconView.setImageBitmap(album.icon);
		    holder.titleView.setText(album.title);
		    holder.descView.setText(album.description);
		    
		    // Position modulo 2 picks the colour, so positions 0, 2, 4 get 0xA0FFFFFF and 1, 3 get
		    // 0x80FFFFFF.
		    convertView.setBackgroundColor(rowColors[pos % rowColors.length]);
		    
		    return convertView;
		}
	}
		
	/**
	 * Feeds page-finish and error events back into the outer load state and answers matching
	 * requests from local assets.
	 */
	public class AlbumWebViewClient extends WebViewClient
	{
		/**
		 * The url here is already a path relative to the assets folder; its extension picks the
		 * MIME type, which is null when no extension maps to one.
		 */
		private WebResourceResponse loadAsset(String url)
		{
			Log.d("PuzzleWebView", "Load Asset:" + url);
			InputStream data = null;
			
			try{
				data = context.getAssets().open(url);
			}
			catch(Exception ex){
				Log.d("PuzzleWebView", "Load Assets failed! " + ex.getMessage());
			}
			
			// A missing asset returns null so shouldInterceptRequest falls back to the normal
			// network request.
			if( data == null ) return null;

			String mime = getMimeType(url);            	            
			return new WebResourceResponse(mime, "", data);
		}
		
		public void onPageFinished(WebView view, String url)
		{	
			// Both checks are needed because cancelLoading clears loadPending and resets
			// loadState, so a page finishing after a cancel or a new choice is ignored.
			if(!loadPending) return;
			if( loadState != LOAD_PENDING ) return;
							
			cancelLoading();
			loadState = LOAD_FINISH;
			setLoadingVisible(false);
		}
		
		public void onReceivedError (WebView view, int errorCode, String description, String failingUrl)
		{
			// Errors for unsupported schemes are skipped, so links with custom schemes that
			// shouldOverrideUrlLoading handles do not open the reload panel.
			if( errorCode == ERROR_UNSUPPORTED_SCHEME ) return;
			
			errorUrl = null;
			loadState = LOAD_FAILED;
			cancelLoading();
			showReloadPanel();
		}
		
		/**
		 * Only URLs under the fixed prefix are candidates; the remainder after the prefix, minus
		 * one leading slash, is used as an asset path.
		 */
		public WebResourceResponse shouldInterceptRequest (WebView view, String url)
		{
			Log.d("PuzzleWebView", "Request:" + url);
			
			if( !url.startsWith("https://puzzles.example/m3") )
				return super.shouldInterceptRequest(view, url);       
			
			String path = url.substring("https://puzzles.example/m3".length());
			
			if( path.startsWith("/") ) path = path.substring(1);
			
			// A bare prefix such as the prefix itself or prefix plus slash leaves an empty path
			// and goes to the network.
			if( path.length() < 1 ) return super.shouldInterceptRequest(view, url);
			
			boolean inAssets = false;
			
			// Paths with a ".." segment in them go to the network rather than to the assets
			// folder.
			if( hasParentSegment(path) ) {
				
				Log.d("PuzzleWebView", "Request not in white list.");
				return super.shouldInterceptRequest(view, url);
			}
			
			// The path must start with one of the listed folders, for example "css/main.css"
			// matches "css/", while "fonts/a.ttf" matches none.
			for (String item : ASSET_PATHS) 
			{
				if( path.startsWith(item)){
				
					inAssets = true;
					break;
				}
			}  
			
			if( !inAssets ) {
				
				Log.d("PuzzleWebView", "Request not in white list.");
				return super.shouldInterceptRequest(view, url);
			}
									
			WebResourceResponse result = loadAsset(path);
			
			if( result != null )
				return result;
			
			return super.shouldInterceptRequest(view, url);			
		}
		
		/**
		 * Splits on both forward and back slashes, so "js\..\x" and "js/../x" are both caught;
		 * only an exact ".." segment counts, so "..a" does not.
		 */
		private boolean hasParentSegment(String path)
		{
			for (String segment : path.split("[/\\\\]")) {
				if( segment.equals("..") ) return true;
			}
			return false;
		}
		
		/**
		 * Two app-link schemes are handed to an external activity and reported as handled; every
		 * other URL stays in the WebView.
		 */
		public boolean shouldOverrideUrlLoading (WebView view, String url)
		{
			if( url == null ) return false;
			
			if(url.startsWith("market://") || url.startsWith("amzn://"))
			{
				Intent i = new Intent(Intent.ACTION_VIEW);
            	i.setData(Uri.parse(url));            
            	
            	try{
            		context.startActivity(i);  
            	}
            	catch(Exception ex)
            	{
            		Log.e("PuzzleWebView", ex.getMessage());
            	}
            	
            	// Returns true even when no activity could start, so the WebView never tries to
            	// load those schemes itself.
            	return true;
			}
						
			return false;
		}
	}
	
	/**
	 * Values of loadState; -1 is used apart from these for idle, both initially and after
	 * cancelLoading.
	 */
	private final static int LOAD_PENDING = 0;	
	private final static int LOAD_FAILED = 1;
	private final static int LOAD_FINISH = 2;	
	/**
	 * Folder prefixes under the assets folder that shouldInterceptRequest may serve locally.
	 */
	private final static String[] ASSET_PATHS = {
		"i18n/",		
		"js/",
		"icons/",
		"images/",
		"css/",		
		"api/",
		"more/"
	};
	
	private int loadState = -1;
	
	/**
	 * True between the start of a WebView load and its finish or cancel; onPageFinished acts only
	 * while it is set.
	 */
	private boolean loadPending = false;
	
	private WebView webView;
	private GridView albumGrid;
	private View rootView;
	private JsBridge selectListener;
	private Context context;
	private Button reloadButton;
	private String errorUrl;
	private AlbumAdapter albumAdapter;
	private View loadingView;
	private ViewFlipper flipper;
	
	/**
	 * Current choice number, -1 before any load; reload resets it to force a fresh load.
	 */
	private int albumChoice;
	
	/**
	 * Handles the reload and network-settings buttons on the flipper's reload panel.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() 
    {

		@Override
		public void onClick(View v) {
			
			switch (v.getId()) {
			
			case R.id.BtnReload:
			{
				reload();
				break;
			}
			case R.id.BtnSetNet:
            {
                NetworkUtils.openSettings(context);
            }
			}
		}
    };
    
    private String getMimeType(String url) 
    {
        String type = null;
        String extension = MimeTypeMap.getFileExtensionFromUrl(url);
        
        if (extension != null) 
        {
            MimeTypeMap mime = MimeTypeMap.getSingleton();
            type = mime.getMimeTypeFromExtension(extension);
        }
        
        return type;
    }    
    
    /**
     * Posted without delay at load start so the spinner appears on the next pass of the message
     * loop, unless the load already finished or failed.
     */
    private Runnable spinnerCheck = new Runnable()
    {
		@Override
		public void run() 
		{
			if( loadState == LOAD_PENDING ) setLoadingVisible(true); 
		}
    	
    }; 
    
    /**
     * Runs 30 seconds after a load starts; progress is 0 to 100, so a page still under 60 percent
     * is treated as a failed load.
     */
    private Runnable progressWatchdog = new Runnable()
    {
		@Override
		public void run() {
			
            if (webView.getProgress() < 60) {
				errorUrl = null;
				loadState = LOAD_FAILED;			
				cancelLoading();
				showReloadPanel();
            }
		}
    	
    };
    
    /**
     * Disables the reload button for ten seconds; the counter starts at 11, so the first run shows
     * 10, runs two to ten show 9 down to 1 a second apart, and the eleventh run resets to 11 and
     * enables the button.
     */
    private Runnable reloadCountdown = new Runnable()
    {
    	public int countdown = 10 + 1;
    	
		@Override
		public void run() {
						
			countdown--;
			
			if( countdown > 0 ) {
				
				webView.postDelayed(this, 1000);
				String text = context.getString(R.string.btn_reload) + " (" + countdown + ")";
				reloadButton.setText(text);
				reloadButton.setEnabled(false);
			}
			else {
				countdown = 10 + 1;
				reloadButton.setText(R.string.btn_reload);
				reloadButton.setEnabled(true);
			}
		}    	
    };
    
    /**
     * 
     * @param context
     * @param jsBridge  JavaScript Callback interface object
     */
    @SuppressWarnings("deprecation")
	public AlbumChooser(Context context, JsBridge jsBridge) 
    {
    	this.context = context;
    	selectListener = jsBridge;
    	albumChoice = -1;
    	    	
    	LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	rootView = inflater.inflate(R.layout.choice_album, null, false);
    		
    	webView = (WebView)rootView.findViewById(R.id.web_albums);
    	
    	webView.setWebViewClient(new AlbumWebViewClient());    	    	
    	webView.getSettings().setJavaScriptEnabled(true);
    	webView.getSettings().setDomStorageEnabled(true);

    	// Exposes the bridge object to page scripts, which is also what receives selected_album
    	// calls from the grid.
    	webView.addJavascriptInterface(selectListener, 
    			"yopuzzle");
    	webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    	    	
    	webView.setBackgroundColor(
    			context.getResources().getColor(android.R.color.transparent));
    	
    	// Remote debugging of page contents is turned on only for a debuggable build on API 19 or
    	// later.
    	if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT )
    	{
    		WebView.setWebContentsDebuggingEnabled((context.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0);
    	}
    	
    	loadingView = rootView.findViewById(R.id.loading_scrl_view);
    	albumGrid = (GridView)rootView.findViewById(R.id.gridview_default_albums);
    	    
    	// The loading area and flipper start hidden; loadChoice shows them when a load begins.
    	loadingView.setVisibility(View.GONE);
    	albumAdapter = new AlbumAdapter(context);
    	albumGrid.setAdapter(albumAdapter);
    	albumGrid.setOnItemClickListener(new AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> parent, 
				View view, 
				int position,
				long id) 
			{
				// The id, title and file count go straight to the JavaScript bridge listener.
				AlbumItem album = (AlbumItem)parent.getAdapter().getItem(position);
				selectListener.selected_album(album.albumId, album.title, album.fileCount);
			}
    		
    	});
    	
    	// Flipper child 0 is the spinner, child 1 the reload panel, and child 2 the panel shown
    	// for choice 21.
    	flipper = (ViewFlipper)rootView.findViewById(R.id.LoadWebFlipper);
    	flipper.setVisibility(View.GONE);
    	flipper.setClickable(true);
    		    	
    	Button btn = (Button)rootView.findViewById(R.id.BtnReload);
    	btn.setOnClickListener(clickListener);
    	reloadButton = btn;
    	
    	btn = (Button)rootView.findViewById(R.id.BtnSetNet);
    	btn.setOnClickListener(clickListener);
    }
    
    /**
     * After this the adapter is empty and the grid shows nothing.
     */
    public void releaseImages() {    	    	   
    	albumAdapter.clearAlbums();
    }
    
    public View getRootView() {
    	return rootView;
    }
    
    public int getAlbumChoice() {
    	return albumChoice;
    }
    
    /**
     * Clearing albumChoice first skips the same-choice short-circuit in loadChoice, so the current
     * page is always fetched again.
     */
    public void reload() {
    	
    	int albumChoice = this.albumChoice;
    	this.albumChoice = -1;
    	loadChoice(albumChoice);
    }
    
    /**
     * Maps 0, 2, 4 and 21 to remote pages; any other number returns without changing anything.
     */
    public void loadChoice(int albumChoice) {
    	    			    	    	    
    	String url = "";
    	    	
    	switch( albumChoice ) {
    	
    	case 0: {
    		url = "https://puzzles.example/m3/albums/hot";
    		break;
    	}
    	case 2: {
    		url = "https://puzzles.example/m3/account/info";
    		break;
    	}
    	case 4: {    		
    		url = "https://puzzles.example/m3/zone/home";
    		break;
    	}
    	case 21: {
    		url = "https://puzzles.example/m3/albums/hot";
    		break;
    	}
    	default:
    		url = null;	    		
    	}
    	
    	if( url == null ) return;
    	
    	// The final URL comes from AccountHelper.buildUrl, and the same-choice check below
    	// compares against that result.
    	String targetUrl = AccountHelper.buildUrl(url);
    	
    	// Drops the last two characters when a slash sits past index 4 and is not last, so for
    	// "x/abcd/efgh" the prefix "x/abcd/ef" is compared, letting a current URL with a changed
    	// tail still count as this page.
    	if( this.albumChoice == albumChoice ) {
    		
    		String currentUrl = webView.getUrl();
    		
    		int pos = targetUrl.lastIndexOf('/');
    		int rsv = 0;
    		
    		if( (pos > 4) && (pos < targetUrl.length() - 1) )
    			rsv = 2;
    		
    		String compareUrl = targetUrl.substring(0, targetUrl.length() - rsv);
    		
    		if( currentUrl != null && currentUrl.startsWith(compareUrl) ) return;
    		
    		// A repeated choice whose earlier load already finished is left as is, even if the URL
    		// check above did not match.
    		if( this.loadState == LOAD_FINISH ) return;    		
    	}
    	    	    
    	// Cancelling first stops the old timers and page so they cannot act on this new load.
    	cancelLoading();
    	this.albumChoice = albumChoice;    	
    	webView.clearHistory();
    	
    	flipper.clearAnimation();
    	flipper.setVisibility(View.GONE);
        webView.setVisibility(View.GONE);
        loadPending = true;
        
        // Choice 21 loads nothing into the WebView: it hides the search tile and shows flipper
        // child 2, while other choices start the load, the spinner check and the watchdog.
        if( this.albumChoice != 21 ) {
        	
        	webView.clearView();
        	
        	webView.loadUrl(targetUrl);
        	loadState = LOAD_PENDING;
        	
        	webView.post(spinnerCheck);
        	webView.postDelayed(progressWatchdog, 30000);
        	        	        	
        	albumAdapter.setSearchAlbumVisible(true);
        }
        else
        {
        	albumAdapter.setSearchAlbumVisible(false);
        	flipper.setDisplayedChild(2);        	  
        	flipper.setVisibility(View.VISIBLE);
        }
                            
    	loadingView.clearAnimation();
        loadingView.setVisibility(View.VISIBLE);
        
        // Only choices 0 and 21 keep the local album grid visible under the web content.
        if(this.albumChoice == 0 || this.albumChoice == 21) {
        	albumGrid.setVisibility(View.VISIBLE);        	        	
        }
        else {
        	albumGrid.setVisibility(View.GONE);
        }
        
    }
    
    /**
     * Removes the spinner and watchdog callbacks but not reloadCountdown, so a running countdown
     * on the reload panel continues.
     */
    public void cancelLoading()
    {
    	webView.removeCallbacks(spinnerCheck);
    	webView.removeCallbacks(progressWatchdog);
    	
    	loadPending = false;
    	loadState = -1;
    	
    	webView.stopLoading();
    }
    
    /**
     * Showing puts the spinner in front and hides the page; hiding fades the spinner out, slides
     * the loading area up and slides the WebView in.
     */
    private void setLoadingVisible(boolean isShow)
    {
    	if( isShow )
    	{
        	Animation ani = AnimationUtils.loadAnimation(context, android.R.anim.fade_in);
        	
        	flipper.setAnimation(ani);
        	flipper.setDisplayedChild(0);
        	flipper.setVisibility(View.VISIBLE);
        	
        	webView.setVisibility(View.GONE);
    	}
    	else    	 
    	{
    		Animation ani = AnimationUtils.loadAnimation(context, android.R.anim.fade_out);
        	
        	flipper.setAnimation(ani);        	
        	flipper.setDisplayedChild(0);
        	flipper.setVisibility(View.GONE);
        	
        	ani = AnimationUtils.loadAnimation(context, R.anim.push_up_out);
        	loadingView.setAnimation(ani);
        	loadingView.setVisibility(View.GONE);
        	
        	ani = AnimationUtils.loadAnimation(context, R.anim.push_up_in);
        	webView.setAnimation(ani);
        	webView.setVisibility(View.VISIBLE);
    	}
    }
    
    /**
     * Returns early when the reload panel is already showing, so a second error does not restart
     * the countdown.
     */
    private void showReloadPanel()
    {
    	if( flipper.getDisplayedChild() == 1 && 
    		flipper.getVisibility() == View.VISIBLE ) return;
    	
    	flipper.setDisplayedChild(1);
        flipper.setVisibility(View.VISIBLE);
        
        webView.removeCallbacks(reloadCountdown);
        webView.post(reloadCountdown);
        
        loadingView.clearAnimation();
        
        if( albumChoice == 0 || albumChoice == 21 ) {    	
    		albumGrid.setVisibility(View.VISIBLE);
    	}
    	else {    		
    		albumGrid.setVisibility(View.GONE);
    	}
    }
}
