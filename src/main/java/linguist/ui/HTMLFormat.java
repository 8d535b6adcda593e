/*
 * Supplies the HTML and CSS fragments that the boards concatenate around their content to draw
 * tables, cells, status columns, match badges and highlight spans. Fields with literal
 * initialisers are fixed when the class loads, reading the Colors values current at that moment.
 * Fields declared without a value stay null until setStyles() fills them from AppPreferences, so
 * setStyles() must run before any board uses them, and again after preferences change.
 * setStartMarkSpan() separately rebuilds the highlight span and the shared
 * Colors.highlightColorHTML value.
 */
package linguist.ui;

import java.awt.Color;

import linguist.AppPreferences;

/**
 * Class holding the strings for formatting HTML code used by the boards.
 */

public class HTMLFormat {
	/**
	 * Document wrappers: startHTML and startBody open a page, while endHTML closes the body and
	 * the page together, so a page needs just one closing fragment.
	 */
	public static String startHTML = "<HTML>";
	public static String startBody = "<BODY>";
	public static String endHTML = "</BODY></HTML>";
	public static String startGrid = "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=6 CELLPADDING=12>";
	public static String startStatusTable = "<TABLE WIDTH=50px BORDER=0 BORDERCOLOR=#000000 CELLSPACING=0 CELLPADDING=4>";
	public static String endTable = "</TABLE>";
	public static String sRow = "<TR>";
	public static String eRow = "</TR>";
	/**
	 * Built once at class load from Colors.highlightColorHTML; only setStartMarkSpan() refreshes
	 * it when the highlight preference changes.
	 */
	public static String startMarkSpan = "<span style=\"background:" + Colors.highlightColorHTML + "\">";
	public static String endMarkSpan = "</span>";
	/**
	 * Null until setStyles() runs; its content depends on whether a tinted number-bar colour could
	 * be derived.
	 */
	public static String currentTUContentRightColumn;
	public static String currentTUContextRightColumn;
	/**
	 * Cells marked with the #FF6600 orange border are the ones drawn for the current unit.
	 */
	public static String currentTUReviewLeftCol = "<TD BGCOLOR=" + Colors.reviewColorHTML + " style='border-width: 2px; border-style: solid; border-color: #FF6600'  VALIGN=CENTER ALIGN=LEFT>";
	
	public static String TURightColumn = "<TD WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
	public static String TUNotesColumn = "<TD WIDTH=100% COLSPAN=2 BORDER=0 COLOR=BLACK BGCOLOR=#90D3A7 VALIGN=TOP ALIGN=LEFT>";
	public static String TURightTargetNotesColumn = "<TD BORDER=0 COLOR=BLACK BGCOLOR=#90D3A7 VALIGN=TOP ALIGN=LEFT>";
	public static String TUAltTransColumn = "<TD COLSPAN=2 BORDER=0 COLOR=BLACK BGCOLOR=#F8DE16  VALIGN=TOP ALIGN=LEFT>";
	public static String TURightAltTransColumn = "<TD WIDTH=50% BORDER=0 COLOR=BLACK BGCOLOR=#F8DE16  VALIGN=TOP ALIGN=LEFT>";
	public static String TURightTargetAltTransColumn = "<TD BORDER=0 COLOR=BLACK BGCOLOR=#F8DE16 VALIGN=TOP ALIGN=LEFT>";

	public static String TURightColumnExact100;
	public static String TURightColumnExact101;
	public static String TURightColumnExact102;
	
