/*
 * Handles a purchase history result. On an OK response code with a non-null record list, it turns
 * every product of every record into a BillingInfo keyed by product ID, then asks the update
 * policy from a.c which entries need updating. An empty answer goes straight to t_2.a. Otherwise a
 * k_2 task is built with m_2 as its callback and added to a.e.c, and an o_2 wrapping that task is
 * run on the UI executor. a.e.a(a) runs after either branch, and also for a non-OK code or a null
 * list.
 */
package io.appmetrica.analytics.billingv6.impl

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.PurchaseHistoryRecord
import io.appmetrica.analytics.billinginterface.internal.BillingInfo
import io.appmetrica.analytics.billinginterface.internal.ProductType
import io.appmetrica.analytics.coreutils.internal.executors.SafeRunnable
import java.util.LinkedHashMap

internal class l_2(
    val a: p_2,
    val b: BillingResult,
    val c: MutableList<PurchaseHistoryRecord>?
) : SafeRunnable() {

    override fun runSafety() {
        if (b.getResponseCode() == BillingClient.BillingResponseCode.OK) {
            c?.let { responses ->
                val purchaseInfo = LinkedHashMap<String, BillingInfo>()
                responses.forEach { historyRecord ->
                    historyRecord.getProducts().forEach { sku ->
                        val billingInfo = BillingInfo(
                            when (a.d) {
                                "inapp" -> ProductType.INAPP
                                "subs" -> ProductType.SUBS
                                else -> ProductType.UNKNOWN
                            },
                            sku,
                            historyRecord.getPurchaseToken(),
                            historyRecord.getPurchaseTime(),
                            0L
                        )
                        // A later record with the same product ID replaces the earlier entry,
                        // which keeps its first position in insertion order.
                        purchaseInfo[billingInfo.productId] = billingInfo
                    }
                }
                val infoToUpdate = a.c.updatePolicy.getBillingInfoToUpdate(
                    a.a,
                    purchaseInfo,
                    a.c.billingInfoManager
                )
                if (infoToUpdate.isEmpty()) {
                    t_2.a(
                        purchaseInfo,
                        infoToUpdate,
                        a.d,
                        a.c.billingInfoManager
                    )
                } else {
                    val itemsToUpdate = infoToUpdate.keys.toList()
                    val callback = m_2(purchaseInfo, infoToUpdate, a)
                    val updateTask = k_2(
                        a.d,
                        a.b,
                        a.c,
                        callback,
                        responses,
                        a.e
                    )
                    a.e.c.add(updateTask)
                    a.c.uiExecutor.execute(
                        o_2(
                            a,
                            itemsToUpdate,
                            updateTask
                        )
                    )
                }
            }
        }
        a.e.a(a)
    }

}
