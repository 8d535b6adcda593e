package linguist;

/**
 * The program's preferences, read by the boards and the AI resource. Colours are opaque ARGB
 * ints; -1 means "not set" where HTMLFormat checks for it.
 */
public class AppPreferences {
    
    // Look and feel, theme and fonts
    public static String laf = "Metal";
    public static String theme = "Light";
    public static boolean testMode = false;
    public static float alpha = -1;
    public static String fontname = "SansSerif";
    public static int fontsize = 12;
    public static String tfontname = "SansSerif";
    public static int tfontsize = 14;
    public static int tfontsize2 = 12;
    public static String mbfontname = "SansSerif";
    public static int mbfontsize = 12;
    public static int mbfontstyle = 0;
    
    // Colours
    public static int foreground = 0xFF000000;
    public static int background = 0xFFFFFFFF;
    public static int tforeground = 0xFF000000;
    public static int pforeground = 0xFF000000;
    public static int linkColor = 0xFF00715F;
    public static int highlightColor = 0xFFFFEB3B;
    public static int noMatchColorFont = -1;
    public static int matchColor = -1;
    public static int matchColor2 = -1;
    public static int matchColorFont = -1;
    public static int tbackground2 = -1;
    public static int tforeground2 = -1;
    public static int toolBarsBackground = 0xFFEEEEEE;
    public static boolean shadeGlossaryRows = false;
    
    // AI assistant
    public static boolean hidePromptBar = false;
    public static int licenseActivation = 0;
    public static String chatGPTPromptSystem = "";
    public static int chatGPTDefaultPrompt = 0;
    public static boolean chatGPTPause = false;
    public static int countAIPrompts = 0;
    public static String chatGPTGlossary = "None";
    public static int speakTTS = 0;
    public static int chatGPTModelTTS = 0;
    public static int chatGPTVoiceTTS = 4;
    
    // The AI web service: the system property chatgpt.url points the client at another server.
    public static String chatGPTURL = System.getProperty("chatgpt.url", "https://api.openai.com/v1");
    public static String chatGPTKey = System.getenv("OPENAI_API_KEY");
    public static String chatGPTModel = "gpt-4o-mini";
    public static String chatGPTAudioModel = "gpt-4o-audio-preview";
    
    // Stars mark the words that make a button's title; {1} to {6} stand for the six languages.
    public static String chatGPTPromptM0 = "*Translate* this {1} text into {2}:";
    public static String chatGPTPromptM1 = "Give three alternative {2} *translations* of this {1} text:";
    public static String chatGPTPromptM2 = "*Explain* the meaning of this {1} text in {2}:";
    public static String chatGPTPromptM3 = "*Proofread* this {2} text and list the mistakes:";
    public static String chatGPTPromptM4 = "*Summarize* this text in {2}:";
    public static String chatGPTPromptM5 = "Give {2} *synonyms* for this {2} word:";
    public static String chatGPTPromptM6 = "Give the *definition* of this {1} term:";
    public static String chatGPTPromptM7 = "Give two {2} *examples* of use of this {2} term:";
    public static String chatGPTPromptM8 = "*Simplify* this {2} text:";
    public static String chatGPTPromptM9 = "Translate this {1} text into {3} for a *back* translation:";
}
