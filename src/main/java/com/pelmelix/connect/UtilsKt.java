package com.pelmelix.connect;

import java.util.Map;

import unnamed.JsonFormat;
import unnamed.JsonLiteralValue;
import unnamed.JsonNode;
import unnamed.JsonObjectValue;
import unnamed.JsonPrimitiveValue;
import unnamed.JsonValues;
import unnamed.KeyValue;
import unnamed.MapBuilder;
import unnamed.StringJoin;
import unnamed.TextIndent;
import unnamed.TextSearch;

public final class UtilsKt {
    /**
     * The message is posted with target origin '*', so any origin may receive it.
     */
    public static final String getJsCodeToPostMessage(JsonObjectValue jsonObj) {
        return TextIndent.trimIndent("\n         window.postMessage(" + jsonObj + ", '*')\n    ");
    }

    public static final JsonObjectValue getJsonObjForLogin(PelmelixConnectUser pelmelixConnectUser) throws Exception {
        String externalUserId = pelmelixConnectUser.getExternalUserId();
        // A login requires an external id. Blank counts as missing.
        if (externalUserId == null || TextSearch.isBlank(externalUserId)) {
            throw new Exception("external user id cannot be null for login");
        }
        // Builds JSON members with commas only between the fields present. For example, email
        // "a@b" and id "u1" give {"email":"a@b","externalUserId":"u1"}.
        String fields = "";
        if (pelmelixConnectUser.getEmail() != null) {
            fields = StringJoin.join3("\"email\":\"", pelmelixConnectUser.getEmail(), "\"");
        }
        if (pelmelixConnectUser.getName() != null) {
            if (!TextSearch.isBlank(fields)) {
                fields = fields + ',';
            }
            fields = StringJoin.join4(fields, "\"name\":\"", pelmelixConnectUser.getName(), "\"");
        }
        if (pelmelixConnectUser.getPhoneNumber() != null) {
            if (!TextSearch.isBlank(fields)) {
                fields = fields + ',';
            }
            fields = StringJoin.join4(fields, "\"phoneNumber\":\"", pelmelixConnectUser.getPhoneNumber(), "\"");
        }
        // externalUserId always comes last, so a comma is added only if earlier fields exist.
        if (!TextSearch.isBlank(fields)) {
            fields = fields + ',';
        }
        String loginFields = StringJoin.join4(fields, "\"externalUserId\":\"", pelmelixConnectUser.getExternalUserId(), "\"");
        // parseToElement throws if the assembled text is not valid JSON.
        JsonNode loginJson = JsonFormat.DEFAULT.parseToElement('{' + loginFields + '}');
        KeyValue[] entries = new KeyValue[2];
        JsonPrimitiveValue type = JsonValues.ofString("pelmelix_connect");
        entries[0] = new KeyValue("type", type);
        entries[1] = new KeyValue("login", loginJson);
        Map map = MapBuilder.mapOf(entries);
        return new JsonObjectValue(map);
    }

    public static final JsonObjectValue getJsonObjForLogout() {
        KeyValue[] entries = new KeyValue[2];
        JsonPrimitiveValue type = JsonValues.ofString("pelmelix_connect");
        entries[0] = new KeyValue("type", type);
        // Produces {"type":"pelmelix_connect","logout":true}.
        entries[1] = new KeyValue("logout", new JsonLiteralValue(Boolean.TRUE, false));
        Map map = MapBuilder.mapOf(entries);
        return new JsonObjectValue(map);
    }

    /**
     * No external id is required here. With every field null the payload is "login":{}. It uses
     * the same "login" key as a real login.
     */
    public static final JsonObjectValue getJsonObjForSettingUser(PelmelixConnectUser pelmelixConnectUser) {
        String fields = "";
        if (pelmelixConnectUser.getEmail() != null) {
            fields = StringJoin.join3("\"email\":\"", pelmelixConnectUser.getEmail(), "\"");
        }
        if (pelmelixConnectUser.getName() != null) {
            if (!TextSearch.isBlank(fields)) {
                fields = fields + ',';
            }
            fields = StringJoin.join4(fields, "\"name\":\"", pelmelixConnectUser.getName(), "\"");
        }
        if (pelmelixConnectUser.getPhoneNumber() != null) {
            if (!TextSearch.isBlank(fields)) {
                fields = fields + ',';
            }
            fields = StringJoin.join4(fields, "\"phoneNumber\":\"", pelmelixConnectUser.getPhoneNumber(), "\"");
        }
        JsonNode loginJson = JsonFormat.DEFAULT.parseToElement('{' + fields + '}');
        KeyValue[] entries = new KeyValue[2];
        JsonPrimitiveValue type = JsonValues.ofString("pelmelix_connect");
        entries[0] = new KeyValue("type", type);
        entries[1] = new KeyValue("login", loginJson);
        Map map = MapBuilder.mapOf(entries);
        return new JsonObjectValue(map);
    }
}
