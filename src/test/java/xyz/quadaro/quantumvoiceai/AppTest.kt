/*
 * Robolectric tests that drive LoginActivity and MainActivity end to end against a StubServer on a
 * local port. Each test builds its activities, then clicks buttons or sets spinners. Work the app
 * does on background threads comes back as tasks posted to the main looper, and waitFor runs those
 * tasks until the expected view state appears. The stub's users, keys, jobs and status fields
 * serve both as fixtures and as switches the tests flip mid-test, for example stopping the server
 * to simulate no back end. Shared preferences are read directly to check what sign-in and logout
 * leave behind.
 */
package xyz.quadaro.quantumvoiceai

import android.app.Activity
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.Spinner
import android.widget.TextView
import java.io.ByteArrayInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import xyz.quadaro.quantumvoiceai.stubs.StubServer

@RunWith(RobolectricTestRunner::class)
class AppTest {
    /**
     * Created with each test instance and aimed at before any activity exists, so the activities'
     * URL fields pick up this stub's port.
     */
    private val stub = StubServer().apply { pointAppHere() }
    private val app = RuntimeEnvironment.getApplication()
    private val prefs = app.getSharedPreferences("QuantumPrefs", Context.MODE_PRIVATE)

    @After fun stopStub() = stub.stop()

