/*
 * Shows the current publication in a page reader with a thumbnail strip, and keeps the two in step
 * through one shared PageIndexMapper. That state object is also published as
 * AppSettings.currentView, and each page chosen in either fragment is mirrored to the other and
 * saved as the last page. If the page index is not loaded yet, a PublicationInitializer loads it,
 * and onReady then does the pager, thumb and spread setup that onCreate otherwise does at once.
 * Tapping the page slides the toolbar and thumb strip in or out, and the strip can grow into a
 * full thumbnail grid. A main-thread Handler runs a 2-second page-time chain while the screen is
 * resumed. Messages in onMessage handle bookmarks, links, email, video, keyword hits and purchase
 * results.
 */
package syrono.reader.view.browser;

import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.artifex.mupdfdemo.AsyncTask;
import com.laudmagazine.LAUDMAG.R;

import java.io.File;
import java.util.Random;

import syrono.reader.billing.BillingManager;
import syrono.reader.download.PublicationInitializer;
import syrono.reader.model.AppConfig;
import syrono.reader.model.AppSettings;
import syrono.reader.model.Bookmark;
import syrono.reader.model.ColorScheme;
import syrono.reader.model.LocalStrings;
import syrono.reader.model.Publication;
import syrono.reader.model.PageRenderer;
import syrono.reader.model.ReadStatsUploader;
import syrono.reader.model.ReadingHistory;
import syrono.reader.model.VideoPage;
import syrono.reader.utility.DialogHelper;
import syrono.reader.utility.DrawableUtil;
import syrono.reader.utility.ProgressHud;
import syrono.reader.view.AppActivity;
import syrono.reader.view.BaseActivity;
import syrono.reader.view.BuyButton;
import syrono.reader.view.MRBookmarkCreateActivity;
import syrono.reader.view.MainActivity;
import syrono.reader.view.PopWebview;
import syrono.reader.view.VideoPlayerActivity;

/**
 * Both fragments, the index initializer and the buy button report to this activity, which is the
 * only place that updates the shared state and mirrors page changes between reader and thumbs.
 */
public class BrowserActivity extends BaseActivity implements PublicationInitializer.InitListener, BuyButton.BuyButtonListener, MRPageThumbFragment.ThumbSelectionListener, PageReaderFragment.PageSelectionListener {
	
	/**
	 * Shared with both fragments. currentPage is zero-based, as the +1 in recordPageView and the
	 * -1 in the keyword handler show. rightToLeft is set only for publications that are not free,
	 * and it decides whether the subscribe controls are shown. showSpread holds the pager's
	 * double-page mode.
	 */
	private PageIndexMapper readerState;
	private Publication publication;
    /**
     * Created only when the publication index still has to be loaded; it reports back through
     * onReady.
     */
    private PublicationInitializer downloader;
    
    private PageReaderFragment readerFragment;
    private MRPageThumbFragment thumbFragment;
    private ImageButton pageModeButton;
    private ImageButton maxThumbButton;
    private View thumbView;
    private View mainView;
    private TextView subscribeButton;
    
    /**
     * Reassigned by each action that shows a HUD (index load, share, purchase), so a dismiss
     * always acts on the most recent one.
     */
    private ProgressHud loadingDialog;
    /**
     * Pixel height of the thumb strip. It is read in onCreate and again on every configuration
     * change, and animateToolbars uses it as the slide distance.
     */
    private int thumbHeight;
    
    /**
     * Set by exitReader and onBackPressed. onReady and the delayed last-read update check it so
     * they do nothing once the reader is closing.
     */
    private boolean exiting = false;
    
    private View toolbarView;
    
    protected Handler uiHandler;
    protected Runnable pageTimeRunnable;
    /**
     * Delay in milliseconds between page-time ticks, both for the first post and for each repost.
     */
    protected final int pageTimeInterval = 2000;
    
