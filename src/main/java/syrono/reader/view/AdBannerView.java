/*
 * Shows the configured ad banners in a cover-flow carousel that looks endless and steps forward by
 * itself. setupBanner inflates the layout, tunes the carousel, installs the adapter and posts a
 * runnable that advances the carousel every five seconds while it is shown; attach and detach
 * restart and stop that runnable. The adapter reports Integer.MAX_VALUE items and folds each
 * position onto AppConfig's banner list with a modulo, and a tap is folded the same way before the
 * banner is broadcast. The list must hold at least one banner, since both folds divide by its
 * size.
 */
package syrono.reader.view;

import android.content.Context;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import at.technikum.mti.fancycoverflow.FancyCoverFlow;
import at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.laudmagazine.LAUDMAG.R;

import syrono.reader.model.AdBanner;
import syrono.reader.model.AppConfig;
import syrono.reader.model.AppSettings;
import syrono.reader.utility.DisplayUtils;
import syrono.reader.utility.MessageBroadcaster;

public class AdBannerView extends LinearLayout {
    private FancyCoverFlow coverFlow;
    private AdAdapter adapter;

    public AdBannerView(Context context) {
        super(context);
        setupBanner();
    }

    private void setupBanner() {
        // load from xml layout
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // With attachToRoot true the layout's children are added to this LinearLayout and the
        // returned root is this view, so the lookup below searches the inflated content.
        ViewGroup view = (ViewGroup)inflater.inflate(R.layout.adbanner_view, this, true);

        coverFlow = (FancyCoverFlow)view.findViewById(R.id.fancyCoverFlow);

        adapter = new AdAdapter();

        // The automatic steps are simulated key presses, which the gallery would otherwise answer
        // with a navigation sound every five seconds.
        coverFlow.setSoundEffectsEnabled(false);
        coverFlow.setAdapter(adapter);
        coverFlow.setUnselectedAlpha(1.0f);
        coverFlow.setUnselectedSaturation(1.0f);
        coverFlow.setUnselectedScale(.8f);
        // Negative spacing pulls the neighbours over the centered banner; phones overlap more (80
        // dp) than tablets (50 dp).
        if (AppSettings.isTabletLayout()) {
            coverFlow.setSpacing(-DisplayUtils.dpToPixels(50, getContext()));
        } else {
            coverFlow.setSpacing(-DisplayUtils.dpToPixels(80, getContext()));
        }
        coverFlow.setMaxRotation(40);
        coverFlow.setScaleDownGravity(.8f);
        coverFlow.setActionDistance(Integer.MAX_VALUE);

        coverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The position can be any value up to Integer.MAX_VALUE, so openAd folds it onto
                // the real banner list.
                openAd(i);
            }
        });

        handler = new Handler();
        // The first step comes after 5 s. The runnable then reposts itself, so it keeps firing
        // every 5 s from this single post until the view is detached; attaching starts it again.
        // Only a carousel on screen advances: a left one must not read the banner list while a
        // reload empties it.
        handler.postDelayed(stepper = new Runnable() {
            @Override
            public void run() {
                // scroll to next ad
                if (isShown())
                    advanceAd();
                // The repost runs whether or not the carousel stepped, so a hidden carousel
                // resumes stepping once it is shown again.
                handler.postDelayed(this, 5000L);
            }
        }, 5000L);
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The constructor has already posted the stepper, so removing it first keeps exactly one
        // copy queued; two copies would step twice per interval.
        handler.removeCallbacks(stepper);
        handler.postDelayed(stepper, 5000L);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // A removed carousel stops stepping, so the runnable no longer holds it and its activity.
        handler.removeCallbacks(stepper);
    }

    private Handler handler;
    private Runnable stepper;
    /**
     * Scratch values, recomputed from the display metrics on every getCoverFlowItem call.
     */
    private int screenWidth;
    private int screenHeight;

    public void refresh() {
        // The count never changes, so this only rebinds the visible items against the current
        // banner list.
        adapter.notifyDataSetChanged();
    }

    private class AdAdapter extends FancyCoverFlowAdapter {
        private int adImages[] = {
                R.drawable.ad1,
                R.drawable.ad2,
                R.drawable.ad3
        };

        @Override
        public Object getItem(int position) {
            // The item is the position itself; the banner is looked up by modulo wherever it is
            // needed.
            return boxPosition(position);
        }

        /**
         * The carousel never reaches an end; each position is later folded onto the real banners.
         */
        @Override
        public int getCount() {
            // return infinite by max int value
            return Integer.MAX_VALUE;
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
            // Width comes from the shorter screen side: half of it on tablets, 80% on phones, and
            // height is half the width. For a 1080x1920 phone that gives 864x432 px; for a
            // 1600x2560 tablet, 800x400 px.
            screenWidth = getContext().getResources().getDisplayMetrics().widthPixels;
            int width = 0;
            if (AppSettings.isTabletLayout()) {
                if (getContext().getResources().getDisplayMetrics().heightPixels < screenWidth){
                    screenWidth = getContext().getResources().getDisplayMetrics().heightPixels;
                }
                width = screenWidth / 2;
            }
            else
            {
                screenHeight = getContext().getResources().getDisplayMetrics().heightPixels;
                if (screenHeight < screenWidth){
                    screenWidth = screenHeight;
                }
                width = (int)(screenWidth * 0.8);
            }

            int height = (int)(width * 0.5);

            ImageView view;

            // A reused view keeps the layout params it was created with; only a new view receives
            // the size computed above.
            if (reuseView != null)
                view = (ImageView) reuseView;
            else {
                view = new ImageView(parent.getContext());
                view.setScaleType(ImageView.ScaleType.FIT_XY);
                if (AppSettings.isTabletLayout()) {
                    view.setLayoutParams(new FancyCoverFlow.LayoutParams(width, height));
                }
                else
                {
                    view.setLayoutParams(new FancyCoverFlow.LayoutParams(width, height));
                }
            }

            AppConfig cfg = AppConfig.getInstance();
            // With three banners, position 7 gives index 7 % 3 = 1, so the second banner repeats
            // every three items.
            int index = position % cfg.getAdBanners().size();
            AdBanner banner = cfg.getAdBanners().get(index);

            ImageLoader.getInstance().displayImage(banner.getImagePath(), view, AppSettings.createPlainImageOptions());

            return view;
        }

    }

    private void openAd(int index) {
        // index
        index = index % AppConfig.getInstance().getAdBanners().size();
        AdBanner banner = AppConfig.getInstance().getAdBanners().get(index);
        // open ad service
        MessageBroadcaster.getInstance().sendWithObject(1023, banner);
    }

    private void advanceAd() {
        coverFlow.getSelectedItemPosition();
        // A right D-pad press moves the gallery selection one item to the right with its scroll
        // animation; no KeyEvent object is supplied.
        coverFlow.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
    }
}
