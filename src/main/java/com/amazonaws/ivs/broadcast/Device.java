/*
 * Describes platform input devices. Descriptor holds the fields the native layer fills in for each
 * device, and Device is the abstract contract that each concrete device implements over a native
 * handle. Enumeration goes through listAvailableDevices, a thin wrapper over the native descriptor
 * list.
 */
package com.amazonaws.ivs.broadcast;

import android.content.Context;
import android.hardware.camera2.CameraCharacteristics;

public abstract class Device {
    public static class Descriptor {
        static {
            // Loads the native library before the native listAvailableDevices below is first
            // called.
            Platform.loadBroadcastLibrary();
        }
        private static native Descriptor[] listAvailableDevices(Context context);

        public enum Position {
            UNKNOWN(0),
            FRONT(1),
            BACK(2),
            USB(3),
            BLUETOOTH(4),
            AUX(5);

            private int value;

            Position(int value) {
                this.value = value;
            }
        }

        public enum StreamType {
            PCM(0),
            IMAGE(1);

            private int value;

            StreamType(int value) {
                this.value = value;
            }
        }

        public enum DeviceType {
            UNKNOWN(0),
            CAMERA(1),
            MICROPHONE(2),
            SCREEN(3),
            SYSTEM_AUDIO(4),
            USER_IMAGE(5),
            USER_AUDIO(6);

            private int value;

            DeviceType(int value) {
                this.value = value;
            }
        }

        public String deviceId;
        public String urn;
        String stageArn;
        public String friendlyName;
        public StreamType[] streams;
        public DeviceType type;
        public AudioDevice.Format audioFormat;
        public int sampleRate;
        public int channelCount;
        public int pixelWidth;
        public int pixelHeight;
        public float rotation;
        public boolean isDefault;
        public Position position;
        public CameraCharacteristics cameraCharacteristics;

        /**
         * Id string reserved for the default device; it is non-empty, so it passes isValid's
         * length check.
         */
        public static final String DEFAULT_ID = "-1";

        private static Descriptor[] availableDevices(Context context) {
            Descriptor[] devices = listAvailableDevices(context);
            return devices;
        }

        public boolean hasStream(StreamType stream) {
            // Linear scan: streams must be non-null or the loop throws, and an empty array yields
            // false.
            for (StreamType s : streams) {
                if (s == stream) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Check if the device descriptor is valid. A device descriptor will only
         * be valid if there are streams for the device and the device ID
         * is valid.
         * @return true if valid else false
         */
        public boolean isValid() {
            // A null deviceId or streams throws here instead of returning false, so both must be
            // set.
            return (deviceId.length() != 0 && streams.length > 0);
        }
    }

    /**
     * Package-private entry that forwards to the private native enumeration in Descriptor.
     */
    static Descriptor[] listAvailableDevices(Context context) {
        return Descriptor.availableDevices(context);
    }

    public abstract Descriptor getDescriptor();

    abstract long getHandle();

    abstract void invalidate();

    abstract int open();

    /**
     * Returns whether the device is valid.
     * @return true if the device is valid.
     */
    public abstract boolean isValid();

    /**
     * Takes radians; ImageDevice's Rotation enum maps 0, 90, 180 and 270 degrees onto this call.
     */
    abstract void setRotation(float radians);

    public abstract String getTag();

    abstract void setCheckThread(TypedLambda<Boolean> checkThread);
}
