/*
 * Purchase button for one Subscription that runs a small state machine: it shows the price, a
 * first click switches it to Buy, and a second click sets a waiting state and hands the button to
 * the SubscribeListener. While attached to a window it listens on MessageBroadcaster and refreshes
 * its text when message 1013 carries a subscription with the same IAP item. updateText is the one
 * place that maps state and item to visible text.
 */
package syrono.reader.view;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import syrono.reader.model.LocalStrings;
import syrono.reader.model.Subscription;
import syrono.reader.utility.CommonButton;
import syrono.reader.utility.MessageBroadcaster;

public class SubscribeButton extends CommonButton
{
	private enum ButtonState
	{
		/**
		 * The reset task posted on the first click is not cancelled by later clicks, so three
		 * seconds after that click the state returns to ShowPrice, whichever state is current.
		 */
		ShowPrice, Buy, Waitting
	}

	public interface SubscribeListener
	{
		void onSubscirbeClick(SubscribeButton button);
	}

	private Subscription subscribeItem;

	private ButtonState state = ButtonState.ShowPrice;

	private SubscribeListener lister;

	private Handler resetHandler = new Handler();

	private Runnable resetTask = new Runnable()
	{
		@Override
		public void run()
		{
			resetState();
		}
	};

	private Handler messageHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);
			if (msg.what == 1013)
			{
				Subscription subscription = (Subscription) msg.obj;
				// Matching uses equals on the IAP item, so another Subscription object for the
				// same item also refreshes this button; subscribeItem must already be set.
				if (subscription.getIapItem().equals(subscribeItem.getIapItem()))
				{
					updateText();
				}
			}

		}
	};

	public SubscribeButton(Context context, AttributeSet attrs, int defStyle, int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		setup();
	}

	public SubscribeButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		setup();
	}

	public SubscribeButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup();
	}

	public SubscribeButton(Context context)
	{
		super(context);
		setup();
	}

	public Subscription getSubscribeItem()
	{
		return subscribeItem;
	}

	public void setSubscribeItem(Subscription subscribeItem)
	{
		this.subscribeItem = subscribeItem;
		// A null item only clears the field; state and text stay as they were.
		if (this.subscribeItem != null)
		{
			this.state = ButtonState.ShowPrice;
			this.updateText();
		}
	}

	@Override
	protected void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		// Registration mirrors window attachment, so a detached button receives no broadcasts.
		MessageBroadcaster.getInstance().removeHandler(messageHandler);
	}

	@Override
	protected void onAttachedToWindow()
	{
		super.onAttachedToWindow();
		MessageBroadcaster.getInstance().addHandler(messageHandler);
	}

	public SubscribeListener getLister()
	{
		return lister;
	}

	public void setLister(SubscribeListener lister)
	{
		this.lister = lister;
	}

	private void setup()
	{
		this.setNoTheme(true);
		this.applyStyle();
		this.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View u)
			{
				// First click shows "Buy" for a few seconds, a second click starts the purchase
				if (state == ButtonState.ShowPrice)
				{
					state = ButtonState.Buy;
					updateText();
					resetHandler.postDelayed(resetTask, 3000);
				} else if (state == ButtonState.Buy)
				{
					state = ButtonState.Waitting;
					updateText();
					lister.onSubscirbeClick(SubscribeButton.this);
				}
			}
		});

		// No item is set yet, so a new button shows the translated "Invalid" text until
		// setSubscribeItem.
		updateText();
	}

	private void resetState()
	{
		state = ButtonState.ShowPrice;
		updateText();
	}

	private void updateText()
	{
		if (state == ButtonState.Buy)
		{
			this.setText(LocalStrings.translate("Buy"));
		} else if (state == ButtonState.ShowPrice)
		{
			if (subscribeItem != null)
			{
				if (subscribeItem.getPrice() != null && subscribeItem.getPrice().length() > 0)
				{
					this.setText(subscribeItem.getPrice());
				} else
				{
					this.setText(LocalStrings.translate("Invalid"));
				}
			} else
				this.setText(LocalStrings.translate("Invalid"));
		} else if (state == ButtonState.Waitting)
		{
			this.setText(subscribeItem.getPrice());
		}
	}
}
