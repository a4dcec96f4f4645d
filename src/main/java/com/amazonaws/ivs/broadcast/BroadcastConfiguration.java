/*
 * Holds the settings for a broadcast session as nested mutable groups (audio, video, mixer slots,
 * network, auto-reconnect and log level), each with defaults from field initializers. Checked
 * setters throw IllegalArgumentException on out-of-range input before assigning, so a rejected
 * value leaves the old one in place. The static with method hands a fresh default configuration to
 * a Builder. The instance changing method first copies the current configuration through the
 * package-private copy constructors, so the builder edits that copy. The nested Mixer and Slot
 * changing methods instead hand over the object itself, so edits land on it directly.
 */
package com.amazonaws.ivs.broadcast;

import androidx.annotation.NonNull;

import com.amazonaws.ivs.broadcast.Device.Descriptor.DeviceType;
import com.amazonaws.ivs.broadcast.experiments.ExperimentData;

public class BroadcastConfiguration {
    public Audio audio = new Audio();
    public Video video = new Video();
    public Mixer mixer = new Mixer();
    public Network network = new Network();
    public AutoReconnect autoReconnect = new AutoReconnect();
    /**
     * Chosen once per instance: DEBUG when Logging.isVerbose() returns true at construction,
     * otherwise ERROR; the copy constructor carries the value over instead of recomputing it.
     */
    public LogLevel logLevel = Logging.isVerbose() ? LogLevel.DEBUG : LogLevel.ERROR;
    boolean isStageBroadcaster = false;
    private ExperimentData[] experiments = new ExperimentData[0];

    /**
     * isStageBroadcaster is not copied, so a copy gets its default. experiments is
     * the same array, not a copy.
     */
    BroadcastConfiguration(BroadcastConfiguration cfg) {
        this.audio = new Audio(cfg.audio);
        this.video = new Video(cfg.video);
        this.mixer = new Mixer(cfg.mixer);
        this.autoReconnect = new AutoReconnect(cfg.autoReconnect);
        // Network is not copied as an object: the new instance keeps its own freshly made Network
        // and only the IPv6 flag is transferred onto it.
        this.network.setUseIPv6(cfg.network.isUseIPv6());
        this.logLevel = cfg.logLevel;
        this.experiments = cfg.experiments;
    }

    public BroadcastConfiguration() {}

    /**
     * Counts UTF-16 chars and accepts 1 to 50 inclusive, so null, an empty name and a 51-char name
     * all return false while a 50-char name returns true; Slot.setName relies on this rule.
     */
    static boolean validateSlotName(String name) {
        return name != null && name.length() >= 1 && name.length() <= 50;
    }

    /**
     * The result is whatever the builder's op returns; the instance it receives starts from every
     * field default.
     */
    public static  BroadcastConfiguration with(@NonNull Builder<BroadcastConfiguration> op) {
        return op.op(new BroadcastConfiguration());
    }

    /**
     * The builder works on a copy, so its edits to audio, video, mixer, autoReconnect and the
     * network flag never reach this instance, while the experiments array is still the same one.
     */
    public BroadcastConfiguration changing(@NonNull Builder<BroadcastConfiguration> op) {
        return op.op(new BroadcastConfiguration(this));
    }

    /**
     * Returns the stored array itself, so writing to its elements is seen by this configuration
     * and by every copy sharing it.
     */
    public ExperimentData[] getExperiments() {
        return experiments;
    }

    public void setExperiments(ExperimentData[] experiments) { this.experiments = experiments; }

    /**
     * _val is the rate as a plain integer, e.g. RATE_44100 holds 44100.
     */
    public enum AudioSampleRate {
        RATE_8000(8000),
        RATE_16000(16000),
        RATE_22050(22050),
        RATE_24000(24000),
        RATE_44100(44100),
        RATE_48000(48000),
        RATE_88200(88200),
        RATE_96000(96000);

        final int _val;
        AudioSampleRate(int val) { _val = val; }
    }

    /**
     * Each level wraps the matching android.util.Log priority constant, which systemLogLevel()
     * reads back.
     */
    public enum LogLevel {
        DEBUG(android.util.Log.DEBUG),
        INFO(android.util.Log.INFO),
        WARNING(android.util.Log.WARN),
        ERROR(android.util.Log.ERROR);

