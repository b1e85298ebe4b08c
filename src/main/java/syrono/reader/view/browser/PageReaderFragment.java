/*
 * Presents the publication's pages in a swipeable ExtendedViewPager: one page per view
 * (PageImageView), or two-page spreads (SpreadPageView) when pagerMode is on. ReaderPagerAdapter
 * derives the number of views from the page count, the preview count and rightToLeft, and turns a
 * view position into a page through PageIndexMapper.spreadStartPage. Swipes report a page to
 * PageSelectionListener and PageRenderer. scrollToPage goes the other way through spreadForPage,
 * with the change listener detached. onCreateView creates the pager and adapter, so it must run
 * before setPageSource, setPagerMode, scrollToPage or refreshPager.
 */
package syrono.reader.view.browser;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.laudmagazine.LAUDMAG.R;
import com.ortiz.touch.ExtendedViewPager;

import java.io.FileOutputStream;

import syrono.reader.model.AppSettings;
import syrono.reader.model.PageEntry;
import syrono.reader.model.Publication;
import syrono.reader.model.PageRenderer;
import syrono.reader.utility.FileLogger;

public class PageReaderFragment extends android.support.v4.app.Fragment implements ViewPager.OnPageChangeListener, PageView.PageListener
	{

	private Publication pageSource;
	private ExtendedViewPager viewPager;
	private ReaderPagerAdapter adapter;
	private boolean pagerMode = false;
	private PageSelectionListener listener;
	private PageIndexMapper settings;
    
    public void setSettings( PageIndexMapper set )
    	{
    	this.settings = set;
    	}
	
    @Override
    public void onPageScrolled( int position, float positionOffset, int positionOffsetPixels )
    	{
    	}

    @Override
    public void onPageSelected( int position )
		{
		
		// The renderer receives the raw view position; in spread mode that is a spread index, not
		// a page number.
		PageRenderer.getInstance().setCurrentPage( position );
		
		if ( settings.showSpread )
			{
			// The listener gets the first page of the spread, so the thumbnails and the reader
			// agree on page numbers.
			int startPage = settings.spreadStartPage( position, true );
			listener.onPageChanged( startPage );
			}
		else
			{
			FileLogger.logObject( this, "page change " + position );
			listener.onPageChanged( position );
			}
		}
	
    @Override
    public void onPageScrollStateChanged( int state )
    	{
    	}

	public void setListener( PageSelectionListener lis )
		{
		listener = lis;
		}
		
	public void setPageSource( Publication source )
		{
		pageSource = source;
		adapter.setSource( source );
		}
		
	public boolean isPagerMode()
		{
		return pagerMode;
		}
		
	/**
	 * Setting the adapter to null and back makes the pager drop its current views and re-read
	 * getCount for the new mode. It then returns to the same page.
	 */
	public void setPagerMode( boolean state )
		{
		boolean old = pagerMode;
		pagerMode = state;
		viewPager.setAdapter( null );
		viewPager.setAdapter( adapter );
		scrollToPage( settings.currentPage );
		}
	
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    	{
    	View view = inflater.inflate( R.layout.reader_view, container, false );
    	settings = AppSettings.currentView;
    	
    	viewPager = (ExtendedViewPager)view.findViewById( R.id.view_pager );
    	viewPager.setOnPageChangeListener( this );
    	adapter = new ReaderPagerAdapter();
    
    	viewPager.setPageMargin( (int) getResources().getDimension( R.dimen.reader_pagespace ) );
    	return view;
    	}

    private class ReaderPagerAdapter extends PagerAdapter
    	{
    
    	private Publication source;
    	private int pageCount;
    	
    	
    	ReaderPagerAdapter()
    		{
    		}
    	
    	// In pager mode every view after the first shows two pages
    	public int computePageCount()
    		{
    		
    		
    		if ( source == null )
    			return 0;
    		
    		if ( pagerMode ) 
    			{
    		
	    		// The pages shown, before the count is converted into views.
	    		int source_count = source.getPageCount();
	    		if ( settings.rightToLeft )
					 {
					 if ( source_count > source.getPreviewCount() )
						 {
						 source_count = source.getPreviewCount();
						 // For right-to-left with pages beyond the preview, an odd preview count
						 // is rounded up when at least two pages follow it. Example: 20 pages,
						 // preview 7: 7 → 8.
						 if ( source_count % 2 != 0 && source_count < source.getPageCount() - 1 )
						 	source_count++;
						 }
					 }
                    
	    		
	    		
	    		// One view for page 0, then one view per pair. 9 pages: 8/2+1 = 5 views,
	    		// [0],[1,2],[3,4],[5,6],[7,8]. 10 pages: 9/2+1 = 5, and the odd remainder adds a
	    		// sixth view for page 9 alone.
	    		int readerLength = ( source_count -1 ) / 2 + 1;
	    		if ( ( source_count -1 ) % 2 > 0 )
	    			readerLength++;
	    		
	    		// Right-to-left adds one view at the end, which is flagged as the preview end, when
	    		// pages lie beyond the preview (as in single mode).
	    		if ( settings.rightToLeft && source.getPageCount() > source.getPreviewCount() )
	    			readerLength++;
	    			
	    		return readerLength;
	    		}
	    	else
	    		{
	    		// Single mode with right-to-left keeps one view past the preview; createPageView
	    		// flags that view at index previewCount as the preview end.
	    		if ( settings.rightToLeft )
	    			{
	    			if ( source.getPageCount() > source.getPreviewCount() )
	    				return source.getPreviewCount() + 1;
	    			else
	    				return source.getPageCount();
	    			}
	    		else
	    			return source.getPageCount();
	    		}
    		}
    	
    	/**
    	 * Until the index loads, a single placeholder view is counted, and createPageView builds
    	 * it with a null entry.
    	 */
    	public void setSource( Publication pub )
    		{
    		source = pub;
    		if ( source != null )
    			{
    			if ( source.isIndexLoaded() )
    				pageCount = computePageCount();
    			else
    				pageCount = 1;
    			}
    		else
    			pageCount = 0;
    		notifyDataSetChanged();
    		}
    	
    	
    	@Override
    	public int getCount()
    		{
    		
    		// Spread mode recomputes on each call, while single mode uses the value cached in
    		// setSource.
    		if ( pagerMode )
    			return computePageCount();
    		else
    			return pageCount;
    		}
    
    	@Override
    	public Object instantiateItem( ViewGroup layout, int position )
    		{
    		return createPageView( layout, position );
    		}
    	
    	public View createPageView( ViewGroup layout, int position )
    		{
    		
    		FileLogger.logObject( this, "get view " + position );
    		
    		PageView pageView;
    		PageEntry mainEntry = null;
			PageEntry doublePage = null;
			
			if ( source.isIndexLoaded() )
				{
				// A null mainEntry reaches the page views while the index is not loaded.
				if ( !pagerMode )
					mainEntry = source.getPage( position );
				else
					{
					if ( position == 0 )
						mainEntry = source.getPage( 0 );
					else
						{
						// Spread positions after 0 map to the first page of their pair through the
						// shared mapper.
						int startPage = settings.spreadStartPage(position, true );
						mainEntry = source.getPage( startPage );
						}
					}
				}
			
			if ( pagerMode )
				{
				if ( position == 0 )
					pageView = new SpreadPageView( layout.getContext(), mainEntry, null, PageReaderFragment.this );
				else
					{
					// The second page of a spread is the page following the start page.
					if ( mainEntry.getPageIndex()+1 <= source.getPageCount() )
						doublePage = source.getPage( mainEntry.getPageIndex()+1 );
					pageView = new SpreadPageView( layout.getContext(), mainEntry, doublePage, PageReaderFragment.this );
					}

				if ( settings.rightToLeft && source.getPageCount() > source.getPreviewCount() && position == computePageCount() - 1 )
					pageView.setPreviewEnd( true );

				}
			else
				{
				pageView = new PageImageView( layout.getContext(), mainEntry, null, PageReaderFragment.this );
				if ( settings.rightToLeft && position == source.getPreviewCount() )
					pageView.setPreviewEnd( true );
				}

			// This tag is what saveCurrentPage uses to find the view for the pager's current item.
			pageView.setTag( "pageview_" + position );
			layout.addView( pageView, android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT );
			
			return pageView;
    		}

		@Override
		public void destroyItem( ViewGroup container, int position, Object object )
			{
			// Removes the view that createPageView added, since instantiateItem returns the view
			// itself as the key.
			container.removeView( (View) object );
			}

		@Override
		public boolean isViewFromObject( View view, Object object )
			{
			return view == object;
			}
    	
    	}

	@Override public void onPageTapped( View pageView )
		{
		listener.onReaderTapped();
		}

	public void scrollToPage( int page )
		{
		
		// Detached so that programmatic moves do not fire onPageSelected and echo back to the
		// listener; the jump is not animated.
		viewPager.setOnPageChangeListener( null );
		if ( this.pagerMode )
			{
			int viewIndex = settings.spreadForPage( page );
			viewPager.setCurrentItem( viewIndex, false );
			}
		else
			viewPager.setCurrentItem( page, false );
		viewPager.setOnPageChangeListener( this );
    	
		}

	public void refreshPager()
		{
		// Re-reads the source so the cached count reflects an index that has loaded since, then
		// restores the current page.
		adapter.setSource( pageSource );
		viewPager.setAdapter( adapter );
		scrollToPage( settings.currentPage );
		}
	
	/**
	 * Writes the visible page's image to fileName as JPEG at quality 100. Returns false if the
	 * view has no image or the write throws; try-with-resources closes the stream in both cases.
	 */
	public boolean saveCurrentPage( String fileName )
		{
		boolean result = true;
		PageView currentView = (PageView) viewPager.findViewWithTag( "pageview_" + viewPager.getCurrentItem() );
		Bitmap img = currentView.getContentImage();
		if ( img == null )
			result = false;
		else
			{
			try ( FileOutputStream out = new FileOutputStream( fileName ) )
				{
		        img.compress( Bitmap.CompressFormat.JPEG, 100, out );
		        out.flush();
		        }
		    catch (Exception e)
		    	{
		    	result = false;
		        e.printStackTrace();
		        }
			}
		
		return result;
		
		}
	
	/**
	 * onPageChanged receives a page number, in spread mode the first page of the spread.
	 * onReaderTapped is forwarded from page taps.
	 */
	public static interface PageSelectionListener
		{
		public abstract void onPageChanged( int page );
		public abstract void onReaderTapped();
		}
	
    }
