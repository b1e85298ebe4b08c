/*
 * Shows two publication pages side by side as one zoomable drawable; page index 0 is drawn alone
 * in the right half. renderPage downloads each page image. Its completion requests a PageRenderer
 * render of that page, whose result comes back as message 1002 to a handler registered while
 * attached and replaces the half's bitmap. At scale 1.3 or more, a sharper render of just the
 * visible part is requested, left first and then right, and drawn over the page outside zoom
 * gestures. Taps become page fractions and go to the hotspot overlays before default touch
 * handling.
 */
package syrono.reader.view.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.MotionEvent;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.laudmagazine.LAUDMAG.R;
import com.ortiz.touch.TouchImageView;

import java.util.ArrayList;

import syrono.reader.model.AppSettings;
import syrono.reader.model.ColorScheme;
import syrono.reader.model.LocalStrings;
import syrono.reader.model.PageEntry;
import syrono.reader.model.PageRenderer;
import syrono.reader.model.PageRenderer.PageResult;
import syrono.reader.model.PageRenderer.PageTask;
import syrono.reader.utility.DisplayUtils;
import syrono.reader.utility.FileLogger;
import syrono.reader.utility.MessageBroadcaster;

public class SpreadPageView extends PageView {

	/**
	 * Each holds the downloaded image first, then the render result once it arrives.
	 */
	private Bitmap leftBitmap;
	private Bitmap rightBitmap;

	/**
	 * Render ids matched against message arg1. They are set to -1 once their result is used.
	 */
	private int pendingLeftRequest;
	private int pendingRightRequest;
	
	private LoadingSpinner spinner;
	
	/**
	 * Page index 0's overlays go in the right list, because that page is drawn in the right half.
	 */
	private ArrayList<PageHotspot> leftHotspots;
	private ArrayList<PageHotspot> rightHotspots;
	
	private int shownLeftRequest=-1;
	private int shownRightRequest=-1;
	
	/**
	 * Sharper render of the visible area of a half. Its rect is in the frame of the matching zoom
	 * size, which is the half at the scale when it was requested.
	 */
	private Bitmap leftZoomBitmap;
	private Rect leftZoomRect;
	
	private Bitmap rightZoomBitmap;
	private Rect rightZoomRect;
	
	/**
	 * Clip rect recorded at request time and copied into the zoom rect when the result arrives.
	 */
	private Rect leftRect;
	private Rect rightRect;
	
	private Point leftZoomSize;
	private Point rightZoomSize;
	
	/**
	 * onDraw writes saveCountLeft just before drawing the drawable, and the drawable's draw
	 * restores to it, so the drawable must only be drawn from onDraw.
	 */
	private int saveCountLeft;
	private int saveCountRight;
	
	private boolean dirty=false;
	
	private int zoomLeftRequest=-1;
	private int zoomRightRequest=-1;
	
	/**
	 * Page index 0 has no facing page, so the left half stays empty and that page goes on the
	 * right.
	 */
	private boolean isLeftEmpty(){
		return getPage().getPageIndex()==0;	
	}
	
	private boolean isRightEmpty(){
		return getRightPage()==null;	
	}
	
