/*
 * Intro pager of five inflated pages, with four indicator images below it. onCreate builds the
 * pager first, which also sets the content view, and only then looks up the indicator images. The
 * page-change listener repaints the indicators for the selected page. While the user drags forward
 * from the fourth page toward the last, it starts MainActivity2 and finishes, as does the finish
 * button on the fourth page. Page views are created once and reused by the adapter, which keeps no
 * saved state.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.lps.reaper.sdk.ReaperActivity;

import java.util.ArrayList;
import java.util.List;

public class IntroduceActivity extends ReaperActivity  {
	public static final String TAG = "IntroduceActivity";
	public static final int DEFAULT_PAGER = 0;
	private ViewGroup introduceMain;
	private ImageView img1;
	private ImageView img2;
	private ImageView img3;
	private ImageView img4;
	private ViewPager viewPager;
	private List<View> listViews;
	/**
	 * Pixel offset recorded on the first scroll callback of the fourth page; -1 means none is
	 * recorded yet.
	 */
	private int initPosition = -1;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Must run before the image lookups, because it sets the content view they are found in.
		initViewPager();

		img1 = (ImageView) findViewById(R.id.introduce_img1);
		img2 = (ImageView) findViewById(R.id.introduce_img2);
		img3 = (ImageView) findViewById(R.id.introduce_img3);
		img4 = (ImageView) findViewById(R.id.introduce_img4);
	}
	
	private void setOnButtonClickListener(View itemPage) {
		Button finishButton = (Button) itemPage.findViewById(R.id.finishButton);
		finishButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	Intent intent = new Intent(IntroduceActivity.this, MainActivity2.class);
		    	startActivity(intent);
		    	finish();
			}
		});		
	}
	
	

	private void initViewPager() {
		introduceMain = (ViewGroup) getLayoutInflater().inflate(R.layout.introduce_main, null);
		setContentView(introduceMain);
		viewPager = (ViewPager) findViewById(R.id.viewPager);
		initListViews();
		viewPager.setAdapter(new ViewPagerAdapter());
		viewPager.setOnPageChangeListener(new ViewPagerOnPageChangeListener());
		viewPager.setCurrentItem(DEFAULT_PAGER);
	}
	
	private void initListViews() {
		LayoutInflater inflater = getLayoutInflater();
		listViews = new ArrayList<View>();
		listViews.add(inflater.inflate(R.layout.introduce_item1, null));
		listViews.add(inflater.inflate(R.layout.introduce_item2, null));
		listViews.add(inflater.inflate(R.layout.introduce_item3, null));
		View itemPage4 = inflater.inflate(R.layout.introduce_item4, null);
		Button finishButton = (Button) itemPage4.findViewById(R.id.finishButton);
		// setOnButtonClickListener below sets another listener on this same button, and a view
		// keeps only its latest click listener. A tap therefore starts MainActivity2 as well as
		// finishing.
		finishButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				IntroduceActivity.this.finish();
			}
		});
		listViews.add(itemPage4);
		setOnButtonClickListener(itemPage4);
		// The last page, index 4, is the target of the forward drag that hasEntry detects from
		// index 3.
		listViews.add(inflater.inflate(R.layout.introduce_item_last, null));
	}
	

	public class ViewPagerAdapter extends PagerAdapter {
		@Override
		public int getCount() {
			return listViews.size();
		}

		/**
		 * Pages are the views themselves, so an identity comparison matches a page to its key.
		 */
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Views are only detached here and stay in listViews, so instantiateItem later re-adds
			// the same instance.
			container.removeView(listViews.get(position));
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			container.addView(listViews.get(position));
			return listViews.get(position);
		}

		@Override
		public void restoreState(Parcelable arg0, ClassLoader arg1) {
		}

		@Override
		public Parcelable saveState() {
			// No state is saved, and restoreState ignores its input, so the pager keeps no state
			// across recreation.
			return null;
		}

		@Override
		public void finishUpdate(ViewGroup container) {
			super.finishUpdate(container);
		}

		@Override
		public void startUpdate(ViewGroup container) {
			super.startUpdate(container);
		}

		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			super.setPrimaryItem(container, position, object);
		}
	}

	public class ViewPagerOnPageChangeListener implements ViewPager.OnPageChangeListener {
		@Override
		public void onPageScrollStateChanged(int arg0) {
			Log.i(TAG, "onPageScrollStateChanged--arg0:" + arg0);

		}

		@Override
		public void onPageScrolled(int pageIndex, float positionOffset, int positionOffsetPixels) {
			Log.i(TAG, "onPageScrolled--arg0:" + pageIndex + "-arg1:" + positionOffset + "-arg2:" + positionOffsetPixels);
			if(hasEntry(pageIndex, positionOffsetPixels)) {
				Intent intent = new Intent(IntroduceActivity.this, MainActivity2.class);
				startActivity(intent);
				finish();
			}
		}
		
		/**
		 * With five pages, currentPage must be 3. The first callback there stores its offset, for
		 * example 10 px. A later one with a larger offset, for example 40 px, is a forward drag,
		 * so the stored value is reset and true is returned. Smaller or equal offsets, and every
		 * other page, return false.
		 */
		private boolean hasEntry(int currentPage, int currentPosition) {
			if(currentPage == listViews.size() - 2) {
				if(initPosition == -1) {
					initPosition = currentPosition;
				} else if(initPosition < currentPosition) {
					initPosition = -1;
					return true;
				} 
			}
			return false;
		}

		@Override
		public void onPageSelected(int id) {
			Log.i(TAG, "onPageSelected--arg0:" + id);

			// The indicator at the selected index gets introduce_img2 and the rest get
			// introduce_img1. Index 3 and the last page, index 4, both fall to the final branch
			// and mark the fourth image.
			if (id == 0) {
				img1.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.introduce_img2));
				img2.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.introduce_img1));
				img3.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.introduce_img1));
				img4.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.introduce_img1));

			} else if (id == 1) {
				img1.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.introduce_img1));
				img2.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.introduce_img2));
				img3.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.introduce_img1));
				img4.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.introduce_img1));
			} else if (id == 2) {
				img1.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.introduce_img1));
				img2.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.introduce_img1));
				img3.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.introduce_img2));
				img4.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.introduce_img1));
			} else {
				img1.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.introduce_img1));
				img2.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.introduce_img1));
				img3.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.introduce_img1));
				img4.setBackgroundDrawable(getResources().getDrawable(
						R.drawable.introduce_img2));
			}
		}
	}

	
}
