package settings

/**
 * Marks a set of settings that the SDK takes.
 */
interface Settings
