package app.config

import settings.Settings
import push.PushClickBehavior
import handler.Handler

/**
 * Configuration: whether the plugin is enabled, an optional handler,
 * the retained flag and the push click behavior.
 */
@Suppress("unused")
class Config private constructor(
    val enabled: Boolean,
    val handler: Handler?,
    val retained: Boolean,
    val pushClickBehavior: PushClickBehavior
) : Settings {

    /**
     * Creates a [Config] with the [Builder] defaults
     *
     */
    companion object {
        /**
         * Equivalent to an untouched Builder: enabled, retained, no handler.
         */
        fun createDefault() : Config {
            return Builder().build()
        }
    }

    /**
     * Builds a [Config] object
     *
     */
    class Builder {
        private var handler: Handler? = null
        private var enabled: Boolean = true
        private var retained: Boolean = true
        /**
         * Default click behavior when setPushClickBehavior is not called.
         */
        private var pushClickBehavior: PushClickBehavior = PushClickBehavior.ACTIVITY_PREVENT_RESTART

        /**
         * Builder has no setters for handler or retained, so built configs always have a null
         * handler and retained set to true.
         */
        fun build(): Config {
            return Config(
                enabled = enabled,
                handler = handler,
                pushClickBehavior = pushClickBehavior,
                retained = retained
            )
        }

        fun setEnabled(value: Boolean) : Builder {
            enabled = value
            return this
        }

        fun setPushClickBehavior(value: PushClickBehavior) : Builder {
            pushClickBehavior = value
            return this
        }
    }
}
