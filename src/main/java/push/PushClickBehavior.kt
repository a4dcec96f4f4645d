package push

/**
 * What a click on a push notification does.
 */
enum class PushClickBehavior {
    /** Opens the app's activity without restarting one that is already running. */
    ACTIVITY_PREVENT_RESTART
}
