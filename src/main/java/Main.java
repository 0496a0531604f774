import javax.microedition.midlet.MIDlet;

public final class Main extends MIDlet
{
    public static Main midlet;
    public GameScreen screen;

    // create the game screen on the first start
    protected void startApp()
    {
        if(screen == null)
        {
            midlet = this;
            screen = new GameScreen();
        }
    }

    protected void pauseApp()
    {
    }

    // save records and sound setting, then end
    public void destroyApp(boolean unconditional)
    {
        screen.saveScores();
        notifyDestroyed();
    }
}
