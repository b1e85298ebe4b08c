package syrono.reader.view;

import android.content.Context;
import android.widget.ScrollView;
import android.widget.TextView;

import com.laudmagazine.LAUDMAG.R;

import syrono.reader.model.ColorScheme;
import syrono.reader.model.LocalStrings;
import syrono.reader.utility.DisplayUtils;

/**
 * Help screen for AppActivity: the scrollable "HelpText" string.
 */
public class HelpView extends ScrollView implements TitleProvider {

    public HelpView(Context context) {
        super(context);
        setBackgroundColor(context.getResources().getColor(R.color.commonview_bg));
        TextView text = new TextView(context);
        int padding = DisplayUtils.dpToPixels(16, context);
        text.setPadding(padding, padding, padding, padding);
        text.setTextColor(ColorScheme.commonText);
        text.setText(LocalStrings.translate("HelpText"));
        addView(text);
    }

    @Override
    public String getTitle() {
        return LocalStrings.translate("Help");
    }
}
