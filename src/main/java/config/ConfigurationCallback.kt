package config

import transition.ViewTransitionHost

/** Ties a configuration source to the host that listens to it. */
class ConfigurationCallback(@JvmField val source: ConfigurationSource, @JvmField val host: ViewTransitionHost)
