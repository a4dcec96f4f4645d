/*
 * Connects WatermarkSettings change events to invalidation methods on a RoxWatermarkOperation.
 * Every handler sits in the synchrony map; the main-thread and worker-thread maps stay empty.
 */
package ly.img.android.pesdk.backend.operator.rox;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

public class $RoxWatermarkOperation_EventAccessor implements EventAccessorInterface {

    private static final HashMap<String, Call> synchronyCalls = new HashMap<>();
    private static final HashMap<String, Call> mainThreadCalls;
    private static final HashMap<String, Call> workerThreadCalls;
    private static Call initCall;

    static {
        // ALIGNMENT and INSET both lead to invalidatePosition, since either one moves the
        // watermark without changing its image or size.
        synchronyCalls.put("WatermarkSettings.ALIGNMENT", (Call) (esi, o, doPostRun) -> ((RoxWatermarkOperation)o).invalidatePosition());
        synchronyCalls.put("WatermarkSettings.IMAGE", (Call) (esi, o, doPostRun) -> ((RoxWatermarkOperation)o).invalidateImageSource());
        synchronyCalls.put("WatermarkSettings.INSET", (Call) (esi, o, doPostRun) -> ((RoxWatermarkOperation)o).invalidatePosition());
        synchronyCalls.put("WatermarkSettings.SIZE", (Call) (esi, o, doPostRun) -> ((RoxWatermarkOperation)o).invalidateImageSize());

        // Empty maps rather than null keep the @NonNull getters valid.
        mainThreadCalls = new HashMap<>();

        workerThreadCalls = new HashMap<>();

        // The init call only casts the object and does no work, so a wrong object type throws
        // ClassCastException here.
        initCall = (esi, o, doPostRun) -> {
            RoxWatermarkOperation obj = (RoxWatermarkOperation) o;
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
