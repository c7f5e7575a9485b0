/*
 * Reads and writes the console's settings as JSON text: encodeToString builds the object, and
 * decode rebuilds it, dropping entries that do not fit.
 */
package evvirel.videodelay.domain

import kotlin.uuid.Uuid
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * The console's stored settings (console.json): `{"code":"0421","cameras":{"1":"<camera uuid>"}}`.
 * The code is four digits; cameras map an emplacement's number to the local camera that sits there.
 * Unknown or malformed entries are skipped.
 */
data class StoredConsoleSettings(
    val code: PairingCode? = null,
    val cameras: Map<EmplacementID, Uuid> = emptyMap(),
) {
    fun encodeToString(): String = buildJsonObject {
        // Without a code there is no key, and decode then gives a null code.
        code?.let { put("code", JsonPrimitive(it.text)) }
        // Keys are the emplacement's rawValue as text, so EmplacementID.two becomes "2".
        put("cameras", JsonObject(cameras.entries.associate { (e, id) -> e.rawValue.toString() to JsonPrimitive(id.toString()) }))
    }.toString()

    companion object {
        fun decode(text: String): StoredConsoleSettings {
            // Only entries are forgiving: text that is not JSON, or a root that is not an object,
            // throws.
            val root = Json.parseToJsonElement(text).jsonObject
            val code = root["code"]?.jsonPrimitive?.contentOrNull?.let(PairingCode::parse)
            // A missing or non-object "cameras" gives no cameras.
            val cameras = (root["cameras"] as? JsonObject).orEmpty().mapNotNull { (key, value) ->
                val emplacement = key.toIntOrNull()?.let(EmplacementID::of) ?: return@mapNotNull null
                // A non-primitive value fails the cast, and bad UUID text fails the parse;
                // runCatching turns both into a dropped entry.
                val id = runCatching { Uuid.parse((value as JsonPrimitive).content) }.getOrNull() ?: return@mapNotNull null
                emplacement to id
            }.toMap()
            return StoredConsoleSettings(code, cameras)
        }
    }
}
