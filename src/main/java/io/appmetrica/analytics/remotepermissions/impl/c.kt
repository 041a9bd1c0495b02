/*
 * Converts between a model holding a set of permission strings and an object holding them as an
 * array of byte arrays; a null array yields an empty set and duplicate entries collapse.
 */
package io.appmetrica.analytics.remotepermissions.impl

import io.appmetrica.analytics.coreapi.internal.data.ProtobufConverter

internal class c : ProtobufConverter<a_2, f> {

    fun a(model: a_2): f {
        return f().also {
            it.a = model.a.map { permission -> permission.toByteArray() }.toTypedArray()
        }
    }

    override fun fromModel(value: a_2): f = a(value)

    override fun toModel(value: f): a_2 = a(value)

    fun a(proto: f): a_2 {
        return a_2(
            proto.a?.map { permission -> String(permission) }?.toSet() ?: emptySet()
        )
    }
}
