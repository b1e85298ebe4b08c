/*
 * A page source backed by one JPEG decoded into memory, which renderPage scales to the requested
 * size.
 */
package syrono.reader.model;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;

import java.util.Locale;

public class ImagePage extends PageSource {

	private Bitmap bitmap;

	@Override
	public boolean open(String docLocation) {
		// decodeFile yields null when the file can't be decoded; open returns true either way, and
		// renderPage then returns null.
		bitmap = BitmapFactory.decodeFile(docLocation);
		return true;
	}

	@Override
	public void reset() {

	}

	@Override
	public String getPagePath(int pageIndex) {
		return String.format(Locale.US, "%s/%s.jpg", getPublication()
				.getDirectory(), getId(), pageIndex);
	}

	@Override
	public Bitmap renderPage(int pageIndex, Point size) {
		if (bitmap == null) {
			return null;
		}

		// pageIndex is not used; filter=false scales by nearest-neighbour sampling.
		return Bitmap.createScaledBitmap(bitmap, size.x, size.y, false);
	}

	@Override
	public String getPageUrl(int pageIndex) {
		return String.format(Locale.US, "%s/pub/%s/%s.jpg", AppConfig
				.getInstance().getServerUrl(), getPublication().getThumbId(),
				getId());
	}

}
