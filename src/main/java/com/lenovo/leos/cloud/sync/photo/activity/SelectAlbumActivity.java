/*
 * Shows the user's cloud photo albums in a list so one can be picked or a new one created, and
 * hands the chosen album back to the caller. onCreateBody wires up the views and starts a support
 * Loader whose background load asks CloudImageManagerImpl for the album list. onLoadFinished then
 * fills AlbumListAdapter and switches between the loading, list and error views. Tapping a row, or
 * creating an album through CloudPhotoDialog, ends in albumSelected, which puts the album in the
 * result intent and finishes. selectId, the id of the chosen album, is shared by the activity and
 * the adapter's check mark and is kept across recreation through the saved state.
 */
package com.lenovo.leos.cloud.sync.photo.activity;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.Loader;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.activity.IOSActivity;
import com.lenovo.leos.cloud.sync.common.view.ImageSyncLoadCallBack;
import com.lenovo.leos.cloud.sync.photo.domain.Album;
import com.lenovo.leos.cloud.sync.photo.manager.impl.CloudImageManagerImpl;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory;
import com.lenovo.leos.cloud.sync.photo.view.CloudPhotoDialog;

import java.util.ArrayList;
import java.util.List;

public class SelectAlbumActivity extends IOSActivity implements CloudPhotoDialog.onConfirmListener,
		LoaderManager.LoaderCallbacks<List<Album>> {
	/**
	 * Id of the album marked as chosen; while it is null, the first row gets the check mark
	 * instead.
	 */
	private String selectId = null;
	private AlbumListAdapter mAdapter;
	private CloudImageManagerImpl mImageManager;

	private ListView mListView;
	private View mAddView;
	private View mLoadingView;
	private View mErrorView;

	/**
	 * Kept so later loads rerun this same loader rather than asking the LoaderManager again.
	 */
	private Loader<List<Album>> initLoader;

	@Override
	protected void onCreateBody(final Bundle savedInstanceState) {
		setContentView(R.layout.photo_select_album);
		Intent intent = getIntent();
		if (null != intent) {
			// 获取当前选择的相册ID
			selectId = intent.getStringExtra("albumId");
		}
		// The intent's extra wins; the saved bundle is read only when the intent gave no id.
		if (selectId == null && null != savedInstanceState) {
			// 从savedInstanceState中获取相册ID
			selectId = savedInstanceState.getString("albumId");
		}

		this.setToobarBackgroundColor();
		final Context context = this.getApplicationContext();
		mImageManager = CloudImageManagerImpl.getInstance(context);

		mAddView = findViewById(R.id.photo_select_album_add);
		mAddView.setOnClickListener(this);
		mLoadingView = findViewById(R.id.photo_loading);
		mErrorView = findViewById(R.id.photo_error);
		TextView set = (TextView) mErrorView.findViewById(R.id.app_list_set);
		set.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Networks.opentNetworkSettingActivity(SelectAlbumActivity.this);
			}
		});
		TextView refresh = (TextView) mErrorView.findViewById(R.id.app_list_refresh);
		refresh.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Retries with the bundle captured at creation, which reruns the existing loader.
				startLoadAlbum(savedInstanceState);
			}
		});

		mListView = (ListView) findViewById(R.id.photo_select_album_list);

		// The list gets an empty adapter at once so it can be drawn before any albums arrive.
		List<Album> empty = new ArrayList<Album>();
		mAdapter = new AlbumListAdapter(context, R.layout.photo_select_album_item, R.id.photo_album_title, empty);
		mListView.setAdapter(mAdapter);

		startLoadAlbum(savedInstanceState);

	}

	private void startLoadAlbum(Bundle savedInstanceState) {
		// The first call creates the loader with id 0, which runs onCreateLoader and so shows the
		// loading view.
		if (null == initLoader) {
			initLoader = getSupportLoaderManager().initLoader(0, savedInstanceState, this);
		}
		// reset followed by forceLoad makes every call run loadInBackground again, even when a
		// result is already held.
		initLoader.reset();
		initLoader.forceLoad();
	}

	protected void setToobarBackgroundColor() {
		// 修改bg_smooth父视图的背景颜色
		View temp = findViewById(R.id.bg_smooth);
		if (null != temp) {
			// The colour goes on the parent of bg_smooth, not on that view itself; nothing changes
			// if either view is absent.
			temp = (View) temp.getParent();
			if (null != temp) {
				int bgColor = getResources().getColor(R.color.photo_select_album_bg);
				temp.setBackgroundColor(bgColor);
			}
		}
	}

	protected void albumSelected(Album album) {
		Intent ret = new Intent();
		// The caller reads the album from the extra named album; the cast throws unless Album is
		// Parcelable.
		ret.putExtra("album", (Parcelable) album);
		setResult(RESULT_CANCELED, ret);
		finish();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the id under the same key that onCreateBody reads back from the bundle.
		if (null != outState && null != selectId) {
			// 保存当前选择的相册ID
			outState.putString("albumId", selectId);
		}
	}

	@Override
	public void onClick(View v) {
		final int id = v.getId();
		if (id == R.id.photo_select_album_add) {
			CloudPhotoDialog dialog = new CloudPhotoDialog(this);
			dialog.setOnConfirmListener(this);
			dialog.showCreateDialog();
		} else {
			super.onClick(v);
		}

	}

	@Override
	public void onConfirmed(int state, String inputText) {
		switch (state) {
		// For state 0, a name already in the list shows a toast and stops; otherwise control falls
		// through into default and creates the album, while other states create it without the
		// check.
		case 0:
			if (mAdapter.findAlbum(inputText)) {
				Toast.makeText(this, R.string.photo_album_name_dup, Toast.LENGTH_SHORT).show();
				break;
			}
		default: {
			Album album = new Album();
			// A null name becomes noname; any other name is trimmed before it is sent.
			album.albumName = (inputText != null ? inputText.trim() : "noname");
			AsyncTask<Album, Void, Album> createAlbum = new AsyncTask<Album, Void, Album>() {

				@Override
				protected Album doInBackground(Album... params) {
					Album target = params[0];
					try {
						// If the server returns an empty id the album keeps its old id; any
						// exception turns the result into null.
						String albumId = mImageManager.createAlbum(target);
						if (!TextUtils.isEmpty(albumId)) {
							target.albumId = albumId;
						}
					} catch (Exception e) {
						e.printStackTrace();
						target = null;
					}
					return target;
				}

				@Override
				protected void onPostExecute(Album result) {
					// Null means the create failed and a toast is shown; otherwise the new album
					// is returned just like a tapped row.
					if (result == null) {
						toast(getString(R.string.photo_album_operate_failed,
								getString(R.string.photo_album_operate_create)), Toast.LENGTH_SHORT);
					} else {
						albumSelected(result);
					}
				}
			};
			createAlbum.execute(album);
			break;
		}

		}

	}

	@Override
	public Loader<List<Album>> onCreateLoader(int id, Bundle args) {
		// Runs only when the loader is first created, not when it is reloaded.
		showLoadingView();
		return new AsyncTaskLoader<List<Album>>(getApplicationContext()) {

			@Override
			public List<Album> loadInBackground() {
				// Any exception yields null, which onLoadFinished shows as the error view.
				List<Album> albums = null;
				try {
					albums = mImageManager.getAlbumList();
				} catch (Exception e) {
					e.printStackTrace();
				}
				return albums;
			}
		};
	}

	@Override
	public void onLoadFinished(Loader<List<Album>> loader, List<Album> albums) {
		// A null result shows the error view; an empty list shows the normal view.
		if (null != albums) {
			// setData replaces the rows, so an empty list shows the normal view with no rows.
			mAdapter.setData(albums);
			showNormalView();
		} else {
			mAdapter.clear();
			mAdapter.notifyDataSetChanged();
			showErrorView();
		}
	}

	@Override
	public void onLoaderReset(Loader<List<Album>> loader) {
		// Guarded because this can run before onCreateBody has built the adapter.
		if (null != mAdapter) {
			mAdapter.clear();
		}
	}

	/**
	 * Each of the three show methods leaves exactly one state visible: the list with the add
	 * button, the loading view, or the error view.
	 */
	public void showNormalView() {
		mAddView.setVisibility(View.VISIBLE);
		mListView.setVisibility(View.VISIBLE);
		mErrorView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.GONE);
	}

	public void showLoadingView() {
		mAddView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mErrorView.setVisibility(View.GONE);
		mLoadingView.setVisibility(View.VISIBLE);
	}

	public void showErrorView() {
		mAddView.setVisibility(View.GONE);
		mListView.setVisibility(View.GONE);
		mErrorView.setVisibility(View.VISIBLE);
		mLoadingView.setVisibility(View.GONE);
	}

	/**
	 * Binds each album to a row and, as the rows' click listener, passes a tapped album to
	 * albumSelected.
	 */
	protected class AlbumListAdapter extends ArrayAdapter<Album> implements View.OnClickListener {
		private int mResource;
		private LayoutInflater inflater;
		private ImageLoadTask task;
		/**
		 * The same list reference given to the superclass; findAlbum scans it.
		 */
		private List<Album> albumList;

		public AlbumListAdapter(Context context, int resource, int textViewResourceId, List<Album> albums) {
			super(context, resource, textViewResourceId, albums);
			this.mResource = resource;
			this.inflater = LayoutInflater.from(context);
			this.task = TaskFactory.getCloudImageLoadTask(context);
			this.albumList = albums;
		}

		public void setData(List<Album> albums) {
			// Notification is paused during clear and add so the list redraws once at the end;
			// notifyDataSetChanged also turns automatic notification back on.
			setNotifyOnChange(false);
			clear();
			if (null != albums) {
				for (Album album : albums) {
					add(album);
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			View view;
			// Inflates a row only when there is no recycled view to reuse.
			if (convertView == null) {
				view = this.inflater.inflate(this.mResource, parent, false);
			} else {
				view = convertView;
			}

			Album album = this.getItem(position);
			if (null != album) {
				// The default icon is set first, so a recycled row never keeps the last album's
				// cover while a thumbnail loads or when there is no cover.
				this.setDefaultIcon(view, R.id.photo_album_picture);
				if (album.coverImage != null) {
					this.loadAlbumImage(album, view, R.id.photo_album_picture);
				}
				TextView title = ((TextView) view.findViewById(R.id.photo_album_title));
				title.setText(album.albumName);
				Context context = getContext();
				TextView desc = ((TextView) view.findViewById(R.id.photo_album_desc));
				String photoCount = Integer.toString(album.getImagesCount());
				desc.setText(context.getString(R.string.photo_group_number, photoCount));
				ImageView selected = ((ImageView) view.findViewById(R.id.photo_album_selected));
				// Example: with selectId null, row 0 shows the mark; with selectId equal to a
				// row's albumId, that row shows it and every other row hides it.
				if ((selectId == null && position == 0) || TextUtils.equals(album.albumId, selectId)) {
					selected.setVisibility(View.VISIBLE);
				} else {
					selected.setVisibility(View.GONE);
				}
				// onClick reads the album back from this tag.
				view.setTag(album);
				view.setOnClickListener(this);
			}
			return view;
		}

		void loadAlbumImage(final Album album, final View itemView, final int imageId) {
			// The picture view is tagged with the album id, and the same id is handed to the
			// callback.
			itemView.findViewById(imageId).setTag(album.albumId);
			task.loadAlbumThumbnail(album, new ImageSyncLoadCallBack(itemView, album.albumId) {
				@Override
				protected void reloadImage() {
					// A reload asks for the thumbnail again with this same callback.
					task.loadAlbumThumbnail(album, this);
				}
			});
		}

		void setDefaultIcon(View view, int imageId) {
			((ImageView) view.findViewById(imageId)).setImageResource(R.drawable.default_photo);
		}

		public boolean findAlbum(String albumName) {
			boolean found = false;
			if (albumList != null) {
				for (Album album : albumList) {
					// Exact, case-sensitive comparison; the first match ends the scan.
					if (album.albumName.equals(albumName)) {
						found = true;
						break;
					}
				}
			}
			return found;
		}

		@Override
		public void onClick(View v) {
			Album album = (Album) v.getTag();
			if (null != album && SelectAlbumActivity.this.mAdapter != null) {
				// Updating selectId and redrawing moves the check mark to the tapped row before
				// the activity finishes.
				selectId = album.albumId;
				notifyDataSetChanged();
				albumSelected(album);
			}
		}

	}

}
