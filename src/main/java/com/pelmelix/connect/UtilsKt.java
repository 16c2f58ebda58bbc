/*
 * Builds the JSON messages sent to the widget page and the script that posts them. The login and
 * set-user builders write the user's non-null fields as JSON member text, escaping each value with
 * JSONObject.quote. They parse that text into a kotlinx JsonElement and wrap it as
 * {"type":"pelmelix_connect","login":{...}}, while logout is a fixed message.
 * getJsCodeToPostMessage turns any of these objects into a window.postMessage call for evaluation
 * in the page.
 */
package com.pelmelix.connect;

import java.util.Map;

import kotlin.Pair;
import kotlin.collections.MapsKt;
import kotlin.text.StringsKt;
import kotlinx.serialization.json.Json;
import kotlinx.serialization.json.JsonElement;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonObject;
import kotlinx.serialization.json.JsonPrimitive;
import org.json.JSONObject;

public final class UtilsKt {
    public static final String getJsCodeToPostMessage(JsonObject jsonObj) {
        // trimIndent drops the blank first and last lines and the shared indent, leaving the
        // single line window.postMessage({...}, '*') with the object's JSON text.
        return StringsKt.trimIndent("\n         window.postMessage(" + jsonObj + ", '*')\n    ");
    }

    public static final JsonObject getJsonObjForLogin(PelmelixConnectUser pelmelixConnectUser) throws Exception {
        String externalUserId = pelmelixConnectUser.getExternalUserId();
        // Blank covers empty and whitespace-only ids; the check runs before any field is read, so
        // no partial message is built.
        if (externalUserId == null || StringsKt.isBlank(externalUserId)) {
            throw new Exception("external user id cannot be null for login");
        }
        // Members are appended in the order email, name, phone number; each value is quoted and
        // escaped, so quotes or backslashes in user data keep the JSON valid.
        String fields = "";
        if (pelmelixConnectUser.getEmail() != null) {
            fields = "\"email\":" + JSONObject.quote(pelmelixConnectUser.getEmail());
        }
        if (pelmelixConnectUser.getName() != null) {
            // A comma is added only when a member already precedes, so no leading or doubled
            // commas appear.
            if (!StringsKt.isBlank(fields)) {
                fields = fields + ',';
            }
            fields = fields + "\"name\":" + JSONObject.quote(pelmelixConnectUser.getName());
        }
        if (pelmelixConnectUser.getPhoneNumber() != null) {
            if (!StringsKt.isBlank(fields)) {
                fields = fields + ',';
            }
            fields = fields + "\"phoneNumber\":" + JSONObject.quote(pelmelixConnectUser.getPhoneNumber());
        }
        if (!StringsKt.isBlank(fields)) {
            fields = fields + ',';
        }
        String loginFields = fields + "\"externalUserId\":" + JSONObject.quote(pelmelixConnectUser.getExternalUserId());
        // parseToJsonElement throws if the assembled text is not valid JSON.
        JsonElement loginJson = Json.Default.parseToJsonElement('{' + loginFields + '}');
        Pair[] entries = new Pair[2];
        JsonPrimitive type = JsonElementKt.JsonPrimitive("pelmelix_connect");
        entries[0] = new Pair("type", type);
        entries[1] = new Pair("login", loginJson);
        // mapOf keeps insertion order, so type is serialized before login.
        Map map = MapsKt.mapOf(entries);
        return new JsonObject(map);
    }

    public static final JsonObject getJsonObjForLogout() {
        Pair[] entries = new Pair[2];
        JsonPrimitive type = JsonElementKt.JsonPrimitive("pelmelix_connect");
        entries[0] = new Pair("type", type);
        // Produces {"type":"pelmelix_connect","logout":true}.
        entries[1] = new Pair("logout", JsonElementKt.JsonPrimitive(Boolean.TRUE));
        Map map = MapsKt.mapOf(entries);
        return new JsonObject(map);
    }

    /**
     * Same member assembly as login but with no external id and no id check; a user with every
     * field null yields {"type":"pelmelix_connect","login":{}}, still keyed login.
     */
    public static final JsonObject getJsonObjForSettingUser(PelmelixConnectUser pelmelixConnectUser) {
        String fields = "";
        if (pelmelixConnectUser.getEmail() != null) {
            fields = "\"email\":" + JSONObject.quote(pelmelixConnectUser.getEmail());
        }
        if (pelmelixConnectUser.getName() != null) {
            if (!StringsKt.isBlank(fields)) {
                fields = fields + ',';
            }
            fields = fields + "\"name\":" + JSONObject.quote(pelmelixConnectUser.getName());
        }
        if (pelmelixConnectUser.getPhoneNumber() != null) {
            if (!StringsKt.isBlank(fields)) {
                fields = fields + ',';
            }
            fields = fields + "\"phoneNumber\":" + JSONObject.quote(pelmelixConnectUser.getPhoneNumber());
        }
        // Only the three optional members go into this object; externalUserId is never sent from
        // here.
        JsonElement loginJson = Json.Default.parseToJsonElement('{' + fields + '}');
        Pair[] entries = new Pair[2];
        JsonPrimitive type = JsonElementKt.JsonPrimitive("pelmelix_connect");
        entries[0] = new Pair("type", type);
        entries[1] = new Pair("login", loginJson);
        Map map = MapsKt.mapOf(entries);
        return new JsonObject(map);
    }
}
