/*
 * Builds the home screen. At the top is a featured block for publication 0 of AppConfig, with
 * thumbnail, title, date, description, progress bar and buy, preview and download buttons. Below
 * it come an optional ad banner, a subscribe button and a list driven by
 * PublicationFilter.skippingFirst(). A Handler registered with MessageBroadcaster updates the
 * featured block and the list when broadcasts arrive, and user actions go out as broadcasts
 * carrying the featured publication. A SearchActionBar, supplied through ViewFactory, switches the
 * list to a search filter and hides the other sections until the search is cancelled.
 */
package syrono.reader.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.laudmagazine.LAUDMAG.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.text.SimpleDateFormat;

import syrono.reader.model.AppConfig;
import syrono.reader.model.AppSettings;
import syrono.reader.model.ColorScheme;
import syrono.reader.model.LocalStrings;
import syrono.reader.model.Publication;
import syrono.reader.model.PublicationFilter;
import syrono.reader.utility.CommonButton;
import syrono.reader.utility.DisplayUtils;
import syrono.reader.utility.MessageBroadcaster;

public class HomeFragment extends Fragment implements BuyButton.BuyButtonListener, ViewFactory, SearchActionBar.SearchListener
{
	/**
	 * Stays null when AppConfig has no ad banners. updateLayout and onCancel check for that.
	 */
	private AdBannerView adView;
	private ScrollView scrollView;
	private LinearLayout adContainer;
	private PublicationListView publicationList;
	private Publication featuredPublication;
	
	private ImageView thumbView;
	private TextView titleView;
	private TextView dateView;
	private TextView descriptionView;
	private BuyButton buyButton;
	private Button previewButton;
	private Button downloadButton;
	private ProgressBar progressBar;
	private ViewGroup firstContent;
	
	private SearchActionBar searchView;
	private PublicationFilter searchFilter;
	
