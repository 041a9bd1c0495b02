/*
 * Resolves application-level dependencies from the application's Koin container, chosen by kind: 0
 * gives the secure preferences, 1 the app component, 2 the error handler, and any other kind the
 * widget controller. Each call asks Koin again, and nothing is cached here.
 */
package jalvebex.ui

import app.common.getKoin
import app.errors.ErrorHandler
import app.secureprefs.SecurePreferences
import app.service.AppComponent
import app.widget.WidgetController
import kotlin.jvm.internal.Lambda
import ru.jalvebex.JalvebexApplication

/**
 * As a () -> Any? it can be called or passed wherever a function without arguments is expected;
 * kind is fixed at construction.
 */
class ServiceLocator(val application: JalvebexApplication, val kind: Int): Lambda<Any?>(0), () -> Any?
{
    override fun invoke(): Any?
    {
        when (kind)
        {
            0 ->
            {
                var k = application.getKoin()
                var value = k.get(null, null, SecurePreferences::class)
                return value
            }
            1 ->
            {
                var k = application.getKoin()
                var value = k.get(null, null, AppComponent::class)
                return value
            }
            2 ->
            {
                var k = application.getKoin()
                var value = k.get(null, null, ErrorHandler::class)
                return value
            }
            else ->
            {
                var k = application.getKoin()
                var value = k.get(null, null, WidgetController::class)
                return value
            }
        }
    }

}
