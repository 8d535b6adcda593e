/*
 * Drives the chat features end to end against a local stub AI server started once for the class,
 * through the real main window that Program starts. AppPreferences is static and shared, and some
 * tests point the URL at a refusing or silent port, so after each test the URL and key are set
 * back to the stub; tests needing the stub also call pointAtTheServer first, since the AfterEach
 * only runs after a test. The wav helper makes silent audio of a given length for the voice paths.
 */
package linguist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.sound.sampled.AudioFileFormat;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.swing.JButton;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.sun.net.httpserver.HttpServer;

import linguist.ai.ChatGPT;
import linguist.ai.ChatGPTAPI;
import linguist.xliff.XLIFFUnit;
import stubs.AIServer;

class ChatTest {
    
    private static HttpServer server;
    private static String url;
    
    @BeforeAll
    static void startServer() throws IOException {
        server = AIServer.start(0);
        // The URL takes the port the server reports, so tests follow whatever port it bound.
        url = "http://localhost:" + server.getAddress().getPort() + "/v1";
    }
    
    @AfterAll
    static void stopServer() {
        server.stop(0);
    }
    
    @AfterEach
    void pointAtTheServer() {
        AppPreferences.chatGPTURL = url;
        AppPreferences.chatGPTKey = "test-key";
    }
    
    /**
     * Builds silent WAV in the format VoiceCapture records: 1.5 seconds gives 24000 frames of 2
     * bytes, so 48000 zero bytes.
     */
    static String wav(double seconds) throws IOException {
        AudioFormat format = new AudioFormat(16000, 16, 1, true, false);
        byte[] pcm = new byte[(int)(16000 * seconds) * 2];
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        AudioSystem.write(new AudioInputStream(new ByteArrayInputStream(pcm), format, pcm.length / 2), AudioFileFormat.Type.WAVE, out);
        return Base64.getEncoder().encodeToString(out.toByteArray());
    }
    
    /**
     * part is a regular expression and limit -1 keeps trailing empty pieces, so count("x!x!", "x")
     * splits into "", "!", "!" and gives 3 - 1 = 2.
     */
    private static int count(String text, String part) {
        return text.split(part, -1).length - 1;
    }
    
    @Test
    void chatSendsTheContextsThenThePrompt() throws Exception {
        
        pointAtTheServer();
        Map<String,String> contexts = new LinkedHashMap<>();
        contexts.put("developer", "Be brief.");
        contexts.put("assistant", "An earlier reply");
        // LinkedHashMap keeps insertion order, so the stub sees developer, then assistant, then
        // the user prompt, which its reply reports.
        String reply = new ChatGPTAPI().chat("Hello there", "user", contexts);
        
        assertTrue(reply.contains("You asked: \"Hello there\""));
        assertTrue(reply.contains("3 messages (developer, assistant, user), with the developer message \"Be brief.\""));
        
        // With no key the same call must fail with an IOException carrying this exact message.
        AppPreferences.chatGPTKey = null;
        IOException e = assertThrows(IOException.class, () -> new ChatGPTAPI().chat("Hello", "user", contexts));
        assertEquals("You didn't provide an API key.", e.getMessage());
    }
    
    @Test
    void theLicenceCheckRefusesEveryPrompt() throws Exception {
        
        MainView window = Program.start(true);
        ChatGPT chatGPT = window.getResourceView().getChatGPT();
        // Selecting characters 0 to 4 of "Good morning" collects "Good", checked just below.
        Program.onEdt(() -> window.getSourceView().select(0, 4));
        Program.menu(window, "Add selection");
        assertEquals("Good", chatGPT.getMultipleSelection(false));
        
        JButton promptButton = (JButton)((java.awt.Container)window.getToolBarsPanel().getComponent(0)).getComponent(0);
        Program.onEdt(promptButton::doClick);
        Program.menu(window, "Automatic prompt");
        Program.onEdt(() -> chatGPT.promptChat("Hello"));
        Program.onEdt(() -> chatGPT.voicePrompt(-1));
        
        // Four routes are tried (the first prompt button, Automatic prompt, promptChat and
        // voicePrompt), so exactly four refusals must appear.
        Program.waitForBoard(window, "Chat", t -> count(t, "license isn't activated.") == 4);
        // The button took the collected selection before the check refused it.
        assertEquals(null, chatGPT.getMultipleSelection(false));
        // No refused prompt may change the first unit's target.
        assertEquals("Bonjour", window.getTargetPane().getText());
    }
    
