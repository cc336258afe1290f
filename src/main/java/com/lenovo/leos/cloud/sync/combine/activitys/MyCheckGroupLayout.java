/*
 * Builds the view for one group of contacts. It inflates the group layout into itself, keeps a
 * container of CheckItemLayout rows together with matching lists of CheckItem models and row
 * views, and holds two action buttons. Callers clear it with clearItem, fill it with setItems, and
 * then configure the buttons and the listener. All rows share one checked-change listener, so
 * toggling any row sets every row in the group to the same state. getCheckedSet turns the checked
 * models into a set of ids.
 */
package com.lenovo.leos.cloud.sync.combine.activitys;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.combine.model.CheckItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

/**
 * 类名：  MyCheckGroupLayout
 * 描述：  集中管理合并、忽略两个Layout中的 “组” 相关操作
 */
public class MyCheckGroupLayout extends LinearLayout {

    private LinearLayout groupLayout;
    private int groupId;
    private Context context;

    private TextView combineButton;
    private TextView ignoreButton;
    public static int combineReturn = 456;

    /**
     * checkItemList and checkLayoutList stay parallel: they are appended together in setItems and
     * cleared together in clearItem.
     */
    private ArrayList<CheckItem> checkItemList = new ArrayList<>();
    private ArrayList<CheckItemLayout> checkLayoutList = new ArrayList<>();

    public MyCheckGroupLayout(Context context) {
        super(context);
        this.setOrientation(LinearLayout.VERTICAL);
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this as the root attaches the inflated layout directly to this view.
        View linearLayout = inflater.inflate(
                R.layout.v4_check_group_layout,this);
        groupLayout = linearLayout.findViewById(R.id.gourp_layout);
        combineButton = linearLayout.findViewById(R.id.combine_button);
        ignoreButton = linearLayout.findViewById(R.id.ignore_button);
        this.context = context;
    }

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public void setItems(CheckItem checkItem) {
        CheckItemLayout checkLayout = new CheckItemLayout(context, checkedChangeListener);
         View topDiv = checkLayout.findViewById(R.id.combine_item_top_divider);
         // The top divider is shown only on the first row, when the container is still empty.
         if (topDiv != null
                 && groupLayout.getChildCount() == 0) {
             topDiv.setVisibility(View.VISIBLE);
         }
        checkLayout.initItemMessage(checkItem);
        groupLayout.addView(checkLayout);
        checkItemList.add(checkItem);
        checkLayoutList.add(checkLayout);
        if (checkItem.isFinish()) {
            checkLayout.showFinished();
        }
    }

    /**
     * 取得选中的联系人id合集
     *
     * @return set(联系人id)
     */
    public Set<Integer> getCheckedSet() {
        // The size is checked before each add, so at most 21 ids are collected, and duplicate ids
        // collapse. Fewer than two ids gives null; for example, a single checked item returns
        // null.
        Set<Integer> checkedSet = new HashSet<>();
        for (CheckItem item : checkItemList) {
            if (item.getIsCheacked() == 1 && checkedSet.size() < 21) {
                checkedSet.add(item.getCheckItemId());
            }
        }
        if (checkedSet.size() > 1) {
            return checkedSet;
        } else {
            return null;
        }
    }

    /**
     * 隐藏两个按钮（合并、忽略）
     */
    public void hideButtons() {
        combineButton.setVisibility(View.GONE);
        ignoreButton.setVisibility(View.GONE);
    }

    /**
     * 显示某个按钮
     *
     * @param position 按钮代号 1代表合并、2代表忽略，其他显示两个按钮
     */
    public void showButtons(int position) {
        // Showing one button does not hide the other, so callers call hideButtons first when they
        // want only one.
        switch (position) {
            case 1:
                combineButton.setVisibility(View.VISIBLE);
                break;
            case 2:
                ignoreButton.setVisibility(View.VISIBLE);
                break;
            default:
                combineButton.setVisibility(View.VISIBLE);
                ignoreButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 更改按钮文字
     *
     * @param textResID 资源id
     */
    public void setButtonText(int textResID) {
        setButtonText(getResources().getString(textResID));
    }

    /**
     * @param str 变更按钮文字
     */
    public void setButtonText(String str) {
        // Only the combine button's text changes; the ignore button keeps its text.
        combineButton.setText(str);
    }

    public void clearItem() {
        groupLayout.removeAllViews();
        checkItemList.clear();
        checkLayoutList.clear();
    }

    /**
     * 设置按钮监听器
     *
     * @param listener 监听器
     * @param tag      按钮tag
     */
    public void setOnButtonClickListener(OnClickListener listener, int tag) {

        // Both buttons share the listener and the tag, so the handler can read the group position
        // from whichever button was clicked.
        combineButton.setOnClickListener(listener);
        ignoreButton.setOnClickListener(listener);

        combineButton.setTag(tag);
        ignoreButton.setTag(tag);
    }

    /**
     * The listener does not look at which row changed; it copies the new state to every row in the
     * group.
     */
    private CompoundButton.OnCheckedChangeListener checkedChangeListener = (buttonView, isChecked) -> {
        for (CheckItemLayout item : checkLayoutList) {
            // 设置每个成员的勾选状态
            item.setIsChecked(isChecked);
        }
    };

    public void hideCheckboxes() {

    }
}
