/*
 * Serializable JSON body for an event post; referrer and props are optional.
 */
package cc.zenlenia.kozy.plausible.client

import kotlinx.serialization.Serializable

@Serializable
data class EventRequest(
    val domain: String,
    val name: String,
    val url: String,
    val referrer: String? = null,
    val props: Map<String, String> = mapOf(),
)
