package service

import priority.PriorityLevel

/** Names a provider and the priority it runs at. */
data class ProviderHandle(@JvmField val name: String, @JvmField val priority: PriorityLevel = PriorityLevel.DEFAULT) {
    /**
     * Returns a new handle; the original keeps its priority.
     */
    fun forPriority(level: PriorityLevel) = copy(priority = level)
}
