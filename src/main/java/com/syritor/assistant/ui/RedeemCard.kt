/*
 * Redeems a card key, re-renders from prefs and toasts the server's message, or a failure text if
 * anything throws.
 */
package com.syritor.assistant.ui

import android.widget.Toast

suspend fun MainActivity.redeemCard(code: String) {
  try {
    val res = api.redeemCardKey(code)
    renderAllFromPrefs()
    Toast.makeText(this, res.optString("message", "兑换成功！"), Toast.LENGTH_LONG).show()
  } catch (e: Exception) {
    Toast.makeText(this, "兑换失败：${e.message}", Toast.LENGTH_LONG).show()
  }
}
