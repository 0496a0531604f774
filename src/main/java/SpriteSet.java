import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class SpriteSet
{
    public Image[] images;
    public byte[][] actions;

    // load /NAME.bin: the packed images, then the action table where one follows
    public SpriteSet(String name, boolean packed, boolean mirrored)
    {
        try
        {
            DataInputStream stream = new DataInputStream(getClass().getResourceAsStream("/" + name + ".bin"));

            images = GameScreen.readImages(stream);

            // actions: frame count, then one image index a frame
            int actionCount = stream.read();
            if(actionCount > 0)
            {
                actions = new byte[actionCount][];
                for(int i = 0; i < actionCount; i++)
                {
                    actions[i] = new byte[stream.read()];
                    GameScreen.readFully(stream, actions[i], 0);
                }
            }

            stream.close();
        }
        catch(IOException ex) {}
    }
}
