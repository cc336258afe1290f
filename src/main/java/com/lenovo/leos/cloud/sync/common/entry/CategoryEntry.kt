/*
 * Models each selectable data category (albums, contacts, SMS, call logs, apps, desktop, CALENDER,
 * NOTE and OTHER settings packages) as a parcelable tree of CategoryEntry nodes, where a category
 * may hold SUBENTRY children, one per album or per whitelisted settings package. A caller builds
 * nodes with buildEntries or createByType, fills them through querySubEntries and queryTotalSpace,
 * applies setDefaultCheckedState, and must call calcRequiredTime before spendTime returns an
 * estimate instead of a sentinel. Checking flows down to direct children, while size and checked
 * state flow back up through queryRequiredSpace and checkCondition. Progress arrives through the
 * switchStatusTo variants, which refuse to leave finished states, and the UI reads hints, icons,
 * sub-names and op codes keyed by an integer parent status. copy moves state between two instances
 * of the same type and rebuilds their children.
 */
package com.lenovo.leos.cloud.sync.common.entry

import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.os.Parcel
import android.os.Parcelable
import android.text.Spannable
import android.text.SpannableString
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.widget.Toast

import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.util.JavaTypeUtils
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.backup.AppBackupTaskUtil
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.sync.SyncChecksumResponse
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil as LcloudContactUtil
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.HttpUtils
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.calllog.util.CalllogUtil
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.util.StringUtils
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseLineActivity
import com.lenovo.leos.cloud.sync.contact.service.ContactPrepareService
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil
import com.lenovo.leos.cloud.sync.lebackup.manager.LeBackupManager
import com.lenovo.leos.cloud.sync.lebackup.model.BackupAppInfo
import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupConstants
import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupHelper
import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupSettings
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory

import java.io.IOException
import java.io.Serializable
import java.util.LinkedList
import java.util.Random

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Base node shared by every category and sub-entry. The Parcel constructor must read fields in
 * exactly the order writeToParcel writes them, and subclasses that parcel extra data append it
 * after the base fields. mContext and hadCalcRequiredTime are not parceled, so an entry rebuilt
 * from a Parcel has a null context, and any member that calls mContext!! throws on it until a
 * context-bearing copy is used instead.
 */
abstract class CategoryEntry : Parcelable {
    /**
     * Ordinals are written to the Parcel, so reordering or inserting constants changes how stored
     * entries are read back. SUCCESS, FAILED and CANCEL count as finished in isFinish, and the
     * switch methods stop changing an entry once it reaches one of them.
     */
    enum class State {
        WAITING,
        DOING,
        PAUSE,
        SUCCESS,
        FAILED,
        CANCEL
    }

