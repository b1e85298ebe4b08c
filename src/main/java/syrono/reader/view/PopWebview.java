package syrono.reader.view;

import android.app.Activity;
import android.content.Context;
import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * Web page view for AppActivity: loads the hosting activity's "url" extra (the app's website or an
 * ad's link) and keeps followed links inside itself.
 */
public class PopWebview extends WebView {

    public PopWebview(Context context) {
        super(context);
        setWebViewClient(new WebViewClient());
        loadUrl(((Activity) context).getIntent().getStringExtra("url"));
    }
}
