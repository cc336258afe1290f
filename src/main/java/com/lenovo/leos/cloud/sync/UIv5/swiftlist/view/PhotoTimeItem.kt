/*
 * Renders one main-list card for a time album and handles its clicks. bindOnMainThread takes a
 * PhotoTimeInfoData and, when it has albums, uses only the first: it starts a TimeAlbumPlayHelper
 * to cycle that album's thumbnails through the two image views and fills the two title lines from
 * the album's fields. Clicks open either the all-albums web page or the single album's page, or
 * close the card, and each one logs a V5TraceEx event. findViews must run before any bind or
 * click, because the view fields are dereferenced with !!. timeInfoData, dateTime and helper carry
 * state from the last bind to the click handlers.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimePhotoInfo
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.PhotoTimeInfoData
import com.lenovo.leos.cloud.sync.common.Config
import com.lenovo.leos.cloud.sync.common.util.IntentUtil
import com.lenovo.leos.cloud.sync.common.util.StringUtils
import com.lenovo.leos.cloud.sync.photo.util.TimeAlbumPlayHelper
import com.lenovo.leos.cloud.v5track.V5TraceEx

class PhotoTimeItem : MainListItem(), View.OnClickListener {

    private var imageView: ImageView? = null
    private var imageViewOne: ImageView? = null
    private var timeLayout: View? = null
    private var dateTime: String? = null
    private var mDisplayTimeAlbumTitle: String? = null
    private var firstTitle: TextView? = null
    private var secondTitle: TextView? = null
    private var titleView: CardTitleView? = null
    private var root: View? = null
    private var date: String? = null
    /**
     * Holds at most one playback helper at a time; each bind that has albums stops the previous
     * one before replacing it.
     */
    private var helper: TimeAlbumPlayHelper? = null
    private var timeInfoData: PhotoTimeInfoData? = null

    override fun layoutResId(): Int {
        return R.layout.photo_time_card;
    }

    /**
     * Looks up the card's views and registers this item as click listener on the title, root and
     * image area, and as close listener on the title view.
     */
    override fun findViews() {
        titleView = findViewById(R.id.card_title)
        root = findViewById(R.id.root)
        imageView = findViewById(R.id.time_image)
        imageViewOne = findViewById(R.id.time_image_one)
        timeLayout = findViewById(R.id.time_image_layout)
        titleView!!.setOnClickListener(this)
        root!!.setOnClickListener(this)
        timeLayout!!.setOnClickListener(this)
        titleView!!.setOnCloseListener(this)
        firstTitle = findViewById(R.id.first_title)
        secondTitle = findViewById(R.id.second_title)
        titleView!!.setOnCloseListener(this)
    }

    /**
     * Dispatches on view id: the title opens the album list, the close button hides the card, and
     * the image area opens one album. Any other id does nothing.
     */
    override fun onClick(v: View?) {
        when (v!!.id) {
            R.id.card_title -> {
                showAllTimeAlbumWeb()
            }
            R.id.iv_close -> {
                // The data object is marked closed and playback is stopped before the activity is
                // asked to redraw the list.
                timeInfoData!!.isClosed = true
                helper?.stopPlay()
                notifyViewChanged(timeInfoData!!.activity)
                V5TraceEx.clickEventGroup(timeInfoData!!.itemType().name, "card", "Close", null, null)
            }

            R.id.time_image_layout -> {
                showOneTimeAlbumWeb()
            }
            else -> {
            }
        }
    }

    /**
     * Navigates only when the photo info reports more than one album, but the "List" click event
     * is logged in every case.
     */
    private fun showAllTimeAlbumWeb() {
        if (timeInfoData?.photoInfo != null && timeInfoData?.photoInfo!!.count > 1) {
            val bundle = Bundle()
            bundle.putString("realType", "photo")
            IntentUtil.onClickGoTarget(
                timeInfoData!!.activity,
                Config.getTimeAllAlbumUrl(),
                bundle
            )
        }
        V5TraceEx.clickEventGroup(
            timeInfoData!!.itemType().name,
            "card",
            "click",
            "TimeAlbum",
            "List"
        )
    }

    /**
     * The page URL is the single-album base URL with dateTime appended; for example, a dateTime of
     * "2020.05.03" is added directly after the base. If dateTime is empty or null, no page opens,
     * but the "Detail" event is still logged.
     */
    private fun showOneTimeAlbumWeb() {
        if (!StringUtils.isEmptyOrNull(dateTime)) {
            val bundle = Bundle()
            bundle.putString("realType", "photo")
            IntentUtil.onClickGoTarget(
                timeInfoData!!.activity,
                Config.getTimeAlbumUrl() + dateTime,
                bundle
            )
        }
        V5TraceEx.clickEventGroup(
            timeInfoData!!.itemType().name,
            "card",
            "click",
            "TimeAlbum",
            "Detail"
        )
    }

    /**
     * Non-PhotoTimeInfoData input is ignored. If timeAlbums is null, the image area's visibility
     * is left as it was; an empty list hides it.
     */
    override fun bindOnMainThread(data: Any?) {
        if (data !is PhotoTimeInfoData) {
            return
        }
        timeInfoData = data
        if (timeInfoData != null && timeInfoData?.photoInfo != null && timeInfoData?.photoInfo!!.count > 1) {
            timeInfoData?.activity!!.getString(R.string.V61_time_album)
            timeInfoData?.photoInfo!!.count
        }

        if (timeInfoData?.photoInfo?.timeAlbums != null) {
            if (timeInfoData?.photoInfo!!.timeAlbums.size > 0) {
                timeLayout!!.visibility = View.VISIBLE
                val thumbnails =
                    timeInfoData?.photoInfo!!.timeAlbums[0].thumbnails
                // Saved for showOneTimeAlbumWeb, which appends it to the album URL.
                dateTime = timeInfoData?.photoInfo!!.timeAlbums[0].originTime
                showTimeView(timeInfoData?.photoInfo)
                // Stops any helper from an earlier bind before a new one is created over the same
                // image views.
                helper?.stopPlay()
                helper =
                    TimeAlbumPlayHelper(thumbnails, imageView, imageViewOne, timeInfoData?.activity)
                helper!!.startPlay()

                V5TraceEx.contentShowEvent(
                    "Mainpage",
                    "Group",
                    timeInfoData!!.itemType().name,
                    null
                )
            } else {
                timeLayout!!.visibility = View.GONE
            }
        }
    }

    /**
     * Picks the title text in priority order: the album's own first and second titles, then
     * mainTitle with a subtitle built from originTime and location, then a date parsed from
     * originTime. If none of these is set, the title views keep their old text.
     */
    private fun showTimeView(timePhotoInfo: TimePhotoInfo?) {
        if (timePhotoInfo != null) {
            val timeAlbums =
                timePhotoInfo.timeAlbums
            if (timeAlbums != null && timeAlbums.size > 0) {
                timeLayout!!.visibility = View.VISIBLE
                timeAlbums[0].thumbnails
                mDisplayTimeAlbumTitle = timeAlbums[0].mainTitle
                val location = timeAlbums[0].location
                val originTime = timeAlbums[0].originTime
                date = originTime
                val titleTop = timeAlbums[0].firstTitle
                val titleBottom = timeAlbums[0].secondTitle
                if (!StringUtils.isEmptyOrNull(titleTop)) {
                    firstTitle!!.text = titleTop
                    secondTitle!!.text = titleBottom
                } else if (!StringUtils.isEmptyOrNull(mDisplayTimeAlbumTitle)) {
                    firstTitle!!.text = mDisplayTimeAlbumTitle
                    var titleBottomTmp = ""
                    if (!StringUtils.isEmptyOrNull(originTime)) {
                        // The parts are joined with no separator; for example, "2020.05.03" and
                        // "Paris" give "2020.05.03Paris".
                        titleBottomTmp += originTime
                    }
                    if (!StringUtils.isEmptyOrNull(location)) {
                        titleBottomTmp += location
                    }
                    secondTitle!!.text = titleBottomTmp
                } else if (!StringUtils.isEmptyOrNull(originTime)) {
                    // originTime is expected as "year.month.day"
                    var date = originTime!!.split(".".toRegex()).dropLastWhile { it.isEmpty() }
                        .toTypedArray()
                    // Drops one leading zero so that "05" becomes "5", while a lone "0" stays as
                    // it is. Indexes 1 and 2 require originTime to split into at least three
                    // parts.
                    val month = if (date[1].startsWith("0") && date[1].length > 1)
                                    date[1].substring(1)
                                else date[1]
                    val day = if (date[2].startsWith("0") && date[2].length > 1)
                                    date[2].substring(1)
                               else date[2]
                    // With a location, the full year-month-day goes on the first line and the
                    // location on the second. Without one, "2020.05.03" shows 5 month 3 day on top
                    // and 2020 year below, using the localized unit strings.
                    if (!StringUtils.isEmptyOrNull(location)) {
                        firstTitle!!.text = date[0] + timeInfoData!!.activity.getString(R.string.v61_year) + month +
                                timeInfoData!!.activity.getString(R.string.v61_month) + day +
                                timeInfoData!!.activity.getString(R.string.v61_day)
                        secondTitle!!.text = location
                    } else {
                        firstTitle!!.text = month + timeInfoData!!.activity.getString(R.string.v61_month) + day +
                            timeInfoData!!.activity.getString(R.string.v61_day)
                        secondTitle!!.text =
                            date[0] + timeInfoData!!.activity.getString(R.string.v61_year)
                    }
                }
            }
        }
    }
}