	public static String TULeftColumn = "<TD WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=RIGHT>";
	/**
	 * Assigned by setStyles(): tinted with the number-bar colour when one is available, otherwise
	 * a plain borderless cell.
	 */
	public static String TUContentRightColumn;
	/**
	 * The approved and rejected variants share the review background and differ only in the 2px
	 * border colour.
	 */
	public static String TUContentReviewColumn = "<TD WIDTH=50% BGCOLOR=" + Colors.reviewColorHTML + " BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
	public static String TUContentApprovedColumn = "<TD WIDTH=50% BGCOLOR=" + Colors.reviewColorHTML + " style='border-width: 2px; border-style: solid; border-color: " + Colors.approvedColorHTML + "' VALIGN=CENTER ALIGN=LEFT>";
	public static String TUContentRejectedColumn = "<TD WIDTH=50% BGCOLOR=" + Colors.reviewColorHTML + " style='border-width: 2px; border-style: solid; border-color: " + Colors.rejectedColorHTML + "' VALIGN=CENTER ALIGN=LEFT>";
	public static String currentTUContentReviewColumn = "<TD WIDTH=50% BGCOLOR=" + Colors.reviewColorHTML + " style='border-width: 2px; border-style: solid; border-color: #FF6600' VALIGN=CENTER ALIGN=LEFT>";
	
	public static String TUReviewLeftCol = "<TD WIDTH=50% BORDER=0 BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=CENTER ALIGN=LEFT>";	
	public static String TUStatusColumn = "<TD WIDTH=5% VALIGN=TOP ALIGN=LEFT>";
	/**
	 * Status cell of the current unit: the same width as TUStatusColumn plus the orange
	 * current-unit border.
	 */
	public static String TUStatusColumnCurrent = "<TD WIDTH=5% style='border-width: 2px; border-style: solid; border-color: #FF6600' VALIGN=TOP ALIGN=LEFT>";
	public static String TUReviewStatusColumn = "<TD WIDTH=5% style='border-width: 1px; border-style: solid; border-color: " + Colors.reviewColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=TOP ALIGN=LEFT>";
	public static String TUReviewStatusColumnCurrent = "<TD WIDTH=5% style='border-width: 2px; border-style: solid; border-color: #FF6600' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=TOP ALIGN=LEFT>";
	public static String TUApprovedStatusColumn = "<TD WIDTH=5% style='border-width: 2px; border-style: solid; border-color: " + Colors.approvedColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=TOP ALIGN=LEFT>";
	public static String TURejectedStatusColumn = "<TD WIDTH=5% style='border-width: 2px; border-style: solid; border-color: " + Colors.rejectedColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=TOP ALIGN=LEFT>";

	/**
	 * Closes every cell opened by the TD fragments in this class, so each of them needs one eCol
	 * after its content.
	 */
	public static String eCol = "</TD>";
	public static String startTableTarget = "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=4 CELLPADDING=8>";
	/**
	 * Set by setStyles() together with currentTUTargetLeftColumn, from the same branch that
	 * decides between tinted and plain cells.
	 */
	public static String TUTargetLeftColumn;
	public static String TUTargetReviewLeftCol = "<TD WIDTH=100% BORDER=0 BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=CENTER ALIGN=LEFT>";
	public static String TUTargetApprovedLeftCol = "<TD WIDTH=100% style='border-width: 2px; border-style: solid; border-color: " + Colors.approvedColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=CENTER ALIGN=LEFT>";
	
	public static String TUTargetRejectedLeftCol = "<TD WIDTH=100% style='border-width: 2px; border-style: solid; border-color: " + Colors.rejectedColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=CENTER ALIGN=LEFT>";
	public static String TUTargetReviewStatusColumn = "<TD style='border-width: 1px; border-style: solid; border-color: "+ Colors.reviewColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=TOP ALIGN=CENTER>";
	public static String TUTargetApprovedStatusColumn = "<TD style='border-width: 2px; border-style: solid; border-color: " + Colors.approvedColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=TOP ALIGN=CENTER>";
	public static String TUTargetRejectedStatusColumn = "<TD style='border-width: 2px; border-style: solid; border-color: "+ Colors.rejectedColorHTML + "' BGCOLOR=" + Colors.reviewColorHTML + " VALIGN=TOP ALIGN=CENTER>";
	
