/*
 * Holds the views of one restore line: a group title plus up to four app cells, each with layout,
 * icon, checkbox and name, kept in arrays of fixed length 4. The constructor looks the cells up
 * and wires a shared click listener onto the first len of them.
 */
package com.lenovo.leos.cloud.sync.appv2.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class AppRestoreLineViewHolder {
	
	public View[] layout = new View[4];
	public ImageView[] icon = new ImageView[4];
	public CheckBox[] checkbox = new CheckBox[4];
	public TextView[] name = new TextView[4];
	public LinearLayout mGropTitle;
	public TextView groupTitle;
	
	public AppRestoreLineViewHolder(View v,View.OnClickListener lsn,int len){
		
		mGropTitle = (LinearLayout)v.findViewById(R.id.ll_group_title);
		groupTitle = (TextView)v.findViewById(R.id.group_title);
		layout[0] = v.findViewById(R.id.app_layout0);
		layout[1] = v.findViewById(R.id.app_layout1);
		layout[2] = v.findViewById(R.id.app_layout2);
		
		icon[0] = (ImageView)v.findViewById(R.id.app_icon0);
		icon[1] = (ImageView)v.findViewById(R.id.app_icon1);
		icon[2] = (ImageView)v.findViewById(R.id.app_icon2);
		
		checkbox[0] = (CheckBox)v.findViewById(R.id.app_checkbox0);
		checkbox[1] = (CheckBox)v.findViewById(R.id.app_checkbox1);
		checkbox[2] = (CheckBox)v.findViewById(R.id.app_checkbox2);

		name[0] = (TextView)v.findViewById(R.id.app_name0);
		name[1] = (TextView)v.findViewById(R.id.app_name1);
		name[2] = (TextView)v.findViewById(R.id.app_name2);
		
		// The first three cells are always looked up; the fourth only when len is above 3,
		// otherwise its slots stay null.
		if(len > 3){
			layout[3] = v.findViewById(R.id.app_layout3);
			icon[3] = (ImageView)v.findViewById(R.id.app_icon3);
		    checkbox[3] = (CheckBox)v.findViewById(R.id.app_checkbox3);
		    name[3] = (TextView)v.findViewById(R.id.app_name3);
		}
		// Wires min(len, 4) cells. For example, len 2 gives cells 0 and 1 the listener and tags,
		// and cell 2 is found but not clickable. A len of 0 or less wires none.
		for(int i = 0 ;i < layout.length; i++){
			if(i < len) {
				layout[i].setOnClickListener(lsn);
				layout[i].setTag(this);
				// The holder is the default tag and the cell index is stored under line_position,
				// so one shared listener can recover both from the clicked view.
				layout[i].setTag(R.id.line_position, i);
			}
			else
				break;
		}
		
	}

}
