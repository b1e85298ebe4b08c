/*
 * Lets a fragment supply a view, such as its header, for a given context.
 */
package syrono.reader.view;

import android.content.Context;
import android.view.View;

public interface ViewFactory 
{
	public View createView(Context context);
}
