package ly.img.android.pesdk.backend.decoder.sound;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

/**
 * Maps event names to calls on an AudioSourcePlayer. Every handler only sets a flag or stops the
 * player, so all of them run on the posting thread; none has an init call.
 */
public class $AudioSourcePlayer_EventAccessor implements EventAccessorInterface {

    private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
    /**
     * This stays empty, because no handler of this player is posted to the main thread.
     */
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<>();
    /**
     * This stays empty, because no handler of this player is posted to a worker thread.
     */
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<>();
    /**
     * This does nothing. Every player gets this same instance, since none needs setup when
     * registered.
     */
    private static final Call initCall = (esi, o, doPostRun) -> { };

    static {
        // Each handler casts its target. An object other than an AudioSourcePlayer throws
        // ClassCastException here.
        synchronyCalls.put("TrimSettings.MUTE_STATE", (Call) (esi, o, doPostRun) -> ((AudioSourcePlayer) o).onMuteChange());
        synchronyCalls.put("EditorShowState.PAUSE", (Call) (esi, o, doPostRun) -> ((AudioSourcePlayer) o).onAppPause());
        synchronyCalls.put("EditorShowState.RESUME", (Call) (esi, o, doPostRun) -> ((AudioSourcePlayer) o).onAppResume());
        synchronyCalls.put("EditorShowState.SHUTDOWN", (Call) (esi, o, doPostRun) -> ((AudioSourcePlayer) o).onAppStop());
    }

    @Override @NonNull
    public Call getInitCall() {
        return initCall;
    }

    @NonNull @Override
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    @NonNull @Override
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    @NonNull @Override
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }
}
