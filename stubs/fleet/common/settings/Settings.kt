// Stand-in for part of the Fleet host: settings, read from the .fleet/settings.json of a folder or of the nearest folder above it.
package fleet.common.settings

import fleet.api.FileAddress
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import java.io.File

class SettingKey<T>(val key: String, val defaultValue: T, val serializer: KSerializer<T>)

private val settingsJson = Json { ignoreUnknownKeys = true }

fun <T> querySettingsKey(key: SettingKey<T>, dir: FileAddress): T {
  val settingsFile = generateSequence(File(dir.path.path)) { it.parentFile }
    .map { File(it, ".fleet/settings.json") }
    .firstOrNull { it.isFile } ?: return key.defaultValue
  val settings: JsonObject = settingsJson.parseToJsonElement(settingsFile.readText()).jsonObject
  return settings[key.key]?.let { settingsJson.decodeFromJsonElement(key.serializer, it) } ?: key.defaultValue
}
