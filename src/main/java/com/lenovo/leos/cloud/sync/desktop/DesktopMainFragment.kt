/*
 * Shows a preference screen with the last backup time, forwards backup and restore taps to the
 * host DesktopMainActivity, and owns the desktop auto-sync switch. onPreferenceChange vetoes each
 * change to the switch and routes it through syncItemClick. Turning the switch on flips it at
 * once, but turning it off first needs confirmation in a MessageDialog. Each flip is persisted
 * under DESKTOP_IS_AUTO_SYNC and passed to GlobalBroadcastHelper. Whether the dialog was open is
 * saved in the instance state, so onViewCreated can show it again after recreation.
 */
package com.lenovo.leos.cloud.sync.desktop

import android.content.Context
import android.os.Bundle
import android.view.View
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceFragment
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.util.DialogUtil
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.settings.util.GlobalBroadcastHelper
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager
import com.lenovo.leos.cloud.v5track.V5TraceEx
import java.text.SimpleDateFormat
import java.util.Date
import zui.app.MessageDialog

class DesktopMainFragment : PreferenceFragment(), Preference.OnPreferenceClickListener, Preference.OnPreferenceChangeListener {

    companion object {
        fun getInstance(): DesktopMainFragment {
            return DesktopMainFragment()
        }
    }

    private var mActivity: DesktopMainActivity? = null

    private var mPrefTopTips: Preference? = null

    private var showDialog: MessageDialog? = null

    private var mPrefSwitchAutoSync: CheckBoxPreference? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The safe cast leaves mActivity null when the host is another activity, and then the
        // backup and restore taps do nothing.
        mActivity = context as? DesktopMainActivity
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        addPreferencesFromResource(R.xml.preference_category_desktop)

