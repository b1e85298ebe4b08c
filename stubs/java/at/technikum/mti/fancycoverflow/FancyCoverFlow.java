// Stand-in for FancyCoverFlow (at.technikum.mti.fancycoverflow.FancyCoverFlow): a Gallery whose
// items are drawn fainter, greyer, smaller and turned the further they are from its centre, with an
// optional mirrored reflection under each item. Written from AdBannerView's and
// PublicationCoverFlowFragment's calls only.
package at.technikum.mti.fancycoverflow;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Transformation;
import android.widget.Gallery;

/**
 * Scales each effect by f, the child's distance from the centre divided by the smaller of
 * actionDistance and the child's width, capped at 1. With a width of 200, the default
 * actionDistance and an offset of 100, f is 0.5, so an unselectedAlpha of 0.4 gives an alpha of
 * 0.7. The saturation is stored on the ItemWrapper and applied later in its dispatchDraw.
 * Reflection setters call requestLayout rather than invalidate because they change the wrapper's
 * measured height.
 */
public class FancyCoverFlow extends Gallery {
    private float unselectedAlpha = 1f;
    private float unselectedSaturation = 1f;
    private float unselectedScale = 1f;
    private float scaleDownGravity = 0.5f;
    private int maxRotation;
    private int actionDistance = Integer.MAX_VALUE;
    private boolean reflectionEnabled;
    private float reflectionRatio;
    private int reflectionGap;

    public FancyCoverFlow(Context context) {
        super(context);
    }

    public FancyCoverFlow(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setUnselectedAlpha(float alpha) {
        unselectedAlpha = alpha;
        invalidate();
    }

    public void setUnselectedSaturation(float saturation) {
        unselectedSaturation = saturation;
        invalidate();
    }

    public void setUnselectedScale(float scale) {
        unselectedScale = scale;
        invalidate();
    }

    /** Vertical point, as a fraction of the item height, that items shrink towards. */
    public void setScaleDownGravity(float gravity) {
        scaleDownGravity = gravity;
        invalidate();
    }

    /** Degrees an item one action distance away from the centre is turned. */
    public void setMaxRotation(int degrees) {
        maxRotation = degrees;
        invalidate();
    }

    /** Distance from the centre at which the effects are full; never more than one item width. */
    public void setActionDistance(int distance) {
        actionDistance = distance;
        invalidate();
    }

    public void setReflectionEnabled(boolean enabled) {
        reflectionEnabled = enabled;
        requestLayout();
    }

    public void setReflectionRatio(float ratio) {
        reflectionRatio = ratio;
        requestLayout();
    }

    public void setReflectionGap(int gap) {
        reflectionGap = gap;
        requestLayout();
    }

    @Override
    protected boolean getChildStaticTransformation(View child, Transformation t) {
        int w = child.getWidth();
        int h = child instanceof ItemWrapper ? ((ItemWrapper) child).getItemHeight() : child.getHeight();
        int centre = getPaddingLeft() + (getWidth() - getPaddingLeft() - getPaddingRight()) / 2;
        int offset = child.getLeft() + w / 2 - centre;
        // 0 for the item in the centre, 1 from one action distance away.
        float f = Math.min(1f, Math.abs(offset) / (float) Math.max(1, Math.min(actionDistance, w)));

        t.clear();
        t.setTransformationType(Transformation.TYPE_BOTH);
        t.setAlpha(1f - f * (1f - unselectedAlpha));
        if (child instanceof ItemWrapper)
            ((ItemWrapper) child).saturation = 1f - f * (1f - unselectedSaturation);

        // Turning about the vertical axis: the item narrows and its outer edge gets shorter.
        double angle = Math.toRadians(f * maxRotation);
        float b = child.getHeight();
        float x0 = w * (1f - (float) Math.cos(angle)) / 2f;
        float x1 = w - x0;
        float inset = b * 0.125f * (float) Math.sin(angle);
        float[] src = {0, 0, w, 0, w, b, 0, b};
        float[] dst = offset > 0
                ? new float[] {x0, 0, x1, inset, x1, b - inset, x0, b}
                : new float[] {x0, inset, x1, 0, x1, b, x0, b - inset};
        Matrix m = t.getMatrix();
        m.setPolyToPoly(src, 0, dst, 0, 4);
        float scale = 1f - f * (1f - unselectedScale);
        m.postScale(scale, scale, w / 2f, h * scaleDownGravity);
        return true;
    }

    public static class LayoutParams extends Gallery.LayoutParams {
        public LayoutParams(int w, int h) {
            super(w, h);
        }
    }

    /**
     * Holds one item returned by FancyCoverFlowAdapter.getCoverFlowItem, sized to it plus its
     * reflection, and draws the item with the saturation set for it and the reflection under it.
     */
    static class ItemWrapper extends ViewGroup {
        private final FancyCoverFlow coverFlow;
        private final Paint layerPaint = new Paint();
        private final Paint fadePaint = new Paint();
        float saturation = 1f;

        ItemWrapper(FancyCoverFlow coverFlow) {
            super(coverFlow.getContext());
            this.coverFlow = coverFlow;
            fadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
        }

        View getItem() {
            return getChildAt(0);
        }

        void setItem(View item) {
            if (getChildAt(0) != item) {
                removeAllViews();
                addView(item);
            }
        }

        int getItemHeight() {
            return getChildAt(0).getHeight();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            View item = getChildAt(0);
            ViewGroup.LayoutParams lp = item.getLayoutParams();
            item.measure(getChildMeasureSpec(widthMeasureSpec, 0, lp.width),
                    getChildMeasureSpec(heightMeasureSpec, 0, lp.height));
            int h = item.getMeasuredHeight();
            if (coverFlow.reflectionEnabled)
                h += coverFlow.reflectionGap + (int) (h * coverFlow.reflectionRatio);
            setMeasuredDimension(item.getMeasuredWidth(), h);
        }

        @Override
        protected void onLayout(boolean changed, int l, int t, int r, int b) {
            View item = getChildAt(0);
            item.layout(0, 0, item.getMeasuredWidth(), item.getMeasuredHeight());
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            boolean grey = saturation < 1f;
            if (grey) {
                ColorMatrix cm = new ColorMatrix();
                cm.setSaturation(saturation);
                layerPaint.setColorFilter(new ColorMatrixColorFilter(cm));
                canvas.saveLayer(0, 0, getWidth(), getHeight(), layerPaint);
            }
            super.dispatchDraw(canvas);
            View item = getChildAt(0);
            int top = item.getHeight() + coverFlow.reflectionGap;
            if (coverFlow.reflectionEnabled && top < getHeight()) {
                // The item mirrored below its bottom edge, fading out downwards.
                int layer = canvas.saveLayer(0, top, getWidth(), getHeight(), null);
                canvas.save();
                canvas.scale(1f, -1f, 0f, item.getHeight() + coverFlow.reflectionGap / 2f);
                canvas.clipRect(0, 0, item.getWidth(), item.getHeight());
                item.draw(canvas);
                canvas.restore();
                fadePaint.setShader(new LinearGradient(0, top, 0, getHeight(), 0x80000000, 0, Shader.TileMode.CLAMP));
                canvas.drawRect(0, top, getWidth(), getHeight(), fadePaint);
                canvas.restoreToCount(layer);
            }
            if (grey)
                canvas.restore();
        }
    }
}
