package com.obrira.airemindercall

/**
 * The latest app version as the server announces it. MainActivity compares versionCode with the
 * installed one.
 */
data class AppVersionInfo(
    val versionCode: Int,
    val versionName: String,
    val changelog: String,
    val downloadUrl: String,
    val mandatory: Boolean
)
