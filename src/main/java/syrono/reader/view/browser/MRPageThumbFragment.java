/*
 * Shows page thumbnails for the current publication, either as a horizontal strip (HListView
 * backed by ThumbAdapter) or as a grid (GridView backed by PageGridAdapter). setGridMode switches
 * between them through refreshLayout. Both adapters read AppSettings.currentPublication and the
 * shared PageIndexMapper for the page count, the current page, spread pairing and right-to-left
 * limits. Taps go to the ThumbSelectionListener, and strip taps also scroll and highlight.
 * onCreateView creates the views and adapters and replaces any mapper given to setSettings, so it
 * must run before refreshLayout, setGridMode or selectPage.
 */
package syrono.reader.view.browser;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.laudmagazine.LAUDMAG.R;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import syrono.reader.model.AppSettings;
import syrono.reader.model.Publication;
import syrono.reader.utility.DisplayUtils;

public class MRPageThumbFragment extends android.support.v4.app.Fragment
	{
	
	private HListView listView;
	private GridView gridView;
	/**
	 * Supplies currentPage, showSpread and rightToLeft to both adapters and to the selection and
	 * scrolling code.
	 */
	private PageIndexMapper settings;
	
	private ThumbAdapter thumbAdapter;
	private PageGridAdapter gridAdapter;
		
	/**
	 * Chooses which of the two views refreshLayout shows and which sizing branch the adapters use.
	 */
	private boolean gridMode = false;
	/**
	 * Must be set before the first tap, because both click handlers call it without a null check.
	 */
	private ThumbSelectionListener listener;
    
    public void setSettings( PageIndexMapper set )
    	{
    	this.settings = set;
    	}
    
    public void setListener( ThumbSelectionListener lis )
    	{
    	this.listener = lis;
    	}
    
    @Override
    public View onCreateView( LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState )
    	{
    	
    	View view = inflater.inflate( R.layout.pagethumb_view, container, false );
    	settings = AppSettings.currentView;
    	gridView = (GridView) view.findViewById( R.id.gridview );
    	thumbAdapter = new ThumbAdapter( AppSettings.currentPublication );
    	gridAdapter = new PageGridAdapter( AppSettings.currentPublication );
    	// Initial grid values in pixels; refreshLayout later sets the column count again by
    	// orientation.
    	gridView.setNumColumns( 4 );
    	gridView.setColumnWidth( 100 );
    	gridView.setHorizontalSpacing( 20 );
    	gridView.setVerticalSpacing( 20 );
    	setupGridClicks();
    	
    	listView = (HListView) view.findViewById( R.id.listview );
    	listView.setAdapter( thumbAdapter );
    	setupListClicks();
    	
    	return view;
    	}

	public void setGridMode( boolean state )
		{
		gridMode = state;
		refreshLayout();
		}
    
    public boolean isGridMode()
    	{
    	return gridMode;
    	}
    
    /**
     * Detaches the item-selected listener during the programmatic scroll, moves the strip around
     * the page, reinstalls the click handler and recolors the visible labels.
     */
    public void selectPage( int number )
    	{
    	
    	listView.setOnItemSelectedListener( null );
    	int firstVisible = listView.getFirstVisiblePosition();
    	if ( Math.abs( firstVisible - number ) < 5 )
    		{
    		scrollToPage( number );
    		}
    	else
    		scrollToPage( number );
    		
    	setupListClicks();
    	highlightPage( number );
    	}
    
    /**
     * Shows only one of the two views, reattaches its adapter and jumps to settings.currentPage.
     * The grid gets 4 columns in portrait and 6 otherwise. Both counts are refreshed at the end,
     * so a publication index that has loaded since creation now shows up.
     */
    public void refreshLayout()
    	{
    	int orientation = getResources().getConfiguration().orientation;
        if ( this.isGridMode() )
        	{
        	gridView.setVisibility( View.VISIBLE );
        	listView.setVisibility( View.GONE );
        	gridView.setAdapter( gridAdapter );
        	if ( orientation == Configuration.ORIENTATION_PORTRAIT )
        		gridView.setNumColumns( 4 );
        	else
        		gridView.setNumColumns( 6 );
        	gridView.setOnItemSelectedListener( null );
        	gridView.setSelection( settings.currentPage );
        	setupGridClicks();
        	}
        else
        	{
        	gridView.setVisibility( View.GONE );
        	listView.setVisibility( View.VISIBLE );
        	listView.setAdapter( thumbAdapter );
        	listView.setOnItemSelectedListener( null );
        	listView.setSelection( settings.currentPage );
        	setupListClicks();
        	}
        
        thumbAdapter.updateCount();
        gridAdapter.updateCount();
    	}
    
    private void setupListClicks()
		{
		listView.setOnItemClickListener( new AdapterView.OnItemClickListener()
			{
			@Override
			public void onItemClick( AdapterView<?> adapter, View view, int position, long id )
				{
				scrollToPage( position );
				listener.onThumbSelected( position );
				// The holder's page is the position bound in getView, so this highlights the
				// tapped cell.
				highlightPage( ((ThumbHolder)view.getTag()).page );
				}
			});
		}
	
	private void setupGridClicks()
		{
		gridView.setOnItemClickListener( new GridView.OnItemClickListener()
			{
			@Override
			public void onItemClick( android.widget.AdapterView<?> adapter, View view, int position, long id )
				{
				// Grid taps only notify the listener; the grid is neither scrolled nor
				// highlighted.
				listener.onThumbSelected( position );
				}
			});
		}

	/**
	 * Uses the same size rule as ThumbAdapter.getView: thumb width = (strip height − 10dp) / 1.5.
	 * Example: height 160px and 10dp = 10px gives 100px; a 720px strip holds 7, so halfSpan = 3.
	 * If the first visible item is before number−3, the strip scrolls to number+3, otherwise to
	 * number−3, which leaves the target near the middle.
	 */
	private void scrollToPage( int number )
    	{
    	int thumbWidth = (int)((listView.getHeight() - DisplayUtils.toPixels(10, getActivity())) / 1.5 );
    	int halfSpan = ((listView.getWidth()/thumbWidth) - 1) / 2 ;
    	if ( listView.getFirstVisiblePosition() < number - halfSpan )
    		listView.smoothScrollToPosition( number + halfSpan );
    	else
    		listView.smoothScrollToPosition( number - halfSpan );
    	}
    	
    /**
     * Only the attached children are recolored; cells scrolled in later get their color from
     * getView's currentPage check.
     */
    private void highlightPage( int number )
    	{
    	for ( int index = 0; index < listView.getChildCount(); index++ )
			{
			ThumbHolder holder = (ThumbHolder) listView.getChildAt( index ).getTag();
			if ( holder.page == number )
				holder.label.setBackgroundColor( getResources().getColor(R.color.thumbbar_text_bg) );
			else
				holder.label.setBackgroundColor( Color.TRANSPARENT );
			
			}
    	}
	
	/**
	 * Adapter for the horizontal strip; each cell's ThumbHolder is stored as its view tag.
	 */
	private class ThumbAdapter extends BaseAdapter
		{
		
		private int count;
		private Publication source;
		
		ThumbAdapter( Publication pub )
			{
			source = pub;
			updateCount();
			}
		
		@Override
		public int getCount()
			{
			return count;
			}

		@Override
		public int getItemViewType( int position )
			{
			return position;
			}

		@Override
		public int getViewTypeCount()
			{
			return 1;
			}
		
		@Override
		public Object getItem( int position )
			{
			return position;
			}
	
		@Override
		public long getItemId( int position )
			{
			return position;
			}
	
		@Override
		public View getView( int position, View convertView, ViewGroup parent )
			{
			View view;
			ThumbHolder holder;
			if ( convertView != null )
				{
				view = convertView;
				holder = (ThumbHolder)view.getTag();
				// A recycled cell is blanked so the previous page's image does not show while the
				// new one loads.
				holder.thumbImage.setImageDrawable( null );
				}
			else
				{
				view = LayoutInflater.from( getActivity() ).inflate( R.layout.thumb_cell, parent, false );
				holder = new ThumbHolder();
				holder.thumbImage = (ImageView)view.findViewById( R.id.image );
				holder.label = (TextView)view.findViewById( R.id.label );
				holder.space = view.findViewById( R.id.space );
				view.setTag( holder );
				}
			
			holder.page = position;
			// Cancels any load still bound to this ImageView, so a late result for an earlier
			// position cannot overwrite this page.
			ImageLoader.getInstance().cancelDisplayTask( holder.thumbImage );
			ImageLoader.getInstance().displayImage( source.getPageImageUrl(position), holder.thumbImage, AppSettings.createPlainImageOptions() );
			// Labels are 1-based while positions are 0-based.
			holder.label.setText( String.format("%d",position + 1) );
			
			if ( holder.page == settings.currentPage )
				holder.label.setBackgroundColor( getResources().getColor(R.color.thumbbar_text_bg) );
			else
				holder.label.setBackgroundColor( Color.TRANSPARENT );
			
			
			if ( !isGridMode() )
				{
				
				// The cell is 2:3: a 160px strip with 10dp = 10px gives 150px height and 100px
				// width.
				int imageHeight = listView.getHeight() - DisplayUtils.toPixels(10, getActivity());
				int imageWidth = (int)( imageHeight / 1.5 );
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams( imageWidth, imageHeight );
				view.setLayoutParams( new AbsHListView.LayoutParams( imageWidth, imageHeight ) );
				// Spacing between thumbs, following the spread pairs
					{
					int spacing = DisplayUtils.toPixels(10, getActivity());
					params = new LinearLayout.LayoutParams( LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT );
					if ( settings.showSpread )
						{
						// Position 0 stands alone with a left gap. Odd positions get a left gap
						// and even ones a right gap, so 1 and 2, then 3 and 4, sit together as
						// spreads.
						if ( position == 0 || position % 2 != 0 )
							params.setMargins( spacing, 0, 0, 0 );
						else
							params.setMargins( 0, 0, spacing, 0 );
						}
					else
						params.setMargins( spacing, 0, 0, 0 );
					holder.space.setLayoutParams( params );
					}
				
				}
			else
				{
				// Grid cells take an equal share of the grid width, with height = width / 1.5.
				int cellWidth = (int)((float) gridView.getWidth() / gridView.getNumColumns());
				view.setLayoutParams( new AbsListView.LayoutParams( cellWidth, (int)(cellWidth / 1.5) ) );
				}
		
			return view;
			
			}
		
		/**
		 * The count stays 0 until the publication index is loaded. For right-to-left it is capped
		 * at the preview count. notifyDataSetChanged makes the attached view pick up the change.
		 */
		public void updateCount()
			{
			
			if ( source != null && source.isIndexLoaded() )
				count = source.getPageCount();
			else
				count = 0;
			if ( source != null && settings.rightToLeft && count > source.getPreviewCount() )
				count = source.getPreviewCount();
			notifyDataSetChanged();
			}
		
		}
	
	/**
	 * Grid adapter that draws each page as a ThumbCell.
	 */
	private class PageGridAdapter extends BaseAdapter
		{
		
		private int count;
		private Publication source;
		
		PageGridAdapter( Publication pub )
			{
			source = pub;
			updateCount();
			}
		
		public int getCount()
			{
			return count;
			}

		@Override
		public int getItemViewType( int position )
			{
			return position;
			}

		@Override
		public int getViewTypeCount()
			{
			return 1;
			}
		
		public Object getItem( int position )
			{
			return position;
			}
	
		public long getItemId( int position )
			{
			return position;
			}
	
		public View getView( int position, View convertView, ViewGroup parent )
			{
			// Every call constructs a fresh ThumbCell for this position; convertView is not
			// reused.
			ThumbCell view = null;
			if ( convertView != null )
				{
				view = null;
				}
				
			if ( view == null )
				view = new ThumbCell( getActivity(), source, position );
			
			// In grid mode the cell is sized from the grid dimensions and column count. The other
			// branch sizes it from the strip, with spread-pair padding like ThumbAdapter.
			if ( isGridMode() )
				view.setPageSize( gridView.getWidth(), gridView.getHeight(), gridView.getNumColumns(), false );
			else
				{
				view.setPageSize( listView.getWidth(), listView.getHeight() - 20, 0, true );
				view.setPadding( 0 );
				if ( !settings.showSpread ||  position == 0 || position % 2 != 0 )					
					view.setPadding( (int)getResources().getDimension( R.dimen.reader_thumbspace ), 0, 0, 0  );
				else
					{
					view.setPadding( (int)getResources().getDimension( R.dimen.reader_thumbspace ) );
					view.setPadding( 0, 0, 0, 0  );
					}
				}
				
			// The index and selection are set before buildViews, which builds the cell from them.
			view.setPageIndex( position );
			if ( settings.currentPage == position )
				view.setSelected( true );
			else
				view.setSelected( false );
			view.buildViews();
			return view;
			
			}
		
		public void updateCount()
			{
			
			if ( source != null && source.isIndexLoaded() )
				count = source.getPageCount();
			else
				count = 0;
			if ( source != null && settings.rightToLeft && count > source.getPreviewCount() )
				count = source.getPreviewCount();
			notifyDataSetChanged();
			}
		
		}

	/**
	 * Caches one strip cell's child views and the page that cell currently shows.
	 */
	private class ThumbHolder
		{
		public ImageView thumbImage;
		public TextView label;
		public int page;
		public View space;
		}
	
	/**
	 * Receives the 0-based position of a tapped thumbnail.
	 */
	public static interface ThumbSelectionListener
		{
		public abstract void onThumbSelected( int page );
		}

}
