/*
 * Page overlay that fetches a video hotspot's thumbnail through the shared ImageLoader on first
 * draw and paints it into the hotspot's screen rectangle. The loading flag and the bitmap field
 * together guard the request. Draw starts one load only while neither is set. The completion
 * callback stores the bitmap and invalidates the host view, so the next draw paints it. Failure or
 * cancellation clears the flag so a later draw retries. A tap inside the hotspot broadcasts
 * message 1019 with the hotspot and reports the tap as handled.
 */
package syrono.reader.view.browser;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import syrono.reader.model.Hotspot;
import syrono.reader.model.VideoPage;
import syrono.reader.utility.MessageBroadcaster;

public class ImageItemView extends PageHotspot
{
    private Bitmap bitmap;
    private boolean loading = false;

    @Override
    public void setHotspot(Hotspot hotspot)
    {
        super.setHotspot(hotspot);
        // With no bitmap and no load running, invalidating the host makes its next draw pass reach
        // draw, which starts the thumbnail load for the new hotspot.
        if (bitmap == null && !loading)
        {
            getView().invalidate();
        }
    }

    @Override
    public void draw(Canvas canvas, Point pageSize)
    {
        if (bitmap == null && !loading && getHotspot() != null)
        {
            // Set before the asynchronous request so that draws during the load do not start
            // another one. It stays true after success, when the non-null bitmap becomes the guard
            // instead.
            loading = true;
            // The hotspot must be a VideoPage here, otherwise this cast throws.
            VideoPage video = (VideoPage) getHotspot();
            ImageLoader.getInstance().loadImage(video.getThumbnailUrl(), new ImageLoadingListener()
            {
                @Override
                public void onLoadingComplete(String itemId, View v, Bitmap bitmap)
                {
                    ImageItemView.this.bitmap = bitmap;
                    getView().invalidate();
                }

                @Override
                public void onLoadingCancelled(String itemId, View v)
                {
                    loading = false;
                }

                @Override
                public void onLoadingFailed(String itemId, View v, FailReason reason)
                {
                    loading = false;
                }

                @Override
                public void onLoadingStarted(String itemId, View v)
                {
                }
            });
        }
        else if (bitmap != null)
        {
            Rect targetRect = getScreenRect(pageSize);
            // The whole bitmap is the source rectangle, so the thumbnail is stretched to fill the
            // hotspot's screen rectangle whatever its own aspect ratio.
            canvas.drawBitmap(bitmap, new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight()), targetRect, null);
        }
    }

    @Override
    public boolean onTap(PointF p)
    {
        boolean result = false;
        if (containsPoint(p))
        {
            MessageBroadcaster.getInstance().sendWithObject(1019, getHotspot());
            result = true;
        }
        return result;
    }

}
