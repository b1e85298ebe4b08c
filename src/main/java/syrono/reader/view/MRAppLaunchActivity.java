package syrono.reader.view;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.testin.agent.crash.CrashHandler;

import syrono.reader.billing.BillingManager;
import syrono.reader.download.PublicationLoader;
import syrono.reader.model.AppSettings;
import syrono.reader.model.ColorScheme;
import syrono.reader.model.LocalStrings;
import syrono.reader.model.ReadStatsUploader;

/**
 * The launcher. It sets up the process-wide state every other screen reads, loads the config
 * (server, else the cache) and then opens MainActivity. MainActivity comes back here when that
 * state is missing, and with the extras "preview", "ip" and "port" to switch to a preview server.
 */
public class MRAppLaunchActivity extends Activity implements PublicationLoader.LoadListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        AppSettings.context = getApplicationContext();
        AppSettings.screenSize = new Point();
        getWindowManager().getDefaultDisplay().getSize(AppSettings.screenSize);
        if (getIntent().getBooleanExtra("preview", false)) {
            AppSettings.previewMode = true;
            AppSettings.previewHost = getIntent().getStringExtra("ip");
            AppSettings.previewPort = getIntent().getIntExtra("port", 0);
        }
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(AppSettings.context));
        if (!ImageLoader.getInstance().isInited())
            ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(AppSettings.context));
        ColorScheme.initColors();
        LocalStrings.loadStrings();
        BillingManager.getInstance().initialize(AppSettings.context);
        new PublicationLoader(this).start();
    }

    @Override
    public void onLoaded(boolean success) {
        ReadStatsUploader.getInstance().start();
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
