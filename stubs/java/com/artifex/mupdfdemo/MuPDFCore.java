// Stand-in for MuPDF's native com.artifex.mupdfdemo.MuPDFCore (not rebuilt here): opens the PDF and hands
// page rendering on to Apache PDFBox 3.
package com.artifex.mupdfdemo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PointF;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.rendering.PDFRenderer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;

public class MuPDFCore {

	public class Cookie {
		volatile boolean aborted;

		public void abort() {
			aborted = true;
		}

		public void destroy() {
			// nothing native to free
		}
	}

	private final PDDocument doc;
	private final PDFRenderer renderer;

	public MuPDFCore(Context context, String path) throws Exception {
		doc = Loader.loadPDF(new File(path));
		renderer = new PDFRenderer(doc);
	}

	public int countPages() {
		return doc.getNumberOfPages();
	}

	/** Page size in PDF points, as displayed (rotation applied). */
	public PointF getPageSize(int page) {
		PDPage p = doc.getPage(page);
		float w = p.getCropBox().getWidth(), h = p.getCropBox().getHeight();
		return p.getRotation() % 180 == 0 ? new PointF(w, h) : new PointF(h, w);
	}

	/** Draws the patch (patchX, patchY, patchW x patchH) of the page scaled to pageW x pageH into bm. */
	public synchronized void drawPage(Bitmap bm, int page, int pageW, int pageH, int patchX, int patchY,
			int patchW, int patchH, Cookie cookie) {
		// The cookie is read only here, before drawing starts, so an abort() during rendering does
		// not stop it; MuPDF's renderer checks its cookie while it draws and stops partway.
		if (cookie != null && cookie.aborted) {
			return;
		}
		PointF size = getPageSize(page);
		int w = Math.min(patchW, bm.getWidth()), h = Math.min(patchH, bm.getHeight());
		BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try {
			g.setBackground(Color.WHITE);
			g.clearRect(0, 0, w, h);
			g.translate(-patchX, -patchY);
			renderer.renderPageToGraphics(page, g, pageW / size.x, pageH / size.y);
		} catch (Exception e) {
			return;
		} finally {
			g.dispose();
		}
		int[] pixels = image.getRGB(0, 0, w, h, null, 0, w);
		bm.setPixels(pixels, 0, w, 0, 0, w, h);
	}

	public void onDestroy() {
		try {
			doc.close();
		} catch (Exception e) {
			// already closed
		}
	}
}
