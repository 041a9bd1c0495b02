/*
 * Collects instance factories for one session, with identity tied to a random UUID. Equality and
 * hashCode use only that id, so two registries with identical contents are never equal, and
 * changing the collections never changes the hash.
 */
package session.registry

import instance.InstanceFactory
import keys.MappingKeys
import java.util.UUID

class SessionRegistry {
    val uuid: String = UUID.randomUUID().toString()

    val instanceSet = HashSet<Any>()

    val entriesByKey = HashMap<String, InstanceFactory<*>>()

    val qualifierSet = HashSet<Any>()

    val includedList = ArrayList<Any>()

    // Indexes the factory under the key built from its definition's type and scope.
    fun register(entry: InstanceFactory<*>) {
        val definition = entry.definition
        // The qualifier is always null, so a later factory with the same type and scope replaces
        // the earlier one.
        val mappingKey = MappingKeys.mappingKey(definition.type, null, definition.scope)
        entriesByKey[mappingKey] = entry
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        if (other !is SessionRegistry) return false
        if (uuid != other.uuid) return false
        return true
    }

    override fun hashCode(): Int {
        return uuid.hashCode()
    }
}
