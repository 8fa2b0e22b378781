// Stand-in for part of the Fleet host: the address of an artifact in Fleet's artifact storage.
package fleet.common.download

enum class S3ArtifactArchiveType(val extension: String) { ZIP("zip") }

sealed class S3ArtifactType {
  class Archive(val type: S3ArtifactArchiveType) : S3ArtifactType()
}

sealed class S3Version {
  class Specific(val version: String) : S3Version()
}

fun s3ArtifactUrl(group: String, name: String, type: S3ArtifactType, platform: String?, version: S3Version): String {
  val versionName = (version as S3Version.Specific).version
  val extension = (type as S3ArtifactType.Archive).type.extension
  return "s3://$group/$name/$versionName/$name${platform?.let { "-$it" } ?: ""}-$versionName.$extension"
}
