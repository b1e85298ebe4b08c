/*
 * Base page view over TouchImageView that holds the page entries, listener and publication, and
 * defers rendering until layout gives it a real size. The constructor takes the publication from
 * AppSettings.currentPublication and calls onPageSet. setPage calls onPageSet again and marks a
 * render as needed. onLayout calls renderPage once per such mark, when measured width and height
 * are both positive. Subclasses fill in onPageSet and renderPage and use overlays, which are built
 * from the publication's hotspots for a page index.
 */
package syrono.reader.view.browser;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;

import syrono.reader.model.AppSettings;
import syrono.reader.model.Hotspot;
import syrono.reader.model.LinkHotspot;
import syrono.reader.model.PageEntry;
import syrono.reader.model.Publication;
import syrono.reader.model.VideoPage;

public class PageView extends com.ortiz.touch.TouchImageView
{
	private PageEntry page;
	private PageEntry rightPage;
	private PageListener listener;
	/**
	 * Hotspot overlays for the current page, filled by loadOverlays. It stays null until a
	 * subclass calls loadOverlays.
	 */
	protected ArrayList<PageHotspot> overlays;
	private Publication publication;
	private boolean previewEnd;

	public PageEntry getPage()
	{
		return page;
	}

	public void setPage(PageEntry page)
	{
		this.page = page;
		needRender = true;
		onPageSet();
	}

	public boolean isPreviewEnd()
	{
		return previewEnd;
	}

	public void setPreviewEnd(boolean previewEnd)
	{
		this.previewEnd = previewEnd;
	}

	public PageEntry getRightPage()
	{
		return rightPage;
	}

	public void setRightPage(PageEntry rightPage)
	{
		this.rightPage = rightPage;
	}

	public PageListener getListener()
	{
		return listener;
	}

	public void setListener(PageListener listener)
	{
		this.listener = listener;
	}

	public Publication getPublication()
	{
		return publication;
	}

	public void setPublication(Publication publication)
	{
		this.publication = publication;
	}

	/**
	 * True from construction or setPage until the next layout with a positive measured size runs
	 * renderPage.
	 */
	private boolean needRender;

	public PageView(Context context, PageEntry page, PageEntry rightPage, PageListener listener)
	{
		super(context);
		this.page = page;
		this.rightPage = rightPage;
		this.listener = listener;
		// init calls onPageSet from this constructor. A subclass override therefore runs before
		// that subclass's own field initializers and constructor body.
		init();
	}

	private void init()
	{
		// Must be set before onPageSet, because subclass overrides build overlays from the
		// publication.
		publication = AppSettings.currentPublication;
		onPageSet();
		needRender = true;
	}

	protected void onPageSet()
	{

	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom)
	{
		super.onLayout(changed, left, top, right, bottom);
		// Layout passes with a zero size keep the render pending, so renderPage always sees a
		// measured view.
		if (getMeasuredHeight() > 0 && getMeasuredWidth() > 0)
		{
			if (needRender)
			{
				renderPage();
				needRender = false;
			}
		}
	}

	protected void renderPage()
	{

	}

	@Override
	protected void handleTouch(MotionEvent event)
	{
		super.handleTouch(event);
		// The listener must be non-null. It is notified after the base touch handling for every
		// event that reaches this method.
		listener.onPageTapped(this);
	}

	/**
	 * Builds the same list as loadOverlays but returns it without touching the overlays field.
	 */
	protected ArrayList<PageHotspot> createOverlays(int pageIndex)
	{
		ArrayList<PageHotspot> overlays = new ArrayList<PageHotspot>();
		for (Hotspot link : publication.getLinksOnPage(pageIndex))
		{
			// isAssignableFrom is true when the hotspot's runtime class is LinkHotspot or a
			// supertype of it. Hotspots matching neither check get no overlay.
			if (link.getClass().isAssignableFrom(LinkHotspot.class))
			{
				FlashHotspot overlay = new FlashHotspot();
				overlay.setView(this);
				overlay.setHotspot(link);
				overlays.add(overlay);
			}
			else if (link.getClass().isAssignableFrom(VideoPage.class))
			{
				ImageItemView overlay = new ImageItemView();
				overlay.setView(this);
				overlay.setHotspot(link);
				overlays.add(overlay);
			}
		}

		return overlays;
	}

	protected void loadOverlays(int pageIndex)
	{
		overlays = new ArrayList<PageHotspot>();
		for (Hotspot link : publication.getLinksOnPage(pageIndex))
		{
			if (link.getClass().isAssignableFrom(LinkHotspot.class))
			{
				FlashHotspot overlay = new FlashHotspot();
				overlay.setView(this);
				overlay.setHotspot(link);
				overlays.add(overlay);
			}
			else if (link.getClass().isAssignableFrom(VideoPage.class))
			{
				ImageItemView overlay = new ImageItemView();
				overlay.setView(this);
				overlay.setHotspot(link);
				overlays.add(overlay);
			}
		}
	}

	public Bitmap getContentImage()
	{
		return null;
	}

	public interface PageListener
	{
		public void onPageTapped(View pageView);
	}
}
