/*
 * Holds the purchase map, the update map and a p_2, and on invoke makes the same t_2.a call that
 * l_2 makes directly when no entry needs updating.
 */
package io.appmetrica.analytics.billingv6.impl

import io.appmetrica.analytics.billinginterface.internal.BillingInfo
import kotlin.jvm.internal.Lambda
import java.util.LinkedHashMap

internal class m_2(
    val a: LinkedHashMap<String, BillingInfo>,
    val b: Map<String, BillingInfo>,
    val c: p_2
) : Lambda<Unit>(0), () -> Unit {

    override fun invoke() {
        t_2.a(
            a,
            b,
            c.d,
            c.c.billingInfoManager
        )
    }
}
