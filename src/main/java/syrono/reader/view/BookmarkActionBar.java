/*
 * Draws the action bar above the bookmark list: a menu button, the app name as title, and a trash
 * button that switches the list into delete mode. Pressing trash hides it and shows a localized
 * Done text button; pressing Done reverses the swap. Each switch first calls the
 * BookmarkActionListener and only then swaps the buttons, so setListener must be called before
 * either button is tapped. Icons and text are tinted with ColorScheme.commonText, and the menu
 * button broadcasts code 1022 with no object.
 */
package syrono.reader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.laudmagazine.LAUDMAG.R;

import syrono.reader.model.AppConfig;
import syrono.reader.model.ColorScheme;
import syrono.reader.model.LocalStrings;
import syrono.reader.utility.DrawableUtil;
import syrono.reader.utility.MessageBroadcaster;

public class BookmarkActionBar extends LinearLayout {
    /**
     * Called by both mode switches without a null check, so it must be set before the bar is used.
     */
    private BookmarkActionListener listener;
    public BookmarkActionListener getListener() {
        return listener;
    }
    public void setListener(BookmarkActionListener listener) {
        this.listener = listener;
    }

    // action bar view
    private ImageButton deleteButton;
    private TextView doneButton;

    public BookmarkActionBar(Context context) {
        super(context);
        setupViews();
    }

    private void setupViews() {
        LayoutInflater inflater = LayoutInflater.from(getContext());
        // The two-argument inflate attaches the layout to this bar, so findViewById below searches
        // it.
        inflater.inflate(R.layout.history_actionbar, this);
        // configure view layout
        ImageView menuButton = (ImageView)findViewById(R.id.menu);
        menuButton.setImageBitmap(
                DrawableUtil.createTintedBitmap(getContext(),
                        R.drawable.menu,
                        ColorScheme.commonText));
        menuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // No object travels with the menu message; receivers act on the code alone.
                MessageBroadcaster.getInstance().sendWithObject(1022, null);
            }
        });

        TextView titleView = (TextView)findViewById(R.id.title);
        titleView.setText(AppConfig.getInstance().getAppName());
        titleView.setTextColor(ColorScheme.commonText);

        deleteButton = (ImageButton)findViewById(R.id.delete);
        deleteButton.setImageBitmap(
                DrawableUtil.createTintedBitmap(getContext(),
                        R.drawable.trash,
                        ColorScheme.commonText));
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // turn the bookmark list into delete mode
                enterDeleteMode();
            }
        });
        doneButton = (TextView)findViewById(R.id.done);
        doneButton.setText(LocalStrings.translate("Done"));
        doneButton.setTextColor(ColorScheme.commonText);
        doneButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                exitDeleteMode();
            }
        });
        // The bar starts outside delete mode, so only the trash button is visible at first.
        doneButton.setVisibility(View.GONE);
    }

    private void enterDeleteMode() {
        // The listener runs first; if it throws, the buttons keep their current visibility.
        listener.onEnterDeleteMode();
        deleteButton.setVisibility(View.GONE);
        doneButton.setVisibility(View.VISIBLE);
    }

    private void exitDeleteMode() {
        listener.onExitDeleteMode();
        deleteButton.setVisibility(View.VISIBLE);
        doneButton.setVisibility(View.GONE);
    }

    /**
     * Implemented by the owner of the bookmark list, which turns these calls into the list's
     * delete-mode flag.
     */
    public static interface BookmarkActionListener {
        public void onEnterDeleteMode();
        public void onExitDeleteMode();
    }
}
