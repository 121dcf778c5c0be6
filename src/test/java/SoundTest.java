/*
 * Reads channel 0 of Entity's static sound state: getChannelSound gives the sound playing there
 * (-1 for none), channelState[0] the state of its player, and players[0] the player object. Sounds
 * are asked for through Game.playSound or by hitting the hero. Each request is followed by a 250
 * ms sleep so the worker thread has run it before the checks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Sound: the actors' sound calls through Entity's queue, and the queue's rules.
 */
public class SoundTest {

    /**
     * Parameter types for Game.playSound: channel, sound, two further ints passed as 1 and 85, and
     * priority.
     */
    static final Class<?>[] FIVE = {int.class, int.class, int.class, int.class, int.class};

    @Before
    public void setUp() throws Exception {
        Emulator.start();
    }

    @After
    public void tearDown() throws Exception {
        Emulator.stop();
    }

    static int channelSound() throws Exception {
        return (Integer) Emulator.call("Entity", "getChannelSound", new Class<?>[]{int.class}, 0);
    }

    static int channelState() throws Exception {
        return ((int[]) Emulator.get("Entity", "channelState"))[0];
    }

    static Object player() throws Exception {
        return ((Object[]) Emulator.get("Entity", "players"))[0];
    }

    // A sound on channel 0 with the given priority, then time for the worker to run it
    static void play(int sound, int priority) throws Exception {
        Emulator.call("Game", "playSound", FIVE, 0, sound, 1, 85, priority);
        Thread.sleep(250);
    }

    // The guard hits the hero, which plays the hurt sound 17
    static void hurtTheHero() throws Exception {
        Object hero = Emulator.get("Game", "hero");
        Class<?> actor = Emulator.loader.loadClass("Actor");
        // invincibleTime is set to -1 before each hit, so both hits in one test start from the
        // same value.
        Emulator.field("Player3", "invincibleTime").setInt(hero, -1);
        Emulator.invoke(hero, "receiveEvent", new Class<?>[]{actor, int.class, int.class, int.class, int.class},
                Emulator.get("Game", "companion"), 0, 0, 0, 1);
        Thread.sleep(250);
    }

    @Test
    public void aHitPlaysItsSoundOnlyWhenSoundIsOn() throws Exception {
        Emulator.set("Settings", "muted", Boolean.TRUE);
        Emulator.call("Game", "readSettings", new Class<?>[0]);
        hurtTheHero();
        // Muted, the hit leaves channel 0 with no sound; unmuted, the same hit puts sound 17
        // there.
        assertEquals(-1, channelSound());
        Emulator.set("Settings", "muted", Boolean.FALSE);
        Emulator.call("Game", "readSettings", new Class<?>[0]);
        hurtTheHero();
        assertEquals(17, channelSound());
        // 2: the player was started
        assertEquals(2, channelState());
    }

    @Test
    public void aPlayingSoundGivesWayOnlyToAnEqualOrHigherPriority() throws Exception {
        // A smaller number is the stronger priority: sound 13 at 15 does not displace 12 at 7,
        // while 14 at 3 does.
        play(12, 7);
        play(13, 15);
        assertEquals(12, channelSound());
        play(14, 3);
        assertEquals(14, channelSound());
    }

    @Test
    public void theSameSoundIsNotRestartedWhilePlaying() throws Exception {
        play(12, 7);
        Object first = player();
        play(12, 7);
        // Replaying sound 12 keeps the same player object, still in state 2.
        assertSame(first, player());
        assertEquals(2, channelState());
    }

    @Test
    public void pausingStopsTheSound() throws Exception {
        play(12, 7);
        assertEquals(2, channelState());
        // No sleep here: the drop from state 2 to 1 must already have happened by the time
        // pauseApp returns.
        Emulator.access().pauseApp();
        assertEquals(1, channelState());
    }
}
