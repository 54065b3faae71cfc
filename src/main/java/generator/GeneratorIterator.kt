package generator

import kotlin.random.Random

class GeneratorIterator<T : Any>(private val sequence: GeneratorSequence<T>) : Iterator<T> {
    private var nextValue: T? = null
    private var nextState = -2 // -2 for "state not computed yet"
    // -1 for "state computed, iterator curretly outside collection"
    // 0 for "state computed, iterator finished"
    // 1 for "state computed, iterator on the item inside collection"

    override fun next(): T {
        if (nextState < 0) {
            computeNext()
        }
        if (nextState == 0) throw NoSuchElementException()
        val result = nextValue as T
        // Setting -1 makes the next hasNext() or next() compute a fresh value, so an item is never
        // handed out twice.
        nextState = -1
        return result
    }

    override fun hasNext(): Boolean {
        if (nextState < 0) {
            computeNext()
        }
        return nextState == 1
    }

    /**
     * The first value is random in 65536..2147483647: nextInt gives 0..2147418111, plus 65536.
     * Each later value comes from the previous one.
     */
    private fun computeNext() {
        if (nextState == -2)
        {
            @Suppress("UNCHECKED_CAST")
            nextValue = (Random.nextInt(2147418112) + 65536) as T
        }
        else
        {
            nextValue = sequence.getNextValue(nextValue!!)
        }
        nextState = 1
    }
}
