/*
 * Shows a message in nocontent_view made from two translated strings on separate lines.
 */
package syrono.reader.view;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.laudmagazine.LAUDMAG.R;

import syrono.reader.model.LocalStrings;

public class NoContentFragment extends Fragment 
{
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		View mainView = inflater.inflate(R.layout.nocontent_view, container, false);
		
		TextView textView = (TextView) mainView.findViewById(R.id.nocontent);
		// The strings are joined with a newline, so the second one starts on its own line.
		textView.setText(String.format("%s\n%s",
			LocalStrings.translate("NoPublishContent"), 
			LocalStrings.translate("PleaseCheckLater")));
		
		return mainView;
	}
	
}
