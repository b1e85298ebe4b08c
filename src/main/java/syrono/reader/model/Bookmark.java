/*
 * Plain holder for one saved bookmark: a title, a non-negative page index and an id that
 * BookmarkManager compares with a publication's thumb id.
 */
package syrono.reader.model;

public class Bookmark {
    private String title;
    private int pageIndex;
    private String id;

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public int getPageIndex() {
        return pageIndex;
    }

    public void setPageIndex(int pageIndex) {
        this.pageIndex = pageIndex;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }
}
