/**
 * Runs the engine's startup steps while holding the engine lock.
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
        synchronized(engine.lock)
        {
            AAFlak88.invokeUpdateHighScore(engine);
            AAFlak88.invokeSaveLevel(engine);
            AAFlak88.invokeSaveScore(engine);
            AAFlak88.invokeSaveLives(engine);
            AAFlak88.invokeSaveSoundFlags(engine);
        }
    }

}
