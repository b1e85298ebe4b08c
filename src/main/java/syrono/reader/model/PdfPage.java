/*
 * A page source that renders PDF pages through a MuPDFCore: open creates the core, renderPage
 * draws a whole page into a bitmap of the requested size, and renderTile draws one rectangular
 * piece of the page. reset destroys the core, and open calls it first, so only one core is held at
 * a time. Both render methods dereference core, so open must have returned true before they are
 * called.
 */
package syrono.reader.model;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PointF;

import com.artifex.mupdfdemo.MuPDFCore;

import java.util.Locale;

import syrono.reader.utility.FileLogger;

public class PdfPage extends PageSource {

	private MuPDFCore core;
	/**
	 * Holds the cookie only while renderTile is drawing, so release can abort that draw; it is
	 * null otherwise.
	 */
	private MuPDFCore.Cookie cookie;

	@Override
	public boolean open(String docLocation) {
		boolean hr = false;

		reset();

		try {
			core = new MuPDFCore(AppSettings.context, docLocation);
			hr = true;
		} catch (Exception ex) {
			FileLogger.logObject(this, "fail to open pdf " + docLocation);
			// On failure false is returned and core stays null.
			core = null;
		}

		return hr;
	}

	@Override
	public void reset() {

		if (core != null) {
			// Destroy the core
			core.onDestroy();
			core = null;
		}

	}

	@Override
	public String getPagePath(int pageIndex) {

		// Uses the 0-based index: index 4 gives "<directory>/<id>-4.pdf".
		return String.format(Locale.US, "%s/%s-%d.pdf", getPublication()
				.getDirectory(), getId(), pageIndex);
	}

	@Override
	public Bitmap renderPage(int pageIndex, Point size) {
		Bitmap page;
		core.countPages();
		// A new cookie per call, destroyed right after drawing; it is not stored, so release
		// cannot abort this draw.
		MuPDFCore.Cookie cookie = core.new Cookie();

		PointF point = core.getPageSize(0);
		if (point == null) {
			FileLogger.logObject(this, "fail to get page size %s %d", getId(),
					pageIndex);
			return null;
		}

		// ARGB_8888 uses 4 bytes per pixel: a 1000x1400 request needs about 5.6 MB.
		page = Bitmap.createBitmap(size.x, size.y, Bitmap.Config.ARGB_8888);
		// On API levels 11 to 13 the bitmap is cleared to transparent before drawing; on other
		// levels it is drawn into as created.
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB
				&& android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			page.eraseColor(Color.TRANSPARENT);
		}
		core.drawPage(page, 0, size.x, size.y, 0, 0, size.x, size.y, cookie);
		cookie.destroy();

		return page;
	}
	
	@Override
	public Bitmap renderTile(int pageIndex, Point size, int tileX, int tileY, int tileW, int tileH) {
		cookie = core.new Cookie();
		Bitmap page;
		core.countPages();

		PointF point = core.getPageSize(0);
		if (point == null) {
			FileLogger.logObject(this, "fail to get page size %s %d", getId(),
					pageIndex);
			return null;
		}

		FileLogger.logObject(this, "Begin draw update bitmap");
		page = Bitmap.createBitmap(tileW, tileH, Bitmap.Config.ARGB_8888);
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB
				&& android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			page.eraseColor(Color.TRANSPARENT);
		}
		// The page is laid out at size.x by size.y and only the tileW by tileH region at tileX,
		// tileY is drawn: on a 2000x3000 page, tile (1000, 1500, 500, 500) is the 500x500 block
		// whose top-left corner is the page centre.
		core.drawPage(page, 0, size.x, size.y, tileX, tileY, tileW, tileH, cookie);
		cookie.destroy();
		// Clearing the field after destroy keeps release from aborting a cookie that no longer
		// exists.
		cookie = null;
		FileLogger.logObject(this, "End draw update bitmap");

		return page;
	}


	@Override
	public String getPageUrl(int pageIndex) {
		// The URL counts pages from 1, so index 0 gives "-1.pdf". getPagePath uses the 0-based
		// index.
		return String.format(Locale.US, "%s/pub/%s/%s-%d.pdf", AppConfig
				.getInstance().getServerUrl(), getPublication().getThumbId(),
				getId(), pageIndex + 1);
	}

	@Override
	public void release() {
		super.release();
		// Aborts a renderTile draw still in progress; with no tile drawing there is nothing to
		// abort.
		if (cookie != null) {
			cookie.abort();
		}
	}
	
	
}
