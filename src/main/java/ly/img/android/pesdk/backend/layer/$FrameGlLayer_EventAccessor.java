/*
 * Routes frame, transform and export events to a FrameGlLayer through two handlers,
 * onLayerDirty$pesdk_backend_frame_release and onSettingsChangeEvent. Every entry is in the
 * synchrony map, so the main-thread and worker-thread maps stay empty. The init call looks at the
 * given history and calls each handler at most once, whatever the number of matching events. The
 * maps and the init call are static and are shared by all instances.
 */
package ly.img.android.pesdk.backend.layer;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

public class $FrameGlLayer_EventAccessor implements EventAccessorInterface {
    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls;
    private static final HashMap<String, Call> workerThreadCalls;
    private static Call initCall;

    @Override
    @NonNull
    public Call getInitCall() {
        // Returns the shared static lambda; each getter here returns a shared object, not a copy.
        return initCall;
    }

    @Override
    @NonNull
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    @Override
    @NonNull
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    @Override
    @NonNull
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }

    static {
        //region SynchronyCalls
        synchronyCalls.put("EditorSaveState.EXPORT_DONE", (eventSet, object, type) -> {
             FrameGlLayer FrameGlLayer = (FrameGlLayer) object;
            // Finishing an export leads to the settings-change handler, the same one used for
            // frame config and scale.
            FrameGlLayer.onSettingsChangeEvent();
        });
        synchronyCalls.put("FrameSettings.FRAME_CONFIG", (eventSet, object, type) -> {
             FrameGlLayer FrameGlLayer = (FrameGlLayer) object;
            FrameGlLayer.onSettingsChangeEvent();
        });
        synchronyCalls.put("FrameSettings.FRAME_OPACITY", (eventSet, object, type) -> {
             FrameGlLayer FrameGlLayer = (FrameGlLayer) object;
            // An opacity change only marks the layer dirty and does not call
            // onSettingsChangeEvent.
            FrameGlLayer.onLayerDirty$pesdk_backend_frame_release();
        });
        synchronyCalls.put("FrameSettings.FRAME_SCALE", (eventSet, object, type) -> {
             FrameGlLayer FrameGlLayer = (FrameGlLayer) object;
            FrameGlLayer.onSettingsChangeEvent();
        });
        synchronyCalls.put("TransformSettings.ASPECT", (eventSet, object, type) -> {
             FrameGlLayer FrameGlLayer = (FrameGlLayer) object;
            FrameGlLayer.onLayerDirty$pesdk_backend_frame_release();
        });
        synchronyCalls.put("TransformSettings.CROP_RECT", (eventSet, object, type) -> {
             FrameGlLayer FrameGlLayer = (FrameGlLayer) object;
            // The crop rect calls both handlers in this order, dirty first, and the init call
            // keeps the same order.
            FrameGlLayer.onLayerDirty$pesdk_backend_frame_release();
            FrameGlLayer.onSettingsChangeEvent();
        });
        synchronyCalls.put("TransformSettings.CROP_RECT_TRANSLATE", (eventSet, object, type) -> {
             FrameGlLayer FrameGlLayer = (FrameGlLayer) object;
            FrameGlLayer.onLayerDirty$pesdk_backend_frame_release();
        });
        //endregion

        //region MainThreadCalls
        mainThreadCalls = new HashMap<String, Call>();
        //endregion

        //region WorkerThreadCalls
        workerThreadCalls = new HashMap<String, Call>();
        //endregion

        //region InitCalls
        initCall = ($history, object, type) -> {

             FrameGlLayer FrameGlLayer = (FrameGlLayer) object;
            // Any one of these four events leads to a single dirty call; for example, a history
            // holding both ASPECT and FRAME_OPACITY still calls it once.
            if ($history.hasInitCall("TransformSettings.ASPECT") || $history.hasInitCall
                    ("TransformSettings.CROP_RECT") || $history.hasInitCall
                    ("TransformSettings.CROP_RECT_TRANSLATE") || $history.hasInitCall
                    ("FrameSettings.FRAME_OPACITY")) {

                FrameGlLayer.onLayerDirty$pesdk_backend_frame_release();
            }

            // CROP_RECT appears in both conditions, so a history with only that event calls both
            // handlers, matching its synchrony entry.
            if ($history.hasInitCall("FrameSettings.FRAME_SCALE") || $history.hasInitCall
                    ("FrameSettings.FRAME_CONFIG") || $history.hasInitCall
                    ("TransformSettings.CROP_RECT") || $history.hasInitCall
                    ("EditorSaveState.EXPORT_DONE")) {

                FrameGlLayer.onSettingsChangeEvent();
            }
        };
        //endregion
    }
}
