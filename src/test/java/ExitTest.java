/*
 * Starts a fresh emulator, skips the splashes with a key, chooses Exit from the main menu, and
 * checks that no AAFlak88 MIDlet remains current.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.*;

public class ExitTest
{
    @Test
    public void aKeySkipsTheSplashesAndExitDestroysTheMidlet() throws Exception
    {
        Headless.main(new String[] {"--usesystemclassloader", "AAFlak88"});
        AAFlak88Test.skipSplash();
        AAFlak88Test.choose("Exit");
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof AAFlak88);
    }
}
