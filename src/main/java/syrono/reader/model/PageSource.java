/*
 * Serves as the base for a publication's page source. It holds an ID read from an XML element and
 * a reference back to its publication. The page methods here return false, empty strings or null,
 * or do nothing, so a source that does not override them offers no pages. hasPageFile is the only
 * page method with logic, and it builds on getPagePath.
 */
package syrono.reader.model;

import android.graphics.Bitmap;
import android.graphics.Point;

import java.io.File;

import org.xmlpull.v1.XmlPullParser;

import syrono.reader.utility.FileLogger;

public class PageSource {

    private String id;
    private Publication publication;

    public Publication getPublication() {
        return publication;
    }

    public void setPublication(Publication publication) {
        this.publication = publication;
    }

    public String getId() {
        return id;
    }

    /**
     * The parser must be positioned on a start tag. The "ID" attribute is looked up with no
     * namespace. When it is missing, false is returned and any earlier id is kept.
     */
    public boolean parseId(XmlPullParser parser) {
        boolean success = true;

        String id = parser.getAttributeValue(null, "ID");
        if (id == null) {
            success = false;

            FileLogger.logObject(this, "fail to get id");
        } else {
            this.id = id;
        }

        return success;
    }

    public boolean open(String magPath) {
        return false;
    }

    public void reset() {
    }

    public String getPagePath(int pageIndex) {
        return "";
    }

    public Bitmap renderPage(int pageIndex, Point size) {
        return null;
    }

    public Bitmap renderTile(int pageIndex, Point size, int tileX, int tileY, int tileW, int tileH) {
        return null;
    }

    public boolean hasPageFile(int pageIndex) {
        // Its result follows whatever path getPagePath returns for that index.
        return new File(getPagePath(pageIndex)).exists();
    }

    public String getPageUrl(int pageIndex) {
        return "";
    }

    public void release() {
    }
}
