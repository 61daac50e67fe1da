/*
 * Draws one frame of a vertically stacked strip image at a position by clipping the canvas to that
 * frame's rectangle. The constructor derives the frame size from the image, setFrame wraps the
 * index, and draw paints only while the sprite is visible and not culled.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class FrameSprite
{
    protected int frameHeight;
    protected int frameWidth;
    private int frameCount;
    protected int frame;
    protected int x;
    protected int y;
    protected boolean visible;
    protected boolean culled;
    Image image;
    public FrameSprite(Image image, int frames)
    {
        frameCount = frames;
        // Frames are stacked top to bottom, so an image 64 pixels tall with 4 frames gives
        // 16-pixel frames.
        frameHeight = image.getHeight() / frames;
        frameWidth = image.getWidth();
        this.image = image;
    }
    
    public int getFrame()
    {
        return frame;
    }
    
    public int getX()
    {
        return x;
    }
    
    public int getY()
    {
        return y;
    }
    
    public void setFrame(int frameIndex)
    {
        // Wraps out-of-range indexes, so 5 with 4 frames becomes frame 1.
        frame = frameIndex % frameCount;
    }
    
    public void setPosition(int x, int y)
    {
        this.x = x;
        this.y = y;
        if(y > 128 || y + frameHeight < 0)
        {
            culled = true;
        } else
        {
            culled = false;
        }
        culled = false;
    }
    
    public void setVisible(boolean flag)
    {
        visible = flag;
    }
    
    protected void draw(Graphics g)
    {
        if(visible && !culled)
        {
            // clip to one frame of the vertical strip, then draw the strip shifted up
            g.setClip(x >= 0 ? x : 0, y >= 0 ? y : 0, frameWidth + (x >= 0 ? 0 : x), frameHeight + (y >= 0 ? 0 : y));
            g.drawImage(image, x, y - frame * frameHeight, Graphics.TOP | Graphics.LEFT);
            // Resets the clip to the full 176 by 208 area so later drawing is not confined to this
            // sprite.
            g.setClip(0, 0, 176, 208);
        }
    }
}
