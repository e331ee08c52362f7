package config

/** Whether the shared client is enabled. */
class BootstrapConfig(@JvmField val enabled: Boolean)
