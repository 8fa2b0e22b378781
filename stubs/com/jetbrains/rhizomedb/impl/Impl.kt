// Stand-in for part of the Fleet host: the runtime that Rhizome's generated entity code calls.
package com.jetbrains.rhizomedb.impl

import com.jetbrains.rhizomedb.Db
import com.jetbrains.rhizomedb.EID
import com.jetbrains.rhizomedb.Entity
import com.jetbrains.rhizomedb.LegacyEntity
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.internal.CallableReference
import kotlin.jvm.internal.ClassBasedDeclarationContainer
import kotlin.reflect.KClass
import kotlin.reflect.KProperty1

abstract class BaseEntity(override val eid: EID, val entityType: KClass<*>, val initialized: Boolean) : LegacyEntity {
  override fun toString(): String = "${entityType.simpleName}#$eid"
}

interface EntityFactory {
  fun create(eid: Int, initialized: Boolean): Entity
}

class SchemaBuilder(val entityType: KClass<*>)

interface SchemaRegistrar {
  fun SchemaBuilder.registerSchema(): EntityFactory
}

class RTSchemaConstructor(
  val isForeign: Boolean, val isPart: Boolean, val isUnique: Boolean, val isParentBacklink: Boolean,
  val isComputable: Boolean, val isCascadeDeletedBy: Boolean, val isIndexed: Boolean, val isTransient: Boolean,
)

fun RTSchemaConstructor(
  effectful: Boolean?, unique: Boolean?, indexed: Boolean?, specificityDeterminant: Boolean?,
  cardinalityOne: Boolean?, optional: Boolean?, component: Boolean?, tagged: Boolean?,
): RTSchemaConstructor =
  RTSchemaConstructor(false, component == true, unique == true, false, effectful == true, false, indexed == true, tagged == true)

/** Attribute ids by "owner class/property"; the attributes of host types are declared on first use. */
private object Attributes {
  private val nextId = AtomicLong(1)
  val ids = ConcurrentHashMap<String, Long>()

  fun key(property: KProperty1<*, *>): Pair<KClass<*>, String> =
    ((property as CallableReference).owner as ClassBasedDeclarationContainer).jClass.kotlin to property.name

  fun find(property: KProperty1<*, *>): Long? {
    val (owner, name) = key(property)
    val key = "${owner.java.name}/$name"
    return ids[key] ?: if (Db.registrarOf(owner) == null) ids.getOrPut(key) { nextId.getAndIncrement() } else null
  }

  fun declare(property: KProperty1<*, *>): Long {
    val (owner, name) = key(property)
    return ids.getOrPut("${owner.java.name}/$name") { nextId.getAndIncrement() }
  }
}

fun RTsuperclass(builder: SchemaBuilder, superclass: KClass<*>) {
  // a plug-in supertype declares its own attributes first
  if (superclass != builder.entityType && Db.registrarOf(superclass) != null) Db.factoryOf(superclass)
}

@JvmName("RTsuperclassOf")
fun SchemaBuilder.RTsuperclass(superclass: KClass<*>) = RTsuperclass(this, superclass)

fun <E, V> RTfindAttribute(builder: SchemaBuilder, property: KProperty1<E, V?>): Long? = Attributes.find(property)

@JvmName("RTfindAttributeOf")
fun <E, V> SchemaBuilder.RTfindAttribute(property: KProperty1<E, V?>): Long? = Attributes.find(property)

fun <E> RTaddPropertyToAttribute(builder: SchemaBuilder, attribute: Long, property: KProperty1<out E, *>) {
  val (owner, name) = Attributes.key(property)
  Attributes.ids["${owner.java.name}/$name"] = attribute
}

@JvmName("RTaddPropertyToAttributeOf")
fun <E> SchemaBuilder.RTaddPropertyToAttribute(attribute: Long, property: KProperty1<out E, *>) =
  RTaddPropertyToAttribute(this, attribute, property)

fun RTdeclareAttribute(builder: SchemaBuilder, property: KProperty1<*, *>, name: String, schema: RTSchemaConstructor) {
  Attributes.declare(property)
}

fun RTget(entity: Entity, attribute: Long): Any? = Db.get(entity.eid, attribute)

@JvmName("RTgetTyped")
@Suppress("UNCHECKED_CAST")
fun <E : Entity, V> RTget(entity: E, attribute: Long): V = Db.get(entity.eid, attribute) as V

@JvmName("RTgetOf")
@Suppress("UNCHECKED_CAST")
fun <V> Entity.RTget(attribute: Long): V = Db.get(eid, attribute) as V

fun <E : Entity, V> RTset(entity: E, attribute: Long, value: V) = Db.set(entity.eid, attribute, value)

@JvmName("RTsetOf")
fun <V> Entity.RTset(attribute: Long, value: V) = Db.set(eid, attribute, value)

/** The entities of [entityType] whose [property] equals [value]. */
@Suppress("UNCHECKED_CAST")
fun <T : Any> lookupImpl(db: Db, property: KProperty1<*, *>, value: Any?, entityType: KClass<T>): List<T> =
  db.entitiesOf(entityType).filter { (property as KProperty1<Any, Any?>).get(it) == value }
