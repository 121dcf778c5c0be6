import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Test;

/**
 * The enemies and traps of level 7 (behind level 1's door 64), the brute's bombs in level 1 and
 * the boss's scripts in level 2, met as the level data places them.
 */
public class EnemyKindsTest {

    static final Class<?>[] INT = {int.class};
    /**
     * These are the negative key codes the game reads for the arrow keys; -3 is used for the
     * opposite of RIGHT.
     */
    static final int RIGHT = -4, UP = -1, FIVE = Canvas.KEY_NUM5;

    Object hero;

    @After
    public void tearDown() throws Exception {
        Emulator.stop();
    }

    // Starts in a level with the hero at (x, y) holding a weapon (0 fists, 1 gun) and the health given
    void start(int level, int x, int y, int weapon, int health) throws Exception {
        Emulator.start();
        // The app is paused so the level loads and the hero is set up before any frame runs.
        Emulator.access().pauseApp();
        Emulator.call("Game", "startLevel", INT, level);
        hero = Emulator.get("Game", "hero");
        // A value of 3 lets either weapon be current; EnemyTest sets 1 when only fists are used.
        Emulator.field("Player3", "weaponsOwned").setInt(null, 3);
        Emulator.field("Player3", "currentWeapon").setInt(null, weapon);
        // health is declared in Enemy, so it is looked up there and set on the hero object.
        Emulator.field("Enemy", "health").setInt(hero, health);
        LevelTest.place(x, y);
    }

    // The actor of the given action code, or the first spawned one of a kind (code 0), but not skip
    static Object actor(int code, int kind, Object skip) throws Exception {
        Vector v = (Vector) Emulator.get("Game", "actors");
        for (int i = 0; i < v.size(); i++) {
            Object a = v.elementAt(i);
            // Code 0 matches by kind; any other code matches by action code alone. The first match
            // in list order is returned.
            if (a != skip && Emulator.intOf(a, "actionCode") == code && (code != 0 || Emulator.intOf(a, "kind") == kind)) {
                return a;
            }
        }
        return null;
    }

    // Waits up to the given frames for a field of an actor to reach a value
    static boolean waitFor(Object a, String field, int value, int frames) throws Exception {
        // The field is checked after each frame. The loop gives up after the given frames, so the
        // caller must assert the result.
        for (int i = 0; i < frames && Emulator.intOf(a, field) != value; i++) {
            Emulator.waitFrames(1);
        }
        return Emulator.intOf(a, field) == value;
    }

    // Waits up to the given frames for a field of an actor to drop below a value
    static boolean waitBelow(Object a, String field, int value, int frames) throws Exception {
        for (int i = 0; i < frames && Emulator.intOf(a, field) >= value; i++) {
            Emulator.waitFrames(1);
        }
        return Emulator.intOf(a, field) < value;
    }

    // Faces a direction with a short tap, then presses 5
    static void act(int direction) throws Exception {
        // A 1-frame tap turns the hero without walking far, and the 3-frame pause lets the turn
        // land before 5 acts in that direction.
        Emulator.key(direction, 1);
        Emulator.waitFrames(3);
        Emulator.key(FIVE, 2);
    }

    @Test
    public void door64LeadsToLevel7WhereTheCritterTakesOffAtTheHero() throws Exception {
        start(1, 240, 60, 0, 100);
        Emulator.key(UP, 12);
        // Up to 30 frames are allowed for the door to load level 7.
        for (int i = 0; i < 30 && Emulator.getInt("Game", "currentLevel") != 7; i++) {
            Emulator.waitFrames(1);
        }
        assertEquals(7, Emulator.getInt("Game", "currentLevel"));
        // A new level makes a new hero object, so the old reference is stale.
        hero = Emulator.get("Game", "hero");
        Object critter = actor(20, 6, null);
        assertEquals(0, Emulator.intOf(critter, "state"));
        LevelTest.place(150, 1195);
        // within 40 px it takes off (176 at angle 270), then flies off up to the right (178)
        assertTrue(waitFor(critter, "state", 178, 40));
        Emulator.waitFrames(20);
        assertTrue(Emulator.px(critter, "posX") > 140 && Emulator.px(critter, "posY") < 1180);
    }

