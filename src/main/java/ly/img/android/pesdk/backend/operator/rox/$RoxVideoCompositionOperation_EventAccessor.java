/*
 * Routes named editor events to handlers on a RoxVideoCompositionOperation, sorted into three maps
 * by the thread they should run on (synchronous, main, worker), plus one init call. All the maps
 * are static and filled once when the class loads; the getters hand out those same shared maps.
 * Playback, seek and export events all funnel into onAudioStateShouldChange. Export completion
 * also goes through the worker map, which defers onVideoExportDone through the event set's
 * timeout.
 */
package ly.img.android.pesdk.backend.operator.rox;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

public class $RoxVideoCompositionOperation_EventAccessor implements EventAccessorInterface {

    /**
     * Kept as a static callback so the worker-thread EXPORT_DONE entry can pass it to setTimeOut;
     * it casts the object it gets back to RoxVideoCompositionOperation.
     */
    private final static EventSetInterface.TimeOutCallback onVideoExportDone = (esi, object) -> ((RoxVideoCompositionOperation)object).onVideoExportDone();

    private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
    private static final HashMap<String, Call> mainThreadCalls;
    private static final HashMap<String, Call> workerThreadCalls;
    private static Call initCall;

    static {
        synchronyCalls.put("EditorSaveState.EXPORT_DONE", (Call) (esi, o, doPostRun) -> ((RoxVideoCompositionOperation)o).onAudioStateShouldChange());
        // Audio state is updated before onVideoExportStarts runs.
        synchronyCalls.put("EditorSaveState.EXPORT_START", (Call) (esi, o, doPostRun) -> {
            ((RoxVideoCompositionOperation)o).onAudioStateShouldChange();
            ((RoxVideoCompositionOperation)o).onVideoExportStarts();
        });
        synchronyCalls.put("LoadSettings.SOURCE", (Call) (esi, o, doPostRun) -> ((RoxVideoCompositionOperation)o).sourceChanged());
        synchronyCalls.put("VideoState.REQUEST_NEXT_FRAME", (Call) (esi, o, doPostRun) -> ((RoxVideoCompositionOperation)o).onVideoExportRequestNextFrame());
        synchronyCalls.put("VideoState.SEEK_START", (Call) (esi, o, doPostRun) -> ((RoxVideoCompositionOperation)o).onAudioStateShouldChange());
        synchronyCalls.put("VideoState.SEEK_STOP", (Call) (esi, o, doPostRun) -> ((RoxVideoCompositionOperation)o).onAudioStateShouldChange());
        synchronyCalls.put("VideoState.VIDEO_START", (Call) (esi, o, doPostRun) -> ((RoxVideoCompositionOperation)o).onAudioStateShouldChange());
        synchronyCalls.put("VideoState.VIDEO_STOP", (Call) (esi, o, doPostRun) -> ((RoxVideoCompositionOperation)o).onAudioStateShouldChange());

        // Left empty rather than null so getMainThreadCalls can keep its @NonNull promise.
        mainThreadCalls = new HashMap<>();

        workerThreadCalls = new HashMap<>();
        // EXPORT_DONE is also in the synchrony map: that entry refreshes audio state, while this
        // one passes 1000 and the callback to setTimeOut.
        workerThreadCalls.put("EditorSaveState.EXPORT_DONE", (Call) (esi, o, doPostRun) -> esi.setTimeOut(1000, (RoxVideoCompositionOperation) o, onVideoExportDone));
        workerThreadCalls.put("EditorShowState.RESUME", (Call) (esi, o, doPostRun) -> ((RoxVideoCompositionOperation)o).onResumeEditor());
        workerThreadCalls.put("VideoCompositionSettings.VIDEO_LIST_CHANGED", (Call) (esi, o, doPostRun) -> ((RoxVideoCompositionOperation)o).onVideoReorder());

        initCall = (esi, o, doPostRun) -> {
            RoxVideoCompositionOperation obj = (RoxVideoCompositionOperation) o;
            // sourceChanged runs at init only when the event set reports an init call for
            // LoadSettings.SOURCE.
            if (esi.hasInitCall("LoadSettings.SOURCE")) obj.sourceChanged();
        };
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
