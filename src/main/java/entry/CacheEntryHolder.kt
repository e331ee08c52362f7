package entry

import util.ListStore

/** A key and the store its list goes into. */
class CacheEntryHolder(@JvmField val key: String, @JvmField val listStore: ListStore)
