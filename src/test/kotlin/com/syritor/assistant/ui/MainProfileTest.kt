/*
 * Robolectric tests of the profile tab of the main screen, each starting from `loginToMain`
 * against a StubServer. They check the shown figures and server address, a recharge request, card
 * redemption, membership orders, the tutorial and logout. JUnit makes a new instance for each
 * test, so every test gets its own server from the field initializer, and `down` closes it
 * afterwards.
 */
package com.syritor.assistant.ui

import com.syritor.assistant.prefs.PrefsManager
import com.syritor.assistant.service.FloatingControlService
import com.syritor.assistant.service.LiveEventBus
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import stub.StubServer

@RunWith(RobolectricTestRunner::class)
class MainProfileTest {
    private val server = StubServer()

    @After fun down() = server.close()

    @Test fun profileFiguresAndServerUrl() {
        val main = loginToMain(server).get(); val b = main.binding
        assertEquals(PrefsManager(main).getStoreObject().optString("name"), b.tvProfileStoreName.text)
        assertTrue(b.tvProfileAccount.text.contains("demo"))
        // The demo account shows 0.0 hours for both figures. Later tests assert the balance still
        // reads 0.0 to prove that a request or a refused card credited nothing.
        assertEquals("算力余额：0.0 小时", b.tvProfileBalance.text); assertEquals("累计开播：0.0 小时", b.tvTotalHours.text)
        assertEquals(server.url, b.tvProfileServerUrl.text)
        // The dialog's first edit text takes the new address. After confirming, both the label and
        // the address saved in PrefsManager must hold it.
        awaitDialog { b.btnChangeServerUrl.performClick() }.apply { editTexts()[0].setText("https://live.example.cn"); ok() }
        assertEquals("https://live.example.cn", b.tvProfileServerUrl.text)
        assertEquals("https://live.example.cn", PrefsManager(main).serverUrl)
    }

    @Test fun rechargeRequestStaysPending() {
        val b = loginToMain(server).get().binding
        val form = awaitDialog { b.btnOpenRecharge.performClick() }
        form.editTexts().let { it[0].setText("10"); it[1].setText("转账 0001") }
        // Confirming the form opens a second dialog that must have a message. The balance staying
        // at 0.0 shows that the request only waits and credits no hours.
        assertTrue(awaitDialog { form.ok() }.message().isNotBlank())
        assertEquals("算力余额：0.0 小时", b.tvProfileBalance.text)
    }

    @Test fun rechargeRefusesNonPositiveHours() {
        val b = loginToMain(server).get().binding
        // An hour count of 0 is refused with a toast.
        awaitDialog { b.btnOpenRecharge.performClick() }.apply { editTexts()[0].setText("0"); ok() }
        assertEquals("请输入大于 0 的小时数", ShadowToast.getTextOfLatestToast())
    }

    @Test fun cardRedeemRefusedByServerAndBlankCodeRefused() {
        val b = loginToMain(server).get().binding
        // Confirming with no code is refused locally by a toast. The second attempt sends
        // CARD-1234, and the server's refusal arrives asynchronously, so the test waits for a
        // toast starting with 兑换失败.
        awaitDialog { b.btnOpenRedeemCard.performClick() }.ok()
        assertEquals("请输入卡密", ShadowToast.getTextOfLatestToast())
        awaitDialog { b.btnOpenRedeemCard.performClick() }.apply { editTexts()[0].setText("CARD-1234"); ok() }
        waitFor { ShadowToast.getTextOfLatestToast()?.startsWith("兑换失败") == true }
        assertEquals("算力余额：0.0 小时", b.tvProfileBalance.text)
    }

    @Test fun membershipOrderIsCreatedUnpaidAndListed() {
        val b = loginToMain(server).get().binding
        // The orders dialog reads 暂无订单 before any purchase. Picking the first membership item then
        // yields a pending-payment order, which the orders dialog lists with its order number.
        assertEquals("暂无订单", awaitDialog { b.btnOpenOrders.performClick() }.message())
        val pick = awaitDialog { b.btnOpenMembership.performClick() }
        assertTrue(awaitDialog { pick.clickItem(0) }.message().contains("待支付"))
        val orders = awaitDialog { b.btnOpenOrders.performClick() }.message()
        assertTrue(orders.contains("订单号") && orders.contains("待支付"))
    }

    @Test fun tutorialAndLogout() {
        val main = loginToMain(server).get(); val b = main.binding
        assertTrue(awaitDialog { b.btnOpenTutorial.performClick() }.message().contains("悬浮窗"))
        // The flag is true only for the click, so logout sees a running live service and must stop
        // FloatingControlService. It is reset at once so no later test inherits it.
        LiveEventBus.liveServiceRunning = true
        b.btnLogout.performClick()
        LiveEventBus.liveServiceRunning = false
        // Logout must stop the service, start LoginActivity, clear the saved auth token and finish
        // the main screen.
        assertEquals(FloatingControlService::class.java.name, shadowOf(main).nextStoppedService.component!!.className)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertEquals("", PrefsManager(main).authToken)
        assertTrue(main.isFinishing)
    }
}