    @Test
    public void theSwimmerBlocksTheLeaperLungesAndTheAmbusherNoticesAMovingHero() throws Exception {
        start(7, 320, 895, 0, 1000);
        Emulator.key(RIGHT, 10);
        // The hero started at 320 and walked right for 10 frames, yet stays short of 330.
        assertTrue(Emulator.px(hero, "posX") < 330);
        // the leaper's lunge reaches 20..40 px to its right
        LevelTest.place(130, 1100);
        assertTrue(waitFor(hero, "health", 980, 80));
        // moving in the ambusher's area the hero sneaks (130); it notices (101), chases and bites
        LevelTest.place(200, 960);
        Object ambusher = actor(30, 14, null);
        // The key is held rather than tapped, so the hero keeps moving and stays in the sneaking
        // state.
        Emulator.display().keyPressed(-3);
        Emulator.waitFrames(3);
        assertEquals(130, Emulator.intOf(hero, "state"));
        assertTrue(waitFor(ambusher, "state", 101, 40));
        assertTrue(waitBelow(hero, "health", 980, 120));
        Emulator.display().keyReleased(-3);
        // the hero, turned to the bite, punches it: stunned (103)
        Emulator.key(FIVE, 2);
        assertTrue(waitFor(ambusher, "state", 103, 10));
    }

    @Test
    public void theLogTheCannonAndTheUfoCalledByTheBeamHitTheHeroTheGunDownsTheUfo() throws Exception {
        start(7, 240, 1145, 1, 1000);
        Object log = actor(23, 25, null);
        // hidden until the hero is in its area, then it rolls right along y 1140
        assertEquals(0, Emulator.intOf(log, "flags") & 8);
        // Each hit is checked as an exact health value: the log takes 10, then the cannon takes 20
        // more.
        assertTrue(waitFor(hero, "health", 990, 80));
        Object cannon = actor(22, 25, null);
        Emulator.waitFrames(30);
        assertTrue(waitFor(cannon, "state", 106, 100));
        LevelTest.place(300, 1060);
        assertTrue(waitFor(hero, "health", 970, 60));
        // in the beam: a UFO comes from the right edge and zaps the hero from above
        LevelTest.place(240, 702);
        Emulator.waitFrames(3);
        Object ufo = actor(0, 43, null);
        assertNotNull(ufo);
        assertTrue(waitFor(ufo, "state", 103, 80));
        // The test shoots up to 10 times. States from 107 up are downed, and -2 is removed, the
        // same code that removes the pot in EngineTest.
        for (int i = 0; i < 10 && Emulator.intOf(ufo, "state") < 107; i++) {
            Emulator.key(FIVE, 2);
            Emulator.waitFrames(2);
        }
        assertTrue(Emulator.intOf(ufo, "state") >= 107 || Emulator.intOf(ufo, "state") == -2);
        assertTrue(waitFor(ufo, "state", -2, 80));
        // with it gone, the beam calls the next one
        Emulator.waitFrames(30);
        // Skipping the first UFO means only a newly spawned one counts.
        assertNotNull(actor(0, 43, ufo));
    }

    @Test
    public void theShooterFiresTillItsGunnerIsKilledThenTheHeroWorksIt() throws Exception {
        start(7, 200, 600, 0, 1000);
        Object shooter = actor(41, 32, null);
        Object gunner = actor(42, 60, null);
        // a shell lands on the hero: 30
        assertTrue(waitFor(hero, "health", 970, 120));
        LevelTest.place(400, 628);
        // The hero acts up to three times while the gunner stays in state 0.
        for (int i = 0; i < 3 && Emulator.intOf(gunner, "state") == 0; i++) {
            act(UP);
        }
        assertTrue(waitFor(shooter, "state", 11, 20));
        LevelTest.place(328, 598);
        assertTrue(waitFor(hero, "state", 0, 30));
        act(RIGHT);
        assertTrue(waitFor(shooter, "state", 222, 10));
        Object shell = actor(0, 88, null);
        assertEquals(3, Emulator.intOf(shell, "variant"));
        // loaded again, with the gunner gone for good, it is left unlinked and silent
        Emulator.access().pauseApp();
        Emulator.call("Game", "startLevel", INT, 7);
        hero = Emulator.get("Game", "hero");
        LevelTest.place(200, 600);
        shooter = actor(41, 32, null);
        assertNull(actor(42, 60, null));
        Emulator.waitFrames(60);
        assertNull(Emulator.of(shooter, "target"));
        assertNull(actor(0, 88, null));
    }

