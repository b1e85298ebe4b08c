/*
 * Loads a publication in an AsyncTask, trying the local copy before the server, then calls the
 * listener on the thread that created the initializer. onReady is called whatever the outcome of
 * both loads, so the listener must check the publication's state itself.
 */
package syrono.reader.download;

import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;

import syrono.reader.model.Publication;

public class PublicationInitializer {
    public interface InitListener {
        public void onReady( Publication publication );
    }
    private InitTask task;
    private InitListener listener;
    private Handler handler = new Handler();
    private Publication publication;
    public PublicationInitializer(Publication publication, InitListener listener) {
        this.publication = publication;
        this.listener = listener;
    }

    public void start() {
        task = new InitTask();
        // Each call makes a new task, so calling start twice runs two loads and two onReady
        // callbacks.
        task.execute((Void)null, (Void)null);
    }

    private class InitTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {
            if ( Looper.myLooper() == null )
                Looper.prepare();
            // The server is tried only when the local load returns false; its own result is not
            // checked.
            if ( !publication.loadFromLocal() )
                publication.loadFromServer();
            notifyReady();
            return null;
        }
    }
    private void notifyReady() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                listener.onReady( publication );
            }
        });
    }
}
