package linguist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.util.Base64;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;

import org.junit.jupiter.api.Test;

import linguist.audio.VoiceCapture;

/** Runs inside stubs/pulse.sh, whose "mic" sink feeds the default microphone. */
class VoiceCaptureTest {
    
    @Test
    void aStoppedCaptureGivesTheSpokenSoundAsWav() throws Exception {
        
        // A second of a 440 Hz tone to speak into the microphone.
        byte[] tone = new byte[32000];
        for (int i = 0; i < 16000; i++) {
            int v = (int)(10000 * Math.sin(2 * Math.PI * 440 * i / 16000));
            tone[2 * i] = (byte)v;
            tone[2 * i + 1] = (byte)(v >> 8);
        }
        File file = File.createTempFile("tone", ".wav");
        file.deleteOnExit();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(tone), new AudioFormat(16000, 16, 1, true, false), 16000),
                AudioFileFormat.Type.WAVE, file);
        
        String[] recording = new String[1];
        Thread capture = new Thread(() -> recording[0] = VoiceCapture.captureMic());
        capture.start();
        Program.waitFor(VoiceCapture::isRunning);
        // The line is opened and joins the sound server once the capture runs.
        Thread.sleep(500);
        assertEquals(0, new ProcessBuilder("paplay", "-d", "mic", file.getPath()).inheritIO().start().waitFor());
        // The sound server hands the recording on with some latency.
        Thread.sleep(1000);
        VoiceCapture.stopCapture();
        capture.join(5000);
        
        AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(recording[0])));
        assertEquals(16000, in.getFormat().getSampleRate());
        assertEquals(16, in.getFormat().getSampleSizeInBits());
        assertEquals(1, in.getFormat().getChannels());
        assertTrue(Program.peak(in.readAllBytes(), 0) > 5000);
    }
}
