// Stand-in for part of the Fleet host: the kernel's change, query and saga functions over the in-memory store.
package fleet.kernel

import com.jetbrains.rhizomedb.Attribute
import com.jetbrains.rhizomedb.ChangeScope
import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.LegacyEntity
import com.jetbrains.rhizomedb.byEntityType
import com.jetbrains.rhizomedb.exists
import com.jetbrains.rhizomedb.impl.BaseEntity
import com.jetbrains.rhizomedb.impl.RTfindAttribute
import com.jetbrains.rhizomedb.impl.RTset
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import fleet.util.UID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout
import kotlin.reflect.KClass
import kotlin.time.Duration.Companion.seconds

interface DurableEntity : LegacyEntity {
  val uid: UID
}

interface SharedEntity : DurableEntity

object Durable {
  val Id = Attribute(DurableEntity::class) { it.uid }
}

suspend fun <T> change(body: ChangeScope.() -> T): T = Db.change(body)

/** Creates a shared entity; a generated one gets its durable id here. */
fun <T : Any> ChangeScope.newShared(entityType: KClass<T>, init: T.() -> Unit): T = new(entityType) {
  if (this is BaseEntity && this is DurableEntity) {
    RTset(this, RTfindAttribute(SchemaBuilder(DurableEntity::class), DurableEntity::uid)!!, UID.random())
  }
  init()
}

/** Re-evaluates [query] on each revision of the store; emits distinct values. */
fun <T> queryAsFlow(query: () -> T): Flow<T> = Db.revision.map { query() }.distinctUntilChanged()

suspend fun <T : Any> waitForNotNull(query: () -> T?): T = queryAsFlow(query).filterNotNull().first()

suspend fun <T : Any> waitForNotNullWithTimeout(query: () -> T?): T = withTimeout(60.seconds) { waitForNotNull(query) }

/** Runs [body] while [condition] holds; cancels it, and returns null, when the condition goes. */
suspend fun <T> tryWithCondition(condition: () -> Boolean, body: suspend CoroutineScope.() -> T): T? = coroutineScope {
  if (!condition()) return@coroutineScope null
  val work = async { body() }
  val watch = launch {
    queryAsFlow(condition).first { !it }
    work.cancel()
  }
  try {
    work.await()
  }
  catch (e: CancellationException) {
    if (!isActive) throw e
    null
  }
  finally {
    watch.cancel()
  }
}

suspend fun <T> withEntities(vararg entities: Entity, body: suspend CoroutineScope.() -> T): T? =
  tryWithCondition({ entities.all { it.exists() } }, body)

fun CoroutineScope.saga(vararg entities: Entity, saga: suspend CoroutineScope.() -> Unit): Job =
  launch { withEntities(*entities, body = saga) }

/** Launches [body] once for each entity of [entityType], present and future, while that entity exists. */
suspend fun <T : Entity> launchOnEachEntity(entityType: KClass<T>, body: suspend CoroutineScope.(T) -> Unit) {
  coroutineScope {
    val launched = HashSet<EID>()
    Db.revision.collect {
      for (entity in byEntityType(entityType)) {
        if (launched.add(entity.eid)) launch { withEntities(entity) { body(entity) } }
      }
    }
  }
}

suspend inline fun <reified T : Entity> launchOnEachEntity(noinline body: suspend CoroutineScope.(T) -> Unit) =
  launchOnEachEntity(T::class, body)
