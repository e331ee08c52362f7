package config

/** A source of configuration changes. */
class ConfigurationSource
