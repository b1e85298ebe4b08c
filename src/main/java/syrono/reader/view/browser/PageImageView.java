/*
 * Shows one publication page as a zoomable image. It starts with a white placeholder sized to the
 * page, then shows the page image from ImageLoader, then bitmaps rendered by PageRenderer. Once
 * the image load finishes or fails, renderPage requests a normal render fitted to the view.
 * Results arrive as broadcast messages on responseHandler and are matched by request id. A normal
 * result replaces the image, and an update result is kept with its clip rectangle and painted over
 * the page. onDraw layers page, update bitmap, overlays, optional diagonal text and spinner, and
 * touches reach the overlays as page fractions.
 */
package syrono.reader.view.browser;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.ortiz.touch.TouchImageView;
import com.laudmagazine.LAUDMAG.R;

import syrono.reader.model.AppSettings;
import syrono.reader.model.ColorScheme;
import syrono.reader.model.LocalStrings;
import syrono.reader.model.PageEntry;
import syrono.reader.model.PageRenderer;
import syrono.reader.utility.DisplayUtils;
import syrono.reader.utility.FileLogger;
import syrono.reader.utility.MessageBroadcaster;

public class PageImageView extends PageView
{
    private LoadingSpinner spinner;
    /**
     * Id of the outstanding normal render. It is set to -1 once its result is applied, so later
     * messages carrying that id fall through to the other checks.
     */
    private int pendingRequest;
    /**
     * Set when renderPage starts the image load and again when the normal render arrives. It gates
     * the diagonal text in onDraw.
     */
    private boolean rendered = false;
    private int lowResRequest = -1;
    private boolean lowResPending = false;

    /**
     * Id of the latest update render, as returned by PageRenderer. requestUpdate and onHide set it
     * back to 0 when they discard the previous update.
     */
    private int updateRequest = -1;
    /**
     * Result of the latest update render, painted over the page in onDraw. Null means there is
     * nothing to paint.
     */
    private Bitmap previewBitmap;
    /**
     * Clip rectangle belonging to the bitmap in previewBitmap. onDraw uses it to position that
     * bitmap.
     */
    private Rect dirtyRect;
    /**
     * Clip rectangle of the most recent update request. It is copied into dirtyRect only when that
     * request's result arrives, so the bitmap and its rectangle always change together.
     */
    private Rect requestedRect;

    /**
     * Registered with MessageBroadcaster, so it receives broadcasts meant for every page view. For
     * message 1002, arg1 holds the request id and obj holds a PageRenderer.PageResult, and the id
     * decides which of this view's fields the result belongs to.
     */
    private Handler responseHandler = new Handler()
    {
        @Override
        public void handleMessage(Message message)
        {
            PageRenderer.PageResult result;
            super.handleMessage(message);
            switch (message.what)
            {
            case 1001:
                break;
            case 1002:
                // A result whose id matches none of this view's requests is ignored, which keeps
                // other pages' renders out of this view.
                if (pendingRequest == message.arg1)
                {
                    pendingRequest = -1;
                    result = (PageRenderer.PageResult) message.obj;
                    rendered = true;
                    if (result.bitmap == null)
                    {
                        FileLogger.logObject(this, "fail to render page " + result.task.pageNumber);
                    }

                    // The bitmap is applied even when it is null; the failure is only logged.
                    setImageBitmap(result.bitmap);
                    invalidate();
                }
                else if (lowResRequest == message.arg1)
                {
                    result = (PageRenderer.PageResult) message.obj;
                    setImageBitmap(result.bitmap);
                    invalidate();
                }
                else if (updateRequest == message.arg1)
                {
                    result = (PageRenderer.PageResult) message.obj;
                    previewBitmap = result.bitmap;
                    // Pairs the new bitmap with the clip rectangle it was rendered for, so onDraw
                    // can place it where the visible area was at request time.
                    dirtyRect = requestedRect;
                    invalidate();
                }
                break;
            }
        }
    };

    public PageImageView(Context context, PageEntry page, PageEntry rightPage, PageListener listener)
    {
        super(context, page, rightPage, listener);
        // Registered at construction. onAttachedToWindow registers it again, because
        // onDetachedFromWindow removes it.
        MessageBroadcaster.getInstance().addHandler(responseHandler);
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        MessageBroadcaster.getInstance().addHandler(responseHandler);

        // Builds and starts a new spinner on every attach. renderPage's callback and onDraw rely
        // on the spinner existing, and the layout that triggers renderPage comes after attach.
        init();
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        MessageBroadcaster.getInstance().removeHandler(responseHandler);
    }

