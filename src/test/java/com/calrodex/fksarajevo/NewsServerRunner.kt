package com.calrodex.fksarajevo

import android.os.Looper
import java.io.File
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/**
 * Runs the tests against the news server replacement (stubs/news_server.py), started once on a
 * free port unless "news_server_url" is set already. Its issues file is "news_server_issues".
 */
class NewsServerRunner(testClass: Class<*>) : RobolectricTestRunner(testClass) {
    companion object {
        /**
         * Runs once per JVM when the class is first used, so every test class shares one server.
         */
        init {
            if (System.getProperty("news_server_url") == null) {
                // The issues path is set before the server starts, so the server and the tests use
                // the same file.
                System.setProperty("news_server_issues", File.createTempFile("issues", ".txt").path)
                System.setProperty("news_server_url", startServer("stubs/news_data.json"))
            }
        }

        /** Starts a server on the data file; answers its address. */
        fun startServer(data: String): String {
            // stderr is discarded so an unread pipe cannot fill up and block the server.
            val process = ProcessBuilder("python3", "stubs/news_server.py", "--data", data,
                "--issues", System.getProperty("news_server_issues"))
                .redirectError(ProcessBuilder.Redirect.DISCARD).start()
            // Stops the server when the JVM exits.
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            // Blocks until the server prints its address as the first stdout line; gives null if
            // it exits first.
            return process.inputStream.bufferedReader().readLine()
        }

        /** Runs the main looper until the condition holds, for 10 s at most. */
        fun waitUntil(condition: () -> Boolean) {
            val end = System.currentTimeMillis() + 10000
            while (!condition()) {
                check(System.currentTimeMillis() < end) { "timed out" }
                Thread.sleep(10)
                // Idling after each sleep delivers callbacks that background threads posted
                // meanwhile.
                shadowOf(Looper.getMainLooper()).idle()
            }
        }
    }
}