        private final int systemLogLevel;

        LogLevel(int logLevel) {
            systemLogLevel = logLevel;
        }

        int systemLogLevel() {
            return systemLogLevel;
        }
    }

    /**
     * value is a fixed integer code per mode, 0 to 2, set explicitly rather than taken from
     * ordinal().
     */
    public enum AspectMode {
        NONE(0),
        FIT(1),
        FILL(2);

        public final int value;

        AspectMode(int value) { this.value = value; }
    }

    public enum AutomaticBitrateProfile {
        CONSERVATIVE(0),
        FAST_INCREASE(1);

        final int value;
        AutomaticBitrateProfile(int value) { this.value = value; }
    }

    private enum AudioCodec {
        AAC
    }

    private enum VideoCodec {
        AVC
    }
    /**
     * Only the IPv6 flag is held, and it starts off.
     */
    public static class Network {
        private boolean useIpv6 = false;
        public boolean isUseIPv6() {
            return useIpv6;
        }

        public void setUseIPv6(boolean value) {
            useIpv6 = value;
        }
    }

    public static class Vec2 {
        public float x;
        public float y;

        /**
         * Components are compared with ==, so 0 and -0 match and a NaN component never matches,
         * not even against a copy. The class check comes first, so an instance of a subclass never
         * equals a plain Vec2.
         */
        @Override public boolean equals(final Object rhs) {
            if (getClass() != rhs.getClass())
                return false;
            else if (rhs == this)
                return true;

            Vec2 r = (Vec2) rhs;
            return x == r.x && y == r.y;
        }

        public Vec2(float x, float y) {
            this.x = x;
            this.y = y;
        }

        Vec2(Vec2 vec) {
            this.x = vec.x;
            this.y = vec.y;
        }

        private float[] asArray() {
            return new float[] { x, y };
        }
    }

    public static class Vec4 {
        public float x;
        public float y;
        public float z;
        public float w;

        /**
         * Same rules as Vec2.equals, applied across all four components.
         */
        @Override public boolean equals(final Object rhs) {
            if (getClass() != rhs.getClass())
                return false;
            else if (rhs == this)
                return true;

            Vec4 r = (Vec4) rhs;
            return x == r.x && y == r.y && z == r.z && w == r.w;
        }

        public Vec4(float x, float y, float z, float w) {
            this.x = x;
            this.y = y;
            this.z = z;
            this.w = w;
        }

        Vec4(Vec4 vec) {
            this.x = vec.x;
            this.y = vec.y;
            this.z = vec.z;
            this.w = vec.w;
        }

        /**
         * Lets Slot.setFillColor check all four components in one loop.
         */
        private float[] asArray() {
            return new float[] { x, y, z, w };
        }
    }

    public static class Mixer {
        /**
         * A new Mixer starts with exactly one Slot holding the Slot defaults.
         */
        public Slot[] slots = new Slot[] {
            new Slot()
        };

        /**
         * Builds a new array and copies each slot through Slot's copy constructor, so the copy can
         * be edited without touching the source's slots or their vectors.
         */
        Mixer(Mixer mixer) {
            this.slots = new Slot[mixer.slots.length];
            for (int i = 0; i < mixer.slots.length; i++) {
                this.slots[i] = new Slot(mixer.slots[i]);
            }
            this.canvasAspectMode = mixer.canvasAspectMode;
        }

        private AspectMode canvasAspectMode = AspectMode.FIT;

        Mixer() { }

        public static Mixer with(@NonNull Builder<Mixer> op) {
            return op.op(new Mixer());
        }

        /**
         * Unlike BroadcastConfiguration.changing, this passes this same Mixer to the builder, so
         * every edit applies in place.
         */
        public Mixer changing(@NonNull Builder<Mixer> op) {
            return op.op(this);
        }

        public AspectMode getCanvasAspectMode() { return canvasAspectMode; }
        public void setCanvasAspectMode(AspectMode value) { canvasAspectMode = value; }

        /**
         * One mixer slot: its geometry, fill color, transparency, audio gain, layering index and
         * preferred input types. Size and aspect follow the canvas until they are set explicitly.
         */
        public static class Slot {
            private String name = "default";
            private Vec2 size = new Vec2(720, 1280);
            private Vec2 position = new Vec2(0, 0);
            private Vec4 fillColor = new Vec4(0, 0, 0, 0);
            private float transparency = 0;

