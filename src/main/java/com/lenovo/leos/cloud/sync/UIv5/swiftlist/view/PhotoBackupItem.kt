/*
 * Photo-backup card in the main list. findViews wires the close icon, the root and the embedded
 * PhotoBackupCardView, and bindOnMainThread fills the card from a PhotoBackupData entry. Tapping
 * the card opens HotPhotoAlbumActivity; both that tap and the close icon mark the data closed and
 * call notifyViewChanged. Every handler dereferences mPhotoData, so each assumes a bind has
 * already happened.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view

import android.content.Intent
import android.view.View
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.PhotoBackupData
import com.lenovo.leos.cloud.sync.UIv5.util.CommonUtils
import com.lenovo.leos.cloud.sync.photo.activity.HotPhotoAlbumActivity
import com.lenovo.leos.cloud.v5track.V5TraceEx

/**
 *@desc: 快照-照片备份卡片
 */
class PhotoBackupItem : MainListItem(), View.OnClickListener {

    private var mPhotoData: PhotoBackupData? = null
    private var cardTextView: PhotoBackupCardView? = null
    private var root: View? = null
    private var images: List<ImageInfo>? = null

    override fun findViews() {
        findViewById<CardTitleView>(R.id.card_title).setOnCloseListener(this)
        root = findViewById(R.id.root)
        root!!.setOnClickListener(this)
        cardTextView = findViewById(R.id.cardView)
        // After launching the album screen, this marks the data closed and notifies the list, the
        // same as pressing close.
        cardTextView!!.setClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                V5TraceEx.clickEventGroup(
                    mPhotoData!!.itemType().name,
                    "card",
                    "Up",
                    "Photo",
                    "back"
                )
                val context = mPhotoData!!.activity
                val intent = Intent(context, HotPhotoAlbumActivity::class.java)
                mPhotoData!!.activity.startActivity(intent)
                mPhotoData!!.isClosed = true
                notifyViewChanged(mPhotoData!!.activity)
            }
        })
    }

    override fun bindOnMainThread(data: Any) {
        if (data is PhotoBackupData) {
            mPhotoData = data as PhotoBackupData?
            if (mPhotoData!!.entry != null && mPhotoData!!.entry.images != null) {
                if (mPhotoData!!.entry.images != null && !(mPhotoData?.entry?.images?.size == 0)) {
                    // images must be set before buildHotPhotosTips runs, because it reads the
                    // list's size for the count in the message.
                    images = mPhotoData!!.entry.images
                    cardTextView!!.setImages(mPhotoData!!.entry.images)
                    cardTextView!!.setDescription(
                        buildHotPhotosTips(
                            mPhotoData?.entry?.albums
                        )
                    )
                    V5TraceEx.contentShowEvent("Mainpage", "Group", mPhotoData!!.itemType().name, null)
                }
            }
        }
    }

    override fun onClick(v: View) {
        val id = v.id
        // root also routes its clicks here, but only the close icon's id triggers an action.
        if (id == R.id.iv_close) {
            V5TraceEx.clickEventGroup(mPhotoData!!.itemType().name, "card", "Close", null, null)
            mPhotoData!!.isClosed = true
            notifyViewChanged(mPhotoData!!.activity)
        }
    }

    /**
     * Joins at most two decorated album names with 、 and appends v6_wait when more albums exist,
     * then formats v6_photo_show_need_backup with that text and the image count. For albums A, B,
     * C and 40 images, the name part is A、B followed by the v6_wait string. Null or empty albums
     * return an empty string directly, without the template.
     */
    private fun buildHotPhotosTips(albums: List<Album>?): String {
        val hotPhotoSb = StringBuilder("")
        if (albums == null || albums.isEmpty()) {
            return hotPhotoSb.toString()
        }
        hotPhotoSb.append(
            CommonUtils
                .decorateAlbumName(
                    mPhotoData!!.activity,
                    albums[0].albumName
                )
        )
        if (albums.size >= 2) {
            hotPhotoSb.append("、")
            hotPhotoSb.append(
                CommonUtils
                    .decorateAlbumName(
                        mPhotoData!!.activity,
                        albums[1].albumName
                    )
            )
            if (albums.size > 2) {
                hotPhotoSb.append(mPhotoData!!.activity.getString(R.string.v6_wait))
            }
        }
        return mPhotoData!!.activity.getString(
            R.string.v6_photo_show_need_backup,
            hotPhotoSb.toString(),
            images?.size
        )
    }

    /**
     * Linear scan that keeps the first album with the largest imagesList. It needs a non-empty
     * list because it starts from index 0.
     */
    private fun getAlbumWithMaxNumber(albums: List<Album>): Album {
        var maxAlbum = albums[0]
        for (i in 1 until albums.size) {
            if (albums[i].imagesList.size > maxAlbum.imagesList.size) {
                maxAlbum = albums[i]
            }
        }
        return maxAlbum
    }

    override fun layoutResId(): Int {
        return R.layout.v5_main_photo_backup
    }
}
