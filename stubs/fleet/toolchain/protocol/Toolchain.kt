// Stand-in for part of the Fleet host: the description of a toolchain (here a JDK) and its JSON form.
package fleet.toolchain.protocol

import fleet.api.FileAddress
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement

@Serializable
data class ToolchainDescription(val fileAddress: FileAddress, val realName: String, val properties: Map<String, String> = emptyMap()) {
  companion object {
    val emptyProperties: Map<String, String> = emptyMap()
  }
}

fun ToolchainDescription.toJsonElement(): JsonElement = Json.encodeToJsonElement(ToolchainDescription.serializer(), this)

fun JsonElement.toToolchainDescriptor(): ToolchainDescription = Json.decodeFromJsonElement(ToolchainDescription.serializer(), this)
