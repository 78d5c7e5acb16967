/*
 * Runs a text-to-speech screen. It finds the signed-in user from the launching intent or saved
 * preferences, fetches that user's key from the app backend, and lets the user pick a text file, a
 * language and a voice. It then submits a generation job and polls it until an audio URL can be
 * opened. Network calls run on plain background threads, and every view change is posted back with
 * runOnUiThread. The fields sieveApiKey, selectedText and resultUrl are the shared state:
 * generation needs the first two, and download acts only once polling has filled the third.
 */
package xyz.quadaro.quantumvoiceai

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.provider.OpenableColumns
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ProgressBar
import android.widget.Spinner
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class MainActivity : AppCompatActivity() {

    /**
     * Each endpoint comes from a JVM system property when one is set, otherwise from the built-in
     * default, and is read once when the activity is constructed.
     */
    private val BASE_URL = System.getProperty("quantum.base_url", "https://voiceapp.example")
    /**
     * The push URL receives the job submission. The job URL is a base to which the returned job id
     * is appended for each status poll.
     */
    private val SIEVE_PUSH_URL = System.getProperty("quantum.sieve_push_url", "https://mango.sievedata.com/v2/push")
    private val SIEVE_JOB_URL = System.getProperty("quantum.sieve_job_url", "https://mango.sievedata.com/v2/jobs")

    // UI
    private lateinit var tvLoggedInUser: TextView
    private lateinit var tvApiKeyStatus: TextView
    private lateinit var tvSelectedFile: TextView
    private lateinit var spinnerLanguage: Spinner
    private lateinit var spinnerVoice: Spinner
    private lateinit var btnGenerateVoice: Button
    private lateinit var pbGenerating: ProgressBar
    private lateinit var btnDownloadVoice: Button
    private lateinit var tvLogs: TextView
    private lateinit var btnChooseFile: Button
    private lateinit var btnLogout: Button
    private lateinit var btnCopyLogs: Button

    // Values
    private var userId: Int = -1
    private var username: String? = null
    /**
     * Set only from the first key in the backend response. While it is null or empty, generation
     * is refused.
     */
    private var sieveApiKey: String? = null
    /**
     * Holds the whole chosen file in memory and is replaced on every successful pick.
     */
    private var selectedText: String? = null
    /**
     * Cleared at each submission and set only when a finished job reports a non-empty URL, so the
     * download button never opens an earlier job's audio.
     */
    private var resultUrl: String? = null

    /**
     * Lets onActivityResult tell the file picker's result apart from any other.
     */
    private val PICK_TEXT_FILE_REQUEST_CODE = 1001

    /**
     * Keys must match the labels in R.array.languages_array exactly, because lookups use the
     * spinner's selected text. Any unmatched label falls back to code "a".
     */
    private val languageCodes = mapOf(
        "US American English" to "a",
        "GB British English" to "b",
        "ES Spanish" to "e",
        "FR French" to "f",
        "IN Hindi" to "h",
        "IT Italian" to "i",
        "BR Portuguese (Brazil)" to "p",
        "JP Japanese" to "j",
        "CN Mandarin Chinese" to "z"
    )

    /**
     * Maps a one-letter language code to ordered (display label, voice id) pairs. The labels fill
     * the voice spinner and are matched back to an id at submission: "UK Male George" under "b"
     * sends bm_george.
     */
    private val voiceMap = mapOf(
        "a" to listOf(
            "US Female Alloy" to "af_alloy",
            "US Female Aoede" to "af_aoede",
            "US Female Bella" to "af_bella",
            "US Female Heart" to "af_heart",
            "US Female Jessica" to "af_jessica",
            "US Female Kore" to "af_kore",
            "US Female Nicole" to "af_nicole",
            "US Female Nova" to "af_nova",
            "US Female River" to "af_river",
            "US Female Sarah" to "af_sarah",
            "US Female Sky" to "af_sky",
            "US Male Adam" to "am_adam",
            "US Male Echo" to "am_echo",
            "US Male Eric" to "am_eric",
            "US Male Fenrir" to "am_fenrir",
            "US Male Liam" to "am_liam",
            "US Male Michael" to "am_michael",
            "US Male Onyx" to "am_onyx",
            "US Male Puck" to "am_puck",
            "US Male Santa" to "am_santa"
        ),
        "b" to listOf(
            "UK Female Alice" to "bf_alice",
            "UK Female Emma" to "bf_emma",
            "UK Female Isabella" to "bf_isabella",
            "UK Female Lily" to "bf_lily",
            "UK Male Daniel" to "bm_daniel",
            "UK Male Fable" to "bm_fable",
            "UK Male George" to "bm_george",
            "UK Male Lewis" to "bm_lewis"
        ),
        "e" to listOf("Spanish Female Dora" to "ef_dora", "Spanish Male Alex" to "em_alex", "Spanish Male Santa" to "em_santa"),
        "f" to listOf("French Female Siwis" to "ff_siwis"),
        "h" to listOf(
            "Hindi Female Alpha" to "hf_alpha",
            "Hindi Female Beta" to "hf_beta",
            "Hindi Male Omega" to "hm_omega",
            "Hindi Male Psi" to "hm_psi"
        ),
        "i" to listOf("Italian Female Sara" to "if_sara", "Italian Male Nicola" to "im_nicola"),
        "j" to listOf(
            "JP Female Alpha" to "jf_alpha",
            "JP Female GongItsune" to "jf_gongitsune",
            "JP Female Nezumi" to "jf_nezumi",
            "JP Female Tebukuro" to "jf_tebukuro",
            "JP Male Kumo" to "jm_kumo"
        ),
        "p" to listOf(
            "BR Female Dora" to "pf_dora",
            "BR Male Alex" to "pm_alex",
            "BR Male Santa" to "pm_santa"
        ),
        "z" to listOf(
            "CN Female Xiaobei" to "zf_xiaobei",
            "CN Female Xiaoni" to "zf_xiaoni",
            "CN Female Xiaoxiao" to "zf_xiaoxiao",
            "CN Female Xiaoyi" to "zf_xiaoyi",
            "CN Male Yunjian" to "zm_yunjian",
            "CN Male Yunxi" to "zm_yunxi",
            "CN Male Yunxia" to "zm_yunxia",
            "CN Male Yunyang" to "zm_yunyang"
        )
    )

    /**
     * Views are bound before anything touches them, and the user is resolved before
     * fetchApiKeyForUser reads userId.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        tvLoggedInUser = findViewById(R.id.tvLoggedInUser)
        tvApiKeyStatus = findViewById(R.id.tvApiKeyStatus)
        tvSelectedFile = findViewById(R.id.tvSelectedFile)
        spinnerLanguage = findViewById(R.id.spinnerLanguage)
        spinnerVoice = findViewById(R.id.spinnerVoice)
        btnGenerateVoice = findViewById(R.id.btnGenerateVoice)
        pbGenerating = findViewById(R.id.pbGenerating)
        btnDownloadVoice = findViewById(R.id.btnDownloadVoice)
        tvLogs = findViewById(R.id.tvLogs)
        btnChooseFile = findViewById(R.id.btnChooseFile)
        btnLogout = findViewById(R.id.btnLogout)
        btnCopyLogs = findViewById(R.id.btnCopyLogs)

        // Get user info
        userId = intent.getIntExtra("user_id", -1)
        username = intent.getStringExtra("username")

        // Preferences are consulted only when the intent carried no id, and then they replace the
        // intent's username too. If they also lack the id, userId stays -1 and the name shows
        // "Unknown".
        if (userId == -1) {
            val prefs = getSharedPreferences("QuantumPrefs", MODE_PRIVATE)
            userId = prefs.getInt("user_id", -1)
            username = prefs.getString("username", "Unknown")
        }

        tvLoggedInUser.text = "Logged in as: $username"

        // The language adapter is installed before its listener, so the first selection event
        // fills the voice spinner for the initial language.
        setupLanguageSpinner()
        setupLanguageListener()
        setListeners()

        // Started last because it depends on userId resolved above.
        fetchApiKeyForUser()
    }

    private fun setupLanguageSpinner() {
        val adapter = ArrayAdapter.createFromResource(
            this,
            R.array.languages_array,
            android.R.layout.simple_spinner_item
        )
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
        spinnerLanguage.adapter = adapter
    }

    private fun setupLanguageListener() {
        spinnerLanguage.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>, view: View?, position: Int, id: Long) {
                // Resolves label to code to voice list. A code absent from voiceMap yields one
                // placeholder entry, which later matches no pair, so submission falls back to
                // af_alloy.
                val selected = spinnerLanguage.selectedItem.toString()
                val langCode = languageCodes[selected] ?: "a"
                val voices = voiceMap[langCode]?.map { it.first } ?: listOf("No voices available")
                val adapter = ArrayAdapter(
                    this@MainActivity,
                    android.R.layout.simple_spinner_item,
                    voices
                )
                adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
                // Installing a fresh adapter resets the voice choice to the first entry of the new
                // list.
                spinnerVoice.adapter = adapter
            }
            override fun onNothingSelected(parent: AdapterView<*>) {}
        }
    }

    private fun setListeners() {
        btnChooseFile.setOnClickListener { chooseTextFile() }
        btnGenerateVoice.setOnClickListener { startVoiceGeneration() }
        btnDownloadVoice.setOnClickListener { downloadVoice() }

        btnLogout.setOnClickListener {
            // Clearing preferences removes the stored id and name, so the fallback in onCreate
            // finds nothing next time. finish keeps Back from returning here.
            getSharedPreferences("QuantumPrefs", MODE_PRIVATE).edit().clear().apply()
            startActivity(Intent(this, LoginActivity::class.java))
            finish()
        }

        btnCopyLogs.setOnClickListener {
            val clipboard = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
            // Copies the entire log text as plain text.
            val clip = ClipData.newPlainText("Logs", tvLogs.text.toString())
            clipboard.setPrimaryClip(clip)
            Toast.makeText(this, "Logs copied!", Toast.LENGTH_SHORT).show()
        }
    }

    // ------------ LOG HELPER ----------------
    private fun log(message: String) {
        // Appends a line, then scrolls so the last line shows. The offset is the top of the line
        // past the end minus the view height, clamped at 0: 40 lines of 30 px give 1200, and a 600
        // px view scrolls to 600. All callers run on the UI thread.
        tvLogs.append(message + "\n")
        // layout is null before the first layout pass, and then only the append happens.
        tvLogs.layout?.let {
            val scrollAmount = it.getLineTop(tvLogs.lineCount) - tvLogs.height
            tvLogs.scrollTo(0, if (scrollAmount > 0) scrollAmount else 0)
        }
    }

    // ------------ TEXT FILE PICKER ----------------
    private fun chooseTextFile() {
        val intent = Intent(Intent.ACTION_GET_CONTENT)
        intent.type = "text/*"
        intent.addCategory(Intent.CATEGORY_OPENABLE)
        startActivityForResult(intent, PICK_TEXT_FILE_REQUEST_CODE)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // A cancelled pick or an unrelated request leaves selectedText unchanged.
        if (requestCode == PICK_TEXT_FILE_REQUEST_CODE && resultCode == RESULT_OK) {
            data?.data?.let { uri ->
                tvSelectedFile.text = "Selected: ${getFileName(uri)}"
                // Reads the file fully into one string, and use closes the reader afterwards.
                selectedText = BufferedReader(InputStreamReader(contentResolver.openInputStream(uri)!!)).use { it.readText() }
                log("File loaded. Characters: ${selectedText?.length}")
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Prefers the provider's display name for content URIs, then the URI's last path segment, then
     * the literal "file.txt".
     */
    private fun getFileName(uri: Uri): String {
        var name: String? = null
        // Only content URIs are queried; other schemes go straight to the path segment.
        if (uri.scheme == "content") {
            contentResolver.query(uri, null, null, null, null)?.use { cursor ->
                if (cursor.moveToFirst()) {
                    name = cursor.getString(cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME))
                }
            }
        }
        return name ?: uri.lastPathSegment ?: "file.txt"
    }

    // ------------ FETCH API KEY ----------------
    private fun fetchApiKeyForUser() {
        // Runs off the main thread because Android forbids network I/O there. Results are posted
        // back because views may only be touched on the UI thread.
        Thread {
            try {
                val con = URL("$BASE_URL/get_user_api_keys/$userId").openConnection() as HttpURLConnection
                con.requestMethod = "GET"

                // Reading inputStream sends the GET. An HTTP error status makes it throw, which
                // lands in the catch below.
                val resp = con.inputStream.bufferedReader().readText()
                val json = JSONObject(resp)

                runOnUiThread {
                    // Expects a success flag plus an api_keys array of objects with a key field.
                    // Only the first key is used.
                    if (json.getBoolean("success") && json.getJSONArray("api_keys").length() > 0) {
                        val keys = json.getJSONArray("api_keys")
                        sieveApiKey = keys.getJSONObject(0).getString("key")
                        tvApiKeyStatus.text = "API Key Loaded"
                        log("API Key loaded successfully.")
                    } else {
                        tvApiKeyStatus.text = "API Key missing"
                        log("API key not found for user.")
                    }
                }

            } catch (e: Exception) {
                runOnUiThread {
                    tvApiKeyStatus.text = "Failed to load API key"
                    log("Error: ${e.message}")
                }
            }
        }.start()
    }

    // ------------ VOICE GENERATION ----------------
    private fun startVoiceGeneration() {
        // Both guards run before any state changes, so a rejected tap leaves the previous result
        // and download button as they were.
        if (sieveApiKey.isNullOrEmpty()) {
            Toast.makeText(this, "API key not loaded yet!", Toast.LENGTH_SHORT).show()
            return
        }

        if (selectedText.isNullOrEmpty()) {
            Toast.makeText(this, "Please select a text file!", Toast.LENGTH_SHORT).show()
            return
        }

        // Maps spinner labels to codes: "FR French" gives "f", and "French Female Siwis" then
        // gives ff_siwis. An unmatched voice label falls back to af_alloy.
        val lang = languageCodes[spinnerLanguage.selectedItem.toString()] ?: "a"
        val voice = voiceMap[lang]?.find { it.first == spinnerVoice.selectedItem.toString() }?.second
            ?: "af_alloy"

        // Disabling download and clearing resultUrl together keeps the previous job's audio from
        // being opened while this one runs.
        pbGenerating.visibility = View.VISIBLE
        btnDownloadVoice.isEnabled = false
        resultUrl = null

        log("Submitting job…")
        log("Language: $lang, Voice: $voice")

        Thread {
            try {
                val con = URL(SIEVE_PUSH_URL).openConnection() as HttpURLConnection
                con.requestMethod = "POST"
                con.setRequestProperty("Content-Type", "application/json")
                // The key travels as the X-API-Key header, and each poll repeats it.
                con.setRequestProperty("X-API-Key", sieveApiKey!!)
                con.doOutput = true

                // Body shape is {"function": …, "inputs": {text, lang_code, voice, speed}}, with
                // speed fixed at 1.0.
                val inputs = JSONObject().apply {
                    put("text", selectedText)
                    put("lang_code", lang)
                    put("voice", voice)
                    put("speed", 1.0)
                }

                val body = JSONObject().apply {
                    put("function", "veocraftai/kokoro-voice-generation")
                    put("inputs", inputs)
                }

                // Kotlin's toByteArray encodes UTF-8. The body must be fully written before
                // inputStream sends the request and reads the reply.
                con.outputStream.use { it.write(body.toString().toByteArray()) }

                val resp = con.inputStream.bufferedReader().readText()
                val job = JSONObject(resp)
                // A reply without an id makes getString throw, and the catch then hides the
                // progress bar.
                val jobId = job.getString("id")

                runOnUiThread { log("Job submitted: $jobId") }

                // Polling starts its own thread, so this thread ends right after. The progress bar
                // stays visible until polling finishes.
                pollJobStatus(jobId)

            } catch (e: Exception) {
                // After a submit failure, download stays disabled and resultUrl stays null.
                runOnUiThread {
                    pbGenerating.visibility = View.GONE
                    log("Submit Error: ${e.message}")
                }
            }
        }.start()
    }

    // ------------ JOB STATUS POLL ----------------
    private fun pollJobStatus(jobId: String) {

        Thread {
            // Each cycle sleeps 3 s and then fetches the job. The loop ends on a success or
            // failure status, on any exception, or once the activity is destroyed, checked before
            // each cycle. Any other status keeps looping, so "queued", "processing", "finished"
            // takes at least three requests, about 9 s.
            while (!isDestroyed) {
                try {
                    Thread.sleep(3000)

                    val con = URL("$SIEVE_JOB_URL/$jobId").openConnection() as HttpURLConnection
                    con.requestMethod = "GET"
                    con.setRequestProperty("X-API-Key", sieveApiKey!!)

                    val resp = con.inputStream.bufferedReader().readText()
                    val job = JSONObject(resp)

                    // A missing status reads as "unknown", which matches no terminal case, so
                    // polling continues.
                    val status = job.optString("status", "unknown")
                    runOnUiThread { log("Job status: $status") }

                    // Success statuses are compared ignoring case. A match posts result handling
                    // and then leaves the loop.
                    if (status.equals("finished", true) ||
                        status.equals("completed", true) ||
                        status.equals("success", true)
                    ) {

                        // Only outputs[0].data.url is used. If outputs is empty or data is
                        // missing, nothing is logged and download stays disabled, but the progress
                        // bar is still hidden.
                        val outputs = job.optJSONArray("outputs")

                        runOnUiThread {
                            if (outputs != null && outputs.length() > 0) {

                                val out0 = outputs.getJSONObject(0)
                                val data = out0.optJSONObject("data")
                                if (data != null) {
                                    val foundUrl = data.optString("url", "")

                                    if (foundUrl.isNotEmpty()) {
                                        // The URL and the enabled button are set in the same
                                        // UI-thread block, so the button is never enabled without
                                        // a URL.
                                        resultUrl = foundUrl
                                        btnDownloadVoice.isEnabled = true
                                        log("✔ Audio URL Found!")
                                    } else {
                                        log("⚠ URL missing in data!")
                                    }
                                }
                            }

                            pbGenerating.visibility = View.GONE
                        }

                        break
                    }

                    // Failure statuses only hide the progress bar; the status itself was already
                    // logged above.
                    if (status.equals("failed", true) ||
                        status.equals("error", true) ||
                        status.equals("cancelled", true)
                    ) {
                        runOnUiThread { pbGenerating.visibility = View.GONE }
                        break
                    }

                } catch (e: Exception) {
                    // Any exception ends polling without retry, including an HTTP error status, a
                    // JSON parse failure or an interrupted sleep.
                    runOnUiThread {
                        pbGenerating.visibility = View.GONE
                        log("Poll Error: ${e.message}")
                    }
                    break
                }
            }
        }.start()
    }

    // ------------ DOWNLOAD / OPEN AUDIO ----------------
    private fun downloadVoice() {
        // Does nothing until polling has stored a URL. It then hands the URL to whichever app
        // handles ACTION_VIEW for it, and that app does the playing or saving.
        resultUrl?.let {
            log("Opening URL: $it")
            val intent = Intent(Intent.ACTION_VIEW, Uri.parse(it))
            startActivity(intent)
        }
    }
}
