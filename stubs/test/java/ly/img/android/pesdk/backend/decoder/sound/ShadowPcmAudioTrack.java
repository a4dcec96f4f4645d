package ly.img.android.pesdk.backend.decoder.sound;

import android.media.AudioFormat;
import android.media.AudioTrack;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioTrack;

/**
 * Stand-in for the platform's audio output where Robolectric's lacks a part: Robolectric's audio
 * track takes bytes only, and drops 16-bit samples written as shorts. This one hands those to it
 * as the bytes they are (native byte order), so they reach its audio data listeners too.
 */
@Implements(AudioTrack.class)
public class ShadowPcmAudioTrack extends ShadowAudioTrack {

    @Implementation
    protected int native_write_short(short[] audioData, int offsetInShorts, int sizeInShorts, int format, boolean isBlocking) {
        ByteBuffer bytes = ByteBuffer.allocate(sizeInShorts * 2).order(ByteOrder.nativeOrder());
        bytes.asShortBuffer().put(audioData, offsetInShorts, sizeInShorts);
        // The format argument is ignored; on the platform, short writes are always 16-bit PCM.
        int written = native_write_byte(bytes.array(), 0, sizeInShorts * 2, AudioFormat.ENCODING_PCM_16BIT, isBlocking);
        return written < 0 ? written : written / 2;
    }
}
