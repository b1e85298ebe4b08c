/*
 * Shows the publication catalogue as a cover-flow carousel with a detail panel for the selected
 * issue: thumbnail, title, month and year, description, buy, preview and subscribe buttons, a
 * download/stop button and a progress bar. The adapter holds a snapshot of
 * PublicationFilter.all(), but the carousel only receives it after the root view's first layout,
 * because each cover's size comes from the measured height. Selection changes and broadcast 1003
 * messages about the shown issue both run updateDisplay, which always refreshes the status
 * controls and rebinds the rest only when the selection differs from the cached publication. The
 * broadcast handler is added in onResume and removed in onDestroy, and every message it receives
 * also goes to the buy button.
 */
package syrono.reader.view;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.laudmagazine.LAUDMAG.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;

import syrono.reader.model.AppConfig;
import syrono.reader.model.AppSettings;
import syrono.reader.model.ColorScheme;
import syrono.reader.model.LocalStrings;
import syrono.reader.model.Publication;
import syrono.reader.model.PublicationFilter;
import syrono.reader.utility.DisplayUtils;
import syrono.reader.utility.FileLogger;
import syrono.reader.utility.MessageBroadcaster;

public class PublicationCoverFlowFragment extends android.support.v4.app.Fragment
        implements BuyButton.BuyButtonListener, PageProvider, SearchActionBar.SearchListener {

    private PublicationAdapter adapter;
    private FancyCoverFlow coverFlow;
    /**
     * Its applyFilter() result becomes the adapter's publication snapshot.
     */
    private PublicationFilter library;

    // coverflow and thumb view
    private ImageView thumbView;

    // publication info views
    private TextView titleView;
    private TextView dateView;
    private EditText descriptionView;

    // buy button
    private BuyButton buyButton;

    private Button previewButton;
    private Button subscribeButton;
    private Button downloadButton;
    private ProgressBar progressBar;

    /**
     * Root view size, recorded at the first layout; covers are sized from viewHeight.
     */
    private int viewWidth;
    private int viewHeight;

    private SearchActionBar searchView;

    private class PublicationAdapter extends FancyCoverFlowAdapter {
        /**
         * Null until loadPublications runs, so getCount must not be called before that.
         */
        private ArrayList<Publication> publications;

        @Override
        public Object getItem(int position) {
            return boxPosition(position);
        }

        public void loadPublications() {
            publications = library.applyFilter();
        }

        @Override
        public int getCount() {
            return publications.size();
        }

        public Integer boxPosition(int position) {
            return Integer.valueOf(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getCoverFlowItem(int position, View reuseView, ViewGroup parent) {
            CoverImageView view;

            if (reuseView != null)
                view = (CoverImageView)reuseView;
            else {
                view = new CoverImageView(parent.getContext());
                view.getImageView().setScaleType(ImageView.ScaleType.FIT_XY);
            }

            // A ViewGroup skips onDraw unless it has a background, so this white fill also lets
            // CoverImageView paint its bitmap.
            view.setBackgroundColor(Color.WHITE);

            final Publication pub = publications.get(position);
            // Covers are 30% of the root height, with width following the thumbnail's aspect
            // ratio: a 1000 px root and a 600x800 thumb give 300 px height and 225 px width.
            double height = .30*viewHeight;
            final double width = (float) pub.getThumbSize().x / pub.getThumbSize().y * height;
            view.setLayoutParams(new FancyCoverFlow.LayoutParams((int) width, (int) height));

            // BEGIN of async image loading
            final CoverImageView coverImage = view;
            // A reused view drops the cover it showed, and a load it started for another
            // publication is ignored when it completes.
            coverImage.setBitmap(null);
            coverImage.setTag(pub);
            // loadImage is not tied to a view; the bitmap only reaches the cover through the
            // listener below.
            ImageLoader.getInstance().loadImage(pub.getThumbUrl(), new ImageLoadingListener() {
                @Override
                public void onLoadingStarted(String s, View view) {

                }

                @Override
                public void onLoadingFailed(String s, View view, FailReason failReason) {

                }

                // Only the overload that receives a Bitmap has a body. It passes the bitmap to the
                // captured cover view, if that still shows this publication, and the view redraws it.
                @Override
                public void onLoadingComplete(String s, View view, final Bitmap bitmap) {
                    // Reference comparison with the publication this call bound.
                    if (coverImage.getTag() != pub)
                        return;
                    coverImage.setScale((float) width);
                    coverImage.setBitmap(bitmap);
                }

                @Override
                public void onLoadingCancelled(String s, View view) {

                }
            });
            // END of async image loading

            return view;
        }
    }

    // show publication details on selected in carousel view
    private Publication publication = null;
    /**
     * Receives every broadcast message once registered in onResume; it is built without a Looper
     * argument, so it runs on the thread that created the fragment.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every message goes to the buy button first, whatever its code.
            buyButton.handleMessage(msg);
            if (msg.what == 1003) {
                Publication pub = (Publication)msg.obj;
                // Only a 1003 about the shown issue triggers a rebind; the thumb id is the
                // identity key, and before the first display publication is null.
                if (publication != null && pub.getThumbId().equals(publication.getThumbId())) {
                    updateDisplay();
                }
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.publication_coverflow, container, false);
        adapter = new PublicationAdapter();
        library = PublicationFilter.all();
        // library must be assigned first, because loadPublications reads it.
        adapter.loadPublications();

        coverFlow = (FancyCoverFlow)view.findViewById(R.id.coverflow);

        thumbView = (ImageView) view.findViewById(R.id.thumbview);
        // One-shot listener: it records the size, removes itself, and only then gives the carousel
        // its adapter so covers are not sized from a zero height.
        view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom) {
                view.removeOnLayoutChangeListener(this);
                viewWidth = v.getWidth();
                viewHeight = v.getHeight();

                view.removeOnLayoutChangeListener(this);

                coverFlow.setAdapter(adapter);
                // getView() is set by now, since this callback runs after onCreateView has
                // returned the view.
                observeHeaderLayout();
            }
        });

        coverFlow.setReflectionEnabled(true);
        coverFlow.setReflectionRatio(0.3f);
        coverFlow.setReflectionGap(0);
        coverFlow.setUnselectedAlpha(1.0f);
        // Zero saturation draws side covers in greyscale; only the centered cover keeps its
        // colour.
        coverFlow.setUnselectedSaturation(0.0f);
        coverFlow.setUnselectedScale(0.8f);
        coverFlow.setSpacing(20);
        coverFlow.setMaxRotation(40);
        coverFlow.setScaleDownGravity(.8f);
        coverFlow.setActionDistance(Integer.MAX_VALUE);

        coverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                updateDisplay();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // initialize publication info views
        titleView = (TextView) view.findViewById(R.id.title);
        dateView = (TextView) view.findViewById(R.id.date);

        descriptionView = (EditText) view.findViewById(R.id.description);

        // Blank until the first updateDisplay fills them.
        titleView.setText("");
        dateView.setText("");
        descriptionView.setText("");

        buyButton = (BuyButton) view.findViewById(R.id.buybutton);
        buyButton.setLister(this);

        previewButton = (Button) view.findViewById(R.id.preview);
        subscribeButton = (Button) view.findViewById(R.id.subscribe);

        downloadButton = (Button) view.findViewById(R.id.download);
        progressBar = (ProgressBar) view.findViewById(R.id.progress);
        // The progress fill is tinted with the scheme's selected colour.
        progressBar.getProgressDrawable().setColorFilter(
                ColorScheme.selectedColor,
                android.graphics.PorterDuff.Mode.SRC_IN);

        // initialize button actions
        previewButton.setText(LocalStrings.translate("Preview"));
        previewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openPublication();
            }
        });

        subscribeButton.setText(LocalStrings.translate("Subscription"));
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSubscription();
            }
        });

        downloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Publication pub = getSelectedPublication();
                // The button toggles: a running download is stopped with auto-download off,
                // otherwise auto-download is turned on and the download started. The label follows
                // the status on the next updateDisplay.
                if (pub.isDownloading()) {
                    pub.setAutoDownload(false);
                    pub.stopDownload();
                } else {
                    pub.setAutoDownload(true);
                    pub.startDownload();
                }
            }
        });

        return view;
    }

    private Publication getSelectedPublication() {
        int pos = coverFlow.getSelectedItemPosition();
        // Before the carousel has an adapter nothing is selected and the position is negative, so
        // the first publication stands in; the list must be non-empty or get(0) throws.
        if (pos < 0) pos = 0;

        return adapter.publications.get(pos);
    }

    public void refresh() {
        // Clearing the cache forces a full rebind; the adapter keeps its publication snapshot.
        publication = null;
        updateDisplay();
    }

    @Override
    public void onResume() {
        super.onResume();

        // The cache is cleared first so the panel is fully rebound. The handler is then registered
        // here and removed again in onDestroy().
        publication = null;
        updateDisplay();

        MessageBroadcaster.getInstance().addHandler(handler);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        MessageBroadcaster.getInstance().removeHandler(handler);
    }

    private void updateDisplay() {
        Publication pub = getSelectedPublication();

        // The download button shows only for Bought (labelled Download) and Downloading (labelled
        // Stop); any other status not matched here leaves it as it was.
        Publication.PublicationStatus status = pub.getStatus();
        if (status == Publication.PublicationStatus.Buy) {
            downloadButton.setVisibility(View.GONE);
        } else if (status == Publication.PublicationStatus.Preview) {
            downloadButton.setVisibility(View.GONE);
        } else if (status == Publication.PublicationStatus.Bought) {
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setText(LocalStrings.translate("Download"));
        } else if (status == Publication.PublicationStatus.Downloading) {
            downloadButton.setVisibility(View.VISIBLE);
            downloadButton.setText(LocalStrings.translate("Stop"));
        } else if (status == Publication.PublicationStatus.Downloaded) {
            downloadButton.setVisibility(View.GONE);
        }

        // The fraction is scaled to the bar's default 0 to 100 range, e.g. 0.375 becomes 37.
        progressBar.setProgress((int)(pub.getProgress()*100));

        // Reference comparison: the same object skips the thumbnail, text and button rebinding
        // below.
        if (pub != publication) {
            publication = pub;
            // update publication thumb image
            ImageLoader.getInstance().displayImage(publication.getThumbUrl(), thumbView, AppSettings.createPlainImageOptions());

            titleView.setText(publication.getTitle());

            // Abbreviated month name and four-digit year in the default locale.
            SimpleDateFormat formatter = new SimpleDateFormat("MMM yyyy");

            dateView.setText(formatter.format(publication.getPublishDate()));

            descriptionView.setText(publication.getDescription());

            buyButton.setPublication(publication);

            // Preview appears only for paid issues that have preview pages.
            if (!pub.isFree() && pub.getPreviewCount() > 0) {
                previewButton.setVisibility(View.VISIBLE);
            } else {
                previewButton.setVisibility(View.GONE);
            }

            // Subscribe depends only on the app configuration, not on the issue.
            if (AppConfig.getInstance().hasSubscriptions()) {
                subscribeButton.setVisibility(View.VISIBLE);
            } else {
                subscribeButton.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void onBuyButtonClick(BuyButton button) {
        MessageBroadcaster.getInstance().sendWithObject(1007, button.getPublication());
    }

    @Override
    public void onPublicationClick(Publication pub) {
        // The publication sent is the buy button's, which updateDisplay set to the selected one,
        // not the argument.
        MessageBroadcaster.getInstance().sendWithObject(
                1000,
                buyButton.getPublication());
    }

    @Override
    public View createView(Context context) {
        // Built once with search disabled and cached, so later calls ignore the context passed.
        if (searchView == null) {
            searchView = new SearchActionBar(context);
            searchView.setEnableSearch(false);
            searchView.setListener(this);
        }
        return searchView;
    }

    @Override
    public void onQueryChanged(String query) {
    }

    @Override
    public void onCancel() {

    }

    /**
     * Draws the loaded cover itself in onDraw, scaled to its own width, rather than through the
     * inner ImageView.
     */
    private static class CoverImageView extends LinearLayout {
        private ImageView imageView;
        private Bitmap bitmap;
        private float scale;

        public void setBitmap(Bitmap bitmap) {
            this.bitmap = bitmap;
            invalidate();
        }

        public void setScale(float scale) {
            this.scale = scale;
        }

        private CoverImageView(Context context) {
            super(context);

            setOrientation(LinearLayout.VERTICAL);
            imageView = new ImageView(context);
            imageView.setLayoutParams(new android.widget.LinearLayout.LayoutParams(
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT,
                            android.widget.LinearLayout.LayoutParams.MATCH_PARENT)
            );

            imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            imageView.setAdjustViewBounds(true);
            addView(imageView);
        }

        private ImageView getImageView() {
            return imageView;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);

            if (bitmap != null) {
                // draw the bitmap scaled to the view width, keeping its aspect ratio
                int width = getWidth();
                // Height follows the bitmap's aspect ratio: a 400x600 bitmap at width 200 is drawn
                // 300 px tall from the top-left corner.
                int height = (int)(((float)bitmap.getHeight() / bitmap.getWidth()) * width);
                canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()),
                        new Rect(0, 0, width, height), null);
            }
        }
    }

    private void openPublication() {
        MessageBroadcaster.getInstance().sendWithObject(
                1000,
                getSelectedPublication());
    }

    private void openSubscription() {
        MessageBroadcaster.getInstance().sendWithObject(1020, null);
    }

    /**
     * Sizes the thumbnail and progress bar from the header's height. This is called from the first
     * layout callback, so getView() already has the view.
     */
    private void observeHeaderLayout()
    {
        // The listener is attached to the header container's tree observer.
        ViewTreeObserver observer = getView().findViewById(R.id.header_container).getViewTreeObserver();
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // onGlobalLayout can be called repeatedly, so only react to height changes
            private int lastHeight = 0;

            @Override
            public void onGlobalLayout() {
                // Global layout fires repeatedly. The header is re-fetched on each pass, nothing
                // happens when getView() yields null, and unchanged heights are ignored.
                if (getView() != null)
                {
                    View v = getView().findViewById(R.id.header_container);
                    if (lastHeight != v.getHeight())
                    {
                        lastHeight = v.getHeight();
                        // Records each new header height.
                        FileLogger.logObject(this, "%d", v.getHeight());

                        // The thumbnail's width is 0.792 of the header height; it takes all but 5
                        // dp of the height, and the progress bar fills those 5 dp at the same
                        // width. A 500 px header gives a width of 396 px.
                        int width = (int)(v.getHeight() * 0.792);
                        thumbView.setLayoutParams(new LinearLayout.LayoutParams(width, v.getHeight() - DisplayUtils.dpToPixels(5, getContext())));
                        progressBar.setLayoutParams(new LinearLayout.LayoutParams(width, DisplayUtils.dpToPixels(5, getContext())));
                    }
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
}
