package com.quadevel.mvp

import android.content.Intent
import android.net.Uri
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class BillingTest : AppTest() {
    @Test
    fun refreshFillsTheSubscriptionFromTheBillingService() {
        paidBeforeStart("pro_yearly", "2027-12-31", gracePeriod = true)
        val vm = connected()
        vm.refreshEntitlement()
        waitFor { vm.uiState.value.snackbarMessage == "订阅权益已更新" }
        // Values are compared in the order isPro, plan, expireAt, gracePeriod, isBillingLoading,
        // so loading must have ended.
        assertEquals(listOf(true, "pro_yearly", "2027-12-31", true, false),
            vm.uiState.value.let { listOf(it.isPro, it.plan, it.expireAt, it.gracePeriod, it.isBillingLoading) })
    }

    @Test
    fun refreshAndCheckoutGiveTheirMessageWithoutAUrlOrWhenTheCallFails() {
        val vm = startedAlone()
        vm.refreshEntitlement()
        // Without a billing URL, the message is set at once, so no wait is needed.
        assertEquals("请先在设置中填写订阅服务地址。", vm.uiState.value.errorMessage)
        vm.startStripeMonthlyCheckout()
        assertEquals("请先在设置中填写订阅服务地址。", vm.uiState.value.snackbarMessage)

        // The tests rely on nothing answering on loopback port 1, so both calls fail.
        vm.onBillingApiUrlChanged("http://127.0.0.1:1")
        vm.refreshEntitlement()
        waitFor { vm.uiState.value.errorMessage.startsWith("权益查询失败：") }
        vm.startAlipayYearlyCheckout()
        waitFor { vm.uiState.value.errorMessage.startsWith("创建支付订单失败：") }
        // A failed checkout leaves no pending URL, so MainActivity opens nothing.
        assertEquals("", vm.uiState.value.pendingCheckoutUrl)
    }

    @Test
    fun checkoutOpensTheServicesPageAndComingBackRefreshes() {
        val controller = launch()
        val vm = controller.viewModel
        waitFor { vm.uiState.value.trialUsed }
        assertEquals(listOf(false, true, "", "", false), vm.uiState.value.let { listOf(it.isPro, it.trialUsed, it.plan, it.expireAt, it.gracePeriod) })
        vm.startStripeYearlyCheckout()
        // MainActivity's collector starts the VIEW intent when pendingCheckoutUrl is set and then
        // consumes it, which is why it reads empty afterwards.
        waitFor { shadowOf(controller.get()).peekNextStartedActivity() != null }
        val order = billing.orders.single()
        assertEquals(listOf("stripe", "pro_yearly", vm.uiState.value.stableDeviceId, MainViewModel.CHECKOUT_SUCCESS_URL, MainViewModel.CHECKOUT_CANCEL_URL),
            listOf("channel", "plan", "userId", "successUrl", "cancelUrl").map(order::getString))
        val opened = shadowOf(controller.get()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, opened.action)
        assertEquals("/checkout/" + order.getString("orderId"), opened.data!!.path)
        assertEquals("", vm.uiState.value.pendingCheckoutUrl)

        billing.markPaid(vm.uiState.value.stableDeviceId, "pro_yearly", "2027-12-31")
        // pause then resume runs onResume, which calls onHostResumed and refreshes the
        // entitlement.
        controller.pause().resume()
        waitFor { vm.uiState.value.isPro }

        vm.startAlipayMonthlyCheckout()
        vm.startAlipayYearlyCheckout()
        vm.startStripeMonthlyCheckout()
        // One earlier order plus three more makes 4. They are compared as a set, so their arrival
        // order does not matter.
        waitFor { billing.orders.size == 4 }
        assertEquals(setOf("alipay pro_monthly", "alipay pro_yearly", "stripe pro_monthly"),
            billing.orders.drop(1).map { it.getString("channel") + " " + it.getString("plan") }.toSet())
    }

    @Test
    fun theReturnLinksReachTheViewModelThroughMainActivity() {
        // The pair code 000000 finds no desktop, so only the billing flow matters here.
        prefs.edit().putString("pair_code", "000000").putString("billing_api_url", "http://127.0.0.1:8090").commit()
        // onCreate passes the intent's data to onBillingDeepLink before collecting, so the info
        // message is already set on return.
        val controller = launch(Intent(Intent.ACTION_VIEW, Uri.parse(MainViewModel.CHECKOUT_SUCCESS_URL)))
        val vm = controller.viewModel
        assertEquals("支付已返回，正在同步权益...", vm.uiState.value.infoMessage)
        waitFor { vm.uiState.value.snackbarMessage == "订阅权益已更新" }
        // newIntent goes through onNewIntent, which forwards the cancel link the same way.
        controller.newIntent(Intent(Intent.ACTION_VIEW, Uri.parse(MainViewModel.CHECKOUT_CANCEL_URL)))
        assertEquals("已取消支付", vm.uiState.value.infoMessage)
    }
}
