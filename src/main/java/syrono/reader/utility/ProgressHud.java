package syrono.reader.utility;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.drawable.AnimationDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.laudmagazine.LAUDMAG.R;

/**
 * A dialog showing an animated spinner and an optional message. Instances come only from the
 * static show methods, which inflate progress_hud, configure and display the dialog, and return
 * it.
 */
public class ProgressHud extends Dialog
{
	private ProgressHud(Context context, int theme)
	{
		super(context, theme);
	}

	/**
	 * Starts the spinner on every focus change, gain or loss, because the window is attached by
	 * then. The spinnerImageView background must be an AnimationDrawable.
	 */
	public void onWindowFocusChanged(boolean hasFocus)
	{
		ImageView imageView = (ImageView) findViewById(
					R.id.spinnerImageView);
		AnimationDrawable spinner =
				(AnimationDrawable) imageView.getBackground();
				spinner.start();
	}

	public static ProgressHud show(Context context, CharSequence message)
	{
		// Shows a cancelable HUD whose cancel listener does nothing.
		return show(context, message, false, true,
			new DialogInterface.OnCancelListener()
		{
            @Override
			public void onCancel(DialogInterface dialog)
            {
            }
        });
	}

	public static ProgressHud show(Context context,
			CharSequence message, boolean indeterminate, boolean cancelable,
			DialogInterface.OnCancelListener cancelListener)
	{
		ProgressHud dialog = new ProgressHud(context, R.style.ProgressHUD);
		dialog.setTitle("");
		dialog.setContentView(R.layout.progress_hud);
		TextView messageText = (TextView) dialog.findViewById(R.id.message);
		// A null or empty message hides the text view so that only the spinner shows.
		if (message == null || message.length() == 0)
		{
			messageText.setVisibility(View.GONE);
		}
		else
		{
			messageText.setText(message);
		}
		dialog.setCancelable(cancelable);
		dialog.setOnCancelListener(cancelListener);
		dialog.getWindow().getAttributes().gravity = Gravity.CENTER;

		// Re-applies the window attributes so the centred gravity and the light 0.2 dim take
		// effect.
		WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
		lp.dimAmount = 0.2f;
		dialog.getWindow().setAttributes(lp);

		dialog.show();

		return dialog;
	}
}
