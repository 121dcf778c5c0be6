import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Level 1's enemies against the hero: they see it in their area, chase and hit it; the hero's
 * health, invincibility, death and its own attacks.
 */
public class EnemyTest {

    static final Class<?>[] INT = {int.class};

    Object hero;
    Object guard;

    @Before
    public void setUp() throws Exception {
        Emulator.start();
        Emulator.access().pauseApp();
        Emulator.call("Game", "startLevel", INT, 1);
        hero = Emulator.get("Game", "hero");
        // The guard is found by its action code, 20.
        guard = Emulator.call("Game", "findActor", INT, 20);
    }

    @After
    public void tearDown() throws Exception {
        Emulator.stop();
    }

    // Puts the hero at (x, y) pixels, then lets the game run
    void heroAt(int x, int y) throws Exception {
        // Pixels are shifted into 8-bit fixed point: 100 becomes 25600.
        Emulator.invoke(hero, "setPosition", new Class<?>[]{int.class, int.class, int.class}, x << 8, y << 8, 0);
        Emulator.invoke(hero, "saveLastPosition", new Class<?>[0]);
        // setUp paused the app, so the game runs only from here on.
        Emulator.access().startApp();
    }

    int health(Object a) throws Exception {
        return Emulator.intOf(a, "health");
    }

    // Waits up to the given frames for the actor's health to drop below a value
    boolean waitHealthBelow(Object a, int value, int frames) throws Exception {
        for (int i = 0; i < frames && health(a) >= value; i++) {
            Emulator.waitFrames(1);
        }
        return health(a) < value;
    }

    // A hit of the given damage from the guard, as its attack delivers it
    void hit(int damage) throws Exception {
        Class<?> actor = Emulator.loader.loadClass("Actor");
        // The damage is the last argument, and the guard is the source.
        Emulator.invoke(hero, "receiveEvent", new Class<?>[]{actor, int.class, int.class, int.class, int.class}, guard, 0, 0, 0, damage);
    }

    @Test
    public void aGuardNextToTheHeroChasesAndHitsIt() throws Exception {
        // just south of the guard's home, inside its area
        heroAt(100, 200);
        assertTrue(waitHealthBelow(hero, 100, 120));
        // Exactly 90: the first hit's invincibility keeps any second hit from landing.
        assertEquals(90, health(hero));
        assertTrue(Emulator.intOf(hero, "invincibleTime") > 0);
    }

    @Test
    public void theGuardWaitsWhileTheHeroIsOutsideItsArea() throws Exception {
        int y = Emulator.intOf(guard, "posY");
        heroAt(240, 300);
        Emulator.waitFrames(30);
        assertEquals(y, Emulator.intOf(guard, "posY"));
        assertEquals(0, Emulator.intOf(guard, "state"));
        assertEquals(100, health(hero));
    }

    @Test
    public void hitsWhileInvincibleAreIgnored() throws Exception {
        hit(10);
        assertEquals(90, health(hero));
        // A hit sets 1500 of invincibility time; the second hit falls inside it.
        assertEquals(1500, Emulator.intOf(hero, "invincibleTime"));
        hit(10);
        assertEquals(90, health(hero));
    }

    @Test
    public void aHeroWithNoHealthLeftDiesAndTheLevelRestarts() throws Exception {
        // With 5 health, a hit of 10 leaves none, so the hero enters state 20.
        Emulator.field("Enemy", "health").setInt(hero, 5);
        hit(10);
        assertEquals(20, Emulator.intOf(hero, "state"));
        Emulator.access().startApp();
        boolean dead = false;
        for (int i = 0; i < 60 && !dead; i++) {
            Emulator.waitFrames(1);
            // gameState 12 is reached during the death, before the level restarts at state 0.
            dead = Emulator.getInt("Game", "gameState") == 12;
        }
        assertTrue(dead);
        Emulator.waitFrames(30);
        Object again = Emulator.get("Game", "hero");
        assertTrue(again != hero);
        assertEquals(100, health(again));
        assertEquals(0, Emulator.getInt("Game", "gameState"));
    }

    @Test
    public void theHeroPunchesAGuardToDeath() throws Exception {
        // A value of 1 owns only fists.
        Emulator.field("Player3", "weaponsOwned").setInt(null, 1);
        Emulator.field("Player3", "currentWeapon").setInt(null, 0);
        Emulator.field("Enemy", "health").setInt(hero, 1000);
        int kills = Emulator.getInt("Game", "killCount");
        heroAt(100, 200);
        // face the guard, which comes down to the hero
        Emulator.key(-1, 1);
        Emulator.waitFrames(40);
        // Up to 6 punches are thrown; the loop stops once the guard is unregistered (bit 0x10000
        // clear).
        for (int i = 0; i < 6 && (Emulator.intOf(guard, "flags") & 0x10000) != 0; i++) {
            Emulator.key(Canvas.KEY_NUM5, 1);
            Emulator.waitFrames(20);
        }
        assertTrue(health(guard) <= 0);
        Emulator.waitFrames(20);
        assertEquals(0, Emulator.intOf(guard, "flags") & 0x10000);
        assertEquals(kills + 1, Emulator.getInt("Game", "killCount"));
        // it dropped three coins, which fly to the hero beside it
        assertEquals(3, Emulator.getInt("Game", "pickupCount"));
    }

    @Test
    public void theGunAimsAtATurretJustAboveTheHerosFacing() throws Exception {
        Emulator.field("Player3", "weaponsOwned").setInt(null, 3);
        Emulator.field("Player3", "currentWeapon").setInt(null, 1);
        // facing right (0), the turret 160 px to the right and 10 px up lies at about 356 degrees
        heroAt(200, 430);
        Emulator.key(-4, 1);
        Emulator.waitFrames(3);
        Emulator.key(Canvas.KEY_NUM5, 2);
        // Kind 93 is what the gun spawns; its angle is the aim.
        int angle = Emulator.intOf(EnemyKindsTest.actor(0, 93, null), "angle");
        assertTrue(angle > 350 && angle < 360);
    }
}
