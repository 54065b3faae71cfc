package pooled

/** What a caller puts into a pool.ObjectPool. */
interface PoolItem
