/*
 * Shows a breadcrumb bar: a home label followed by one clickable item per path segment, built from
 * either a slash-separated string or a VrtlPath. Both setCurrentPath overloads end in
 * doUpdateNavBar, which clears and refills the pinned root container and the scrolling node
 * container, hides the arrow after the last item and can scroll to the end. Item clicks pass from
 * NavBarItem through OnItemClick to doClick, which moves mPath, rebuilds the bar and then notifies
 * whichever listeners are set, in a fixed order. The isEnabled flag gates both home and item
 * clicks.
 */
package com.lenovo.leos.cloud.sync.common.widget;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.VrtlPath;

public class PathNaviBar extends FrameLayout {
	TextView mHome;
	View mHomeArrow;
	HorizontalScrollView mNodesLayout;
	LinearLayout mRootLayout;
	LinearLayout mNodes;
	/**
	 * Segments of the last string path; only the string overload of updateNavBar assigns it, and
	 * the string listeners in doClick index into it.
	 */
	String[] mItems;
	/**
	 * Set by doClick to the clicked index; stays -1 until the first item click.
	 */
	int mCurrent = -1;
	boolean isEnabled = true;
	boolean isAutoScrollEnd = true;
	/**
	 * Read only in doUpdateNavBar, so a change shows on the next rebuild: true puts the first
	 * segment in mRootLayout outside the scroller, false adds it to mNodes with the rest.
	 */
	private boolean pinRoot=true;//根节点是否固定
	VrtlPath mPath;
	NavChangedListener mNavChangedListener;
	NavPathChangedListener mNavPathChangedListener;
	NavChangedCallback mChangedCallBack;
	HomeClickCallback mHomeClickCallBack;

	public interface NavPathChangedListener {
		public boolean onClick(String path, int selectIndex);
	}

	public interface NavChangedCallback {
		public void onClick(VrtlPath path);
	}

	public interface NavChangedListener {
		public void onClick(String path);
	}

	public interface HomeClickCallback {
		public void onClick();
	}

	public void setPinRoot(boolean pinRoot) {
		this.pinRoot = pinRoot;
	}
	public void setNavChangedListener(
			NavChangedListener mNavChangedListener) {
		this.mNavChangedListener = mNavChangedListener;
	}

	public void setNavPathChangeListener(
			NavPathChangedListener mNavPathChangedListener) {
		this.mNavPathChangedListener = mNavPathChangedListener;
	}

	public void setNavChangedCallback(NavChangedCallback mChangedCallBack) {
		this.mChangedCallBack = mChangedCallBack;
	}

	public void setHomeClickCallBack(HomeClickCallback mHomeClickCallBack) {
		this.mHomeClickCallBack = mHomeClickCallBack;
	}

	public String[] getItems() {
		return mItems;
	}

	public VrtlPath getPath() {
		return mPath;
	}

	public void setCurrentPath(String currentPath) {
		updateNavBar(currentPath);
	}

	public void setCurrentPath(VrtlPath vrtlPath) {
		updateNavBar(vrtlPath);
	}

	public PathNaviBar(Context context) {
		super(context);
		init(context, null);
	}

