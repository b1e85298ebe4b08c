/*
 * Builds a settings screen by inflating a layout with a list container and appending rows to it in
 * order: a group header, then three switches whose initial states come from AppSettings. Each
 * switch has its own click listener that writes the new checked state back to AppSettings. The
 * coverflow switch also broadcasts message 1021 with no payload so registered handlers can react.
 * Every row builder inflates its layout without a parent and appends it to listview at full width
 * and content height. Only the single-argument constructor builds content.
 */
package syrono.reader.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import com.laudmagazine.LAUDMAG.R;

import syrono.reader.model.AppConfig;
import syrono.reader.model.AppSettings;
import syrono.reader.model.LocalStrings;
import syrono.reader.model.PageRenderer;
import syrono.reader.utility.MessageBroadcaster;

public class SettingsView extends LinearLayout implements TitleProvider
{


	/**
	 * Container for every row; assigned only by the single-argument constructor, and each builder
	 * method needs it set.
	 */
	private LinearLayout listview;

	private LinearLayout coverFlowEnableView;

	public SettingsView(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}

	public SettingsView(Context context)
	{
		super(context);
    	// With this as root, inflate returns this view itself, so the lookup searches the inflated
    	// content for the list container.
    	listview=(LinearLayout)LayoutInflater.from(getContext()).inflate(R.layout.settings_view,this).findViewById(R.id.listview);

        init();
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		
	}

	private Switch.OnClickListener createCoverFlowClickListener()
	{
		return new Switch.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Switch switchview = (Switch) v;
				// The switch has already toggled when its click listener runs, so isChecked
				// reports the new state to store.
				AppSettings.getInstance().setCoverflowMode(switchview.isChecked());
				MessageBroadcaster.getInstance().sendWithObject(1021, null);
			}
		};
	}
	
	private Switch.OnClickListener createRestoreLastViewClickListener()
	{
		return new Switch.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Switch switchview = (Switch) v;
				AppSettings.getInstance().setRestoreLastView(switchview.isChecked());
			}
		};
	}
	
	private Switch.OnClickListener createRememberCurrentPageClickListener()
	{
		return new Switch.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Switch switchview = (Switch) v;
				AppSettings.getInstance().setRememberCurrentPage(switchview.isChecked());
			}
		};
	}

	private void init()
	{
		setBackgroundColor(this.getContext().getResources().getColor(R.color.commonview_bg));

		addGroup(LocalStrings.translate("Generally"));

		coverFlowEnableView = addSwitchRow(LocalStrings.translate("EnableCoverflowView"), AppSettings.getInstance().isCoverflowMode(), createCoverFlowClickListener());

		addSwitchRowWithComment(LocalStrings.translate("RestoreLastView"),
				LocalStrings.translate("RestoreLastViewComment"), AppSettings.getInstance().isRestoreLastView(),
				createRestoreLastViewClickListener());
		
		addSwitchRowWithComment(LocalStrings.translate("RememberCurrentPage"),
				LocalStrings.translate("RememberCurrentPageComment"), AppSettings.getInstance().isRememberCurrentPage(),
				createRememberCurrentPageClickListener());

		 
		 this.requestLayout();
	}

	/**
	 * Clears all four margins of the row's divider; its params are cast to
	 * LinearLayout.LayoutParams, so the divider must sit in a LinearLayout, and requestLayout
	 * applies the change.
	 */
	private void setEndItem(LinearLayout item)
	{
		View line = item.findViewById(R.id.line);
		LinearLayout.LayoutParams llp = (LinearLayout.LayoutParams) line.getLayoutParams();
		llp.setMargins(0, 0, 0, 0);
		line.requestLayout();
	}

	private LinearLayout addButtonRow(String title)
	{
		LinearLayout buttonRow = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.settings_button_row,
				null);
		listview.addView(buttonRow, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		TextView titleView = (TextView) buttonRow.findViewById(R.id.title);
		titleView.setText(title);
		return buttonRow;
	}

	private LinearLayout addSwitchRow(String title, boolean checked, Switch.OnClickListener clickListener)
	{
		// Inflated without a parent, so the layout params passed to addView below decide the row's
		// size.
		LinearLayout switchRow = (LinearLayout) LayoutInflater.from(getContext())
				.inflate(R.layout.settings_switch_row, null);
		listview.addView(switchRow, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		TextView titleView = (TextView) switchRow.findViewById(R.id.title);
		titleView.setText(title);
		Switch switchButton = (Switch) switchRow.findViewById(R.id.switchbutton);
		switchButton.setChecked(checked);
		switchButton.setOnClickListener(clickListener);

		return switchRow;
	}

	/**
	 * Same steps as addSwitchRow, using the layout that adds a comment text under the title.
	 */
	private LinearLayout addSwitchRowWithComment(String title, String comment, boolean checked,
			Switch.OnClickListener clickListener)
	{
		LinearLayout switchRow = (LinearLayout) LayoutInflater.from(getContext())
				.inflate(R.layout.settings_switch_row_withcomment, null);
		listview.addView(switchRow, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		TextView titleView = (TextView) switchRow.findViewById(R.id.title);
		titleView.setText(title);
		Switch switchButton = (Switch) switchRow.findViewById(R.id.switchbutton);
		switchButton.setChecked(checked);
		switchButton.setOnClickListener(clickListener);
		TextView commentview = (TextView) switchRow.findViewById(R.id.comment);
		commentview.setText(comment);
		return switchRow;
	}

	private LinearLayout addGroup(String groupTitle)
	{
		LinearLayout group = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.settings_group, null);
		listview.addView(group, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		TextView title = (TextView) group.findViewById(R.id.title);
		// Group titles are upper-cased with the default locale's rules.
		title.setText(groupTitle.toUpperCase());
		return group;
	}

	private void addSpace()
	{
		LinearLayout space = new LinearLayout(getContext());
		// getDimension returns pixels as a float; the cast truncates toward zero.
		int h = (int) this.getContext().getResources().getDimension(R.dimen.settings_group_space);
		listview.addView(space, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, h));
	}

	private void setOnClearCache(LinearLayout clearCacheRow)
	{
		// Each click clears cached pages for every publication from index 0 to size minus 1,
		// re-reading the list size on each pass.
		clearCacheRow.setOnClickListener(new OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				for (int i = 0; i < AppConfig.getInstance().getPublications().size(); i++)
				{
					PageRenderer.getInstance().clearCachedPages(AppConfig.getInstance().getPublication(i));
				}
			}
		});
	}

	@Override
	public String getTitle()
	{
		return LocalStrings.translate("Settings");
	}
}
