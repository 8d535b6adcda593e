package linguist.ai;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

import org.json.JSONArray;
import org.json.JSONObject;

import linguist.AppPreferences;

/**
 * A client of the AI web service's REST API: chat completions, audio questions and speech.
 */
public class ChatGPTAPI {
    
    private HttpURLConnection connection;
    private HttpURLConnection audioConnection;
    private SourceDataLine line;
    
    /** Sends the contexts in their order (role, content), then the prompt; returns the reply. */
    public String chat(String prompt, String role, Map<String,String> contexts) throws IOException {
        
        JSONArray messages = messages(contexts);
        messages.put(new JSONObject().put("role", role).put("content", prompt));
        return complete(new JSONObject().put("model", AppPreferences.chatGPTModel).put("messages", messages));
    }
    
    /** Sends a recorded question (base64 WAV), with the prompt when there is one; returns the reply text. */
    public String speak(String audio, String prompt, int chatMode, Map<String,String> contexts) throws IOException {
        
        JSONArray content = new JSONArray();
        if (prompt != null)
            content.put(new JSONObject().put("type", "text").put("text", prompt));
        content.put(new JSONObject().put("type", "input_audio")
                .put("input_audio", new JSONObject().put("data", audio).put("format", "wav")));
        
        JSONArray messages = messages(contexts);
        messages.put(new JSONObject().put("role", "user").put("content", content));
        return complete(new JSONObject().put("model", AppPreferences.chatGPTAudioModel)
                .put("modalities", new JSONArray().put("text")).put("messages", messages));
    }
    
    /** Speaks the text: the service's WAV is played on the default line as it arrives. */
    public void speak(String text, String voice, String model) throws Exception {
        
        audioConnection = open("/audio/speech");
        InputStream wav = send(audioConnection, new JSONObject().put("model", model).put("input", text)
                .put("voice", voice).put("response_format", "wav"));
        
        try (AudioInputStream in = AudioSystem.getAudioInputStream(new BufferedInputStream(wav))) {
            line = AudioSystem.getSourceDataLine(in.getFormat());
            // A tenth of a second of buffer: the sound device starts playing only once it is full,
            // so a reply shorter than a large buffer would never be heard.
            line.open(in.getFormat(), (int)in.getFormat().getFrameRate() / 10 * in.getFormat().getFrameSize());
            line.start();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) > 0; )
                line.write(buffer, 0, n);
            line.drain();
        }
    }
    
    public void closeConnection() {
        if (connection != null)
            connection.disconnect();
    }
    
    public void closeAudioConnection() {
        if (line != null) {
            line.stop();
            line.close();
        }
        if (audioConnection != null)
            audioConnection.disconnect();
    }
    
    private static JSONArray messages(Map<String,String> contexts) {
        JSONArray messages = new JSONArray();
        for (Map.Entry<String,String> e : contexts.entrySet())
            messages.put(new JSONObject().put("role", e.getKey()).put("content", e.getValue()));
        return messages;
    }
    
    private String complete(JSONObject body) throws IOException {
        connection = open("/chat/completions");
        return new JSONObject(read(send(connection, body)))
                .getJSONArray("choices").getJSONObject(0).getJSONObject("message").getString("content");
    }
    
    // The connection is kept before it is used, so that a close from another thread ends it.
    private static HttpURLConnection open(String path) throws IOException {
        return (HttpURLConnection)new URL(AppPreferences.chatGPTURL + path).openConnection();
    }
    
    // A non-2xx answer throws an exception with the service's error message.
    private static InputStream send(HttpURLConnection c, JSONObject body) throws IOException {
        
        c.setRequestMethod("POST");
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        if (AppPreferences.chatGPTKey != null)
            c.setRequestProperty("Authorization", "Bearer " + AppPreferences.chatGPTKey);
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        if (c.getResponseCode() / 100 != 2) {
            String error = c.getErrorStream() == null ? "" : read(c.getErrorStream());
            throw new IOException(error.startsWith("{") ? new JSONObject(error).getJSONObject("error").getString("message")
                    : "HTTP " + c.getResponseCode() + " " + c.getResponseMessage());
        }
        return c.getInputStream();
    }
    
    private static String read(InputStream in) throws IOException {
        try (in) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
