/*
 * Offers ready-made device selections and broadcast configurations. The device helpers scan
 * Device.listAvailableDevices once each. They pick the first descriptor at the requested camera
 * position and the first default microphone, in the order the list gives them. The configuration
 * presets are static fields built when the class initializes, either from the
 * BroadcastConfiguration defaults or by editing a configuration through a lambda. The gaming
 * presets also replace the mixer slots with a full-canvas "game" slot and a small "camera" overlay
 * placed from the canvas size.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;

import java.util.ArrayList;

public abstract class Presets {
    public final static class Devices {
        /**
         * The first descriptor positioned BACK is taken whatever its type, and the first default
         * microphone is taken as well. The result holds zero to two entries in list order, so a
         * microphone listed first comes first.
         */
        public static Device.Descriptor[] BACK_CAMERA(Context ctx) {
            ArrayList<Device.Descriptor> devices = new ArrayList<>();
            Device.Descriptor[] available = Device.listAvailableDevices(ctx);
            boolean camera = false;
            boolean mic = false;
            for (Device.Descriptor d : available) {
                if (d.position == Device.Descriptor.Position.BACK) {
                    if (!camera) {
                        camera = true;
                        devices.add(d);
                    }
                }
                if (d.type == Device.Descriptor.DeviceType.MICROPHONE && d.isDefault) {
                    if (!mic) {
                        mic = true;
                        devices.add(d);
                    }
                }
            }
            return devices.toArray(new Device.Descriptor[0]);
        }

        /**
         * Same selection as BACK_CAMERA, but it matches the FRONT position instead.
         */
        public static Device.Descriptor[] FRONT_CAMERA(Context ctx) {
            ArrayList<Device.Descriptor> devices = new ArrayList<>();
            Device.Descriptor[] available = Device.listAvailableDevices(ctx);
            boolean camera = false;
            boolean mic = false;
            for (Device.Descriptor d : available) {
                if (d.position == Device.Descriptor.Position.FRONT) {
                    if (!camera) {
                        camera = true;
                        devices.add(d);
                    }
                }
                if (d.type == Device.Descriptor.DeviceType.MICROPHONE && d.isDefault) {
                    if (!mic) {
                        mic = true;
                        devices.add(d);
                    }
                }
            }
            return devices.toArray(new Device.Descriptor[0]);
        }

        /**
         * Returns only the first default microphone, or an empty array when none is listed.
         */
        public static Device.Descriptor[] MICROPHONE(Context ctx) {
            Device.Descriptor[] devices = Device.listAvailableDevices(ctx);
            for (Device.Descriptor d : devices) {
                if (d.type == Device.Descriptor.DeviceType.MICROPHONE && d.isDefault) {
                    return new Device.Descriptor[]{d};
                }
            }
            return new Device.Descriptor[0];
        }
    }

    public final static class Configuration {
        /**
         * Holds the plain BroadcastConfiguration defaults, so the portrait size comes from that
         * class and not from this one.
         */
        public final static BroadcastConfiguration STANDARD_PORTRAIT = new BroadcastConfiguration();
        /**
         * Static fields initialize in textual order, so STANDARD_PORTRAIT must stay declared above
         * this line. The lambda swaps width and height, turning, for example, a 720x1280 size into
         * 1280x720, and the int casts drop any fraction.
         */
        public final static BroadcastConfiguration STANDARD_LANDSCAPE = STANDARD_PORTRAIT.changing((config) -> {
            config.video.setSize((int) config.video.getSize().y, (int) config.video.getSize().x);
            return config;
        });

        /**
         * Starts at 1200000 and caps at 1500000, with B-frames off, at 852x480. BASIC_PORTRAIT
         * below is identical except that width and height are swapped.
         */
        public final static BroadcastConfiguration BASIC_LANDSCAPE = BroadcastConfiguration.with((config) -> {
            config.video.setInitialBitrate(1200000);
            config.video.setMaxBitrate(1500000);
            config.video.setUseBFrames(false);
            config.video.setSize(new BroadcastConfiguration.Vec2(852f, 480f));
            return config;
        });

        public final static BroadcastConfiguration BASIC_PORTRAIT = BroadcastConfiguration.with((config) -> {
            config.video.setInitialBitrate(1200000);
            config.video.setMaxBitrate(1500000);
            config.video.setUseBFrames(false);
            config.video.setSize(new BroadcastConfiguration.Vec2(480f, 852f));
            return config;
        });

        /**
         * Bitrate ranges from 900000 to 6000000 and starts at 2100000, with a 1280x720 canvas, a
         * 30 fps target and 128000 for audio.
         */
        public final static BroadcastConfiguration GAMING_LANDSCAPE = BroadcastConfiguration.with((broadcastConfiguration) -> {
            broadcastConfiguration.video.setInitialBitrate(2100000);
            broadcastConfiguration.video.setMaxBitrate(6000000);
            broadcastConfiguration.video.setMinBitrate(900000);
            broadcastConfiguration.video.setSize(new BroadcastConfiguration.Vec2(1280f, 720f));
            broadcastConfiguration.video.setTargetFramerate(30);

            broadcastConfiguration.audio.setBitrate(128000);

            // The whole slot array is replaced, so whatever slots the configuration held before
            // are discarded.
            broadcastConfiguration.mixer.slots = new BroadcastConfiguration.Mixer.Slot[]{
                    BroadcastConfiguration.Mixer.Slot.with((slot) -> {
                        // Reads the video size set earlier in this lambda, so setSize on the video
                        // must run first. With FILL the slot covers the full 1280x720 canvas.
                        slot.setSize(broadcastConfiguration.video.getSize());
                        slot.setAspect(BroadcastConfiguration.AspectMode.FILL);
                        // These names are what Mixer methods such as bind, removeSlot and
                        // transition take to address the slots.
                        slot.setName("game");
                        slot.setPreferredAudioInput(Device.Descriptor.DeviceType.SYSTEM_AUDIO);
                        slot.setPreferredVideoInput(Device.Descriptor.DeviceType.SCREEN);
                        return slot;
                    }),
                    BroadcastConfiguration.Mixer.Slot.with((slot) -> {
                        slot.setSize(new BroadcastConfiguration.Vec2(200f, 150f));
                        // Offsets come from the canvas: 1280-300 and 720-200 give (980, 520). That
                        // places the 200x150 box 100 pixels from the right edge and 50 from the
                        // bottom.
                        slot.setPosition(new BroadcastConfiguration.Vec2(broadcastConfiguration.video.getSize().x - 300f, broadcastConfiguration.video.getSize().y - 200f));
                        slot.setAspect(BroadcastConfiguration.AspectMode.FILL);
                        slot.setPreferredAudioInput(Device.Descriptor.DeviceType.MICROPHONE);
                        slot.setPreferredVideoInput(Device.Descriptor.DeviceType.CAMERA);
                        // Only the camera slot sets a zIndex; the game slot keeps its default.
                        slot.setzIndex(10);
                        slot.setName("camera");
                        return slot;
                    })
            };
            return broadcastConfiguration;
        });

        /**
         * Same as GAMING_LANDSCAPE except for the 720x1280 canvas.
         */
        public final static BroadcastConfiguration GAMING_PORTRAIT = BroadcastConfiguration.with((broadcastConfiguration) -> {
            broadcastConfiguration.video.setInitialBitrate(2100000);
            broadcastConfiguration.video.setMaxBitrate(6000000);
            broadcastConfiguration.video.setMinBitrate(900000);
            broadcastConfiguration.video.setSize(new BroadcastConfiguration.Vec2(720f, 1280f));
            broadcastConfiguration.video.setTargetFramerate(30);

            broadcastConfiguration.audio.setBitrate(128000);

            broadcastConfiguration.mixer.slots = new BroadcastConfiguration.Mixer.Slot[]{
                    BroadcastConfiguration.Mixer.Slot.with((slot) -> {
                        // Takes the 720x1280 size set above, so the video size must be set before
                        // the slots.
                        slot.setSize(broadcastConfiguration.video.getSize());
                        slot.setAspect(BroadcastConfiguration.AspectMode.FILL);
                        slot.setName("game");
                        slot.setPreferredAudioInput(Device.Descriptor.DeviceType.SYSTEM_AUDIO);
                        slot.setPreferredVideoInput(Device.Descriptor.DeviceType.SCREEN);
                        return slot;
                    }),
                    BroadcastConfiguration.Mixer.Slot.with((slot) -> {
                        slot.setSize(new BroadcastConfiguration.Vec2(200f, 150f));
                        // Here 720-300 and 1280-200 give (420, 1080), which again leaves the box
                        // 100 pixels from the right and 50 from the bottom.
                        slot.setPosition(new BroadcastConfiguration.Vec2(broadcastConfiguration.video.getSize().x - 300f, broadcastConfiguration.video.getSize().y - 200f));
                        slot.setAspect(BroadcastConfiguration.AspectMode.FILL);
                        slot.setPreferredAudioInput(Device.Descriptor.DeviceType.MICROPHONE);
                        slot.setPreferredVideoInput(Device.Descriptor.DeviceType.CAMERA);
                        slot.setzIndex(10);
                        slot.setName("camera");
                        return slot;
                    })
            };
            return broadcastConfiguration;
        });
    }
}