            private float gain = 1;
            private AspectMode aspect = AspectMode.FIT;
            private int zIndex = 0;
            private DeviceType preferredVideoInput = DeviceType.CAMERA;
            private DeviceType preferredAudioInput = DeviceType.MICROPHONE;
            private boolean matchCanvasAspectMode = true;
            private boolean matchCanvasSize = true;

            Slot() { }

            /**
             * Copies every field and clones the three vectors; name and the enum values are
             * immutable, so sharing them is enough.
             */
            Slot(Slot slot) {
                this.aspect = slot.aspect;
                this.fillColor = new Vec4(slot.fillColor);
                this.gain = slot.gain;
                this.matchCanvasAspectMode = slot.matchCanvasAspectMode;
                this.matchCanvasSize = slot.matchCanvasSize;
                this.name = slot.name;
                this.position = new Vec2(slot.position);
                this.preferredVideoInput = slot.preferredVideoInput;
                this.preferredAudioInput = slot.preferredAudioInput;
                this.size = new Vec2(slot.size);
                this.transparency = slot.transparency;
                this.zIndex = slot.zIndex;
            }

            public static Slot with(@NonNull Builder<Slot> op) {
                return op.op(new Slot());
            }

            /**
             * Passes this slot itself to the builder, so its changes apply in place.
             */
            public Slot changing(@NonNull Builder<Slot> op) {
                return op.op(this);
            }

            public AspectMode getAspect() { return aspect; }
            /**
             * Setting an aspect first turns off canvas aspect matching; to follow the canvas
             * again, call setMatchCanvasAspectMode(true) after this.
             */
            public void setAspect(AspectMode value) {
                setMatchCanvasAspectMode(false);
                aspect = value;
            }

            public Vec4 getFillColor() { return fillColor; }
            /**
             * Every component must lie in 0 to 1 inclusive, and the first out-of-range one throws
             * before anything is stored. Example: (1, 0.5, 0, 1) is accepted, while (1, 1.2, 0, 1)
             * throws. The Vec4 is stored as given, not copied.
             */
            public void setFillColor(@NonNull Vec4 value) {
                for(float v : value.asArray()) {
                    if (v < 0 || v > 1) {
                        throw new IllegalArgumentException(
                                "All elements in fillColor must be between 0 and 1"
                        );
                    }
                }
                fillColor = value;
            }

            public float getGain() { return gain; }
            /**
             * Accepts 0 to 2 inclusive, e.g. 2 is accepted and 2.01 throws.
             */
            public void setGain(float v) {
                if (v < 0 || v > 2)
                {
                    throw new IllegalArgumentException(
                        "Gain provided (" +
                        v +
                        ") must be between 0 and 2"
                    );
                }

                gain = v;
            }

            public boolean getMatchCanvasAspectMode() { return matchCanvasAspectMode; }
            public void setMatchCanvasAspectMode(boolean value) { matchCanvasAspectMode = value; }

            public boolean getMatchCanvasSize() { return matchCanvasSize; }
            public void setMatchCanvasSize(boolean value) { matchCanvasSize = value; }

            public String getName() { return name; }

            /**
             * Delegates the length rule to validateSlotName; a rejected name keeps the previous
             * one, which starts as "default".
             */
            public void setName( @NonNull String value) {
                if (!BroadcastConfiguration.validateSlotName(value)) {
                    throw new IllegalArgumentException("name must be between 1 and 50 characters in length");
                }

                name = value;
            }


            public Vec2 getPosition() { return position; }
            /**
             * No range check here, and the Vec2 is stored as given.
             */
            public void setPosition(@NonNull Vec2 value) { position = value; }

            public DeviceType getPreferredAudioInput() { return preferredAudioInput; }
            public void setPreferredAudioInput(DeviceType value) { preferredAudioInput = value; }

            public DeviceType getPreferredVideoInput() { return preferredVideoInput; }
            public void setPreferredVideoInput(DeviceType value) { preferredVideoInput = value; }

            public int getzIndex() { return zIndex; }
            public void setzIndex(int value) { zIndex = value; }