    private void init()
    {
        // The context must be an Activity for this cast. In landscape the page fills the view
        // width, and requestUpdate sizes its render for this crop mode.
        if (((Activity) getContext()).getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
        {
            setScaleType(ImageView.ScaleType.CENTER_CROP);
        }

        AnimationDrawable spinnerDrawable = new AnimationDrawable();
        spinnerDrawable.addFrame(getResources().getDrawable(R.drawable.spinner_0), 60);
        spinnerDrawable.addFrame(getResources().getDrawable(R.drawable.spinner_1), 60);
        spinnerDrawable.addFrame(getResources().getDrawable(R.drawable.spinner_2), 60);
        spinnerDrawable.addFrame(getResources().getDrawable(R.drawable.spinner_3), 60);
        spinner = new LoadingSpinner(getContext(), this);
        spinner.start();
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        // Pages past the end of a preview get a white fill with the translated buy text centred
        // horizontally at half height. For example, with a 1000 px wide canvas and text 400 px
        // wide, x is 500 - 200 = 300.
        if (isPreviewEnd())
        {
            Paint p = new Paint();
            p.setColor(Color.WHITE);
            p.setStyle(Paint.Style.FILL);
            canvas.drawRect(new Rect(0, 0, canvas.getWidth(), canvas.getHeight()), p);

            p = new Paint();
            p.setColor(getContext().getResources().getColor(R.color.lightgrey));
            p.setTextSize(getContext().getResources().getDimension(R.dimen.preview_textsize));
            int y = canvas.getHeight() / 2;
            int x = (int) (canvas.getWidth() / 2 - p.measureText(LocalStrings.translate("PreviewBuyText")) / 2);
            canvas.drawText(LocalStrings.translate("PreviewBuyText"), x, y, p);
        }
        else if (getDrawable() != null)
        {
            // The count is recorded first so that restoreToCount below undoes every save in this
            // branch, including the extra save made after drawing the update bitmap.
            int state = canvas.getSaveCount();
            canvas.save();
            // Everything up to the next restore is drawn in page coordinates, through the zoom and
            // pan matrix.
            canvas.concat(getImageMatrix());
            getDrawable().draw(canvas);

            // Skipped while zooming or animating a zoom, because the update bitmap was rendered
            // for the scale in effect at request time.
            if (previewBitmap != null && getState() != TouchImageView.State.ZOOM
                    && getState() != TouchImageView.State.ANIMATE_ZOOM)
            {
                Matrix m = getImageMatrix();
                float[] values = new float[100];
                m.getValues(values);
                int tx = (int) values[Matrix.MTRANS_X];
                int ty = (int) values[Matrix.MTRANS_Y];

                Paint p = new Paint();
                p.setStrokeWidth(10);
                p.setColor(Color.RED);

                float canvasWidth = getImageWidth();
                float canvasHeight = getImageHeight();

                float l = dirtyRect.left / canvasWidth * getDrawable().getIntrinsicWidth();
                float t = dirtyRect.top / canvasHeight * getDrawable().getIntrinsicHeight();
                float r = dirtyRect.right / canvasWidth * getDrawable().getIntrinsicWidth();
                float b = dirtyRect.bottom / canvasHeight * getDrawable().getIntrinsicHeight();

                // The bitmap is drawn in view pixels, so the matrix is dropped first. dirtyRect
                // holds the negated translation at request time, so if the page was at x -300 then
                // and is still there, tx - (-(-300))... more simply: tx -300 plus left 300 draws
                // it at 0, and a later pan moves it along with the page.
                canvas.restore();
                canvas.drawBitmap(previewBitmap, tx + dirtyRect.left, ty + dirtyRect.top, null);
                // Reapplies the page matrix so the overlays below are drawn in page coordinates
                // again.
                canvas.save();
                canvas.concat(getImageMatrix());
            }

            // Overlays get the drawable's intrinsic size, which the placeholder from onPageSet
            // takes from the page entry.
            Point pageSize = new Point(getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight());
            for (PageHotspot overlay : overlays)
            {
                overlay.draw(canvas, pageSize);
            }

            // Draws text rotated 45 degrees through the page centre. The text is first shifted
            // left by half its width, then rotated about the origin, then moved to the page
            // centre, so its midpoint lands on the centre. Its size is DisplayUtils.toPixels of a
            // tenth of the page width.
            if (AppSettings.getInstance().isPublicationOpened() && rendered)
            {
                canvas.save();
                Paint p = new Paint();
                p.setColor(ColorScheme.shadowColor);
                p.setTextSize(DisplayUtils.toPixels(getDrawable().getIntrinsicWidth() / 10, getContext()));
                float w = p.measureText("Paperleaf Trial");
                Rect r = new Rect();
                p.getTextBounds("Paperleaf Trial", 0, "Paperleaf Trial".length(), r);
                Matrix m = new Matrix();
                m.preTranslate(-w / 2, 0);
                m.postRotate(45);
                m.postTranslate(getDrawable().getIntrinsicWidth() / 2, getDrawable().getIntrinsicHeight() / 2);
                canvas.concat(m);
                canvas.drawText("Paperleaf Trial", 0, 0, p);
                canvas.restore();
            }

            canvas.restoreToCount(state);

            // The spinner is drawn after every restore, so it is centred in view coordinates
            // regardless of zoom.
            spinner.draw(canvas);
        }
    }

    @Override
    protected void onPageSet()
    {
        super.onPageSet();

        // Overlays are rebuilt for the new page index before the placeholder is set.
        loadOverlays(getPage().getPageIndex());

        // A white opaque placeholder with the page's size gives the matrix, onDraw and the
        // overlays page dimensions before any image arrives. The size is read from getPage on each
        // call.
        setImageDrawable(new Drawable()
        {

            @Override
            public void draw(Canvas canvas)
            {
                Paint p = new Paint();
                p.setColor(Color.WHITE);
                p.setStyle(Paint.Style.FILL);
                canvas.drawRect(new Rect(0, 0, getIntrinsicWidth(), getIntrinsicHeight()), p);
            }

            @Override
            public void setAlpha(int alpha)
            {
            }

            @Override
            public void setColorFilter(ColorFilter cf)
            {
            }

            @Override
            public int getOpacity()
            {
                return PixelFormat.OPAQUE;
            }

            public int getIntrinsicWidth()
            {
                return getPage().getSize().x;
            }

            public int getIntrinsicHeight()
            {
                return getPage().getSize().y;
            }
        });
        invalidate();
    }

    @Override
    protected void renderPage()
    {
        // Preview-end pages never load. onDraw shows the buy text for them instead.
        if (getPage() != null && !isPreviewEnd())
        {
            rendered = true;
            // ImageLoader places the loaded image into this view itself. The listener only uses
            // completion, or failure, as the cue to request a full render.
            ImageLoader.getInstance().displayImage(getPublication().getPageImageUrl(getPage().getPageIndex()), this, AppSettings.createPlainImageOptions(),
                    new ImageLoadingListener()
                    {
                        @Override
                        public void onLoadingCancelled(String itemId, View v)
                        {
                        }

                        @Override
                        public void onLoadingComplete(String itemId, View v, Bitmap bitmap)
                        {
                            // The loaded bitmap is not used here, which lets the failure path pass
                            // null and still request the render.
                            spinner.stop();
                            Point pageSize = getPage().getSize();
                            // The render size is the page size fitted inside the view's current
                            // size. The id returned by requestPage is kept so responseHandler can
                            // recognise the result.
                            Point imageSize = DisplayUtils.fitInside(pageSize, new Point(getWidth(), getHeight()));
                            PageRenderer.PageTask task = PageRenderer.newTask(getPublication().getDocumentForPage(getPage().getPageIndex()), getPage().getSourcePageIndex(),
                                    PageRenderer.RenderMode.Normal, PageRenderer.RenderQuality.Normal, imageSize);
                            pendingRequest = PageRenderer.getInstance().requestPage(task);
                        }

                        @Override
                        public void onLoadingFailed(String itemId, View v, FailReason reason)
                        {
                            // The page is rendered from its own file even when its image fails.
                            onLoadingComplete(itemId, v, null);
                        }

                        @Override
                        public void onLoadingStarted(String itemId, View v)
                        {
                        }
                    });
        }
    }

    @Override
    protected void onPageChanged()
    {
        super.onPageChanged();
        // Every page-change notification replaces the update render for the new visible area.
        requestUpdate();
    }

    @Override
    protected void handleTouch(MotionEvent event)
    {
        // Map the touch point into page-relative coordinates before offering it to the overlays
        float[] touch = { event.getX(), event.getY() };
        float[] bounds = { 0, 0, getDrawable().getIntrinsicWidth(), getDrawable().getIntrinsicHeight() };
        Matrix inverse = new Matrix();
        getImageMatrix().invert(inverse);
        inverse.mapPoints(touch);
        inverse.mapPoints(bounds);
        getPage().getSize();
        // After the inverse matrix maps the touch into page pixels, dividing by the page size
        // gives fractions of the page. For example, a 1000 by 1500 page touched at page pixel 250,
        // 750 yields 0.25, 0.5.
        touch[0] /= getDrawable().getIntrinsicWidth();
        touch[1] /= getDrawable().getIntrinsicHeight();
        PointF point = new PointF(touch[0], touch[1]);
        for (PageHotspot overlay : overlays)
        {
            // The first overlay that claims the tap ends handling. The base handling, which also
            // notifies the listener, runs only when no overlay claims it.
            if (overlay.onTap(point))
            {
                return;
            }
        }
        super.handleTouch(event);
    }

    private void requestUpdate()
    {
        if (!isPreviewEnd())
        {
            // Drops any update bitmap on screen and forgets the previous request id before a new
            // request may be made.
            previewBitmap = null;
            updateRequest = 0;

            Matrix m = getImageMatrix();
            float[] values = new float[100];
            float scale = getCurrentScale();
            // Below 1.3 times zoom no update render is requested, so nothing is painted over the
            // page.
            if (scale < 1.3)
            {
                return;
            }

            Point pageSize = getPage().getSize();

            float[] d = new float[2];
            d[0] = getDrawable().getIntrinsicWidth();
            d[1] = getDrawable().getIntrinsicHeight();
            m.mapPoints(d);

            Point viewSize = new Point(getWidth(), getHeight());
            Point imageSize = DisplayUtils.fitInside(pageSize, viewSize);

            // In crop mode the image spans the view width. For example, a 1920 px wide view and a
            // 1000 by 1500 page give an image size of 1920 by 2880.
            if (getScaleType() == ImageView.ScaleType.CENTER_CROP)
            {
                imageSize.x = viewSize.x;
                imageSize.y = (int) (((float) pageSize.y / pageSize.x) * imageSize.x);
            }

            // The render target is the zoomed image size. At scale 2, 1920 by 2880 becomes 3840 by
            // 5760.
            int w = (int) (imageSize.x * scale);
            int h = (int) (imageSize.y * scale);

            m.getValues(values);
            Rect clipRect = new Rect(0, 0, viewSize.x, viewSize.y);
            // Offsetting the view rectangle by the negated translation gives the visible window in
            // the zoomed image's pixels. With a translation of -500, -1200 and a 1080 by 1920
            // view, the window is 500, 1200, 1580, 3120.
            clipRect.offset((int) (-values[Matrix.MTRANS_X]), (int) (-values[Matrix.MTRANS_Y]));
            PageRenderer.PageTask task = PageRenderer.newTask(getPublication().getDocumentForPage(getPage().getPageIndex()), getPage().getSourcePageIndex(),
                    PageRenderer.RenderMode.Update, PageRenderer.RenderQuality.Normal, new Point(w, h));
            task.clipRect = clipRect;
            // Kept until the result arrives, when responseHandler copies it into dirtyRect.
            requestedRect = clipRect;
            updateRequest = PageRenderer.getInstance().requestPage(task);
            FileLogger.logObject(this, "Update page: " + clipRect.toString());
        }
    }

    @Override
    protected void onShow()
    {
        super.onShow();
        requestUpdate();
    }

    @Override
    protected void onHide()
    {
        super.onHide();
        // Hiding discards the update bitmap and forgets the request id. onShow requests a fresh
        // one.
        previewBitmap = null;
        updateRequest = 0;
    }

    @Override
    public Bitmap getContentImage()
    {
        // Null while no bitmap is shown, for example while the placeholder from onPageSet is shown.
        return getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) getDrawable()).getBitmap() : null;
    }
}
