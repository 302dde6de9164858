/*
 * Drives one new game, shared by every test, through the figures' events and choice dialogues.
 * Each test first moves the hero with enterArea and a placement, then walks into a figure. The
 * helpers chain as follows: talk opens a text, read checks and closes it, and choose answers the
 * dialogue that follows. Game state such as entityTable, itemCounts and hero stats carries over
 * between tests, because the screen is never rebuilt.
 */
package Welberel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Job 11: the figures' events and the choice dialogues with their outcomes. */
public class TalkTest {
    /**
     * Created once in start and reused by every test, so tests see each other's changes to the
     * game.
     */
    static GameScreen2 screen;

    @BeforeClass
    public static void start() {
        screen = Phone.newGame();
    }

    /** Walks into the figure ahead until its text shows, checks it and closes it. */
    static void talk(int key, int event) {
        // Holds the key until a text is showing, because a figure reacts only when the hero walks
        // into it.
        Phone.hold(key, "event " + event, () -> !screen.isDialogDone());
        read(event);
    }

    /** Waits for the text of `event`, checks it and closes it. */
    static void read(int event) {
        Phone.waitFor("event " + event, () -> !screen.isDialogDone());
        // The text shown must equal what loadDialogLines yields for the same event id.
        assertArrayEquals(screen.loadDialogLines(event), (String[]) Phone.get(screen, "dialogLines"));
        Phone.closeTexts();
    }

    /** Waits for choice dialogue `talk`, moves to `line` with the arrows and confirms it. */
    static void choose(int talk, int line) {
        GameScreen hud = Phone.hud();
        // Requiring talkIndex to match keeps an earlier dialogue, still in the same mode, from
        // satisfying the wait.
        Phone.waitFor("dialogue " + talk, () -> GameScreen.screenMode == 7 && Phone.num(hud, "talkIndex") == talk);
        while (Phone.num(hud, "dialogLine") != line) Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
    }

    @Test
    public void theOldManGivesInnerPowerForTheFirstAnswer() {
        screen.enterArea(1);
        Phone.placePx(16 * 24, 13 * 24);
        talk(Phone.UP, 8);
        GameScreen hud = Phone.hud();
        Phone.waitFor("dialogue 1", () -> GameScreen.screenMode == 7);
        Phone.press(Phone.UP);
        assertEquals("wraps up", 1, Phone.num(hud, "dialogLine"));
        Phone.press(Phone.DOWN);
        assertEquals("wraps down", 0, Phone.num(hud, "dialogLine"));
        // Read before answering, so the +25 promised by event 9 can be checked exactly.
        int limit = GameScreen.heroes[0].getStatLimit(3);
        choose(1, 0);
        read(9);
        assertEquals(limit + 25, GameScreen.heroes[0].getStatLimit(3));
    }

    @Test
    public void figuresOnMapsZeroOneAndThreeTalk() {
        screen.enterArea(0);
        Phone.placePx(1 * 24, 11 * 24);
        talk(Phone.UP, 1);
        screen.enterArea(1);
        Phone.placePx(14 * 24, 13 * 24);
        talk(Phone.UP, 6);
        talk(Phone.UP, 7);
        talk(Phone.UP, 7);
        Phone.place(8, 12);
        // Walking up from tile (8,12) carries the hero through the house door, which currentMap 3
        // confirms.
        Phone.hold(Phone.UP, "the house", () -> Phone.num(screen, "currentMap") == 3);
        talk(Phone.UP, 24);
    }

    @Test
    public void theThugsAskAndOnlyTheFirstAnswerFights() {
        screen.enterArea(0);
        Phone.placePx(3 * 24, 11 * 24);
        talk(Phone.UP, 2);
        // Answer 1 declines: the hero meets no fight, gameState stays 0 and hero 1 stays inactive.
        choose(0, 1);
        assertEquals(2, GameScreen2.entityTable[0][5][5]);
        assertFalse(GameScreen.heroes[1].isActive());
        assertEquals(0, Phone.num(screen, "gameState"));

        talk(Phone.UP, 2);
        // Answer 0 gives item 24 through event 3, then starts a fight against three foes with two
        // heroes; the DOWN, LEFT_SOFT pair ends it with gameState back at 0.
        choose(0, 0);
        read(3);
        assertEquals(1, GameScreen.itemCounts[24]);
        Phone.waitFor("the thugs' fight", () -> Phone.num(screen, "gameState") == 2);
        assertEquals(3, Phone.num(Phone.hud(), "enemyCount"));
        assertEquals("云青青 fights too", 2, Phone.num(Phone.hud(), "partySize"));
        Phone.press(Phone.DOWN);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor("the flight", () -> Phone.num(screen, "gameState") == 0);
        assertFalse(GameScreen.heroes[1].isActive());
    }

    @Test
    public void helpingTheScholarTurnsTheFighterAndTheSwordTeachesSkills() {
        screen.enterArea(1);
        Phone.placePx(11 * 24, 7 * 24);
        talk(Phone.UP, 11);
        // Declining dialogue 2 gives event 19; accepting dialogue 3 gives event 18 and sets
        // entityTable[1][0][5] to -1.
        choose(2, 1);
        read(19);
        choose(3, 0);
        read(18);
        assertEquals(-1, GameScreen2.entityTable[1][0][5]);

        Phone.placePx(5 * 24, 10 * 24);
        talk(Phone.UP, 20);
        Phone.fight();
        read(21);
        assertEquals("the way west opens", 1, GameScreen2.entityTable[1][0][7]);

        screen.enterArea(5);
        Phone.placePx(6 * 24, 5 * 24);
        talk(Phone.UP, 26);
        Phone.engage(Phone.UP);
        assertEquals("the boss brings three", 3, Phone.num(Phone.hud(), "enemyCount"));
        Phone.fight();
        read(29);
        // The sword is item 11; handing it over in event 22 takes its count back to 0.
        assertEquals(1, GameScreen.itemCounts[11]);

        screen.enterArea(1);
        Phone.placePx(11 * 24, 7 * 24);
        talk(Phone.UP, 22);
        read(23);
        assertEquals(0, GameScreen.itemCounts[11]);
        assertEquals("双连斩", 0, GameScreen.heroes[0].getSkillState(1));
        assertEquals("气疗术", 0, GameScreen.heroes[0].getSkillState(3));
        assertTrue(GameScreen2.entityTable[1][3][5] == -1);
    }
}
