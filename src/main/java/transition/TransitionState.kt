package transition

/** The state of a view transition. */
class TransitionState
