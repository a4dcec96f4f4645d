/*
 * Routes named state events to EditorActivity methods through Call handlers stored in three static
 * maps keyed by event name. SAVE_CLICKED is the only entry in the synchronous map, eleven events
 * sit in the main-thread map, and the worker-thread map stays empty. The init call checks an event
 * set for events already recorded and replays seven of them. It posts the main-thread actions with
 * ThreadUtils.runOnMainThread and calls the save handler directly, the same split the maps use.
 * Every handler casts its model object to EditorActivity.
 */
package ly.img.android.pesdk.ui.activity;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.backend.model.state.LayerListSettings;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $EditorActivity_EventAccessor implements EventAccessorInterface {

    /**
     * Each name is a map key and also the argument to hasInitCall, so it must match the event name
     * the event set uses exactly.
     */
    private static final String $$StateEvent_ACCEPT_CLICKED = "UiStateMenu.ACCEPT_CLICKED";
    private static final String $$StateEvent_CANCEL_CLICKED = "UiStateMenu.CANCEL_CLICKED";
    private static final String $$StateEvent_CLOSE_CLICKED = "UiStateMenu.CLOSE_CLICKED";
    private static final String $$StateEvent_IMAGE_RECT = "EditorShowState.IMAGE_RECT";
    private static final String $$StateEvent_ENTER_GROUND = "UiStateMenu.ENTER_GROUND";
    private static final String $$StateEvent_LEAVE_TOOL = "UiStateMenu.LEAVE_TOOL";
    private static final String $$StateEvent_ORIENTATION_MODE_CHANGE = "UIConfigScreenOrientation.ORIENTATION_MODE_CHANGE";
    private static final String $$StateEvent_SAVE_CLICKED = "UiStateMenu.SAVE_CLICKED";
    private static final String $$StateEvent_EXPORT_START_IN_BACKGROUND = "EditorSaveState.EXPORT_START_IN_BACKGROUND";
    private static final String $$StateEvent_IS_READY = "LoadState.IS_READY";
    private static final String $$StateEvent_SOURCE_IS_BROKEN = "LoadState.SOURCE_IS_BROKEN";
    private static final String $$StateEvent_SOURCE_IS_UNSUPPORTED = "LoadState.SOURCE_IS_UNSUPPORTED";

    private static final HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private static final HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    /**
     * Nothing in this class adds to this map, so getWorkerThreadCalls returns an empty map.
     */
    private static final HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();
    /**
     * Assigned in the last static block, after all the maps are filled.
     */
    private static Call initCall;

    static {
        synchronyCalls.put($$StateEvent_SAVE_CLICKED, new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object modelClass, boolean lockWaiterNotified) {
                ((EditorActivity) modelClass).onSaveClicked();
            }
        });
    }

    static {
        mainThreadCalls.put($$StateEvent_EXPORT_START_IN_BACKGROUND, new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object modelClass, boolean lockWaiterNotified) {
                ((EditorActivity) modelClass).onExportRenderingStarts();
            }
        });
    }

    static {
        // IMAGE_RECT and LEAVE_TOOL both lead to openForceTool, and the init call joins them into
        // one check as well.
        mainThreadCalls.put($$StateEvent_IMAGE_RECT, new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object modelClass, boolean lockWaiterNotified) {
                ((EditorActivity) modelClass).openForceTool();
            }
        });
    }

    static {
        mainThreadCalls.put($$StateEvent_IS_READY, new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object modelClass, boolean lockWaiterNotified) {
                ((EditorActivity) modelClass).onSourceInfoReady();
            }
        });
    }

    static {
        // SOURCE_IS_BROKEN and SOURCE_IS_UNSUPPORTED share this target, so either load failure
        // shows the same dialog.
        mainThreadCalls.put($$StateEvent_SOURCE_IS_BROKEN, new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object modelClass, boolean lockWaiterNotified) {
                ((EditorActivity) modelClass).showLoadingErrorDialogIfNecessary();
            }
        });
    }

    static {
        mainThreadCalls.put($$StateEvent_SOURCE_IS_UNSUPPORTED, new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object modelClass, boolean lockWaiterNotified) {
                ((EditorActivity) modelClass).showLoadingErrorDialogIfNecessary();
            }
        });
    }

    static {
        mainThreadCalls.put($$StateEvent_ORIENTATION_MODE_CHANGE, new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object modelClass, boolean lockWaiterNotified) {
                ((EditorActivity) modelClass).setScreenOrientation();
            }
        });
    }

    static {
        mainThreadCalls.put($$StateEvent_ACCEPT_CLICKED, new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object modelClass, boolean lockWaiterNotified) {
                ((EditorActivity) modelClass).onAcceptClicked();
            }
        });
    }

    static {
        mainThreadCalls.put($$StateEvent_CANCEL_CLICKED, new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object modelClass, boolean lockWaiterNotified) {
                ((EditorActivity) modelClass).onCancelClicked();
            }
        });
    }

    static {
        mainThreadCalls.put($$StateEvent_CLOSE_CLICKED, new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object modelClass, boolean lockWaiterNotified) {
                ((EditorActivity) modelClass).onCloseClicked();
            }
        });
    }

    static {
        // The handler fetches the current LayerListSettings from the event set and passes it to
        // the activity, instead of the activity looking it up itself.
        mainThreadCalls.put($$StateEvent_ENTER_GROUND, new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object modelClass, boolean lockWaiterNotified) {
                ((EditorActivity) modelClass).onEnterMainMenu(eventSet.getStateModel(LayerListSettings.class));
            }
        });
    }

    static {
        mainThreadCalls.put($$StateEvent_LEAVE_TOOL, new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object modelClass, boolean lockWaiterNotified) {
                ((EditorActivity) modelClass).openForceTool();
            }
        });
    }

    static {
        initCall = new Call() {
            @Override
            public void call(EventSetInterface eventSet, Object modelClass, boolean lockWaiterNotified) {

                final EditorActivity editorActivity = (EditorActivity) modelClass;
                // The two failure events are joined with OR, so only one runnable is posted even
                // when both were recorded. For example, broken and unsupported both true still
                // gives one showLoadingErrorDialogIfNecessary call from this block.
                if (eventSet.hasInitCall($$StateEvent_SOURCE_IS_BROKEN)
                        || eventSet.hasInitCall($$StateEvent_SOURCE_IS_UNSUPPORTED)) {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            editorActivity.showLoadingErrorDialogIfNecessary();
                        }
                    });
                }
                // The checks come in a fixed order: error dialog, ready, force tool, export start,
                // and then save.
                if (eventSet.hasInitCall($$StateEvent_IS_READY)) {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            editorActivity.onSourceInfoReady();
                        }
                    });
                }
                // The same OR join as above: a recorded IMAGE_RECT plus LEAVE_TOOL posts
                // openForceTool once, not twice.
                if (eventSet.hasInitCall($$StateEvent_IMAGE_RECT)
                        || eventSet.hasInitCall($$StateEvent_LEAVE_TOOL)) {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            editorActivity.openForceTool();
                        }
                    });
                }
                if (eventSet.hasInitCall($$StateEvent_EXPORT_START_IN_BACKGROUND)) {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable() {
                        @Override
                        public void run() {
                            editorActivity.onExportRenderingStarts();
                        }
                    });
                }
                // Not posted, because SAVE_CLICKED is registered as a synchronous call and so runs
                // on whatever thread runs the init call.
                if (eventSet.hasInitCall($$StateEvent_SAVE_CLICKED)) {
                    editorActivity.onSaveClicked();
                }
            }
        };
    }

    /**
     * The getters return the shared static maps themselves, so any change a caller makes affects
     * every instance of this accessor.
     */
    @NonNull
    @Override
    public Map<String, Call> getSynchronyCalls() {
        return synchronyCalls;
    }

    @NonNull
    @Override
    public Map<String, Call> getMainThreadCalls() {
        return mainThreadCalls;
    }

    @NonNull
    @Override
    public Map<String, Call> getWorkerThreadCalls() {
        return workerThreadCalls;
    }

    @NonNull
    @Override
    public Call getInitCall() {
        return initCall;
    }

}
