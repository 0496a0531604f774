/*
 * Animates one sprite from a SpriteSet: each action lists indices into the set's images, and draw
 * blits the current frame through the shared static graphics, which must be assigned first, then
 * advances. setAction restarts playback and finish halts it.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Renderer
{
    public static Graphics graphics;
    public int posX;
    public int posY;
    public int width;
    public int height;
    public int state;
    /**
     * Set only when a non-looping action has shown its last frame, which then stays on screen.
     */
    public boolean finished;
    public boolean active;
    private SpriteSet sprites;
    private int frame;
    private boolean looping;

    public Renderer(SpriteSet spriteSet, int x, int y, int action, boolean loop)
    {
        sprites = spriteSet;
        setPos(x, y);
        setAction(action, loop);
    }

    // position in pixels, kept in 8.8 fixed point
    public void setPos(int x, int y)
    {
        // For example, x = 10 becomes 2560 and draw shifts it back to 10, so sub-pixel steps can
        // be added to posX.
        posX = x << 8;
        posY = y << 8;
    }

    // start an action at its first frame
    public void setAction(int action, boolean loop)
    {
        state = action;
        looping = loop;
        finished = false;
        active = true;
        setFrame(0);
    }

    // back to the first frame, standing still
    public void finish()
    {
        finished = false;
        active = false;
        setFrame(0);
    }

    // draw the current frame, then step to the next one
    public void draw()
    {
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so the position is the frame's top-left
        // corner.
        graphics.drawImage(frameImage(), posX >> 8, posY >> 8, 20);

        if(active)
        {
            if(frame < sprites.actions[state].length - 1)
            {
                setFrame(frame + 1);
            }
            else if(looping)
            {
                setFrame(0);
            }
            else
            {
                finished = true;
            }
        }
    }

    private void setFrame(int frameIndex)
    {
        frame = frameIndex;
        // Size is refreshed on each frame change because frames can differ in size.
        width = frameImage().getWidth();
        height = frameImage().getHeight();
    }

    private Image frameImage()
    {
        return sprites.images[sprites.actions[state][frame]];
    }
}
