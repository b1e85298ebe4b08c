/*
 * Shows the publications chosen by PublicationFilter.owned() inside library_view, and supplies a
 * SearchActionBar as its header view through ViewFactory. Search text is written into the list's
 * own filter, and the list is then refreshed. An override of BaseFragment.onMessage refreshes the
 * list on message 1026. The list is created in onCreateView, which every other callback depends
 * on.
 */
package syrono.reader.view;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.laudmagazine.LAUDMAG.R;

import syrono.reader.model.AppSettings;
import syrono.reader.model.PublicationFilter;

public class LibraryFragment extends BaseFragment implements ViewFactory, SearchActionBar.SearchListener
{
	private PublicationListView publicationList;
	private SearchActionBar searchView;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// Calls BaseFragment's onCreateView first. Its return value is discarded in favour of this
		// layout.
		super.onCreateView(inflater, container, savedInstanceState);
		
		View mainView = inflater.inflate(R.layout.library_view, container, false);
		LinearLayout pubListContainer = (LinearLayout)mainView.findViewById(R.id.publicationlist);
		
		publicationList = new PublicationListView(getActivity(), PublicationFilter.owned());
		ViewGroup.LayoutParams params = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
		publicationList.setLayoutParams(params);
		
		pubListContainer.addView(publicationList);
		return mainView;
	}
	
	@Override 
	public void onStart()
	{
		super.onStart();
		// Re-reads the owned publications each time the fragment starts.
		publicationList.refresh();
	}
	
	@Override
	public View createView(Context context) 
	{
		// The search bar is built once, and this fragment receives its events.
		if (searchView==null)
		{
			searchView = new SearchActionBar(context);
			searchView.setListener(this);
		}
		return searchView;
	}

	@Override
	public void onQueryChanged(String query)
	{
		// Changes the query on the filter the list already holds, so the owned() selection stays
		// in place.
		publicationList.getFilter().setQuery(query);
		publicationList.refresh();
	}

	@Override
	public void onCancel()
	{
		// Clears the query on the same filter rather than swapping in a new one.
		publicationList.getFilter().setQuery("");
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
	}
	
	@Override 
	protected void onMessage(Message message)
	{
		super.onMessage(message);
		// Message 1026 refreshes the list. The super call comes first so BaseFragment still
		// handles every message.
		if (message.what==1026)
			publicationList.refresh();
	}
	
}
