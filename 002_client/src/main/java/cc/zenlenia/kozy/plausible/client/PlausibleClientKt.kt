@file:JvmName("PlausibleClientKt")

package cc.zenlenia.kozy.plausible.client

// Strips trailing slashes so paths can be appended to the base URL.
internal fun String.fixUrlEnd(): String = if (endsWith("/")) trimEnd('/') else this
