// Stand-in for FancyCoverFlowAdapter (at.technikum.mti.fancycoverflow.FancyCoverFlowAdapter): the
// adapter base class for FancyCoverFlow. Subclasses supply getCoverFlowItem; getView wraps each item
// so that FancyCoverFlow can draw its reflection and effects. Written from its callers only.
package at.technikum.mti.fancycoverflow;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

public abstract class FancyCoverFlowAdapter extends BaseAdapter {

    /** reuseView is the view this method returned earlier for a recycled item, or null. */
    public abstract View getCoverFlowItem(int position, View reuseView, ViewGroup parent);

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        FancyCoverFlow.ItemWrapper wrapper = convertView instanceof FancyCoverFlow.ItemWrapper
                ? (FancyCoverFlow.ItemWrapper) convertView
                : new FancyCoverFlow.ItemWrapper((FancyCoverFlow) parent);
        wrapper.setItem(getCoverFlowItem(position, wrapper.getItem(), parent));
        return wrapper;
    }
}
