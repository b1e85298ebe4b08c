/*
 * Shows one publication as a card with a thumbnail, title, progress bar and buy, preview or
 * download controls picked by the publication's status, plus a delete button for delete mode.
 * setPublication must run before the cell is measured, because onMeasure takes the height from the
 * thumbnail's aspect ratio. updateView refills the views after each layout, on window focus
 * change, and when a broadcast with code 1003 names a publication with this cell's thumb id.
 * Clicks become MessageBroadcaster messages, and the broadcast handler is registered only while
 * the cell is in a window.
 */
package syrono.reader.view;

import android.content.Context;
import android.graphics.Camera;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.laudmagazine.LAUDMAG.R;
import syrono.reader.model.AppSettings;
import syrono.reader.model.ColorScheme;
import syrono.reader.model.LocalStrings;
import syrono.reader.model.Publication;
import syrono.reader.model.Publication.PublicationStatus;
import syrono.reader.utility.MessageBroadcaster;

public class PublicationCell extends ViewGroup implements View.OnClickListener, BuyButton.BuyButtonListener {

    /**
     * Called with the cell whose delete button was tapped; the click handler calls it without a
     * null check, so a listener must be set before delete mode is shown.
     */
    public interface DeleteListener {
        public void onDelete(PublicationCell cell);
    }

    private Publication publication;

    private int rowHeight;
    private View cellView;
    private TextView titleView;
    private Button previewButton;
    private ImageView thumbView;
    private View viewContainer;
    private View previewContainer;
    private View downloadContainer;
    private Button downloadButton;
    private BuyButton buyButton;
    private ProgressBar progressBar;
    private View deleteButton;
    private DeleteListener listener;

    private boolean deleteMode = false;
    private Animation wobbleAnimation;

    public DeleteListener getListener() {
        return listener;
    }

    public void setListener(DeleteListener listener) {
        this.listener = listener;
    }

    /**
     * INVISIBLE rather than GONE keeps the delete button's space, so toggling delete mode does not
     * shift the card; clearAnimation stops the endless wobble that startWobble begins.
     */
    public void setDeleteMode(boolean deleteMode) {
        this.deleteMode = deleteMode;
        if (deleteMode) {
            deleteButton.setVisibility(View.VISIBLE);
            startWobble();
        } else {
            deleteButton.setVisibility(View.INVISIBLE);
            clearAnimation();
        }
    }

    public PublicationCell(Context context) {
        super(context);
        initViews();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Adding the handler here and removing it on detach limits broadcast handling to the time
        // the cell is in a window.
        MessageBroadcaster.getInstance().addHandler(handler);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        MessageBroadcaster.getInstance().removeHandler(handler);
    }

    public void setRowHeight(int rowHeight) {
        this.rowHeight = rowHeight;
    }

    public Publication getPublication() {
        return publication;
    }

    public void setPublication(Publication publication) {
        this.publication = publication;
        this.buyButton.setPublication(publication);
    }

