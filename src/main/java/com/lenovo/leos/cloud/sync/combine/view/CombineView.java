/*
 * Shows one titled group of CombineCheckBox options inside the inflated v4_combine_view layout and
 * keeps their checked states in step as they are tapped. The first child of the inner groupLayout
 * is not a checkbox, so every index-based method offsets by one and clearView keeps that child. A
 * tap on a box wired through addChildCheckboxClickListener reaches onClick. Depending on
 * mIsSingle, onClick either makes that box the only checked one or toggles it. getCheckboxs and
 * getSelectedCheckboxs rebuild shared lists on each call.
 */
package com.lenovo.leos.cloud.sync.combine.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

import java.util.ArrayList;
import java.util.List;

public class CombineView extends LinearLayout implements OnClickListener {
	public static final int CHOICE_TYPE_SINGLE=1;
	public static final int CHOICE_TYPE_MULIT=2;
	/**
	 * Stored for callers; onClick decides between single and multiple choice from mIsSingle, not
	 * from this value.
	 */
	private int choiceType=0;//选择类型
	private TextView tvTitle;
	private LinearLayout groupLayout;
	private View rootView;
	private List<CombineCheckBox> selectedBox;
	private int checkBoxCount=0;  //选项的内容条数
	/**
	 * Set by the most recent addChildCheckboxClickListener(box, isSingle) call and applied to
	 * every box. Until then it is false, which means toggle mode.
	 */
	private boolean mIsSingle; //选项的类型
	private CombineCheckBox combineCheckbox; //条目
	private List<CombineCheckBox> combineCheckboxs;

	/**
	 * create combimeview
	 */
	public CombineView(Context context) {
		this(context, null);
	}
	public CombineView(Context context, AttributeSet attrs) {
		super(context, attrs);
		rootView=LayoutInflater.from(context).inflate(R.layout.v4_combine_view, this);	
		if(rootView!=null){
			tvTitle=(TextView) rootView.findViewById(R.id.tv_type);
			groupLayout=(LinearLayout) rootView.findViewById(R.id.rootlayout);	
		}	
		combineCheckboxs= new ArrayList<CombineCheckBox>();
		selectedBox= new ArrayList<CombineCheckBox>();
	}
	/**
	 * add inner views
	 * @param view 
	 */
	public void addChildView(CombineCheckBox[] view){
		for(CombineCheckBox inner:view){
			groupLayout.addView(inner);
		}
	}
	
	public void addChildView(CombineCheckBox view){
		groupLayout.addView(view);
	}
	

	/**
	 * Removes every child after the first, so the leading non-checkbox view survives and the group
	 * is left empty.
	 */
	public void clearView(){
		if (groupLayout!=null&&groupLayout.getChildCount()>1) {
			int count=groupLayout.getChildCount();
			groupLayout.removeViews(1, count-1);
		}
	}
	/**
	 * set tips
	 * @param title
	 */
	public void setTitle(CharSequence title){
		// An empty title hides the view, and a later non-empty title sets the text and makes
		// it visible again.
		if (TextUtils.isEmpty(title)) {
			tvTitle.setVisibility(GONE);
		}else {
			tvTitle.setText(title);
			tvTitle.setVisibility(VISIBLE);
		}
	}
	/**
	 * set inner view choice type:{@link #CHOICE_TYPE_SINGLE,#CHOICE_TYPE_MULIT}
	 */
	public void setChoiceType(int type){
		this.choiceType=type;
	}
	public int getChoiceType(){
		return choiceType;
	}
	
	public CombineCheckBox getCheckboxByIndex(int index){
		// Child 0 is not a checkbox, so index 0 maps to child 1.
		combineCheckbox = (CombineCheckBox)groupLayout.getChildAt(index+1);
		return combineCheckbox;
	}
	
	/**
	 * Returns the same list instance each time, cleared and refilled, so a caller that keeps it
	 * sees its contents change on the next call.
	 */
	public List<CombineCheckBox> getSelectedCheckboxs(){
		int childCount;
			childCount = groupLayout.getChildCount()-1;
		selectedBox.clear();
		for (int i = 0; i <childCount ; i++) {
			//由于第一个子视图是checkbox的描述，所以下标从1开始
			CombineCheckBox checkbox = (CombineCheckBox)groupLayout.getChildAt(i + 1);
			if (checkbox.isChecked()) {
				selectedBox.add(checkbox);
			}
		}
		return selectedBox;
	}

	public List<CombineCheckBox> getCheckboxs(){
		int childCount;
			childCount = groupLayout.getChildCount()-1;
		combineCheckboxs.clear();
		for (int i = 0; i <childCount ; i++) {
			//由于第一个子视图是checkbox的描述，所以下标从1开始
			CombineCheckBox checkbox = (CombineCheckBox)groupLayout.getChildAt(i + 1);
			
				combineCheckboxs.add(checkbox);
			
		}
		return combineCheckboxs;
	}
	
	/**
	 * Listen the innerview click
	 */
	public void addChildCheckboxClickListener(CombineCheckBox[] checkBoxs){
		// This overload leaves mIsSingle unchanged, so boxes wired only through it follow
		// whichever mode is current.
		for(CombineCheckBox inner:checkBoxs){
			inner.setClickListener(this);
		}
	}
	
	public void addChildCheckboxClickListener(CombineCheckBox checkBox,boolean isSingle){
		mIsSingle=isSingle;
			checkBox.setClickListener(this);
	}
	
	/**
	 * With state true, the box whose tag matches is checked and every other box is unchecked.
	 * Several boxes sharing that tag would all end up checked.
	 */
	private void updateSigleCheckedState(int tag,boolean state){
		combineCheckboxs = getCheckboxs();
		for (CombineCheckBox combineCheckbox : combineCheckboxs) {
			if (combineCheckbox.getCheckboxTag() == tag) {
				combineCheckbox.setChecked(state);
			} else {
				combineCheckbox.setChecked(!state);
			}
		}
	}
	
	/**
	 * Toggles only the first box with the tag and leaves the rest unchanged.
	 */
	private void updateMultiCheckedState(int tag){
		combineCheckboxs = getCheckboxs();
		for (CombineCheckBox combineCheckbox : combineCheckboxs) {
			if (combineCheckbox.getCheckboxTag() == tag) {
				combineCheckbox.setChecked(!combineCheckbox.isChecked());
				break;
			}
		}
	}
	
	@Override
	public void onClick(View v) {
		// The clicked view's tag must be an Integer equal to some box's getCheckboxTag();
		// otherwise no state changes.
		int tag =(Integer) v.getTag();
		if (mIsSingle) {
			updateSigleCheckedState(tag,true);
		} else {
			updateMultiCheckedState(tag);
		}
	}
	public void setCheckBoxCount(int checkCount) {
		this.checkBoxCount = checkCount;
	}
	public int getCheckBoxCount() {
		return checkBoxCount;
	}
}