            public Vec2 getSize() { return size; }
            /**
             * Turns off canvas size matching before storing the size; unlike Video.setSize, no
             * bounds are checked.
             */
            public void setSize(Vec2 value) {
                setMatchCanvasSize(false);
                size = value;
            }

            public void setSize(int width, int height) {
                setSize(new Vec2(width, height));
            }

            public float getTransparency() { return transparency; }
            /**
             * Accepts 0 to 1 inclusive, e.g. 0.5 is accepted and -0.1 throws.
             */
            public void setTransparency(float v) {
                if (v < 0 || v > 1)
                {
                    throw new IllegalArgumentException(
                            "transparency provided (" +
                                    v +
                                    ") must be between 0 and 1"
                    );
                }
                this.transparency = v;
            }
        }
    }

    /**
     * Audio encoder settings; codec, compression and sample rate are reachable only through
     * private accessors.
     */
    public static class Audio {
        private int bitrate=96000;
        private AudioSampleRate sampleRate = AudioSampleRate.RATE_48000;
        private int channels=2;
        private boolean enableCompression = false;
        private AudioCodec codec = AudioCodec.AAC;

        Audio(Audio audio) {
            this.bitrate = audio.bitrate;
            this.channels = audio.channels;
            this.codec = audio.codec;
            this.sampleRate = audio.sampleRate;
        }

        Audio() {}

        private AudioCodec getCodec() { return codec; }
        private void setCodec(AudioCodec codec) { this.codec = codec; }

        private  boolean getEnableCompression() { return enableCompression; }
        private void setEnableCompression(boolean v) { enableCompression = v; }

        private AudioSampleRate getSampleRate() {
            return sampleRate;
        }
        private void setSampleRate(AudioSampleRate sampleRate) { this.sampleRate = sampleRate; }

        public int getBitrate() { return bitrate; }
        /**
         * Accepts 64,000 to 160,000 inclusive, e.g. the default 96,000 passes and 63,999 throws.
         */
        public void setBitrate(int v) {
            if (v < 64000 || v > 160000)
            {
                throw new IllegalArgumentException(
                    "Audio bitrate provided (" +
                    v +
                    ") must be between 64,000 and 160,000"
                );
            }

            bitrate = v;
        }

        public int getChannels() { return channels; }
        public void setChannels(int v) {
            // Only mono and stereo (1,2 channels) are accepted.
            if (v > 2 || v < 1)
            {
                throw new IllegalArgumentException(
                    "Audio channels provided (" +
                    v +
                    ") must be 1 or 2"
                );
            }
            channels = v;
        }
    }

    /**
     * Video encoder settings. Each bitrate setter checks only against the fixed MIN_BITRATE to
     * MAX_BITRATE range, not against the other two bitrates, so an order such as min ≤ initial ≤
     * max is not enforced here.
     */
    public static class Video {
        private static final int MIN_BITRATE = 100000;
        private static final int MAX_BITRATE = 8500000;

        private VideoCodec codec = VideoCodec.AVC;
        private int initialBitrate = 2100000;
        private float keyframeInterval = 2.0f;
        private int maxBitrate = 6000000;
        private int minBitrate = 300000;
        private Vec2 size = new Vec2(720, 1280);
        private int targetFramerate = 30;
        private boolean useBFrames = true;
        private boolean useAutoBitrate = true;
        private boolean enableTransparency = false;
        private AutomaticBitrateProfile autoBitrateProfile = AutomaticBitrateProfile.CONSERVATIVE;

        /**
         * Copies every setting; size is copied into a new Vec2.
         */
        Video(Video video) {
            this.codec = video.codec;
            this.initialBitrate = video.initialBitrate;
            this.keyframeInterval = video.keyframeInterval;
            this.maxBitrate = video.maxBitrate;
            this.minBitrate = video.minBitrate;
            this.size = new Vec2(video.size);
            this.targetFramerate = video.targetFramerate;
            this.useAutoBitrate = video.useAutoBitrate;
            this.useBFrames = video.useBFrames;
            this.enableTransparency = video.enableTransparency;
            this.autoBitrateProfile = video.autoBitrateProfile;
        }

        Video() {}

        private VideoCodec getCodec() { return codec; }
        private void setCodec(VideoCodec codec) { this.codec = codec; }

