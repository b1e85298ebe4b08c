/*
 * A CommonButton variant whose outline and text always use the commontext resource colour instead
 * of the shared scheme colour. Each constructor lets the parent style the button with the scheme
 * colour first, then sets the flag and applies the style again so the second pass replaces both
 * background and text colour.
 */
package syrono.reader.utility;

import android.content.Context;
import android.util.AttributeSet;

public class CommonNoThemeButton extends CommonButton
{
	public CommonNoThemeButton(Context context)
	{
		super(context);
		initNoTheme();
	}

	public CommonNoThemeButton(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		initNoTheme();
	}

	public CommonNoThemeButton(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		initNoTheme();
	}

	public CommonNoThemeButton(Context context, AttributeSet attrs, int defStyle,
			int defStyleRes)
	{
		super(context, attrs, defStyle, defStyleRes);
		initNoTheme();
	}
	
	/**
	 * Must run after super(...); setting the flag alone does not restyle the button.
	 */
	private void initNoTheme()
	{
		setNoTheme(true);
		applyStyle();
	}
}
