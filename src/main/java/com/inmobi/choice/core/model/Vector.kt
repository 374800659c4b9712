package com.inmobi.choice.core.model

import java.util.TreeMap

/**
 * Ids with their bit: set ids are true, unset ids stay as false.
 */
internal class Vector {
    /**
     * TreeMap keeps ids in ascending order, both when iterating and in toString.
     */
    val map: MutableMap<Int, Boolean> = TreeMap()

    /**
     * False both for unset ids and for ids never seen.
     */
    fun contains(id: Int): Boolean = map[id] == true

    fun set(id: Int) {
        map[id] = true
    }

    fun unset(id: Int) {
        map[id] = false
    }

    /**
     * Copies only the other vector's true ids; its false ids leave this one unchanged.
     */
    fun set(vector: Vector) = vector.setIds().forEach { set(it) }

    fun unset(vector: Vector) = vector.setIds().forEach { unset(it) }

    /**
     * Overwriting an existing key is no structural change, so the TreeMap allows it during the
     * iteration.
     */
    fun unsetAllOwnedItems() = map.keys.forEach { unset(it) }

    /** Sets only the ids this vector already holds. */
    fun setOwnedItems(vector: Vector) = vector.setIds().filter { it in map }.forEach { set(it) }

    /**
     * A filtered copy, so set(this) or unset(this) doesn't iterate the map it changes.
     */
    private fun setIds() = map.filterValues { it }.keys

    override fun toString(): String = map.toString()
}
