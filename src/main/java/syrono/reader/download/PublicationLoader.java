/*
 * Prepares the app configuration in an AsyncTask. It uses the AppConfig that is already loaded, or
 * refreshes it, or falls back to the cached copy, and reports false only when all three fail. It
 * then updates billing products and downloads each ad banner image, dropping the image loader's
 * disk-cached copy of every banner that downloaded. The result is posted to the creating thread,
 * where subscriptions are queried before the listener is told.
 */
package syrono.reader.download;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import com.nostra13.universalimageloader.core.ImageLoader;

import syrono.reader.billing.BillingManager;
import syrono.reader.model.AdBanner;
import syrono.reader.model.AppConfig;

public class PublicationLoader {
    public interface LoadListener {
        public void onLoaded( boolean success );
    }
    private LoadTask task;
    private LoadListener listener;
    private Handler handler = new Handler();

    public PublicationLoader(LoadListener listener) {
        this.listener = listener;
    }

    public void start() {
        task = new LoadTask();
        task.execute( (Void)null, (Void)null );
    }

    private class LoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if ( Looper.myLooper() == null )
                Looper.prepare();
            AppConfig config = AppConfig.getInstance();
            // Short-circuit order: an already loaded config skips refresh, and the cache is tried
            // only when refresh fails.
            if ( !config.isLoaded() && !config.refresh() && !config.loadCached() ) {
                notifyResult( false );
                return null;
            }
            BillingManager.getInstance().updateProducts();
            for(int i=0; i<config.getAdBanners().size(); i++) {
                AdBanner item = config.getAdBanners().get(i);
                // Only whether the download returned bytes matters here; a null result leaves that
                // banner's cached image in place.
                byte[] body = HttpFetcher.fetchBytes(item.getImagePath());
                if ( body == null ) {
                    continue;
                }
                ImageLoader.getInstance().getDiskCache().remove( item.getImagePath() );
            }
            notifyResult( true );
            return null;
        }
    }
    private void notifyResult(final boolean success) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Runs on the handler's thread for both outcomes, always before the listener is
                // called.
                BillingManager.getInstance().querySubscriptions();
                listener.onLoaded(success);
            }
        });
    }
}
