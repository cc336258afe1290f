package com.lenovo.leos.cloud.sync.settings.view;

import android.content.Context;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

/**
 * The FAQ: each question is a group whose one child is its answer. Opening a question closes the
 * one open before, so one answer shows at a time.
 */
public class FaqListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final String[] questions;
    private final String[] answers;

    public FaqListAdapter(Context context, final ExpandableListView listView) {
        this.context = context;
        this.questions = context.getResources().getStringArray(R.array.faq_questions);
        this.answers = context.getResources().getStringArray(R.array.faq_answers);
        listView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
            @Override
            public void onGroupExpand(int groupPosition) {
                for (int i = 0; i < getGroupCount(); i++) {
                    if (i != groupPosition && listView.isGroupExpanded(i)) {
                        listView.collapseGroup(i);
                    }
                }
            }
        });
    }

    @Override
    public int getGroupCount() {
        return Math.min(questions.length, answers.length);
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    @Override
    public Object getGroup(int groupPosition) {
        return questions[groupPosition];
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return answers[groupPosition];
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        TextView view = textView(convertView, 16);
        view.setText(questions[groupPosition]);
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
            ViewGroup parent) {
        TextView view = textView(convertView, 14);
        view.setText(answers[groupPosition]);
        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return false;
    }

    private TextView textView(View convertView, int textSp) {
        TextView view = convertView instanceof TextView ? (TextView) convertView : new TextView(context);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 12,
                context.getResources().getDisplayMetrics());
        view.setPadding(pad * 3, pad, pad, pad);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSp);
        return view;
    }
}
