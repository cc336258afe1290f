/* Stand-in for the self-update SDK (SUS; not served by any registry): shows each download row as its progress or result. */
package com.lenovo.lps.sus.download;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.List;

public class DownloadProgressAdapter extends BaseAdapter {
    private final Context context;
    private final List<DownloadProgressItem> items;

    public DownloadProgressAdapter(Context context, List items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        DownloadProgressItem item = items.get(position);
        if (item.state == 2) {
            view.setText("Downloaded: " + item.filePath);
        } else if (item.state == 3) {
            view.setText("Download failed");
        } else {
            view.setText("Downloading… " + item.progress + "%");
        }
        return view;
    }
}
