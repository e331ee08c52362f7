package priority

/** The priority a provider runs at. */
enum class PriorityLevel { DEFAULT, HIGHEST }
