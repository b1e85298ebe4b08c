/*
 * Builds a custom action bar row by inflating a layout into this view, with a title and a Back
 * button whose icon and text use the scheme's common text color. The title starts as the
 * configured app name until setTitle replaces it, and Back clicks go to whichever BackListener was
 * last set.
 */
package syrono.reader.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.laudmagazine.LAUDMAG.R;

import syrono.reader.model.AppConfig;
import syrono.reader.model.ColorScheme;
import syrono.reader.model.LocalStrings;
import syrono.reader.utility.DrawableUtil;

public class ActionBarView extends LinearLayout
{
	public interface BackListener
	{
		void onBackClick();
	}

	private TextView titleView;

	private BackListener listener;

	public ActionBarView(Context context)
	{
		super(context);
		initViews();
	}

	public void setListener(BackListener listener)
	{
		this.listener = listener;
	}
	
	public void setTitle(String title)
	{
		titleView.setText(title);
	}

	private void initViews()
	{
		// Passing this as the parent attaches the inflated children to this view, so the
		// findViewById calls below search them.
		LayoutInflater.from(getContext()).inflate(R.layout.appview_actionbar, this);

		titleView = (TextView) this.findViewById(R.id.title);
		titleView.setText(AppConfig.getInstance().getAppName());
		titleView.setTextColor(ColorScheme.commonText);

		Button back = (Button) this.findViewById(R.id.back);

		back.setCompoundDrawables(
				DrawableUtil.getTintedDrawable(this.getContext(), R.drawable.back, ColorScheme.commonText),
				null, null, null);
		back.setTextColor(ColorScheme.commonText);

		back.setText(LocalStrings.translate("Back"));
		back.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The listener field is read at click time, so setListener may be called after
				// construction.
				listener.onBackClick();
			}
		});
	}
}
