/*
 * Checks level 0's quest flow as kept in Game's static fields: entering the quest giver's zone
 * makes quest 0 active with its dialog, each gem raises quests[0][3], and coming back with three
 * ends the quest, leaving activeQuest at -1. Other tests cover the counts surviving
 * Emulator.restart, the timeout script run from questStartFrame, one message shown at a time, coin
 * counting with bonusTimer, and the sign's text. Each test moves the hero with place, which pauses
 * the app around the move, then waits frames for the game to react.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Level 0's quest, pickups and messages.
 */
public class QuestTest {

    /**
     * Parameter types for Game.showMessage: three ints, a boolean and an int.
     */
    static final Class<?>[] MESSAGE = {int.class, int.class, int.class, boolean.class, int.class};

    @Before
    public void setUp() throws Exception {
        Emulator.start();
    }

    @After
    public void tearDown() throws Exception {
        Emulator.stop();
    }

    static void place(int x, int y) throws Exception {
        // The hero is looked up on each call, so after Emulator.restart the move goes to whichever
        // hero Game then holds.
        Object hero = Emulator.get("Game", "hero");
        Emulator.access().pauseApp();
        Emulator.invoke(hero, "setPosition", new Class<?>[]{int.class, int.class, int.class}, x << 8, y << 8, 0);
        Emulator.invoke(hero, "saveLastPosition", new Class<?>[0]);
        Emulator.access().startApp();
        Emulator.waitFrames(2);
    }

    static int[] quest() throws Exception {
        // Row 0 of Game.quests; in these tests index 3 counts the gems found, and index 0 reads 2
        // once the quest has timed out.
        return ((int[][]) Emulator.get("Game", "quests"))[0];
    }

    // Waits until the message on screen is gone
    static void dialogGone() throws Exception {
        // Gives up after 60 frames without failing.
        for (int i = 0; i < 60 && Emulator.get("Game", "activeDialog") != null; i++) {
            Emulator.waitFrames(1);
        }
    }

    @Test
    public void bringingTheGemsCompletesTheQuest() throws Exception {
        // the quest giver's zone
        place(320, 590);
        Emulator.waitFrames(3);
        assertEquals(0, Emulator.getInt("Game", "activeQuest"));
        assertEquals("Find the 3 gems for me", Emulator.get("Game", "activeDialog"));
        // Pixel spots of the three gems; 25 frames at each are left for the pickup, after which
        // the count must read 1, then 2, then 3.
        int[][] gems = {{380, 205}, {60, 165}, {420, 605}};
        for (int i = 0; i < gems.length; i++) {
            place(gems[i][0], gems[i][1]);
            Emulator.waitFrames(25);
            assertEquals(i + 1, quest()[3]);
        }
        assertEquals("Found 3/3", Emulator.get("Game", "notice"));
        // Only one message shows at a time, so the old dialog must be gone before the closing line
        // can become the active dialog.
        dialogGone();
        place(320, 590);
        Emulator.waitFrames(3);
        // An activeQuest of -1 means no quest is active any more.
        assertEquals(-1, Emulator.getInt("Game", "activeQuest"));
        assertEquals("You found them all!", Emulator.get("Game", "activeDialog"));
        // the dialog box is drawn over the view, white with the text
        assertEquals(0xFFFFFF, Emulator.shot().getRGB(12, 245) & 0xFFFFFF);
    }

    @Test
    public void theQuestAndTheCoinsOutlastARestart() throws Exception {
        place(320, 590);
        Emulator.waitFrames(3);
        place(380, 205);
        place(60, 165);
        // Two gems and the coin at 300,305 are taken before the restart, leaving the third gem for
        // after it.
        place(300, 305);
        Emulator.waitFrames(25);
        assertEquals(2, quest()[3]);
        // After the restart, quest 0 is active again with its count of 2, and both coin counters
        // still read 2.
        Emulator.restart();
        assertEquals(0, Emulator.getInt("Game", "activeQuest"));
        assertEquals(2, quest()[3]);
        assertEquals(2, Emulator.getInt("Game", "pickupCount"));
        assertEquals(2, Emulator.getInt("Game", "collectibleCount"));
        dialogGone();
        place(420, 605);
        Emulator.waitFrames(25);
        place(320, 590);
        Emulator.waitFrames(3);
        assertEquals("You found them all!", Emulator.get("Game", "activeDialog"));
    }

    @Test
    public void aQuestPastItsTimeRunsItsTimeoutScript() throws Exception {
        place(320, 590);
        Emulator.waitFrames(3);
        dialogGone();
        // 20 seconds at 40 ms a frame is 500 frames
        Emulator.field("Game", "questStartFrame").setInt(null, Emulator.getInt("MathUtil", "frameCount") - 501);
        // Subtracting 501 puts the start one frame past that limit; questStartFrame is static,
        // hence the null target.
        Emulator.waitFrames(3);
        assertEquals(-1, Emulator.getInt("Game", "activeQuest"));
        assertEquals(2, quest()[0]);
        assertEquals("Too late...", Emulator.get("Game", "activeDialog"));
    }

    @Test
    public void oneMessageAtATime() throws Exception {
        // Message 81 is asked for while 80 is still shown, so 80 stays the active dialog.
        Emulator.call("Game", "showMessage", MESSAGE, 2, 80, 0, false, 2);
        Emulator.call("Game", "showMessage", MESSAGE, 2, 81, 0, false, 2);
        assertEquals("Hmm...", Emulator.get("Game", "activeDialog"));
        // the second shows once the first is gone
        for (int i = 0; i < 80 && !"Let's go!".equals(Emulator.get("Game", "activeDialog")); i++) {
            Emulator.waitFrames(1);
        }
        assertEquals("Let's go!", Emulator.get("Game", "activeDialog"));
    }

    @Test
    public void coinsCountAndLightTheBonusTime() throws Exception {
        // both coins of the level are counted when it loads
        assertEquals(2, Emulator.getInt("Game", "collectibleCount"));
        place(300, 305);
        Emulator.waitFrames(10);
        // The coin at 300,305 leaves pickupCount at 2 and starts bonusTimer; the gem taken after
        // it does not change the count.
        assertEquals(2, Emulator.getInt("Game", "pickupCount"));
        assertTrue(Emulator.getInt("Game", "bonusTimer") > 0);
        // gems are no coins
        place(380, 205);
        Emulator.waitFrames(10);
        assertEquals(2, Emulator.getInt("Game", "pickupCount"));
    }

    @Test
    public void theSignTalksWhenTheHeroActsInFrontOfIt() throws Exception {
        // just left of the sign, facing it
        place(378, 520);
        // Angle 0 is set directly, then key -5 is held for one frame to act, and four frames let
        // the sign's dialog come up.
        Emulator.field("Actor", "angle").setInt(Emulator.get("Game", "hero"), 0);
        Emulator.key(-5, 1);
        Emulator.waitFrames(4);
        assertEquals("Gems lie all over here", Emulator.get("Game", "activeDialog"));
    }
}