	public PathNaviBar(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context, null);
	}

	public PathNaviBar(Context context, VrtlPath vrtlPath) {
		super(context);
		init(context, vrtlPath);
	}

	/**
	 * The flag is stored first because the click handlers check it, then the state is pushed to
	 * the bar, the home label, the pinned root item and each scrolling item together with its
	 * title view.
	 */
	public void setIsEnabled(boolean isEnable) {
		this.isEnabled = isEnable;
		setEnabled(isEnabled);
		mHome.setEnabled(isEnabled);
		View rootView = mRootLayout.getChildAt(0);
		if (rootView != null) {
			rootView.setEnabled(isEnabled);
			rootView.findViewById(R.id.navi_item_title).setEnabled(isEnable);
		}
		for (int i = 0; i < mNodes.getChildCount(); i++) {
			mNodes.getChildAt(i).setEnabled(isEnabled);
			mNodes.getChildAt(i).findViewById(R.id.navi_item_title)
					.setEnabled(isEnable);
		}
	}

	public void setAutoScrollEnd(boolean isScroll) {
		this.isAutoScrollEnd = isScroll;
		if (isScroll)
			scrollEnd();
	}

	/**
	 * The scroll is posted to a Handler on the calling thread's looper, so it runs after the
	 * current call returns instead of against the content width from before the new items were
	 * added.
	 */
	public void scrollEnd() {
		Handler handler = new Handler();
		handler.post(()-> {
			if (mNodesLayout != null) {
				mNodesLayout.fullScroll(View.FOCUS_RIGHT);
			}
		});
	}

	protected void OnItemClick(int position) {
		doClick(position);
	}

	public void setHome(String text) {
		mHome.setText(text);
	}

	/**
	 * Home clicks reach the callback only when one is set and the bar is enabled.
	 */
	private OnClickListener mHomeListener = new OnClickListener() {
		@Override
		public void onClick(View v) {
			if (null != mHomeClickCallBack) {
				if (isEnabled)
					mHomeClickCallBack.onClick();
			}
		}
	};

	private void init(Context context, VrtlPath vrtlPath) {
		LayoutInflater.from(context).inflate(R.layout.widget_navbar, this, true);
		mHome = (TextView) findViewById(R.id.navi_home);
		mHomeArrow = findViewById(R.id.navi_home_arrow);
		mNodesLayout = (HorizontalScrollView) findViewById(R.id.navi_items_layout);
		mNodesLayout.setOverScrollMode(HorizontalScrollView.OVER_SCROLL_NEVER);
		mRootLayout = (LinearLayout) findViewById(R.id.navi_root_layout);
		mNodes = (LinearLayout) findViewById(R.id.navi_nodes_layout);

		mHome.setOnClickListener(mHomeListener);

		// Without a path the bar stays empty until setCurrentPath is called.
		if (null != vrtlPath)
			updateNavBar(vrtlPath);
	}

	private void updateNavBar(String path) {
		mItems = getNodes(path);
		doUpdateNavBar(mItems);
	}

	/**
	 * Keeps the VrtlPath so doClick can move it; mItems is not touched by this overload.
	 */
	private void updateNavBar(final VrtlPath vrtlPath) {
		this.mPath = vrtlPath;
		doUpdateNavBar(vrtlPath.toStringArray());
	}

	/**
	 * Example: items {"a","b","c"} with pinRoot true put "a" in mRootLayout and "b", "c" in
	 * mNodes, and only "c" loses its arrow. An empty array leaves both containers empty and just
	 * hides the home arrow.
	 */
	private void doUpdateNavBar(String[] items) {
		mRootLayout.removeAllViews();
		mNodes.removeAllViews();
		if (items.length == 0) {
			mHomeArrow.setVisibility(View.GONE);
			return;
		}
		mHomeArrow.setVisibility(View.VISIBLE);

		NavBarItem rootItem = new NavBarItem(getContext(), this, 0, items[0]);
		View rootView = rootItem.getView();
		rootView.setEnabled(isEnabled);
		if(pinRoot)
			mRootLayout.addView(rootView);
		else
			mNodes.addView(rootView);

		NavBarItem lastItem = rootItem;
		for (int i = 1; i < items.length; i++) {
			NavBarItem item = new NavBarItem(getContext(), this, i, items[i]);
			View itemView = item.getView();
			itemView.setEnabled(isEnabled);
			mNodes.addView(itemView);
			lastItem = item;
		}
		lastItem.setLast();
		if (isAutoScrollEnd)
			scrollEnd();
	}

	/**
	 * One segment view that remembers its position, so a click can report that index back to the
	 * owning bar.
	 */
	class NavBarItem {
		int mIndex = -1;
		TextView mText;
		View mView;
		View arrow;
		PathNaviBar mOwner;

		public NavBarItem(Context context, PathNaviBar parent, int index,
				String cell) {
			mIndex = index;
			mOwner = parent;
			mView = View.inflate(context, R.layout.widget_navbar_item, null);
			arrow = mView.findViewById(R.id.navi_item_arrow);
			mText = (TextView) mView.findViewById(R.id.navi_item_title);
			mText.setText(cell);
			mView.setOnClickListener(mOnClickListener);
		}

		void setLast() {
			arrow.setVisibility(View.GONE);
		}

		public int getIndex() {
			return mIndex;
		}

		public View getView() {
			return mView;
		}

		private OnClickListener mOnClickListener = new OnClickListener() {

			@Override
			public void onClick(View v) {
				mOwner.OnItemClick(mIndex);
			}
		};

	}

	/**
	 * Order matters: the VrtlPath is moved and the bar rebuilt first, so the callback below
	 * receives the already-updated path, and the string listeners come after it.
	 */
	private void doClick(int index) {
		if (!isEnabled)
			return;
		mCurrent = index;
		if (null != mPath) {
			mPath.jumpTo(index);
			updateNavBar(mPath);
		}
		if (null != mChangedCallBack)
			mChangedCallBack.onClick(mPath);

		// Builds the path from the segments before the clicked one: with mItems {"a","b","c"} and
		// index 2 the string is "a/b", and index 0 gives "". The bar is rebuilt from that string
		// before the listener runs.
		if (null != mNavChangedListener) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < index; i++) {
				sb.append(mItems[i]);
				if (i < (index - 1))
					sb.append("/");
			}
			updateNavBar(sb.toString());
			mNavChangedListener.onClick(sb.toString());
		}

		// Includes the clicked segment: index 2 over {"a","b","c"} gives "a/b/c". The bar is
		// rebuilt only when the listener returns true.
		if (null != mNavPathChangedListener) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i <= index; i++) {
				sb.append(mItems[i]);
				if (i < index)
					sb.append("/");
			}
			if (mNavPathChangedListener.onClick(sb.toString(), index))
				updateNavBar(sb.toString());
		}

	}

	/**
	 * Backslashes become slashes and leading slashes are stripped, so "\\a\\b/" gives {"a","b"},
	 * because split drops trailing empty strings. A doubled inner slash keeps an empty segment
	 * ("a//b" gives {"a","","b"}). Null, empty or all-slash input gives an empty array.
	 */
	private String[] getNodes(String path) {
		if (TextUtils.isEmpty(path))
			return new String[0];
		String tmpPath = path.replace("\\", "/");
		while (tmpPath.startsWith("/")) {
			tmpPath = tmpPath.substring(1);
		}
		if (TextUtils.isEmpty(tmpPath))
			return new String[0];
		return tmpPath.split("/");
	}

}
