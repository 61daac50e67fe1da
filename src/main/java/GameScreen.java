/*
 * A canvas that either drives the running game or shows a timed screen, chosen by the 0x1000 bit
 * of flags. In game mode its own thread repaints, ticks the engine and sleeps for the frame delay
 * while the game runs, and keys go to the engine. Otherwise the thread waits for the timeout or a
 * key release, then reports back through handleCommand.
 */
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class GameScreen extends FullCanvas implements Runnable
{
    private int waitTime;
    private int flags;
    private AAFlak88 engine;
    
    public GameScreen(AAFlak88 engine, int waitTime, int flags)
    {
        this.engine = engine;
        this.waitTime = waitTime;
        this.flags = flags;
        // The thread starts as soon as the canvas is built, which is why the engine and flags are
        // assigned first.
        new Thread(this).start();
    }
    
    protected void paint(Graphics g)
    {
        engine.paintScreen(g);
    }
    
    protected void keyPressed(int keyCode)
    {
        // flag 0x1000: running game canvas; without it this is a timed screen
        if((this.flags & 0x1000) != 0)
        {
            engine.handleKey(keyCode);
        }
    }
    
    protected void keyRepeated(int keyCode)
    {
    }
    
    protected void keyReleased(int keyCode)
    {
        if((this.flags & 0x1000) != 0)
        {
            engine.onKeyReleased(keyCode);
        } else
        {
            // Replacing flags with 3 makes run pass 0x403 instead of the original flags with 0x400
            // added.
            this.flags = 3;
            synchronized(this)
            {
                this.notifyAll();
            }
        }
    }
    
    public void run()
    {
        if((this.flags & 0x1000) != 0)
        {
            while(AAFlak88.gameRunning)
            {
                if(AAFlak88.drawEnabled)
                {
                    this.repaint();

                    engine.tick();
                    try
                    {
                        Thread.sleep(AAFlak88.frameDelay);
                    }
                    catch(Exception e) {}

                }
            }
        } else
        {
            // wait for the timeout or a key release, then hand the screen back
            synchronized(this)
            {
                try
                {
                    this.wait(waitTime);
                }
                catch (Exception e) {}
            }
            engine.handleCommand(this.flags | 0x400, false);
        }
    }
    
    protected void hideNotify()
    {
        // Leaving screen 2 after game over moves to screen 3, which also skips the pause toggle
        // below.
        if(AAFlak88.gameOver && engine.getScreen() == 2)
        {
            engine.setScreen(3);
        }

        if(engine.getScreen() == 2)
        {
            engine.togglePause();
        }
    }
}