    /**
     * Starts true because onCreate posts the first tick before onResume has run; onPause clears
     * it.
     */
    protected boolean resumed = true;
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Without an app context in AppSettings the reader cannot be set up, so it closes and goes
		// back to MainActivity; the return skips everything below, which leaves publication null
		// for onDestroy.
		if(AppSettings.context == null){
			this.finish();
			startActivity(new Intent(this.getApplicationContext(), MainActivity.class));
			return;
		}
		
		thumbHeight = (int)this.getResources().getDimension(R.dimen.browser_thumb_height);
		
		readerState = new PageIndexMapper();
		AppSettings.currentView = readerState;
		
		publication = AppSettings.currentPublication;
		
		// An explicit startPage extra wins, even when it is 0. Without the extra, the remembered
		// page is used only when that setting is on; otherwise reading starts at page 0.
		int startPage = getIntent().getIntExtra("startPage", 0);
		if(!getIntent().hasExtra("startPage")){
			if(AppSettings.getInstance().isRememberCurrentPage()){
				startPage = AppSettings.getInstance().getLastPage(publication.getTitle());
			}
		}
		readerState.currentPage = startPage;
		readerState.publication = publication;
		if(!publication.isFree()){
			readerState.rightToLeft = true;
		}
		
		ReadingHistory.getInstance().addToHistory(publication);
		
        setContentView(R.layout.browser_view);
        mainView = findViewById(R.id.mainview);
        
        // Both fragments come from the layout, so they can only be looked up after setContentView.
        // Each gets the same readerState object.
        readerFragment = (PageReaderFragment)getSupportFragmentManager().findFragmentById(R.id.reader);
        readerFragment.setSettings(readerState);
        readerFragment.setPageSource(this.publication);
        readerFragment.setListener(this);
        
        thumbFragment = (MRPageThumbFragment)getSupportFragmentManager().findFragmentById(R.id.thumbview);
        thumbFragment.setSettings(readerState);
        thumbFragment.setListener(this);
        
        thumbView = findViewById(R.id.thumb);
        // Toolbar and thumbs start hidden. onReaderTapped uses the thumb view's visibility as its
        // toggle state, so the first tap shows both.
        thumbView.setVisibility(View.INVISIBLE);
        
        toolbarView = findViewById(R.id.toolbar);
        toolbarView.setVisibility(View.INVISIBLE);
        
        pageModeButton = (ImageButton)findViewById(R.id.pagemode);
	
        maxThumbButton = (ImageButton)findViewById(R.id.maxthumb);
        maxThumbButton.setOnClickListener(new MaxThumbListener());
		