        initPreference()
    }

    private fun initPreference() {
        mPrefTopTips = findPreference("pref_top_tips")

        mPrefSwitchAutoSync = findPreference<CheckBoxPreference>("pref_switch_auto_sync")
        // The switch starts from the stored flag and reads as off when the flag was never saved.
        mPrefSwitchAutoSync?.isChecked = SyncSwitcherManager.readBoolean("DESKTOP_IS_AUTO_SYNC", false)

        val btnBack = findPreference<Preference>("pref_btn_back")
        val btnRestore = findPreference<Preference>("pref_btn_restore")

        btnBack?.onPreferenceClickListener = this
        btnRestore?.onPreferenceClickListener = this
        mPrefSwitchAutoSync?.onPreferenceChangeListener = this
        // TopTips不可点击
        mPrefTopTips?.isEnabled = false
    }

    private fun onClickBtnBackup() {
        mActivity?.onClickBackupEx()
    }

    private fun onClickBtnRestore() {
        mActivity?.onClickRestoreEx()
    }

    /**
     * Takes a time in epoch milliseconds. It returns early when the fragment is not added, because
     * resources and preferences are then unavailable.
     */
    fun setBackUpTime(backTime: Long) {
        if (!isAdded) {
            return
        }
        // A value of 0 means no backup exists and shows the fixed "none" title. Any other value is
        // formatted with the pattern yyyy-MM-dd HH:mm in the default time zone and inserted into
        // the title template.
        if (backTime == 0L) {
            mPrefTopTips?.setTitle(R.string.last_backup_time_none)
        } else {
            val date = Date(backTime)
            val backtimeStr = SimpleDateFormat("yyyy-MM-dd HH:mm").format(date)
            val title: String
            if (resources != null) {
                title = String.format(resources.getString(R.string.moudle_last_backup_time), backtimeStr)
                mPrefTopTips?.title = title
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Shows the confirmation dialog again only if it was open when the state was saved.
        if (savedInstanceState != null && savedInstanceState.getBoolean("DIALOG_SHOWING")) {
            showWarningDialog()
        }
    }

    override fun onSaveInstanceState(outState: Bundle?) {
        super.onSaveInstanceState(outState)
        // Records true only while the dialog is still showing. A dismissed dialog, or a null
        // showDialog, saves false.
        outState?.putBoolean("DIALOG_SHOWING", showDialog != null && showDialog!!.isShowing)
    }

    override fun onDestroyView() {
        // Closes the dialog together with the view. This method clears showDialog, so the showing
        // flag has to be saved before it runs.
        showDialog?.dismiss()
        showDialog = null
        super.onDestroyView()
    }

    private fun showWarningDialog() {
        val builder = MessageDialog.Builder(activity)
        builder.apply {
            setTitle(R.string.desktop_layout_close_auto_sync_title)
            setMessageDialogType(0)
            setMessage(R.string.desktop_layout_close_auto_sync_content)
            // The positive button only closes the dialog and leaves the switch on. Only the
            // negative button goes on to syncItemStatusChange, which turns the switch off.
            setPositiveButton(resources.getString(R.string.v52_close_sync_button_cancle)) { _, _ ->
                DialogUtil.dismissDialog()
                showDialog = null
                V5TraceEx.clickEventWindow("Zlayout", "Still_Open", "Zlayout", "Confirm_Close")
            }
            setNegativeButton(resources.getString(R.string.v52_close_sync_button_confirm)) { _, _ ->
                DialogUtil.dismissDialog()
                showDialog = null
                V5TraceEx.clickEventWindow("Zlayout", "Still_Shut", "Zlayout", "Confirm_Close")

                syncItemStatusChange()
            }
        }

        showDialog = builder.create()
        showDialog!!.show()
    }

    private fun syncItemClick() {
        // When the switch is unchecked, the user is turning it on, which needs no confirmation.
        // When it is checked, the user is turning it off, so the warning dialog is shown first.
        // The `!!` throws if the preference is missing from the XML.
        if (!mPrefSwitchAutoSync!!.isChecked) {
            syncItemStatusChange()
        } else {
            showWarningDialog()
            V5TraceEx.contentShowEvent("__WINDOW__", "Zlayout", "Confirm_Close", "Zlayout", null)
        }
    }

    /**
     * Inverts the switch, stores the new value and broadcasts it. When the switch ends up on, it
     * starts a desktop backup if the network is up, and otherwise only shows a toast. When it ends
     * up off, nothing further happens here.
     */
    fun syncItemStatusChange() {
        mPrefSwitchAutoSync!!.let {
            it.isChecked = !it.isChecked
            SyncSwitcherManager.saveBoolean("DESKTOP_IS_AUTO_SYNC", it.isChecked)

            // This may be null if the fragment is detached; it is passed to GlobalBroadcastHelper
            // as it is.
            val context = activity
            GlobalBroadcastHelper.setAutoBackup(context, it.isChecked)

            if (it.isChecked) {
                if (!NetworksUtil.isNetworkAvailable(ContextUtil.getContext())) {
                    ToastUtil.showMessage(ContextUtil.getContext(), R.string.net_not_connect)
                } else {
                    GlobalBroadcastHelper.startDesktopBackUp(context, true)
                }
            }
        }
    }

    /**
     * Returning false stops the framework from applying newValue, so the checkbox changes only
     * through syncItemStatusChange. Preferences with other keys are accepted unchanged.
     */
    override fun onPreferenceChange(preference: Preference?, newValue: Any?): Boolean {
        when (preference?.key) {
            "pref_switch_auto_sync" -> {
                syncItemClick()
                return false
            }
            else -> {
                return true
            }
        }
    }

    /**
     * Returns true for every key, so each click counts as handled even when no branch matches.
     */
    override fun onPreferenceClick(preference: Preference?): Boolean {
        when (preference?.key) {
            "pref_btn_back" -> {
                onClickBtnBackup()
            }
            "pref_btn_restore" -> {
                onClickBtnRestore()
            }
        }
        return true
    }
}
