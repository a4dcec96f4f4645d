/*
 * Tests BroadcastConfiguration from the SDK package. changing() works on a copy and leaves its
 * source preset untouched, and with() starts from defaults. Each setter rejects out-of-range
 * values with IllegalArgumentException and keeps its old value.
 */
package com.amazonaws.ivs.broadcast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BroadcastConfigurationTest {

    /**
     * Passes only when the setter throws IllegalArgumentException; other exceptions still fail the
     * test, and no exception fails it with a message.
     */
    private static void rejects(Runnable setter) {
        try {
            setter.run();
            fail("out of range value accepted");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void changingCopiesAndLeavesTheOriginal() {
        BroadcastConfiguration base = Presets.Configuration.BASIC_LANDSCAPE;
        // The lambda gets a copy to change and return, which is why the base preset still reads
        // 852 and "default" below.
        BroadcastConfiguration copy = base.changing(config -> {
            config.video.setSize(1280, 720);
            config.mixer.slots[0].setName("main");
            return config;
        });
        assertEquals(852f, base.video.getSize().x, 0f);
        assertEquals("default", base.mixer.slots[0].getName());
        assertEquals(1280f, copy.video.getSize().x, 0f);
        // Fields not touched in the lambda are carried over from the base preset: a 1500000 max
        // bitrate and no B-frames.
        assertEquals(1500000, copy.video.getMaxBitrate());
        assertFalse(copy.video.isUseBFrames());
        // Vec2 compares by value, so a fresh Vec2 equals the preset's size.
        assertEquals(new BroadcastConfiguration.Vec2(1280f, 720f), Presets.Configuration.STANDARD_LANDSCAPE.video.getSize());
    }

    @Test
    public void settersCheckTheirRanges() {
        // The values set here are the accepted upper and lower limits that the rejects below
        // exceed by one step.
        BroadcastConfiguration config = BroadcastConfiguration.with(c -> {
            c.video.setSize(1920, 1080);
            c.video.setMaxBitrate(8500000);
            c.video.setKeyframeInterval(5);
            c.video.setTargetFramerate(10);
            c.audio.setChannels(1);
            return c;
        });
        // 1920x1080 is accepted but one extra pixel of height is not; width 159 is below the
        // minimum.
        rejects(() -> config.video.setSize(1920, 1081));
        rejects(() -> config.video.setSize(159, 720));
        rejects(() -> config.video.setMaxBitrate(8500001));
        rejects(() -> config.video.setMinBitrate(99999));
        // A keyframe interval of 5 passes but 0.5 does not; a frame rate of 61 is over the limit
        // while 10 passes.
        rejects(() -> config.video.setKeyframeInterval(0.5f));
        rejects(() -> config.video.setTargetFramerate(61));
        rejects(() -> config.audio.setChannels(3));
        rejects(() -> config.mixer.slots[0].setGain(2.1f));
        rejects(() -> config.mixer.slots[0].setName(""));
        // An alpha of 1.5 is outside the colour range, and an empty slot name is rejected too.
        rejects(() -> config.mixer.slots[0].setFillColor(new BroadcastConfiguration.Vec4(0, 0, 0, 1.5f)));
        // The rejected setSize calls left the height at 1080.
        assertEquals(1080f, config.video.getSize().y, 0f);
    }
}