	/**
	 * Message 1003 updates the featured block only when msg.obj is the very same instance as
	 * featuredPublication, because the check uses ==, not equals. Message 1026 updates both the
	 * featured block and the list. Any other code is ignored.
	 */
	private Handler messageHandler = new Handler()
	{
		@Override public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what==1003)
			{
				if (msg.obj==featuredPublication)
				{
					updateFeatured();
				}
			}
			else if (msg.what==1026)
			{
				updateFeatured();
				publicationList.refresh();
			}
		}
	};
	
	@Override public void onSaveInstanceState(Bundle savedInstanceState)
	{
		super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		// Once a view has been inflated, later calls return the stored scroll view without
		// inflating again. Every field therefore keeps pointing into the first layout.
		if (scrollView!=null)
		{
			return scrollView;
		}
		
		View mainView = inflater.inflate(R.layout.home_view, container, false);
		((CommonButton) mainView.findViewById(R.id.subscribe)).setText(LocalStrings.translate("SubscriptionNow"));
		// Needed so that onCreateOptionsMenu is called and the search menu gets inflated.
		setHasOptionsMenu(true);
		
		// From here on the handler receives broadcasts. onDestroy unregisters it.
		MessageBroadcaster.getInstance().addHandler(messageHandler);
		
		firstContent = (ViewGroup) mainView.findViewById(R.id.firstcontent);
		scrollView = (ScrollView)mainView.findViewById(R.id.content);
		adContainer = (LinearLayout)mainView.findViewById(R.id.adcontainer);
		// The banner view is created only when at least one ad banner is configured. Otherwise the
		// container is hidden and adView stays null.
		if (AppConfig.getInstance().getAdBanners().size()>0)
		{
			adView = new AdBannerView(getActivity());
			ViewGroup.LayoutParams adParams = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
			adView.setLayoutParams(adParams);
			adContainer.addView(adView);
		}
		else
			adContainer.setVisibility(View.GONE);
		
		
		LinearLayout pubListContainer = (LinearLayout)mainView.findViewById(R.id.publicationlist);
		// The block above shows publication 0, and this list uses
		// PublicationFilter.skippingFirst(). onCancel restores the same kind of filter.
		publicationList = new PublicationListView(getActivity(), PublicationFilter.skippingFirst());
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		publicationList.setLayoutParams(params);
		pubListContainer.addView(publicationList);
		
		// With no publications, featuredPublication stays null. The layout listener below is then
		// never attached, and updateFeatured returns early.
		if (AppConfig.getInstance().getPublications().size()>0)
		{
			featuredPublication = AppConfig.getInstance().getPublication(0);
		}
		
		thumbView = (ImageView)mainView.findViewById(R.id.thumbview);
		titleView = (TextView)mainView.findViewById(R.id.title);
		dateView = (TextView)mainView.findViewById(R.id.date);
		descriptionView = (TextView)mainView.findViewById(R.id.description);
		buyButton = (BuyButton)mainView.findViewById(R.id.buybutton);
		progressBar = (ProgressBar)mainView.findViewById(R.id.progress);
		// SRC_IN keeps the drawable's shape and alpha but paints it in ColorScheme.selectedColor.
		progressBar.getProgressDrawable().setColorFilter(
				ColorScheme.selectedColor, PorterDuff.Mode.SRC_IN);
		progressBar.setProgress(0);
		
		TextView allpubTitle = (TextView)mainView.findViewById(R.id.allpub);
		allpubTitle.setText(LocalStrings.translate("Previous Issues"));

		if (featuredPublication!=null)
		{
			// The progress value is scaled by 100 and truncated, so 0.375 becomes 37.
			progressBar.setProgress((int)(featuredPublication.getProgress() * 100));
				// Resizes the featured block whenever the view width or the home_firstpub_height
				// dimension changes. lastSize skips the work when the size is unchanged, since the
				// layout params set here cause further layout passes.
				scrollView.addOnLayoutChangeListener(new View.OnLayoutChangeListener()
				{
					private Point lastSize;
					
					@Override public void onLayoutChange(View v, int left, int top, int right, 
							int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom)
					{
						Point maxSize = new Point(v.getWidth(),(int)getResources().getDimension(R.dimen.home_firstpub_height));
						if (lastSize==null || !lastSize.equals(maxSize))
						{
							lastSize = maxSize;
	
							// The thumbnail is fitted into a box half the view's width and
							// home_firstpub_height tall. For example, a 1080 px width with a 600
							// px height gives a 540 by 600 box.
							Point size = DisplayUtils.fitInside(featuredPublication.getThumbSize(),
									new Point(maxSize.x/2,maxSize.y));
							
							// The featured block is the thumbnail's height plus 40 dp, with 20 dp
							// margins on every side.
							LinearLayout.LayoutParams contentParams = new LinearLayout.LayoutParams(
									ViewGroup.LayoutParams.MATCH_PARENT,
									size.y+DisplayUtils.dpToPixels(40, getActivity()));
							int margin = DisplayUtils.dpToPixels(20, getActivity()); 
							contentParams.setMargins(margin, margin, margin, margin);
							firstContent.setLayoutParams(contentParams);
							
							RelativeLayout.LayoutParams thumbParams = new RelativeLayout.LayoutParams(size.x,size.y);
							thumbParams.addRule(RelativeLayout.CENTER_HORIZONTAL,1);
							
							thumbView.setLayoutParams(thumbParams);
							int subheight;
							if (AppSettings.isTabletLayout())
							{
								subheight = (v.getWidth()/2)/2;
							}
							else
							{
								subheight = v.getWidth()/2;
							}
						}
					}
				});
		}
		
		thumbView.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				openFeatured();
			}
		});
		
		// While a touch on the description is in progress, the parent is told not to intercept, so
		// the description can scroll inside the ScrollView. ACTION_UP gives scrolling back to the
		// parent. Returning false lets the description still handle the event itself.
		descriptionView.setOnTouchListener(new View.OnTouchListener(){
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (v.getId() == R.id.description){
					v.getParent().requestDisallowInterceptTouchEvent(true);
					// ACTION_MASK strips the pointer-index bits, so multi-touch action codes still
					// compare correctly.
					switch(event.getAction()&MotionEvent.ACTION_MASK)
					{
						case MotionEvent.ACTION_UP:
						{
							v.getParent().requestDisallowInterceptTouchEvent(false);
							break;
						}
					}
				}
				return false;
			}
		});	
		
		buyButton.setLister(this);
		previewButton = (Button)mainView.findViewById(R.id.preview);
		previewButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) 
			{
				openFeatured();
			}
		});
		
		downloadButton = (Button)mainView.findViewById(R.id.download);
		downloadButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) 
			{
				toggleDownload();
			}
		});
		
		// Must run after every view above is looked up, because it writes to all of them.
		updateFeatured();
		
		Button subButton = (Button)mainView.findViewById(R.id.subscribe);
		subButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v) 
			{
				openSubscriptions();
			}
		});
		// The subscribe button shows only when at least one subscription is configured.
		if (AppConfig.getInstance().getSubscriptions().size()>0)
			subButton.setVisibility(View.VISIBLE);
		else
			subButton.setVisibility(View.GONE);
		
		if (!AppSettings.isTabletLayout() && adView!=null)
		{
			double ratio = 0.32;
			int height = (int)(getResources().getDisplayMetrics().widthPixels*ratio) +
					DisplayUtils.toPixels(10, getActivity());
			LinearLayout.LayoutParams adContainerLayout = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,height);
			adContainer.setLayoutParams(adContainerLayout);
			adView.refresh();
		}
		
		// Sizes the ad container for the current configuration. onConfigurationChanged repeats
		// this on rotation.
		updateLayout(getResources().getConfiguration());
		
		return mainView;
	}

	private void updateFeatured()
	{
		// With no publications it returns before touching any view, so they keep whatever state
		// they had.
		if (AppConfig.getInstance().getPublications().size()==0)
			return;
		
		// Publication 0 is read again on every call, so the featured block follows the current
		// config contents.
		featuredPublication = AppConfig.getInstance().getPublication(0);
		progressBar.setProgress((int)(featuredPublication.getProgress() * 100));
		// Preview is hidden for free publications and for those with a preview count of zero or
		// less.
		if (featuredPublication.isFree()||featuredPublication.getPreviewCount() <= 0)
			previewButton.setVisibility(View.GONE);
		else
			previewButton.setVisibility(View.VISIBLE);
		
		// Download is offered only for free publications that are not fully downloaded. The label
		// below matches what toggleDownload will do.
		if ( (featuredPublication.isFree()) && !(featuredPublication.isDownloadCompleted()))
			downloadButton.setVisibility(View.VISIBLE);
		else
			downloadButton.setVisibility(View.GONE);
		
		if (featuredPublication.isDownloading())
			downloadButton.setText(LocalStrings.translate("Stop"));
		else
			downloadButton.setText(LocalStrings.translate("Download"));
		
		titleView.setText(featuredPublication.getTitle());
		// The pattern gives the short month name and the four-digit year, in the default locale.
		SimpleDateFormat formatter = new SimpleDateFormat("MMM yyyy");
		dateView.setText(formatter.format(featuredPublication.getPublishDate()));
		descriptionView.setText(featuredPublication.getDescription());
		buyButton.setPublication(featuredPublication);
		// Every loading callback is empty, so load results have no effect here.
		ImageLoader.getInstance().displayImage(featuredPublication.getThumbUrl(), thumbView,
			AppSettings.createPlainImageOptions(), new ImageLoadingListener() 
			{
				@Override
				public void onLoadingStarted(String imageUri, View view) {}
				
				@Override
				public void onLoadingFailed(String imageUri, View view,
						FailReason failReason) {
				}
				
				@Override
				public void onLoadingComplete(String imageUri, View view,Bitmap loadedImage) {}
				
				@Override
				public void onLoadingCancelled(String imageUri, View view) {}
			});
	}

	private void openFeatured() 
	{
		// Opening is delegated: message 1000 carries the featured publication to whatever handler
		// is listening.
		MessageBroadcaster.getInstance().sendWithObject(1000,
				featuredPublication);
	}
	
	/**
	 * Called by the download button, which updateFeatured shows only for free, incomplete
	 * downloads.
	 */
	private void toggleDownload()
	{
		if (featuredPublication.isDownloading())
			featuredPublication.stopDownload();
		else
			featuredPublication.startDownload();
	}
	
	private void openSubscriptions()
	{
		MessageBroadcaster.getInstance().sendWithObject(1020,
				null);
	}
	
	@Override
	public void onBuyButtonClick(BuyButton button)
	{
		// Broadcasts 1007 with the featured publication. The button passed in is not used.
		MessageBroadcaster.getInstance().sendWithObject(1007,
				featuredPublication);
	}

	@Override
	public void onPublicationClick(Publication publication)
	{
		MessageBroadcaster.getInstance().sendWithObject(1000,
				featuredPublication);
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) 
	{
		super.onCreateOptionsMenu(menu, inflater);
		inflater.inflate(R.menu.search,menu);

	}
	
	@Override
	public View createView(Context context) 
	{
		// The search bar is created once and reused. This fragment receives its query and cancel
		// events.
		if (searchView==null)
		{
			LayoutInflater inflater = LayoutInflater.from(context);
			searchView = new SearchActionBar(context);
			searchView.setListener(this);
		}
		return searchView;
	}
	
	@Override
	public void onQueryChanged(String query) 
	{
		// A search hides the ads, the featured block, the previous-issues heading and the
		// separator, leaving only the results.
		adContainer.setVisibility(View.GONE);
		firstContent.setVisibility(View.GONE);
		scrollView.findViewById(R.id.allpub).setVisibility(View.GONE);
		scrollView.findViewById(R.id.line).setVisibility(View.GONE);
		
		// The search filter is created on the first query from PublicationFilter.all(), with
		// first-skipping turned off so publication 0 can match. Later queries reuse it and only
		// replace the query.
		if (searchFilter==null)
		{
			searchFilter = PublicationFilter.all();
			searchFilter.setSkipFirst(false);
		}
		searchFilter.setQuery(query);
		publicationList.setFilter(searchFilter);
		publicationList.refresh();
	}
	
	@Override
	public void onCancel() 
	{
		// The ad container comes back only when it holds a carousel.
		if (adView!=null)
			adContainer.setVisibility(View.VISIBLE);
		// Restores the sections hidden in onQueryChanged.
		firstContent.setVisibility(View.VISIBLE);
		scrollView.findViewById(R.id.allpub).setVisibility(View.VISIBLE);
		scrollView.findViewById(R.id.line).setVisibility(View.VISIBLE);
		// A fresh skippingFirst filter replaces the search filter. searchFilter keeps its last
		// query until the next onQueryChanged sets a new one.
		publicationList.setFilter(PublicationFilter.skippingFirst());
		publicationList.refresh();
	}

	@Override 
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		if (AppSettings.isTabletLayout())
		{
			publicationList.updateColumns(newConfig);
			publicationList.requestLayout();
		}
		// Runs even outside tablet layout, because the phone ad height depends on the screen
		// width.
		updateLayout(newConfig);
	}
	
	private void updateLayout(Configuration newConfig)
	{
		if (adView!=null)
		{
			if (AppSettings.isTabletLayout())
			{
				// Tablet: the base is half of the shorter screen side in dp, converted to pixels.
				// The height is half of that plus 10 dp. For example, 800 by 1280 dp gives 400 dp,
				// so the height is 200 dp plus 10 dp, in pixels.
				double maxWidth = DisplayUtils.dpToPixels(
					(newConfig.screenWidthDp<newConfig.screenHeightDp ? newConfig.screenWidthDp/2 : 
					newConfig.screenHeightDp/2),getActivity());
				double ratio = 0.5;
				int height = (int)(maxWidth*ratio) + 
					DisplayUtils.dpToPixels(10, getActivity());
				LinearLayout.LayoutParams adContainerLayout = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,height);
				
				adContainer.setLayoutParams(adContainerLayout);
				adView.refresh();
			}
			else
			{
				double ratio = 0.8;
				// Phone: the height is 0.8 of the screen width halved, so a width of 1080 px gives
				// 432 px.
				int height = (int)(getResources().getDisplayMetrics().widthPixels*ratio) / 2;
				LinearLayout.LayoutParams adContainerLayout = new LinearLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,height);
				adContainer.setLayoutParams(adContainerLayout);
				adView.refresh();
			}
		}
	}
	
	@Override public void onDestroy()
	{
		super.onDestroy();
		// The handler is removed here and added back in onResume().
		MessageBroadcaster.getInstance().removeHandler(messageHandler);
	}
	
	@Override public void onResume()
	{
		super.onResume();
		// firstContent is null until onCreateView has run, so this guard keeps updateFeatured off
		// views that do not exist yet.
		if (firstContent!=null)
		{
			updateFeatured();
		}
		MessageBroadcaster.getInstance().addHandler(messageHandler);
	}
}
