/*
 * Binds a ColorOptionToolPanel to one event: a pipette color change maps to a Call that casts the
 * target and runs setPipetteColor. The init call runs the same method on the main thread when the
 * event set flags that event. The static maps and init call are filled once at class load and
 * shared by every instance, and the synchrony and worker maps stay empty.
 */
package ly.img.android.pesdk.ui.panels;

import androidx.annotation.NonNull;

import java.util.HashMap;
import java.util.Map;

import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.model.EventSetInterface;
import ly.img.android.pesdk.utils.ThreadUtils;

public class $ColorOptionToolPanel_EventAccessor implements EventAccessorInterface
{
    private final static HashMap<String, Call> synchronyCalls = new HashMap<String, Call>();
    private final static HashMap<String, Call> mainThreadCalls = new HashMap<String, Call>();
    private final static HashMap<String, Call> workerThreadCalls = new HashMap<String, Call>();
    private static Call initCall;
    static
    {

        // No state model is fetched, because setPipetteColor takes no arguments, and fromTimeout
        // is ignored.
        mainThreadCalls.put("ColorPipetteState.COLOR", new Call()
        {
            @Override
            public void call(EventSetInterface eventSet, Object object, boolean fromTimeout)
            {
                ((ColorOptionToolPanel) object).setPipetteColor();
            }
        });


        initCall = new Call()
        {
            @Override
            public void call(final EventSetInterface caller, Object target, boolean fromTimeout)
            {
                final ColorOptionToolPanel object = (ColorOptionToolPanel) target;
                // The runnable is posted only when hasInitCall reports this exact key. Otherwise
                // the init call does nothing beyond the cast.
                if (caller.hasInitCall("ColorPipetteState.COLOR"))
                {
                    ThreadUtils.runOnMainThread(new ThreadUtils.MainThreadRunnable()
                    {
                        @Override
                        public void run()
                        {
                            object.setPipetteColor();
                        }
                    });
                }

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
