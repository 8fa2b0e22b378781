// Stand-in for part of the Fleet host: Rhizome's entity database, here one in-memory store of this process.
package com.jetbrains.rhizomedb

import com.jetbrains.rhizomedb.impl.EntityFactory
import com.jetbrains.rhizomedb.impl.SchemaBuilder
import com.jetbrains.rhizomedb.impl.SchemaRegistrar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import java.util.Collections
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListMap
import java.util.concurrent.atomic.AtomicInteger
import kotlin.jvm.internal.CallableReference
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

typealias EID = Int

interface Entity {
  val eid: EID
}

interface LegacyEntity : Entity

/** The host's own entity types are plain classes on this base; the plug-in's go through their Generated registrars. */
abstract class HostEntity : LegacyEntity {
  override var eid: EID = 0

  override fun toString(): String = "${javaClass.simpleName}#$eid"
}

@Target(AnnotationTarget.PROPERTY)
annotation class CascadeDeleteBy

@Target(AnnotationTarget.PROPERTY)
annotation class Unique

/** The store: entities by id, the attribute values of generated entities, and a revision bumped by each change. */
object Db {
  private val nextEid = AtomicInteger(1)
  private val entities = ConcurrentSkipListMap<EID, Entity>()
  private val values = ConcurrentHashMap<EID, MutableMap<Long, Any?>>()
  private val factories = HashMap<KClass<*>, EntityFactory>()
  val revision = MutableStateFlow(0L)

  fun <T> change(body: ChangeScope.() -> T): T =
    synchronized(this) { ChangeScope.body() }.also { revision.update { it + 1 } }

  fun <T : Any> entitiesOf(entityType: KClass<T>): List<T> = entities.values.filterIsInstance(entityType.java)

  fun exists(entity: Entity): Boolean = entities[entity.eid] === entity

  fun get(eid: EID, attribute: Long): Any? = values[eid]?.get(attribute)

  fun set(eid: EID, attribute: Long, value: Any?) {
    values.getOrPut(eid) { Collections.synchronizedMap(HashMap()) }[attribute] = value
  }

  internal fun newEid(): EID = nextEid.getAndIncrement()

  internal fun add(entity: Entity) {
    entities[entity.eid] = entity
  }

  internal fun remove(entity: Entity) {
    entities.remove(entity.eid)
    values.remove(entity.eid)
  }

  /** The factory of a plug-in entity type, built by its `<Type>GeneratedRegistrar` object. */
  fun factoryOf(entityType: KClass<*>): EntityFactory = synchronized(factories) {
    factories[entityType] ?: run {
      val registrar = registrarOf(entityType) ?: error("No generated registrar for $entityType")
      with(registrar) { SchemaBuilder(entityType).registerSchema() }.also { factories[entityType] = it }
    }
  }

  fun registrarOf(entityType: KClass<*>): SchemaRegistrar? =
    runCatching { Class.forName(entityType.java.name + "GeneratedRegistrar") }.getOrNull()
      ?.getField("INSTANCE")?.get(null) as SchemaRegistrar?
}

object ChangeScope {
  /** Creates an entity: an interface through its generated factory, a host class through its no-argument constructor. */
  fun <T : Any> new(entityType: KClass<T>, init: T.() -> Unit): T {
    val entity = if (entityType.java.isInterface) {
      entityType.java.cast(Db.factoryOf(entityType).create(Db.newEid(), true))
    }
    else {
      entityType.java.getDeclaredConstructor().newInstance().also { (it as HostEntity).eid = Db.newEid() }
    }
    // queries run beside changes: an entity is seen only once it is initialized
    entity.init()
    Db.add(entity as Entity)
    return entity
  }

  fun <T : HostEntity> add(entity: T): T {
    entity.eid = Db.newEid()
    Db.add(entity)
    return entity
  }

  fun delete(entity: Entity) = Db.remove(entity)
}

class DbContext private constructor(val impl: Db) {
  companion object {
    val threadBound = DbContext(Db)
  }
}

fun <T : Any> byEntityType(entityType: KClass<T>): List<T> = Db.entitiesOf(entityType)

inline fun <reified T : Any> byEntityType(): List<T> = byEntityType(T::class)

fun Entity.exists(): Boolean = Db.exists(this)

@JvmName("existsOf")
fun exists(entity: Entity): Boolean = Db.exists(entity)

/** An attribute that entities of [entityType] are looked up by. */
class Attribute<E : Any, V>(val entityType: KClass<E>, val read: (E) -> V)

fun <E : Any, V> Attribute<E, V>.entities(value: V): List<E> = byEntityType(entityType).filter { read(it) == value }

fun <E : Any, V> Attribute<E, V>.entity(value: V): E? = entities(value).firstOrNull()

@Suppress("UNCHECKED_CAST")
fun <V> Entity.getRequired(attribute: Attribute<*, V>): V = (attribute as Attribute<Any, V>).read(this)

/** The one entity whose [property] is [value]; the entity type is the property's owner. */
fun lookupOne(property: KProperty1<*, *>, value: Any?): Entity? {
  val owner = ((property as CallableReference).owner as ClassBasedDeclarationContainer).jClass.kotlin
  @Suppress("UNCHECKED_CAST")
  val found = Db.entitiesOf(owner).filter { (property as KProperty1<Any, Any?>).get(it) == value }
  require(found.size <= 1) { "More than one entity with ${property.name} = $value: $found" }
  return found.firstOrNull() as Entity?
}
