/*
 * Signs a user in against the back end at BASE_URL, or skips straight to MainActivity when a user
 * id is already stored. onCreate decides between those two paths before any view exists, and the
 * click listener wired there is the only way into login(). login() checks the fields on the main
 * thread, then posts the credentials as JSON from a background thread. It hands every view change
 * back through runOnUiThread. On success the user id and name go to the shared preferences file
 * QuantumPrefs, which both this class and MainActivity read, and then MainActivity opens.
 */
package xyz.quadaro.quantumvoiceai

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.ProgressBar
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import java.net.HttpURLConnection
import java.net.URL

import org.json.JSONObject

class LoginActivity : AppCompatActivity() {

    /**
     * Read once when the activity object is built, so the system property has to be set before the
     * activity is created for it to take effect; otherwise the fixed default host is used.
     */
    private val BASE_URL = System.getProperty("quantum.base_url", "https://voiceapp.example")

    private lateinit var etUsername: EditText
    private lateinit var etPassword: EditText
    private lateinit var btnLogin: Button
    private lateinit var progressLogin: ProgressBar
    private lateinit var tvLoginStatus: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Stay signed in: MainActivity reads the user from QuantumPrefs
        if (getSharedPreferences("QuantumPrefs", MODE_PRIVATE).getInt("user_id", -1) != -1) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            // Returning before setContentView leaves every lateinit view unset, which is harmless
            // only because login() cannot be reached on this path.
            return
        }

        setContentView(R.layout.activity_login)

        etUsername = findViewById(R.id.etUsername)
        etPassword = findViewById(R.id.etPassword)
        btnLogin = findViewById(R.id.btnLogin)
        progressLogin = findViewById(R.id.progressLogin)
        tvLoginStatus = findViewById(R.id.tvLoginStatus)

        btnLogin.setOnClickListener { login() }
    }

    // ------------ LOGIN ----------------
    private fun login() {
        // Only the username is trimmed; a password is sent exactly as typed, spaces included.
        val username = etUsername.text.toString().trim()
        val password = etPassword.text.toString()

        // Empty input never reaches the network and leaves the button enabled.
        if (username.isEmpty() || password.isEmpty()) {
            tvLoginStatus.text = "Please enter username and password"
            return
        }

        progressLogin.visibility = View.VISIBLE
        // Disabling the button stops a second request starting while one is in flight; both result
        // paths below re-enable it.
        btnLogin.isEnabled = false
        tvLoginStatus.text = getString(R.string.login_progress)

        // Network I/O is not allowed on the main thread, so the request runs here and only touches
        // views via runOnUiThread.
        Thread {
            try {
                val con = URL("$BASE_URL/login").openConnection() as HttpURLConnection
                con.requestMethod = "POST"
                con.setRequestProperty("Content-Type", "application/json")
                con.doOutput = true

                val body = JSONObject().apply {
                    put("username", username)
                    put("password", password)
                }
                con.outputStream.use { it.write(body.toString().toByteArray()) }

                // Any failure here, such as an HTTP status of 400 or more, a refused connection or
                // a body that is not JSON, jumps to the catch below.
                val json = JSONObject(con.inputStream.bufferedReader().readText())

                runOnUiThread {
                    progressLogin.visibility = View.GONE
                    btnLogin.isEnabled = true
                    if (json.getBoolean("success")) {
                        val userId = json.getInt("user_id")
                        val name = json.getString("username")
                        // Storing the user first is what lets the next launch take the
                        // stay-signed-in branch in onCreate.
                        getSharedPreferences("QuantumPrefs", MODE_PRIVATE).edit()
                            .putInt("user_id", userId)
                            .putString("username", name)
                            .apply()
                        // Unlike the stay-signed-in path, the user is also passed as extras here.
                        startActivity(Intent(this, MainActivity::class.java)
                            .putExtra("user_id", userId)
                            .putExtra("username", name))
                        finish()
                    } else {
                        tvLoginStatus.text = json.optString("message", "Login failed")
                    }
                }

            } catch (e: Exception) {
                runOnUiThread {
                    progressLogin.visibility = View.GONE
                    btnLogin.isEnabled = true
                    // An exception without a message shows as "Error: null".
                    tvLoginStatus.text = "Error: ${e.message}"
                }
            }
        }.start()
    }
}
