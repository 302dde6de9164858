/*
 * Opens a new game from the title and checks how texts are laid out, paged and closed with the
 * right soft key. The start method waits for the opening text, so the first test can read it. The
 * second test closes any open text first, then shows its own.
 */
package Welberel;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 9: texts wrap into pages on a bottom or top panel, and the right soft key goes on. */
public class TextTest {
    static GameScreen2 screen;

    @BeforeClass
    public static void start() {
        Phone.title();
        Phone.pick(1);
        screen = Phone.screen();
        Phone.waitFor("the opening text", () -> !screen.isDialogDone());
    }

    /**
     * Joins every line of the current page into one string, so the checks ignore where lines
     * break.
     */
    static String shown() {
        StringBuffer all = new StringBuffer();
        for (StringBuffer line : (StringBuffer[]) Phone.get(screen, "textLines")) all.append(line);
        return all.toString();
    }

    @Test
    public void theOpeningTextShowsLineByLineAndCloses() {
        // Replays event 0 if the opening text has already closed, so the test does not depend on
        // running first.
        if (screen.isDialogDone()) screen.playEvent(0);
        // A [P] text sits at the bottom: panelY = screenHeight − panelHeight − 2, e.g. 320 − 80 −
        // 2 = 238.
        assertEquals("bottom panel", MainCanvas.screenHeight - Phone.num(screen, "panelHeight") - 2, Phone.num(screen, "panelY"));
        assertTrue(shown().startsWith("十八岁"));
        // Input stays locked while a text shows and is released only once the last line closes.
        assertTrue(GameScreen2.inputLocked);
        Phone.press(Phone.RIGHT_SOFT);
        // One press moves to the second line of event 0, whose colour tags stay in the text.
        assertTrue("colour tags stay for drawing", shown().contains("[A]左功能键[F]"));
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(screen.isDialogDone());
        assertFalse(GameScreen2.inputLocked);
    }

    @Test
    public void aLongTextIsPagedOnTheTopPanelWithNothingLost() {
        Phone.closeTexts();
        String words = "";
        // long enough for more than one page even where no CJK font is found and the glyphs measure narrow
        for (int i = 0; i < 16; i++) words += "[B]一二三四五六七八九十";
        // The [Q] tag puts the text on the top panel; the separate "[P]完" entry marks the end of
        // the long one.
        screen.showText(new String[] {"[Q]" + words, "[P]完"}, 0);
        assertEquals("top panel", Phone.num(screen, "boxPad") - 2, Phone.num(screen, "panelY"));
        String pages = shown();
        int lineCount = Phone.num(screen, "lineCount");
        StringBuffer[] lines = (StringBuffer[]) Phone.get(screen, "textLines");
        // The last line of the page holds text, so the first page is full.
        assertTrue("a full first page", lines[lineCount - 1].length() > 0);
        int count = 1;
        // Each press that leaves lineIndex at 0 shows another page of the first entry, which is
        // appended; the press that changes lineIndex shows "完".
        while (Phone.num(screen, "lineIndex") == 0) {
            Phone.press(Phone.RIGHT_SOFT);
            if (Phone.num(screen, "lineIndex") == 0) {
                pages += shown();
                count++;
            }
        }
        assertTrue(count > 1);
        // The [Q] tag is dropped while the [B] tags stay, so the pages joined equal words exactly.
        assertEquals(words, pages);
        assertEquals("完", shown());
        Phone.press(Phone.RIGHT_SOFT);
        assertTrue(screen.isDialogDone());
    }
}
