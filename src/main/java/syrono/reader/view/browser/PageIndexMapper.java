package syrono.reader.view.browser;

import android.graphics.Point;

import syrono.reader.model.AppSettings;
import syrono.reader.model.Publication;
import syrono.reader.utility.DisplayUtils;

public class PageIndexMapper
{
    public int currentPage = 0;
    public boolean showSpread = false;
    public boolean rightToLeft = false;
    public Publication publication;

    /**
     * Spread 0 is the cover page alone, and spread n covers pages 2n-1 and 2n. With firstOfPair the first
     * page is returned, otherwise the second, and both clamp to the last page. With 10 pages,
     * spread 5 gives 9 either way, because 10 clamps to 9.
     */
    public int spreadStartPage(int index, boolean firstOfPair)
    {
        int result = 0;
        if (index == 0)
        {
            result = 0;
        }
        else if (firstOfPair)
        {
            result = index * 2 - 1;
            if (result >= publication.getPageCount())
            {
                result = publication.getPageCount() - 1;
            }
        }
        else
        {
            result = index * 2;
            if (result >= publication.getPageCount())
            {
                result = publication.getPageCount() - 1;
            }
        }
        return result;
    }

    /**
     * Inverse of spreadStartPage: page 0 maps to spread 0, pages 1 and 2 to spread 1, and pages 3
     * and 4 to spread 2.
     */
    public int spreadForPage(int page)
    {
        if (page == 0)
        {
            return 0;
        }
        else
        {
            int result = page / 2;
            if (page % 2 != 0)
            {
                result++;
            }
            return result;
        }
    }

    public static Point scaleToScreen(Point size)
    {
        return DisplayUtils.fitInside(size, new Point(AppSettings.screenSize.x * 1, AppSettings.screenSize.y * 1));
    }
}
