/*
 * Holds the child views of one SMS row, which it finds by id once on construction, and exposes
 * them through getters for the adapter to fill. getEmptyView turns the same root view into a
 * placeholder row.
 */
package com.lenovo.leos.cloud.sync.smsv2.view;

import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class OneSmsViewHolder {
  private View rootView;
  private TextView nameText;
  private TextView contentText;
  private TextView timeText;
  private TextView monthText;
  private CheckBox checkBox;
  private ImageView imageFavorite;
  
  
  public OneSmsViewHolder(View view){
    rootView = view;
    nameText = (TextView) view.findViewById(R.id.nameText);
    contentText = (TextView) view.findViewById(R.id.contentText);
    timeText = (TextView) view.findViewById(R.id.date_time_text);
    monthText = (TextView) view.findViewById(R.id.sms_month_text);
    checkBox = (CheckBox) view.findViewById(R.id.sms_checkbox);
    imageFavorite = (ImageView) view.findViewById(R.id.sms_favorite_label);
  }
  
  public TextView getNameText(){
    return nameText;
  }
  
  public TextView getContentText(){
    return contentText;
  }
  
  public TextView getTimeText(){
    return timeText;
  }
  public TextView getMonthText(){
    return monthText;
  }
  
  public CheckBox getCheckBox(){
    return checkBox;
  }
  
  public ImageView getImageFavorite(){
    return imageFavorite;
  }
  
  /**
   * Shows "Loading" as name and body, clears the time, unchecks the box, and hides the month
   * header and favorite mark; the checkbox's own visibility is left as it was.
   */
  public View getEmptyView(){
    nameText.setText("Loading");
    contentText.setText("Loading");
    monthText.setVisibility(View.GONE);
    timeText.setText("");
    checkBox.setChecked(false);
    imageFavorite.setVisibility(View.GONE);
    return rootView;
  }

  
}
