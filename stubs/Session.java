// Stand-in for the unlock check of the paid full version, which is sold outside the game.
// It always answers locked: no key, setting or date unlocks it.
public final class Session
{
    // full version bought
    public static boolean isUnlocked()
    {
        return false;
    }
}
