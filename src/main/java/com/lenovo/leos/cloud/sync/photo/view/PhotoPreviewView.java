/*
 * Lays out a backup settings panel: a title with the selected photo count, the default album line,
 * and two radio rows for compressed or original quality. The default album is read through
 * AlbumUtils before inflation because its label is filled during it, and a new choice given to
 * setNormalAlbum(Album) is saved back the same way. Quality lives in the AUTO_PHOTO_QUALITY
 * setting, which is read at inflation to set the radios and written on each tap. Each write also
 * records a tracking event through reaperRecord. The default album row opens SelectAlbumActivity
 * through the host activity.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.WeakRunUtil;
import com.lenovo.leos.cloud.sync.photo.activity.SelectAlbumActivity;
import com.lenovo.leos.cloud.sync.photo.domain.Album;
import com.lenovo.leos.cloud.sync.photo.util.AlbumUtils;

public class PhotoPreviewView extends LinearLayout implements View.OnClickListener {

    private TextView  numberView,normalAlbumView;
    private Button mBnCancel;
    private Album mAlbum;
    private Activity activity;
    private View albumItemView; 
    private View compressItemView;
    private View originalItemView;
    private ImageView compressRadio;
    private ImageView originalRadio;
    private Context mContext;
    
    
    public PhotoPreviewView(Context context, AttributeSet as) {
        super(context, as);
        this.mContext = context;
        // Loaded before initInflater because the label text is built from it. It may be null, and
        // then the label keeps its layout text.
        mAlbum = AlbumUtils.getNormalAlbum(mContext);
        this.initInflater();
    }

    public void initInflater() {
        LayoutInflater inflater = LayoutInflater.from(mContext);
        View view = inflater.inflate(R.layout.photo_preview_layout, null);
        this.addView(view, new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));

        if (view != null) {
            mBnCancel = (Button) view.findViewById(R.id.photo_bn_cancel_id);
            numberView = (TextView) view.findViewById(R.id.photo_preview_title);
            normalAlbumView = (TextView) view.findViewById(R.id.set_normal_text);
            if(mAlbum != null) {
                normalAlbumView.setText(mContext.getString(R.string.photo_backup_setnormal_text, mAlbum.albumName));
            }
            albumItemView = view.findViewById(R.id.select_normal);
            albumItemView.setOnClickListener(this);
            compressItemView = view.findViewById(R.id.select_quality);
            originalItemView = view.findViewById(R.id.select_quality1);
            compressItemView.setOnClickListener(this);
            originalItemView.setOnClickListener(this);
            compressRadio = (ImageView) view.findViewById(R.id.quality_compress_radio);
            originalRadio = (ImageView) view.findViewById(R.id.quality_original_radio);
            readSetting();
        }
    }
    
    /**
     * Requires a default album: mAlbum is null when AlbumUtils found none and
     * setNormalAlbum(Album) has not been given one since.
     */
    public String getBackupAlbumId() {
        return mAlbum.albumId;
    }
    
    // Quality 10 means original, anything else compressed
    private void readSetting() {
        // With no stored value, the default of 10 selects original.
        int photoQuality = SettingTools.readInt(mContext, "AUTO_PHOTO_QUALITY", 10);
        if(photoQuality == 10) {
            originalRadio.setImageResource(R.drawable.btn_radio_on);
            compressRadio.setImageResource(R.drawable.btn_radio_off);
        } else {
            originalRadio.setImageResource(R.drawable.btn_radio_off);
            compressRadio.setImageResource(R.drawable.btn_radio_on);
        }
    }
    
    public void setPhotoNumber(int number) {
        // The formatted string is parsed as HTML, so markup in the resource styles the count.
        numberView.setText(Html.fromHtml(mContext.getString(R.string.photo_backup_selected_number_text, number)));
    }

    /**
     * Changes only the label; mAlbum and the saved default stay as they were.
     */
    public void setNormalAlbum(String alumName) {
        normalAlbumView.setText(mContext.getString(R.string.photo_backup_setnormal_text, alumName));
    }

    /**
     * A null album is ignored. Otherwise the album becomes the one getBackupAlbumId returns and is
     * persisted before the label is updated.
     */
    public void setNormalAlbum(Album album) {
        if(album != null) {
            mAlbum = album;
            AlbumUtils.saveNormalAlbum(mContext, mAlbum);
            setNormalAlbum(album.albumName);
        }
    }
    
    public void setActivity(Activity activity) {
        this.activity = activity;
    }
    
    public void setOnButtonClickListener(OnClickListener listener) {
        if (mBnCancel != null) {
            mBnCancel.setOnClickListener(listener);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.select_normal:
            Intent intent = new Intent(mContext, SelectAlbumActivity.class);
            // Needs setActivity to have been called; the album id is passed when a default album
            // is present; request code 0.
            if (mAlbum != null) {
                intent.putExtra("albumId", mAlbum.albumId);
            }
            activity.startActivityForResult(intent, 0);
            break;
        // Each quality row updates both radios itself and stores 6 for compressed or 10 for
        // original, matching the test in readSetting.
        case R.id.select_quality:
            originalRadio.setImageResource(R.drawable.btn_radio_off);
            compressRadio.setImageResource(R.drawable.btn_radio_on);
            saveSetting(6);
            break;
        case R.id.select_quality1:
            originalRadio.setImageResource(R.drawable.btn_radio_on);
            compressRadio.setImageResource(R.drawable.btn_radio_off);
            saveSetting(10);
            break;
        }
    }
    
    /**
     * Only -1 records status 0. The callers here pass 6 or 10, so they record status 1 with the
     * value as text, such as "6".
     */
    private void saveSetting(int photoQuality) {
        SettingTools.saveInt(mContext, "AUTO_PHOTO_QUALITY", photoQuality);
        if (photoQuality != -1) {
            this.reaperRecord(mContext, 1, "1", "" + photoQuality);
        } else {
            this.reaperRecord(mContext, 0, "1", "" + photoQuality);
        }
    }
    
    /**
     * 埋点
     * 
     * @param context
     * @param status
     *            模块状态
     * @param switchType
     *            开关类型
     * @param switchValue
     *            开关状态
     */
    public void reaperRecord(final Context context, final int status, final String switchType,
            final String switchValue) {
        // Sets parameter slots 1 and 2 before trackEvent inside the same runnable, so both are in
        // place when the event goes out with the user name and status. WeakRunUtil.execute decides
        // where the runnable runs.
        WeakRunUtil.execute(new Runnable() {
            @Override
            public void run() {
                ReaperUtil.setParam(1, "switcherType", switchType);
                ReaperUtil.setParam(2, "switcherValue", switchValue);
                ReaperUtil.trackEvent("PCMGen", "SET", Utility.getUserName(context), status);
            }
        });
    }
}
