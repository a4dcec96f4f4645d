package ly.img.android.pesdk.backend.decoder;

import android.media.MediaCodecInfo;
import android.media.MediaFormat;

import org.robolectric.shadows.MediaCodecInfoBuilder;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodecList;

/**
 * Stand-in for the device's codecs (hardware and native code that do not run here), set up on
 * Robolectric's: pass-through decoders and encoders with buffers large enough for whole samples
 * (Robolectric's default codec has 512-byte buffers), and entries of the device's codec list. The
 * frames they hand on carry no pixels.
 */
public final class StandInCodecs {
    private StandInCodecs() {
    }

    /** A decoder and an encoder for each type that hand each buffer on as it is. */
    public static void passThroughCodecs(String... mimeTypes) {
        for (String mime : mimeTypes) {
            ShadowMediaCodec.addDecoder(mime, passThrough());
            ShadowMediaCodec.addEncoder(mime, passThrough());
        }
    }

    /**
     * The codecs a device gives the video editor: pass-through AAC and AVC codecs, and a pass-through AVC encoder
     * in the codec list.
     */
    public static void videoDevice() {
        passThroughCodecs(MediaFormat.MIMETYPE_AUDIO_AAC, MediaFormat.MIMETYPE_VIDEO_AVC);
        addVideoCodec("stand-in.avc.encoder", true, 1920, 1088);
        ShadowMediaCodec.addEncoder("stand-in.avc.encoder", passThrough());
    }

    private static ShadowMediaCodec.CodecConfig passThrough() {
        return new ShadowMediaCodec.CodecConfig(1 << 16, 1 << 16, (in, out) -> out.put(in));
    }

    /** A codec of the device's list, for sizes up to the given one, 16-pixel aligned. */
    public static void addVideoCodec(String name, boolean encoder, int maxWidth, int maxHeight) {
        MediaCodecInfo.CodecProfileLevel level = new MediaCodecInfo.CodecProfileLevel();
        level.profile = MediaCodecInfo.CodecProfileLevel.AVCProfileHigh;
        level.level = MediaCodecInfo.CodecProfileLevel.AVCLevel51;
        MediaFormat caps = new MediaFormat();
        caps.setString(MediaFormat.KEY_MIME, MediaFormat.MIMETYPE_VIDEO_AVC);
        caps.setString("size-range", "16x16-" + maxWidth + "x" + maxHeight);
        caps.setString("alignment", "16x16");
        caps.setString("block-size", "16x16");
        caps.setString("block-count-range", "1-" + (maxWidth / 16) * (maxHeight / 16));
        caps.setString("blocks-per-second-range", "1-" + (maxWidth / 16) * (maxHeight / 16) * 60);
        caps.setString("frame-rate-range", "1-60");
        caps.setString("bitrate-range", "1-40000000");
        ShadowMediaCodecList.addCodec(MediaCodecInfoBuilder.newBuilder().setName(name).setIsEncoder(encoder)
                .setCapabilities(MediaCodecInfoBuilder.CodecCapabilitiesBuilder.newBuilder().setMediaFormat(caps).setIsEncoder(encoder)
                        .setColorFormats(new int[]{MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface})
                        .setProfileLevels(new MediaCodecInfo.CodecProfileLevel[]{level}).build())
                .build());
    }
}
