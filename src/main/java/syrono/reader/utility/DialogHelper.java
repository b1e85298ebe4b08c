/*
 * Shows two kinds of alert dialog. showConfirm routes its yes/no buttons through one shared
 * listener to the DialogCallback stored on the instance. showMessage is static and needs no
 * callback.
 */
package syrono.reader.utility;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;

import syrono.reader.model.LocalStrings;

public class DialogHelper
{
	
	public interface DialogCallback
	{
		public void onConfirm();
		public void onCancel();
	}

	/**
	 * Stored per instance and replaced on every showConfirm call, so button clicks reach the
	 * callback from the most recent call on this instance.
	 */
	private DialogCallback callback;
	
	DialogInterface.OnClickListener clickListener = new
		DialogInterface.OnClickListener()
		{
		@Override
		public void onClick(DialogInterface dialog, int which)
		{
			// Only the positive and negative buttons are handled; any other button value is
			// ignored.
			switch (which)
			{
			case DialogInterface.BUTTON_POSITIVE:
				callback.onConfirm();
				break;

			case DialogInterface.BUTTON_NEGATIVE:
				callback.onCancel();
				break;
			}
		}
	};
	
	public void showConfirm(Context context, String message,
			String yes, String no,
			DialogCallback callback)
	{
		this.callback = callback;
		
		AlertDialog.Builder builder =
			new AlertDialog.Builder(context);
		builder.setMessage(message)
			.setPositiveButton(yes, clickListener)
			.setNegativeButton(no, clickListener)
			.setCancelable(false)
			.show();
	}
	
	public static void showMessage(Context context, String message)
	{
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message);
		builder.setCancelable(false);
		builder.setPositiveButton(LocalStrings.translate("OK"),
				new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				// Only closes the dialog; nothing else is notified.
				dialog.cancel();
			}
		});
		AlertDialog alertMessage = builder.create();
		alertMessage.show();
	}
}
