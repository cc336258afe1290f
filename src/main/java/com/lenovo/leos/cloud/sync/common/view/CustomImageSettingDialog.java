/*
 * A dialog for photo backup settings. It shows how many photos are selected, the name of the album
 * from AlbumUtils.getNormalAlbum, and two rows that choose compressed or original quality. The
 * quality is stored under "AUTO_PHOTO_QUALITY" through SettingTools: the original row saves 10 and
 * the compressed row saves 6. A click on the album row goes to the listener from setAlbumListener,
 * which is attached in onCreate and so must be set before it. The selected count can be set before
 * or after creation.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils;
import com.lenovo.leos.cloud.sync.R;

public class CustomImageSettingDialog extends CustomDialog implements
		View.OnClickListener {
	/**
	 * Fetched once at construction and again by updateNormalAlbum; onCreate shows its name only
	 * when it is non-null.
	 */
	private Album mAlbum = AlbumUtils.getNormalAlbum();

	private TextView numberView;
	private TextView normalAlbumView;

	private View albumItemView;

	private View compressItemView;
	private View originalItemView;
	private RadioButton compressRadio;
	private RadioButton originalRadio;
	private View.OnClickListener mAlbumListener;
	private int selectedCount;

	public CustomImageSettingDialog(Context context) {
		super(context,false, null);

	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		View view = LayoutInflater.from(mContext).inflate(R.layout.v4_photo_preview_layout, null);
		setView(view);

		numberView = (TextView) view
				.findViewById(R.id.photo_preview_title);
		normalAlbumView = (TextView) view.findViewById(R.id.set_normal_text);
		// Html.fromHtml renders any markup in the format string. setPhotoNumber sets the plain
		// string without it.
		numberView.setText(Html.fromHtml(mContext.getString(R.string.photo_backup_selected_number_text, selectedCount)));

		if (mAlbum != null) {
			normalAlbumView.setText(mAlbum.albumName);
		}

		albumItemView = view.findViewById(R.id.select_normal);
		// The listener is read at this point, so a later setAlbumListener does not reach the view.
		albumItemView.setOnClickListener(mAlbumListener);

		compressItemView = view.findViewById(R.id.select_quality);
		originalItemView = view.findViewById(R.id.select_quality1);
		compressItemView.setOnClickListener(this);
		originalItemView.setOnClickListener(this);

		compressRadio = (RadioButton) view
				.findViewById(R.id.quality_compress_radio);
		originalRadio = (RadioButton) view
				.findViewById(R.id.quality_original_radio);

		// This must follow the radio lookups above, because readSetting checks the buttons
		// directly.
		readSetting();

		super.onCreate(savedInstanceState);

	}
	
	public String getBackupAlbumId(){
		return mAlbum.albumId;
	}

	private void readSetting() {
		// A missing value defaults to 10, which means original. Any other stored value counts as
		// compressed, so 6 checks compressRadio.
		int quality = SettingTools.readInt("AUTO_PHOTO_QUALITY", 10);
		if (quality == 10) {
			originalRadio.setChecked(true);
			compressRadio.setChecked(false);
		} else {
			originalRadio.setChecked(false);
			compressRadio.setChecked(true);
		}
	}

	/**
	 * numberView exists only after onCreate, so this needs the dialog to be created first.
	 */
	public void setPhotoNumber(int number) {
		numberView.setText(mContext.getString(R.string.photo_backup_selected_number_text,
				number));
	}

	public void setNormalAlbum(String album) {
		normalAlbumView.setText(album);
	}

	public void updateNormalAlbum() {
		mAlbum = AlbumUtils.getNormalAlbum();
		setNormalAlbum(mAlbum.albumName);
	}

	private void saveSetting(int photoQuality) {
		SettingTools.saveInt("AUTO_PHOTO_QUALITY",
				photoQuality);
	}

	@Override
	public void onClick(View v) {
		// Each row click checks its own radio, clears the other, and saves at once: the compressed
		// row saves 6 and the original row saves 10.
		switch (v.getId()) {
		case R.id.select_quality:
			originalRadio.setChecked(false);
			compressRadio.setChecked(true);
			saveSetting(6);
			break;

		case R.id.select_quality1:
			originalRadio.setChecked(true);
			compressRadio.setChecked(false);
			saveSetting(10);
			break;
		}
	}

	/**
	 * Before onCreate, only the field is stored, and onCreate uses it when it fills numberView.
	 */
	public void setSelectedCount(int selectedCount) {
		this.selectedCount = selectedCount;
		if(numberView != null){
			numberView.setText(Html.fromHtml(mContext.getString(R.string.photo_backup_selected_number_text,
					selectedCount)));
		}
	}

	public void setAlbumListener(View.OnClickListener albumListener) {
		this.mAlbumListener = albumListener;
	}

}
