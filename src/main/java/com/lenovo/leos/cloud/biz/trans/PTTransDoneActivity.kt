/*
 * Shows the screen that appears once an upload has finished. It gets the photo and video counts
 * and up to three sample thumbnails from QRViewModel, and it sends the user either to the main
 * screen or to photo backup. onCreate records when the page started, keeping that time across
 * recreation through the saved state. It also observes ptDone and loginState and asks the view
 * model to load the sample images. The Done button disables itself and, when the user is not
 * logged in, starts an account check. The login callbacks then re-enable the button and either
 * show a toast or move on. onDestroy reports how long the page was open, except when it is torn
 * down for a configuration change.
 */
package com.lenovo.leos.cloud.biz.trans

import android.content.Intent
import android.graphics.Bitmap
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.lenovo.base.lib.ui.StatusBarUtil
import com.lenovo.base.lib.img.ImageUtil
import com.lenovo.leos.cloud.biz.trans.model.QRViewModel
import com.lenovo.leos.cloud.biz.trans.view.PTLightTitleView
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.MainV5Activity
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.photo.activity.PhotosBackupActivity
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil
import com.lenovo.leos.cloud.v5track.V5TraceEx
import org.koin.androidx.viewmodel.ext.android.getViewModel

class PTTransDoneActivity : SyncReaperActivity() {

