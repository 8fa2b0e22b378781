// Stand-in for part of the Fleet host: a document, here only the file it is read from.
package fleet.common.document

import com.jetbrains.rhizomedb.HostEntity
import fleet.api.FileAddress

class DocumentEntity : HostEntity() {
  lateinit var fileAddress: FileAddress
}

val DocumentEntity.locationFileAddress: FileAddress? get() = fileAddress
