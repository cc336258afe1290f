/*
 * Backs an expandable Android list of apps grouped by category, where each group is an
 * AppGroupViewWrapper holding a name-sorted list of SelectableAppInfo. Callers clear groups with
 * init or cleanGroup, add them with addBindDataToList, and read the choice back through
 * getSelectedCount and getSelectedData. Child rows are filled through a ViewHolder cached on each
 * row view. Selection changes are written into the app objects themselves. Rows for apps that are
 * not installed route clicks to onClick, which installs a downloaded APK or shows a dialog, and
 * asynchronously loaded cloud icons redraw their row through updateView.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.NewIconCache;
import com.lenovo.leos.cloud.sync.app.content.CloudAppInfo;
import com.lenovo.leos.cloud.sync.app.content.SelectableAppInfo;
import com.lenovo.leos.cloud.sync.app.content.Status;
import com.lenovo.leos.cloud.sync.app.utils.Devices;
import com.lenovo.leos.cloud.sync.app.utils.Installer;
import com.lenovo.leos.cloud.sync.app.utils.Lists;

import java.io.File;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ExpandableAppListAdapter extends BaseExpandableListAdapter
		implements View.OnClickListener {
	private static final int APP_ITEM_LAYOUT = R.layout.applist_item;

	private Context mContext;
	private List<AppGroupViewWrapper> mGroupViews;
	/**
	 * Tracks the direction of the last toggleAll, not the actual state of each item; toggleSelect
	 * does not change it.
	 */
	private boolean isSelectAll = false;
	private LayoutInflater inflater;

	public ExpandableAppListAdapter(Context context) {
		mContext = context;
		mGroupViews = Lists.newList();
		inflater = LayoutInflater.from(mContext);
	}

	public void setSelectAll(boolean isSelectAll) {
		this.isSelectAll = isSelectAll;
	}

	public boolean isSelectAll() {
		return isSelectAll;
	}

	/**
	 * Resets the select-all flag and drops all groups without calling notifyDataSetChanged.
	 */
	public void init() {
		setSelectAll(false);
		cleanGroup();
	}

	public void cleanGroup() {
		if (mGroupViews != null) {
			mGroupViews.clear();
		}
	}

	/**
	 * Null or empty data adds no group, so empty categories never appear. The caller's list is
	 * sorted in place and kept by the group, not copied.
	 */
	public void addBindDataToList(List<SelectableAppInfo> data, int resId) {
		if (data != null && !data.isEmpty()) {
			// Null names sort after non-null ones and two nulls compare equal: null against "Maps"
			// gives 1 - 0 = 1, so the null goes last. Non-null names use case-sensitive compareTo,
			// so "Zoo" sorts before "apple".
			Collections.sort(data, new Comparator<SelectableAppInfo>() {
				@Override
				public int compare(SelectableAppInfo first, SelectableAppInfo second) {
					String firstStr = first.getName(); 
					String secondStr = second.getName();
					if (firstStr == null || secondStr == null) {
						return (firstStr == null ? 1 : 0) - (secondStr == null ? 1 : 0);
					}
					return firstStr.compareTo(secondStr);
				}
			});
			AppGroupViewWrapper group = new AppGroupViewWrapper(mContext);
			group.setChildData(data);
			group.setGroupText(resId);
			mGroupViews.add(group);
		}
	}

	@Override
	public int getGroupCount() {
		return (mGroupViews == null) ? 0 : mGroupViews.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// A group whose child list is null reports 0 children.
		return !hasChild(groupPosition) ? 0 : getGroup(groupPosition)
				.getChildData().size();
	}

	@Override
	public AppGroupViewWrapper getGroup(int groupPosition) {
		// Returns null only when there are no groups; an out-of-range position still fails in
		// List.get.
		return (mGroupViews == null || mGroupViews.isEmpty()) ? null
				: mGroupViews.get(groupPosition);
	}

	@Override
	public SelectableAppInfo getChild(int groupPosition, int childPosition) {
		return !hasChild(groupPosition) ? null : getGroup(
				groupPosition).getChildData().get(childPosition);
	}

	/**
	 * True only when there is a group at that position with a non-null child list, even an empty
	 * one.
	 */
	private boolean hasChild(int groupPosition) {
		boolean hasChild = true;
		if (getGroupCount() == 0) {
			hasChild = false;
		} else {
			AppGroupViewWrapper group = getGroup(groupPosition);
			hasChild = (group == null) ? false : (group.getChildData() != null);
		}
		return hasChild;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Packs both positions into one id: group 2, child 5 gives 2005. Ids stay distinct only
		// while child positions are below 1000.
		return groupPosition * 1000 + childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Ignores convertView and always returns the group's own cached header view.
		return (mGroupViews == null) ? null : getGroup(groupPosition)
				.getView();
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			final boolean isLastChild, View convertView, ViewGroup parent) {
		// Reuses a recycled row when one is given; its ViewHolder lives under a keyed tag.
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(APP_ITEM_LAYOUT, parent, false);
		}
		ViewHolder holder = setHolder(view);
		holder.update(groupPosition, childPosition, isLastChild,
				(ListView) parent);
		// The plain tag holds the app itself so updateView can find this row with findViewWithTag.
		view.setTag(getChild(groupPosition, childPosition));
		return view;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		AppGroupViewWrapper group = getGroup(groupPosition);
		if (group != null) {
			List<SelectableAppInfo> data = group.getChildData();
			if (data != null) {
				SelectableAppInfo selected = data.get(childPosition);
				Status status = selected.getStatus();
				// Only NOT_EXISTS, EXISTS and NEW_VERSION rows are selectable; every other status
				// is not.
				return (status == Status.NOT_EXISTS || status == Status.EXISTS || status == Status.NEW_VERSION);
			}
		}
		return false;
	}

	/**
	 * groupPosition must name an existing group, since the group is used without a null check.
	 */
	public void setChildData(int groupPosition, List<SelectableAppInfo> childData) {
		AppGroupViewWrapper group = getGroup(groupPosition);
		group.setChildData(childData);
		notifyDataSetChanged();
	}

	public int getSelectedCount() {
		int count = 0;
		if (mGroupViews == null || mGroupViews.isEmpty()) {
			count = 0;
		} else {
			for (AppGroupViewWrapper group : mGroupViews) {
				count += group.getSelectedCount();
			}
		}
		return count;
	}

	/**
	 * Flips one app and redraws only that row's check box, without notifying the adapter; an app
	 * that is not selectable is left as it is.
	 */
	public void toggleSelect(View view, int groupPosition, int childPosition) {
		SelectableAppInfo selected = getChild(groupPosition, childPosition);
		if (selected.isSelectable()) {
			selected.setSelected(!selected.isSelected());
			ViewHolder holder = setHolder(view);
			if (holder.appSelectView != null) {
				if (selected.isSelected()) {
					holder.appSelectView
							.setImageResource(R.drawable.btn_check_on1);
				} else {
					holder.appSelectView
							.setImageResource(R.drawable.btn_check_off1);
				}
			}
		}
	}

	/**
	 * toggle all the selectable item.
	 * 
	 * @return return if the items in the data has been all selected.
	 */
	public boolean toggleAll() {
		if (mGroupViews == null) {
			return false;
		}
		// The new value is the opposite of the previous flag: the first call selects everything
		// and the second clears it. Children that are not selectable keep their state, and the
		// method returns the new flag.
		boolean select = isSelectAll ? false : true;
		isSelectAll = !isSelectAll;
		final boolean selectValue = select;
		AppGroupViewWrapper.ChildVisitor visit = new AppGroupViewWrapper.ChildVisitor() {
			@Override
			public void visit(SelectableAppInfo child) {
				if (child.isSelectable()) {
					child.setSelected(selectValue);
				}
			}
		};
		for (AppGroupViewWrapper group : mGroupViews) {
			group.visitChildData(visit);
		}
		notifyDataSetChanged();
		return isSelectAll;

	}

	/**
	 * Collects selected apps in group order, then in each group's sorted order.
	 */
	public List<SelectableAppInfo> getSelectedData() {
		final List<SelectableAppInfo> selecteds = Lists.newList();
		AppGroupViewWrapper.ChildVisitor visitor = new AppGroupViewWrapper.ChildVisitor() {
			public void visit(SelectableAppInfo child) {
				if (child.isSelected()) {
					selecteds.add(child);
				}
			};
		};
		for (AppGroupViewWrapper group : mGroupViews) {
			group.visitChildData(visitor);
		}
		return selecteds;
	}

	private ViewHolder setHolder(View view) {
		// The holder is stored under a key so the row's plain tag stays free for the app object;
		// the six subviews are looked up only the first time.
		ViewHolder holder = (ViewHolder) view
				.getTag(R.id.backup_app_name);
		if (holder == null) {
			holder = new ViewHolder();
			view.setTag(R.id.backup_app_name, holder);
			holder.appNameView = (TextView) view
					.findViewById(R.id.backup_app_name);
			holder.appMetaInfoView = (TextView) view
					.findViewById(R.id.backup_app_metainfo);
			holder.iconView = (ImageView) view
					.findViewById(R.id.icon_image);
			holder.appSelectView = (ImageView) view
					.findViewById(R.id.app_select);
			holder.notInstallView = (TextView) view
					.findViewById(R.id.app_not_install);
			holder.stateView = (TextView) view
					.findViewById(R.id.app_state);
		}
		return holder;
	}

	@Override
	public void onClick(View v) {
		// These positions are set as tags by classifyItem on the not-installed label.
		Integer groupPosition = (Integer) v.getTag(R.id.first_tag);
		Integer childPosition = (Integer) v.getTag(R.id.second_tag);
		if (groupPosition == null || childPosition == null) {
			return;
		}
		SelectableAppInfo app = getChild(groupPosition, childPosition);
		// Looks for a downloaded APK by package name; if none exists, a dialog tells the user
		// instead of installing.
		File apkFile = Devices.getDownloadFile(app.getPackageName());
		if (apkFile.exists()) {
			Installer.install(mContext, apkFile, true);
		} else {
			FinishDialog dialog = new FinishDialog(mContext);
			dialog.setMessage(R.string.app_apk_not_found);
			dialog.show();
		}
	}

	public void updateView(int groupPosition, int childPosition,
			boolean isLastChild, SelectableAppInfo app, ListView listView) {
		// Matches the app stored by getChildView; if the row has scrolled away or now shows
		// another app, nothing is redrawn.
		View view = listView.findViewWithTag(app);
		if (view != null) {
			getChildView(groupPosition, childPosition, isLastChild, view, listView);
		}
	}

	private class ViewHolder {

		public TextView appNameView;
		public TextView appMetaInfoView;
		public ImageView iconView;
		public ImageView appSelectView;
		public TextView notInstallView;
		public TextView stateView;

		/**
		 * Fills the row in a fixed order: icon, name, version and size, status visibility, then
		 * check box.
		 */
		public void update(final int groupPosition, final int childPosition,
				final boolean isLastChild, ListView listView) {
			final SelectableAppInfo app = getChild(groupPosition, childPosition);
			updateIcon(groupPosition, childPosition, isLastChild, listView, app);
			appNameView.setText(app.getName());
			updateVersionAndSize(app);
			classifyItem(app, groupPosition, childPosition);
			updateSelectState(app);
		}

		private void updateSelectState(SelectableAppInfo app) {
			if (appSelectView != null) {
				if (app.isSelected()) {
					appSelectView.setImageResource(R.drawable.btn_check_on1);
				} else {
					appSelectView.setImageResource(R.drawable.btn_check_off1);
				}
			}
		}

		private void updateVersionAndSize(SelectableAppInfo app) {
			// Computed once and cached on the app object, so later changes to size or version are
			// not shown.
			if (app.versionAndSize == null) {
				String size = Devices.toLargeUnit(app.getSize());
				app.versionAndSize = mContext.getString(
						R.string.app_meta_info, app.getAppVersion(), size);
			}
			appMetaInfoView.setText(app.versionAndSize);
		}

		private void updateIcon(final int groupPosition, final int childPosition,
				final boolean isLastChild, final ListView listView,
				final SelectableAppInfo app) {
			// A cloud app without an icon shows the default icon. If it has an icon URL, an async
			// load starts, and its handler redraws the row when the load finishes. Other apps load
			// their icon themselves.
			if (app instanceof CloudAppInfo) {
				final CloudAppInfo ap = (CloudAppInfo) app;
				Drawable img = ap.getIcon();
				if (img == null) {
					if (!TextUtils.isEmpty(ap.getIconUrl())) {
						NewIconCache.asyncLoad((CloudAppInfo) app, listView,
								new Handler() {
									@Override
									public void handleMessage(Message msg) {
										updateView(groupPosition, childPosition, isLastChild, app,
												listView);
										super.handleMessage(msg);
									};
					
								});
					}
					iconView
							.setImageResource(R.drawable.default_app_icon);
				} else {
					iconView.setImageDrawable(img);
				}
			} else {
				app.loadIcon(iconView);
			}
		}

		private void classifyItem(SelectableAppInfo app, int groupPosition,
				int childPosition) {
			// Hides every status view first because a recycled row may still show views from a
			// previous app. Selectable takes priority over status, and statuses not listed here
			// show nothing extra.
			hideAll();
			Status appStatus = app.getStatus();
			if (app.isSelectable()) {
				appSelectView.setVisibility(View.VISIBLE);
			} else if (appStatus == Status.BACKUPED) {
				stateView.setText(R.string.app_is_backuped);
				stateView.setVisibility(View.VISIBLE);
			} else if (appStatus == Status.NOT_INSTALL) {
				notInstallView.setVisibility(View.VISIBLE);
				// Gives the label this adapter as listener plus both positions as tags, which
				// onClick reads back.
				notInstallView.setOnClickListener(ExpandableAppListAdapter.this);
				notInstallView.setTag(R.id.first_tag,
						Integer.valueOf(groupPosition));
				notInstallView.setTag(R.id.second_tag,
						Integer.valueOf(childPosition));
			} else if (appStatus == Status.INSTALLED) {
				stateView.setText(R.string.app_is_installed);
				stateView.setVisibility(View.VISIBLE);
			} else if (appStatus == Status.NOT_COMPATIBLE) {
				stateView.setText(R.string.app_not_compatible);
				stateView.setVisibility(View.VISIBLE);
			}
		}

		private void hideAll() {
			appSelectView.setVisibility(View.GONE);
			notInstallView.setVisibility(View.GONE);
			stateView.setVisibility(View.GONE);
		}

	}

}