    /** Runs what the app's threads post to the main thread until [done] holds, for at most 10 s. */
    private fun waitFor(done: () -> Boolean) {
        // Polls every 50 ms; idling the main looper is what actually delivers runOnUiThread tasks
        // posted by the app's threads, which otherwise sit queued.
        val end = System.currentTimeMillis() + 10_000
        while (!done() && System.currentTimeMillis() < end) {
            Thread.sleep(50)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // Re-checking after the loop turns a deadline miss into a "timed out" failure rather than
        // a silent pass.
        assertTrue("timed out", done())
    }

    private fun Activity.text(id: Int) = findViewById<TextView>(id).text.toString()

    private fun signIn(username: String, password: String): LoginActivity {
        // setup() takes the activity through create, start and resume, so its views exist.
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        login.findViewById<EditText>(R.id.etUsername).setText(username)
        login.findViewById<EditText>(R.id.etPassword).setText(password)
        // The click only starts the request thread; callers must waitFor its outcome.
        login.findViewById<Button>(R.id.btnLogin).performClick()
        return login
    }

    /**
     * Hands MainActivity the user as extras, as a successful sign-in does, without writing
     * preferences.
     */
    private fun main(userId: Int, username: String): MainActivity {
        val intent = Intent(app, MainActivity::class.java).putExtra("user_id", userId).putExtra("username", username)
        return Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
    }

    private fun chooseFile(main: MainActivity, text: String) {
        main.findViewById<Button>(R.id.btnChooseFile).performClick()
        val picker = shadowOf(main).nextStartedActivityForResult.intent
        // Checks that the button asks the system for any text file.
        assertEquals(Intent.ACTION_GET_CONTENT to "text/*", picker.action to picker.type)
        val uri = Uri.parse("content://files/notes.txt")
        // Makes the content resolver return this text for the uri; the displayed name notes.txt is
        // expected from it.
        shadowOf(app.contentResolver).registerInputStream(uri, ByteArrayInputStream(text.toByteArray()))
        // Delivers the picker's result as if the user had chosen that file.
        shadowOf(main).receiveResult(picker, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test fun signInStoresUserAndOpensMain() {
        val login = signIn("alice", "alice-pass")
        waitFor { login.isFinishing }
        val next = shadowOf(login).nextStartedActivity
        assertEquals(MainActivity::class.java.name, next.component!!.className)
        // Stub user alice has id 1.
        assertEquals(1 to "alice", next.getIntExtra("user_id", -1) to next.getStringExtra("username"))
        assertEquals(1 to "alice", prefs.getInt("user_id", -1) to prefs.getString("username", null))
    }

    @Test fun wrongPasswordEmptyFieldOrNoBackEndStaysWithMessage() {
        // The empty-field check runs before any thread starts, so its message is readable at once.
        val empty = signIn("alice", "")
        assertEquals("Please enter username and password", empty.text(R.id.tvLoginStatus))
        val wrong = signIn("alice", "nope")
        waitFor { wrong.text(R.id.tvLoginStatus) == "Invalid username or password" }
        assertNull(shadowOf(wrong).nextStartedActivity)
        assertEquals(-1, prefs.getInt("user_id", -1))
        // With the server down the connection fails, so the message comes from the exception path.
        stub.stop()
        val offline = signIn("alice", "alice-pass")
        waitFor { offline.text(R.id.tvLoginStatus).startsWith("Error:") }
    }

    @Test fun staySignedInOpensMainFromPrefs() {
        // commit, not apply, so the value is stored before the activity below reads it.
        prefs.edit().putInt("user_id", 1).putString("username", "alice").commit()
        val login = Robolectric.buildActivity(LoginActivity::class.java).setup().get()
        val next = shadowOf(login).nextStartedActivity
        // No extras on this intent, so MainActivity must find the user through preferences alone.
        assertTrue(login.isFinishing && next.extras == null)
        val main = Robolectric.buildActivity(MainActivity::class.java, next).setup().get()
        assertEquals("Logged in as: alice", main.text(R.id.tvLoggedInUser))
        waitFor { main.text(R.id.tvApiKeyStatus) == "API Key Loaded" }
    }

    @Test fun mainShowsUserAndApiKeyState() {
        val alice = main(1, "alice")
        assertEquals("Logged in as: alice", alice.text(R.id.tvLoggedInUser))
        waitFor { alice.text(R.id.tvApiKeyStatus) == "API Key Loaded" }
        val bob = main(2, "bob")
        // Bob exists with no key, giving an empty key list; id 9 is unknown, giving success false;
        // both read as missing.
        waitFor { bob.text(R.id.tvApiKeyStatus) == "API Key missing" }
        val nobody = main(9, "nobody")
        waitFor { nobody.text(R.id.tvApiKeyStatus) == "API Key missing" }
        stub.stop()
        val offline = main(1, "alice")
        waitFor { offline.text(R.id.tvApiKeyStatus) == "Failed to load API key" }
    }

    @Test fun languagePicksItsVoices() {
        val main = main(1, "alice")
        main.findViewById<Spinner>(R.id.spinnerLanguage).setSelection(3)
        // The selection listener runs from the looper, so idling is needed before the voice list
        // changes.
        shadowOf(Looper.getMainLooper()).idle()
        val voices = main.findViewById<Spinner>(R.id.spinnerVoice).adapter
        assertEquals(listOf("French Female Siwis"), List(voices.count) { voices.getItem(it) })
    }

    @Test fun chosenFileIsLoaded() {
        val main = main(1, "alice")
        chooseFile(main, "Hello world")
        assertEquals("Selected: notes.txt", main.text(R.id.tvSelectedFile))
        // "Hello world" has 11 characters.
        assertTrue(main.text(R.id.tvLogs).contains("File loaded. Characters: 11"))
    }

    @Test fun generatedVoiceOpensItsAudio() {
        val main = main(1, "alice")
        waitFor { main.text(R.id.tvApiKeyStatus) == "API Key Loaded" }
        chooseFile(main, "Good morning")
        // Language position 2 with voice position 2 must yield lang_code e and voice em_santa in
        // the pushed job, as asserted below.
        main.findViewById<Spinner>(R.id.spinnerLanguage).setSelection(2)
        shadowOf(Looper.getMainLooper()).idle()
        main.findViewById<Spinner>(R.id.spinnerVoice).setSelection(2)
        main.findViewById<Button>(R.id.btnGenerateVoice).performClick()
        val download = main.findViewById<Button>(R.id.btnDownloadVoice)
        // The download button turns on only once the job's audio url has been found.
        waitFor { download.isEnabled }
        assertTrue(main.text(R.id.tvLogs).contains("Audio URL Found"))
        val inputs = stub.jobs.values.single().getJSONObject("inputs")
        assertEquals(listOf("e", "em_santa", "Good morning"), listOf("lang_code", "voice", "text").map(inputs::getString))

        download.performClick()
        val view = shadowOf(main).nextStartedActivity
        // The job is the first pushed, so the opened url ends in job-1.wav.
        assertEquals(Intent.ACTION_VIEW to "${stub.url}/audio/${stub.jobs.keys.single()}.wav", view.action to view.dataString)
    }

    @Test fun generateNeedsKeyAndFileAndReportsRefusedKeyOrFailedJob() {
        val bob = main(2, "bob")
        waitFor { bob.text(R.id.tvApiKeyStatus) == "API Key missing" }
        bob.findViewById<Button>(R.id.btnGenerateVoice).performClick()
        assertEquals("API key not loaded yet!", ShadowToast.getTextOfLatestToast())

        val alice = main(1, "alice")
        waitFor { alice.text(R.id.tvApiKeyStatus) == "API Key Loaded" }
        alice.findViewById<Button>(R.id.btnGenerateVoice).performClick()
        assertEquals("Please select a text file!", ShadowToast.getTextOfLatestToast())

        chooseFile(alice, "Hello")
        // With no valid keys the push is refused with 401 before any job is recorded, hence the
        // empty jobs map.
        stub.keys.clear()
        alice.findViewById<Button>(R.id.btnGenerateVoice).performClick()
        waitFor { alice.text(R.id.tvLogs).contains("Submit Error") }
        assertTrue(stub.jobs.isEmpty())

        stub.keys.add("qv-key-alice")
        // The key is valid again, so the job is created, but every poll now reports failed.
        stub.status = "failed"
        alice.findViewById<Button>(R.id.btnGenerateVoice).performClick()
        // The progress bar hiding marks the end of the job run whatever its outcome.
        waitFor { alice.findViewById<View>(R.id.pbGenerating).visibility == View.GONE }
        assertTrue(alice.text(R.id.tvLogs).contains("Job status: failed"))
    }

    @Test fun copyLogsPutsLogOnClipboard() {
        val main = main(1, "alice")
        // Waits for the start-up key loading to write to the log, so there is something to copy.
        waitFor { main.text(R.id.tvLogs).isNotEmpty() }
        main.findViewById<Button>(R.id.btnCopyLogs).performClick()
        val clipboard = app.getSystemService(ClipboardManager::class.java)
        assertEquals(main.text(R.id.tvLogs), clipboard.primaryClip!!.getItemAt(0).text.toString())
        assertEquals("Logs copied!", ShadowToast.getTextOfLatestToast())
    }

    @Test fun logoutClearsPrefsAndReturnsToLogin() {
        prefs.edit().putInt("user_id", 1).putString("username", "alice").commit()
        val main = main(1, "alice")
        main.findViewById<Button>(R.id.btnLogout).performClick()
        // Logout removes every stored preference, not only the user entries.
        assertTrue(prefs.all.isEmpty() && main.isFinishing)
        assertEquals(LoginActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
    }
}
