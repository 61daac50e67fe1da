/**
 * Saves the high score and the game in progress while holding the engine lock.
 */
class Initializer extends Thread
{
    private final AAFlak88 engine;

    Initializer(AAFlak88 engine)
    {
        this.engine = engine;
    }

    public void run()
    {
        // Holding the engine lock keeps these saves from interleaving with other code that locks
        // it.
        synchronized(engine.lock)
        {
            AAFlak88.accessUpdateHighScore(engine);
            AAFlak88.accessSaveLevel(engine);
            AAFlak88.accessSaveScore(engine);
            AAFlak88.accessSaveLives(engine);
            AAFlak88.accessSaveGameFinishedFlag(engine);
        }
    }

}
