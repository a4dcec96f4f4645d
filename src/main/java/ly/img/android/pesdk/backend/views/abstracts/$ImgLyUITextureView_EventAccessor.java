/*
 * Routes a single editor event, RESUME, to an ImgLyUITextureView, with onEditorResume as its
 * handler. The view's init call runs the same handler when the holder reports RESUME. The
 * main-thread and worker-thread tables stay empty.
 */
package ly.img.android.pesdk.backend.views.abstracts;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;

/**
 * Caches the calls for particular events, keyed by event name, to speed up their look up.
 */
public class $ImgLyUITextureView_EventAccessor implements EventAccessorInterface {
    private static final HashMap<String, EventAccessorInterface.Call> synchronyCalls = new HashMap<String, EventAccessorInterface.Call>();
    private static final HashMap<String, EventAccessorInterface.Call> mainThreadCalls = new HashMap<>();
    private static final HashMap<String, EventAccessorInterface.Call> workerThreadCalls = new HashMap<>();
    /**
     * Set in the static block, so it is non-null once the class is loaded.
     */
    private static EventAccessorInterface.Call initCall;

    static {
        // The view posts the new frame itself, so the call runs on the dispatching thread.
        synchronyCalls.put("EditorShowState.RESUME", (eventHolder, targetRef, isRevert) -> {
            ((ImgLyUITextureView) targetRef).onEditorResume();
        });
        // Runs the resume handler at registration only when the holder reports RESUME, so a view
        // that attaches after a resume still catches up.
        initCall = (eventHolder, targetRef, isRevert) -> {
            if (eventHolder.hasInitCall("EditorShowState.RESUME")) {
                ((ImgLyUITextureView) targetRef).onEditorResume();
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
        return $ImgLyUITextureView_EventAccessor.mainThreadCalls;
    }

    @Override
    @NonNull
    public Map<String, EventAccessorInterface.Call> getSynchronyCalls() {
        // The static map itself is returned, shared by all instances.
        return $ImgLyUITextureView_EventAccessor.synchronyCalls;
    }

    @Override
    @NonNull
    public Map<String, EventAccessorInterface.Call> getWorkerThreadCalls() {
        return $ImgLyUITextureView_EventAccessor.workerThreadCalls;
    }
}
