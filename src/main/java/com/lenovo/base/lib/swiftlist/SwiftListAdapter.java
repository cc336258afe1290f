package com.lenovo.base.lib.swiftlist;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.lenovo.base.lib.LogHelper;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Base list adapter to provide method to map data with view holder automatically.
 *
 * Mapping between data class and viewholder class by method:
 * <code>mapData2VH</code>.
 *
 * Do NOT bind list directly but pass List to method:
 * <code>bindLines</code>
 */
public abstract class SwiftListAdapter extends BaseAdapter {

    Context context;

    protected IViewHolder mHolder = null;

    /**
     * map data with view holder
     */
    Map<Class<?>, Class<? extends IViewHolder>> data2viewHolder = new HashMap<>();

    /**
     * View holder classes, the index of a class is its view item type.
     */
    List<Class<? extends IViewHolder>> viewTypes = new ArrayList<>();

    /**
     * supplier from outside to be a parameter usually for unit of view holder class,
     */
    Map<Class<? extends IViewHolder>, Object> parameters = new HashMap<>();

    protected List allLineData;

    /**
     * registerData2VH runs inside this constructor, before subclass field initializers and before
     * context is set, so it should only call mapData2VH. Mappings added later get no view type.
     * View types follow HashMap iteration order, and a holder class mapped from several data
     * classes is listed once per mapping.
     */
    public SwiftListAdapter(Context ctx) {
        registerData2VH();
        Collection<Class<? extends IViewHolder>> vhTypes = data2viewHolder.values();
        viewTypes.addAll(vhTypes);

        context = ctx;
    }

    public void inject(Class<? extends IViewHolder> viewHolder,  Object parameter) {
        if (viewHolder != null && parameter != null) {
            parameters.put(viewHolder,  parameter);
        }
    }

    public abstract void registerData2VH();

    /**
     * Keys are exact classes: lookup uses getClass(), so a subclass of a registered data class
     * finds no holder.
     */
    protected void mapData2VH(Class<?> dataClass, Class<? extends IViewHolder> vhClass) {
        data2viewHolder.put(dataClass, vhClass);
    }

    /**
     * IViewHolder class of a data result line
     * @param object adapter view line data
     * @return IViewHolder class mapped to the data class
     */
    Class<? extends IViewHolder> vhClassOfData(Object object) {
        Class<? extends IViewHolder> clazz = null;
        if (object != null) {
            Class<?> dtClz = object.getClass();
            clazz = data2viewHolder.get(dtClz);
        }
        return clazz;
    }

    /**
     * Search parameter injected for a view holder class.
     *
     * @param vhClass  view holder class to get a specific parameter bind to it
     * @return injected parameter, or null
     */
    Object vhClassOfParam(Class<? extends IViewHolder> vhClass) {
        if (vhClass != null) {
            return parameters.get(vhClass);
        }
        return null;
    }

    /**
     * Search view item type of a data result line. Position on type array finally return as
     * an index for further usage.
     * @param object adapter view line data
     */
    int vhClassIndexOfData(Object object) {
        if (object != null) {
            Class<? extends IViewHolder> vhClz = vhClassOfData(object);
            if (viewTypes.contains(vhClz)) {
                return viewTypes.indexOf(vhClz);
            }
        }
        // Null or unmapped data falls back to type 0, the first class in viewTypes.
        return 0;
    }

    /**
     * Keeps the list reference, not a copy. Changes show on the next getCount or getView, and
     * nothing here calls notifyDataSetChanged.
     */
    public void bindLines(List data) {
        allLineData = data;
    }

    @Override
    public int getCount() {
        int cnt;
        if (allLineData != null) {
            cnt = allLineData.size();
        } else {
            cnt = 0;
        }
        LogHelper.w("swift list getCount=" + cnt);
        return cnt;
    }

    @Override
    public boolean isEmpty() {
        return getCount() > 0 ? false : true;
    }

    @Override
    public Object getItem(int position) {
        Object line = null;
        if (allLineData != null && position >= 0 && position < allLineData.size()) {
            line = allLineData.get(position);
        }
        return line;
    }

    @Override
    public long getItemId(int position) {
        // The id is the position, so ids do not survive reordering or insertion.
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // one view type per view holder class
        return viewTypes.size();
    }

    @Override
    public int getItemViewType(int position) {
        Object line = allLineData != null ? getItem(position) : null;
        return vhClassIndexOfData(line);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        LogHelper.w("swift list get view:" + position);
        IViewHolder holderView = null;

        Object lineData = allLineData != null ? getItem(position) : null;
        if (lineData != null) {
            Class<? extends IViewHolder> vhClass = vhClassOfData(lineData);
            Object param = vhClassOfParam(vhClass);
            // bind data to current view holder
            if (vhClass != null) {
                if (convertView == null) {
                    // new layout for a new item view
                    holderView = IViewHolder.Factory.newLayout(context, vhClass, param);
                    convertView = holderView.getRootView();
                }

                // reuse holder tagged on a recycled view
                if (holderView == null) {
                    // A recycled view returns its tagged holder. A tag of another holder class
                    // leads to a new holder that retags the view.
                    holderView = IViewHolder.Factory.wrap(convertView, vhClass, param);
                }

                if (holderView != null) {
                    LogHelper.w("swift list rebind :" + holderView.getPos() + "->" + position);
                    holderView.setPos(position);
                    holderView.bind(lineData);
                }

                // Holds only the holder from the most recent getView call.
                mHolder = holderView;
            } else {
                LogHelper.w("NO VH class registered for data:"
                        + lineData.getClass().getName());
            }
        } else {
            LogHelper.w("NO line data work for " + getClass().getName());
        }

        // When there is no line data or no mapped holder, convertView is returned unchanged.
        return convertView;
    }

}
