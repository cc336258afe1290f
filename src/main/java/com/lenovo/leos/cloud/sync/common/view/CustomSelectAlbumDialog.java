/*
 * Dialog that lets the user pick a cloud photo album or create a new one by name. onCreate
 * inflates the layout, wires the listeners and starts a background load of the album list through
 * CloudImageManagerImpl. The loading, list and error panes are switched by the three show methods
 * as the load starts, succeeds or fails. Tapping a row, or creating an album successfully, goes
 * through albumSelected, which saves the album through AlbumUtils, notifies the listener and
 * dismisses. The adapter's list also backs the duplicate-name check run before an album is
 * created.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.CloudImageManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CustomSelectAlbumDialog extends CustomDialog implements
		View.OnClickListener {

	private View mAddView;
	private AlbumListAdapter mAdapter;
	private ListView mListView;
	private OnAlbumSelectedListener onSelectedListener;
	private View mLoadingView;
	private View mErrorView;
	private EditText albumName;
	private Context context;
	private CloudImageManagerImpl mImageManager;
	private View mEditView;
	private View mLineView;
	public CustomSelectAlbumDialog(Context context) {
		super(context, false, null);
		this.context=context;
		// Fetched once here and shared by the load and create tasks, which call it from background
		// threads.
		mImageManager = CloudImageManagerImpl.getInstance(context);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View contentView = LayoutInflater.from(mContext).inflate(
				R.layout.v4_photo_dialog_select_album, null);
		setView(contentView);
		
		albumName = (EditText) contentView
				.findViewById(R.id.album_name);
		mEditView = albumName;
		mLineView = contentView.findViewById(R.id.photo_line);
		mAddView = contentView.findViewById(R.id.photo_select_album_add);
		mAddView.setOnClickListener(this);
		// The add button is shown only while the name field has focus.
		albumName.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					mAddView.setVisibility(View.VISIBLE);
				} else {
					mAddView.setVisibility(View.GONE);
				}
			}
		});
		mLoadingView = contentView.findViewById(R.id.photo_loading);
		mErrorView = contentView.findViewById(R.id.photo_error);
		TextView text = (TextView) mErrorView.findViewById(R.id.network_set);
		View.OnClickListener onClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				NetworksUtil.opentNetworkSettingActivity(context);
			}
		};
		text.setOnClickListener(onClickListener);
		TextView refresh = (TextView) mErrorView
				.findViewById(R.id.network_refresh);
		View.OnClickListener refreshClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retrying re-runs the whole load, and its onPreExecute switches back to the
				// loading pane.
				startLoadAlbum();
			}
		};
		refresh.setOnClickListener(refreshClickListener);
		mListView = (ListView) contentView.findViewById(R.id.album_list);
		// The adapter starts empty; findAlbum checks this same list object when names are
		// compared.
		List<Album> empty = new ArrayList<Album>();
		mAdapter = new AlbumListAdapter(getContext(),
				R.layout.v4_photo_select_album_item, R.id.photo_album_title, empty);
		mListView.setAdapter(mAdapter);
		
		startLoadAlbum();
		
		super.onCreate(savedInstanceState);
	}

	private void startLoadAlbum() {
		new loadAlbumTask().execute();
	}

	/**
	 * Each execute fetches the albums off the UI thread, then fills the adapter and chooses the
	 * list or error pane on the UI thread.
	 */
	private class loadAlbumTask extends AsyncTask<Void, Void, List<Album>> {

		@Override
		protected List<Album> doInBackground(Void... params) {
			List<Album> list = null;
			try {
				list = mImageManager.getAlbumList();
				// Moves the album whose id matches the saved normal album to the front and treats
				// all others as equal. Collections.sort is stable, so the rest keep their fetched
				// order: [B, A(saved), C] becomes [A, B, C].
				Collections.sort(list, new Comparator<Album>() {

					@Override
					public int compare(Album lhs, Album rhs) {
						Album normalAlbum = AlbumUtils.getNormalAlbum();
						boolean l = normalAlbum.albumId.equals(lhs.albumId);
						boolean r = normalAlbum.albumId.equals(rhs.albumId);
						return l == r ? 0 : (l ? -1 : 1);
					}
				});
			} catch (Exception e) {
				e.printStackTrace();
			}
			return list;
		}

		@Override
		protected void onPostExecute(List<Album> result) {
			if (mAdapter != null) {
				mAdapter.clear();
				// An empty album list is handled like a failed load and shows the error pane.
				if (result != null && !result.isEmpty()) {
					mAdapter.setData(result);
					showNormalView();
				} else {
					mAdapter.clear();
					mAdapter.notifyDataSetChanged();
					showErrorView();
				}
			}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			showLoadingView();
		}

	}

	protected void albumSelected(Album a) {
		// Saving the choice makes this album sort to the top, with the check mark, the next time
		// the list loads.
		AlbumUtils.saveNormalAlbum(a);
		if (onSelectedListener != null) {
			onSelectedListener.onSelected(a);
		}
		dismiss();
	}

	public static interface OnAlbumSelectedListener {
		public void onSelected(Album a);
	}

	protected class AlbumListAdapter extends ArrayAdapter<Album> implements View.OnClickListener{

		private int mResource;
		private LayoutInflater inflater;
		private ImageLoadTask task;
		private List<Album> albumList;

		public AlbumListAdapter(Context context, int resource,
				int textViewResourceId, List<Album> objects) {
			super(context, resource, textViewResourceId, objects);
			mResource = resource;
			inflater = LayoutInflater.from(context);
			task = TaskFactory.getCloudImageLoadTask(context);
			albumList=objects;
		}

		public void setData(List<Album> list) {
			// Auto-notify is turned off so the adds do not each refresh the list. The single
			// notifyDataSetChanged at the end redraws once and, per ArrayAdapter, turns
			// auto-notify back on.
			setNotifyOnChange(false);
			clear();
			if (list != null) {
				for (Album a : list) {
					add(a);
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View fConvertView, ViewGroup parent) {
			View convertView = fConvertView;
			if (convertView == null) {
				convertView = inflater.inflate(mResource, parent, false);
			}

			Album a = getItem(position);
			if (a != null) {
				// The default icon is set before any load, so a recycled row never shows the
				// previous album's thumbnail while the new one loads.
				setDefaultIcon(convertView, R.id.photo_album_picture);

				if (a.coverImage != null) {
					loadAlbumImage(a, convertView, R.id.photo_album_picture);
				}

				TextView title = (TextView) convertView
						.findViewById(R.id.photo_album_title);

				title.setText(a.albumName);

				TextView desc = (TextView) convertView
						.findViewById(R.id.photo_album_desc);

				String imageCount = Integer.toString(a.getImagesCount());
				desc.setText(getContext().getString(R.string.photo_group_number,
						imageCount));
				
				
				ImageView checked = (ImageView) convertView
						.findViewById(R.id.photo_album_selected);
				// Only row 0 gets the check mark; after the sort that is the saved album, when it
				// is in the list.
				if (position==0) {
					checked.setVisibility(View.VISIBLE);
				} else {
					checked.setVisibility(View.GONE);
				}

				// The album stored as the tag is read back by onClick to know which row was
				// tapped.
				convertView.setTag(a);
				convertView.setOnClickListener(this);
			}

			return convertView;
		}

		void loadAlbumImage(final Album a, View convertView, int id) {
			ImageSyncLoadCallBack callback = null;

			final View itemView = convertView;
			itemView.findViewById(id).setTag(a.albumId);
			callback = new ImageSyncLoadCallBack(itemView, a.albumId, false,
					true) {

				@Override
				protected void reloadImage() {
					// A reload asks for the same album's thumbnail again, with this same callback.
					task.loadAlbumThumbnail(a, this);
				}
			};
			task.loadAlbumThumbnail(a, callback);
		}

		void setDefaultIcon(View convertView, int id) {
			ImageView image = (ImageView) convertView.findViewById(id);
			image.setImageResource(R.drawable.v4_default_photo);
		}

		/**
		 * Exact, case-sensitive match on albumName; the caller passes the trimmed input.
		 */
		public boolean findAlbum(String name) {
			boolean yes=false;
			if (albumList != null) {
				for (Album a : albumList) {
					if(a.albumName.equals(name)){
						yes=true;
						break;
					}
				}
			}
			return yes;
		}

		@Override
		public void onClick(View v) {
			Album a=(Album) v.getTag();
			if (a != null && mAdapter != null) {
				notifyDataSetChanged();
				albumSelected(a);
			}
		}

	}

	public void showNormalView() {
		mListView.setVisibility(View.VISIBLE);
		mErrorView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
		mEditView.setVisibility(View.VISIBLE);
		mLineView.setVisibility(View.VISIBLE);
		mAddView.setVisibility(View.GONE);
		albumName.requestFocus();
	}

	public void showLoadingView() {
		mListView.setVisibility(View.GONE);
		mErrorView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
		mEditView.setVisibility(View.GONE);
		mLineView.setVisibility(View.GONE);
		
	}

	public void showErrorView() {
		mListView.setVisibility(View.GONE);
		mErrorView.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.GONE);
		mEditView.setVisibility(View.GONE);
		mLineView.setVisibility(View.GONE);
	}

	public void setOnAlbumSelectedListener(OnAlbumSelectedListener l) {
		onSelectedListener = l;
	}

	@Override
	public void onClick(View v) {
		String name=albumName.getText().toString().trim();
		if("".equals(name)){
			ToastUtil.showMessage(mContext, R.string.photo_album_name_not_be_null);
			return;
		} else if (!TextUtils.isEmpty(name) && name.length() > 20) {
			ToastUtil
					.showMessage(mContext, R.string.dialog_edit_hint);
			return;
		}
		
		boolean find=mAdapter.findAlbum(name);
		if(find){
			ToastUtil.showMessage(mContext, R.string.photo_album_name_dup);
			return;
		}
		
		showLoadingView();
		
		final Album a=new Album();
		a.albumName=name;

		AsyncTask<Album, Void, Album> createAlbum=new AsyncTask<Album, Void, Album>(){

			@Override
			protected Album doInBackground(Album... params) {
				Album a=params[0];
				try {
					// An empty id returned here still counts as success, with albumId left unset;
					// only an exception counts as failure.
					String created=mImageManager.createAlbum(a);
					if(!TextUtils.isEmpty(created)){
						a.albumId=created;
					}
				} catch (Exception e) {
					e.printStackTrace();
					a=null;
				}
				return a;
			}

			@Override
			protected void onPostExecute(Album a) {
				// On failure the list pane returns without a reload, and a toast names the create
				// operation.
				if(a==null){
					showNormalView();
					ToastUtil.showMessage(mContext, mContext.getString(R.string.photo_album_operate_failed,
							mContext.getString(R.string.photo_album_operate_create)));
				}else{
					albumSelected(a);
				}
			}
			
		};
		
		createAlbum.execute(a);
	}
}
