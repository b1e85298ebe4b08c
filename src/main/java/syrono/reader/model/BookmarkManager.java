/*
 * Keeps the bookmark list in memory and mirrors it to a JSON array file in the app data directory.
 * The constructor reads the file once. Every add or removal then rewrites the whole file, so what
 * is on disk follows the last change. A bookmark belongs to a publication when its id equals the
 * publication's thumb id, and to a page when its page index also matches. Load and save failures
 * are logged and swallowed, and the in-memory list stays as it was.
 */
package syrono.reader.model;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

import syrono.reader.utility.FileLogger;

public class BookmarkManager {
    /**
     * Created on the first getInstance call. The constructor is public too, so any other instance
     * loads its own separate copy of the file.
     */
    private static BookmarkManager instance;

    private ArrayList<Bookmark> bookmarks;

    public BookmarkManager() {
        bookmarks = new ArrayList<Bookmark>();

        // A missing or unreadable file ends in load's catch block, which leaves the list empty.
        load();
    }

    public static BookmarkManager getInstance() {
        if (instance == null) {
            instance = new BookmarkManager();
        }

        return instance;
    }

    public void addBookmark(Bookmark bookmark) {
        bookmarks.add(bookmark);
        // No duplicate check is made. The same id and page can be stored twice, and a later
        // removal drops only the first match.
        save();
    }

    public void removeBookmark(Publication pub, int pageIndex) {
        // The break is required: removing inside a for-each and then continuing would throw
        // ConcurrentModificationException on the next step.
        for (Bookmark b : bookmarks) {
            if (b.getId().equals(pub.getThumbId()) && b.getPageIndex() == pageIndex) {
                bookmarks.remove(b);
                break;
            }
        }

        // The file is rewritten even when nothing matched.
        save();
    }

    public void deleteBookmark(Bookmark selected) {
        for (Bookmark b : bookmarks) {
            // Matches by id and page index rather than by identity, so a copy of a stored bookmark
            // also works.
            if (b.getId().equals(selected.getId()) && b.getPageIndex() == selected.getPageIndex()) {
                bookmarks.remove(b);
                break;
            }
        }

        save();
    }

    public ArrayList<Bookmark> getBookmarks() {
        // Returns the live list. Changes made through it are written to disk only by the next add
        // or removal.
        return bookmarks;
    }

    public ArrayList<Bookmark> findBookmarks(Publication pub) {
        ArrayList<Bookmark> list = new ArrayList<Bookmark>();

        for (Bookmark b : bookmarks) {
            if (b.getId().equals(pub.getThumbId())) {
                list.add(b);
            }
        }

        return list;
    }

    public boolean hasBookmark(Publication pub, int pageIndex) {
        boolean exist = false;

        for (Bookmark b : bookmarks) {
            if (b.getId().equals(pub.getThumbId()) && b.getPageIndex() == pageIndex) {
                exist = true;
                break;
            }
        }

        return exist;
    }

    private String getFilePath() {
        // The path is rebuilt on every call, so it follows the current app data directory.
        File file = new File(AppSettings.getAppDataDir() + "/bookmakrs.dat");

        return file.getPath();
    }

    private void load() {
        try {
            FileInputStream input = new FileInputStream(getFilePath());
            BufferedReader reader = new BufferedReader(new InputStreamReader(input));

            String line = null;
            StringBuilder contentBuilder = new StringBuilder();

            // readLine drops line endings. A newline is appended back, which the JSON parser
            // treats as whitespace.
            while ((line = reader.readLine()) != null) {
                contentBuilder.append(line + "\n");
            }
            reader.close();

            String content = contentBuilder.toString();

            // The content must be a top-level JSON array. Otherwise the parser throws, and the
            // catch leaves the list empty.
            JSONArray jsonArray = new JSONArray(content);

            for (int i=0; i<jsonArray.length(); i++) {
                JSONObject jsonItem = jsonArray.getJSONObject(i);

                Bookmark b = new Bookmark();

                // An entry missing its title, id or page index is logged and skipped, and the
                // remaining entries still load.
                String title = jsonItem.optString("title", null);
                if (title == null) {
                    FileLogger.logObject(this, "fail to parse title");
                    continue;
                } else {
                    b.setTitle(title);
                }

                String id = jsonItem.optString("id", null);
                if (id == null) {
                    FileLogger.logObject(this, "fail to parse id");
                    continue;
                } else {
                    b.setId(id);
                }

                // -1 marks a missing or non-numeric value. For example, {"id":"a","title":"t"}
                // gives -1 and is skipped, and a stored negative index is rejected the same way.
                int pageIndex = jsonItem.optInt("pageIndex", -1);
                if (pageIndex < 0) {
                    FileLogger.logObject(this, "fail to parse pageIndex");
                    continue;
                } else {
                    b.setPageIndex(pageIndex);
                }

                bookmarks.add(b);
            }
        } catch (Exception e) {
            e.printStackTrace();

            FileLogger.logObject(this, "fail to load bookmark");
        }
    }

    private void save() {
        try {
            JSONArray jsonArray = new JSONArray();

            // Key order does not matter, because load reads each field by name.
            for(Bookmark b : bookmarks) {
                JSONObject jsonItem = new JSONObject();
                jsonItem.put("id", b.getId());
                jsonItem.put("pageIndex", b.getPageIndex());
                jsonItem.put("title", b.getTitle());

                jsonArray.put(jsonItem);
            }

            OutputStream out = new FileOutputStream(getFilePath());
            try {
                // Uses the platform default charset, which matches the InputStreamReader used by
                // load on the same device.
                out.write(jsonArray.toString().getBytes());
            } finally {
                out.close();
            }
        } catch (Exception e) {
            e.printStackTrace();

            FileLogger.logObject(this, "fail to save bookmark");
        }
    }
}
