package com.lenovo.leos.cloud.sync.common.ad

import android.app.Application
import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.lenovo.base.lib.TheApp
import com.lenovo.base.lib.img.LaxImage
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.V5ConfEx
import com.lenovo.leos.cloud.sync.UIv5.inter.V6AdConfig
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.LooperMode
import stubserver.CloudServer

/** The splash ad: asked of the ad server, then its picture loaded from the address the ad gives. */
@RunWith(RobolectricTestRunner::class)
@LooperMode(LooperMode.Mode.PAUSED)
class AdViewModelSplashAdTest {
    @After
    fun stopServer() {
        CloudServer.stop()
    }

    @Test
    fun splashAdAndItsPictureAreLoaded() {
        CloudServer.start()
        val app = ApplicationProvider.getApplicationContext<Application>()
        TheApp.init(app)
        // The image loader's workers start with the first activity.
        LaxImage.me().work()
        val model = AdViewModel(app, AdRepository(app))

        model.loadSplashAd(720, 1024)
        val ad = waitFor { (model.adLoadingData.value as? Result.Success)?.data }
        model.adDrawable.observeForever { }
        model.loadAdDrawable(ad.imgUrl)
        val image = waitFor { model.adDrawable.value }

        assertEquals(ad.imgUrl, image.uri)
        val picture = (image.drawable as BitmapDrawable).bitmap
        assertEquals(ad.imgWidth, picture.width)
        assertEquals(ad.imgHeight, picture.height)
    }

    @Test
    fun adConfigWithoutSomeSectionsIsStillSavedAndCached() {
        CloudServer.start()
        TheApp.init(ApplicationProvider.getApplicationContext<Application>())
        CloudServer.putConfig("oms", "adv2", JSONObject("{\"app_start\":{\"enable\":true},\"photolist_flow\":{\"enable\":true,\"interval\":4}}"))

        V6AdConfig.fetch()

        assertTrue(SyncSwitcherManager.readBoolean("v6_photo_list_ad_setting", false))
        assertEquals(4, SyncSwitcherManager.readInt("v6_small_picture", 0))
        assertTrue(V5ConfEx.getAdOpt().contains("photolist_flow"))
    }

    private fun <T> waitFor(value: () -> T?): T {
        repeat(100) {
            shadowOf(Looper.getMainLooper()).idle()
            value()?.let { return it }
            Thread.sleep(100)
        }
        throw AssertionError("nothing came")
    }
}
