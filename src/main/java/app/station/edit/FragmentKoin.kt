package app.station.edit

import android.content.ComponentCallbacks
import org.koin.android.ext.android.getKoin as componentKoin
import org.koin.core.Koin

// Koin look-ups as the main screen's fragments write them.

/** The Koin container of [component] (a fragment or activity). */
fun getKoin(component: ComponentCallbacks): Koin = component.componentKoin()

/** Resolves a T from Koin now (called inside the fragments' own lazy delegates). */
inline fun <reified T : Any> ComponentCallbacks.inject(): T = getKoin(this).get()