    @Test
    public void theGuardsModesAndTheBitingFlyer() throws Exception {
        start(7, 240, 520, 0, 1000);
        // mode 1 dashes (207) at a hero level with it and hits
        Object flying = actor(50, 16, null);
        assertTrue(waitFor(flying, "state", 207, 40));
        assertTrue(waitBelow(hero, "health", 1000, 80));
        // mode 2 waits hidden and out of play in its box until the box is broken
        Object hidden = actor(52, 16, null);
        // In the mask, 0x8 is the hidden bit and 0x10000 the registered bit: here the actor is
        // hidden and unregistered. Once the box is broken, it is registered and shown.
        assertEquals(0x8, Emulator.intOf(hidden, "flags") & 0x10008);
        LevelTest.place(340, 462);
        act(RIGHT);
        assertTrue(waitFor(actor(51, 50, null), "state", 101, 10));
        assertEquals(0x10000, Emulator.intOf(hidden, "flags") & 0x10008);
        // mode 3 charges at once; mode 4 chases only a hero inside its area
        LevelTest.place(160, 310);
        assertTrue(waitFor(actor(53, 16, null), "state", 207, 20));
        Object four = actor(54, 16, null);
        LevelTest.place(300, 380);
        Emulator.waitFrames(20);
        assertEquals(0, Emulator.intOf(four, "state"));
        LevelTest.place(320, 310);
        assertTrue(waitFor(four, "state", 1, 20));
        // mode 5 fires shots (kind 81) at a hero it faces; the flyer (145) bites where it stands
        LevelTest.place(170, 150);
        for (int i = 0; i < 60 && actor(0, 81, null) == null; i++) {
            Emulator.waitFrames(1);
        }
        assertNotNull(actor(0, 81, null));
        Object flyer = actor(56, 13, null);
        assertEquals(145, Emulator.intOf(flyer, "state"));
        int health = Emulator.intOf(hero, "health");
        LevelTest.place(370, 150);
        assertTrue(waitBelow(hero, "health", health, 60));
        assertEquals(145, Emulator.intOf(flyer, "state"));
        // mode 5 guarding (218) is hit by a punch from the side it faces, whichever way the
        // puncher faces
        Object five = actor(55, 16, null);
        Emulator.access().pauseApp();
        Emulator.invoke(five, "performAction", INT, 218);
        // Angle 0 faces right. The hero is put 10 px to its right (10 << 8 = 2560 in fixed point),
        // facing 180, back toward it.
        Emulator.field("Actor", "angle").setInt(five, 0);
        Emulator.invoke(hero, "setPosition", new Class<?>[]{int.class, int.class, int.class}, Emulator.intOf(five, "posX") + (10 << 8), Emulator.intOf(five, "posY"), 0);
        Emulator.field("Actor", "angle").setInt(hero, 180);
        Emulator.invoke(five, "computeBounds", new Class<?>[0]);
        Emulator.set("Actor", "flagsLow", 1L << 16);
        // This returns true when the punch lands.
        assertTrue((Boolean) Emulator.invoke(hero, "attackNearby", INT, 10));
    }

