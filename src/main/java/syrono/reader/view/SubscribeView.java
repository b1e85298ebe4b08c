/*
 * Builds the subscription screen in the settings list layout: a current-subscription header and
 * row, one SubscribeButton row per configured subscription, then a restore-purchase section.
 * Purchases and restores each show a progress HUD and call BillingManager, and the handler
 * dismisses the HUD when a reply message arrives. The handler is registered only while the view is
 * attached to a window. Message 1027 makes updateCurrentSubscribe show or hide the
 * current-subscription header and row together. This view is the listener for every buy button it
 * creates.
 */
package syrono.reader.view;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.laudmagazine.LAUDMAG.R;

import java.text.SimpleDateFormat;

import syrono.reader.billing.BillingManager;
import syrono.reader.model.AppConfig;
import syrono.reader.model.LocalStrings;
import syrono.reader.model.Subscription;
import syrono.reader.utility.DialogHelper;
import syrono.reader.utility.DisplayUtils;
import syrono.reader.utility.MessageBroadcaster;
import syrono.reader.utility.ProgressHud;

public class SubscribeView extends LinearLayout implements SubscribeButton.SubscribeListener, TitleProvider
{

	private View currentSubscribeGroup;
	private View currentSubscribeItemView;
	/**
	 * Replaced by a new HUD on each restore or purchase click; the handler dismisses whichever was
	 * shown last.
	 */
	private ProgressHud progressHUD;

	private Handler handler = new Handler()
	{

		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == 1009)
			{
				// Messages 1009 and 1011 only dismiss the HUD, while 1008 and 1012 also show a
				// translated message; all four expect a HUD to have been shown.
				progressHUD.dismiss();
			} else if (msg.what == 1008)
			{
				progressHUD.dismiss();
				DialogHelper.showMessage(getContext(), LocalStrings.translate("RestoreOk"));

			} else if (msg.what == 1011)
			{
				progressHUD.dismiss();
			} else if (msg.what == 1012)
			{
				progressHUD.dismiss();
				DialogHelper.showMessage(getContext(), LocalStrings.translate("ThankYouForSubscribe"));

			} else if (msg.what == 1027)
			{
				updateCurrentSubscribe();
			}
		}
	};

	public SubscribeView(Context context)
	{
		super(context);
		// With this as root, inflate returns this view, so the lookup finds the list container in
		// the inflated layout.
		listview = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.settings_view, this)
				.findViewById(R.id.listview);
		init();
	}

	private LinearLayout listview;

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();

		MessageBroadcaster.getInstance().addHandler(handler);
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		MessageBroadcaster.getInstance().removeHandler(handler);
	}

	private void updateCurrentSubscribe()
	{
		// Header and row are toggled together so the group title never shows without its row.
		if (AppConfig.getInstance().getCurrentSubscription() == null)
		{
			currentSubscribeGroup.setVisibility(View.GONE);
			currentSubscribeItemView.setVisibility(View.GONE);
		} else
		{
			currentSubscribeGroup.setVisibility(View.VISIBLE);
			currentSubscribeItemView.setVisibility(View.VISIBLE);
			((TextView) currentSubscribeItemView.findViewById(R.id.text)).setText(AppConfig.getInstance()
					.getCurrentSubscription().getPeriodName());

			// Month names follow the default locale; the date shown is AppConfig's last-updated
			// value.
			SimpleDateFormat dateFormat = new SimpleDateFormat("MMM dd,yyyy");
			String expiredDate = dateFormat.format(AppConfig.getInstance().getLastUpdated());
			((TextView) currentSubscribeItemView.findViewById(R.id.expired)).setText("Ends " + expiredDate);
		}
	}

	private void init()
	{
		setBackgroundColor(this.getContext().getResources().getColor(R.color.commonview_bg));

		// The returned header is kept so updateCurrentSubscribe can hide it.
		currentSubscribeGroup = addGroup(LocalStrings.translate("YourCurrentSubscription"));

		LayoutInflater inflater = LayoutInflater.from(getContext());
		currentSubscribeItemView = (LinearLayout) inflater.inflate(R.layout.current_subscribe_row, null);
		LinearLayout.LayoutParams llp = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.WRAP_CONTENT);
		// Only the bottom margin is set, 30 dp converted to pixels, separating this row from the
		// next section.
		llp.setMargins(0, 0, 0, DisplayUtils.dpToPixels(30, getContext()));
		listview.addView(currentSubscribeItemView, llp);

		// Runs only after both views exist, since it dereferences both fields.
		updateCurrentSubscribe();

		if (AppConfig.getInstance().hasSubscriptions())
		{

			addGroup(LocalStrings.translate("SubscriptionTitle"));

			for (int i = 0; i < AppConfig.getInstance().getSubscriptions().size(); i++)
			{
				// Each list element is cast to Subscription; any other element type throws
				// ClassCastException here.
				addSubscribeItemRow((Subscription) AppConfig.getInstance().getSubscriptions().get(i));
			}
		}

		addSpace();
		addGroup(LocalStrings.translate("RestorePurchase"));

		LinearLayout restoreButton = (LinearLayout) inflater.inflate(R.layout.restore_button, null);
		listview.addView(restoreButton, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		TextView restoreButtonTitle = (TextView) restoreButton.findViewById(R.id.text);
		restoreButtonTitle.setText(LocalStrings.translate("RestoreButton"));
		setOnRestoreClick(restoreButton);

		this.requestLayout();
	}

	private LinearLayout addGroup(String groupTitle)
	{
		LinearLayout group = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.settings_group, null);
		listview.addView(group, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		TextView title = (TextView) group.findViewById(R.id.title);
		title.setText(groupTitle.toUpperCase());
		return group;
	}

	private void addSpace()
	{
		LinearLayout space = new LinearLayout(getContext());
		int h = (int) this.getContext().getResources().getDimension(R.dimen.settings_group_space);
		listview.addView(space, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, h));
	}

	private LinearLayout addButtonRow(String title)
	{
		LinearLayout buttonRow = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.settings_button_row,
				null);
		listview.addView(buttonRow, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		TextView titleView = (TextView) buttonRow.findViewById(R.id.title);
		titleView.setText(title);
		View line = buttonRow.findViewById(R.id.line);
		line.setVisibility(View.INVISIBLE);
		return buttonRow;
	}

	private LinearLayout addSubscribeItemRow(Subscription item)
	{

		LinearLayout buttonRow = (LinearLayout) LayoutInflater.from(getContext()).inflate(R.layout.subscribe_row, null);
		listview.addView(buttonRow, new ViewGroup.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		TextView titleView = (TextView) buttonRow.findViewById(R.id.text);
		titleView.setText(item.getDescription());

		// setSubscribeItem resets the button to its price state and text.
		SubscribeButton buybutton = (SubscribeButton) buttonRow.findViewById(R.id.buybutton);
		buybutton.setSubscribeItem(item);
		buybutton.setLister(SubscribeView.this);
		return buttonRow;
	}

	private void setOnRestoreClick(View view)
	{
		view.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				progressHUD = ProgressHud.show(getContext(), "");
				// The HUD stays up until a reply message reaches the handler.
				BillingManager.getInstance().queryInventory();
			}
		});
	}

	@Override
	public String getTitle()
	{
		return "Subscription";
	}

	@Override
	public void onSubscirbeClick(SubscribeButton button)
	{
		progressHUD = ProgressHud.show(getContext(), "");
		// The view's context is cast to Activity, so this view must be created with an Activity
		// context.
		BillingManager.getInstance().subscribe(button.getSubscribeItem(), (Activity) getContext());
	}
}
