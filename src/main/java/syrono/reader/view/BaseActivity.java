/*
 * Registers a Handler with the shared MessageBroadcaster from onCreate to onDestroy and forwards
 * each message to onMessage, which subclasses override; it also colors the support action bar with
 * the scheme's toolbar color.
 */
package syrono.reader.view;

import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import syrono.reader.model.ColorScheme;
import syrono.reader.utility.MessageBroadcaster;

/**
 * This class intended to configure the activity itself.
 */
public class BaseActivity extends android.support.v7.app.AppCompatActivity {
  private Handler handler = new Handler() {
	    @Override
	    public void handleMessage(Message msg) {
	      super.handleMessage(msg);
	      onMessage(msg);
	    }
 };
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    MessageBroadcaster.getInstance().addHandler(handler);
    // setDisplayOptions(int) replaces all display option flags at once with this bitmask instead
    // of toggling single flags.
    this.getSupportActionBar().setDisplayOptions(22);
    this.getSupportActionBar().setBackgroundDrawable(new ColorDrawable(ColorScheme.toolbarColor));
  }
  
  @Override
  protected void onDestroy() {
    super.onDestroy();
    MessageBroadcaster.getInstance().removeHandler(handler);
  }
  
  protected void onMessage(Message msg) {
	// override
  }
  
}
