package binding

import config.BootstrapConfig

/** A binding and the configuration it applies. */
class BindingRecord(@JvmField val config: BootstrapConfig)
