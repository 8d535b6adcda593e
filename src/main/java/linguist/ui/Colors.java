/*
 * Holds the board colours as public static strings in "#RRGGBB" form, one per kind of highlight or
 * match source; being neither final nor private, any code can reassign them at run time.
 */
package linguist.ui;

/**
 * The colours of the boards, as HTML "#RRGGBB" strings.
 */
public class Colors {
    
    public static String highlightColorHTML = "#FFEB3B";
    public static String reviewColorHTML = "#E1F5FE";
    public static String approvedColorHTML = "#4CAF50";
    public static String rejectedColorHTML = "#F44336";
    public static String colorMemoryExactMatchHTML = "#2E7D32";
    public static String colorMemoryContextMatchHTML = "#1565C0";
    public static String colorMTHTML = "#6A1B9A";
    public static String colorGlossaryHTML = "#EF6C00";
    public static String colorFuzzyMatch = "#C62828";
    public static String colorTRHTML = "#00838F";
}
