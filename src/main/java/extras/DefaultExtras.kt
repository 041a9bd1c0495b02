package extras

import common.Extras

/**
 * Entries are copied once, so later changes to initialExtras are not reflected here.
 */
class DefaultExtras(
    initialExtras: Extras = ExtrasDefaults.EMPTY
) : Extras(5) {
    init {
        // Start from a copy of the given extras
        (map as LinkedHashMap<Any?, Any?>).putAll(initialExtras.map as LinkedHashMap<Any?, Any?>)
    }
}