    @Test
    public void onlyABombHurtsTheBrute() throws Exception {
        start(1, 350, 352, 0, 1000);
        Object brute = actor(21, 69, null);
        // below a bomb: lift it (111), then throw it up at the brute
        for (int i = 0; i < 3 && Emulator.intOf(hero, "state") != 111; i++) {
            act(UP);
            Emulator.waitFrames(10);
        }
        assertEquals(111, Emulator.intOf(hero, "state"));
        Emulator.key(FIVE, 2);
        assertTrue(waitFor(brute, "health", 90, 60));
        // the hero's punches leave it unhurt
        LevelTest.place(360, Emulator.intOf(brute, "posY") / 256 + 30);
        for (int i = 0; i < 4; i++) {
            act(UP);
        }
        assertEquals(90, Emulator.intOf(brute, "health"));
        // a death brings the brute back at full health, and every bomb with it
        LevelTest.die();
        // Level 1 holds 6 bombs, all of kind 98.
        assertEquals(6, Emulator.count(98));
        // a bomb going off (19) beside the guard takes it down with its blast
        Object guard = actor(20, 16, null);
        int guardHealth = Emulator.intOf(guard, "health");
        LevelTest.place(300, 150);
        Emulator.access().pauseApp();
        // While paused, the bomb is moved onto the guard and set off before any frame runs.
        Emulator.invoke(actor(0, 98, null), "setPosition", new Class<?>[]{int.class, int.class, int.class}, Emulator.intOf(guard, "posX"), Emulator.intOf(guard, "posY"), 0);
        Emulator.invoke(actor(0, 98, null), "performAction", INT, 19);
        // Resuming lets the blast be processed.
        Emulator.access().startApp();
        assertTrue(waitBelow(guard, "health", guardHealth, 20));
    }

    @Test
    public void aBossWaitingForTheHeroTeleportsOnceItIsInItsArea() throws Exception {
        start(2, 120, 220, 0, 100000);
        Object boss = Emulator.get("Game", "boss");
        Emulator.field("Actor", "variant").setInt(boss, -1);
        Emulator.invoke(boss, "performAction", INT, 0);
        assertTrue(waitFor(boss, "state", 104, 10));
    }

    @Test
    public void theBossSpeaksAtItsThresholdsAndItsDeathLeadsOnToThePlane() throws Exception {
        // the top of level 7 leads on to the boss
        start(7, 240, 60, 0, 100000);
        Emulator.key(UP, 10);
        Emulator.waitFrames(5);
        assertEquals(2, Emulator.getInt("Game", "currentLevel"));
        Object boss = Emulator.get("Game", "boss");
        // The level change made a new hero, so its health is set again.
        Emulator.field("Enemy", "health").setInt(Emulator.get("Game", "hero"), 100000);
        // A health of 60 reaches the boss's first spoken threshold; 24 reaches the second.
        Emulator.field("Enemy", "health").setInt(boss, 60);
        for (int i = 0; i < 150 && Emulator.get("Game", "activeDialog") == null; i++) {
            Emulator.waitFrames(1);
        }
        assertEquals("You will not leave this place!", Emulator.get("Game", "activeDialog"));
        // The dialog is cleared so the next wait sees only the next line.
        Emulator.field("Game", "activeDialog").set(null, null);
        Emulator.field("Enemy", "health").setInt(boss, 24);
        for (int i = 0; i < 200 && Emulator.get("Game", "activeDialog") == null; i++) {
            Emulator.waitFrames(1);
        }
        assertEquals("Its armour is up: throw bombs!", Emulator.get("Game", "activeDialog"));
        // stunned, as by a bomb (113), with its mark over it, it takes the hero's punch, which
        // takes the mark away while the punch's loop runs
        Emulator.invoke(boss, "performAction", INT, 113);
        Emulator.waitFrames(3);
        LevelTest.place(Emulator.intOf(boss, "posX") / 256, Emulator.intOf(boss, "posY") / 256 + 25);
        act(UP);
        assertTrue(waitBelow(boss, "health", 24, 20));
        assertEquals(0, Emulator.getInt("MathUtil", "runState"));
        // Action 20 is the state a killed hero enters in EnemyTest; here it ends the boss.
        Emulator.invoke(boss, "performAction", INT, 20);
        for (int i = 0; i < 60 && Emulator.getInt("Game", "currentLevel") == 2; i++) {
            Emulator.waitFrames(1);
        }
        assertEquals(3, Emulator.getInt("Game", "currentLevel"));
    }
}
