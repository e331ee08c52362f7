package registry

/** The key of a registry entry. */
class KeyHolder
