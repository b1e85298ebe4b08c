package syrono.reader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.laudmagazine.LAUDMAG.R;

import java.util.ArrayList;

import syrono.reader.model.AppConfig;
import syrono.reader.model.AppSettings;
import syrono.reader.model.Bookmark;
import syrono.reader.model.BookmarkManager;
import syrono.reader.model.LocalStrings;
import syrono.reader.model.Publication;
import syrono.reader.utility.DialogHelper;

/**
 * Bookmark list with two sources. With no publication set, it reads all bookmarks live from
 * BookmarkManager. With a publication set, it uses the adapter snapshot that refresh() fills.
 * Count, binding and clicks must all read the same source.
 */
public class BookmarkListView extends LinearLayout {
    private ListView listView;
    private BookmarkAdapter adapter;

    private BookmarkListener listener;

    public BookmarkListener getListener() {
        return listener;
    }
    public void setListener(BookmarkListener listener) {
        this.listener = listener;
    }

    private boolean deleteMode = false;

    // if search in one publication
    private Publication publication = null;
    public Publication getPublication() {
        return publication;
    }
    public void setPublication(Publication publication) {
        this.publication = publication;
    }

    private class BookmarkAdapter extends BaseAdapter {
        public ArrayList<Bookmark> bookmarks;

        @Override
        public int getCount() {
            // When a publication is set, refresh() must have filled the snapshot before the list
            // asks for a count.
            return publication == null
                    ? BookmarkManager.getInstance().getBookmarks().size()
                    : bookmarks.size();
        }

        @Override
        public Object getItem(int i) {
            return i;
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        /**
         * The owning publication is looked up by the bookmark's stored title. The row shows a
         * 1-based page: index 0 appears as "Page 1".
         */
        private void bindBookmark(View view, int index) {
            // get appropriate bookmark
            Bookmark target;
            if (publication == null)
                target = BookmarkManager.getInstance().getBookmarks().get(index);
            else
                target = bookmarks.get(index);
            // find appropriate publication
            Publication pub = AppConfig.getInstance().findPublicationByThumbId(target.getId());
            // thumb view image
            ImageView thumbView = (ImageView)view.findViewById(R.id.thumbview);
            ImageLoader loader = ImageLoader.getInstance();
            // A bookmark of an issue that the catalog no longer lists gets no thumbnail and its
            // stored id in place of the title.
            loader.displayImage(pub == null ? null : pub.getPageImageUrl(target.getPageIndex()), thumbView, AppSettings.createThumbnailImageOptions());
            // bookmark title
            TextView titleView = (TextView)view.findViewById(R.id.title);
            titleView.setText(target.getTitle());
            // destination
            TextView destView = (TextView)view.findViewById(R.id.dest);
            destView.setText(String.format("%s - %s %d",
                    pub == null ? target.getId() : pub.getTitle(),
                    LocalStrings.translate("Page"),
                    target.getPageIndex() + 1));
            // delete button
            View deleteButton = view.findViewById(R.id.deletebutton);
            if (deleteMode)
                deleteButton.setVisibility(View.VISIBLE);
            else
                deleteButton.setVisibility(View.GONE);
            // Rows are recycled, so every bind installs a new listener that captures this row's
            // bookmark.
            deleteButton.setTag(target);
            final Bookmark removed = target;
            deleteButton.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    DialogHelper helper = new DialogHelper();
                    helper.showConfirm(getContext(), LocalStrings.translate("BookmarkRemoveConfirm"),
                            LocalStrings.translate("OK"),
                            LocalStrings.translate("Cancel"),
                            new DialogHelper.DialogCallback() {
                                @Override
                                public void onConfirm() {
                                    // The bookmark is deleted only after the user confirms. The
                                    // list then retakes its snapshot and rebinds.
                                    BookmarkManager.getInstance().deleteBookmark(removed);
                                    refresh();
                                }

                                @Override
                                public void onCancel() {
                                }
                            });
                }
            });
        }

        @Override
        public View getView(int index, View reuseView, ViewGroup parent) {
            View view;
            if (reuseView == null) {
                LayoutInflater inflater = (LayoutInflater)
                        getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                view = inflater.inflate(R.layout.bookmark_item, parent, false);
            } else {
                view = reuseView;
            }
            bindBookmark(view, index);

            return view;
        }
    }

    public BookmarkListView(Context context) {
        super(context);
        setupList();
    }

    /**
     * Rebinding all visible rows is what shows or hides their delete buttons.
     */
    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        adapter.notifyDataSetChanged();
    }

    private void setupList() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.bookmark_list, this);
        listView = (ListView)view.findViewById(R.id.listview);
        adapter = new BookmarkAdapter();
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Bookmark bookmark;
                // Resolves the tapped row from the same source that bindBookmark used.
                if (publication == null) {
                    bookmark = BookmarkManager.getInstance().getBookmarks().get(i);
                }
                else {
                    bookmark = adapter.bookmarks.get(i);
                }

                // goto bookmark
                listener.onBookmarkClick(bookmark);
            }
        });
    }

    public void refresh() {
        if (publication != null) {
            adapter.bookmarks = BookmarkManager.getInstance().findBookmarks(publication);
            // Detaching and re-attaching the adapter makes the ListView rebuild its rows from the
            // new snapshot.
            listView.setAdapter(null);
            listView.setAdapter(adapter);
        }
        adapter.notifyDataSetChanged();
    }

    public static interface BookmarkListener {
        public void onBookmarkClick(Bookmark target);
    }

}
