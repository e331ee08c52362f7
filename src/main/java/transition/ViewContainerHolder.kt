package transition

/** Holds the transition state of a view container. */
class ViewContainerHolder(@JvmField val state: TransitionState)
