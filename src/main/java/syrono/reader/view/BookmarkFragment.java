/*
 * Shows the bookmark list and supplies its action bar. onCreateView builds the list in code and
 * adds it to the layout's container, and createView builds the action bar on first request. The
 * fragment listens to both: delete-mode switches from the bar go to the list, and a tapped
 * bookmark is broadcast with code 1014. The bar's callbacks use bookmarkList, so the view must
 * exist before the bar is tapped.
 */
package syrono.reader.view;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.laudmagazine.LAUDMAG.R;

import syrono.reader.model.Bookmark;
import syrono.reader.utility.MessageBroadcaster;

public class BookmarkFragment extends android.support.v4.app.Fragment implements
        BookmarkActionBar.BookmarkActionListener,
        BookmarkListView.BookmarkListener,
        PageProvider {

    private BookmarkActionBar actionBar;
    private BookmarkListView bookmarkList;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.bookmark_view, container, false);
        // The list is created here rather than in XML and added to this container.
        LinearLayout listLayout = (LinearLayout)view.findViewById(R.id.publicationlist);

        // layout list view
        bookmarkList = new BookmarkListView(getActivity());
        // Full width, with height following the rows.
        bookmarkList.setLayoutParams(new android.view.ViewGroup.LayoutParams(
                android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                android.widget.LinearLayout.LayoutParams.WRAP_CONTENT));
        bookmarkList.setListener(this);
        // add child view
        listLayout.addView(bookmarkList);

        return view;
    }

    @Override
    public void onBookmarkClick(Bookmark target) {
        MessageBroadcaster.getInstance().sendWithObject(1014, target);
    }

    @Override
    public View createView(Context context) {
        // Built once and cached, so later calls return the same bar and ignore the context passed.
        if (actionBar == null) {
            actionBar = new BookmarkActionBar(context);
            actionBar.setListener(this);
        }
        return actionBar;
    }

    // BookmarkActionBar.BookmarkActionListener
    @Override
    public void onEnterDeleteMode() {
        // The list rebinds its rows so each delete button appears at once.
        bookmarkList.setDeleteMode(true);
    }

    @Override
    public void onExitDeleteMode() {
        bookmarkList.setDeleteMode(false);
    }
}
