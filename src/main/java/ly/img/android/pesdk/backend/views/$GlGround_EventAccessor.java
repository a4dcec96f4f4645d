/*
 * Routes editor state events to a GlGround view through three static tables keyed by "Model.EVENT"
 * names: the synchrony table, the main-thread table and an empty worker-thread table. The tables
 * fill once when the class loads, and every instance shares them. The init call replays the
 * handlers for each event the holder reports through hasInitCall. It runs all state updates first,
 * then forces at most one preview render, however many of the five render-causing events are
 * present.
 */
package ly.img.android.pesdk.backend.views;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.state.EditorShowState;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.backend.model.state.LoadState;
import ly.img.android.pesdk.utils.ThreadUtils;

/**
 * Caches the calls for particular events, keyed by event name, to speed up their look up.
 */
public class $GlGround_EventAccessor implements EventAccessorInterface {
    private static final HashMap<String, EventAccessorInterface.Call> synchronyCalls = new HashMap<String, EventAccessorInterface.Call>();
    private static final HashMap<String, EventAccessorInterface.Call> mainThreadCalls = new HashMap<>();
    /**
     * No event is handled on a worker thread, so this table stays empty.
     */
    private static final HashMap<String, EventAccessorInterface.Call> workerThreadCalls = new HashMap<>();
    /**
     * Assigned in the static block, so getInitCall never returns null once the class is loaded.
     */
    private static EventAccessorInterface.Call initCall;

    static {
        // The transformation state is applied before the forced render, so that render already
        // uses it.
        synchronyCalls.put("EditorShowState.TRANSFORMATION", (eventHolder, targetRef, isRevert) -> {
            GlGround target = (GlGround) targetRef;
            target.onTransformationChanges(eventHolder.getStateModel(EditorShowState.class));
            target.previewForceRendering();
        });
        synchronyCalls.put("EditorShowState.PREVIEW_DIRTY", (eventHolder, targetRef, isRevert) -> {
            ((GlGround) targetRef).previewForceRendering();
        });
        // Layers are attached before rendering, so the new layer list is part of the rendered
        // preview.
        synchronyCalls.put("LayerListSettings.LAYER_LIST", (eventHolder, targetRef, isRevert) -> {
            GlGround target = (GlGround) targetRef;
            target.onAttachLayer();
            target.previewForceRendering();
        });
        synchronyCalls.put("LayerListSettings.PREVIEW_DIRTY", (eventHolder, targetRef, isRevert) -> {
            ((GlGround) targetRef).previewForceRendering();
        });
        synchronyCalls.put("TransformSettings.CROP_RECT_TRANSLATE", (eventHolder, targetRef, isRevert) -> {
            ((GlGround) targetRef).previewForceRendering();
        });
        // The background colour is stored without forcing a render here.
        synchronyCalls.put("LayerListSettings.BACKGROUND_COLOR", (eventHolder, targetRef, isRevert) -> {
            ((GlGround) targetRef).onSetBackgroundColor(eventHolder.getStateModel(LayerListSettings.class));
        });
        synchronyCalls.put("LoadState.SOURCE_INFO", (eventHolder, targetRef, isRevert) -> {
            ((GlGround) targetRef).onSourceLoaded(eventHolder.getStateModel(LoadState.class));
        });
        synchronyCalls.put("EditorShowState.STAGE_OVERLAP", (eventHolder, targetRef, isRevert) -> {
            ((GlGround) targetRef).updateStageOverlap();
        });
        // Pause and resume ignore reverts and are not replayed at registration.
        mainThreadCalls.put("EditorShowState.PAUSE", (eventHolder, targetRef, isRevert) -> {
            if (!isRevert) {
                ((GlGround) targetRef).onPauseEvent2();
            }
        });
        mainThreadCalls.put("EditorShowState.RESUME", (eventHolder, targetRef, isRevert) -> {
            if (!isRevert) {
                ((GlGround) targetRef).onResumeEvent2();
            }
        });
        // This table holds the calls that touch the view on the main thread.
        mainThreadCalls.put("EditorShowState.UI_OVERLAY_INVALID", (eventHolder, targetRef, isRevert) -> {
            ((GlGround) targetRef).invalidate();
        });
        mainThreadCalls.put("EditorShowState.PREVIEW_IS_READY", (eventHolder, targetRef, isRevert) -> {
            ((GlGround) targetRef).onPreviewRendered();
        });
        // Replays state for a newly registered view. Taking TRANSFORMATION and LAYER_LIST as
        // present, it calls onTransformationChanges, then onAttachLayer, then
        // previewForceRendering just once.
        initCall = (eventHolder, targetRef, isRevert) -> {
            final GlGround target = (GlGround) targetRef;
            if (eventHolder.hasInitCall("EditorShowState.TRANSFORMATION")) {
                target.onTransformationChanges(eventHolder.getStateModel(EditorShowState.class));
            }
            if (eventHolder.hasInitCall("LayerListSettings.LAYER_LIST")) {
                target.onAttachLayer();
            }
            if (eventHolder.hasInitCall("LayerListSettings.BACKGROUND_COLOR")) {
                target.onSetBackgroundColor(eventHolder.getStateModel(LayerListSettings.class));
            }
            if (eventHolder.hasInitCall("LoadState.SOURCE_INFO")) {
                target.onSourceLoaded(eventHolder.getStateModel(LoadState.class));
            }
            if (eventHolder.hasInitCall("EditorShowState.STAGE_OVERLAP")) {
                target.updateStageOverlap();
            }
            // These five events are exactly those whose handlers force a render, so they are
            // merged into one render call.
            if (eventHolder.hasInitCall("EditorShowState.TRANSFORMATION") || eventHolder.hasInitCall("EditorShowState.PREVIEW_DIRTY")
                    || eventHolder.hasInitCall("LayerListSettings.LAYER_LIST") || eventHolder.hasInitCall("LayerListSettings.PREVIEW_DIRTY")
                    || eventHolder.hasInitCall("TransformSettings.CROP_RECT_TRANSLATE")) {
                target.previewForceRendering();
            }
            // Both main-thread events are replayed as one invalidate posted through
            // ThreadUtils.runOnMainThread; PREVIEW_IS_READY is replayed as invalidate rather than
            // onPreviewRendered.
            if (eventHolder.hasInitCall("EditorShowState.UI_OVERLAY_INVALID") || eventHolder.hasInitCall("EditorShowState.PREVIEW_IS_READY")) {
                ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                    @Override
                    public void run() {
                        target.invalidate();
                    }
                });
            }
        };
    }

    @Override
    @NonNull
    public EventAccessorInterface.Call getInitCall() {
        return initCall;
    }

    @Override
    @NonNull
    public Map<String, EventAccessorInterface.Call> getMainThreadCalls() {
        // The shared static map itself is returned, not a copy.
        return $GlGround_EventAccessor.mainThreadCalls;
    }

    @Override
    @NonNull
    public Map<String, EventAccessorInterface.Call> getSynchronyCalls() {
        return $GlGround_EventAccessor.synchronyCalls;
    }

    @Override
    @NonNull
    public Map<String, EventAccessorInterface.Call> getWorkerThreadCalls() {
        return $GlGround_EventAccessor.workerThreadCalls;
    }
}
