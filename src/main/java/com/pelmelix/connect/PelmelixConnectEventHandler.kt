/*
 * Decodes a JSON message and dispatches on its event field: a save_user_token event passes its
 * token to onSaveToken, a notification_token event calls sendNotificationToken, and other events
 * are dropped.
 */
package com.pelmelix.connect

import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.Json

class PelmelixConnectEventHandler(
    private val onSaveToken: (String) -> Unit,
    private val sendNotificationToken: () -> Unit
)
{
    companion object {
        const val GET_NOTIFICATION_TOKEN: String = "notification_token"
        const val SAVE_USER_TOKEN: String = "save_user_token"
    }

    /**
     * A null message does nothing; malformed JSON makes decodeFromString throw to the caller.
     */
    fun handleEvent(msg: String?) {
        msg?.let {

            // decoder that ignores keys EventData lacks
            val event = Json { ignoreUnknownKeys = true }.decodeFromString(EventData.serializer().nullable, msg)

            event?.let {
                if (event.event == SAVE_USER_TOKEN) {
                    // A save event without a token is ignored.
                    event.token?.let { token ->
                        onSaveToken(token)
                    }
                } else if (event.event == GET_NOTIFICATION_TOKEN) {
                    sendNotificationToken()
                }
            }
        }
    }

    /**
     * Every field defaults to null, so messages missing any key still decode.
     */
    @Serializable
    data class EventData(
        val event: String? = null,
        val token: String? = null,
        val fcmToken: String? = null,
        val apnsToken: String? = null
      )
}
