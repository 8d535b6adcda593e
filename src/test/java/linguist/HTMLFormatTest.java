/*
 * Checks the style strings HTMLFormat.setStyles builds from AppPreferences by setting preferences,
 * rebuilding, and looking for fragments in the static results. Preferences and styles are shared
 * static state, so after each test the defaults these tests assume are restored and the styles
 * rebuilt, letting every test start from the same state.
 */
package linguist;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import linguist.ui.HTMLFormat;

class HTMLFormatTest {
    
    @AfterEach
    void restore() {
        AppPreferences.theme = "Light";
        AppPreferences.shadeGlossaryRows = false;
        AppPreferences.noMatchColorFont = -1;
        AppPreferences.matchColor = -1;
        AppPreferences.alpha = -1;
        AppPreferences.background = 0xFFFFFFFF;
        HTMLFormat.setStyles();
    }
    
    @Test
    void darkThemeHasWhiteLinksAndScrollBars() {
        // The light theme gives the user colour #00715f and no scrollbar rules; dark switches to
        // white and adds them.
        HTMLFormat.setStyles();
        assertTrue(HTMLFormat.chatStyles.contains("#user { color: #00715f"));
        assertFalse(HTMLFormat.chatStyles.contains("::-webkit-scrollbar"));
        
        AppPreferences.theme = "Dark";
        HTMLFormat.setStyles();
        assertTrue(HTMLFormat.chatStyles.contains("#user { color: white"));
        assertTrue(HTMLFormat.chatStyles.contains("::-webkit-scrollbar"));
        // The chat styles must open with the element id that WebResourceFX.applyStyle targets when
        // it swaps page CSS.
        assertTrue(HTMLFormat.chatStyles.startsWith("<style id=\"jfx-style\">"));
    }
    
    @Test
    void shadingGivesTheSecondGlossaryCellItsBackground() {
        HTMLFormat.setStyles();
        // Unshaded, the second glossary cell is the default row cell; shading adds a grey
        // background with black text.
        assertEquals(HTMLFormat.defaultRowLeftAlign2, HTMLFormat.glossaryRowLeftAlign2);
        
        AppPreferences.shadeGlossaryRows = true;
        HTMLFormat.setStyles();
        assertTrue(HTMLFormat.glossaryRowLeftAlign2.contains("background:#EEEEEE;color:#000000"));
    }
    
    @Test
    void unsetAndShortColoursFallBack() {
        HTMLFormat.setStyles();
        // Both -1 and the short value 0xFF fall back to a red font, while the full ARGB value
        // 0xFF123456 gives background #123456.
        assertTrue(HTMLFormat.noMatchColorHTML.endsWith("color:red>"));
        assertTrue(HTMLFormat.matchColorHTML.contains("background:white"));
        
        AppPreferences.noMatchColorFont = 0xFF;
        AppPreferences.matchColor = 0xFF123456;
        HTMLFormat.setStyles();
        assertTrue(HTMLFormat.noMatchColorHTML.endsWith("color:red>"));
        assertTrue(HTMLFormat.matchColorHTML.contains("background:#123456"));
    }
    
    @Test
    void zeroBackgroundStillBuildsEveryStyle() {
        AppPreferences.background = 0;
        // Clearing the field first shows that setStyles builds it again rather than keeping an old
        // value, even with a zero background.
        HTMLFormat.matchboardStyles = null;
        HTMLFormat.setStyles();
        assertTrue(HTMLFormat.chatStyles.contains("background: #ffffff"));
        assertTrue(HTMLFormat.matchboardStyles.contains("font-weight: normal"));
    }
    
    @Test
    void alphaTurnsTheShadedCellsPlain() {
        HTMLFormat.setStyles();
        // White darkened by 0.92.
        assertTrue(HTMLFormat.TUContentRightColumn.contains("BGCOLOR=#eaeaea"));
        assertTrue(HTMLFormat.currentTUContentRightColumn.contains("border-color: #e15eb6"));
        
        AppPreferences.alpha = 0.8f;
        HTMLFormat.setStyles();
        // Once alpha is set, the right column loses its background colour and the current unit's
        // border uses #FF6600 instead.
        assertEquals("<TD WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT>", HTMLFormat.TUContentRightColumn);
        assertTrue(HTMLFormat.currentTUContentRightColumn.contains("#FF6600"));
    }
}
