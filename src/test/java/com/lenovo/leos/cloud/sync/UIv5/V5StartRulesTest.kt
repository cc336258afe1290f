package com.lenovo.leos.cloud.sync.UIv5

import androidx.test.core.app.ApplicationProvider
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil
import com.lenovo.leos.cloud.sync.UIv5.inter.InterOptConfig.CardType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class V5StartRulesTest {

    @Test
    fun firstLoginIsTakenOnceAndLeavingTheSplashEndsIt() {
        ContextUtil.init(ApplicationProvider.getApplicationContext())
        V5Conf.readFirstLoginSetting = false
        V5Conf.firstLogin = false
        assertTrue(V5Conf.isFirstIn())
        assertTrue(V5Conf.isFirstLogin())
        // the splash's onPause
        V5Conf.firstLogin = false
        assertFalse(V5Conf.isFirstLogin())
        // a new process reads the stored flag, which the first read cleared
        V5Conf.readFirstLoginSetting = false
        assertFalse(V5Conf.isFirstLogin())
        assertFalse(V5Conf.isFirstIn())
    }

    @Test
    fun mainCardsFollowTheConfiguredPriority() {
        val cards = listOf(CardType.advert, CardType.photo, CardType.main_header, CardType.photoTime, CardType.userinfo)
            .map { type ->
                object : MainV5Activity.IMainListData {
                    override fun itemType() = type
                    override val isVisibleChanged = false
                }
            }.toMutableList()
        cards.sortWith(CardTypeComparatorA())
        assertEquals(
            listOf(CardType.main_header, CardType.userinfo, CardType.photoTime, CardType.photo, CardType.advert),
            cards.map { it.itemType() })
    }
}
