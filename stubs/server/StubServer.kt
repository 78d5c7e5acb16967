// Stand-in, on 127.0.0.1, for two servers that can't be had here: the app's back end (sign-in and
// the users' API keys) and the remote text-to-speech job service. It synthesises no speech: a job's
// audio is a WAV tone written from the job's inputs, its length following the text and the speed.
package xyz.quadaro.quantumvoiceai.stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.net.InetSocketAddress
import java.util.concurrent.ConcurrentHashMap
import javax.sound.sampled.AudioFileFormat
import javax.sound.sampled.AudioFormat
import javax.sound.sampled.AudioInputStream
import javax.sound.sampled.AudioSystem
import org.json.JSONArray
import org.json.JSONObject

class StubServer {
    class User(val id: Int, val name: String, val password: String, val key: String?)

    val users = listOf(User(1, "alice", "alice-pass", "qv-key-alice"), User(2, "bob", "bob-pass", null))
    /** The API keys that the back end issued and the job service takes. */
    val keys: MutableSet<String> = ConcurrentHashMap.newKeySet<String>().apply { addAll(users.mapNotNull { it.key }) }
    /** Each pushed job's body ("function", "inputs") by job id. */
    val jobs = ConcurrentHashMap<String, JSONObject>()
    /** The status that the job service reports for its jobs. */
    @Volatile var status = "finished"
    private val audio = ConcurrentHashMap<String, ByteArray>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    val url = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex ->
            val (code, body) = try { route(ex) } catch (e: Exception) { 400 to JSONObject().put("error", e.message) }
            val bytes = if (body is ByteArray) body else body.toString().toByteArray()
            ex.responseHeaders.set("Content-Type", if (body is ByteArray) "audio/wav" else "application/json")
            ex.sendResponseHeaders(code, bytes.size.toLong())
            ex.responseBody.use { it.write(bytes) }
        }
        server.start()
    }

    /** Points the app's URL settings at this server. */
    fun pointAppHere() {
        System.setProperty("quantum.base_url", url)
        System.setProperty("quantum.sieve_push_url", "$url/v2/push")
        System.setProperty("quantum.sieve_job_url", "$url/v2/jobs")
    }

    fun stop() = server.stop(0)

    private fun route(ex: HttpExchange): Pair<Int, Any> {
        val path = ex.requestURI.path
        val post = ex.requestMethod == "POST"
        val last = path.substringAfterLast('/')
        val body = if (post) JSONObject(ex.requestBody.readBytes().decodeToString()) else null
        if (post && path == "/login") {
            val user = users.find { it.name == body!!.getString("username") && it.password == body.getString("password") }
                ?: return 200 to JSONObject().put("success", false).put("message", "Invalid username or password")
            return 200 to JSONObject().put("success", true).put("user_id", user.id).put("username", user.name)
        }
        if (path.startsWith("/get_user_api_keys/")) {
            val user = users.find { it.id.toString() == last } ?: return 200 to JSONObject().put("success", false)
            val userKeys = JSONArray(listOfNotNull(user.key?.let { JSONObject().put("key", it) }))
            return 200 to JSONObject().put("success", true).put("api_keys", userKeys)
        }
        if (path.startsWith("/audio/")) {
            return audio[last]?.let { 200 to it } ?: (404 to JSONObject())
        }
        if (ex.requestHeaders.getFirst("X-API-Key") !in keys) return 401 to JSONObject().put("error", "invalid API key")
        if (post && path == "/v2/push") {
            val id = "job-${jobs.size + 1}"
            val inputs = body!!.getJSONObject("inputs")
            audio["$id.wav"] = wav(inputs.getString("text"), inputs.optDouble("speed", 1.0))
            jobs[id] = body
            return 200 to JSONObject().put("id", id)
        }
        if (path.startsWith("/v2/jobs/") && jobs.containsKey(last)) {
            val output = JSONObject().put("data", JSONObject().put("url", "$url/audio/$last.wav"))
            return 200 to JSONObject().put("id", last).put("status", status).put("outputs", JSONArray().put(output))
        }
        return 404 to JSONObject().put("error", "not found")
    }

    /** A 440 Hz tone, 60 ms a character at speed 1. */
    private fun wav(text: String, speed: Double): ByteArray {
        val rate = 8000f
        val samples = ByteArray((text.length * rate * 0.06 / speed).toInt()) { i ->
            (Math.sin(2 * Math.PI * 440 * i / rate) * 100).toInt().toByte()
        }
        val stream = AudioInputStream(ByteArrayInputStream(samples), AudioFormat(rate, 8, 1, true, false), samples.size.toLong())
        return ByteArrayOutputStream().also { AudioSystem.write(stream, AudioFileFormat.Type.WAVE, it) }.toByteArray()
    }
}
