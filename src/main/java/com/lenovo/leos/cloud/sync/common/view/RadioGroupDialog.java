/*
 * Dialog showing a vertical list of single-choice rows, each with a title and a radio button,
 * where a click checks that row's button and unchecks the rest. Rows are added one by one;
 * clicking a row, or selecting one by index, records its id so the checked row and its text can be
 * read back.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 特定于RadioGroup布局的对话框
 *
 */
public class RadioGroupDialog extends CustomDialog {

    LinearLayout rootView;
    private List<RadioButton> radioList = new ArrayList<RadioButton>();//用于管理
    /**
     * Id of the checked row; stays 0 until a row is added as selected or is clicked.
     */
    private int mCurrrentId;
    LinearLayout radioGroup;
    private LayoutInflater inflater;


    public RadioGroupDialog(Context context) {
        super(context, false, null);

        // Non-cancelable, so neither back nor an outside tap closes the dialog.
        this.setCancelable(false);
        this.setCanceledOnTouchOutside(false);

        inflater = LayoutInflater.from(mContext);
        rootView = (LinearLayout) inflater.inflate(R.layout.v4_radio_dialog_layout, null);
        radioGroup = (LinearLayout) rootView.findViewById(R.id.location_radio_group);
        this.setView(rootView);

    }

    /**
     * The row view gets the id and the string tag, while its radio button gets the id as an
     * Integer tag; the click handler matches the two to find which button to check. Duplicate ids
     * check every matching button, and if several rows are added as selected all show checked
     * while mCurrrentId keeps the last one.
     */
    public void addRadioButton(String title, String tag, int id, boolean selected) {
        if (rootView == null || radioGroup == null) {
            return;
        }
        View v = inflater.inflate(R.layout.v4_radio, null);
        v.setId(id);
        v.setTag(tag);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                for (RadioButton r : radioList) {
                    if ((Integer) r.getTag() == v.getId()) {
                        r.setChecked(true);
                        mCurrrentId = v.getId();
                    } else {
                        r.setChecked(false);
                    }
                }
            }
        });
        TextView t = (TextView) v.findViewById(R.id.radio_text);
        t.setText(title);
        RadioButton rb = (RadioButton) v.findViewById(R.id.radio);
        rb.setTag(Integer.valueOf(id));
        rb.setChecked(selected);
        if (selected) {
            mCurrrentId = id;
        }
        radioGroup.addView(v);
        radioList.add(rb);
    }


    public View getCheckedItem() {
        return radioGroup.findViewById(mCurrrentId);
    }

    /**
     * Counts by child position, not by id; an index with no child does nothing, otherwise
     * performClick runs that row's click handler.
     */
    public void setCheckedRadioButton(int idx) {
        View v = radioGroup.getChildAt(idx);
        if (v != null) {
            v.performClick();
        }

    }

    public TextView getCheckedText() {
        View checked = getCheckedItem();
        return checked == null ? null : (TextView) checked.findViewById(R.id.radio_text);
    }
}
