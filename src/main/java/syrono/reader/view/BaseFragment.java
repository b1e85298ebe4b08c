/*
 * Forwards messages from the shared MessageBroadcaster to onMessage, which subclasses override;
 * registration follows the fragment's view, not the fragment itself.
 */
package syrono.reader.view;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import syrono.reader.utility.MessageBroadcaster;

public class BaseFragment extends android.support.v4.app.Fragment
{

	private Handler handler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			onMessage(msg);
		}
	};
	
	protected void onMessage(Message msg) {}
	
	@Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The handler is added here and removed again in onDestroyView().
		MessageBroadcaster.getInstance().addHandler(handler);
    // A subclass that overrides onCreateView without calling super skips the registration and
    // receives no messages.
    return super.onCreateView(inflater, container, savedInstanceState);
  }
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		MessageBroadcaster.getInstance().removeHandler(handler);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		super.onPause();
		
	}

}
