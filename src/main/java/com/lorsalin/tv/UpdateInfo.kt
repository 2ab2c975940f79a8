/*
 * Holds an available update's version name, numeric code and message.
 */
package com.lorsalin.tv

data class UpdateInfo(
    val versionName: String,
    val versionCode: Int,
    val message: String
)
