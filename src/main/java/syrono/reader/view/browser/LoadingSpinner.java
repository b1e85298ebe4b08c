/*
 * Draws a gray-tinted twelve-frame animation centred on a host view's canvas and keeps it moving
 * by posting a runnable on a Handler. start schedules a runnable that runs every 100 ms: it calls
 * AnimationDrawable.run to step the animation, invalidates the host so the host's draw pass calls
 * draw here, and reposts itself until stop sets the flag. stop also makes draw paint nothing.
 */
package syrono.reader.view.browser;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.AnimationDrawable;
import android.os.Handler;
import android.view.View;

import com.laudmagazine.LAUDMAG.R;

import syrono.reader.utility.DisplayUtils;

public class LoadingSpinner
{
    private AnimationDrawable spinnerDrawable;
    /**
     * A Handler built this way uses the constructing thread's Looper, so the spinner must be built
     * on a thread that has one, normally the UI thread.
     */
    private Handler handler = new Handler();
    /**
     * Read by both draw and the posted runnable. Once it is true, the next run stops reposting and
     * draw paints nothing.
     */
    private boolean stopped = false;
    private View host;
    private int size;

    public LoadingSpinner(Context context, View host)
    {
        this.host = host;
        spinnerDrawable = new AnimationDrawable();
        spinnerDrawable.addFrame(context.getResources().getDrawable(R.drawable.spinner_0), 60);
        spinnerDrawable.addFrame(context.getResources().getDrawable(R.drawable.spinner_1), 60);
        spinnerDrawable.addFrame(context.getResources().getDrawable(R.drawable.spinner_2), 60);
        spinnerDrawable.addFrame(context.getResources().getDrawable(R.drawable.spinner_3), 60);
        spinnerDrawable.addFrame(context.getResources().getDrawable(R.drawable.spinner_4), 60);
        spinnerDrawable.addFrame(context.getResources().getDrawable(R.drawable.spinner_5), 60);
        spinnerDrawable.addFrame(context.getResources().getDrawable(R.drawable.spinner_6), 60);
        spinnerDrawable.addFrame(context.getResources().getDrawable(R.drawable.spinner_7), 60);
        spinnerDrawable.addFrame(context.getResources().getDrawable(R.drawable.spinner_8), 60);
        spinnerDrawable.addFrame(context.getResources().getDrawable(R.drawable.spinner_9), 60);
        spinnerDrawable.addFrame(context.getResources().getDrawable(R.drawable.spinner_10), 60);
        spinnerDrawable.addFrame(context.getResources().getDrawable(R.drawable.spinner_11), 60);
        // MULTIPLY with gray darkens each frame's existing colours rather than replacing them.
        spinnerDrawable.setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
        // Side length in pixels of the square the spinner is drawn in, converted by DisplayUtils
        // from 50.
        size = DisplayUtils.toPixels(50, context);
    }

    public void draw(Canvas canvas)
    {
        if (!stopped)
        {
            // Centres a size-by-size square on the canvas. For example, a 1080 by 1920 canvas with
            // size 150 gives bounds 465, 885, 615, 1035.
            spinnerDrawable.setBounds((canvas.getWidth() - size) / 2, (canvas.getHeight() - size) / 2, (canvas.getWidth() - size) / 2 + size, (canvas.getHeight() - size) / 2 + size);
            spinnerDrawable.draw(canvas);
        }
    }

    public void start()
    {
        stopped = false;
        // The first step runs 100 ms after start. Each run reposts itself while not stopped, so
        // after stop one pending run may still execute and invalidate the host once more.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                spinnerDrawable.run();
                host.invalidate();
                if (!stopped)
                {
                    handler.postDelayed(this, 100);
                }
            }
        }, 100);
    }

    public void stop()
    {
        stopped = true;
    }
}
