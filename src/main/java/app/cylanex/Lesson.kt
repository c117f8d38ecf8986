/*
 * Picks one of two fixed step sequences and tracks the current position in it.
 */
package app.cylanex

class Lesson(val importing: Boolean, start: Int = 0) {
    private val steps = if (importing) {
        arrayOf(GuideStep.PROFILE, GuideStep.ADD, GuideStep.IMPORT)
    } else {
        arrayOf(
            GuideStep.POWER, GuideStep.OPEN, GuideStep.PROXY,
            GuideStep.SEND, GuideStep.SENT, GuideStep.READ,
        )
    }

    /**
     * An out-of-range start is clamped. For example, a start of 10 in the three-step import lesson
     * becomes 2.
     */
    var index = start.coerceIn(0, steps.lastIndex)
        private set

    val size: Int get() = steps.size
    val current: GuideStep get() = steps[index]
    val last: Boolean get() = index == steps.lastIndex

    /**
     * Returns false and keeps the index when the move would go past either end.
     */
    fun move(forward: Boolean): Boolean {
        val next = index + if (forward) 1 else -1
        if (next !in steps.indices) return false
        index = next
        return true
    }
}
