package ru.jalvebex

import org.junit.runners.model.FrameworkMethod
import org.robolectric.RobolectricTestRunner
import org.robolectric.internal.AndroidSandbox
import org.robolectric.internal.bytecode.Sandbox
import java.lang.reflect.Method

/**
 * Starts the app for each test the way Android starts a new process: the manifest's content
 * providers (androidx.startup's initializers) are created after the Application is attached and
 * before its onCreate, the package installer has recorded where the app came from, and no static
 * state of the libraries that the providers start is left from the last test. The station server
 * stand-in runs, and the app's setting points it there.
 */
class AppTestRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    override fun beforeTest(sandbox: Sandbox, method: FrameworkMethod, bootstrappedMethod: Method) {
        System.setProperty("jalvebex.baseUrl", StubServer.start())
        val loader = sandbox.robolectricClassLoader
        val environment = (sandbox as AndroidSandbox).testEnvironment
        environment.javaClass.getMethod("setInstallContentProviders", Boolean::class.java).invoke(environment, true)

        loader.loadClass("androidx.startup.AppInitializer").getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
        (loader.loadClass("androidx.core.app.JobIntentService").getDeclaredField("sClassWorkEnqueuer")
            .apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        loader.loadClass("org.koin.core.context.GlobalContext").let { it.getMethod("stopKoin").invoke(it.getField("INSTANCE").get(null)) }

        val info = loader.loadClass("android.content.pm.InstallSourceInfo").declaredConstructors
            .maxBy { it.parameterCount }.apply { isAccessible = true }
        val source = info.newInstance(*info.parameterTypes.map { if (it == Int::class.javaPrimitiveType) 0 else null }.toTypedArray())
        @Suppress("UNCHECKED_CAST")
        val installSources = loader.loadClass("org.robolectric.shadows.ShadowPackageManager")
            .getDeclaredField("packageInstallSourceInfoMap").apply { isAccessible = true }.get(null) as MutableMap<String, Any>
        installSources["ru.jalvebex"] = source

        super.beforeTest(sandbox, method, bootstrappedMethod)
    }
}
