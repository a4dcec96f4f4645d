package com.amazonaws.ivs.broadcast;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.internal.DoNotInstrument;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Stand-in for the native video-settings test (see {@link StandInCore}). No bandwidth is measured:
 * the test reports CONNECTING, TESTING, then SUCCESS with the video settings of a fixed ladder whose
 * maximum bitrate fits the bandwidth it was given, in the session's orientation; a bad URL or key
 * ends it with ERROR. Results arrive on the main thread until the test is cancelled.
 */
@Implements(BroadcastSessionTest.class)
@DoNotInstrument
public class ShadowBroadcastSessionTest {
    /** Width, height (landscape) and maximum bitrate of each rung. */
    private static final int[][] LADDER = {
            {1920, 1080, 6000000},
            {1280, 720, 3500000},
            {852, 480, 1500000},
            {640, 360, 800000},
    };
    private static final Set<Long> cancelled = Collections.synchronizedSet(new HashSet<>());

    static BroadcastSessionTest start(StandInCore.CoreSession session, String rtmpUrl, String streamKey, double bandwidthMbits) {
        long handle = StandInCore.newHandle();
        BroadcastSessionTest test = new BroadcastSessionTest(handle);
        BroadcastConfiguration.Video[] none = new BroadcastConfiguration.Video[0];
        deliver(test, handle, 0f, BroadcastSessionTest.Status.CONNECTING, none, null);
        if (!ShadowBroadcastSession.isIngestUrl(rtmpUrl) || streamKey == null || streamKey.isEmpty()) {
            deliver(test, handle, 1f, BroadcastSessionTest.Status.ERROR, none, new BroadcastException("BroadcastSessionTest",
                    ErrorType.ERROR_INVALID_PARAMETER.getErrorCode(), 0, "Invalid ingest URL or stream key", false));
            return test;
        }
        deliver(test, handle, 0.5f, BroadcastSessionTest.Status.TESTING, none, null);
        deliver(test, handle, 1f, BroadcastSessionTest.Status.SUCCESS, recommend(session.configuration, bandwidthMbits), null);
        return test;
    }

    private static BroadcastConfiguration.Video[] recommend(BroadcastConfiguration configuration, double bandwidthMbits) {
        BroadcastConfiguration.Vec2 size = configuration.video.getSize();
        boolean portrait = size.y > size.x;
        List<BroadcastConfiguration.Video> videos = new ArrayList<>();
        for (int[] rung : LADDER) {
            if (rung[2] <= bandwidthMbits * 1000000) {
                BroadcastConfiguration.Video video = new BroadcastConfiguration.Video();
                video.setSize(portrait ? rung[1] : rung[0], portrait ? rung[0] : rung[1]);
                video.setMaxBitrate(rung[2]);
                video.setInitialBitrate(rung[2] * 2 / 3);
                video.setTargetFramerate(configuration.video.getTargetFramerate());
                videos.add(video);
            }
        }
        return videos.toArray(new BroadcastConfiguration.Video[0]);
    }

    private static void deliver(BroadcastSessionTest test, long handle, float progress, BroadcastSessionTest.Status status,
                                BroadcastConfiguration.Video[] videos, BroadcastException exception) {
        StandInCore.post(() -> {
            if (!cancelled.contains(handle)) {
                test.onNewResult(new BroadcastSessionTest.Result(progress, status, videos, exception));
            }
        }, 0);
    }

    @Implementation
    protected void cancelImpl(long handle) {
        cancelled.add(handle);
    }
}
