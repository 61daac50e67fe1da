/**
 * A thread that waits about two seconds, then clears the engine's key lock; an interrupt only ends
 * the wait early.
 */
class StartDelay extends Thread {   
    
    private final AAFlak88 engine;
    
    StartDelay(AAFlak88 engine)
    {
        this.engine = engine;
    }

    public void run() {
        try {
            sleep(2000L);
        } catch (InterruptedException e){
            
        }
        AAFlak88.setKeyLocked(engine, false);
    }
}
