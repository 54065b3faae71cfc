/*
 * Keeps reusable objects in a fixed-size array used as a stack: acquire pops the last stored item
 * or returns null when empty, while put and release push onto the end and, when full, do nothing
 * or return false.
 */
package pool

import pooled.PoolItem

// Mode 0: pool with a caller-given size; mode 1: fixed 256 slots without a duplicate check on put()
class ObjectPool {
    var size: Int = 0
    val mode: Int
    val pool: Array<Any?>

    constructor(maxPoolSize: Int) {
        mode = 0
        require(maxPoolSize > 0) { "The max pool size must be > 0" }
        pool = arrayOfNulls(maxPoolSize)
    }

    constructor() {
        mode = 1
        pool = arrayOfNulls(256)
    }

    fun acquire(): Any? {
        if (size <= 0) {
            return null
        }
        val lastIndex = size - 1
        val instance = pool[lastIndex]
        pool[lastIndex] = null
        size--
        return instance
    }

    fun put(item: PoolItem) {
        if (size < pool.size) {
            pool[size] = item
            size++
        }
    }

    /**
     * Scans the stored items first and throws if this exact instance is already pooled.
     */
    fun release(instance: Any): Boolean {
        for (i in 0 until size) {
            if (pool[i] === instance) {
                throw IllegalStateException("Already in the pool!")
            }
        }
        if (size < pool.size) {
            pool[size] = instance
            size++
            return true
        }
        return false
    }
}
