/*
 * A mutable reference to a config value, which may be null.
 */
package v4

class ConfigRef(var value: Any?)
