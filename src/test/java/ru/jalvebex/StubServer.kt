package ru.jalvebex

import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts stubs/server/station_server.py on a free loopback port for the tests and the launcher,
 * once per JVM, unless -Dstation.server names one that is already running (as .ci/run does).
 */
object StubServer {
    @Volatile
    private var url: String? = null

    @Synchronized
    fun start(): String {
        url?.let { return it }
        val given = System.getProperty("station.server")
        if (!given.isNullOrEmpty()) return given.also { url = it }
        val script = File("stubs/server/station_server.py").absolutePath
        val process = ProcessBuilder("python3", script, "--port", "0", "--stream-seconds", "250000").redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy(); process.waitFor(5, TimeUnit.SECONDS) })
        val line = process.inputStream.bufferedReader().readLine() ?: error("station server did not start")
        val started = Regex("http://127\\.0\\.0\\.1:\\d+").find(line)?.value ?: error("station server: $line")
        Thread { process.inputStream.bufferedReader().forEachLine { } }.apply { isDaemon = true }.start()
        return started.also { url = it }
    }
}
