/*
 * Deferred factory whose kind selects what invoke builds. Kinds 0 to 3 pass a view model class, a
 * ViewModelStore, the fragment's default creation extras and its Koin instance to d0_2.v. Kind 4
 * hands both arguments to t6.a_2.b. Higher kinds fill a cached slot only once and return Unit.
 */
package app.station.edit

import b4.d0_2
import ru.jalvebex.ui.playback_controls.PlaybackControlsFragment

class LazyViewModelFactory(
    private val kind: Int,
    private val first: Any,
    private val second: Any?,
) : () -> Any {

    override fun invoke(): Any = when (kind) {
        0 -> {
            val fragment = first as MainFragment
            // The store comes from the activity of the provider's fragment, not from the first
            // fragment, so every fragment under that activity passes the same store.
            val store = (second as FragmentProvider).fragment.requireActivity().viewModelStore
            val extras = fragment.defaultViewModelCreationExtras
            val scope = getKoin(fragment)
            d0_2.v(WidgetViewModel::class, store, extras, scope, null)
        }

        1 -> {
            val fragment = first as SearchFragment
            val store = ((second as ProviderLambda).fragment as SearchFragment).requireActivity().viewModelStore
            val extras = fragment.defaultViewModelCreationExtras
            val scope = getKoin(fragment)
            d0_2.v(QueueStore::class, store, extras, scope, null)
        }

        2 -> {
            val fragment = first as StationListFragment
            val store = (second as DependencyFactory).fragment.requireActivity().viewModelStore
            val extras = fragment.defaultViewModelCreationExtras
            val scope = getKoin(fragment)
            d0_2.v(QueueStore::class, store, extras, scope, null)
        }

        3 -> {
            val fragment = first as PlaybackControlsFragment
            // Unlike kinds 0 to 2, kind 3 uses the provider fragment's own viewModelStore, not its
            // activity's.
            val store = (second as DependencyProvider).fragment.viewModelStore
            val extras = fragment.defaultViewModelCreationExtras
            val scope = getKoin(fragment)
            d0_2.v(StreamInfo::class, store, extras, scope, null)
        }

        4 -> t6.a_2.b(first as t6.a_2, second as kotlin.jvm.internal.d_2)
        5 -> {
            val factory = first as z6.c
            val params = second as n1.b_2?

            // create the instance only once per scope id
            if (factory.b.get((params?.c as G6.a_2?)?.b) == null) {
                // A repeated invoke with a key that already has an entry keeps the first value and
                // does not call factory.a again.
                factory.b.put((params!!.c as G6.a_2).b, factory.a(params))
            }
            Unit
        }

        else -> {
            val factory = first as z6.d_2
            val params = second as n1.b_2?

            if (factory.b == null) {
                factory.b = factory.a(params)
            }
            Unit
        }
    }
}
