package com.lenovo.leos.cloud.sync.share.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * The share targets (apps the phone can share with), one cell each: the app's icon above its
 * name, in the order given.
 */
public class ShareAppListAdapter extends BaseAdapter {

    private final Context context;
    private final List<ShareInfo> shareTargets;

    public ShareAppListAdapter(Context context, List<ShareInfo> shareTargets) {
        this.context = context;
        this.shareTargets = shareTargets;
    }

    @Override
    public int getCount() {
        return shareTargets == null ? 0 : shareTargets.size();
    }

    @Override
    public Object getItem(int position) {
        return shareTargets.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView cell = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 8,
                context.getResources().getDisplayMetrics());
        int iconSize = pad * 6;
        cell.setPadding(pad, pad, pad, pad);
        cell.setGravity(Gravity.CENTER);
        cell.setCompoundDrawablePadding(pad / 2);
        ShareInfo info = shareTargets.get(position);
        cell.setText(info.label);
        Drawable icon = info.iconDrable;
        if (icon != null) {
            icon.setBounds(0, 0, iconSize, iconSize);
        }
        cell.setCompoundDrawables(null, icon, null, null);
        return cell;
    }
}
