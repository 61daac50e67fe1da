/*
 * Decides random events by drawing a value from 0 to 99 and checking whether it is below a
 * percentage threshold; every instance shares one generator.
 */
import java.util.Random;

class ChanceRoll
{
    private int threshold;
    private static Random random = new Random();

    public ChanceRoll(int percent)
    {
        if(percent > 100)
        {
            percent %= 100;
        }
        threshold = percent;
    }
    
    public void setThreshold(int value)
    {
        threshold = value;
    }
    
    public boolean roll()
    {
        return Math.abs(random.nextInt() % 100) < threshold;
    }

}