    public void initViews() {
        // The layout is inflated without a parent and added as the only child, which onMeasure and
        // onLayout reach as child 0.
        cellView = LayoutInflater.from(getContext()).inflate(R.layout.publication_cell, null);
        this.addView(cellView);
        thumbView = (ImageView) cellView.findViewById(R.id.thumbimage);
        thumbView.setOnClickListener(this);
        titleView = (TextView) cellView.findViewById(R.id.title);
        buyButton = (BuyButton) cellView.findViewById(R.id.view);
        buyButton.setLister(this);
        downloadButton = (Button) cellView.findViewById(R.id.download);
        previewButton = (Button) cellView.findViewById(R.id.preview);
        previewButton.setOnClickListener(this);
        viewContainer = cellView.findViewById(R.id.view_container);
        previewContainer = cellView.findViewById(R.id.preview_container);
        downloadContainer = cellView.findViewById(R.id.download_container);
        downloadButton.setOnClickListener(this);
        viewContainer.setVisibility(View.VISIBLE);
        previewContainer.setVisibility(View.GONE);
        downloadContainer.setVisibility(View.GONE);
        progressBar = (ProgressBar) cellView.findViewById(R.id.progress);
        progressBar.getProgressDrawable().setColorFilter(ColorScheme.selectedColor, PorterDuff.Mode.SRC_IN);
        deleteButton = cellView.findViewById(R.id.deletebutton);
        deleteButton.setVisibility(View.INVISIBLE);
        deleteButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onDelete(PublicationCell.this);
            }
        });
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        View view = getChildAt(0);
        if (rowHeight > 0) {
            view.layout(0, 0, view.getMeasuredWidth() + 0, view.getMeasuredHeight() + 0 + 0);
        } else {
            view.layout(0, 0, view.getMeasuredWidth() + 0, view.getMeasuredHeight() + 0 + 0);
        }
        // Running updateView after every layout pass keeps the views in step with the publication
        // whenever the cell is laid out.
        updateView();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int w = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        int h = MeasureSpec.makeMeasureSpec(MeasureSpec.getSize(widthMeasureSpec), MeasureSpec.EXACTLY);
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int bottomTitleSize = (int) getResources().getDimension(R.dimen.publication_cell_infosize);
        // The height follows the thumbnail's aspect ratio at the offered width plus a fixed title
        // strip; a 300 by 400 thumbnail at width 180 gives ratio 1.33, so 240 px of image plus the
        // info size.
        float ratio = (float) publication.getThumbSize().y / publication.getThumbSize().x;
        int height = (int) (ratio * width) + bottomTitleSize;

        this.setMeasuredDimension(width, height);
        // Adding EXACTLY to a height that fits the size bits builds the same spec as
        // makeMeasureSpec with EXACTLY, so the child is forced to the cell's measured width and
        // height.
        getChildAt(0).measure(w, getMeasuredHeight() + MeasureSpec.EXACTLY);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        updateView();
    }

    private void updateView() {
        if (publication != null) {
            ImageLoader.getInstance().displayImage(publication.getThumbUrl(), this.thumbView, AppSettings.createPlainImageOptions());
            this.titleView.setText(publication.getTitle());
            PublicationStatus status = publication.getStatus();
            // The view container always shows. Buy and Downloaded hide both others, Preview shows
            // only the preview container, and Bought and Downloading show the download container
            // labelled Download or Stop, matching the toggle in onClick; a status outside these
            // five leaves the containers as they were.
            viewContainer.setVisibility(View.VISIBLE);
            if (status == PublicationStatus.Buy) {
                downloadContainer.setVisibility(View.GONE);
                previewContainer.setVisibility(View.GONE);
            } else if (status == PublicationStatus.Preview) {
                downloadContainer.setVisibility(View.GONE);
                previewContainer.setVisibility(View.VISIBLE);
            } else if (status == PublicationStatus.Bought) {
                downloadContainer.setVisibility(View.VISIBLE);
                downloadButton.setText(LocalStrings.translate("Download"));
                previewContainer.setVisibility(View.GONE);
            } else if (status == PublicationStatus.Downloading) {
                downloadContainer.setVisibility(View.VISIBLE);
                downloadButton.setText(LocalStrings.translate("Stop"));
                previewContainer.setVisibility(View.GONE);
            } else if (status == PublicationStatus.Downloaded) {
                downloadContainer.setVisibility(View.GONE);
                previewContainer.setVisibility(View.GONE);
            }
            // The progress is scaled by 100 and truncated, so 0.425 shows as 42.
            progressBar.setProgress((int) (publication.getProgress() * 100));
        }
    }

    @Override
    public void onClick(View sender) {
        if (sender.getId() == R.id.view
                || sender.getId() == R.id.thumbimage
                || sender.getId() == R.id.preview) {
            // The thumbnail and the preview button send code 1000 with this cell's publication,
            // the same message onPublicationClick sends.
            MessageBroadcaster.getInstance().sendWithObject(1000, publication);
        } else  if (sender.getId() == R.id.download) {
            // A running download is stopped with auto download turned off; otherwise auto download
            // is turned on and the download starts.
            if (publication.isDownloading()) {
                publication.setAutoDownload(false);
                publication.stopDownload();
            } else {
                publication.setAutoDownload(true);
                publication.startDownload();
            }
        }
    }

    @Override
    public void onBuyButtonClick(BuyButton buyButton) {
        MessageBroadcaster.getInstance().sendWithObject(1007, buyButton.getPublication());
    }

    @Override
    public void onPublicationClick(Publication publication) {
        MessageBroadcaster.getInstance().sendWithObject(1000, publication);
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            // Every broadcast goes to the buy button first; the cell itself only redraws for code
            // 1003 when the message object is a publication with the same thumb id, so other cells
            // skip it. The comparison reads this cell's publication, so one must be set.
            buyButton.handleMessage(msg);
            if (msg.what == 1003) {
                if (((Publication) msg.obj).getThumbId().equals(publication.getThumbId()))
                    updateView();
            }
        }
    };

    private void startWobble() {
        wobbleAnimation = new Animation() {
            // Each frame rotates the cell by up to 2 degrees about the point 100, 100 px:
            // preTranslate moves that point to the origin, the rotation applies, and postTranslate
            // moves it back. At interpolated time 0.5 the angle is 1 degree.
            protected void applyTransformation(float interpolatedTime, Transformation t) {
                super.applyTransformation(interpolatedTime, t);
                Matrix matrix = t.getMatrix();
                Camera camera = new Camera();
                camera.save();
                camera.rotateZ(2.0f * interpolatedTime);
                camera.getMatrix(matrix);
                matrix.preTranslate(-100.0f, -100.0f);
                matrix.postTranslate(100.0f, 100.0f);
                camera.restore();
            }
        };

        // Each 100 ms pass plays in reverse on the next repeat, so the angle swings from 0 to 2
        // and back until setDeleteMode(false) clears the animation.
        wobbleAnimation.setDuration(100);
        wobbleAnimation.setRepeatMode(Animation.REVERSE);
        wobbleAnimation.setRepeatCount(Integer.MAX_VALUE);
        startAnimation(wobbleAnimation);
    }
}
