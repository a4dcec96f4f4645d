package com.amazonaws.ivs.broadcast;

import android.content.Context;

import androidx.annotation.NonNull;

/**
 * Registration hooks for stage objects; both are currently no-ops.
 */
class StageAudioManagerRegistrationBridge {
    /**
     * Both are empty, so calling them has no effect.
     */
    public static void registerStageObject(@NonNull Context context, @NonNull Object stage) {}

    public static void deregisterStageObject(@NonNull Context context, @NonNull Object stage) {}
}