	public static String TUTargetCurrentStatusColumn = "<TD style='border-width: 2px; border-style: solid; border-color: #FF6600' VALIGN=TOP ALIGN=CENTER>";
	public static String TUTargetStatusColumn = "<TD VALIGN=TOP ALIGN=CENTER>";

	public static String currentTUTargetLeftColumn;
	public static String currentTUTargeNoContentColumn = "<TD WIDTH=100% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
	public static String currentTUTargetRightCol = "<TD style='border-width: 2px; border-style: solid; border-color: #FF6600' VALIGN=CENTER ALIGN=RIGHT>";
	public static String currentTUTargetReviewLeftCol = "<TD style='border-width: 2px; border-style: solid; border-color: #FF6600' BGCOLOR=" + Colors.reviewColorHTML + "  VALIGN=CENTER ALIGN=LEFT>";

	public static String startTableQA = "<TABLE WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=2>";
	/**
	 * Left and right QA cells are identical strings; only the status cell uses a different
	 * background.
	 */
	public static String TULeftColQA = "<TD WIDTH=50% BORDER=0 BGCOLOR=#9C27B0 VALIGN=CENTER ALIGN=LEFT>";
	public static String TURightColQA = "<TD WIDTH=50% BORDER=0 BGCOLOR=#9C27B0 VALIGN=CENTER ALIGN=LEFT>";
	public static String TUStatusColQA = "<TD WIDTH=50% BGCOLOR=#92AD6F VALIGN=CENTER ALIGN=LEFT>";
	public static String startTableGlossary = "<TABLE ALIGN=CENTER WIDTH=100% BORDER=0 BORDERCOLOR=#000000 CELLSPACING=2 CELLPADDING=4>";
	public static String startTableStats2 = "<table width=100% BORDER=0 CELLSPACING=1 CELLPADDING=3 ALIGN=LEFT style='margin-bottom:20px'>";

	public static String AALeftCol = "<TD WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
	/**
	 * These second variants are built in setStyles() because their borders and text take the bar
	 * colours derived from the font brightness.
	 */
	public static String AALeftCol2;
	public static String FMLeftCol = "<TD COLSPAN=2 WIDTH=100% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
	public static String FMLeftCol2;
	public static String defaultRowLeftAlign2;
	public static String glossaryRowLeftAlign;
	public static String glossaryRowLeftAlign2;
	public static String glossaryShadeRowColor;
	public static String currentDictionaryLeftCol = "<TD VALIGN=CENTER ALIGN=LEFT>";
	public static String currentDictionaryLeftCol2;

	/**
	 * Filled by setStyles() after styles, because it embeds that stylesheet in an opening
	 * HTML/BODY/TABLE prefix.
	 */
	public static String startTMXResultHTML;
	public static String htmlBackgroundColor;
	public static String htmlForegroundColor;
	public static String noMatchColorHTML;
	public static String punctuationDifferenceColorHTML;
	public static String matchColorHTML;
	public static String matchColorHTML2;
	public static String matchColorHTMLNoMT;
	public static String subStart;
	public static String subEnd;
	public static String barBackgroundColor;
	public static String barFontColor;	
	public static String barBackgroundHitsColor;
	
	/**
	 * Badge spans for match types; setStyles() sizes all of them one point below the target font
	 * size.
	 */
	public static String match100SDL;
	public static String matchFuzzySDL;
	public static String match100;
	public static String match101;
	public static String match102;		
	public static String matchMT;	
	public static String matchHT;
	public static String matchFuzzy;
	public static String matchAA;
	
	/**
	 * Built in setStyles() with a 1px border in the link colour.
	 */
	public static String divFilteredTU;

	/**
	 * Stylesheets assembled by setStyles(), one per kind of view; each reads different font
	 * preferences.
	 */
	public static String styles;
	public static String glossaryStyles;
	public static String projectStyles;
	public static String matchboardStyles;
	public static String chatStyles;

	/**
	 * Only assigned when a tool-bar background preference is set, so it may stay null or keep an
	 * earlier value.
	 */
	public static String toolBarColorHTML;
	
