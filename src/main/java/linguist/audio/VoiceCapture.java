/*
 * Records signed little-endian 16-bit mono PCM at 16000 Hz from a capture line into memory, then
 * returns it as base64 WAV. One static volatile flag is shared by all three methods: captureMic
 * sets it and reads until the flag is cleared by stopCapture from another thread or the byte cap
 * is reached, and isRunning reports it. The call blocks its thread for the whole recording.
 */
package linguist.audio;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.Base64;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.TargetDataLine;

/**
 * Records the microphone until stopCapture is called, or for a minute at most.
 */
public class VoiceCapture {
    
    /**
     * One mono 16-bit frame is 2 bytes, and this frame size sets both the byte cap and the WAV
     * frame count below.
     */
    private static final AudioFormat FORMAT = new AudioFormat(16000, 16, 1, true, false);
    private static final int MAX_SECONDS = 60;
    
    /**
     * Volatile so that the read loop sees a stopCapture made on another thread; finally resets it,
     * so it reads false after any return, failures included.
     */
    private static volatile boolean running = false;
    
    public static boolean isRunning() {
        return running;
    }
    
    public static void stopCapture() {
        running = false;
    }
    
    /** The recording as base64 WAV, or null when the microphone can't be opened. */
    public static String captureMic() {
        
        // If stopCapture comes while the line is opening, the loop ends before its first read and
        // an empty WAV is returned.
        running = true;
        try (TargetDataLine line = AudioSystem.getTargetDataLine(FORMAT)) {
            
            line.open(FORMAT);
            line.start();
            
            ByteArrayOutputStream pcm = new ByteArrayOutputStream();
            // Each read blocks until this many bytes arrive, so a fifth of the line's buffer keeps
            // the flag checked often and stops soon after stopCapture.
            byte[] buffer = new byte[line.getBufferSize() / 5];
            // 16000 × 2 × 60 = 1,920,000 bytes; the check comes before each read, so the last read
            // may pass the cap by up to one buffer.
            int max = (int)FORMAT.getFrameRate() * FORMAT.getFrameSize() * MAX_SECONDS;
            while (running && pcm.size() < max) {
                int n = line.read(buffer, 0, buffer.length);
                pcm.write(buffer, 0, n);
            }
            line.stop();
            
            byte[] data = pcm.toByteArray();
            ByteArrayOutputStream wav = new ByteArrayOutputStream();
            // The frame count is the byte count over 2, so the WAV header gets the true length.
            AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(data), FORMAT, data.length / FORMAT.getFrameSize()),
                    AudioFileFormat.Type.WAVE, wav);
            return Base64.getEncoder().encodeToString(wav.toByteArray());
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, opening the line included, prints its trace and gives null.
            return null;
        } finally {
            running = false;
        }
    }
}
