/*
 * Runs the transfer progress screen. On creation it asks QRViewModel to start a transfer when
 * PTSession is valid, and otherwise goes straight to the failure screen. After that, the view
 * model's transferNotify LiveData drives the screen: progress results move the bar forward, and
 * success or error results stop the spinning icon and replace this screen with the done or fail
 * screen. pageStart survives recreation, so the duration trace sent on final destruction covers
 * the whole visit.
 */
package com.lenovo.leos.cloud.biz.trans

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.animation.AnimationUtils
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import com.lenovo.base.lib.ui.StatusBarUtil
import com.lenovo.leos.cloud.biz.trans.model.QRViewModel
import com.lenovo.leos.cloud.biz.trans.net.PTSession
import com.lenovo.leos.cloud.biz.trans.view.PTLightTitleView
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil
import com.lenovo.leos.cloud.v5track.V5TraceEx
import org.koin.androidx.viewmodel.ext.android.getViewModel

class PTTransferActivity:SyncReaperActivity() {
    /**
     * Read from the "retry" intent extra in onCreate; nothing else in this class reads it.
     */
    var isRetry:Boolean = false

    private lateinit var viewModel: QRViewModel

    /**
     * Highest percentage shown so far. setProgressBarPercent only moves forward from it, and
     * resetProgressBarPercent puts it back to 0.
     */
    var currentProgress = 0

    /**
     * Time the page was first shown, in milliseconds; it is -1 only until onCreate sets it.
     */
    private var pageStart: Long = -1

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // On recreation the saved start time is reused, so the duration reported in onDestroy
        // counts from the first creation, not from the last rotation.
        pageStart = savedInstanceState?.getLong("PAGE_START", System.currentTimeMillis())
            ?: System.currentTimeMillis()
        // The start trace is sent only on first creation. This pairs with onDestroy, which sends
        // the end trace only when the activity is not being recreated.
        if (savedInstanceState == null) {
            V5TraceEx.pageReplacement("oldUploading", "2", null)
        }
        viewModel = getViewModel<QRViewModel>()
        setContentView(R.layout.pt_transfer_activity)
        StatusBarUtil.setStatusBarColor(window, resources.getColor(R.color.pt_bg_color), true);
        // Observation is tied to this activity's lifecycle, and every result goes through
        // onBackupNotify.
        viewModel.transferNotify.observe(this, androidx.lifecycle.Observer {
            onBackupNotify(it)}
        )
        isRetry = intent.getBooleanExtra("retry", false)
        findViewById<PTLightTitleView>(R.id.title_view).setTitleName(null)
        findViewById<PTLightTitleView>(R.id.title_view).titleBtn.visibility = View.GONE
        findViewById<ProgressBar>(R.id.progressUpload).progress = 0
        findViewById<TextView>(R.id.txtPercentage).text = "0%"
        // Called on every creation, including a recreation, so the view model is asked to start
        // the transfer each time.
        startBackup()
    }

    override fun onResume() {
        super.onResume()
        XUIUtil.setNavbarColor(this)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("PAGE_START", pageStart)
    }

    /**
     * Back presses are ignored, so the screen is left only through the done or fail screens that
     * replace it.
     */
    override fun onBackPressed() {
    }

    override fun onDestroy() {
        super.onDestroy()
        if (!isChangingConfigurations) {
            // Sent only when the activity is finishing for good. The last value is the time on
            // screen in milliseconds, for example pageStart 1000 and now 6500 give "5500".
            V5TraceEx.pageReplacement(
                "oldUploading",
                "3",
                (System.currentTimeMillis() - pageStart).toString()
            )
        }
    }

    private fun startBackup() {
        // An invalid session never starts a transfer and goes straight to the failure screen.
        if (PTSession.isValid()) {
            // Clears any earlier progress before the new transfer reports, so a low first value is
            // not rejected by setProgressBarPercent.
            resetProgressBarPercent()
            startAnim()
            // The !! throws if backupTaskIds returns null even though isValid() passed.
            viewModel.startTransfer(PTSession.backupTaskIds!!.toIntArray())
        } else {
            showFailGui()
        }
    }

    private fun startAnim() {
        val rotateCycle = AnimationUtils.loadAnimation(this, R.anim.repeat_rotation)
        findViewById<ImageView>(R.id.pt_transfer_doing_icon).
                startAnimation(rotateCycle)
    }
    private fun endAnim() {
        findViewById<ImageView>(R.id.pt_transfer_doing_icon).
                clearAnimation()
    }

    /**
     * Stops the spinner, opens the failure screen and finishes this one so it is not left
     * underneath.
     */
    private fun  showFailGui(){
        endAnim()
        startActivity(Intent().setClass(this@PTTransferActivity,
            PTTransFailActivity::class.java))
        finish()
    }

    private fun showTransDoneGui() {
        // Same steps as showFailGui, but posted to the UI thread and opening the done screen.
        runOnUiThread {
            endAnim()
            startActivity(Intent().setClass(this, PTTransDoneActivity::class.java))
            finish()
        }
    }

    /**
     * Results other than Success, Error and Progress are ignored.
     */
    private fun onBackupNotify(result: Result<Int>){
        if (result is Result.Success) {
            showTransDoneGui()
        } else if (result is Result.Error) {
            showFailGui()
        } else if (result is Result.Progress) {
            setProgressBarPercent(result.progress)
        }
    }

    private fun resetProgressBarPercent() {
        currentProgress = 0
        findViewById<ProgressBar>(R.id.progressUpload).progress = 0
        findViewById<TextView>(R.id.txtPercentage).text = "0%"
    }

    private fun setProgressBarPercent(progress: Int) {
        //just protect not set an older value due to some reason
        if (progress > currentProgress) {
            currentProgress = progress
            findViewById<ProgressBar>(R.id.progressUpload).progress = progress
            findViewById<TextView>(R.id.txtPercentage).text = progress.toString() + "%"
        }
    }
}