    @Test
    void voicePromptReplyIsAppliedAndNewChatClearsIt() throws Exception {
        
        pointAtTheServer();
        MainView window = Program.start(true);
        ChatGPT chatGPT = window.getResourceView().getChatGPT();
        XLIFFUnit tu = window.getProjectView().getProject().getXLIFF().getUnits().get(0);
        String audio = wav(1.5);
        
        Program.onEdt(() -> chatGPT.sendVoicePrompt(audio, -1));
        Program.waitForBoard(window, "Focus", t -> t.contains("I heard 1.5 seconds of audio."));
        assertTrue(Program.board(window, "Focus").contains("question transcript"));
        
        Program.menu(window, "Apply");
        assertTrue(window.getTargetPane().getText().startsWith("I heard 1.5 seconds of audio."));
        // Apply must set match type 4 both in the unit's field and as the target's match-type
        // attribute.
        assertEquals(4, tu.getMatchType());
        assertEquals("4", tu.getTarget().getAttribute("match-type"));
        
        Program.menu(window, "New chat");
        Program.waitForBoard(window, "Focus", String::isEmpty);
    }
    
    @Test
    void aFailedRequestShowsItsErrorAndMovesOn() throws Exception {
        
        MainView window = Program.start(true);
        ChatGPT chatGPT = window.getResourceView().getChatGPT();
        // Binding then closing a socket on port 0 leaves a port that nothing listens on, so the
        // request is refused.
        try (ServerSocket stopped = new ServerSocket(0)) {
            AppPreferences.chatGPTURL = "http://localhost:" + stopped.getLocalPort() + "/v1";
        }
        window.getResourceView().addTargetToClipboard("before");
        
        Program.onEdt(() -> chatGPT.sendVoicePrompt("UklGRg==", -1));
        Program.waitForBoard(window, "Chat", t -> t.contains("Connection refused"));
        // After the error the source view moves to the second unit, and the clipboard entry added
        // before is gone.
        Program.waitFor(() -> window.getSourceView().getText().equals("The cat sleeps"));
        assertEquals("", Program.clipboard());
    }
    
    @Test
    void talkIsHeardOnTheSpeaker() throws Exception {
        
        pointAtTheServer();
        MainView window = Program.start(false);
        AppPreferences.chatGPTVoiceTTS = 1;
        AppPreferences.chatGPTModelTTS = 1;
        File heard = File.createTempFile("speaker", ".wav");
        heard.deleteOnExit();
        // parecord records the spk.monitor PulseAudio source as 24000 Hz mono WAV, so what the
        // program plays is captured in the temp file.
        Process speaker = new ProcessBuilder("parecord", "--latency-msec=20", "-d", "spk.monitor", "--rate=24000", "--channels=1",
                "--file-format=wav", heard.getPath()).inheritIO().start();
        try {
            // Gives the recorder time to start before speech begins.
            Thread.sleep(500);
            Program.onEdt(() -> window.getResourceView().speak("one two three"));
            Program.waitFor(() -> {
                try {
                    // Offset 44 skips the WAV header; a sample above 5000 counts as heard.
                    return Program.peak(Files.readAllBytes(heard.toPath()), 44) > 5000;
                } catch (IOException e) {
                    return false;
                }
            });
        } finally {
            speaker.destroy();
            // Put back in finally, since the preferences are shared with later tests.
            AppPreferences.chatGPTVoiceTTS = 4;
            AppPreferences.chatGPTModelTTS = 0;
        }
        Program.waitFor(() -> !window.getContentPane().getComponent(2).isVisible());
        assertEquals("", Program.board(window, "Chat"));
    }
    
    @Test
    void stopEndsTheRequestUnderWay() throws Exception {
        
        MainView window = Program.start(true);
        ChatGPT chatGPT = window.getResourceView().getChatGPT();
        String audio = wav(0.5);
        // The socket is bound but never accepts or answers, so the request stays in progress until
        // Stop ends it; it closes only after that wait.
        try (ServerSocket silent = new ServerSocket(0)) {
            AppPreferences.chatGPTURL = "http://localhost:" + silent.getLocalPort() + "/v1";
            Program.onEdt(() -> chatGPT.sendVoicePrompt(audio, -1));
            assertTrue(chatGPT.isChatInProgress());
            Program.menu(window, "Stop");
            Program.waitFor(() -> !chatGPT.isChatInProgress());
        }
        assertFalse(chatGPT.isChatInProgress());
    }
}
