/**
 *  Provides default Settings values.
 */

class Settings {

    /**
     * Each field is static, so one set of values is shared by all code that reads Settings, and a
     * change made at run time stays until it is assigned again.
     */
    static boolean hardMode = true;
    static int difficulty = 2;
    static int level = 0;

    static boolean vibrate = true;
    static boolean musicOn = true;
    static boolean showProfiler = false;

    static boolean demoMode = false;
    static int lives = 2;

    static boolean fxOn = true;
    static boolean paused = false;
    static boolean invincible = false;
    static boolean tutorialSeen = false;
    static boolean muted = false;
    static boolean cheats = false;
    static boolean autoSave = false;
    static boolean soundOn = true;

}
