package syrono.reader.view;

import android.content.Context;
import android.os.Message;
import android.util.AttributeSet;
import android.view.View;

import syrono.reader.model.LocalStrings;
import syrono.reader.model.Publication;
import syrono.reader.utility.CommonButton;

/**
 * Button for one Publication. A paid title that is not bought shows its store price and a click
 * asks the listener to buy it; a free or bought title shows View and a click opens it.
 */
public class BuyButton extends CommonButton
{
	public interface BuyButtonListener
	{
		void onBuyButtonClick(BuyButton button);

		void onPublicationClick(Publication publication);
	}

	private Publication publication;

	private BuyButtonListener lister;

	public BuyButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		setup();
	}

	public Publication getPublication()
	{
		return publication;
	}

	public void setPublication(Publication publication)
	{
		this.publication = publication;
		updateText();
	}

	public void setLister(BuyButtonListener lister)
	{
		this.lister = lister;
	}

	/**
	 * Price (1004), purchase (1005), failed purchase (1006) and status (1003) messages about this
	 * button's publication refresh the label.
	 */
	public void handleMessage(Message msg)
	{
		if (msg.what >= 1003 && msg.what <= 1006 && msg.obj == publication)
		{
			updateText();
		}
	}

	private void setup()
	{
		this.setOnClickListener(new OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// setLister and setPublication must be called before the button can be tapped.
				if (!publication.isFree())
					lister.onBuyButtonClick(BuyButton.this);
				else
					lister.onPublicationClick(publication);
			}
		});
	}

	private void updateText()
	{
		if (publication.isFree())
		{
			this.setText(LocalStrings.translate("View"));
		} else if (publication.getLocalPrice() != null && publication.getLocalPrice().length() > 0)
		{
			this.setText(publication.getLocalPrice());
		} else
		{
			this.setText(LocalStrings.translate("Buy"));
		}
	}
}
