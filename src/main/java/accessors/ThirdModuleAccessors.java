/*
 * Registers event accessors for the audio source player and the video composition operation in a
 * static map that is filled once, when the class initialises.
 */
package accessors;

import java.util.HashMap;

import ly.img.android.pesdk.backend.decoder.sound.$AudioSourcePlayer_EventAccessor;
import ly.img.android.pesdk.backend.decoder.sound.AudioSourcePlayer;
import ly.img.android.pesdk.backend.model.EventAccessorInterface;
import ly.img.android.pesdk.backend.operator.rox.$RoxVideoCompositionOperation_EventAccessor;
import ly.img.android.pesdk.backend.operator.rox.RoxVideoCompositionOperation;

/**
 * Event accessors of the editor's audio and video composition: the audio player and the video
 * composition operation.
 */
public final class ThirdModuleAccessors {
    /**
     * Two entries, keyed by exact class; a lookup with any other class, subclasses included,
     * returns null.
     */
    public static final HashMap<Class<?>, EventAccessorInterface> accessors = new HashMap<>();

    static {
        accessors.put(AudioSourcePlayer.class, new $AudioSourcePlayer_EventAccessor());
        accessors.put(RoxVideoCompositionOperation.class, new $RoxVideoCompositionOperation_EventAccessor());
    }

    private ThirdModuleAccessors() {
    }
}
