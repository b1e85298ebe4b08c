/*
 * Builds an action bar with a normal mode showing the app name, a menu icon and a search button,
 * and a search mode showing a text field, a clear button and a cancel label. The search button
 * switches to search mode and cancel switches back, clearing the text and calling onCancel; every
 * text edit is passed to the listener as the full query. The menu icon broadcasts code 1022 with
 * no object, and setEnableSearch can hide the search button.
 */
package syrono.reader.view;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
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

public class SearchActionBar extends LinearLayout {
    public interface SearchListener {
        public void onQueryChanged(String query);
        public void onCancel();
    }

    private EditText searchInput;
    private View searchView;
    private View normalView;
    private SearchListener listener;
    private boolean searchEnabled = true;

    public SearchActionBar(Context context) {
        super(context);
        setupViews();
    }

    public void setEnableSearch(boolean enable) {
        searchEnabled = enable;
        // The lookup works because the constructor has already inflated the layout into this view.
        ImageButton searchButton = (ImageButton) findViewById(R.id.search);
        if (!enable) {
            searchButton.setVisibility(GONE);
        } else {
            searchButton.setVisibility(VISIBLE);
        }
    }

    public SearchListener getListener() {
        return listener;
    }

    public void setListener(SearchListener listener) {
        this.listener = listener;
    }

    private void setupViews() {
        ((LayoutInflater) getContext().getSystemService(
                Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.main_actionbar, this);
        normalView = this.findViewById(R.id.normalview);
        searchView = this.findViewById(R.id.searchview);

        TextView titleText = (TextView) this.findViewById(R.id.title);
        titleText.setText(AppConfig.getInstance().getAppName());
        titleText.setTextColor(ColorScheme.commonText);

        ImageView menuImage = (ImageView) this.findViewById(R.id.menu);
        // The menu and search icons are tinted to the scheme's common text color, matching the
        // title and the cancel label.
        menuImage.setImageBitmap(DrawableUtil.createTintedBitmap(this.getContext(), R.drawable.menu, ColorScheme.commonText));
        menuImage.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                MessageBroadcaster.getInstance().sendWithObject(1022, null);
            }
        });

        ImageButton searchButton = (ImageButton) this.findViewById(R.id.search);
        searchButton.setImageBitmap(DrawableUtil.createTintedBitmap(this.getContext(), R.drawable.search, ColorScheme.commonText));
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                showSearch();
            }
        });

        TextView cancelText = (TextView) this.findViewById(R.id.cancel);
        cancelText.setTextColor(ColorScheme.commonText);
        cancelText.setText(LocalStrings.translate("Cancel"));
        cancelText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                hideSearch();
            }
        });

        searchInput = (EditText) this.findViewById(R.id.searchinput);
        searchInput.setHint(LocalStrings.translate("SearchHint"));
        searchInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The query is read from the field, so it is the whole current text rather than
                // only the changed span; with no listener, typing only changes the field.
                if (listener != null) {
                    listener.onQueryChanged(searchInput.getText().toString());
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        ImageButton clearButton = (ImageButton) this.findViewById(R.id.clear);
        clearButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // setText fires the text watcher, so the listener may receive the empty query
                // twice. Without a listener, only the text is cleared.
                searchInput.setText("");
                if (listener != null) {
                    listener.onQueryChanged("");
                }
            }
        });
        // The search view is hidden at the end of setup, so the bar starts in normal mode.
        searchView.setVisibility(GONE);
    }

    private void showSearch() {
        normalView.setVisibility(GONE);
        searchView.setVisibility(VISIBLE);
        // Focus moves to the input so typing goes straight into the query.
        searchInput.requestFocus();
    }

    private void hideSearch() {
        normalView.setVisibility(VISIBLE);
        searchView.setVisibility(GONE);
        // The text is cleared before onCancel, so the listener sees an empty query first.
        // Without a listener, cancel only hides the search view.
        searchInput.setText("");
        if (listener != null) {
            listener.onCancel();
        }
    }
}
