/*
 * Shared entity linking a document to a project root; deleting that document also deletes this
 * entity.
 */
package fleet.java.workspace

import com.jetbrains.rhizomedb.CascadeDeleteBy
import fleet.common.document.DocumentEntity
import fleet.common.fs.SharedProjectRootEntity
import fleet.kernel.SharedEntity

internal interface JenvJavaVersionDocumentEntity : SharedEntity {

  /**
   * The cascade rule is set here; the project root reference has no such rule.
   */
  @CascadeDeleteBy
  var document: DocumentEntity

  var projectRootEntity: SharedProjectRootEntity
}