    /**
     * Size of the checked content. A node with a non-empty child list holds the sum of its checked
     * children; any other node holds totalSpace. It also scales currentSize and feeds the
     * spendTime estimates.
     */
    internal var spaceRequired: Long = 0
    /**
     * Size of the whole category regardless of selection, set by queryTotalSpace.
     */
    internal var totalSpace: Long = 0
    /**
     * Gate for spendTime: most subclasses return Int.MAX_VALUE while this is false. It is set only
     * by calcRequiredTime and cleared by resetRequiredTime.
     */
    internal var hadCalcRequiredTime = false
    /**
     * May be null; writeToParcel stores null as -1 and the Parcel constructor maps -1 back to
     * null.
     */
    var status: State? = State.WAITING
        internal set
    /**
     * Null means no children. Code distinguishes null from empty: queryRequiredSpace and
     * checkCondition act only on a non-empty list, while getSubName and generateSubCheckDesc test
     * only for null.
     */
    internal var subEntry: MutableList<CategoryEntry>? = null
    protected var mContext: Context? = null
    /**
     * Derived value, recomputed by the switch methods as progress / 100 × spaceRequired and zeroed
     * by reset.
     */
    private var currentSize: Long = 0
    /**
     * Percentage from 0 to 100. The switch methods only raise it and ignore negative values; only
     * reset lowers it back to 0.
     */
    private var progress = 0
    internal var isChecked = false
    /**
     * Snapshot of isChecked taken by reset, later used by reCheckByLastCheckState to restore the
     * previous selection of children.
     */
    private var lastChecked = false
    /**
     * Set only by the child constructor and by a parent's Parcel constructor when it relinks its
     * children; the field is not parceled itself.
     */
    var parent: CategoryEntry? = null
        private set
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Base layout: spaceRequired, totalSpace, status ordinal or -1, currentSize, progress,
     * isChecked byte, lastChecked byte, then a presence byte followed by the child array when
     * there are children.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeLong(spaceRequired)
        dest.writeLong(totalSpace)
        dest.writeInt(if (status == null) -1 else status!!.ordinal)
        dest.writeLong(currentSize)
        dest.writeInt(progress)
        dest.writeByte(if (isChecked) 1.toByte() else 0.toByte())
        dest.writeByte(if (lastChecked) 1.toByte() else 0.toByte())
        // The presence byte tells the reader whether an array follows, so a null child list
        // survives the round trip as null rather than as an empty list.
        if (subEntry != null) {
            dest.writeByte(1.toByte())
            // writeParcelableArray records each child's class, so each child is rebuilt through
            // its own subclass CREATOR on the reading side.
            dest.writeParcelableArray(subEntry!!.toTypedArray(), flags)
        } else {
            dest.writeByte(0.toByte())
        }
    }

    /**
     * Reads the base layout in write order. Children are relinked with parent = this because
     * parent links are not written; without that step a restored child could not update its
     * parent's size or checked state.
     */
    protected constructor(`in`: Parcel) {
        spaceRequired = `in`.readLong()
        totalSpace = `in`.readLong()
        val tmpStatus = `in`.readInt()
        // A negative value other than -1 or an ordinal beyond the enum size makes the array index
        // throw.
        status = if (tmpStatus == -1) null else State.values()[tmpStatus]
        currentSize = `in`.readLong()
        progress = `in`.readInt()
        isChecked = `in`.readByte().toInt() != 0
        lastChecked = `in`.readByte().toInt() != 0
        if (`in`.readByte().toInt() == 1) {
            // The class loader is needed so the framework can find the subclass CREATOR of each
            // stored child.
            val entries = `in`.readParcelableArray(CategoryEntry::class.java.classLoader)
            if (entries != null) {
                subEntry = ArrayList()
                for (p in entries) {
                    val e = p as CategoryEntry
                    e.parent = this
                    subEntry!!.add(e)
                }
            }
        }
    }

    /**
     * Constructor for top-level categories; parent stays null.
     */
    internal constructor(context: Context) {
        mContext = context
    }

    /**
     * Constructor for children. The context may be null, and members that use mContext!! then
     * throw.
     */
    internal constructor(parent: CategoryEntry, context: Context?) {
        this.parent = parent
        mContext = context
    }

    abstract val entryName: String?
    abstract val entryType: EntryType
    abstract fun queryTotalSpace()
    /**
     * Estimated remaining time. Most subclasses return Int.MIN_VALUE as a long when the network is
     * unavailable and Int.MAX_VALUE when calcRequiredTime has not run, so callers need to treat
     * both values as sentinels rather than real durations.
     */
    abstract val spendTime: Long
    /**
     * Empty unless a subclass overrides it; every override shown falls back to this empty string
     * while the entry is unchecked.
     */
    open val trackEvent: String
        get() = ""

    /**
     * copy calls this on the source entry to create a blank child already linked to the new
     * parent, then copies the source child's state into it. Leaf categories throw here, and
     * SUBENTRY types return null.
     */
    abstract fun createSubEntry(parent: CategoryEntry): CategoryEntry?
    abstract val iconResId: Int
    open val iconUrl: String?
        get() = null

    /**
     * Key that matches a child in switchSubStatusTo and preserves checked state across
     * querySubEntries. Null means the entry cannot be targeted individually.
     */
    open fun getUUID(): String? {
        return null
    }

    open fun onResume() {
        LogUtil.d(TAG, "$entryType onResume")
    }

    open fun onPause() {
        LogUtil.d(TAG, "$entryType onPause")
    }

    /**
     * Copies state only when both entries share a non-SUBENTRY type, or both are SUBENTRY with
     * parents of the same type; otherwise it only logs. Progress, sizes, status and lastChecked
     * are copied directly, and children are rebuilt as new objects. When src has no children, this
     * entry keeps its current child list.
     */
    open fun copy(src: CategoryEntry?) {
        if (src != null && entryType == src.entryType && entryType != EntryType.SUBENTRY ||
            src != null && entryType == EntryType.SUBENTRY && entryType == src.entryType && parent != null && src.parent != null && parent!!.entryType == src.parent!!.entryType
        ) {
            progress = src.progress
            currentSize = src.currentSize
            spaceRequired = src.spaceRequired
            totalSpace = src.totalSpace
            status = src.status
            lastChecked = src.lastChecked
            if (src.subEntry != null && !src.subEntry!!.isEmpty()) {
                subEntry = ArrayList()
                for (subSrc in src.subEntry!!) {
                    // Leaf categories throw from createSubEntry, so this loop runs only when src
                    // actually has a non-empty child list.
                    val subDst = src.createSubEntry(this)
                    if (subDst != null) {
                        subDst.copy(subSrc)
                        subEntry!!.add(subDst)
                    }
                }
            }
            // isChecked is copied after the children so that checkCondition below can override it.
            // For example, if src is checked but none of its copied children are, this entry ends
            // up unchecked.
            isChecked = src.isChecked
            if (subEntry != null) {
                queryRequiredSpace()
                checkCondition()
            }
        } else {
            LogUtil.d(TAG,
                "copy " + toString() + " from " + (src?.toString() ?: "null"))
        }
    }

    override fun toString(): String {
        return "parent " + (if (parent == null) "null " else parent!!.entryType) + " entry " + entryType
    }

    /**
     * Builds the short status line for the UI. parentStatus is an integer code from the caller,
     * and only the values 1, 2 and 5 change the result here. A WAITING entry shows a waiting or
     * waiting-for-network text in the light colour whatever the parent status, a CANCEL or null
     * status gives an empty text, and the span always covers the whole string.
     */
    fun getStatusHint(parentStatus: Int): Spannable {
        when (status) {
            State.WAITING -> {
                val hint: String?
                hint = mContext!!.getString(if (NetworksUtil.isNetworkAvailable(mContext)) R.string.waiting else R.string.disk_sync_flag_wait_network)
                val spannable = SpannableString(hint)
                spannable.setSpan(
                    ForegroundColorSpan(
                        mContext!!.resources.getColor(R.color.pt_light_text_color)
                    ), 0, spannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                return spannable
            }
            State.DOING,
            State.PAUSE -> {
                // Under parent status 1 or 5, a running or paused entry shows the wait-for-network
                // text only while no network is available. In every other case it shows nothing.
                if (parentStatus == 1 || parentStatus == 5) {
                    if (!NetworksUtil.isNetworkAvailable(mContext)) {
                        val spannable =
                            SpannableString(mContext!!.getString(R.string.disk_sync_flag_wait_network))
                        spannable.setSpan(
                            ForegroundColorSpan(
                                mContext!!.resources.getColor(R.color.pt_light_text_color)
                            ), 0, spannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                        )
                        return spannable
                    }
                }
                return SpannableString("")
            }
            State.SUCCESS -> {
                // A succeeded entry offers a retry text in a fixed colour only when isPartFailed
                // is true and the parent status is 2 or 5. A fully successful entry shows nothing.
                if (isPartFailed && (parentStatus == 2 || parentStatus == 5)) {
                    val spannable =
                        SpannableString(mContext!!.getString(R.string.lenovouser_btn_retry))
                    spannable.setSpan(
                        ForegroundColorSpan(
                            Color.parseColor(
                                "#FF675C"
                            )
                        ), 0, spannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                    )
                    return spannable
                }
                return SpannableString("")
            }
            // A failed entry shows the retry text under parent status 2 or 5. Under any other
            // parent status it falls through to the empty text below.
            State.FAILED -> if (parentStatus == 2 || parentStatus == 5) {
                val spannable =
                    SpannableString(mContext!!.getString(R.string.lenovouser_btn_retry))
                spannable.setSpan(
                    ForegroundColorSpan(
                        Color.parseColor(
                            "#FF675C"
                        )
                    ), 0, spannable.length, Spannable.SPAN_INCLUSIVE_EXCLUSIVE
                )
                return spannable
            }
            else -> {}
        }
        return SpannableString("")
    }

    fun getSpaceRequired(): Long {
        return spaceRequired
    }

    /**
     * The base version only raises the flag. Overrides compute existSize first and call super
     * last, so spendTime does not see the flag set before the data it depends on is ready.
     */
    open fun calcRequiredTime() {
        hadCalcRequiredTime = true
    }

    /**
     * Makes spendTime return its Int.MAX_VALUE sentinel again until calcRequiredTime runs once
     * more.
     */
    fun resetRequiredTime() {
        hadCalcRequiredTime = false
    }

    /**
     * Parent status 4 short-circuits: the done icon only for a SUCCESS that is not part-failed,
     * otherwise the error icon, including for WAITING. Under other parent statuses WAITING and
     * null return 0 (no icon), and a part-failed SUCCESS gets the retry icon only under 2 or 5 and
     * the error icon otherwise.
     */
    fun getStatusIconResId(parentStatus: Int): Int {
        LogUtil.d(TAG, "getStatusIconResId status $status parentStatus $parentStatus")
        if (parentStatus == 4) {
            return if (status != State.SUCCESS || isPartFailed) R.drawable.ex_back_error_icon else R.drawable.ex_back_item_done
        } else {
            when (status) {
                State.WAITING -> {
                }
                State.DOING, State.PAUSE -> return R.drawable.progressbar_loading_zui_ex
                State.SUCCESS -> if (isPartFailed && (parentStatus == 2 || parentStatus == 5)) {
                    return R.drawable.ex_back_item_retry
                } else {
                    return if (isPartFailed) {
                        R.drawable.ex_back_error_icon
                    } else R.drawable.ex_back_item_done
                }
                State.FAILED -> if (parentStatus == 2 || parentStatus == 5) {
                    return R.drawable.ex_back_item_retry
                } else {
                    return R.drawable.ex_back_error_icon
                }
                State.CANCEL -> return R.drawable.ex_back_error_icon
                else -> {}
            }
            return 0
        }
    }

    /**
     * Defaults to false. AlbumEntry and OtherEntry override it, and it lowers isSuccess and
     * changes the SUCCESS branches of the hint, icon and sub-name methods.
     */
    internal open val isPartFailed: Boolean
        get() = false

    val isPause: Boolean
        get() = status == State.PAUSE

    /**
     * Maps the parent status to an integer code. Under 0 the code is 1 for an entry without
     * children and 3 for one with children; under 2 or 5 it is 0 when isSuccess holds and 2
     * otherwise; any other status gives 0. For example, a part-failed SUCCESS entry under 5 yields
     * 2, because isSuccess is false.
     */
    fun generateOpCode(parentStatus: Int): Int {
        return when (parentStatus) {
            0 -> {
                if (subEntry == null || subEntry!!.size == 0) {
                    1
                } else {
                    3
                }
            }
            2, 5 -> {
                if (isSuccess) {
                    0
                } else {
                    2
                }
            }
            else -> 0
        }
    }

    /**
     * Adds the entry's own progress to the average progress of its checked children. For example,
     * own progress 0 with two checked children at 50 and 70 gives 0 + 60 = 60.
     */
    open fun getProgress(): Int {
        return progress + subProgress
    }

    /**
     * Integer average over checked children only. FAILED and CANCEL children count in the divisor
     * but add nothing: checked children at 100, FAILED at 60 and 50 give (100 + 50) / 3 = 50.
     * Unchecked children are ignored, and the result is 0 when nothing is checked or there are no
     * children.
     */
    internal val subProgress: Int
        get() {
            if (subEntry != null && subEntry!!.size > 0) {
                var checkCount = 0
                var sum = 0
                for (categoryEntry in subEntry!!) {
                    if (categoryEntry.isChecked) {
                        checkCount++
                        if (categoryEntry.status != State.FAILED && categoryEntry.status != State.CANCEL) {
                            LogUtil.i(TAG,
                                "getSubProgress add " + categoryEntry.entryType + " sub " + categoryEntry.entryName + " progress " + categoryEntry.progress)
                            sum += categoryEntry.progress
                        }
                    }
                }
                return sum / if (checkCount == 0) 1 else checkCount
            }
            return 0
        }

    val isFinish: Boolean
        get() = status == State.SUCCESS || status == State.FAILED || status == State.CANCEL

    /**
     * Moves a DOING, PAUSE or null-status entry to DOING and then asks its children to do the
     * same. WAITING and finished entries are left alone. This is the only shown path out of PAUSE
     * back to DOING other than innerSwitchStatusTo.
     */
    fun forceContinue() {
        if (!isFinish && status != State.WAITING) {
            LogUtil.d(TAG, entryType.toString() + " forceContinue")
            status = State.DOING
            forceSubEntries()
        }
    }

    /**
     * An entry that is already DOING is skipped; otherwise the call hands off to forceContinue,
     * which also ignores WAITING and finished entries.
     */
    fun resume() {
        LogUtil.d(TAG, "resume")
        if (status == State.DOING) {
            LogUtil.d(TAG, "resume ignored")
            return
        }
        forceContinue()
    }

    /**
     * Overridable so that AlbumEntry can send the continue signal to its aggregate sub-entry
     * instead of its real children.
     */
    protected open fun forceSubEntries() {
        if (subEntry != null && subEntry!!.size > 0) {
            for (categoryEntry in subEntry!!) {
                categoryEntry.forceContinue()
            }
        }
    }

    /**
     * Three rules apply: a PAUSE entry ignores a move to DOING, an update is applied only when the
     * status or progress differs, and nothing changes once the entry is finished. currentSize
     * follows the stored progress; for example, progress 25 with spaceRequired 8,000,000 gives
     * 2,000,000.
     */
    open fun switchStatusTo(status: State?, progress: Int) {
        if (this.status == State.PAUSE && status == State.DOING) {
            LogUtil.d(TAG, "ignored state change when pause 1")
            return
        }
        if ((this.status != status || this.progress != progress) &&
            !(this.status == State.WAITING && (status == State.SUCCESS || status == State.FAILED)) && !isFinish
        ) {
            LogUtil.i(TAG,
                "switchStatusTo currentStatus " + this.entryName + " parent " + (if (parent == null) "null " else parent!!.entryType.toString() + " ") + this.status + "  to status " + status + " progress " + progress)
            this.status = status
            // Progress never goes down here: a 60 followed by a 40 keeps 60, and a negative value
            // leaves it as it was.
            if (progress >= 0 && progress >= this.progress) {
                this.progress = progress
            }
            currentSize = (this.progress / 100.0f * spaceRequired).toLong()
        }
        // Runs even when the update above was skipped, so a finished entry pushes its final status
        // with progress 100 to all children. Children that have already finished ignore it in
        // innerSwitchStatusTo.
        if (isFinish) {
            switchSubStatusTo(null, this.status, 100)
        }
    }

    val isSuccess: Boolean
        get() = status == State.SUCCESS && !isPartFailed

    val isCanceled: Boolean
        get() = status == State.CANCEL

    /**
     * Variant that also updates a child. It uses the same pause, WAITING and finished guards for
     * this entry, then passes the caller's status and childProcess to the child whose getUUID
     * equals uuid, or to every child when uuid is null. The child step runs even when this entry's
     * own update was skipped, and is missed only when the pause guard returns early.
     */
    fun switchStatusTo(status: State?, progress: Int, uuid: String?, childProcess: Int) {
        LogUtil.i(TAG,
            "switchStatusTo currentStatus " + this.entryName + " parent " + (if (parent == null) "null " else parent!!.entryType.toString() + " ") + this.status + "  to status " + status + "parentProgress $progress uuid $uuid childProcess $childProcess")
        if (this.status == State.PAUSE && status == State.DOING) {
            LogUtil.d(TAG, "ignored state change when pause")
            return
        }
        if ((this.status != status || this.progress != progress) &&
            !(this.status == State.WAITING && (status == State.SUCCESS || status == State.FAILED)) && !isFinish
        ) {
            this.status = status
            if (progress >= 0 && progress >= this.progress) {
                this.progress = progress
            }
            currentSize = (this.progress / 100.0f * spaceRequired).toLong()
            // When this entry has just finished, all children are finished with it first, so the
            // targeted child update on the next line then finds them finished and leaves them as
            // they are.
            if (isFinish) {
                switchSubStatusTo(null, this.status, 100)
            }
        }
        switchSubStatusTo(uuid, status, childProcess)
    }

    /**
     * Applies a status with no pause or WAITING guard, so a WAITING child can go straight to
     * SUCCESS here. Only a finished entry refuses the change, and progress still only rises.
     */
    internal fun innerSwitchStatusTo(status: State?, progress: Int) {
        if (isFinish) {
            return
        }
        LogUtil.i(TAG,
            "innerSwitchStatusTo currentStatus " + this.status + "  to status " + status + " progress " + progress + "entryName " + this.entryName + " parent " + (if (parent == null) "null" else parent!!.entryType.toString()))
        this.status = status
        if (progress >= 0 && progress >= this.progress) {
            this.progress = progress
        }
        currentSize = (this.progress / 100.0f * spaceRequired).toLong()
    }

    /**
     * A null subUUID updates every child; otherwise only children whose getUUID equals it are
     * updated. Finished children ignore the change inside innerSwitchStatusTo but still count as
     * matched. When any child matched, this entry is WAITING and the new status is not WAITING,
     * the entry itself moves to DOING with progress 0. The return value reports whether any child
     * matched.
     */
    open fun switchSubStatusTo(subUUID: String?, status: State?, progress: Int): Boolean {
        LogUtil.d(TAG, "switchSubStatusTo UUID $subUUID state $status progress $progress")
        var diff = false
        if (subEntry != null) {
            for (entry in subEntry!!) {
                if (subUUID != null && subUUID == entry.getUUID()) {
                    entry.innerSwitchStatusTo(status, progress)
                    diff = true
                } else if (subUUID == null) {
                    entry.innerSwitchStatusTo(status, progress)
                    diff = true
                }
            }
        }
        if (diff && this.status == State.WAITING && status != State.WAITING) {
            LogUtil.d(TAG, "switchSubStatusTo  switch parent to " + State.DOING)
            innerSwitchStatusTo(State.DOING, 0)
        }
        return diff
    }

    /**
     * Parent status 0 shows the required size, or required/total for an entry with a child list.
     * Under 1, 2 or 5, SUCCESS shows the size or a part-failed text, FAILED shows a failed text,
     * and DOING, PAUSE or WAITING shows current/required. Every other combination, including
     * CANCEL and parent status 4, gives an empty string.
     */
    fun getSubName(parentStatus: Int): String {
        LogUtil.i(TAG,
            "getSubName parentStatus $parentStatus status $status subEntries ${subEntry?.size ?: 0} partFailed $isPartFailed")
        if (parentStatus == 0) {
            return if (subEntry == null) StringUtils.formatFileSize(
                spaceRequired
            ) else StringUtils.formatFileSize(
                spaceRequired
            ) + "/" + StringUtils.formatFileSize(totalSpace)
        } else if (parentStatus == 1 || parentStatus == 2 || parentStatus == 5) {
            if (status == State.SUCCESS) {
                return if (isPartFailed) {
                    mContext!!.getString(R.string.v61_ex_back_all_selection_desc_part_done_failed)
                } else {
                    StringUtils.formatFileSize(spaceRequired)
                }
            } else if (status == State.FAILED) {
                return mContext!!.getString(R.string.v61_ex_back_all_selection_desc_done_failed)
            } else if (status == State.DOING || status == State.PAUSE || status == State.WAITING) {
                return StringUtils.formatFileSize(currentSize) + "/" + StringUtils.formatFileSize(
                    spaceRequired
                )
            }
        }
        return ""
    }

    /**
     * Returns the entry's own list rather than a copy, so changes a caller makes to it change the
     * tree directly.
     */
    fun getSubEntries(): List<CategoryEntry>? {
        return subEntry
    }

    /**
     * The base default is unchecked; most subclasses override this with their own gating rules.
     */
    open fun setDefaultCheckedState() {
        setChecked(false)
    }

    /**
     * For an entry with a non-empty child list, sums the spaceRequired of checked children only:
     * children of 3 MB (checked), 5 MB (unchecked) and 2 MB (checked) give 5 MB. Otherwise it
     * copies totalSpace even when the entry is unchecked.
     */
    open fun queryRequiredSpace() {
        if (subEntry != null && subEntry!!.size > 0) {
            spaceRequired = 0
            for (entry in subEntry!!) {
                if (entry.isChecked) {
                    spaceRequired += entry.spaceRequired
                }
            }
        } else {
            spaceRequired = totalSpace
        }
    }

    /**
     * The base clears the children; leaf subclasses override this and only zero spaceRequired.
     */
    open fun querySubEntries() {
        subEntry = null
    }

    /**
     * Fills the format string with "checked/total"; a null child list gives "0/0". This needs
     * mContext.
     */
    fun generateSubCheckDesc(): String {
        var checkCount = 0
        if (subEntry != null && subEntry!!.size > 0) {
            for (entry in subEntry!!) {
                if (entry.isChecked) {
                    checkCount++
                }
            }
        }
        return mContext!!.getString(
            R.string.v61_ex_back_all__content_item_more,
            checkCount.toString() + "/" + if (subEntry == null) 0 else subEntry!!.size
        )
    }

    fun isChecked(): Boolean {
        return isChecked
    }

    /**
     * Saves the current checked state into lastChecked before clearing it, so
     * reCheckByLastCheckState can restore it later. Children reset first, so the following
     * queryRequiredSpace sees them all unchecked and returns 0 for a non-empty child list.
     */
    open fun reset() {
        LogUtil.i(TAG,
            "reset entry " + entryType + " parent " + if (parent == null) "null" else parent!!.entryType.toString())
        lastChecked = isChecked
        isChecked = false
        progress = 0
        status = State.WAITING
        currentSize = 0
        if (subEntry != null) {
            for (entry in subEntry!!) {
                entry.reset()
            }
            queryRequiredSpace()
        }
    }

    /**
     * Sets the flag on this entry and directly on its children's fields, so child overrides and
     * grandchildren are bypassed. It then recomputes this entry's size, and the parent's size and
     * checked state. For example, unchecking the last checked child makes the parent's
     * checkCondition uncheck the parent.
     */
    open fun setChecked(checked: Boolean) {
        LogUtil.i(TAG,
            "setChecked " + checked + " entry " + entryType + " parent " + if (parent == null) "null" else parent!!.entryType.toString())
        isChecked = checked
        if (subEntry != null) {
            for (entry in subEntry!!) {
                entry.isChecked = isChecked
            }
            queryRequiredSpace()
        }
        if (parent != null) {
            parent!!.queryRequiredSpace()
            parent!!.checkCondition()
        }
    }

    /**
     * Checks this entry, restores the children that were checked at the last reset, then updates
     * the parent. The return value reflects the outcome: with a non-empty child list where no
     * child had lastChecked, checkCondition turns the entry back to unchecked and this returns
     * false.
     */
    fun reCheckByLastCheckState(): Boolean {
        isChecked = true
        reSelectLastSelectedSubEntries()
        if (parent != null) {
            parent!!.queryRequiredSpace()
            parent!!.checkCondition()
        }
        return isChecked
    }

    /**
     * Each restored child recomputes its own size first so that the parent's queryRequiredSpace
     * below sums the updated numbers. checkCondition runs before the sum, so the checked flag is
     * settled first.
     */
    private fun reSelectLastSelectedSubEntries() {
        if (subEntry != null) {
            for (entry in subEntry!!) {
                if (entry.lastChecked) {
                    LogUtil.d(TAG, "reSelectLastSelectedSubEntries " + entry.entryName)
                    entry.isChecked = true
                    entry.queryRequiredSpace()
                }
            }
        }
        checkCondition()
        queryRequiredSpace()
    }

    /**
     * A parent counts as checked when at least one child is checked. The flag is left untouched
     * for a null or empty child list, so a leaf keeps its own state.
     */
    internal fun checkCondition() {
        if (subEntry != null && subEntry!!.size > 0) {
            for (entry in subEntry!!) {
                if (entry.isChecked) {
                    isChecked = true
                    return
                }
            }
            isChecked = false
        }
    }

    /**
     * Each constant carries an identifier string used by getTypeByPackageName to look the type up
     * from stored or external data.
     */
    enum class EntryType(val packageName: String) {
        ALBUM("ALBUM"), CONTACT("CONTACT"), SMS("SMS"), CALLLOG("CALL_LOG"), APP("APP"), DESKTOP(
            "DESKTOP"
        ),
        CALENDER("com.syteza.calendar"), NOTE("com.syteza.notes"), OTHER("OTHER"), SUBENTRY("SUB_ENTRY");

        companion object {
            @JvmStatic
            fun getTypeByPackageName(packageName: String?): EntryType? {
                for (et in values()) {
                    if (et.packageName == packageName) {
                        return et
                    }
                }
                return null
            }
        }
    }

    /**
     * Contacts category without children. Checking is gated by deletion counts, whether the
     * baseline exists, and whether task 11 is running. pendingChecked remembers a check request
     * that was sent to the baseline page, so that onResume or queryTotalSpace can apply it later.
     * The count fields come from queryTotalSpace and are not parceled.
     */
    class ContactEntry : CategoryEntry {
        private var pendingChecked = false
        private var localNum = 0
        private var cloudNum = 0
        private var localDel = 0
        private var cloudDel = 0
        private var needRestoreContacts = 0
        private var needBackContacts = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<CategoryEntry> = object : Parcelable.Creator<CategoryEntry> {
                override fun createFromParcel(source: Parcel): ContactEntry {
                    return ContactEntry(source)
                }

                override fun newArray(size: Int): Array<CategoryEntry?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * Only the base layout is written, so the contact counts and pendingChecked are lost on a
         * Parcel round trip.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
        }

        internal constructor(`in`: Parcel) : super(`in`) {}
        internal constructor(context: Context) : super(context) {}

        /**
         * True when more than 30 deletions are pending on either side; for example, localDel 31
         * with cloudDel 0 gives true.
         */
        private fun isDelOverLimit(): Boolean {
            return localDel > 30 || cloudDel > 30
        }

        /**
         * True when either the local count or the cloud count is positive; a local count of -1
         * from a failed conversion does not count.
         */
        private fun needBuildBaseLine(): Boolean {
            return localNum > 0 || cloudNum > 0
        }

        /**
         * Reports the sum of contacts to restore and to back up while checked.
         */
        override val trackEvent: String
            get() = if (isChecked) {
                "Addressbook:" + (needRestoreContacts + needBackContacts)
            } else super.trackEvent

        /**
         * Checks the entry by default only when every gate passes: deletions within the limit, at
         * least one contact on either side, the baseline present and task 11 not running. The same
         * gates appear in setChecked, onResume and queryTotalSpace.
         */
        override fun setDefaultCheckedState() {
            setChecked(
                !isDelOverLimit() && needBuildBaseLine() && V52BaseLineActivity.isBuildBaseLine(
                    mContext
                ) && !TaskHoldersManager.isTaskRunning(11)
            )
        }

        /**
         * Opens the baseline activity with fixed flags in its extras. topContent is added only for
         * a non-empty text, and the only call shown passes an empty string.
         */
        private fun jumpToBaseLinePage(topText: String) {
            LogHelper.i("jump to baseline $topText")
            val it = Intent(mContext, V52BaseLineActivity::class.java)
            it.putExtra("needLeftBtn", true)
            it.putExtra("syncNow", true)
            it.putExtra("justBuildBaseLine", true)
            if (!TextUtils.isEmpty(topText)) {
                it.putExtra("topContent", topText)
            }
            mContext!!.startActivity(it)
        }

        /**
         * Skips the copy completely while no baseline exists and the source has not finished.
         * Otherwise the contact-specific counts are taken first and the base copy follows.
         */
        override fun copy(src: CategoryEntry?) {
            if (!V52BaseLineActivity.isBuildBaseLine(mContext) && !src!!.isFinish) {
                LogUtil.d(TAG, "copy $entryType when baseLine do not find")
                return
            }
            if (src is ContactEntry) {
                pendingChecked = src.pendingChecked
                needBackContacts = src.needBackContacts
                needRestoreContacts = src.needRestoreContacts
                localNum = src.localNum
                cloudNum = src.cloudNum
                localDel = src.localDel
                cloudDel = src.cloudDel
            }
            super.copy(src)
        }

        /**
         * When checking, the gates apply in order: over-limit deletions, or contacts present
         * without a baseline, mark the request pending and open the baseline page; no baseline
         * with nothing to sync shows a toast; a running task 11 shows a toast. Each of these
         * returns without changing the state. Unchecking skips all gates and also clears
         * pendingChecked.
         */
        override fun setChecked(checked: Boolean) {
            if (checked && (isDelOverLimit() || needBuildBaseLine()
                        && !V52BaseLineActivity.isBuildBaseLine(mContext))
            ) {
                pendingChecked = true
                jumpToBaseLinePage("")
                return
            }
            if (checked && !V52BaseLineActivity.isBuildBaseLine(mContext)) {
                // The toast goes through ThreadUtil.runOnUiThread rather than being shown directly
                // on the calling thread.
                ThreadUtil.runOnUiThread {
                    Toast.makeText(
                        mContext,
                        mContext!!.resources.getString(R.string.v61_contact_do_not_need_sync),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return
            } else {
                pendingChecked = false
            }
            if (checked && TaskHoldersManager.isTaskRunning(11)) {
                ThreadUtil.runOnUiThread {
                    Toast.makeText(
                        mContext,
                        mContext!!.resources.getString(R.string.v61_ex_back_running_warning, entryName),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return
            }
            super.setChecked(checked)
        }

        /**
         * Applies a pending check when the gates now pass, calling super.setChecked so this
         * class's own gates and the baseline jump are not triggered a second time.
         */
        override fun onResume() {
            if (pendingChecked && !isDelOverLimit() && V52BaseLineActivity.isBuildBaseLine(
                    mContext
                ) && !TaskHoldersManager.isTaskRunning(
                    11
                )
            ) {
                super.setChecked(true)
            }
            // The request stays pending only while a baseline exists and deletions are still over
            // the limit; for example, a built baseline with localDel 40 keeps it pending, while
            // any other combination clears it.
            pendingChecked = pendingChecked && V52BaseLineActivity.isBuildBaseLine(mContext) && isDelOverLimit()
        }

        override fun createSubEntry(parent: CategoryEntry): CategoryEntry {
            throw RuntimeException("ContactEntry do not support subEntry")
        }

        override val entryType: EntryType
            get() = EntryType.CONTACT

        /**
         * Returns Int.MIN_VALUE as a long when offline and Int.MAX_VALUE before calcRequiredTime.
         * Otherwise it divides spaceRequired by a random speed for the network strategy (NW2G
         * 120–199, NW3G 200–359, WIFI 425–624); any other strategy name leaves the base time at 0.
         * A per-contact term is then added and the sum is scaled by the remaining progress.
         */
        override val spendTime: Long
            get() {
                if (!NetworksUtil.isNetworkAvailable(mContext)) {
                    return Int.MIN_VALUE.toLong()
                }
                if (!hadCalcRequiredTime) {
                    return Int.MAX_VALUE.toLong()
                }
                val strategy = Networks.getNetworkStrategy(mContext)
                var time: Long = 0
                when (strategy.name) {
                    "NW2G" -> {
                        val size = spaceRequired.toFloat()
                        val speed = mRandom.nextInt(80) + 120
                        time = (size / speed).toLong()
                    }
                    "NW3G" -> {
                        val size = spaceRequired.toFloat()
                        val speed = mRandom.nextInt(160) + 200
                        time = (size / speed).toLong()
                    }
                    "WIFI" -> {
                        val size = spaceRequired.toFloat()
                        val speed = mRandom.nextInt(200) + 425
                        time = (size / speed).toLong()
                    }
                }
                // Multiplication binds first: needRestoreContacts × random 0–29, plus 80. Example:
                // spaceRequired 14,000 at WIFI speed 500 gives 28, and 10 restores with random 5
                // give 130. The total of 158 at progress 50 scales to 79.
                val c = needRestoreContacts * mRandom.nextInt(30) + 80
                // scale by the remaining progress
                time =
                    ((time + c) * ((100 - getProgress()) / 100.0f)).toLong()
                LogUtil.d(TAG, "ContactEntry speed time $time")
                return time
            }

        override val entryName: String
            get() = mContext!!.getString(R.string.v6_data_contact)

        /**
         * A leaf has no children to load, so this only clears the required size until
         * queryTotalSpace sets it again.
         */
        override fun querySubEntries() {
            spaceRequired = 0
        }

        /**
         * Counts local and cloud contacts, and a failed local conversion becomes -1. When neither
         * side has contacts, both sizes are zeroed and the entry is unchecked. Otherwise it reads
         * the checksum response and derives a size estimate, then applies and clears any pending
         * check.
         */
        override fun queryTotalSpace() {
            localNum =
                JavaTypeUtils.convertInteger(ContactUtil.doQueryLocalContactNumber(mContext),
                    -1)
            cloudNum = LcloudContactUtil.doQueryCloudContactNumber()
            LogUtil.i(TAG, "ContactEntry localNum $localNum cloudNum $cloudNum")
            if (localNum <= 0 && cloudNum <= 0) {
                spaceRequired = 0
                totalSpace = 0
                setChecked(false)
                return
            }
            var backupDelete = 0
            // A null response leaves the previous back, restore and deletion counts in place, so
            // the estimate below reuses them.
            val response: SyncChecksumResponse? = ContactPrepareService.getInterfaces(true).getSyncChecksumResponse(mContext)
            if (response != null) {
                needBackContacts = response.getContactCAdd().size + response.getContactCDiff().size
                needRestoreContacts =
                    response.getContactSAdd().size + response.getContactSDiff().size + response.getContactSDel().size
                backupDelete = response.getContactCDel().size
                localDel = backupDelete
                cloudDel = response.getContactSDel().size
            }
            LogUtil.d(TAG,
                "ContactEntry back $needBackContacts restore $needRestoreContacts")
            // Size estimate: (back + restore) × random 120–159 plus 20 per local deletion.
            // Example: 5 backups and 3 restores at 130 give 1,040, and 2 deletions add 40, for
            // 1,080.
            totalSpace =
                ((needBackContacts + needRestoreContacts) * (mRandom.nextInt(40) + 120) + backupDelete * 20).toLong()
            spaceRequired = totalSpace
            // Calls super.setChecked because the gates were already tested here. pendingChecked is
            // then cleared whether or not the check was applied.
            if (pendingChecked && !isDelOverLimit() && V52BaseLineActivity.isBuildBaseLine(mContext) && !TaskHoldersManager.isTaskRunning(
                    11
                )
            ) {
                super.setChecked(true)
            }
            pendingChecked = false
        }

        override val iconResId: Int
            get() = R.drawable.ex_back_item_contact
    }

    /**
     * SMS category without children; checking is blocked while task 1 is running. localNum is not
     * parceled.
     */
    class SmsEntry : CategoryEntry {
        private var localNum = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<CategoryEntry> = object : Parcelable.Creator<CategoryEntry> {
                override fun createFromParcel(source: Parcel): SmsEntry {
                    return SmsEntry(source)
                }

                override fun newArray(size: Int): Array<CategoryEntry?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
        }

        internal constructor(`in`: Parcel) : super(`in`) {}
        internal constructor(context: Context) : super(context) {}

        /**
         * Checks by default unless task 1 is running; a blocked check shows the running-task toast
         * through setChecked.
         */
        override fun setDefaultCheckedState() {
            setChecked(!TaskHoldersManager.isTaskRunning(1))
        }

        /**
         * Only checking is gated; unchecking always goes through to the base method.
         */
        override fun setChecked(checked: Boolean) {
            if (checked && TaskHoldersManager.isTaskRunning(1)) {
                ThreadUtil.runOnUiThread {
                    Toast.makeText(
                        mContext,
                        mContext!!.resources.getString(R.string.v61_ex_back_running_warning, entryName),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return
            }
            super.setChecked(checked)
        }

        override fun createSubEntry(parent: CategoryEntry): CategoryEntry {
            throw RuntimeException("SmsEntry do not support subEntry")
        }

        override val entryType: EntryType
            get() = EntryType.SMS

        /**
         * Same sentinels and random speed ranges as the contact estimate, without the per-item
         * term: for example 30,000 at NW3G speed 250 gives 120, which becomes 60 at progress 50.
         */
        override val spendTime: Long
            get() {
                if (!NetworksUtil.isNetworkAvailable(mContext)) {
                    return Int.MIN_VALUE.toLong()
                }
                if (!hadCalcRequiredTime) {
                    return Int.MAX_VALUE.toLong()
                }
                var time: Long = 0
                val strategy = Networks.getNetworkStrategy(mContext)
                when (strategy.name) {
                    "NW2G" -> {
                        val size = spaceRequired.toFloat()
                        val speed = mRandom.nextInt(80) + 120
                        time = (size / speed).toLong()
                    }
                    "NW3G" -> {
                        val size = spaceRequired.toFloat()
                        val speed = mRandom.nextInt(160) + 200
                        time = (size / speed).toLong()
                    }
                    "WIFI" -> {
                        val size = spaceRequired.toFloat()
                        val speed = mRandom.nextInt(200) + 425
                        time = (size / speed).toLong()
                    }
                }
                time = (time * ((100 - getProgress()) / 100.0f)).toLong()
                LogUtil.d(CategoryEntry.TAG, "SmsEntry speed time $time")
                return time
            }

        override val entryName: String
            get() = mContext!!.getString(R.string.v6_data_sms)

        override fun querySubEntries() {
            spaceRequired = 0
        }

        /**
         * Size is the local message count × random 120–159, with a failed conversion giving 0. For
         * example, 200 messages at 150 give 30,000.
         */
        override fun queryTotalSpace() {
            localNum =
                JavaTypeUtils.convertInteger(SmsUtil.doQueryLocalSmsNumber(), 0)
            totalSpace = (localNum * (mRandom.nextInt(40) + 120)).toLong()
            spaceRequired = totalSpace
        }

        /**
         * Reports the local message count while checked.
         */
        override val trackEvent: String
            get() = if (isChecked) {
                "Message:$localNum"
            } else {
                super.trackEvent
            }

        override val iconResId: Int
            get() = R.drawable.ex_back_item_sms
    }

    /**
     * Desktop category with a fixed size estimate; checked by default with no gate.
     */
    class DesktopEntry : CategoryEntry {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<CategoryEntry> = object : Parcelable.Creator<CategoryEntry> {
                override fun createFromParcel(source: Parcel): DesktopEntry {
                    return DesktopEntry(source)
                }

                override fun newArray(size: Int): Array<CategoryEntry?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
        }

        internal constructor(`in`: Parcel) : super(`in`) {}

        /**
         * Unlike the base method there is no pause guard and no WAITING-to-terminal block: any
         * change goes through innerSwitchStatusTo while the entry is not finished. Once it is
         * finished, the final status is pushed to children with progress 100.
         */
        override fun switchStatusTo(status: State?, progress: Int) {
            LogUtil.i(CategoryEntry.TAG,
                "switchStatusTo currentStatus " + this.entryName + " parent " + (if (parent == null) "null " else parent!!.entryType.toString() + " ") + this.status + "  to status " + status + " progress " + progress)
            if (!isFinish) {
                innerSwitchStatusTo(status, progress)
            }
            if (isFinish) {
                switchSubStatusTo(null, this.status, 100)
            }
        }

        /**
         * Checked by default with no gating; the same holds for the CALENDER and NOTE categories
         * below.
         */
        override fun setDefaultCheckedState() {
            setChecked(true)
        }

        override fun createSubEntry(parent: CategoryEntry): CategoryEntry {
            throw RuntimeException("DesktopEntry do not support subEntry")
        }

        internal constructor(context: Context) : super(context) {}

        override val trackEvent: String
            get() = if (isChecked) {
                "Desktop:$spaceRequired"
            } else {
                super.trackEvent
            }

        override val entryName: String
            get() = mContext!!.getString(R.string.desktop_layout_title)

        override fun querySubEntries() {
            spaceRequired = 0
        }

        /**
         * Fixed estimate of 5 × 1024 × 1024 = 5,242,880, independent of actual content.
         */
        override fun queryTotalSpace() {
            totalSpace = (1024 * 1024 * 5).toLong()
            spaceRequired = totalSpace
        }

        override val entryType: EntryType
            get() = EntryType.DESKTOP

        /**
         * Same sentinels and speed ranges as the other leaf estimates, scaled by the remaining
         * progress.
         */
        override val spendTime: Long
            get() {
                if (!NetworksUtil.isNetworkAvailable(mContext)) {
                    return Int.MIN_VALUE.toLong()
                }
                if (!hadCalcRequiredTime) {
                    return Int.MAX_VALUE.toLong()
                }
                var time: Long = 0
                val strategy = Networks.getNetworkStrategy(mContext)
                when (strategy.name) {
                    "NW2G" -> {
                        val size = spaceRequired.toFloat()
                        val speed = mRandom.nextInt(80) + 120
                        time = (size / speed).toLong()
                    }
                    "NW3G" -> {
                        val size = spaceRequired.toFloat()
                        val speed = mRandom.nextInt(160) + 200
                        time = (size / speed).toLong()
                    }
                    "WIFI" -> {
                        val size = spaceRequired.toFloat()
                        val speed = mRandom.nextInt(200) + 425
                        time = (size / speed).toLong()
                    }
                }
                time = (time * ((100 - getProgress()) / 100.0f)).toLong()
                LogUtil.d(CategoryEntry.TAG, "DesktopEntry speed time $time")
                return time
            }

        override val iconResId: Int
            get() = R.drawable.ex_back_item_desktop
    }

    /**
     * CALENDER category with a fixed size estimate. buildEntries does not include it; it is
     * created only through createByType.
     */
    class CalenderEntry : CategoryEntry {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<CategoryEntry> = object : Parcelable.Creator<CategoryEntry> {
                override fun createFromParcel(source: Parcel): CalenderEntry {
                    return CalenderEntry(source)
                }

                override fun newArray(size: Int): Array<CategoryEntry?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
        }

        override val trackEvent: String
            get() = if (isChecked) {
                "Calender:$spaceRequired"
            } else {
                super.trackEvent
            }

        internal constructor(`in`: Parcel) : super(`in`) {}

        /**
         * Same unguarded status handling as DesktopEntry.switchStatusTo.
         */
        override fun switchStatusTo(status: State?, progress: Int) {
            LogUtil.i(CategoryEntry.TAG,
                "switchStatusTo currentStatus " + this.entryName + " parent " + (if (parent == null) "null " else parent!!.entryType.toString() + " ") + this.status + "  to status " + status + " progress " + progress)
            if (!isFinish) {
                innerSwitchStatusTo(status, progress)
            }
            if (isFinish) {
                switchSubStatusTo(null, this.status, 100)
            }
        }

        override fun setDefaultCheckedState() {
            setChecked(true)
        }

        override fun createSubEntry(parent: CategoryEntry): CategoryEntry {
            throw RuntimeException("CalenderEntry do not support subEntry")
        }

        internal constructor(context: Context) : super(context) {}

        override val entryType: EntryType
            get() = EntryType.CALENDER

        /**
         * Always 0, without the network or calcRequiredTime sentinels used by other entries.
         */
        override val spendTime: Long
            get() = 0

        override val entryName: String
            get() = mContext!!.getString(R.string.v61_title_calander)

        override fun querySubEntries() {
            spaceRequired = 0
        }

        /**
         * Fixed estimate of 10 × 1024 × 1024 = 10,485,760.
         */
        override fun queryTotalSpace() {
            totalSpace = (1024 * 1024 * 10).toLong()
            spaceRequired = totalSpace
        }

        override val iconResId: Int
            get() = R.drawable.ex_back_item_calender
    }

    /**
     * NOTE category, shaped like the CALENDER category and likewise created only through
     * createByType.
     */
    class NoteEntry : CategoryEntry {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<CategoryEntry> = object : Parcelable.Creator<CategoryEntry> {
                override fun createFromParcel(source: Parcel): NoteEntry {
                    return NoteEntry(source)
                }

                override fun newArray(size: Int): Array<CategoryEntry?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
        }

        internal constructor(`in`: Parcel) : super(`in`) {}

        /**
         * Same unguarded status handling as DesktopEntry.switchStatusTo.
         */
        override fun switchStatusTo(status: State?, progress: Int) {
            LogUtil.i(CategoryEntry.TAG,
                "switchStatusTo currentStatus " + this.entryName + " parent " + (if (parent == null) "null " else parent!!.entryType.toString() + " ") + this.status + "  to status " + status + " progress " + progress)
            if (!isFinish) {
                innerSwitchStatusTo(status, progress)
            }
            if (isFinish) {
                switchSubStatusTo(null, this.status, 100)
            }
        }

        override fun setDefaultCheckedState() {
            setChecked(true)
        }

        override fun createSubEntry(parent: CategoryEntry): CategoryEntry {
            throw RuntimeException("NoteEntry do not support subEntry")
        }

        override val trackEvent: String
            get() = if (isChecked) {
                "Notes:$spaceRequired"
            } else {
                super.trackEvent
            }

        override val entryType: EntryType
            get() = EntryType.NOTE

        internal constructor(context: Context) : super(context) {}

        /**
         * Always 0, like the CALENDER estimate.
         */
        override val spendTime: Long
            get() = 0

        override val entryName: String?
            get() = mContext!!.getString(R.string.v61_title_note)

        override fun querySubEntries() {
            spaceRequired = 0
        }

        /**
         * Fixed estimate of 10,485,760, the same as the CALENDER entry.
         */
        override fun queryTotalSpace() {
            totalSpace = (1024 * 1024 * 10).toLong()
            spaceRequired = totalSpace
        }

        override val iconResId: Int
            get() = R.drawable.ex_back_item_note
    }

    /**
     * Photo category with one SubAlbumEntry child per local album. Status updates do not reach the
     * real children; they go to mockSubEntry, a single aggregate sub-entry whose FAILED state
     * defines isPartFailed.
     */
    class AlbumEntry : CategoryEntry {
        /**
         * Image choosers keyed by album id, filled lazily by getChooser; the shown code only adds
         * to this map and never removes from it.
         */
        internal val choosers: MutableMap<String, ImageChooser?> = HashMap()
        /**
         * Aggregate child that holds the per-album transfer status. It is not part of subEntry and
         * is not parceled, and it is created with this entry's mContext, which is null for
         * instances rebuilt from a Parcel.
         */
        private var mockSubEntry = SubAlbumEntry(this, mContext, null)

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<CategoryEntry> = object : Parcelable.Creator<CategoryEntry> {
                override fun createFromParcel(source: Parcel): AlbumEntry {
                    return AlbumEntry(source)
                }

                override fun newArray(size: Int): Array<CategoryEntry?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
        }

        internal constructor(`in`: Parcel) : super(`in`) {}
        internal constructor(context: Context) : super(context) {}

        /**
         * Produces a blank child for copy, which then takes the album reference from the source
         * child.
         */
        override fun createSubEntry(parent: CategoryEntry): CategoryEntry {
            return SubAlbumEntry(parent, mContext, null)
        }

        /**
         * Same unguarded status handling as DesktopEntry.switchStatusTo, except that the child
         * push lands in the override below.
         */
        override fun switchStatusTo(status: State?, progress: Int) {
            LogUtil.i(CategoryEntry.TAG,
                "switchStatusTo currentStatus " + this.entryName + " parent " + (if (parent == null) "null " else parent!!.entryType.toString() + " ") + this.status + "  to status " + status + " progress " + progress)
            if (!isFinish) {
                innerSwitchStatusTo(status, progress)
            }
            if (isFinish) {
                switchSubStatusTo(null, this.status, 100)
            }
        }

        /**
         * Ignores subUUID and forwards the status to the aggregate sub-entry, but only when real
         * children exist. It always returns false, and the base step that promotes a WAITING
         * parent to DOING does not run for albums.
         */
        override fun switchSubStatusTo(subUUID: String?, state: State?, progress: Int): Boolean {
            if (subEntry != null && subEntry!!.size > 0) {
                mockSubEntry.switchStatusTo(state, progress)
            }
            return false
        }

        override val trackEvent: String
            get() = if (isChecked) {
                generateTrackEvent()
            } else {
                super.trackEvent
            }

        /**
         * Format is PhotoAlbum:<child count>:(name:photos;...). A semicolon is appended for every
         * child, checked or not, so checked album A with 12 photos and unchecked B give
         * "PhotoAlbum:2:(A:12;;)".
         */
        private fun generateTrackEvent(): String {
            val builder = StringBuilder()
            builder.append("PhotoAlbum")
            builder.append(":")
            builder.append(if (subEntry == null) 0 else subEntry!!.size)
            if (subEntry != null && subEntry!!.size > 0) {
                builder.append(":(")
                for (entry in subEntry!!) {
                    if (entry.isChecked && entry is SubAlbumEntry) {
                        builder.append(entry.entryName)
                        builder.append(":")
                        builder.append(entry.photoNum)
                    }
                    builder.append(";")
                }
                builder.append(")")
            }
            return builder.toString()
        }

        /**
         * The continue signal goes to the aggregate sub-entry, matching where status updates are
         * sent.
         */
        override fun forceSubEntries() {
            if (subEntry != null && subEntry!!.size > 0) {
                mockSubEntry.forceContinue()
            }
        }

        /**
         * Refuses to check an entry with no albums and shows a toast instead; unchecking always
         * goes through.
         */
        override fun setChecked(checked: Boolean) {
            if (checked && (subEntry == null || subEntry!!.size == 0)) {
                ThreadUtil.runOnUiThread { Toast.makeText(mContext, R.string.ex_back_can_not_be_checked, Toast.LENGTH_SHORT).show() }
                return
            }
            super.setChecked(checked)
        }

        /**
         * After the base copy, the aggregate status is copied too; both aggregates are SUBENTRY
         * entries whose parents are ALBUM, so the base type check accepts them.
         */
        override fun copy(src: CategoryEntry?) {
            super.copy(src)
            if (src is AlbumEntry) {
                mockSubEntry.copy(src.mockSubEntry)
            }
        }

        /**
         * Sum of the children's estimates plus a fixed 5,000. Child sentinels are added as they
         * are, so a single child still at Int.MAX_VALUE dominates the total.
         */
        override val spendTime: Long
            get() {
                var time: Long = 0
                if (subEntry != null) {
                    for (entry in subEntry!!) {
                        time += entry.spendTime
                    }
                }
                time += 5 * 1000L
                LogUtil.i(CategoryEntry.TAG, "AlbumEntry spend time $time")
                return time
            }

        /**
         * The aggregate sub-entry is reset separately because it is not in the child list.
         */
        override fun reset() {
            super.reset()
            mockSubEntry.reset()
        }

        /**
         * Checks only children whose album name matches one of the listed literals and leaves the
         * others unchanged. The child flags are set directly, so no toast appears and the parent's
         * own parent is not updated. With no children nothing changes.
         */
        override fun setDefaultCheckedState() {
            if (subEntry != null && subEntry!!.size > 0) {
                for (categoryEntry in subEntry!!) {
                    when (categoryEntry.entryName) {
                        "微信", "WeiXin" -> categoryEntry.isChecked = true
                        "相机", "Camera" -> categoryEntry.isChecked = true
                    }
                }
                queryRequiredSpace()
                checkCondition()
            }
        }

        /**
         * Returns the cached chooser for the album id, creating and storing one on first use; a
         * null album gives null.
         */
        protected fun getChooser(album: Album?): ImageChooser? {
            if (album == null) {
                return null
            }
            var chooser = choosers[album.albumId]
            if (chooser == null) {
                chooser = ImageChooser(album)
                choosers[album.albumId] = chooser
            }
            return chooser
        }

        /**
         * Side effect first: every checked album gets a chooser set to mode 1. It returns a new
         * list of all cached choosers, including those of albums that were checked earlier and are
         * now unchecked, which keep their earlier mode.
         */
        fun getChoosers(): List<ImageChooser?> {
            if (subEntry != null) {
                for (entry in subEntry!!) {
                    if (entry.isChecked && entry is SubAlbumEntry) {
                        val chooser = getChooser(entry.album)
                        chooser?.setChooserMode(1)
                    }
                }
            }
            val choosers: MutableList<ImageChooser?> = ArrayList(choosers.values)
            return choosers
        }

        /**
         * Part failure is read from the aggregate sub-entry only, not from the real children.
         */
        override val isPartFailed: Boolean
            get() = mockSubEntry.status == State.FAILED

        override val entryType: EntryType
            get() = EntryType.ALBUM

        /**
         * Children compute their existing sizes before this entry raises its own flag.
         */
        override fun calcRequiredTime() {
            if (subEntry != null && subEntry!!.size > 0) {
                for (entry in subEntry!!) {
                    entry.calcRequiredTime()
                }
            }
            super.calcRequiredTime()
        }

        override val entryName: String
            get() = mContext!!.getString(R.string.v6_data_photo)

        /**
         * Each child loads its media list and sums its sizes, and the category total is their sum.
         * spaceRequired is not touched here.
         */
        override fun queryTotalSpace()  {
            totalSpace = 0
            if (subEntry != null) {
                for (entry in subEntry!!) {
                    entry.queryTotalSpace()
                    totalSpace += entry.totalSpace
                }
            }
        }

        /**
         * Remembers each child's checked state by UUID (the album name), then asks the local media
         * query task for albums. A result of 0 with a list in "data" rebuilds the children; an
         * album seen before keeps its checked flag and a new album starts unchecked. On any other
         * result the old children stay. Each child's setChecked updates this entry's size and
         * checked state.
         */
        override fun querySubEntries() {
            spaceRequired = 0
            val subEntryStatus = HashMap<String?, Boolean>()
            if (subEntry != null && subEntry!!.size > 0) {
                for (entry in subEntry!!) {
                    if (entry.getUUID() != null) {
                        subEntryStatus[entry.getUUID()] = entry.isChecked
                    }
                }
            }
            val result = TaskFactory.getLocalMediaQueryTask(mContext).syncGetAlbumsList(0)
            val state = result["result"]
            val data = result["data"]
            if ((state as Int) == 0 && data is List<*>) {
                subEntry = ArrayList<CategoryEntry>()
                for (o in data) {
                    if (o is Album) {
                        val entry = SubAlbumEntry(this, mContext, o)
                        val uuid: String? = entry.getUUID()
                        subEntry!!.add(entry)
                        entry.setChecked(if (uuid != null && subEntryStatus[uuid] == null) false else subEntryStatus[uuid]!!)
                    }
                }
            }
        }

        override val iconResId: Int
            get() = R.drawable.ex_back_item_album

        /**
         * One album. Its UUID is the album name, and existSize (media already found on the server)
         * is subtracted from its time estimate.
         */
        private class SubAlbumEntry : CategoryEntry {
            private val httpMachine: HttpRequestMachine = HttpRequestMachine()
            var album: Album? = null
            private var existSize: Long = 0

            companion object {
                private const val BACKUP_CHECK_EXIST = 1
                private const val BACKUP_CHECK_RECYCLED = 2

                @JvmField
                val CREATOR: Parcelable.Creator<CategoryEntry> = object : Parcelable.Creator<CategoryEntry> {
                    override fun createFromParcel(source: Parcel): SubAlbumEntry {
                        return SubAlbumEntry(source)
                    }

                    override fun newArray(size: Int): Array<CategoryEntry?> {
                        return arrayOfNulls(size)
                    }
                }
            }

            override fun writeToParcel(dest: Parcel, flags: Int) {
                super.writeToParcel(dest, flags)
            }

            /**
             * The album reference is shared with the source after the copy, not duplicated.
             */
            override fun copy(src: CategoryEntry?) {
                super.copy(src)
                if (src is SubAlbumEntry) {
                    album = src.album
                }
            }

            constructor(`in`: Parcel) : super(`in`) {}
            constructor(parent: CategoryEntry, context: Context?, album: Album?) : super(parent,
                context) {
                this.album = album
            }

            /**
             * Reads the album's image count, 0 when no album is attached.
             */
            val photoNum: Int
                get() = album?.imagesCount ?: 0

            override fun createSubEntry(parent: CategoryEntry): CategoryEntry? {
                return null
            }

            override val entryName: String?
                get() = album?.albumName ?: ""

            override val entryType: EntryType
                get() = EntryType.SUBENTRY
            /**
             * Like the other estimates, but only the part not yet on the server counts: 50,000,000
             * required minus 10,000,000 existing at WIFI speed 500 gives 80,000 before scaling by
             * the remaining progress.
             */
            override val spendTime: Long
                get() {
                    if (!NetworksUtil.isNetworkAvailable(mContext)) {
                        return Int.MIN_VALUE.toLong()
                    }
                    if (!hadCalcRequiredTime) {
                        return Int.MAX_VALUE.toLong()
                    }
                    var time: Long = 0
                    val strategy = Networks.getNetworkStrategy(mContext)
                    when (strategy.name) {
                        "NW2G" -> {
                            val size = spaceRequired.toFloat() - existSize
                            val speed = mRandom.nextInt(80) + 120
                            time = (size / speed).toLong()
                        }
                        "NW3G" -> {
                            val size = spaceRequired.toFloat() - existSize
                            val speed = mRandom.nextInt(160) + 200
                            time = (size / speed).toLong()
                        }
                        "WIFI" -> {
                            val size = spaceRequired.toFloat() - existSize
                            val speed = mRandom.nextInt(200) + 425
                            time = (size / speed).toLong()
                        }
                    }
                    time = (time * ((100 - getProgress()) / 100.0f)).toLong()
                    LogUtil.d(CategoryEntry.TAG, "AlbumEntry $entryName speed time $time")
                    return time
                }

            /**
             * Reloads the album's media list and sums the image sizes. A load failure is printed
             * and the sum then uses whatever list the album already held. A null album leaves
             * totalSpace unchanged, and spaceRequired copies totalSpace in every case.
             */
            override fun queryTotalSpace() {
                val album = album
                if (album != null) {
                    try {
                        album.setImagesList(obtainMediaList(album))
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    totalSpace = 0
                    for (imageInfo in album.imagesList) {
                        totalSpace += imageInfo.size
                    }
                }
                spaceRequired = totalSpace
            }

            /**
             * Asks the server which images already exist and sums their sizes. A null album or a
             * failed request is caught, and existSize then keeps its previous value. The flag is
             * raised in every case, so spendTime proceeds even when the check failed.
             */
            override fun calcRequiredTime() {
                try {
                    val cloudExistInfos = getCloudExistImage(album!!.imagesList)
                    existSize = 0
                    if (cloudExistInfos != null) {
                        for (imageInfo in cloudExistInfos) {
                            existSize += imageInfo.size
                        }
                    }
                    LogUtil.d(CategoryEntry.TAG, "AlbumEntry $entryName existSize $existSize")
                } catch (e: Exception) {
                    e.printStackTrace()
                    LogUtil.d(CategoryEntry.TAG, "Alum $entryName error $e")
                }
                super.calcRequiredTime()
            }

            override fun getUUID(): String? {
                return entryName
            }

            /**
             * One object per image, with both fields set to the same key; images without a key are
             * left out of the request.
             */
            @Throws(Exception::class)
            private fun buildCheckBackupRequest(allImageInfos: LinkedList<ImageInfo>): JSONArray {
                val mediasAll = JSONArray()
                for (info in allImageInfos) {
                    val media = JSONObject()
                    if (TextUtils.isEmpty(info.originalAdlerKey)) {
                        continue
                    }
                    media.put("origin", info.originalAdlerKey)
                    media.put("compressed", info.originalAdlerKey)
                    mediasAll.put(media)
                }
                return mediasAll
            }

            /**
             * Posts the request to the backupcheck path and returns the images whose key the
             * server lists. It returns null when no image has a key or the response is not a
             * success.
             */
            @Throws(Exception::class)
            fun getCloudExistImage(imageInfos: LinkedList<ImageInfo>): List<ImageInfo>? {
                val mediasAll = buildCheckBackupRequest(imageInfos)
                if (mediasAll.length() > 0) {
                    val uriRoller: BizURIRoller = PhotoUtils.getURIRoller("v5/backupcheck")
                    val data = httpMachine.postForText(uriRoller, mediasAll.toString())
                    val dataObj = JSONObject(data)
                    if (HttpUtils.isSuccessBoolean(dataObj)) {
                        val bakuped = buildBackupedCheckJsonArray(dataObj)
                        val existImageInfos: MutableList<ImageInfo> = ArrayList()
                        for (info in imageInfos) {
                            if (bakuped.contains(info.originalAdlerKey)) {
                                existImageInfos.add(info)
                            }
                        }
                        return existImageInfos
                    }
                }
                return null
            }

            /**
             * An entry counts as existing when its value is 1 or 2, the two values of the
             * constants declared in the companion.
             */
            private fun buildBackupedCheckJsonArray(dataObj: JSONObject): List<String> {
                val results: MutableList<String> = ArrayList()
                val array = dataObj.optJSONArray("data")
                for (i in 0 until array.length()) {
                    val obj = array.optJSONObject(i)
                    val origin = obj.optString("origin")
                    val value = obj.optInt("value")
                    if (value == 2 || value == 1) {
                        results.add(origin)
                    }
                }
                return results
            }

            /**
             * Reads the album in pages of 500 at offsets i × 500, with pages = total / 500 + 1.
             * For example, 1,234 images give 3 pages at offsets 0, 500 and 1,000.
             */
            @Throws(JSONException::class, IOException::class, BusinessException::class)
            private fun obtainMediaList(album: Album): MutableList<ImageInfo> {
                val list: MutableList<ImageInfo> = ArrayList()
                val totalCount: Int = album.getTotalImageCount()
                val pages = totalCount / 500 + 1
                for (i in 0 until pages) {
                    list.addAll(LocalMediaManagerImpl.getInstance()
                        .getMediaListByAlbum(album, i * 500, 500))
                }
                return list
            }

            override val iconResId: Int
                get() = 0
        }
    }

    /**
     * Apps category without children. The app list is loaded once and parceled after the base
     * fields, and checking needs task 3 idle and a non-empty list.
     */
    class AppEntry : CategoryEntry {
        /**
         * Loaded in queryTotalSpace only while null, so later queries reuse the same list.
         */
        private var appinfos: MutableList<AppInfo>? = null
        private var existSize: Long = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<CategoryEntry> = object : Parcelable.Creator<CategoryEntry> {
                override fun createFromParcel(source: Parcel): AppEntry {
                    return AppEntry(source)
                }

                override fun newArray(size: Int): Array<CategoryEntry?> {
                    return arrayOfNulls(size)
                }
            }
        }

        /**
         * Appends a presence byte and the app array after the base layout; the Parcel constructor
         * reads them back in the same order.
         */
        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
            if (appinfos != null) {
                dest.writeByte(1.toByte())
                dest.writeParcelableArray(appinfos!!.toTypedArray(), flags)
            } else {
                dest.writeByte(0.toByte())
            }
        }

        /**
         * Reports how many apps are in the list while checked.
         */
        override val trackEvent: String
            get() = if (isChecked) {
                "App:" + if (appinfos == null) 0 else appinfos!!.size
            } else {
                super.trackEvent
            }

        /**
         * Reads the app block after the base fields, in the order writeToParcel wrote it.
         */
        internal constructor(`in`: Parcel) : super(`in`) {
            if (`in`.readByte().toInt() == 1) {
                val apps =
                    `in`.readParcelableArray(AppInfo::class.java.classLoader)
                if (apps != null) {
                    appinfos = ArrayList()
                    for (p in apps) {
                        val appInfo = p as AppInfo
                        appinfos!!.add(appInfo)
                    }
                }
            }
        }

        /**
         * Goes through super.setChecked so an unmet condition does not show a toast.
         */
        override fun setDefaultCheckedState() {
            val checked = !TaskHoldersManager.isTaskRunning(3) &&
                    appinfos != null && appinfos!!.size > 0
            super.setChecked(checked)
        }

        /**
         * Checking is blocked, with a toast, while task 3 runs or when the app list is null or
         * empty; unchecking always goes through.
         */
        override fun setChecked(checked: Boolean) {
            if (checked && TaskHoldersManager.isTaskRunning(3)) {
                ThreadUtil.runOnUiThread {
                    Toast.makeText(
                        mContext,
                        mContext!!.resources.getString(R.string.v61_ex_back_running_warning, entryName),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return
            }
            if (checked && (appinfos == null || appinfos!!.size == 0)) {
                ThreadUtil.runOnUiThread { Toast.makeText(mContext, R.string.ex_back_can_not_be_checked, Toast.LENGTH_SHORT).show() }
                return
            }
            super.setChecked(checked)
        }

        /**
         * Returns the whole app list, or an empty list when none is loaded.
         */
        val selectedApp: List<AppInfo>
            get() = appinfos ?: ArrayList()

        override fun createSubEntry(parent: CategoryEntry): CategoryEntry {
            throw RuntimeException("AppEntry do not support subEntry")
        }

        internal constructor(context: Context) : super(context) {}

        override val entryType: EntryType
            get() = EntryType.APP

        /**
         * Copies the source list into a new list whose elements are shared with the source; a null
         * source list keeps the current one. The base copy follows.
         */
        override fun copy(src: CategoryEntry?) {
            if (src is AppEntry) {
                if (src.appinfos != null) {
                    appinfos = ArrayList()
                    (appinfos as ArrayList<AppInfo>).addAll(src.appinfos!!)
                }
            }
            super.copy(src)
        }

        override fun queryRequiredSpace() {
            super.queryRequiredSpace()
        }

        override val entryName: String
            get() = mContext!!.getString(R.string.v6_data_app)

        override fun querySubEntries() {
            spaceRequired = 0
        }

        /**
         * Sums the app sizes; if the list cannot be loaded, the total stays 0.
         */
        override fun queryTotalSpace() {
            totalSpace = 0
            if (appinfos == null) {
                appinfos = LocalAppUtils.localAppList(mContext, false, true)
            }
            if (appinfos != null) {
                for (info in appinfos!!) {
                    totalSpace += info.size
                }
            }
            spaceRequired = totalSpace
        }

        /**
         * Same sentinels and speed ranges, with existSize (apps already found on the server) taken
         * off the required size before dividing.
         */
        override val spendTime: Long
            get() {
                if (!NetworksUtil.isNetworkAvailable(mContext)) {
                    return Int.MIN_VALUE.toLong()
                }
                if (!hadCalcRequiredTime) {
                    return Int.MAX_VALUE.toLong()
                }
                var time: Long = 0
                val strategy = Networks.getNetworkStrategy(mContext)
                when (strategy.name) {
                    "NW2G" -> {
                        val size = spaceRequired.toFloat() - existSize
                        val speed = mRandom.nextInt(80) + 120
                        time = (size / speed).toLong()
                    }
                    "NW3G" -> {
                        val size = spaceRequired.toFloat() - existSize
                        val speed = mRandom.nextInt(160) + 200
                        time = (size / speed).toLong()
                    }
                    "WIFI" -> {
                        val size = spaceRequired.toFloat() - existSize
                        val speed = mRandom.nextInt(200) + 425
                        time = (size / speed).toLong()
                    }
                }
                time = (time * ((100 - getProgress()) / 100.0f)).toLong()
                LogUtil.d(CategoryEntry.TAG, "AppEntry speed time $time")
                return time
            }

        /**
         * Only LocalAppInfo items are checked with the server. Items reported as EXISTS or
         * BACKUPED add their size to existSize. An IOException is logged, while any other
         * exception passes out after the final log, and super.calcRequiredTime then never runs.
         */
        override fun calcRequiredTime() {
            if (appinfos != null && appinfos!!.size > 0) {
                val locals: MutableList<LocalAppInfo> = ArrayList()
                for (info in appinfos!!) {
                    if (info is LocalAppInfo) {
                        locals.add(info)
                    }
                }
                try {
                    try {
                        val checkedInfos = AppBackupTaskUtil.doCheckSumByLocalNewApp(locals)
                        existSize = 0
                        if (checkedInfos != null) {
                            for (info in checkedInfos) {
                                if (info.appStatus == AppStatus.EXISTS || info.appStatus == AppStatus.BACKUPED) {
                                    existSize += info.size
                                }
                            }
                        }
                    } catch (ex: IOException) {
                        ex.printStackTrace()
                        LogUtil.e(CategoryEntry.TAG, "$entryType calcRequiredTime error $ex")
                    }
                } finally {
                    LogUtil.i(CategoryEntry.TAG,
                        "$entryType existSize $existSize spaceRequired $spaceRequired")
                }
            }
            super.calcRequiredTime()
        }

        override val iconResId: Int
            get() = R.drawable.ex_back_item_app
    }

    /**
     * Call-log category without children; checking is blocked while task 2 is running. localNum is
     * not parceled.
     */
    internal class CallLogEntry : CategoryEntry {
        private var localNum = 0

        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<CategoryEntry> = object : Parcelable.Creator<CategoryEntry> {
                override fun createFromParcel(source: Parcel): CallLogEntry {
                    return CallLogEntry(source)
                }

                override fun newArray(size: Int): Array<CategoryEntry?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
        }

        internal constructor(`in`: Parcel) : super(`in`) {}

        /**
         * Uses super.setChecked so a running task leaves the entry unchecked without a toast.
         */
        override fun setDefaultCheckedState() {
            super.setChecked(!TaskHoldersManager.isTaskRunning(2))
        }

        /**
         * Only checking is gated; unchecking always goes through to the base method.
         */
        override fun setChecked(checked: Boolean) {
            if (checked && TaskHoldersManager.isTaskRunning(2)) {
                ThreadUtil.runOnUiThread {
                    Toast.makeText(
                        mContext,
                        mContext!!.resources.getString(R.string.v61_ex_back_running_warning, entryName),
                        Toast.LENGTH_SHORT
                    ).show()
                }
                return
            }
            super.setChecked(checked)
        }

        override fun createSubEntry(parent: CategoryEntry): CategoryEntry {
            throw RuntimeException("CallLogEntry do not support subEntry")
        }

        internal constructor(context: Context) : super(context) {}

        override val entryType: EntryType
            get() = EntryType.CALLLOG

        override val spendTime: Long
            get() {
                if (!NetworksUtil.isNetworkAvailable(mContext)) {
                    return Int.MIN_VALUE.toLong()
                }
                if (!hadCalcRequiredTime) {
                    return Int.MAX_VALUE.toLong()
                }
                var time: Long = 0
                val strategy = Networks.getNetworkStrategy(mContext)
                when (strategy.name) {
                    "NW2G" -> {
                        val size = spaceRequired.toFloat()
                        val speed = mRandom.nextInt(80) + 120
                        time = (size / speed).toLong()
                    }
                    "NW3G" -> {
                        val size = spaceRequired.toFloat()
                        val speed = mRandom.nextInt(160) + 200
                        time = (size / speed).toLong()
                    }
                    "WIFI" -> {
                        val size = spaceRequired.toFloat()
                        val speed = mRandom.nextInt(200) + 425
                        time = (size / speed).toLong()
                    }
                }
                // A fixed 10,000 is added after scaling, so even progress 100 gives 10,000; 20,000
                // at NW2G speed 160 gives 125, and at progress 20 that becomes 100 + 10,000 =
                // 10,100.
                time = (time * ((100 - getProgress()) / 100.0f)).toLong() + 10 * 1000
                LogUtil.d(CategoryEntry.TAG, "CallLogEntry speed time $time")
                return time
            }

        override val entryName: String?
            get() = mContext!!.getString(R.string.v6_data_call)

        override fun querySubEntries() {
            spaceRequired = 0
        }

        /**
         * Reports the local call-log count while checked.
         */
        override val trackEvent: String
            get() {
                return if (isChecked) {
                    "calllogs:$localNum"
                } else {
                    super.trackEvent
                }
            }

        /**
         * Size is the call count × random 40–59, with a failed conversion giving 0. For example,
         * 100 calls at 50 give 5,000.
         */
        override fun queryTotalSpace() {
            localNum =
                JavaTypeUtils.convertInteger(CalllogUtil.doQueryLocalCalllogNumber(mContext),
                    0)
            totalSpace = (localNum * (mRandom.nextInt(20) + 40)).toLong()
            spaceRequired = totalSpace
        }

        override val iconResId: Int
            get() = R.drawable.ex_back_item_calllog
    }

    /**
     * Category with one SettingEntry child per whitelisted package read from stored configuration.
     * Its progress is the average of its checked children, and it counts as part-failed when any
     * child has failed.
     */
    class OtherEntry : CategoryEntry {
        companion object {
            @JvmField
            val CREATOR: Parcelable.Creator<CategoryEntry> = object : Parcelable.Creator<CategoryEntry> {
                override fun createFromParcel(source: Parcel): OtherEntry {
                    return OtherEntry(source)
                }

                override fun newArray(size: Int): Array<CategoryEntry?> {
                    return arrayOfNulls(size)
                }
            }
        }

        override fun writeToParcel(dest: Parcel, flags: Int) {
            super.writeToParcel(dest, flags)
        }

        internal constructor(`in`: Parcel) : super(`in`) {}

        internal constructor(context: Context) : super(context) {}

        /**
         * Same unguarded status handling as DesktopEntry.switchStatusTo; the child push uses the
         * base switchSubStatusTo, which matches children by UUID.
         */
        override fun switchStatusTo(status: State?, progress: Int) {
            LogUtil.i(CategoryEntry.TAG,
                "switchStatusTo currentStatus " + this.entryName + " parent " + (if (parent == null) "null " else parent!!.entryType.toString() + " ") + this.status + "  to status " + status + " progress " + progress)
            if (!isFinish) {
                innerSwitchStatusTo(status, progress)
            }
            if (isFinish) {
                switchSubStatusTo(null, this.status, 100)
            }
        }

        override val trackEvent: String
            get() {
                return if (isChecked) {
                    generateTrackEvent()
                } else super.trackEvent
            }

        /**
         * Lists the names of checked children, each followed by a semicolon; for example
         * "Other:A;C;" when A and C are checked and B is not.
         */
        private fun generateTrackEvent(): String {
            val builder = StringBuilder()
            builder.append("Other:")
            if (subEntry != null && subEntry!!.size > 0) {
                for (entry in subEntry!!) {
                    if (entry.isChecked) {
                        builder.append(entry.entryName)
                        builder.append(";")
                    }
                }
            }
            return builder.toString()
        }

        /**
         * Checked by default only when there are children; otherwise it passes false through the
         * gate below.
         */
        override fun setDefaultCheckedState() {
            setChecked(subEntry != null && subEntry!!.size > 0)
        }

        /**
         * Refuses to check an entry with no children and shows a toast instead.
         */
        override fun setChecked(checked: Boolean) {
            if (checked && (subEntry == null || subEntry!!.size == 0)) {
                ThreadUtil.runOnUiThread { Toast.makeText(mContext, R.string.ex_back_can_not_be_checked, Toast.LENGTH_SHORT).show() }
                return
            }
            super.setChecked(checked)
        }

        /**
         * Blank settings child with no package info; copy fills the info from the source child.
         */
        override fun createSubEntry(parent: CategoryEntry): CategoryEntry {
            return SettingEntry(parent, mContext, null)
        }

        override val entryType: EntryType
            get() = EntryType.OTHER

        override val spendTime: Long
            get() {
                if (!NetworksUtil.isNetworkAvailable(mContext)) {
                    return Int.MIN_VALUE.toLong()
                }
                if (!hadCalcRequiredTime) {
                    return Int.MAX_VALUE.toLong()
                }
                var time: Long = 0
                val strategy = Networks.getNetworkStrategy(mContext)
                when (strategy.name) {
                    "NW2G" -> {
                        val size = spaceRequired.toFloat()
                        val speed = mRandom.nextInt(80) + 120
                        time = (size / speed).toLong()
                    }
                    "NW3G" -> {
                        val size = spaceRequired.toFloat()
                        val speed = mRandom.nextInt(160) + 200
                        time = (size / speed).toLong()
                    }
                    "WIFI" -> {
                        val size = spaceRequired.toFloat()
                        val speed = mRandom.nextInt(200) + 425
                        time = (size / speed).toLong()
                    }
                }
                time = (time * ((100 - getProgress()) / 100.0f)).toLong()
                LogUtil.d(CategoryEntry.TAG, "OtherEntry speed time $time")
                return time
            }

        override val entryName: String?
            get() = mContext!!.getString(R.string.v6_data_other)

        /**
         * Leaves out the base's own progress, so this category reports only the average of its
         * checked children.
         */
        override fun getProgress(): Int {
            return subProgress
        }

        /**
         * Any FAILED child counts, checked or not.
         */
        override val isPartFailed: Boolean
            get() {
                if (subEntry != null && subEntry!!.size > 0) {
                    for (entry in subEntry!!) {
                        if (entry.status == State.FAILED) {
                            return true
                        }
                    }
                }
                return false
            }

        /**
         * Remembers each child's checked state by UUID, then rebuilds the children only when
         * LeBackupManager.checkConfig accepts. Otherwise the old list stays. Entries come from the
         * stored whitelist JSON, and an empty string gives no children at all.
         */
        override fun querySubEntries() {
            spaceRequired = 0
            val subEntryStatus = HashMap<String?, Boolean>()
            if (subEntry != null && subEntry!!.size > 0) {
                for (entry in subEntry!!) {
                    if (entry.getUUID() != null) {
                        subEntryStatus[entry.getUUID()] = entry.isChecked
                    }
                }
            }
            if (LeBackupManager.checkConfig(HashSet(), true)) {
                val whitePNList: MutableList<BackupAppInfo> = ArrayList()
                val configJson: String? = LeBackupSettings.readString("lbs_whitelist_data", "")
                if (!TextUtils.isEmpty(configJson)) {
                    parseWhiteListData(whitePNList, configJson)
                }
                // link each merge entry to the package it names after '&'
                for (i in whitePNList.indices) {
                    val appInfo = whitePNList[i]
                    if (appInfo.merge) {
                        // Takes the part after the first '&'; for example "a&b" links to entries
                        // whose real package name equals "b", ignoring case. Adding to
                        // relatePackage changes the linked entry's UUID to include the merged
                        // package.
                        val orignStr: String = appInfo.packageName!!.split("&".toRegex())[1]
                        for (j in whitePNList.indices) {
                            val rPkg: String = LeBackupHelper.getRealPackageName(whitePNList[j].packageName)!!
                            if (rPkg.equals(orignStr, ignoreCase = true)) {
                                whitePNList[j].relateDescMaps.add(appInfo.descMap)
                                whitePNList[j].relatePackage.add(LeBackupHelper.getRealPackageName(appInfo.packageName))
                            }
                        }
                    }
                }
                subEntry = ArrayList()
                for (appInfo in whitePNList) {
                    val sub = SettingEntry(this, mContext, appInfo)
                    totalSpace += sub.spaceRequired
                    // Merge entries and the one fixed provider package get no child of their own;
                    // a package seen before keeps its checked flag, and a new one starts
                    // unchecked.
                    if (!("com.android.providers.blockednumber" == appInfo.packageName || LeBackupHelper.isMergePackageName(appInfo.packageName))) {
                        val uuid: String? = sub.getUUID()
                        subEntry!!.add(sub)
                        sub.setChecked(if (uuid != null && subEntryStatus[uuid] == null) false else subEntryStatus[uuid]!!)
                    }
                }
            }
        }

        /**
         * Clears the list, then parses the whitelist array item by item. Any exception is logged
         * and stops parsing, so items parsed before the failure stay in the list.
         */
        private fun parseWhiteListData(whitePNList: MutableList<BackupAppInfo>, configJsonString: String?) {
            whitePNList.clear()
            val allPackageUserEnableStatusMap: Map<String, Boolean>? = LeBackupHelper.getAllPackageUserEnableStatusMap()
            try {
                val jsonObject = JSONObject(configJsonString)
                val apps = jsonObject.getJSONArray("whitelist")
                for (i in 0 until apps.length()) {
                    val appJsonObject = apps.getJSONObject(i)
                    parseOneAppObject(whitePNList, appJsonObject, allPackageUserEnableStatusMap)
                }
            } catch (e: Exception) {
                LogUtil.w(e)
            }
        }

        /**
         * Skips packages in the blocked set and packages whose support status is null or false. A
         * merge entry keeps only its description; a normal entry also gets its title, icon and
         * enabled state, with true as the default when no status is known.
         */
        @Throws(JSONException::class)
        private fun parseOneAppObject(whitePNList: MutableList<BackupAppInfo>, appObject: JSONObject, enablePkgStatus: Map<String, Boolean>?) {
            val pkgName = appObject.getString("pkg")

            if (LeBackupConstants.BLOCK_PN_SET.contains(pkgName)) {
                return
            }
            val setting = LeBackupHelper.getAppSupportStatus(mContext, pkgName)
            if (setting == null || !setting) {
                return
            }
            if (LeBackupHelper.isMergePackageName(pkgName)) {
                val appInfo = BackupAppInfo()
                appInfo.packageName = pkgName
                appInfo.merge = true
                val descriptionObj = appObject.getJSONObject("description")
                LeBackupHelper.parseLanguageObject(appInfo.descMap,
                    descriptionObj)
                whitePNList.add(appInfo)
            } else {
                val appInfo = BackupAppInfo()
                appInfo.packageName = pkgName
                appInfo.iconUri = appObject.getString("icon")
                val titleObj = appObject.getJSONObject("title")
                LeBackupHelper.parseLanguageObject(appInfo.titleMap,
                    titleObj)
                val descriptionObj = appObject.getJSONObject("description")
                LeBackupHelper.parseLanguageObject(appInfo.descMap,
                    descriptionObj)
                appInfo.backupEnabled = LeBackupHelper.getUserEnableStatus(pkgName, enablePkgStatus, true)
                whitePNList.add(appInfo)
            }
        }

        /**
         * Each child sets its own fixed size, and the category total is their sum.
         */
        override fun queryTotalSpace() {
            totalSpace = 0
            if (subEntry != null) {
                for (entry in subEntry!!) {
                    entry.queryTotalSpace()
                    totalSpace += entry.totalSpace
                }
            }
        }

        override val iconResId: Int
            get() = R.drawable.ex_back_item_other

        /**
         * One whitelisted settings package with a fixed size. Its package info is parceled as a
         * Serializable after the base fields.
         */
        private class SettingEntry : CategoryEntry {
            var info: BackupAppInfo? = null

            companion object {
                @JvmField
                val CREATOR: Parcelable.Creator<CategoryEntry> = object : Parcelable.Creator<CategoryEntry> {
                    override fun createFromParcel(source: Parcel): SettingEntry {
                        return SettingEntry(source)
                    }

                    override fun newArray(size: Int): Array<CategoryEntry?> {
                        return arrayOfNulls(size)
                    }
                }
            }

            override fun writeToParcel(dest: Parcel, flags: Int) {
                super.writeToParcel(dest, flags)
                dest.writeSerializable(info)
            }

            /**
             * Keeps the read value only when it is a BackupAppInfo; anything else, including null,
             * leaves info null.
             */
            internal constructor(`in`: Parcel) : super(`in`) {
                val serializable: Serializable? = `in`.readSerializable()
                if (serializable is BackupAppInfo) {
                    info = serializable
                }
            }

            constructor(parent: CategoryEntry, context: Context?, info: BackupAppInfo?) : super(parent, context) {
                this.info = info
            }

            override fun createSubEntry(parent: CategoryEntry): CategoryEntry? {
                return null
            }

            /**
             * Copies the source package info field by field into a new BackupAppInfo, copying each
             * map. When the source info is null, this entry ends up with an empty BackupAppInfo
             * rather than null.
             */
            override fun copy(src: CategoryEntry?) {
                super.copy(src)
                if (src is SettingEntry) {
                    info = BackupAppInfo()
                    if (src.info == null) {
                        return
                    }
                    info!!.backupEnabled = src.info!!.backupEnabled
                    info!!.packageName = src.info!!.packageName
                    info!!.iconUri = src.info!!.iconUri
                    info!!.merge = src.info!!.merge
                    info!!.relatePackage.addAll(src.info!!.relatePackage)
                    for (key in src.info!!.descMap.keys) {
                        info!!.descMap[key] = src.info!!.descMap[key]
                    }
                    for (key in src.info!!.titleMap.keys) {
                        info!!.titleMap[key] = src.info!!.titleMap[key]
                    }
                    for (map in src.info!!.relateDescMaps) {
                        val newMap = HashMap<String, String?>()
                        for (k in map.keys) {
                            newMap[k] = map[k]
                        }
                        info!!.relateDescMaps.add(newMap)
                    }
                }
            }

            /**
             * Package name followed by each merged package; for example package "a" with related
             * "b" and "c" gives "a@merge:b@merge:c". Without related packages it is just the
             * package name, or null when info is null.
             */
            override fun getUUID(): String? {
                val info = info
                if (info != null && info.relatePackage != null && info.relatePackage.size > 0) {
                    val builder = StringBuilder()
                    for (i in 0 until info.relatePackage.size) {
                        builder.append("@merge:")
                        builder.append(info.relatePackage[i])
                    }
                    return info.packageName + builder
                }
                return info?.packageName
            }

            override val entryType: EntryType
                get() = EntryType.SUBENTRY
            override val spendTime: Long
                get() = 0
            /**
             * Picks the title for the current language from the title map; info must not be null
             * here.
             */
            override val entryName: String?
                get() = LeBackupHelper.getStringByLanguage(LeBackupHelper.getLang(),
                    info!!.titleMap)
            override val iconResId: Int
                get() = 0
            override val iconUrl: String?
                get() = info!!.iconUri

            /**
             * Fixed estimate of 1024 × 1024 = 1,048,576 per package.
             */
            override fun queryTotalSpace() {
                totalSpace = 1024L * 1024
                spaceRequired = totalSpace
            }
        }
    }

    companion object {
        private const val TAG = "CategoryEntry"
        /**
         * One random source shared by every entry and seeded with the current time, so size and
         * time estimates change from call to call.
         */
        internal val mRandom = Random(System.currentTimeMillis())

        @JvmStatic
        fun createByType(context: Context, type: EntryType): CategoryEntry? {
            when (type) {
                EntryType.APP -> return AppEntry(context)
                EntryType.ALBUM -> return AlbumEntry(context)
                EntryType.CONTACT -> return ContactEntry(context)
                EntryType.SMS -> return SmsEntry(context)
                EntryType.CALLLOG -> return CallLogEntry(context)
                EntryType.DESKTOP -> return DesktopEntry(context)
                EntryType.CALENDER -> return CalenderEntry(context)
                EntryType.NOTE -> return NoteEntry(context)
                EntryType.OTHER -> return OtherEntry(context)
                else -> {}
            }
            return null
        }

        @JvmStatic
        fun buildEntries(context: Context): List<CategoryEntry> {
            val entries: MutableList<CategoryEntry> = ArrayList()
            entries.add(AlbumEntry(context))
            entries.add(ContactEntry(context))
            entries.add(SmsEntry(context))
            entries.add(CallLogEntry(context))
            entries.add(AppEntry(context))
            entries.add(DesktopEntry(context))
            entries.add(OtherEntry(context))
            return entries
        }
    }
}
