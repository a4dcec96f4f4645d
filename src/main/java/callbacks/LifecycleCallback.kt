package callbacks

import android.app.Activity
import android.os.Bundle
import androidx.lifecycle.Lifecycle

/**
 * Hears the activity lifecycle events it lists; Lifecycle.Event.ON_ANY stands for all of them.
 */
interface LifecycleCallback {
    fun events(): List<Lifecycle.Event>

    /**
     * savedInstanceState is nullable, so implementations must handle null.
     */
    fun onEvent(event: Lifecycle.Event, activity: Activity, savedInstanceState: Bundle?)
}
