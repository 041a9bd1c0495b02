package jalvebex.ui

import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import app.common.getKoin
import app.guard.ThreadGuard
import app.koin.ActivityScope
import app.koin.ScopeObserver
import app.koin.ScopeQualifier
import app.player.PlayerViewModel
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
                var value = k.get(null, null, SecurePreferences::class)
                return value
            }
            1 ->
            {
                var k = activity.getKoin()
                var value = k.get(null, null, PlayerViewModel::class)
                return value
            }
            2 ->
            {
                var k = activity.getKoin()
                var value = k.get(null, null, PlaybackCallback::class)
                return value
            }
            3 ->
            {
                var k = activity.getKoin()
                var value = k.get(null, null, StationRepository2::class)
                return value
            }
            else ->
            {
                var koin = com.bumptech.glide.e_2.j(activity)

                var scopeId = ThreadGuard.getScopeId(activity)

                var scopeRegistry = koin.scopeRegistry
                var map = scopeRegistry.scopes

                var obj6 = map[scopeId] as ActivityScope?

                if (obj6 == null)
                {
                    // Creates the activity scope and ties it to the activity lifecycle
                    val created = com.bumptech.glide.e_2.j(activity).createScope(
                        ThreadGuard.getScopeId(activity),
                        ScopeQualifier(activity.javaClass.kotlin),
                        activity
                    )

                    var observer = ScopeObserver(activity)

                    created.callbacks.add(observer)

                    activity.lifecycle.addObserver(object : DefaultLifecycleObserver
                    {
                        override fun onDestroy(owner: LifecycleOwner)
                        {
                            created.close()
                        }
                    })

                    obj6 = created
                }

                return obj6
            }
        }
    }
}
