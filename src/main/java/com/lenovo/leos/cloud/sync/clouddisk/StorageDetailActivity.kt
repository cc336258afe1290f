package com.lenovo.leos.cloud.sync.clouddisk

import android.os.Bundle
import android.view.KeyEvent
import android.view.MenuItem
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage
import com.lenovo.leos.cloud.sync.clouddisk.base.BaseFragment
import com.lenovo.leos.cloud.sync.clouddisk.base.BaseObserverActivity
import com.syteza.filemanager.sync.LcgFile

/**
 * Browses one local storage (a category such as pictures or documents, or a whole volume) for
 * upload. The storage, start path and upload target come in the intent extras that
 * [AStorageDetailFragment.newInstance] takes; the fragment does the listing and the upload.
 */
class StorageDetailActivity : BaseObserverActivity() {

    private var fragment: AStorageDetailFragment? = null

    /** The storage shown, from the intent; EMMC when none is given. */
    val name: IStorage.Name
        get() = intent.getSerializableExtra(AStorageDetailFragment.STORAGE_NAME) as? IStorage.Name
            ?: IStorage.Name.EMMC

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storage_detail)
        setActionBar()
        mActionBar?.setDisplayHomeAsUpEnabled(true)
        // After recreation the FragmentManager restores the fragment itself.
        fragment = supportFragmentManager.findFragmentById(R.id.detail_container) as? AStorageDetailFragment
        if (fragment == null) {
            val f = AStorageDetailFragment.newInstance(
                name,
                intent.getStringExtra(AStorageDetailFragment.BEGIN_PATH),
                intent.getStringExtra(AStorageDetailFragment.FOCUS_ITME),
                intent.getBooleanExtra(AStorageDetailFragment.NEED_UPLOAD, false),
                intent.getBooleanExtra(AStorageDetailFragment.NEED_BACKUP, false),
                intent.getParcelableExtra<LcgFile>(AStorageDetailFragment.TARGET_DIR),
                intent.getBooleanExtra("com.syteza.filemanager.select_mode", false)
            )
            // The page source travels under the key BaseFragment reads.
            f.requireArguments().putString(BaseFragment.EXTRA, intent.getStringExtra(BaseFragment.EXTRA))
            supportFragmentManager.beginTransaction().replace(R.id.detail_container, f).commit()
            fragment = f
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    /** Back walks up the directories inside the fragment; it finishes the page at the top. */
    override fun isFragmentConsumed(): Boolean {
        val f = fragment ?: return super.isFragmentConsumed()
        f.onBackPressed()
        return true
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        return fragment?.onKeyEvent(keyCode, event) == true || super.onKeyDown(keyCode, event)
    }

    override fun needDecorateMenu(): Boolean = true
}
