/*
 * Downloads, one at a time on a background thread, every page of a publication that is not yet
 * stored. For each missing page it asks PageRenderer for a download-only render and polls until
 * messageHandler sees a reply matching requestId through MessageBroadcaster. It then loads the
 * page image URL through ImageLoader and polls again. requestId, pageReady, response and cancelled
 * are the state shared between the worker and those callbacks. Progress, failure and completion
 * reach the listener through handler posts, so they run on the thread that created the downloader.
 */
package syrono.reader.download;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;

import syrono.reader.model.AppSettings;
import syrono.reader.model.PageEntry;
import syrono.reader.model.PageRenderer;
import syrono.reader.model.Publication;
import syrono.reader.utility.FileLogger;
import syrono.reader.utility.MessageBroadcaster;
import syrono.reader.view.browser.PageIndexMapper;

public class PageDownloader {
    public interface DownloadListener {
        public void onFailed(PageDownloader downloader);
        public void onPageDone(PageDownloader downloader, int step);
        public void onFinished(PageDownloader downloader);
    }
    private DownloadListener listener;
    private DownloadThread loader;
    /**
     * These volatile fields are written by callbacks on other threads and polled by DownloadThread
     * every 200 ms.
     */
    private volatile int requestId;
    private volatile boolean pageReady;
    private volatile PageRenderer.PageResult response;
    private volatile boolean cancelled = false;
    private Publication publication;
    /**
     * Bound to the creating thread's Looper; all listener calls are posted through it.
     */
    private Handler handler = new Handler();
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // 1002 carries the rendered page, 1001 reports a failed request
            if ( msg.what == 1002 ) {
                // Replies whose arg1 does not match the current request are ignored, so stale
                // results for earlier pages are not taken.
                if ( msg.arg1 == requestId ) {
                    response = (PageRenderer.PageResult)msg.obj;
                    pageReady = true;
                }
            }
            else if ( msg.what == 1001 ) {
                if ( msg.arg1 == requestId ) {
                    // A null response with pageReady set is how the worker learns that the render
                    // request failed.
                    response = null;
                    pageReady = true;
                }
            }
        }
    };
    public PageDownloader(Publication publication, DownloadListener listener) {
        this.publication = publication;
        this.listener = listener;
    }

    /**
     * loader is cleared only by cancel, never when the thread ends by itself, so after a finish or
     * failure a further start does nothing.
     */
    public void start() {
        if ( loader == null ) {
            MessageBroadcaster.getInstance().addHandler(messageHandler);
            cancelled = false;
            loader = new DownloadThread();
            loader.start();
        }
    }
    /**
     * The worker sees the flag at its next 200 ms poll and returns without calling the listener.
     */
    public void cancel() {
        cancelled = true;
        loader = null;
        MessageBroadcaster.getInstance().removeHandler(messageHandler);
    }
    /**
     * Detaches from the broadcaster before reporting, so no further render replies are handled
     * after a failure.
     */
    private void notifyFailed() {
        MessageBroadcaster.getInstance().removeHandler(messageHandler);
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFailed(PageDownloader.this);
            }
        });
    }

    /**
     * step is the page index just completed, counting from zero.
     */
    private void notifyPageDone(final int step) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPageDone(PageDownloader.this, step);
            }
        });
    }

    private void notifyFinished() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onFinished(PageDownloader.this);
            }
        });
    }

    private class DownloadThread extends Thread {
        @Override
        public void run() {
            super.run();
            if ( Looper.myLooper()==null )
                Looper.prepare();
            FileLogger.logObject(this, "start download " + publication.getTitle() );
            // Tries the already-loaded index, then local storage, then the server, and fails only
            // if all three are unavailable.
            if ( !publication.isIndexLoaded() && !publication.loadFromLocal() && !publication.loadFromServer() ) {
                FileLogger.logObject(this, "fail to init publication");
                notifyFailed();
                return;
            }
            try {
                for (int i = 0; i < publication.getPageCount(); i++) {
                    PageEntry page = publication.getPage(i);
                    // Pages whose file is already stored are skipped and produce no onPageDone.
                    if ( page.getDocument().hasPageFile( page.getSourcePageIndex() ) )
                        continue;
                    FileLogger.logObject(this, "download page " + page.getPageIndex() );
                    Point size = PageIndexMapper.scaleToScreen( page.getSize() );
                    PageRenderer.PageTask task = PageRenderer.newTask( page.getDocument(), page.getSourcePageIndex(), PageRenderer.RenderMode.Normal, PageRenderer.RenderQuality.Low, size );
                    task.setDownloadOnly(true);
                    // Reset before the request so a true left over from the previous page is not
                    // mistaken for this page's reply.
                    pageReady = false;
                    requestId = PageRenderer.getInstance().requestPage(task);
                    while (!pageReady) {
                        Thread.sleep(200);
                        if (cancelled ) {
                            break;
                        }
                    }
                    if ( cancelled == true ) {
                        FileLogger.logObject(this, "download cancel ");
                        return;
                    }
                    if (response == null) {
                        FileLogger.logObject(this, "fail to download page ");
                        notifyFailed();
                        return;
                    }
                    // Reuses pageReady for the image stage; response still holds the rendered
                    // page, so it stays non-null unless the failure callback clears it.
                    pageReady = false;
                    String url = publication.getPageImageUrl( i );
                    ImageLoader.getInstance().loadImage(url, AppSettings.createDefaultImageOptions(), new com.nostra13.universalimageloader.core.listener.ImageLoadingListener() {
                        @Override
                        public void onLoadingStarted(String s, View view) {
                        }

                        @Override
                        public void onLoadingFailed(String s, View view, com.nostra13.universalimageloader.core.assist.FailReason failReason) {
                            FileLogger.logObject(this, "fail to download thumb ");
                            notifyFailed();
                            // The failure is already reported above, so the worker only needs the
                            // null response to return without reporting twice.
                            response = null;
                            pageReady = true;
                        }

                        @Override
                        public void onLoadingComplete(String s, View view, Bitmap bitmap) {
                            pageReady = true;
                        }

                        @Override
                        public void onLoadingCancelled(String s, View view) {
                            // A cancelled image load leaves response set, so the page still counts
                            // as done.
                            pageReady = true;
                        }
                    });
                    while (!pageReady) {
                        Thread.sleep(200);
                        if (cancelled) {
                            break;
                        }
                    }
                    // Returns quietly on cancel, and on an image failure that was already
                    // reported.
                    if ( response == null || cancelled )
                        return;
                    notifyPageDone(i);
                }
                // Detaches from the broadcaster only after every page is handled, then reports
                // completion.
                MessageBroadcaster.getInstance().removeHandler(messageHandler);
                notifyFinished();
            }
            catch(Exception e) {
                e.printStackTrace();
                // Any exception, including an interrupt during sleep, is reported as a failure;
                // notifyFailed also detaches the handler.
                notifyFailed();
            }
        }
    }
}
