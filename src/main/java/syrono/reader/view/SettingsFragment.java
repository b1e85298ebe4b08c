/*
 * Shows a SettingsView as the fragment's content and supplies a search bar with search disabled
 * through createView.
 */
package syrono.reader.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SettingsFragment extends android.support.v4.app.Fragment implements ViewFactory {
    private SettingsView settingsView;
    private SearchActionBar searchBar;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        settingsView = new SettingsView(getActivity());
        return settingsView;
    }

    @Override
    public View createView(Context context) {
        // The bar is built on the first call only, and the same instance is returned afterwards
        // whatever context is passed.
        if (searchBar == null) {
            searchBar = new SearchActionBar(context);
            searchBar.setEnableSearch(false);
        }
        return searchBar;
    }
}
