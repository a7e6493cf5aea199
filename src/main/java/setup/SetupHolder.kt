/*
 * Wraps a setup object of any type, fixed once it is constructed.
 */
package setup

class SetupHolder(val setup: Any)
