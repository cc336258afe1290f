/*
 * Scrolls the fragment's container by the laid-out view's height on the first layout change, then
 * unregisters itself from the album layout.
 */
package com.lenovo.leos.cloud.sync.photo.fragment

import android.view.View

internal class AlbumLayoutChangeListener(private val fragment: LocalPhotosByTimeFragment) : View.OnLayoutChangeListener {

    override fun onLayoutChange(view: View, left: Int, top: Int, right: Int, bottom: Int, oldLeft: Int, oldTop: Int, oldRight: Int, oldBottom: Int) {
        // Both fragment fields must be non-null here, or the !! operator throws.
        fragment.mContainer!!.scrollContent(view.height)
        // Unregistering makes the scroll run only once rather than on every later layout pass.
        fragment.selectAlbumlayout!!.removeOnLayoutChangeListener(this)
    }

}
