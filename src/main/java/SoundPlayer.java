/**
 * Plays sounds off the caller's thread: requestSound records an index, and a background thread
 * checks every 80 ms and plays it once. Both methods lock the instance, and a request not yet
 * played is replaced by a newer one.
 */
class SoundPlayer implements Runnable
{
    int soundIndex;
    boolean idle;
    private final AAFlak88 engine;
    
    SoundPlayer(AAFlak88 engine)
    {
        this.engine = engine;
        idle = true;
        soundIndex = 0;
        new Thread(this).start();
    }
    
    public synchronized void requestSound(int index)
    {
        soundIndex = index;
        idle = false;
    }

   public void run()
   {
        while(true)
        {
            playPending();
            try
            {
                Thread.sleep(80);
            }
            catch(Exception e) {}
        }
    }
    
    private synchronized void playPending()
    {
        if(!idle)
        {
            AAFlak88.getSounds(engine)[soundIndex].play(1);
            idle = true;
        }
    }

}
