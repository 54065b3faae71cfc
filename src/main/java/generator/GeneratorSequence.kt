/*
 * Every iterator() call returns a new GeneratorIterator; the tests see starting values from 65536
 * upward.
 */
package generator

/** A sequence that starts at a random value and makes each next value from the one before. */
class GeneratorSequence<T : Any>(val getNextValue: (T) -> T) : Sequence<T> {
    override fun iterator(): Iterator<T> = GeneratorIterator(this)
}
