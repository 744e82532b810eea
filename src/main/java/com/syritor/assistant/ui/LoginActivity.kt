/*
 * Shows a login screen, or opens MainActivity at once when PrefsManager already holds a non-blank
 * auth token. Otherwise it prefills the server URL, checks that all three fields are filled, and
 * runs ApiClient.login in a lifecycle coroutine. On success it opens MainActivity and finishes; on
 * any exception it shows the message and lets the user retry.
 */
package com.syritor.assistant.ui

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.lifecycleScope
import com.syritor.assistant.databinding.ActivityLoginBinding
import com.syritor.assistant.network.ApiClient
import com.syritor.assistant.prefs.PrefsManager
import kotlinx.coroutines.launch

class LoginActivity : AppCompatActivity() {
    private lateinit var binding: ActivityLoginBinding
    private lateinit var prefs: PrefsManager
    private lateinit var api: ApiClient

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        prefs = PrefsManager(this)
        api = ApiClient(this)
        // binding is never inflated on this early path, so nothing before the return may touch it.
        if (prefs.authToken.isNotBlank()) {
            startActivity(Intent(this, MainActivity::class.java))
            finish()
            return
        }
        binding = ActivityLoginBinding.inflate(layoutInflater)
        setContentView(binding.root)
        binding.etServerUrl.setText(prefs.serverUrl)
        binding.btnLogin.setOnClickListener {
            val serverUrl = binding.etServerUrl.text.toString().trim()
            val account = binding.etAccount.text.toString().trim()
            val password = binding.etPassword.text.toString()
            if (serverUrl.isBlank() || account.isBlank() || password.isBlank()) {
                binding.tvLoginStatus.text = "请填写服务端地址、门店账号和密码"
                return@setOnClickListener
            }
            // The button stays disabled until the login fails, so repeated taps cannot start
            // parallel logins.
            binding.btnLogin.isEnabled = false
            binding.tvLoginStatus.text = "正在连接服务器并校验门店账号..."
            // lifecycleScope cancels the request if the activity is destroyed meanwhile.
            lifecycleScope.launch {
                try {
                    api.login(serverUrl, account, password)
                    startActivity(Intent(this@LoginActivity, MainActivity::class.java))
                    // Finishing removes the login screen from the back stack.
                    finish()
                } catch (error: Exception) {
                    binding.tvLoginStatus.text = "登录失败：${error.message}"
                    binding.btnLogin.isEnabled = true
                }
            }
        }
    }
}
