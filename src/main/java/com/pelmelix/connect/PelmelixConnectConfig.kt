package com.pelmelix.connect

/**
 * The widget's settings from the host app.
 */
class PelmelixConnectConfig(val clientId: String?, val chatId: String?) {

    /**
     * Constants.BASE_URL with the token, clientId and chatId filled in. A null stays the text null.
     */
    fun getConfigUrl(token: String?): String = Constants.BASE_URL
        .replace("token=null", "token=$token")
        .replace("clientId=null", "clientId=$clientId")
        .replace("chatId=null", "chatId=$chatId")
}
