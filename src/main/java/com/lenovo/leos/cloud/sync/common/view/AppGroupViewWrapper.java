/*
 * Holds one group of an expandable app list: its header view, its header text and its list of
 * SelectableAppInfo children. The header view is inflated lazily on first use and then reused, and
 * both setGroupText overloads write the text into that view. Child counting and visiting work over
 * the same list.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.content.SelectableAppInfo;

import java.util.List;

public class AppGroupViewWrapper {
	/**
	 * Sentinel resource id telling setGroupText(int) to leave the header unchanged.
	 */
	public final static int NULL_RESOUECE = -1;

	private Context mContext;
	private String groupText = "";
	private View mView;
	private List<SelectableAppInfo> mChildData;

	public AppGroupViewWrapper(Context context) {
		mContext = context;
	}

	public List<SelectableAppInfo> getChildData() {
		return mChildData;
	}

	public void setChildData(List<SelectableAppInfo> mChildData) {
		this.mChildData = mChildData;
	}

	/**
	 * Inflates the header through getView if it is not yet inflated, then shows the resolved
	 * string and remembers it for getGroupText.
	 */
	public void setGroupText(int id) {
		if (id != NULL_RESOUECE) {
			final TextView groupNameView = (TextView) getView().findViewById(
					R.id.group_name);
			groupNameView.setText(mContext.getString(id));
			groupText = mContext.getString(id);
		}
	}

	/**
	 * A null text is ignored, so the previous header text and groupText stay as they were.
	 */
	public void setGroupText(String groupText) {
		if (groupText != null) {
			final TextView groupNameView = (TextView) getView().findViewById(
					R.id.group_name);
			groupNameView.setText(groupText);
			this.groupText = groupText;
		}
	}

	public View getView() {
		if (mView == null) {
			// Inflated with no parent, once per wrapper; later calls return the same view.
			mView = LayoutInflater.from(mContext).inflate(
					R.layout.applist_group_item, null);
		}
		return mView;
	}

	public String getGroupText() {
		return groupText;
	}

	/**
	 * Returns the number of children even when visit is null, so it can also be used as a plain
	 * count; a null child list gives 0.
	 */
	public int visitChildData(ChildVisitor visit) {
		int count = 0;
		if (mChildData == null) {
			count = 0;
		} else {
			for (SelectableAppInfo app : mChildData) {
				if (visit != null) {
					visit.visit(app);
				}
				count++;
			}
		}
		return count;
	}

	/**
	 * Counts only children whose isSelected is true; a null list gives 0.
	 */
	public int getSelectedCount() {
		int count = 0;
		if (mChildData == null) {
			count = 0;
		} else {
			for (SelectableAppInfo app : mChildData) {
				if (app.isSelected()) {
					count++;
				}
			}
		}
		return count;
	}

	public static interface ChildVisitor {
		void visit(SelectableAppInfo child);
	}

}
