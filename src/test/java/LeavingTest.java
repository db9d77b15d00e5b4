import static org.junit.Assert.assertFalse;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class LeavingTest extends PhoneTest {

  @Test
  public void onOffOnTheMapEndsTheMidlet() throws InterruptedException {
    // the MIDlet's own event thread ends with it: wait for the emulator's launcher to take its place
    MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(ON_OFF);
    for (int wait = 0; wait < 100 && MIDletBridge.getCurrentMIDlet() instanceof MobileMap; wait++) Thread.sleep(20);
    // The wait lasts at most two seconds: 100 waits of 20 ms.
    assertFalse(MIDletBridge.getCurrentMIDlet() instanceof MobileMap);
  }

}
