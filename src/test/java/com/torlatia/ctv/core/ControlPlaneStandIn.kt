/*
 * Gives tests one HTTP client to a local control-plane server. On first access to url it starts
 * the Node server script if nothing answers on the configured port. post, put and list send JSON
 * to operator paths and parse the reply, and awaitValue retries a read until it yields. Every
 * request builds on url, so the server is up before the first call.
 */
package com.torlatia.ctv.core

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.json.JSONArray
import org.json.JSONObject
import java.net.Socket
import java.net.URI

/**
 * Test helper: makes sure the control-plane stand-in (stubs/control-plane/server.js, after
 * `npm ci --prefix stubs/control-plane`) listens where the setting torlatia.apiBaseUrl (pom.xml)
 * points the agent, 127.0.0.1, starting it once for the test JVM, and talks to its operator
 * endpoints.
 */
object ControlPlaneStandIn {
    val url: String by lazy {
        val url = System.getProperty("torlatia.apiBaseUrl")
        val port = URI(url).port
        // Only a failed connect starts a process; anything already listening there is used as is.
        if (runCatching { Socket("127.0.0.1", port).close() }.isFailure) {
            val process = ProcessBuilder("node", "stubs/control-plane/server.js", "$port", "127.0.0.1")
                .redirectErrorStream(true)
                .start()
            Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
            val output = process.inputStream.bufferedReader()
            val firstLine = output.readLine()
            // Fails if the process exits before any output or if its first line lacks "listening".
            check(firstLine != null && "listening" in firstLine) { "stand-in did not start: $firstLine ${output.readText()}" }
            // Keeps draining output on a daemon thread so the child never blocks on a full pipe
            // and the thread never holds the JVM open.
            Thread { output.forEachLine { } }.apply { isDaemon = true }.start()
        }
        url
    }

    private val http = OkHttpClient()

    fun post(path: String, body: JSONObject = JSONObject()): JSONObject = JSONObject(
        send(Request.Builder().url(url + path).post(body.toString().toRequestBody("application/json".toMediaType()))),
    )

    fun put(path: String, body: JSONObject) {
        send(Request.Builder().url(url + path).put(body.toString().toRequestBody("application/json".toMediaType())))
    }

    fun list(path: String): List<JSONObject> = JSONArray(send(Request.Builder().url(url + path))).let { array ->
        (0 until array.length()).map { array.getJSONObject(it) }
    }

    /** Polls [read] until it gives a value, for up to 10 s. */
    fun <T : Any> awaitValue(read: () -> T?): T {
        val deadline = System.currentTimeMillis() + 10_000
        while (System.currentTimeMillis() < deadline) {
            read()?.let { return it }
            // The 50 ms pause gives about 200 tries; an exception from read ends the wait at once.
            Thread.sleep(50)
        }
        throw AssertionError("timed out")
    }

    private fun send(request: Request.Builder): String = http.newCall(request.build()).execute().use { it.body!!.string() }
}
