// Stand-in for the SlidingMenu library (com.jeremyfeinstein.slidingmenu.lib.SlidingMenu): a menu on
// the left, behind the activity's window content, shown by sliding the content right by the behind
// width. Written from MainActivity's calls only.
package com.jeremyfeinstein.slidingmenu.lib;

import android.app.Activity;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class SlidingMenu extends FrameLayout {
    public static final int LEFT = 0;
    public static final int TOUCHMODE_MARGIN = 0;
    public static final int TOUCHMODE_FULLSCREEN = 1;
    public static final int SLIDING_WINDOW = 0;

    public interface OnOpenedListener {
        void onOpened();
    }

    private final FrameLayout menuHolder;
    private final FrameLayout contentHolder;
    private View content;
    private Drawable shadow;
    private int shadowWidth;
    private int behindWidth;
    private int touchMode = TOUCHMODE_MARGIN;
    private boolean menuShowing;
    private OnOpenedListener openedListener;
    private final int dragSlop;
    private final int margin;
    private float downX;
    private float downY;
    private boolean dragging;

    public SlidingMenu(Context context) {
        super(context);
        // Twice the touch slop, so that a child that scrolls sideways itself (a Gallery asks its
        // parent not to intercept once it scrolls) gets the drag first.
        dragSlop = 2 * ViewConfiguration.get(context).getScaledTouchSlop();
        margin = (int) (48 * context.getResources().getDisplayMetrics().density);
        menuHolder = new FrameLayout(context);
        menuHolder.setFitsSystemWindows(true);
        menuHolder.setVisibility(INVISIBLE);
        addView(menuHolder, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT));
        contentHolder = new FrameLayout(context);
        addView(contentHolder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    /** Only the LEFT mode exists here. */
    public void setMode(int mode) {
    }

    /** TOUCHMODE_FULLSCREEN: a drag to the right anywhere opens the menu; TOUCHMODE_MARGIN: only from the left edge. */
    public void setTouchModeAbove(int mode) {
        // Any value other than TOUCHMODE_FULLSCREEN acts as the edge mode here. The library also
        // has TOUCHMODE_NONE, which turns off opening by drag.
        touchMode = mode;
    }

    public void setShadowWidthRes(int resId) {
        shadowWidth = getResources().getDimensionPixelSize(resId);
        invalidate();
    }

    public void setShadowDrawable(int resId) {
        shadow = getResources().getDrawable(resId);
        invalidate();
    }

    public void setBehindWidth(int width) {
        behindWidth = width;
        menuHolder.getLayoutParams().width = width;
        menuHolder.requestLayout();
    }

    /** The menu opens and closes at once (no sliding frames), so there is no partial state to fade. */
    public void setFadeEnabled(boolean enabled) {
    }

    /**
     * Moves the window's content (the decor view's first child) into this view and puts this view
     * into the decor in its place.
     */
    public void attachToActivity(Activity activity, int slideStyle) {
        // slideStyle is ignored, so the whole decor content always slides. The library also has
        // SLIDING_CONTENT, which slides only the activity's content view.
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        content = decor.getChildAt(0);
        // The window background goes under the content, so the menu behind it stays covered.
        TypedArray a = activity.getTheme().obtainStyledAttributes(new int[] {android.R.attr.windowBackground});
        contentHolder.setBackgroundResource(a.getResourceId(0, 0));
        a.recycle();
        decor.removeView(content);
        contentHolder.addView(content);
        decor.addView(this);
    }

    public void setMenu(View menu) {
        menuHolder.removeAllViews();
        menuHolder.addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setOnOpenedListener(OnOpenedListener listener) {
        openedListener = listener;
    }

    public View getContent() {
        return content;
    }

    public void toggle() {
        if (menuShowing)
            showContent();
        else
            showMenu();
    }

    public void showMenu() {
        if (menuShowing)
            return;
        menuShowing = true;
        menuHolder.setVisibility(VISIBLE);
        contentHolder.setTranslationX(behindWidth);
        invalidate();
        if (openedListener != null)
            openedListener.onOpened();
    }

    /**
     * Private here, whereas the library's showContent() is public.
     */
    private void showContent() {
        menuShowing = false;
        contentHolder.setTranslationX(0);
        menuHolder.setVisibility(INVISIBLE);
        invalidate();
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        if (shadow != null && menuShowing) {
            // The shadow falls on the menu, along the content's left edge.
            int edge = contentHolder.getLeft() + (int) contentHolder.getTranslationX();
            shadow.setBounds(edge - shadowWidth, 0, edge, getHeight());
            shadow.draw(canvas);
        }
    }

    /** True once a sideways drag has gone far enough to open (rightwards) or close (leftwards) the menu. */
    private boolean checkDrag(MotionEvent ev) {
        float dx = ev.getX() - downX;
        if (!dragging && Math.abs(dx) > dragSlop && Math.abs(dx) > Math.abs(ev.getY() - downY))
            dragging = menuShowing ? dx < 0 : dx > 0 && (touchMode == TOUCHMODE_FULLSCREEN || downX < margin);
        return dragging;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                dragging = false;
                // While the menu shows, a touch on the visible part of the content closes it.
                return menuShowing && downX >= behindWidth;
            case MotionEvent.ACTION_MOVE:
                return checkDrag(ev);
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_MOVE:
                checkDrag(ev);
                break;
            case MotionEvent.ACTION_UP:
                // The content never follows the finger here: once a drag counts, release opens or
                // closes the menu at once. The library moves the content with the drag and settles
                // it by position and velocity.
                if (dragging && ev.getX() > downX)
                    showMenu();
                else if (menuShowing && (dragging || downX >= behindWidth))
                    showContent();
                dragging = false;
                break;
        }
        return true;
    }
}
