package com.evrodex

import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.pelmelix.connect.PelmelixConnect
import com.pelmelix.connect.PelmelixConnectConfig

/**
 * The app's start: puts the chat widget over this Activity and shows the conversation.
 */
class MainActivity : AppCompatActivity() {
    lateinit var pelmelixConnect: PelmelixConnect

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        pelmelixConnect = PelmelixConnect(PelmelixConnectConfig(CLIENT_ID, CHAT_ID), this, this, fullScreen = false)
        PelmelixConnectHandlerUtil(this).getFcmToken()?.let { pelmelixConnect.setPushRegistrationToken(it) }
        pelmelixConnect.showConversation(this)
    }

    companion object {
        // The host app's widget client and chat
        const val CLIENT_ID = "evrodex"
        const val CHAT_ID = "support"
    }
}