        public int getInitialBitrate() { return initialBitrate; }
        /**
         * Example: 2,100,000 passes, while 99,999 or 8,500,001 throws.
         */
        public void setInitialBitrate(int v) {
            if (v < MIN_BITRATE || v > MAX_BITRATE)
            {
                throw new IllegalArgumentException(
                    "initialBitrate provided (" +
                    v +
                    ") must be between " +
                    MIN_BITRATE +
                    " and " +
                    MAX_BITRATE
                );
            }

            initialBitrate = v;
        }

        public boolean isUseAutoBitrate() { return useAutoBitrate; }
        public void setUseAutoBitrate(boolean useAutoBitrate) { this.useAutoBitrate = useAutoBitrate; }

        public float getKeyframeInterval() { return keyframeInterval; }
        /**
         * Accepts 1 to 5 inclusive, and fractional values such as 2.5 are allowed.
         */
        public void setKeyframeInterval(float v) {
            if (v < 1 || v > 5)
            {
                throw new IllegalArgumentException(
                    "keyframeInterval provided (" +
                    v +
                    ") must be between 1 and 5"
                );
            }

            keyframeInterval = v;
        }

        public int getMaxBitrate() { return maxBitrate; }
        public void setMaxBitrate(int v) {
            if (v < MIN_BITRATE || v > MAX_BITRATE)
            {
                throw new IllegalArgumentException(
                    "maxBitrate provided (" +
                    v +
                    ") must be between " +
                    MIN_BITRATE +
                    " and " +
                    MAX_BITRATE
                );
            }

            maxBitrate = v;
        }

        public int getMinBitrate() { return minBitrate; }
        public void setMinBitrate(int v) {
            if (v < MIN_BITRATE || v > MAX_BITRATE)
            {
                throw new IllegalArgumentException(
                        "minBitrate provided (" +
                        v +
                        ") must be between " +
                        MIN_BITRATE +
                        " and " +
                        MAX_BITRATE
                );
            }

            minBitrate = v;
        }

        public Vec2 getSize() { return size; }
        /**
         * Each side must be 160 to 1920 inclusive, and width times height must be at most
         * 2,073,600. Example: 1920x1080 gives exactly 2,073,600 and passes, 1920x1920 gives
         * 3,686,400 and throws, and the default 720x1280 gives 921,600. A null value throws
         * NullPointerException on the first field read.
         */
        public void setSize(Vec2 value) {
            if (value.x < 160 ||
                    (value.x > 1920) ||
                    (value.y < 160) ||
                    (value.y > 1920) ||
                    (value.x * value.y > 2073600)) {
                throw new IllegalArgumentException(
                        "Size width (" +
                                value.x +
                                ") and height (" +
                                value.y +
                                ") must be between 160 and 1920, and total pixels must be fewer than 2,073,600"
                );
            }

            size = value;
        }

        /**
         * Integer sizes go through the same bounds check via the Vec2 overload.
         */
        public void setSize(int width, int height) {
            setSize(new Vec2(width, height));
        }

        public int getTargetFramerate() { return targetFramerate; }
        /**
         * Accepts 10 to 60 inclusive, e.g. the default 30 passes and 61 throws.
         */
        public void setTargetFramerate(int v) {
            if (v < 10 || v > 60)
            {
                throw new IllegalArgumentException(
                    "targetFramerate provided (" +
                    v +
                    ") must be between 10 and 60"
                );
            }

            targetFramerate = v;
        }

        public boolean isUseBFrames() { return useBFrames; }
        public void setUseBFrames(boolean v) { this.useBFrames = v; }

        public void enableTransparency(boolean v) { this.enableTransparency = v; }
        public boolean isTransparencyEnabled() { return this.enableTransparency; }

        public AutomaticBitrateProfile getAutoBitrateProfile() { return this.autoBitrateProfile; }
        public void setAutoBitrateProfile(AutomaticBitrateProfile value) { this.autoBitrateProfile = value; }
    }

    /**
     * Holds the single auto-reconnect flag, off by default, which the copy constructor carries
     * over.
     */
    public static class AutoReconnect {
        private boolean enabled = false;
        AutoReconnect() {}
        AutoReconnect(AutoReconnect autoReconnect) { this.enabled = autoReconnect.enabled; }

        public boolean getEnabled() { return this.enabled; }

        public void setEnabled(boolean value) {
            this.enabled = value;
        }
    }
}
