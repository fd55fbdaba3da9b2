/*
 * Percent-encodes strings as UTF-8 for URL query strings; Java callers see the class as
 * UploaderKt.
 */
@file:JvmName("UploaderKt")

package com.aldelio.sdk

import java.net.URLEncoder

internal fun String.urlEncode(): String = URLEncoder.encode(this, Charsets.UTF_8.name())
