package jalvebex.ui

import org.koin.android.ext.android.getKoin
import app.errors.ErrorHandler
import app.secureprefs.SecurePreferences
import app.service.AppComponent
import app.widget.WidgetController
import kotlin.jvm.internal.Lambda
import ru.jalvebex.JalvebexApplication

class ServiceLocator(val application: JalvebexApplication, val kind: Int): Lambda<Any?>(0), () -> Any?
{
    override fun invoke(): Any?
    {
        when (kind)
        {
            0 ->
            {
                var k = application.getKoin()
                var value = k.get<Any>(SecurePreferences::class, null, null)
                return value
            }
            1 ->
            {
                var k = application.getKoin()
                var value = k.get<Any>(AppComponent::class, null, null)
                return value
            }
            2 ->
            {
                var k = application.getKoin()
                var value = k.get<Any>(ErrorHandler::class, null, null)
                return value
            }
            else ->
            {
                var k = application.getKoin()
                var value = k.get<Any>(WidgetController::class, null, null)
                return value
            }
        }
    }

}
