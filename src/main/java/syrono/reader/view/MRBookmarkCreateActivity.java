/*
 * Lets the reader add or remove bookmarks for the page or pages now shown and pick a saved
 * bookmark to jump to. The publication, current page and spread mode all come from the shared
 * AppSettings.currentView state, and BookmarkManager holds the bookmarks. Each add or remove
 * button carries a listener bound to one page index; after it changes BookmarkManager, it
 * refreshes the list and rebuilds the buttons so their labels and actions follow the new state.
 * Choosing a bookmark in the list broadcasts it and closes the screen.
 */
package syrono.reader.view;

import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.laudmagazine.LAUDMAG.R;

import syrono.reader.model.AppSettings;
import syrono.reader.model.Bookmark;
import syrono.reader.model.BookmarkManager;
import syrono.reader.model.LocalStrings;
import syrono.reader.model.Publication;
import syrono.reader.utility.DialogHelper;
import syrono.reader.utility.MessageBroadcaster;

public class MRBookmarkCreateActivity extends BaseActivity implements ActionBarView.BackListener, BookmarkListView.BookmarkListener {

    private Publication publication;
    private ActionBarView headerView;
    private BookmarkListView bookmarkList;

    private EditText titleInput;

    private Button leftButton;
    private Button rightButton;
    private Button currentButton;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.bookmark_create);

        headerView = new ActionBarView(this);
        headerView.setListener(this);
        getSupportActionBar().setCustomView(headerView);
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

        // AppSettings.currentView must already hold the open publication, or setPublication and
        // refreshButtons below have nothing to read.
        publication = AppSettings.currentView.publication;
        overridePendingTransition(R.anim.trans_left_in, R.anim.trans_left_out);

        bookmarkList = new BookmarkListView(this);
        bookmarkList.setListener(this);
        bookmarkList.setPublication(publication);
        // The list needs the publication set before refresh, since that is the only source of what
        // it shows here.
        bookmarkList.refresh();

        ViewGroup listHolder = (ViewGroup) findViewById(R.id.bookmark_list);
        bookmarkList.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        listHolder.addView(bookmarkList);

        listHolder.requestFocus();
        bookmarkList.requestLayout();

        titleInput = (EditText) findViewById(R.id.bookmark_title);
        titleInput.setHint(LocalStrings.translate("BookmarkDescription"));

        leftButton = (Button) findViewById(R.id.bookmark_left);
        rightButton = (Button) findViewById(R.id.bookmark_right);
        currentButton = (Button) findViewById(R.id.bookmark_currnet);

        // Runs only after the three buttons are found, because it sets their visibility, text and
        // listeners.
        refreshButtons();
    }

    public void onBackPressed() {
        super.onBackPressed();
        // Uses closeScreen so leaving by the back key plays the same right-slide exit animation as
        // the header's back button.
        closeScreen();
    }

    private void closeScreen() {
        finish();
        // Called straight after finish so that these animations replace the default exit
        // animation.
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_right_out);
    }

    /**
     * Derives every button from BookmarkManager on each call, so it can run again after any change
     * and the labels flip between add and remove.
     */
    private void refreshButtons() {

        // With spread mode on and a 10-page publication, page 4 shows the left button for page 4
        // and the right button for page 5, while page 0 or page 9 shows only the single button.
        int currentPage = AppSettings.currentView.currentPage;

        // A single button in single-page mode or on the first/last page; otherwise one button per page of the spread
        if (!AppSettings.currentView.showSpread || (AppSettings.currentView.showSpread && currentPage == publication.getPageCount() - 1 || currentPage == 0)) {

            currentButton.setVisibility(View.VISIBLE);
            leftButton.setVisibility(View.GONE);
            rightButton.setVisibility(View.GONE);

            if (BookmarkManager.getInstance().hasBookmark(publication, currentPage)) {
                currentButton.setText(LocalStrings.translate("RemoveBookmarkButton"));
                currentButton.setOnClickListener(new RemoveBookmarkListener(currentPage));
            } else {
                currentButton.setText(LocalStrings.translate("Bookmark this page"));
                currentButton.setOnClickListener(new AddBookmarkListener(currentPage));
            }

        } else {
            currentButton.setVisibility(View.GONE);
            leftButton.setVisibility(View.VISIBLE);
            rightButton.setVisibility(View.VISIBLE);

            if (BookmarkManager.getInstance().hasBookmark(publication, currentPage)) {
                leftButton.setText(LocalStrings.translate("RemoveLeftBookmark"));
                leftButton.setOnClickListener(new RemoveBookmarkListener(currentPage));
            } else {
                leftButton.setText(LocalStrings.translate("LeftBookmarkDoneTitle"));
                leftButton.setOnClickListener(new AddBookmarkListener(currentPage));
            }

            // The right half of a spread is taken to be currentPage + 1.
            if (BookmarkManager.getInstance().hasBookmark(publication, currentPage + 1)) {
                rightButton.setText(LocalStrings.translate("RemoveRightBookmark"));
                rightButton.setOnClickListener(new RemoveBookmarkListener(currentPage + 1));
            } else {
                rightButton.setText(LocalStrings.translate("RightBookmarkDoneTitle"));
                rightButton.setOnClickListener(new AddBookmarkListener(currentPage + 1));
            }
        }
    }

    @Override
    public void onBackClick() {
        closeScreen();
    }

    @Override
    public void onBookmarkClick(Bookmark bookmark) {
        // 1015: open the chosen bookmark
        MessageBroadcaster.getInstance().sendWithObject(1015, bookmark);
        // Closes only after the bookmark is sent, so the reader can act on it once this screen is
        // gone.
        closeScreen();
    }

    /**
     * Fixes the page index when refreshButtons runs, so a click bookmarks that page even if the
     * current page changes later.
     */
    private class AddBookmarkListener implements View.OnClickListener {
        private int page;

        private AddBookmarkListener(int page) {
            this.page = page;
        }

        public void onClick(View v) {

            Bookmark newBookmark = new Bookmark();
            newBookmark.setPageIndex(page);
            // Sets the bookmark's id to the publication's thumb id, which links it to this
            // publication.
            newBookmark.setId(AppSettings.currentView.publication.getThumbId());
            // The title is whatever the field holds, including an empty string if nothing was
            // typed.
            newBookmark.setTitle(titleInput.getText().toString());

            BookmarkManager.getInstance().addBookmark(newBookmark);

            DialogHelper.showMessage(MRBookmarkCreateActivity.this, LocalStrings.translate("AddBookmarkPopInfo"));

            bookmarkList.refresh();
            // The rebuild turns this button into a remove button for the same page.
            refreshButtons();
        }
    }

    private class RemoveBookmarkListener implements View.OnClickListener {
        private int page;

        private RemoveBookmarkListener(int page) {
            this.page = page;
        }

        public void onClick(View v) {
            // Removes by publication and page index, so the bookmark's title plays no part.
            BookmarkManager.getInstance().removeBookmark(AppSettings.currentView.publication, page);

            bookmarkList.refresh();
            refreshButtons();
        }
    }
}
