package ly.img.android.pesdk.backend.model.state.manager;

/**
 * Receives the events of one state object.
 */
public interface EventListenerInterface {
    /**
     * Called with the name of each event that the state dispatches.
     */
    void onStateChangeEvent(String event);
}
