import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Level 6: what the hero's and the companion's code handles, worked with the keys.
 */
public class Level6Test {

    /**
     * Parameter list for the reflective calls that take one int: startLevel and findActor.
     */
    static final Class<?>[] INT = {int.class};
    /**
     * Raw key codes handed to the display's keyPressed and keyReleased.
     */
    static final int LEFT = -3, RIGHT = -4, UP = -1;

    Object hero, companion;

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        // Game state is changed only between pauseApp and startApp, so no frame runs halfway
        // through a change.
        Emulator.access().pauseApp();
        Emulator.call("Game", "startLevel", INT, 6);
        // Read after startLevel, since starting a level gives a new hero object; a later test
        // reads it again after startLevel(0).
        hero = Emulator.get("Game", "hero");
        companion = Emulator.get("Game", "companion");
        Emulator.access().startApp();
        // Two frames so the level has run before any test looks at it.
        Emulator.waitFrames(2);
    }

    @After
    public void tearDown() throws Exception {
        Emulator.stop();
    }

    static Object find(int id) throws Exception {
        return Emulator.call("Game", "findActor", INT, id);
    }

    static int state(Object a) throws Exception {
        return Emulator.intOf(a, "state");
    }

    /**
     * x and y are pixels; positions are kept with 8 fraction bits, so 320 px is passed as 320 << 8
     * = 81920.
     */
    static void place(Object a, int x, int y) throws Exception {
        Emulator.access().pauseApp();
        // off any platform it rode
        Emulator.field("Player3", "platform").set(a, null);
        Emulator.invoke(a, "setPosition", new Class<?>[]{int.class, int.class, int.class}, x << 8, y << 8, 0);
        // The new spot also becomes the last saved position.
        Emulator.invoke(a, "saveLastPosition", new Class<?>[0]);
        Emulator.access().startApp();
        // Two frames so the game has run from the new spot before the caller goes on.
        Emulator.waitFrames(2);
    }

    // Holds a key for some frames; true when a watched actor passed through a state meanwhile
    static boolean hold(int key, int frames, Object a, int watch) throws Exception {
        // Sampled after each frame, so a state that starts and ends between two samples is missed.
        // With a null actor nothing is watched and the result is false.
        boolean seen = false;
        Emulator.display().keyPressed(key);
        for (int i = 0; i < frames; i++) {
            Emulator.waitFrames(1);
            seen |= a != null && state(a) == watch;
        }
        Emulator.display().keyReleased(key);
        // Two frames after the release for the game to act on it.
        Emulator.waitFrames(2);
        return seen;
    }

    // Waits up to some frames for an actor to reach a state
    static boolean reaches(Object a, int watch, int frames) throws Exception {
        // Returns at once if the actor is already in the state, and waits at most the given number
        // of frames.
        for (int i = 0; i < frames && state(a) != watch; i++) {
            Emulator.waitFrames(1);
        }
        // Checked once more, so a state reached on the last frame still counts.
        return state(a) == watch;
    }

    // Faces up at (x, y), lets a switch be ready to use again, and presses 5
    static void use(Object a, int x, int y) throws Exception {
        place(a, x, y);
        // One frame of UP only turns the actor to face up.
        hold(UP, 1, null, 0);
        Emulator.waitFrames(25);
        Emulator.key(Canvas.KEY_NUM5, 1);
    }

    void takeCompanion() throws Exception {
        // The result is ignored: if the hero never reaches state 0, the assertion below fails
        // instead.
        reaches(hero, 0, 20);
        Emulator.key(Canvas.KEY_STAR, 1);
        Emulator.waitFrames(2);
        assertSame(companion, Emulator.get("Game", "player"));
    }

    @Test
    public void switchesOpenAndCloseTheGateAndTheHookWorksOne() throws Exception {
        Object gate = find(101);
        use(hero, 320, 272);
        // The gate (actor 101) is in state 102 once opened here and back in 101 once closed below.
        assertTrue(reaches(gate, 102, 30));
        place(hero, 380, 260);
        hold(UP, 20, null, 0);
        // Walking up the gate's lane to above y 190 shows the gate is open.
        assertTrue(Emulator.px(hero, "posY") < 190);
        // the companion closes it again
        takeCompanion();
        use(companion, 320, 268);
        assertTrue(reaches(gate, 101, 40));
        // Star hands control back to the hero.
        Emulator.key(Canvas.KEY_STAR, 1);
        // the hook, picked up, reaches the switch 30 px up, which starts the pillar
        place(hero, 140, 730);
        hold(UP, 8, null, 0);
        // Picking up the hook makes weapon 2 the current one.
        assertEquals(2, Emulator.getInt("Player3", "currentWeapon"));
        use(hero, 440, 380);
        assertTrue(reaches(find(102), 162, 50));
        assertEquals(102, state(find(104)));
    }

    @Test
    public void windLiftsAndRopesAndSwingsAreCaught() throws Exception {
        place(hero, 100, 470);
        assertTrue(hold(UP, 20, hero, 125));
        assertTrue(Emulator.px(hero, "altitude") > 30);
        // the rope carries the hero over the pit to its other end
        place(hero, 160, 475);
        assertTrue(hold(UP, 3, hero, 134));
        reaches(hero, 0, 40);
        assertTrue(Emulator.px(hero, "posX") > 280);
        place(hero, 165, 540);
        assertTrue(hold(RIGHT, 16, hero, 145));
        // 5 lets go of the trapeze
        Emulator.key(Canvas.KEY_NUM5, 1);
        takeCompanion();
        // the companion walks into its swing as the swing comes back to the bank
        for (int i = 0; i < 100 && Emulator.px(find(115), "posX") > 180; i++) {
            Emulator.waitFrames(1);
        }
        place(companion, 165, 640);
        assertTrue(hold(RIGHT, 8, companion, 102));
        // 5 jumps off the swing
        Emulator.key(Canvas.KEY_NUM5, 1);
        reaches(companion, 0, 40);
        place(companion, 140, 725);
        assertTrue(hold(RIGHT, 6, companion, 101));
    }

    @Test
    public void platformsCarryTheHero() throws Exception {
        // the hero works the machine of the jumping platform, whose platform 0 stamps
        place(hero, 505, 566);
        hold(LEFT, 1, null, 0);
        Emulator.key(Canvas.KEY_NUM5, 1);
        // State 146 while the hero works the machine.
        assertEquals(146, state(hero));
        Emulator.key(Canvas.KEY_NUM0, 1);
        // Platform 133 reaches state 101 within 10 frames of the stamp.
        assertTrue(reaches(find(133), 101, 10));
        Emulator.waitFrames(20);
        Emulator.key(Canvas.KEY_NUM5, 1);
        // the hero jumps onto the row of boxes
        place(hero, 290, 380);
        hold(RIGHT, 18, null, 0);
        // Kind 3 is the box row, whose top is 20 px up.
        assertEquals(3, Emulator.intOf(Emulator.of(hero, "platform"), "kind"));
        assertEquals(20, Emulator.px(hero, "altitude"));
        // off the raised patch onto the lift, which carries it
        place(hero, 560, 450);
        Emulator.waitFrames(20);
        hold(RIGHT, 16, null, 0);
        Object lift = Emulator.of(hero, "platform");
        assertEquals(35, Emulator.intOf(lift, "kind"));
        // each edge jump starts the walk delay (80 ms against the edge) over for the next edge
        assertTrue(Emulator.intOf(hero, "edgeWalkTime") <= 80);
        // the beam pushes the hero east and starts the arc platform, boarded from the patch east
        // of it as it passes below, heading west
        place(hero, 480, 640);
        Emulator.waitFrames(10);
        assertTrue(Emulator.px(hero, "posX") > 520);
        Object arc = find(128);
        assertTrue(state(arc) > 101);
        // an angle of -45 is 315: on the 40 by 20 ellipse, right of and above the centre
        int[] offset = new int[2];
        Emulator.invoke(arc, "computeOffset", new Class<?>[]{int.class, int.class, int.class, int[].class}, 40, 20, -45, offset);
        assertTrue(offset[0] > 0 && offset[1] < 0);
        place(hero, 615, 648);
        // Waits, for at most 300 frames, until the arc platform is at or past x 565 and y 650,
        // where stepping left boards it.
        for (int i = 0; i < 300 && (Emulator.px(arc, "posX") < 565 || Emulator.px(arc, "posY") < 650); i++) {
            Emulator.waitFrames(1);
        }
        hold(LEFT, 6, null, 0);
        Emulator.waitFrames(10);
        assertSame(arc, Emulator.of(hero, "platform"));
        // the jumping platform, boarded from the patch east of it
        place(hero, 620, 570);
        hold(LEFT, 8, null, 0);
        Emulator.waitFrames(15);
        assertSame(find(133), Emulator.of(hero, "platform"));
        // the companion works the machine too
        takeCompanion();
        use(companion, 480, 566);
        assertEquals(112, state(companion));
        assertSame(find(133), Emulator.get("Game", "operatedMachine"));
    }

    @Test
    public void thePitSplashesAndSinkingGroundSwallows() throws Exception {
        place(hero, 160, 650);
        assertTrue(hold(RIGHT, 20, hero, 106));
        reaches(hero, 0, 40);
        // 95 health is left after the splash.
        assertEquals(95, Emulator.intOf(hero, "health"));
        // sinking ground swallows a hero that jumps in, here from the south
        place(hero, 440, 630);
        assertTrue(hold(UP, 30, hero, 155));
    }

    @Test
    public void thingsAreCarriedThrownAndBroken() throws Exception {
        // the turtle, thrown into the pit, swims; the hero jumps onto it
        Object turtle = find(117);
        place(hero, 330, 600);
        hold(LEFT, 1, null, 0);
        Emulator.waitFrames(5);
        Emulator.key(Canvas.KEY_NUM5, 1);
        Emulator.waitFrames(12);
        Emulator.key(Canvas.KEY_NUM5, 1);
        assertTrue(reaches(turtle, 102, 30));
        // the crate, punched, slides into the box, which breaks
        Emulator.field("Player3", "weaponsOwned").setInt(null, 1);
        Emulator.field("Player3", "currentWeapon").setInt(null, 0);
        place(hero, 490, 700);
        hold(RIGHT, 1, null, 0);
        Emulator.waitFrames(5);
        Emulator.key(Canvas.KEY_NUM5, 1);
        assertTrue(reaches(find(130), 101, 30));
        // a bomb from the dispenser
        use(hero, 740, 640);
        Emulator.waitFrames(10);
        // The bomb shows as the hero's effect, of kind 98.
        assertEquals(98, Emulator.intOf(Emulator.of(hero, "effect"), "kind"));
        // level 0's pot rides 50 px over the hero
        Emulator.access().pauseApp();
        Emulator.call("Game", "startLevel", INT, 0);
        // The new level gives a new hero, so it is read again.
        hero = Emulator.get("Game", "hero");
        Emulator.access().startApp();
        place(hero, 60, 630);
        hold(UP, 10, null, 0);
        Emulator.waitFrames(10);
        Emulator.key(Canvas.KEY_NUM5, 1);
        Emulator.waitFrames(15);
        assertEquals(50, Emulator.px(find(13), "altitude"));
    }

    @Test
    public void pickupsHealAndGiveTheBonus() throws Exception {
        // Health is declared in Enemy, so the field is looked up there. The pickup raises 40 to
        // 90.
        Emulator.field("Enemy", "health").setInt(hero, 40);
        place(hero, 300, 130);
        hold(UP, 8, null, 0);
        assertEquals(90, Emulator.intOf(hero, "health"));
        place(hero, 420, 130);
        hold(UP, 8, null, 0);
        assertEquals("Bonus!", Emulator.get("Game", "notice"));
    }

    @Test
    public void theCompanionComesAndShowsItsMarkAndTheHeroDashes() throws Exception {
        // the hero's zone calls the companion
        hold(RIGHT, 16, null, 0);
        assertEquals(116, state(companion));
        int x = Emulator.px(companion, "posX");
        Emulator.waitFrames(10);
        assertTrue(Emulator.px(companion, "posX") < x);
        // walking in the dash zone dashes
        place(hero, 460, 730);
        // State 141 is the dash.
        assertTrue(hold(RIGHT, 6, hero, 141));
        // the companion's switch turns the wind on and shows its mark
        takeCompanion();
        use(companion, 160, 318);
        // Actor 106 reaches state 171 once the wind is on.
        assertTrue(reaches(find(106), 171, 30));
        Emulator.waitFrames(2);
        assertNotNull(Emulator.of(companion, "attachment"));
    }
}
