/*
 * Holds one captured live event's type, sender nickname and text.
 */
package com.syritor.assistant.service

data class CapturedLiveEvent(
    val eventType: String,
    val nickname: String,
    val text: String
)
