/*
 * Resolves activity dependencies from Koin, chosen by kind. Kinds 0 to 3 fetch one instance each
 * by class: secure preferences, sheet insets, the playback callback and the station repository.
 * Any other kind returns the activity's Koin scope and creates it on first use. A created scope
 * gets a ScopeObserver callback and is closed when the activity's lifecycle reports onDestroy.
 */
package jalvebex.ui

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import org.koin.android.ext.android.getKoin
import org.koin.core.component.getScopeId
import org.koin.core.scope.Scope as ActivityScope
import app.koin.ScopeObserver
import org.koin.core.qualifier.TypeQualifier as ScopeQualifier
import layout.SheetInsets
import app.playback.PlaybackCallback
import app.secureprefs.SecurePreferences
import kotlin.jvm.internal.Lambda
import ru.jalvebex.JalvebexActivity
import app.db2.StationRepository2

class ScopeProvider(val activity: JalvebexActivity, val kind: Int): Lambda<Any?>(0), () -> Any?
{

    override fun invoke(): Any?
    {
        when (kind)
        {
            0 ->
            {
                var k = activity.getKoin()
                // No qualifier and no parameters are passed, so each call asks for the default
                // definition of that class.
                var value = k.get<Any>(SecurePreferences::class, null, null)
                return value
            }
            1 ->
            {
                var k = activity.getKoin()
                var value = k.get<Any>(SheetInsets::class, null, null)
                return value
            }
            2 ->
            {
                var k = activity.getKoin()
                var value = k.get<Any>(PlaybackCallback::class, null, null)
                return value
            }
            3 ->
            {
                var k = activity.getKoin()
                var value = k.get<Any>(StationRepository2::class, null, null)
                return value
            }
            else ->
            {
                var koin = activity.getKoin()

                // The scope id is derived from this activity, so later calls for the same activity
                // find the existing scope instead of creating another.
                var scopeId = activity.getScopeId()

                var scope: ActivityScope? = koin.getScopeOrNull(scopeId)

                if (scope == null)
                {
                    // Creates the activity scope and ties it to the activity lifecycle
                    val created = activity.getKoin().createScope(
                        activity.getScopeId(),
                        ScopeQualifier(activity.javaClass.kotlin),
                        activity
                    )

                    var observer = ScopeObserver(activity)

                    // The observer is registered before the scope is handed out.
                    created.registerCallback(observer)

                    // Closing on onDestroy ends the scope together with the activity; without it
                    // the scope would outlive the activity.
                    activity.lifecycle.addObserver(object : DefaultLifecycleObserver
                    {
                        override fun onDestroy(owner: LifecycleOwner)
                        {
                            created.close()
                        }
                    })

                    scope = created
                }

                // Either the existing scope or the one just created.
                return scope
            }
        }
    }
}
