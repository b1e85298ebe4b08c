/*
 * Shows the publications chosen by PublicationFilter.started() inside the downloaded_view layout,
 * and supplies a BookmarkActionBar as its header view through ViewFactory. The bar's delete-mode
 * callbacks switch the list's delete mode on and off. Picking a publication removes its local data
 * and re-reads the list. The list is created in onCreateView, so onStart, the callbacks and
 * onConfigurationChanged all depend on that having run first.
 */
package syrono.reader.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.laudmagazine.LAUDMAG.R;

import syrono.reader.model.AppSettings;
import syrono.reader.model.Publication;
import syrono.reader.model.PublicationFilter;

public class DownloadedFragment extends Fragment  
implements BookmarkActionBar.BookmarkActionListener, ViewFactory, PublicationListView.PublicationSelectListener
{
	private PublicationListView publicationList;
	private BookmarkActionBar headerView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View mainView = inflater.inflate(R.layout.downloaded_view, container, false);
		LinearLayout pubListContainer = (LinearLayout)mainView.findViewById(R.id.publicationlist);
		
		// A new list is built on every onCreateView call. Registering this fragment as listener
		// sends list selections to onSelect.
		publicationList = new PublicationListView(getActivity(), PublicationFilter.started());
		publicationList.setListViewListener(this);
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		publicationList.setLayoutParams(params);
		
		pubListContainer.addView(publicationList);
		return mainView;
	}
	
	@Override 
	public void onStart()
	{
		super.onStart();
		// Refreshing on each start lets the list pick up changes made while the fragment was not
		// visible.
		publicationList.refresh();
	}
	
	@Override
	public View createView(Context context) 
	{
		// The header is built once and then reused, so the context passed on later calls is
		// ignored.
		if (headerView==null)
		{
			headerView = new BookmarkActionBar(context);
			headerView.setListener(this);
		}
		return headerView;
	}

	@Override
	public void onEnterDeleteMode()
	{
		publicationList.setDeleteMode(true);
	}

	@Override
	public void onExitDeleteMode() 
	{
		publicationList.setDeleteMode(false);
	}

	@Override
	public void onSelect(Publication publication)
	{
		// A selection deletes the publication's local data instead of opening it. The refresh then
		// re-reads the list so the change shows.
		publication.removeLocalData();
		publicationList.refresh();
	}
	
	@Override 
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);
		// Columns are recalculated only in tablet layout. In phone layout a rotation leaves the
		// list's columns as they were.
		if (AppSettings.isTabletLayout())
		{
			publicationList.updateColumns(newConfig);
			publicationList.requestLayout();
		}
	}
}