	public SpreadPageView(Context context,PageEntry leftPage,PageEntry rightPage,PageListener listener) {
		super(context,leftPage,rightPage,listener);
		
	}

	
	/**
	 * Bound to the looper of the thread that builds the view. arg1 is checked against the ids in
	 * the order written, and the first match wins.
	 */
	private Handler handler=new Handler(){
		
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			
			if (msg.what==1002){
				
				if (msg.arg1==pendingLeftRequest)
				{
					PageResult result=(PageResult)msg.obj;
					leftBitmap=result.bitmap;
					
					invalidate();
					pendingLeftRequest=-1;
					
				} else if (msg.arg1==pendingRightRequest)
				{
					PageResult result=(PageResult)msg.obj;
					rightBitmap=result.bitmap;
					
					invalidate();
					pendingRightRequest=-1;
					
				} else if (msg.arg1==shownLeftRequest){
					PageResult result=(PageResult)msg.obj;
					leftBitmap=result.bitmap;
					invalidate();
				} else if (msg.arg1==shownRightRequest){
					PageResult result=(PageResult)msg.obj;
					rightBitmap=result.bitmap;
					invalidate();
				} else if (msg.arg1==zoomLeftRequest){
					PageResult result=(PageResult)msg.obj;
					leftZoomBitmap=result.bitmap;
					
					leftZoomRect=leftRect;
					invalidate();
					
					// The right patch is requested only after the left one has arrived, not both
					// at once.
					requestRightZoom();
					
				} else if (msg.arg1==zoomRightRequest){
					PageResult result=(PageResult)msg.obj;
					rightZoomBitmap=result.bitmap;
					
					rightZoomRect=rightRect;
					invalidate();
					
				}
			}
		}
	};

	@Override
	protected void onAttachedToWindow() {
		super.onAttachedToWindow();
		
		MessageBroadcaster.getInstance().addHandler(handler);
		
		// The spinner exists only after attach, and onDraw and the load listeners use it.
		spinner=new LoadingSpinner(getContext(),this);
		spinner.start();
		
	}
	
	@Override
	protected void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		MessageBroadcaster.getInstance().removeHandler(handler);
		
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Past the end of a preview, a white page with the centred buy text replaces the spread.
		if (isPreviewEnd()) {

			Paint paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setStyle(Style.FILL);

			Rect pageRect = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());

			canvas.drawRect(pageRect, paint);

			Paint textPaint = new Paint();
			textPaint.setColor(getContext().getResources().getColor(R.color.lightgrey));
			textPaint.setTextSize(getContext().getResources().getDimension(R.dimen.preview_textsize));

			int textY = canvas.getHeight() / 2;

			float width = textPaint.measureText(LocalStrings
					.translate("PreviewBuyText"));

			int textX = (int) (canvas.getWidth() / 2 - width / 2);

			canvas.drawText(LocalStrings.translate("PreviewBuyText"), textX, textY, textPaint);

		} else {

			//Draw image
			saveCountLeft = canvas.save();
			
			// The image matrix maps the drawable, which is sized at max zoom, onto the view.
			canvas.concat(getImageMatrix());
			
			saveCountRight = canvas.save();
			
			getDrawable().draw(canvas);
			
			Paint paint=new Paint();
		
			// This also pops the save and the translate and watermark transforms left inside the
			// drawable, so the spinner is drawn in plain view coordinates.
			canvas.restoreToCount(saveCountLeft);
			
			spinner.draw(canvas);
		}
	}
	
	/**
	 * Spread size in pixels at max zoom: both page widths side by side and the taller height.
	 * Pages 600x800 and 600x900 at max zoom 3 give 1200x900, then 3600x2700. A lone page has its
	 * width doubled so the spread keeps two halves.
	 */
	private Point getSpreadSize(){
		
		Point size;
		
		if (isLeftEmpty()){
			Point sz=getPage().getSize();
			size= new Point(sz.x*2,sz.y);
		} else {
			
			Point sz1=getPage().getSize();
			if (getRightPage()==null){
				Point sz2=sz1;
				size= new Point (sz1.x+sz2.x,sz1.y);
			} else {
				Point sz2=getRightPage().getSize();
				size= new Point (sz1.x+sz2.x,(sz1.y > sz2.y) ? sz1.y : sz2.y);
			}
		}
		
		size.x = (int) (size.x*getMaxZoom());
		size.y = (int) (size.y*getMaxZoom());
		
		return size;
	}
	
	/**
	 * Spread at the current scale: 3600x2700 at max zoom 3 and scale 1.5 gives 1800x1350.
	 */
	private Point getSpreadViewSize(){
		Point size1=getSpreadSize();
		
		return new Point(
				(int)((size1.x/getMaxZoom())*getCurrentScale()), 
				(int)((size1.y/getMaxZoom())*getCurrentScale()));
		
	}
	
	@Override
	protected void onPageSet() {
		
		if (!isPreviewEnd()){
			// Overlays are rebuilt on each page set, so those of the previous spread are dropped
			// first.
			leftHotspots=null;
			rightHotspots=null;
			
			if (!isLeftEmpty()){
				leftHotspots=createOverlays(getPage().getPageIndex());
			} else {
				rightHotspots=createOverlays(getPage().getPageIndex());
			}
			
			if (!isRightEmpty()){
				rightHotspots=createOverlays(getRightPage().getPageIndex());
			}
			
			// The drawable's intrinsic size is the spread at max zoom, and everything inside draw
			// uses that space.
			setImageDrawable(new Drawable() {
				
				@Override
				public void setColorFilter(ColorFilter cf) {
				}
				
				@Override
				public void setAlpha(int alpha) {
					
				}
				
				@Override
				public void draw(Canvas canvas) {
					
					Paint paint = new Paint();
					paint.setColor(Color.WHITE);
					paint.setStyle(Style.FILL);
					
					Point spreadSize = getSpreadSize();
					
					//Draw white background
					if (!isLeftEmpty()){
						Rect pageRect = new Rect(0, 0, spreadSize.x/2,
								spreadSize.y);
						
						canvas.drawRect(pageRect, paint);
					}
					
					if (!isRightEmpty()){
						
						Rect pageRect = new Rect(spreadSize.x/2, 0, spreadSize.x,
								spreadSize.y);
						canvas.drawRect(pageRect, paint);
						
					}
					
					// Restores to the level onDraw saved before its concat, then applies the image
					// matrix again. This save is left for onDraw's restoreToCount to pop.
					canvas.restoreToCount(saveCountLeft);
					 
					canvas.save();
					
					canvas.concat(getImageMatrix());
				
					//Draw bitmaps on background
					if (leftBitmap!=null){
						
						// The bitmap is stretched over the whole left half whatever its size, so a
						// downloaded image and a render land in the same place.
						Rect src=new Rect(0,0,leftBitmap.getWidth(),leftBitmap.getHeight());
						Rect dst=new Rect(0,0,spreadSize.x/2,spreadSize.y);
						
						canvas.drawBitmap(leftBitmap, src, dst, null);
						
						// The patch is hidden during a zoom gesture or animation, because its rect
						// belongs to the scale at request time.
						if (leftZoomBitmap != null && SpreadPageView.this.getState() != TouchImageView.State.ZOOM
								&& SpreadPageView.this.getState() != TouchImageView.State.ANIMATE_ZOOM) {
							Matrix matrix1 = getImageMatrix();
							
							float[] vals=new float[100];
							matrix1.getValues(vals);
							
							int leftX = (int) vals[Matrix.MTRANS_X];
							int leftY = (int) vals[Matrix.MTRANS_Y];
							
							Paint paint1 = new Paint();
							paint1.setStrokeWidth(10);
							paint1.setColor(Color.RED);
							
							// Maps the patch rect from its request-time frame to the drawable's
							// half. Rect left 450 in a 900-wide frame on a 3600-wide spread gives
							// 450/900*3600/2 = 900.
							int left= (int)((float) leftZoomRect.left/leftZoomSize.x*spreadSize.x/2);
							int top= (int)((float) leftZoomRect.top/leftZoomSize.y*spreadSize.y);
							int right= (int)((float) leftZoomRect.right/leftZoomSize.x*spreadSize.x/2);
							int bottom= (int) ((float) leftZoomRect.bottom/leftZoomSize.y*spreadSize.y);
							
							Rect dst1=new Rect(left,top,right,bottom);
							
							canvas.drawBitmap(leftZoomBitmap, new Rect(
									0,
									0,
									leftZoomBitmap.getWidth(), 
									leftZoomBitmap.getHeight()),
									dst1,null);
							
						}
					}
					
					if (leftHotspots!=null){
						// Hotspots scale their page bounds to one half of the drawable.
						int width=getDrawable().getIntrinsicWidth()/2;
						int height=getDrawable().getIntrinsicHeight();
						
						Point size=new Point(width,height);
						
						for (PageHotspot hotspot:leftHotspots){
							hotspot.draw(canvas, size);
						}
					}
					
					// Rotated watermark centred on the left page
					if (AppSettings.getInstance().isPublicationOpened()){
						canvas.save();
		
						Paint p = new Paint();
						p.setColor(ColorScheme.shadowColor);
						p.setTextSize(DisplayUtils.toPixels(60, getContext()));
		
						float textWidth = p.measureText("DemoPress Trial");
		
						Rect bounds=new Rect();
						p.getTextBounds("DemoPress Trial", 0, "DemoPress Trial".length(), bounds);
						
						Matrix matrix=new Matrix();
		
						// Shifting left by half the text width makes the rotation pivot on the
						// text centre. It then turns 45 degrees and moves to a quarter of the
						// drawable's width, just above mid canvas height.
						matrix.preTranslate((-textWidth / 2), 0);
						matrix.postRotate(45);
						matrix.postTranslate(getDrawable().getIntrinsicWidth()/2/2, canvas.getHeight()/2-bounds.height());
						
						canvas.concat(matrix);
		
						canvas.drawText("DemoPress Trial", 0, 0, p);
						canvas.restore();
					}
					
					
					//Draw right part
					
					if (rightBitmap!=null){
						
						// The right patch, hotspots and watermark are drawn only once a right
						// bitmap exists.
						Rect src=new Rect(0,0,rightBitmap.getWidth(),rightBitmap.getHeight());
						Rect dst=new Rect(spreadSize.x/2,0,spreadSize.x,spreadSize.y);
						
						canvas.drawBitmap(rightBitmap, src, dst, null);
						
						if (rightZoomBitmap != null && SpreadPageView.this.getState() != TouchImageView.State.ZOOM
								&& SpreadPageView.this.getState() != TouchImageView.State.ANIMATE_ZOOM) {
							Matrix matrix1 = getImageMatrix();
							
							float[] vals=new float[100];
							matrix1.getValues(vals);
							
							int leftX = (int) vals[Matrix.MTRANS_X];
							int leftY = (int) vals[Matrix.MTRANS_Y];
							
							Paint paint1 = new Paint();
							paint1.setStrokeWidth(10);
							paint1.setColor(Color.RED);
							
							float factor=getCurrentScale();
							
							Point viewSize=new Point(getWidth()/2,getHeight());
							Point pageSize=DisplayUtils.fitInside((isLeftEmpty() ? getPage() : getRightPage()).getSize(), viewSize);
							
							pageSize.x=(int) (pageSize.x*factor);
							pageSize.y=(int) (pageSize.y*factor);
							
							matrix1.getValues(vals);
							
							pageSize.x=leftX+pageSize.x+rightZoomRect.left;
							
							// Same mapping as the left patch, shifted by half the spread width.
							int left= (int)((float) rightZoomRect.left/rightZoomSize.x*spreadSize.x/2)+spreadSize.x/2;
							int top= (int)((float) rightZoomRect.top/rightZoomSize.y*spreadSize.y);
							int right= (int)((float) rightZoomRect.right/rightZoomSize.x*spreadSize.x/2)+spreadSize.x/2;
							int bottom= (int) ((float) rightZoomRect.bottom/rightZoomSize.y*spreadSize.y);
							
							Rect dst1=new Rect(left,top,right,bottom);
							
							canvas.drawBitmap(rightZoomBitmap, new Rect(
									0,
									0,
									rightZoomBitmap.getWidth(), 
									rightZoomBitmap.getHeight()),
									dst1,
									null);
							
						}
						
						if (rightHotspots!=null){
							int width=getDrawable().getIntrinsicWidth()/2;
							int height=getDrawable().getIntrinsicHeight();
							
							Point size=new Point(width,height);
							
							Matrix matrix=new Matrix();
							
							// The translate puts right-page hotspot coordinates into the right
							// half. It stays on the canvas for the watermark below.
							matrix.setTranslate(getDrawable().getIntrinsicWidth()/2, 0);
							
							canvas.concat(matrix);
							
							for (PageHotspot hotspot:rightHotspots){
								hotspot.draw(canvas, size);
							}
						}
						
						if (AppSettings.getInstance().isPublicationOpened()) {
							
							Paint p = new Paint();
							p.setColor(ColorScheme.shadowColor);
							p.setTextSize(DisplayUtils.toPixels(60, getContext()));
			
							float textWidth = p.measureText("DemoPress Trial");
			
							Rect bounds=new Rect();
							p.getTextBounds("DemoPress Trial", 0, "DemoPress Trial".length(), bounds);
							
							Matrix matrix=new Matrix();
							
							matrix.preTranslate((-textWidth / 2), 0);
							matrix.postRotate(45);
							// When right hotspots were drawn, the translate above still applies,
							// so this mark sits a quarter width into the right half.
							matrix.postTranslate(getDrawable().getIntrinsicWidth()/2/2, canvas.getHeight()/2-bounds.height());
							
							canvas.concat(matrix);
							
							
			
							canvas.drawText("DemoPress Trial", 0, 0, p);
						}
					}
				}
				
				@Override
				public int getOpacity() {
					return PixelFormat.UNKNOWN;
				}
				
				@Override
				public int getIntrinsicWidth() {
					return getSpreadSize().x;
				}
				
				@Override
				public int getIntrinsicHeight() {
					return getSpreadSize().y;
				}
			});
		}
		
	}
	
	@Override
	protected void renderPage() {
		// Nothing loads without a page or past the preview end.
		if (getPage()!=null && !isPreviewEnd()){
			Point size=getSpreadSize();
			
			// The listener flag picks the half: page index 0 goes right, a lone page left, and a
			// full spread loads both.
			if (isLeftEmpty()){
				ImageLoader.getInstance().loadImage(getPublication().getPageImageUrl(getPage().getPageIndex()), AppSettings.createDefaultImageOptions(), new PageImageListener(false));
			} else if (isRightEmpty()){
				ImageLoader.getInstance().loadImage(getPublication().getPageImageUrl(getPage().getPageIndex()), AppSettings.createDefaultImageOptions(), new PageImageListener(true));
			} else {
				ImageLoader.getInstance().loadImage(getPublication().getPageImageUrl(getPage().getPageIndex()), AppSettings.createDefaultImageOptions(), new PageImageListener(true));
				ImageLoader.getInstance().loadImage(getPublication().getPageImageUrl(getRightPage().getPageIndex()), AppSettings.createDefaultImageOptions(), new PageImageListener(false));
			}
		}
	}
	
	@Override
	protected void onPageChanged() {
		super.onPageChanged();
		
		// Patches belong to the old page, so they are cleared and requested again.
		resetZoomRequests();
		
	}
	
	@Override
	protected void handleTouch(MotionEvent event) {
		// Maps the touch back through the inverse image matrix into drawable pixels. Dividing by
		// half the width makes x run 0 to 1 over the left page and 1 to 2 over the right, with y
		// from 0 to 1. On a 3600x2700 drawable, (2700, 1350) becomes (1.5, 0.5), and right
		// hotspots get (0.5, 0.5).
		float[] pos={
				event.getX(),
				event.getY()
		};
		
		Matrix matrix=new Matrix();
		getImageMatrix().invert(matrix);
		
		matrix.mapPoints(pos);
		
		boolean isHandled=false;
		pos[0]=pos[0]/(getDrawable().getIntrinsicWidth()/2);
		pos[1]=pos[1]/getDrawable().getIntrinsicHeight();
				
		if (leftHotspots!=null){
			PointF tap=new PointF(pos[0],pos[1]);
			
			// The first hotspot that takes the tap ends the search, and right hotspots are tried
			// only if none did.
			for (PageHotspot hotspot:leftHotspots){
				if (hotspot.onTap(tap)){
					isHandled=true;
					break;
				}
			}
			
			
		}
		
		if (rightHotspots!=null && !isHandled){
			pos[0]=pos[0]-1;
			PointF tap=new PointF(pos[0],pos[1]);
			
			for (PageHotspot hotspot:rightHotspots){
				if (hotspot.onTap(tap)){
					isHandled=true;
					break;
				}
			}
			
		}
		
		// Taps no hotspot took go to the parent's touch handling.
		if (!isHandled){
			super.handleTouch(event);
		}
		
	}
	
	/**
	 * Clears both patches and zeroes their ids before asking again. With the left slot empty only
	 * the right half can show a page, so the right request starts directly; otherwise
	 * requestLeftZoom chains to it.
	 */
	private void resetZoomRequests(){
		if (!isPreviewEnd()){
			
			leftZoomBitmap=null;
			rightZoomBitmap=null;
			
			zoomLeftRequest=0;
			zoomRightRequest=0;
			
			if (!isLeftEmpty()){
				requestLeftZoom();
			} else {
				requestRightZoom();
			}
		
		}

	}
	
	/**
	 * Visible part of the spread in pixels at the current scale. The view rect is mapped into
	 * max-zoom drawable pixels and then rescaled, so x 1200 on a 3600-wide drawable with an
	 * 1800-wide spread view gives 600.
	 */
	private RectF getVisualRect() {

		Matrix imageMatrix = getImageMatrix();
		
		Matrix imageInverse = new Matrix();
		imageMatrix.invert(imageInverse);
		
		RectF viewRect=new RectF(0, 0, getWidth(), getHeight());
		
		imageInverse.mapRect(viewRect);
		
		Point spreadViewSize=getSpreadViewSize();
		
		Point renderPageSize = getSpreadSize();
		
		float left=viewRect.left/renderPageSize.x*spreadViewSize.x;
		float top=viewRect.top/renderPageSize.y*spreadViewSize.y;
		float right=viewRect.right/renderPageSize.x*spreadViewSize.x;
		float bottom=viewRect.bottom/renderPageSize.y*spreadViewSize.y;
		
		return new RectF(
				left,
				top,
				right,
				bottom);
	}
	
	private void requestLeftZoom(){
		
		// Below scale 1.3 nothing is requested, not even the right patch, since this returns
		// before chaining.
		if (getCurrentScale()<1.3){
			return;
		}
		
		// Half of the spread at the current scale. It is the size asked of the renderer and the
		// frame of the clip rect.
		Point viewSize = getSpreadViewSize();
		viewSize.x=viewSize.x/2;
		RectF rect = getVisualRect();
			
			// A rect starting at or past the middle shows none of the left page, so the request
			// passes to the right. Otherwise its right edge is clamped to the middle.
			if (rect.left>=viewSize.x){
				requestRightZoom();
			} else {
			
			if (rect.right>=viewSize.x){
				rect.right=viewSize.x;
				
			}
			
			leftZoomSize=getSpreadViewSize();
			
			leftZoomSize.x/=2;
			
			leftZoomRect = new Rect(
					(int) rect.left,
					(int) rect.top,
					(int) rect.right,
					(int) rect.bottom);

			// Renders the left page at half-spread size in Update mode, clipped to the visible
			// rect. The handler uses the returned id to store the result.
			PageTask leftTask = PageRenderer.newTask(getPublication()
					.getDocumentForPage(getPage().getPageIndex()), getPage()
					.getSourcePageIndex(), PageRenderer.RenderMode.Update,
					PageRenderer.RenderQuality.Normal, new Point(viewSize.x, viewSize.y));
			
			leftTask.clipRect=leftZoomRect;
			leftRect=leftZoomRect;
			
			zoomLeftRequest = PageRenderer.getInstance().requestPage(leftTask);

			FileLogger.logObject(this,"Update page: "+leftZoomRect.toString());
			}
	}
	
	private void requestRightZoom(){
		
		// A lone page sits in the left half, so there is no right patch. With the left slot empty,
		// the right half holds page index 0 and is still rendered.
		if (isRightEmpty() && !isLeftEmpty())
			return;
		
		if (getCurrentScale()<1.3){
			return;
		}
		
		Point viewSize = getSpreadViewSize();
		viewSize.x=viewSize.x/2;
		RectF rect = getVisualRect();
			
			// The right half is not visible when the rect ends at or before the middle.
			if (rect.right<=viewSize.x){
				return;
			}
			
			// Shift the visible rect into the right page's coordinates
			rect.right=rect.right-viewSize.x;
			
			// With half width 900 and a visible span of 600 to 1500, the right-page rect runs from
			// 0 to 600.
			if (rect.left<viewSize.x){
				rect.left=0;
			} else {
				rect.left=rect.left-viewSize.x;
			}
			
			rightZoomSize=getSpreadViewSize();
			rightZoomSize.x/=2;
			
			rightZoomRect = new Rect(
					(int) rect.left,
					(int) rect.top,
					(int) rect.right,
					(int) rect.bottom);

			PageEntry entry=isLeftEmpty() ? getPage() : getRightPage();
			PageTask rightTask = PageRenderer.newTask(getPublication()
					.getDocumentForPage(entry.getPageIndex()), entry
					.getSourcePageIndex(), PageRenderer.RenderMode.Update,
					PageRenderer.RenderQuality.Normal, new Point(viewSize.x, viewSize.y));
			
			rightTask.clipRect=rightZoomRect;
			
			rightRect=rightZoomRect;
			
			zoomRightRequest = PageRenderer.getInstance().requestPage(rightTask);

			FileLogger.logObject(this,"Update page: "+rightZoomRect.toString());
	}
	
	@Override
	protected void onShow() {
		super.onShow();
		
		resetZoomRequests();
		
	}
	
	@Override
	protected void onHide() {
		super.onHide();
		
		// Drops the patches so none shows when visible again; onShow requests fresh ones.
		leftZoomBitmap=null;
		rightZoomBitmap=null;
		
		zoomLeftRequest=0;
		zoomRightRequest=0;
	}

	/**
	 * A single page returns its bitmap as is. Two pages are combined into a new bitmap: the left
	 * one is fitted into 1920x1920, and the right one is stretched to the same size beside it.
	 * Null until the bitmaps are loaded.
	 */
	@Override
	public Bitmap getContentImage() {
		
		Bitmap result;
		
		if (isLeftEmpty()){
			result=rightBitmap;
		} else if (isRightEmpty()){
			result=leftBitmap;
		} else if (leftBitmap==null || rightBitmap==null){
			result=null;
		} else {
			// A new bitmap is allocated on every call.
			Point size=new Point(leftBitmap.getWidth(),leftBitmap.getHeight());
			size=DisplayUtils.fitInside(size, new Point(1920,1920));
			result=Bitmap.createBitmap(size.x*2, size.y, Config.ARGB_8888);
			
			Canvas canvas=new Canvas(result);
			
			Rect src=new Rect(0,0,leftBitmap.getWidth(),leftBitmap.getHeight());
			Rect dst=new Rect(0,0,size.x,size.y);
			
			canvas.drawBitmap(leftBitmap, src, dst, null);
	
			src=new Rect(0,0,rightBitmap.getWidth(),rightBitmap.getHeight());
			dst=new Rect(size.x,0,size.x*2,size.y);
			
			canvas.drawBitmap(rightBitmap, src, dst, null);
		}
		
		return result;
	}
	
	private class PageImageListener implements ImageLoadingListener {

		private boolean left=true;
		@Override
		public void onLoadingStarted(String imageUri, View view) {
			
		}
		@Override
		public void onLoadingComplete(String imageUri, View view, Bitmap bitmap) {
			
			// Both halves fit the first page's size within half the view width and the full
			// height.
			Point size=DisplayUtils.fitInside(getPage().getSize(), new Point(getWidth()/2,getHeight()));
			
			if (left){
				leftBitmap=bitmap;
				
				// After the image is stored, a full render of the same page is requested and its
				// id kept, so the handler can replace the image with the result.
				PageTask task=PageRenderer.newTask(getPage().getDocument(),getPage().getSourcePageIndex(),PageRenderer.RenderMode.Normal,PageRenderer.RenderQuality.Normal,size);
				
				
				pendingLeftRequest=PageRenderer.getInstance().requestPage(task);
				
			} else {
				
				rightBitmap=bitmap;
				
				PageEntry entry=isLeftEmpty() ? getPage() : getRightPage();
				
				PageTask task=PageRenderer.newTask(entry.getDocument(),entry.getSourcePageIndex(),PageRenderer.RenderMode.Normal,PageRenderer.RenderQuality.Normal,size);
				
				
				pendingRightRequest=PageRenderer.getInstance().requestPage(task);
				
			}
			
			// Stop the spinner once both halves of the spread are loaded
			if (left){
				// An empty other half counts as loaded, so a lone page stops the spinner by
				// itself.
				if (isRightEmpty() || rightBitmap!=null){
					spinner.stop();
				}
			} else {
				if (isLeftEmpty() || leftBitmap!=null) {
					spinner.stop();
				}
			}
			
			invalidate();
		}
		@Override
		public void onLoadingCancelled(String imageUri, View view) {
		}
		@Override
		public void onLoadingFailed(String imageUri, View view, FailReason failReason) {
			// The half is rendered from its own file even when its image fails; no image will
			// come for it, so the spinner stops too.
			onLoadingComplete(imageUri, view, null);
			spinner.stop();
		}
		
		PageImageListener(boolean left){
			this.left=left;
		}
		
	}
}