    /**
     * This holds the wall-clock start time in milliseconds. It stays -1 only until onCreate, and
     * onDestroy subtracts it to get the page duration.
     */
    private var pageStart = -1L;
    private lateinit var viewModel: QRViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // When the activity is recreated, the restored value keeps the duration measured from the
        // first creation. If the key is missing, the current time is used instead.
        pageStart = if( null == savedInstanceState) System.currentTimeMillis() else savedInstanceState.getLong("PAGE_START", System.currentTimeMillis())
        if( null == savedInstanceState){
            // 被系统杀死后重建的不再重复上报
            V5TraceEx.pageReplacement("oldFinish", "2", null)
        }
        setContentView(R.layout.pt_trans_done)
        StatusBarUtil.setStatusBarColor(window, resources.getColor(R.color.pt_bg_color),true)
        viewModel = getViewModel()
        // Results of checkAccountLoginState arrive here and are handled by onCheckAccountResult.
        viewModel. loginState.observe(this , { onCheckAccountResult(it) }) ;
        viewModel.ptDone.observe(this ){
            onLoaded(it)
        }
        findViewById<PTLightTitleView>(R.id.title_view).rightTxtBtn.visibility = View.VISIBLE;
        findViewById<PTLightTitleView>(R.id.title_view).onRightBtnClick{startMainActivity()}
        findViewById<Button>(R.id.btnDone).setOnClickListener {
            // The button stays disabled until a login callback re-enables it or the activity
            // finishes, so repeated taps cannot start a second check or navigation.
            findViewById<Button>(R.id.btnDone).setEnabled(false);

            if( !LsfWrapper. isUserLogin(this)){
                otherAccountLogin() ;
            } else {
                startPhotoMainActivity()
            }
        }
        findViewById<PTLightTitleView>(R.id.title_view).setTitleName(getString(R.string.pt_data_uploaded))
        findViewById<PTLightTitleView>(R.id.title_view).titleBtn.visibility = View.GONE;
        // The local photo area is hidden and the default image frame is shown in its place, while
        // the sample thumbnails are filled in by onLoaded.
        findViewById<FrameLayout>(R.id.local_photo_show).visibility = View.GONE
        findViewById<FrameLayout>(R.id.pt_chooser_done_page_default_image).visibility = View.VISIBLE
        loadSampleImg()
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putLong("PAGE_START", pageStart)
    }

    private fun onLoaded(info: QRViewModel.PTDone) {
        // The tips text is formatted with the local photo count first and the local video count
        // second.
        findViewById<TextView>(R.id.txtTips).text = getString( R.string.pt_data_up_tips, info.localPhotoCount, info.localVideoCount)
        val loadTask = TaskFactory.getLocalImageLoadTask(this)
        // Image positions map to the views in reverse order: index 0 goes to sample_img3, 1 to
        // sample_img2 and 2 to sample_img1. Images after index 2 are loaded but never placed. A
        // null list loads nothing.
        info.images?.forEachIndexed { index, image ->
            loadTask. loadThumbnail(image, object : ImageLoadTask.LoadCallBack {
                override fun onSuccess(bitmap: Bitmap?) {
                    bitmap?.let {
                        // Each bitmap gets corners rounded with radius 5 before it is shown. A
                        // null bitmap is ignored.
                        val roundCornerBitmap = ImageUtil.roundCornerBitmap(it, 5)

                        when (index) {
                            0 -> {
                                // The callback's thread is not assumed, so view updates are posted
                                // to the UI thread.
                                runOnUiThread {
                                    findViewById<ImageView>(R.id.sample_img3).visibility = View.VISIBLE
                                    findViewById<ImageView>(R.id.sample_img3).setImageBitmap(roundCornerBitmap)
                                }
                            }
                            1 -> {
                                runOnUiThread {
                                    findViewById<ImageView>(R.id.sample_img2).visibility = View.VISIBLE
                                    findViewById<ImageView>(R.id.sample_img2).setImageBitmap(roundCornerBitmap)
                                }
                            }
                            2 -> {
                                runOnUiThread {
                                    findViewById<ImageView>(R.id.sample_img1).visibility = View.VISIBLE
                                    findViewById<ImageView>(R.id.sample_img1).setImageBitmap(roundCornerBitmap)
                                }
                            }
                        }
                    }
                }

                // A failed load leaves its ImageView as it was.
                override fun onFail(s: String?) {}
            }, findViewById(R.id.sample_img1))
        }
    }

    private fun loadSampleImg(){
        viewModel.loadSampleImage(true);
    }

    override fun onResume() {
        XUIUtil.setNavbarColor(this)
        super.onResume()
    }

    override fun onDestroy() {
        super.onDestroy()
        // A rotation or other configuration change does not report a finish. For example,
        // pageStart 1000 and now 6000 reports "5000".
        if( !isChangingConfigurations)
            V5TraceEx.pageReplacement("oldFinish", "3",  (System.currentTimeMillis() - pageStart).toString())
    }

    private fun startMainActivity() {
        val mainIntent = Intent(this@PTTransDoneActivity, MainV5Activity::class.java)
        startActivity(mainIntent)
        // The LeSyncAppInitWork flag is set before this screen finishes.
        LeSyncAppInitWork. I().isStartMainActivity = true
        finish()
    }

    private fun startPhotoMainActivity() {
        // Posting to the UI thread lets both the button handler and onLoginSuccess call this
        // method.
        runOnUiThread {
            val intent = Intent(this@PTTransDoneActivity, PhotosBackupActivity::class.java)
            startActivity(intent)
            LeSyncAppInitWork. I().isStartMainActivity = true
            finish()
        }
    }


    override fun onServerUnReachable() {
        // A failed or unreachable login re-enables Done so the user can try again.
        findViewById<Button>(R.id.btnDone).setEnabled(true) ;
        ToastUtil. showMessage(this, R.string.net_not_connect)
    }

    override fun onLoginFailed(errCode: Int, errMsg: String?) {
        findViewById<Button>(R.id.btnDone).setEnabled(true) ;
        ToastUtil. showMessage(this, R.string.login_fail)
    }

    override fun onLoginSuccess(lpsust: String?, realmId: String?) {
        findViewById<Button>(R.id.btnDone).setEnabled(true) ;
        // app_first_entry is stored as true before the photo backup screen opens.
        SettingTools.saveBoolean("app_first_entry", true)
        startPhotoMainActivity();
    }

    private fun otherAccountLogin() {
        findViewById<Button>(R.id.btnDone). setEnabled(false);
        // The result comes back through loginState and the login callbacks of this activity.
        viewModel. checkAccountLoginState("contact.cloud.example", this)
    }

}