	/**
	 * Rebuilds every preference-dependent fragment from AppPreferences in one pass. Colours are
	 * stored as ARGB ints; Integer.toHexString gives eight digits for an opaque colour, and
	 * substring(2) strips the alpha byte to leave a CSS hex triple. Where a preference can be -1
	 * or too short, it falls back to a named colour.
	 */
	public static void setStyles() {
		String linkHTMLColor = "";
		String scrollBarCSS = "";
		String selectionCSS = "";
		// The theme picks the link colour used by the project and chat styles and whether
		// scrollbar CSS is emitted; the selection rule is the same in both branches.
		if (AppPreferences.theme.equals("Dark")) {
			linkHTMLColor = "white";
			scrollBarCSS = "::-webkit-scrollbar { width: 14px; } ::-webkit-scrollbar-track { background: #2b2b2b; } ::-webkit-scrollbar-thumb { background: #4e4e4e; border-radius: 10px; border: 3px solid #2b2b2b; } ::-webkit-scrollbar-thumb:hover { background: #606060; } ";
			selectionCSS = "::selection { background: #82436F; color: #ffffff; } ";
		} else {
			// Worked example: 0xFF00715F prints as "ff00715f", and dropping the first two
			// characters gives "#00715f".
			linkHTMLColor = "#" + Integer.toHexString(0xFF00715F).substring(2);
			selectionCSS = "::selection { background: #82436F; color: #ffffff; } ";
		}
		String weight = "";
		if (AppPreferences.mbfontstyle == 1) weight = "bold";
		else weight = "normal";
		// General table style: cell text uses the foreground colour and the base font size, while
		// links are one point smaller and have no underline.
		styles = "<head><style type=\"text/css\"> table, td { color: #" + Integer.toHexString(AppPreferences.foreground).substring(2) + "; font-size: " + Integer.toString(AppPreferences.fontsize) + "pt; font-family: " + AppPreferences.fontname
				+ "; } a[href] { color: #" + Integer.toHexString(AppPreferences.linkColor).substring(2) + "; font-size: " + Integer.toString(AppPreferences.fontsize - 1) + "pt; font-family: " + AppPreferences.fontname + "; text-decoration: none; }"
				+ "</style></head>";
		int fsize = 0;
		
		// Test mode switches the table text to a second font size; the link size in projectStyles
		// stays on tfontsize either way.
		if (!AppPreferences.testMode) fsize = AppPreferences.tfontsize;
		else fsize = AppPreferences.tfontsize2;
		
		projectStyles = "<head><style type=\"text/css\"> table, td { color: #" + Integer.toHexString(AppPreferences.tforeground).substring(2) + "; font-size: " + Integer.toString(fsize) + "pt; font-family: " + AppPreferences.tfontname
				+ "; } a[href] { color: "+ linkHTMLColor +"; font-size: " + Integer.toString(AppPreferences.tfontsize) + "pt; font-family: " + AppPreferences.tfontname + "; text-decoration: none; }"
				+ "</style></head>";
		// A zero background gives one hex digit, so it falls back to white, as the unset colours
		// below do.
		String chatBackground = Integer.toHexString(AppPreferences.background);
		if (chatBackground.length() > 2) chatBackground = chatBackground.substring(2);
		else chatBackground = "ffffff";
		// The chat stylesheet is a bare style element for a web view, not a head block, and its
		// sizes are in px rather than pt. Theme-dependent selection and scrollbar rules come
		// first.
		chatStyles = "<style id=\"jfx-style\"> " + selectionCSS + scrollBarCSS + "body { margin: 10px 35px 20px 20px; background: #" + chatBackground + "; color: #" + Integer.toHexString(AppPreferences.foreground).substring(2) + "; font-size: " + Integer.toString(AppPreferences.tfontsize)
		+ "px; font-family: " + AppPreferences.fontname + "; } a[href] { color: "+ linkHTMLColor +"; font-size: " + Integer.toString(AppPreferences.tfontsize-1) + "px; font-family: " + AppPreferences.fontname + " }"
		+ "#user { color: " + linkHTMLColor +"; font-size: " + Integer.toString(AppPreferences.tfontsize) + "px; font-family: " + AppPreferences.fontname + "; text-align: right; line-height: 1.5; padding: 0px 20px 0px 20px; } #chat { font-size: " + Integer.toString(AppPreferences.tfontsize) + "px; font-family: " + AppPreferences.fontname + "; line-height: 1.5; box-shadow: 0 4px 10px rgba(0,0,0,0.25), 0 0 5px rgba(0,0,0,0.1); padding: 1px 10px 1px 10px; }"
		+ "</style>";
		// Glossary and match-board styles also cover div elements and add an .altHref class that
		// looks like plain text instead of a link.
		glossaryStyles = "<head><style type=\"text/css\"> table, td, div { color: #" + Integer.toHexString(AppPreferences.foreground).substring(2) + "; font-size: " + Integer.toString(AppPreferences.fontsize) + "pt; font-family: " + AppPreferences.fontname
				+ "; } a[href] { color: #" + Integer.toHexString(AppPreferences.linkColor).substring(2) + "; font-size: " + Integer.toString(AppPreferences.fontsize) + "pt; font-family: " + AppPreferences.fontname
				+ "; text-decoration: none; } .altHref { color: #" + Integer.toHexString(AppPreferences.foreground).substring(2) + "; font-size: " + Integer.toString(AppPreferences.fontsize) + "pt; font-family: " + AppPreferences.fontname
				+ "; text-decoration: none; } </style></head>";
		// Match-board text uses its own font name and size, with a weight of bold only when
		// mbfontstyle is 1.
		matchboardStyles = "<head><style type=\"text/css\"> table, td, div { color: #" + Integer.toHexString(AppPreferences.foreground).substring(2) + "; font-size: " + Integer.toString(AppPreferences.mbfontsize) + "pt; font-weight: " + weight + "; font-family: " + AppPreferences.mbfontname
				+ "; } a[href] { color: #" + Integer.toHexString(AppPreferences.linkColor).substring(2) + "; font-size: " + Integer.toString(AppPreferences.mbfontsize) + "pt; font-weight: " + weight + "; font-family: " + AppPreferences.mbfontname
				+ "; text-decoration: none; } .altHref { color: #" + Integer.toHexString(AppPreferences.foreground).substring(2) + "; font-size: " + Integer.toString(AppPreferences.mbfontsize) + "pt; font-weight: " + weight + "; font-family: " + AppPreferences.mbfontname
				+ "; text-decoration: none; } </style></head>";
		// Superscript markers are plain red on an opaque black project foreground and a lighter
		// red (#ff6666) otherwise.
		if (AppPreferences.pforeground == 0xFF000000) subStart = "<sup style=\"color:red;font:bold;font-size:" + Integer.toString(AppPreferences.tfontsize - 1) + "pt\">";
		else subStart = "<sup style=\"color:#ff6666;font:bold;font-size:" + Integer.toString(AppPreferences.tfontsize - 1) + "pt\">";
		subEnd = "</sup>";
		divFilteredTU = "<span style='border-width: 1px; border-style: solid; border-color: #" + Integer.toHexString(AppPreferences.linkColor).substring(2) + "' align=right>";
		// The two SDL badges use fixed colours; the others take their backgrounds from Colors.
		// match101 and match102 share the context-match colour.
		match100SDL = "<span style=\"color:white;background:black;font-size:" + Integer.toString(AppPreferences.tfontsize - 1) + "pt\">";
		matchFuzzySDL = "<span style=\"color:white;background:#e60000;font-size:" + Integer.toString(AppPreferences.tfontsize - 1) + "pt\">";
		match100 = "<span style=\"color:white;background:" + Colors.colorMemoryExactMatchHTML + ";font-size:" + Integer.toString(AppPreferences.tfontsize - 1) + "pt\">";
		match101 = "<span style=\"color:white;background:" + Colors.colorMemoryContextMatchHTML + ";font-size:" + Integer.toString(AppPreferences.tfontsize - 1) + "pt\">";
		match102 = "<span style=\"color:white;background:" + Colors.colorMemoryContextMatchHTML + ";font-size:" + Integer.toString(AppPreferences.tfontsize - 1) + "pt\">";		
		matchMT = "<span style=\"color:white;background:" + Colors.colorMTHTML + ";font-size:" + Integer.toString(AppPreferences.tfontsize - 1) + "pt\">";	
		matchHT = "<span style=\"color:white;background:" + Colors.colorGlossaryHTML + ";font-size:" + Integer.toString(AppPreferences.tfontsize - 1) + "pt\">";
		matchFuzzy = "<span style=\"color:white;background:" + Colors.colorFuzzyMatch + ";font-size:" + Integer.toString(AppPreferences.tfontsize - 1) + "pt\">";
		matchAA = "<span style=\"color:white;background:" + Colors.colorTRHTML + ";font-size:" + Integer.toString(AppPreferences.tfontsize - 1) + "pt\">";

		// perceived brightness of the font colour decides light or dark bar colours
		Color fontColor = new Color(AppPreferences.foreground);	int grey = 0;
	    // Weighted sum of the channels, for example mid-grey 128,128,128 gives 38.272 + 75.136 +
	    // 14.592 = 128, which is below 140, so the light bar colours are chosen.
	    grey = (int)(fontColor.getRed() * .299 + fontColor.getGreen() * .587 + fontColor.getBlue() * .114);
		if (grey < 140) {
			Color c = new Color(AppPreferences.foreground);
			// The bar font colour is the foreground in both branches; only the background and
			// shade values change.
			barFontColor = "#" + Integer.toHexString(c.getRGB()).substring(2);
			barBackgroundColor = "#DDDDDD";
			barBackgroundHitsColor = "#EEEEEE";
			glossaryShadeRowColor = "#EEEEEE";
		} else {
			Color c = new Color(AppPreferences.foreground);
			barFontColor = "#" + Integer.toHexString(c.getRGB()).substring(2);
			barBackgroundColor = "#444444";
			barBackgroundHitsColor = "#222222";
			glossaryShadeRowColor = "#111111";
		}		
		// Bordered cell whose 1px border uses the bar background, so it depends on the brightness
		// branch above.
		defaultRowLeftAlign2 = "<TD WIDTH=50% style='border-width: 1px; border-style: solid; border-color: " + barBackgroundColor + "' VALIGN=CENTER ALIGN=LEFT>";
		// Without shading both glossary cell variants are the bordered cell. With shading, rows
		// can alternate between a plain cell and one filled with the shade colour.
		if (!AppPreferences.shadeGlossaryRows) {
			glossaryRowLeftAlign = defaultRowLeftAlign2;
			glossaryRowLeftAlign2 = defaultRowLeftAlign2;
		} else {
			glossaryRowLeftAlign = "<TD WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
			glossaryRowLeftAlign2 = "<td WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT style='background:" + glossaryShadeRowColor + ";color:" + barFontColor + "'>";
		}
		currentDictionaryLeftCol2 = "<td BORDER=0 VALIGN=CENTER ALIGN=LEFT style='background:" + glossaryShadeRowColor + ";color:" + barFontColor + "'>";
		AALeftCol2 = "<td WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT style='border-width: 1px; border-style: solid; border-color:" + barBackgroundColor + ";color:" + barFontColor + "'>";
		FMLeftCol2 = "<td COLSPAN=2 WIDTH=100% BORDER=0 VALIGN=CENTER ALIGN=LEFT style='border-width: 1px; border-style: solid; border-color: " + barBackgroundColor + "'>";
		// Must follow the assignment of styles, because it copies the string and will not reflect
		// a later change to it.
		startTMXResultHTML = "<HTML>" + styles + "<BODY>" + "<TABLE align=center WIDTH=98% BORDER=0 BORDERCOLOR=#000000 CELLPADDING=2 CELLSPACING=2>";

		String htmlColor = "";
		String htmlColor2 = "";
		String htmlColorFont = "";
		// -1 means no custom colour. The no-match text is red by default and is drawn struck
		// through, while punctuation differences are underlined in the same colour.
		if(AppPreferences.noMatchColorFont != -1) {
			htmlColorFont = Integer.toHexString(AppPreferences.noMatchColorFont);
			if(htmlColorFont.length() > 2)
				htmlColorFont ="#" + htmlColorFont.substring(2);
			else
				htmlColorFont = "red";
		} else
			htmlColorFont = "red";
		noMatchColorHTML = "<span style=text-decoration:line-through;color:" + htmlColorFont + ">";
		punctuationDifferenceColorHTML = "<span style=text-decoration:underline;color:" + htmlColorFont + ">";
		
		// The two match background colours default to white; the length check keeps substring(2)
		// from running on a hex string of two digits or fewer.
		if(AppPreferences.matchColor != -1) {
			htmlColor = Integer.toHexString(AppPreferences.matchColor);
			if(htmlColor.length() > 2)
				htmlColor ="#" + htmlColor.substring(2);
			else
				htmlColor = "white";
		} else
			htmlColor = "white";
		if(AppPreferences.matchColor2 != -1) {
			htmlColor2 = Integer.toHexString(AppPreferences.matchColor2);
			if(htmlColor2.length() > 2)
				htmlColor2 ="#" + htmlColor2.substring(2);
			else
				htmlColor2 = "white";			
		} else
			htmlColor2 = "white";
		// htmlColorFont is reused here for the match text colour, so the no-match spans must be
		// built before this overwrites it.
		if(AppPreferences.matchColorFont != -1) {
			htmlColorFont = Integer.toHexString(AppPreferences.matchColorFont);
			if(htmlColorFont.length() > 2)
				htmlColorFont ="#" + htmlColorFont.substring(2);
			else
				htmlColorFont = "white";
		} else
			htmlColorFont = "white";
		// matchColorHTMLNoMT is the same as matchColorHTML but adds the notranslate class.
		matchColorHTML = "<span style=background:" + htmlColor + ";color:" + htmlColorFont + ">";
		matchColorHTML2 = "<span style=background:" + htmlColor2 + ";color:" + htmlColorFont + ">";
		matchColorHTMLNoMT = "<span class=\"notranslate\" style=background:" + htmlColor + ";color:" + htmlColorFont + ">";
		// Both second target colours default to white when unset or too short.
		if(AppPreferences.tbackground2 != -1) {
			String s = Integer.toHexString(AppPreferences.tbackground2);
			if(s.length() > 2)
				htmlBackgroundColor = "#" + s.substring(2);
			else
				htmlBackgroundColor = "white";
		} else
			htmlBackgroundColor = "white";
		if(AppPreferences.tforeground2 != -1) {
			String s = Integer.toHexString(AppPreferences.tforeground2);
			if(s.length() > 2)
				htmlForegroundColor = "#" + s.substring(2);
			else
				htmlForegroundColor = "white";
		} else
			htmlForegroundColor = "white";		
		
		// Number-bar colour: with alpha at -1, a zero background becomes one of two fixed colours
		// chosen by the link colour, and any other background is darkened by GridPanel.darker with
		// a factor of .92, keeping the original if that returns null.
		int c = AppPreferences.background;
		if (AppPreferences.alpha == -1) {
			if (c == 0) {
				if (AppPreferences.linkColor == -256) c = -14277082;
				else c = -1381654;
			} else if (c != 0) {			
				Color col = new Color(c);
				col = GridPanel.darker(col, .92);
				if (col != null) c = col.getRGB();
			}
		}
		// An unset preference leaves toolBarColorHTML as it was; a value that is set but gives two
		// or fewer hex digits becomes #444444.
		if (AppPreferences.toolBarsBackground != -1) {
			String s = Integer.toHexString(AppPreferences.toolBarsBackground);
			if(s.length() > 2)
				toolBarColorHTML = "#" + s.substring(2);
			else
				toolBarColorHTML = "#444444";
		}
		String hex = Integer.toHexString(c);
		// The fixed border colour 225,94,182 is opaque, so its hex string is "ffe15eb6" and the
		// border becomes #e15eb6.
		int rgb = new Color(225,94,182).getRGB();
		String borderHex = Integer.toHexString(rgb);
		String borderColor = "#" + borderHex.substring(2);
		// Tinted cells are used only when alpha is -1 and the derived colour has more than two hex
		// digits; any other case gives plain cells with orange or blue borders.
		if( hex.length() > 2 && AppPreferences.alpha == -1) {
			String numberBarColorHTML =  "#" + hex.substring(2);
			TUContentRightColumn = "<TD WIDTH=50% BGCOLOR=" + numberBarColorHTML + " BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
			TUTargetLeftColumn = "<TD WIDTH=100% VALIGN=CENTER ALIGN=LEFT>";
			// The current target cell takes a 1px border in the theme's link colour.
			currentTUTargetLeftColumn = "<TD WIDTH=100% style='font-size: 100%; border-width: 1px; border-style: solid; border-color: " + linkHTMLColor + "' VALIGN=CENTER ALIGN=LEFT>";			
			if (AppPreferences.theme.equals("Dark")) currentTUContentRightColumn = "<TD WIDTH=50% BGCOLOR=" + numberBarColorHTML + " style='border-width: 1px; border-style: solid; border-color: gray' VALIGN=CENTER ALIGN=LEFT>";
			else currentTUContentRightColumn = "<TD WIDTH=50% BGCOLOR=" + numberBarColorHTML + " style='border-width: 1px; border-style: solid; border-color: white' VALIGN=CENTER ALIGN=LEFT>";
			currentTUContentRightColumn = "<TD WIDTH=50% BGCOLOR=" + numberBarColorHTML + " style='border-width: 1px; border-style: solid; border-color: " + borderColor + "' VALIGN=CENTER ALIGN=LEFT>";
			// The context variant of the current unit uses a 2px blue border instead of the pink
			// one.
			currentTUContextRightColumn = "<TD WIDTH=50% BGCOLOR=" + numberBarColorHTML + " style='border-width: 2px; border-style: solid; border-color: #03A9F4' VALIGN=CENTER ALIGN=LEFT>";
		} else {
			// Fallback branch: no background colour is emitted, and the current-unit cells are
			// marked only by their borders.
			TUContentRightColumn = "<TD WIDTH=50% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
			TUTargetLeftColumn = "<TD WIDTH=100% BORDER=0 VALIGN=CENTER ALIGN=LEFT>";
			currentTUTargetLeftColumn = "<TD WIDTH=100% style='border-width: 1px; border-style: solid; border-color: #FF6600' VALIGN=CENTER ALIGN=LEFT>";
			currentTUContentRightColumn = "<TD WIDTH=50% style='border-width: 1px; border-style: solid; border-color: #FF6600' VALIGN=CENTER ALIGN=LEFT>";
			currentTUContextRightColumn = "<TD WIDTH=50% style='border-width: 1px; border-style: solid; border-color: #03A9F4' VALIGN=CENTER ALIGN=LEFT>";
		}
	}

	/**
	 * Updates the shared Colors.highlightColorHTML as well as startMarkSpan, so other users of
	 * that Colors field see the new highlight. The preference is an ARGB int whose first two hex
	 * digits are dropped.
	 */
	public static void setStartMarkSpan() {
		Colors.highlightColorHTML = "#" + Integer.toHexString(AppPreferences.highlightColor).substring(2);
		startMarkSpan = "<span style=\"background:" + Colors.highlightColorHTML + "\">";
	}
}