        // Index missing: start the initializer and show a HUD, and onReady finishes setup later.
        // Index present: request the download and build pager and thumbs now.
        if(!publication.isIndexLoaded()){
        	downloader = new PublicationInitializer(publication, this);
    		downloader.start();
    		loadingDialog = ProgressHud.show(this, "");
        }else{
        	publication.requestDownload();
        	readerFragment.refreshPager();
        	thumbFragment.refreshLayout();
        	
        	if(startPage > 0){
        		thumbFragment.selectPage(startPage);
        	}
        	
        	// Portrait is always single page. Landscape follows the saved double-page default.
        	if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
        		setSpreadMode(false); //vertical orientation, no double page
            }else{
            	if(AppSettings.getInstance().isDefaultDoublePage()){
            		setSpreadMode(true);
            	}else{
            		setSpreadMode(false);
            	}
            }
        }
        
        this.getSupportActionBar().hide();
        
        View toolbar = this.findViewById(R.id.toolbar);
        toolbar.setBackgroundColor(ColorScheme.toolbarColor);
        ImageButton pageModeButton = (ImageButton)findViewById(R.id.pagemode);
        pageModeButton.setOnClickListener(new PageModeListener());
        pageModeButton.setColorFilter(ColorScheme.commonText);
        
        BitmapDrawable backIcon = DrawableUtil.getTintedDrawable(this, R.drawable.back, ColorScheme.commonText);
        Button backButton = (Button)findViewById(R.id.back);
        backButton.setTextColor(ColorScheme.commonText);
        backButton.setCompoundDrawables(backIcon, null, null, null);
        backButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				exitReader();
			}
        });
        
        ImageButton bookmarkButton = (ImageButton)findViewById(R.id.bookmark);
        bookmarkButton.setColorFilter(ColorScheme.commonText);
        bookmarkButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				openBookmarks();
			}
        });
        
        ImageButton shareButton = (ImageButton)findViewById(R.id.share);
        shareButton.setColorFilter(ColorScheme.commonText);
        shareButton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View arg0) {
				shareCurrentPage();
			}
        });
        
        this.subscribeButton = (TextView)findViewById(R.id.subscribebutton);
        
        
        BuyButton buyButton = (BuyButton)findViewById(R.id.buybutton);
        if(!readerState.rightToLeft){ //free publication
        	this.subscribeButton.setVisibility(View.INVISIBLE);
        	buyButton.setVisibility(View.INVISIBLE);
        }else{
        	//subscribe button is only shown when the publication is still locked.
        	subscribeButton.setVisibility(View.VISIBLE);
        	subscribeButton.setBackgroundColor(this.getResources().getColor(R.color.previewbar));
        	subscribeButton.setText(LocalStrings.translate("SubscribeToReadAll"));
            subscribeButton.setOnClickListener(new View.OnClickListener(){

				@Override
				public void onClick(View arg0) {
					subscribe();
				}
            	
            });
            buyButton.setVisibility(View.INVISIBLE);
        	buyButton.setPublication(publication);
        	buyButton.setLister(this);
        }
        
        updatePageModeVisibility();
        
        // Switched on for as long as the reader is open; onDestroy switches it off again.
        PageRenderer.getInstance().setPrioritized(true);
        
        uiHandler = new Handler(); //handler on main thread.
        pageTimeRunnable = new Runnable(){
        	@Override
        	public void run(){
        		recordPageView();
        	}
        };
        // Starts the recurring page-time recording, which fires every pageTimeInterval ms.
        uiHandler.postDelayed(this.pageTimeRunnable, pageTimeInterval);
        
        //in 2 seconds, we change the last read publication in settings to the current one.
        uiHandler.postDelayed(new Runnable(){

			@Override
			public void run() {
				// Skipped if the user already left, so a quick exit does not overwrite the value
				// that onDestroy clears.
				if(!exiting)
					AppSettings.getInstance().setLastReadPublication(publication.getThumbId());
			}
        	
        },2000);

	}
	
	/**
	 * Repeats the setup from onCreate's loaded branch once the initializer finishes, and also
	 * tells PageRenderer the start page (0 when none). If the reader is already exiting, nothing
	 * runs, including hiding the HUD.
	 */
	@Override
    public void onReady(Publication pub){
    	if(!exiting){
    		this.loadingDialog.hide();
    	
	    	if(pub.isIndexLoaded()){
	    		pub.requestDownload();
	        	readerFragment.refreshPager();
	        	thumbFragment.refreshLayout();
	        	
	        	if(readerState.currentPage > 0){
	        		thumbFragment.selectPage(readerState.currentPage);
	        		PageRenderer.getInstance().setCurrentPage(readerState.currentPage);
	        	}else
	        		PageRenderer.getInstance().setCurrentPage(0);
	        	
	        	if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
	           		setSpreadMode(false);
	            }else{
	            	
	            	if(AppSettings.getInstance().isDefaultDoublePage()){
	            		setSpreadMode(true);
	            	}else{
	            		setSpreadMode(false);
	            	}
	    	    }
	    	}else{
	    		DialogHelper.showMessage(this, "fail to init publication");
	    	}
		}
    }
    
    @Override
    protected void onDestroy(){
    	super.onDestroy();
    	// publication is still null when onCreate returned early, so there is nothing to stop or
    	// clear then.
    	if(publication != null){
                PageRenderer.getInstance().setPrioritized(false);
    		publication.stopUnlessAutoDownload();
    		AppSettings.getInstance().setLastReadPublication(""); //leaving the reader clears the last read publication
    	}
    }
    
    @Override
    public void onBackPressed() {
    	super.onBackPressed();
    	// Flag first, so onReady and the delayed last-read update that are still pending see the
    	// reader as closing.
    	this.exiting = true;
    	this.exitReader();
    }
    
	/**
	 * The spread toggle is hidden in portrait, because portrait always forces single-page mode.
	 */
	private void updatePageModeVisibility(){
		if(this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
       		pageModeButton.setVisibility(View.GONE);
        }else{
        	pageModeButton.setVisibility(View.VISIBLE);
        }
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Thumbs are relaid before the page mode is reapplied. setSpreadMode refreshes them
        // again with the new showSpread.
        thumbFragment.refreshLayout();
        readerFragment.onConfigurationChanged(newConfig);
       
        // The thumb height is read again in both branches, because the dimension resource can
        // resolve to a different value for the new orientation.
        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
        	if(AppSettings.getInstance().isDefaultDoublePage()){
        		setSpreadMode(true);
        	}else{
        		setSpreadMode(false);
        	}
        	
        	thumbHeight = (int)this.getResources().getDimension(R.dimen.browser_thumb_height);
        }
        else {
        	setSpreadMode(false); //vertical orientation, no double page
        	thumbHeight = (int)this.getResources().getDimension(R.dimen.browser_thumb_height);
        }
        
        updatePageModeVisibility();
        
        // If the bars are up, the show animation is replayed so the strip and toolbar are re-laid
        // with the new thumbHeight.
        if(thumbView.getVisibility() == View.VISIBLE){
        	animateToolbars(true);
        }
    }
	
	/**
	 * Slides the thumb strip from the bottom and the toolbar from the top over 500 ms, in or out
	 * together. Example: thumbHeight 120 and show true give translationY 120 at time 0, 90 at 0.25
	 * and 0 at the end. Hiding runs the other way, to 120, which is fully below the edge.
	 */
	private void animateToolbars(final boolean show){
		
		Animation animThumb = new Animation(){
			
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				super.applyTransformation(interpolatedTime, t);
				int y;
				if(show){
					y = (int)(thumbHeight * (1f - interpolatedTime));
				}else{
					y = (int)(thumbHeight * interpolatedTime);
				}
				// Each frame rebuilds the strip's params at exactly thumbHeight, aligned to the
				// bottom, so showing or hiding also resets a strip that was grown into a grid.
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, thumbHeight);
				params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				thumbView.setTranslationY(y);
				thumbView.setLayoutParams(params);
				thumbView.requestLayout();
				thumbView.invalidate();
				
				// For locked publications the subscribe button rides above the strip. Its bottom
				// margin goes from 0 to thumbHeight minus the maxthumb button's height; for
				// example, 120 and 40 give 80 when fully shown.
				if(readerState.rightToLeft){
					View purchaseButtonView = findViewById(R.id.subscribebutton);
					RelativeLayout.LayoutParams buttonParams = (RelativeLayout.LayoutParams)purchaseButtonView.getLayoutParams();
					
					View maxView = findViewById(R.id.maxthumb);
					int maxViewHeight = maxView.getHeight();
					if(show){
						buttonParams.setMargins(0, 0, 0, (int)((thumbHeight - maxViewHeight) * interpolatedTime));
					}else{
						buttonParams.setMargins(0, 0, 0, (int)((thumbHeight - maxViewHeight) * (1f - interpolatedTime)));
					}
					purchaseButtonView.setLayoutParams(buttonParams);
					purchaseButtonView.requestLayout();
				}
		    }
		};
		animThumb.setDuration(500);
		animThumb.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation arg0) {
				// Made visible at start so the view is drawn while it slides in. It is hidden only
				// once a hide has fully finished.
				thumbView.setVisibility(View.VISIBLE);
			}
			
			@Override
			public void onAnimationEnd(Animation arg0) {
				if(!show){
					thumbView.setVisibility(View.INVISIBLE);
				}
			}
			
			@Override
			public void onAnimationRepeat(Animation arg0) {
				
			}
		});
		this.thumbView.startAnimation(animThumb);
		
		Animation animToolbars = new Animation(){
			
			@Override
			protected void applyTransformation(float interpolatedTime, Transformation t) {
				super.applyTransformation(interpolatedTime, t);
				// The toolbar offset is negative, so the toolbar moves up off the top edge. It is
				// read per frame from the dimension resource.
				int toolbarH = (int)(getResources().getDimension(R.dimen.browser_toolbar_height));
				int y;
				RelativeLayout.LayoutParams params;
				if(show){
					y = -(int)(toolbarH * (1f - interpolatedTime));
				}else{
					y = -(int)(toolbarH * interpolatedTime);
				}
				
				params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, toolbarH);
				params.addRule(RelativeLayout.ALIGN_PARENT_TOP, 1);
				
				toolbarView.setTranslationY(y);
				toolbarView.setLayoutParams(params);
				toolbarView.requestLayout();
				toolbarView.invalidate();
			}
		};
		animToolbars.setDuration(500);
		animToolbars.setAnimationListener(new Animation.AnimationListener(){
			@Override
			public void onAnimationStart(Animation arg0) {
				toolbarView.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animation arg0) {
				if(!show){
					toolbarView.setVisibility(View.INVISIBLE);
				}
			}

			@Override
			public void onAnimationRepeat(Animation arg0) {
			}
		});
		this.toolbarView.startAnimation(animToolbars);
	}
	
	
	
	@Override
	public void onReaderTapped(){
		// The thumb strip's visibility decides the direction; the toolbar always follows the
		// strip.
		if(this.thumbView.getVisibility() == View.VISIBLE){
			animateToolbars(false);
		}else{
			animateToolbars(true);
		}
	}
    
	/**
	 * Called by the reader itself, so only the thumbs and the saved last page are updated here,
	 * not the pager.
	 */
	@Override
	public void onPageChanged(int pageNumber){
		readerState.currentPage = pageNumber;
		thumbFragment.selectPage(pageNumber);
		AppSettings.getInstance().saveLastPage(publication.getTitle(), pageNumber);
	}
    
	/**
	 * Drives the pager and PageRenderer to the chosen page and saves it. A pick from the grid also
	 * collapses the grid back to a strip.
	 */
	@Override
    public void onThumbSelected(int pageNumber){
    	readerState.currentPage = pageNumber;
    	readerFragment.scrollToPage(pageNumber);
    	PageRenderer.getInstance().setCurrentPage(pageNumber);
		AppSettings.getInstance().saveLastPage(publication.getTitle(), pageNumber);
		if(thumbFragment.isGridMode()){
			this.setThumbMaximized(false);
		}
	}
    
    /**
     * showSpread is set before the thumbs are relaid, so the layout reads the new mode. The icon
     * shows the mode a tap would switch to: the single-page icon while in spread, the double-page
     * icon otherwise.
     */
    private void setSpreadMode(boolean spread){
    	readerFragment.setPagerMode(spread);
    	readerState.showSpread = spread;
		thumbFragment.refreshLayout();
    	if(spread)
    		this.pageModeButton.setImageDrawable(this.getResources().getDrawable(R.drawable.signalpage));
    	else
    		this.pageModeButton.setImageDrawable(this.getResources().getDrawable(R.drawable.doublepage));
    }
    
    /**
     * The animation runs on maxThumbButton only to drive frames; each frame resizes the thumb
     * view. The growth is mainView height minus toolbar and thumb heights. Example: 1000, 100 and
     * 120 give 780, so a full grid is 900 high and ends under the toolbar. Collapsing leaves grid
     * mode only at the end, while expanding turns it on before growing.
     */
    private void setThumbMaximized(boolean max){
    	if(!max){
    		maxThumbButton.setImageResource(R.drawable.thumbbar_maxmize);
    		
    		Animation anim = new Animation(){
    			@Override
    			protected void applyTransformation(float interpolatedTime, Transformation t) {
    				 super.applyTransformation(interpolatedTime, t);
    				 View thumbView = findViewById(R.id.thumb);
    				 int toolbarH = (int)(getResources().getDimension(R.dimen.browser_toolbar_height));
    				 int thumbH = (int)(getResources().getDimension(R.dimen.browser_thumb_height));
    				 int newTopMargin = (int)((mainView.getHeight() - toolbarH - thumbH ) * (1f - interpolatedTime));
    				 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newTopMargin + thumbH);
    				 params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
    				 thumbView.setLayoutParams(params);
    				 thumbView.requestLayout();
    				 thumbView.invalidate();
    				
    				 // While the strip collapses, the subscribe button for a locked publication
    				 // comes back. When the strip expands, it is hidden.
    				 if(readerState.rightToLeft){
    					 View buttonView = findViewById(R.id.subscribebutton);
    					 buttonView.setVisibility(View.VISIBLE);
    				 }
    			 }
    		};
    		anim.setDuration(500);
    		anim.setAnimationListener(new Animation.AnimationListener(){

				@Override
				public void onAnimationEnd(Animation arg0) {
					thumbFragment.setGridMode(false);
				}

				@Override
				public void onAnimationRepeat(Animation arg0) {
					
				}

				@Override
				public void onAnimationStart(Animation arg0) {
				}
    		});
    		maxThumbButton.startAnimation(anim);
    	}else{
    		this.thumbFragment.setGridMode(true);
    		maxThumbButton.setImageResource(R.drawable.thumbbar_minimize);
    		
    		Animation anim = new Animation(){
    			@Override
    			protected void applyTransformation(float interpolatedTime, Transformation t) {
    				 super.applyTransformation(interpolatedTime, t);
    				 View thumbView = findViewById(R.id.thumb);
    				 int toolbarH = (int)(getResources().getDimension(R.dimen.browser_toolbar_height));
    				 int thumbH = (int)(getResources().getDimension(R.dimen.browser_thumb_height));
    				 int newTopMargin = (int)((mainView.getHeight() - toolbarH - thumbH * 1) * interpolatedTime);
    				 RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, newTopMargin + thumbH);
    				 params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
    				 thumbView.setLayoutParams(params);
    				 thumbView.requestLayout();
    				 thumbView.invalidate();
    				
    				 if(readerState.rightToLeft){
    					 View buttonView = findViewById(R.id.subscribebutton);
    					 buttonView.setVisibility(View.INVISIBLE);
    				 }
    			 }
    		};
    		anim.setDuration(500);
    		this.maxThumbButton.startAnimation(anim);
    	}
    }
    
	private void exitReader(){
		this.exiting = true;
		this.finish();
	}
	
	private void openBookmarks(){
		Intent intent = new Intent(this, MRBookmarkCreateActivity.class);
		this.startActivity(intent);
	}

	private void shareCurrentPage(){
        // The HUD is dismissed by ShareTask on both outcomes.
        loadingDialog = ProgressHud.show(this, "");
		(new ShareTask()).execute(null, null);
		
	}
	
	/**
	 * On a background thread it empties the share folder in the external cache, then saves the
	 * current page as a JPEG. The name suffix is nextInt(99) + 100, which is 100 to 198. It then
	 * opens a send chooser on the UI thread.
	 */
	class ShareTask extends AsyncTask<Void, Integer, Void>{
		
		@Override
		protected Void doInBackground(Void... arg0) {
			int nameSuffix = new Random().nextInt(99) + 100;
            
            String cacheDirPath = BrowserActivity.this.getExternalCacheDir() + "/share";
            //clear all existing files in the directory.
            File cacheDir = new File(cacheDirPath);
            if(!cacheDir.exists()){
            	cacheDir.mkdir();
            }
            
            // Every earlier share image is deleted, so the folder holds only the file about to be
            // written.
            if(cacheDir.isDirectory()){
	            String[] children = cacheDir.list();
	            for (int i = 0; i < children.length; i++)
	            {
	                (new File(cacheDir, children[i])).delete();
	            }
            }
            
            String fileName = cacheDirPath + "/mag2goshare_" + nameSuffix + ".jpg";
            // On failure the HUD is dismissed and a toast is shown. Both touch views, so they are
            // posted to the UI thread.
            if(!readerFragment.saveCurrentPage(fileName)){
            	runOnUiThread(new Runnable(){ public void run(){ loadingDialog.dismiss();
            	Toast.makeText(BrowserActivity.this, "Fail to create share image", Toast.LENGTH_LONG).show(); }});
            }else{
            	loadingDialog.dismiss();
            	Intent sendIntent = new Intent();
                sendIntent.setAction(Intent.ACTION_SEND);
                sendIntent.setType("image/jpeg");
                sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + fileName));
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, AppConfig.getInstance().getAppName());
                sendIntent.putExtra(Intent.EXTRA_TEXT, publication.getDescription());

                final Intent chooser = Intent.createChooser(sendIntent, "Share via");
                runOnUiThread(new Runnable(){ public void run(){ startActivity(chooser); }});
            }
            
            return null;
		}	
	}
	
	
	/**
	 * Each handled code returns or sits in the final else-chain, so at most one branch runs per
	 * message after the base class has seen it.
	 */
	@Override
	protected void onMessage(Message msg){
		super.onMessage(msg);
		
		if(msg.what == 1015){ //user bookmark selected
			Bookmark bookmark = (Bookmark)msg.obj;
			readerState.currentPage = bookmark.getPageIndex();
			readerFragment.scrollToPage(bookmark.getPageIndex());
			thumbFragment.selectPage(bookmark.getPageIndex());
			return;
		}
		
		if(msg.what == 1016){ //link
			String url = (String)msg.obj;
			
			Intent intent = new Intent(this, AppActivity.class);
			intent.putExtra("ViewClass", PopWebview.class.getName());
			intent.putExtra("url", url);
			startActivity(intent);
			return;
		}
		
		if(msg.what == 1017){ //email
			String link = (String)msg.obj;
			Intent intent = new Intent(Intent.ACTION_SENDTO);
			intent.setData(Uri.parse("mailto:" + link)); // only email apps should handle this
			intent.putExtra(Intent.EXTRA_SUBJECT, "");
			intent.putExtra(Intent.EXTRA_TEXT, "");
			if (intent.resolveActivity(this.getPackageManager()) != null) {
			    startActivity(intent);
			}else
				Toast.makeText(this, "Please install email app first", Toast.LENGTH_LONG).show();
			return;
		}
		
		if(msg.what == 1019){ //video selected
			VideoPage videoPage = (VideoPage)msg.obj;
			
			Intent intent = new Intent(this, VideoPlayerActivity.class);
			intent.putExtra("url", videoPage.getVideoUrl());
			this.startActivity(intent);
			
			return;
		}
		
		if(msg.what == 1018){ //keyword selected, obj is a 1-based page number
			String pageNumStr = (String)msg.obj;
			// Example: obj "5" becomes page 4. Values outside 0 to pageCount-1 leave the position
			// unchanged.
			int page = Integer.parseInt(pageNumStr);
			page -= 1;
			
			if(page >= 0 && page < readerState.publication.getPageCount()){
				readerState.currentPage = page;
				readerFragment.scrollToPage(page);
				thumbFragment.selectPage(page);
			}
			
			return;
		}
		
		if(msg.what == 1005){ //purchased
			Publication pub = (Publication)msg.obj;
			// Messages for other publications are ignored.
			if(pub.getTitle().equals(publication.getTitle())){
				if(loadingDialog != null) loadingDialog.dismiss();
				// Once the publication is free, the purchase controls are removed, the preview cap
				// is lifted and the page-mode and bookmark buttons are shown.
				if(pub.isFree()){
					boolean capped = readerState.rightToLeft;
					readerState.rightToLeft = false;
					// Pager and thumbs are rebuilt uncapped as in onReady, which does it itself if
					// the index is still loading.
					if(capped && pub.isIndexLoaded()){ readerFragment.refreshPager(); thumbFragment.refreshLayout(); }
					subscribeButton.setVisibility(View.INVISIBLE);
					BuyButton buyButton = (BuyButton)this.findViewById(R.id.buybutton);
					buyButton.setVisibility(View.GONE);
					updatePageModeVisibility();
					this.findViewById(R.id.bookmark).setVisibility(View.VISIBLE);
				}
					
			}
		}else if(msg.what == 1006){ //index load failed
			// Dismisses the HUD shown in onCreate while the index was loading, but only when the
			// failure is for this publication.
			Publication pub = (Publication)msg.obj;
			if(pub.getTitle().equals(publication.getTitle())){
				loadingDialog.dismiss();
			}
		}
    }
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        int RC_REQUEST = 30001;
        // Only this request code is forwarded to BillingManager. Other results are left to the
        // base class.
        if (requestCode == RC_REQUEST) { //inappbilling result
            BillingManager.getInstance().handleActivityResult(requestCode, resultCode, data);
        }
    }

	/**
	 * The HUD shown here is dismissed by a matching 1005 purchased message in onMessage.
	 */
	@Override
	public void onBuyButtonClick(BuyButton button) {
		loadingDialog = ProgressHud.show(this, "");
		BillingManager.getInstance().purchase(publication,this);
	}

	@Override
	public void onPublicationClick(Publication publication) {
	}
	
	/**
	 * Same purchase path as the buy button; the subscribe button is the visible entry for locked
	 * publications.
	 */
	private void subscribe(){
		loadingDialog = ProgressHud.show(this, "");
		BillingManager.getInstance().purchase(this.publication, this);
	}
	
	@Override
	protected void onPause(){
		super.onPause();
		// The next page-time tick sees this and ends the chain.
		this.resumed = false;
	}
	
	@Override
	protected void onResume(){
		super.onResume();
		// A tick that found the screen paused ended the chain, so it is restarted here.
		if(!this.resumed){ uiHandler.removeCallbacks(pageTimeRunnable); uiHandler.postDelayed(pageTimeRunnable, pageTimeInterval); }
		this.resumed = true;
	}
	
	private void recordPageView(){
		// The chain reposts itself only while resumed. A run that finds the activity paused
		// records nothing and ends the chain; onResume starts it again.
		if(this.resumed){
			// currentPage is zero-based, so the page recorded is one-based.
			int pageNum = this.readerState.currentPage + 1;
			ReadStatsUploader.getInstance().recordPageTime(this.readerState.publication, pageNum, 2);
			uiHandler.postDelayed(pageTimeRunnable, this.pageTimeInterval);
		}
	}

	
	
	/**
	 * Flips the mode from the pager's actual state. It saves that mode as the default only in
	 * landscape, since portrait always forces single page.
	 */
	private class PageModeListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			setSpreadMode(!readerFragment.isPagerMode());
			if(BrowserActivity.this.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
				AppSettings.getInstance().setDefaultDoublePage(readerState.showSpread);
			}
		}

	}
	
	
	/**
	 * Uses the thumb fragment's grid mode as the toggle state, so the button always does the
	 * opposite of what is shown.
	 */
	private class MaxThumbListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {
			if(thumbFragment.isGridMode()){
				BrowserActivity.this.setThumbMaximized(false);
			}else{
				BrowserActivity.this.setThumbMaximized(true);
			}
		}

	}
}
