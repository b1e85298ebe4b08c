/*
 * Builds a rounded-outline button background in code and applies it with a matching text colour.
 * Every constructor calls applyStyle, which reads the noTheme flag to choose between
 * ColorScheme.selectedColor and the commontext resource colour. The flag is false during
 * construction, so the first pass always uses ColorScheme.selectedColor. Changing the flag later
 * has no visible effect until applyStyle runs again.
 */
package syrono.reader.utility;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.util.StateSet;
import android.util.TypedValue;
import android.widget.Button;

import com.laudmagazine.LAUDMAG.R;

import syrono.reader.model.ColorScheme;

public class CommonButton extends Button
{
	/**
	 * Chooses the colour source for stroke and text; it is read only inside applyStyle.
	 */
	private boolean noTheme = false;

	public CommonButton(Context context)
	{
		super(context);
		applyStyle();
	}
	
	public CommonButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		applyStyle();
	}

	public CommonButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		applyStyle();
	}

	public CommonButton(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		applyStyle();
	}
	
	/**
	 * Only stores the flag; the caller must call applyStyle afterwards to restyle the button.
	 */
	public void setNoTheme(boolean noTheme)
	{
		this.noTheme = noTheme;
	}
	
	protected void applyStyle()
	{
		// With COMPLEX_UNIT_PX the value comes back unscaled, so the corner radius is always 10
		// physical pixels at any density.
		int btnRound = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_PX, 10, getContext().getResources().getDisplayMetrics());

		GradientDrawable drawable = new GradientDrawable();
		drawable.setCornerRadius(btnRound);
		// A colour of 0 is fully transparent, so the idle state shows only the 1 px outline.
		drawable.setColor(0);
		if (noTheme)
		{
			drawable.setStroke(1, getContext().getResources()
				.getColor(R.color.commontext));
		}
		else
		{
			drawable.setStroke(1, ColorScheme.selectedColor);
		}
		
		GradientDrawable selectDrawable = new GradientDrawable();
		selectDrawable.setCornerRadius(btnRound);
		selectDrawable.setColor(Color.GRAY);
		if (noTheme)
		{
			selectDrawable.setStroke(1, getContext().getResources()
				.getColor(R.color.commontext));
		}
		else
		{
			selectDrawable.setStroke(1, ColorScheme.selectedColor);
		}
		
		StateListDrawable sld = new StateListDrawable();
		// A StateListDrawable uses the first entry that matches, so the pressed state must be
		// added before the WILD_CARD entry; the wildcard matches every state and would otherwise
		// hide the grey pressed look.
		sld.addState(new int[]{android.R.attr.state_pressed}, selectDrawable);
		sld.addState(StateSet.WILD_CARD, drawable);
		
		if (noTheme)
		{
			setTextColor(getContext().getResources()
				.getColor(R.color.commontext));
		} else
		{
			setTextColor(ColorScheme.selectedColor);
		}
		
		// setBackground only exists from API 16, so older devices use setBackgroundDrawable.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
			setBackground(sld);
		else
			setBackgroundDrawable(sld);
	}
}
