/*
 * Binds an AudioGalleryToolPanel to three editor lifecycle events. The pause, resume and shutdown
 * keys each map to a Call that casts the target and runs onAppPause, onAppResume or onAppStop.
 * Every entry goes into the synchrony map, and the main-thread and worker-thread maps stay empty.
 * The maps and the init call are static and shared by every instance.
 */
package ly.img.android.pesdk.ui.panels;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;

public class $AudioGalleryToolPanel_EventAccessor implements EventAccessorInterface
{
    private final static HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private final static HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    private final static HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();
    private static Call initCall;
    static
    {

        // No state model is fetched here: the three handlers take no arguments and ignore
        // fromTimeout.
        synchronyCalls.put("EditorShowState.PAUSE", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                ((AudioGalleryToolPanel) object).onAppPause();
            }
        });
        synchronyCalls.put("EditorShowState.RESUME", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                ((AudioGalleryToolPanel) object).onAppResume();
            }
        });
        synchronyCalls.put("EditorShowState.SHUTDOWN", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                ((AudioGalleryToolPanel) object).onAppStop();
            }
        });


        // Only casts the target, so a target of another type throws ClassCastException. None of
        // the three lifecycle handlers is run from the init call.
        initCall = new Call()
        {
            @Override
            public void call(final EventSetInterface caller, Object target, boolean fromTimeout)
            {
                final AudioGalleryToolPanel object = (AudioGalleryToolPanel) target;
            }
        };
    }

    @NonNull
    @Override
    public Call getInitCall()
    {
        return initCall;
    }

    @NonNull
    @Override
    public Map<String, Call> getMainThreadCalls()
    {
        return mainThreadCalls;
    }

    @NonNull
    @Override
    public Map<String, Call> getSynchronyCalls()
    {
        return synchronyCalls;
    }

    @NonNull
    @Override
    public Map<String, Call> getWorkerThreadCalls()
    {
        return workerThreadCalls;
    }
}
