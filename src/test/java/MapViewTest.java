/*
 * Checks the start view, that pausing and resuming keeps the same screen, and that ResourceReader
 * gathers its bytes from a stream that returns less than asked.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MapViewTest extends PhoneTest {

  @Test
  public void startsOnTheMapOfTheSample() throws InterruptedException {
    // the nearest level around the world's centre: ЛЕТНИЙ САД's green right of the cursor
    assertEquals(PARK, pixel(147, 126));
  }

  @Test
  public void resumingAfterAPauseKeepsTheMapShown() throws Exception {
    // The screen is captured before the pause, so assertSame proves resuming shows the same
    // object.
    final GameCanvas map = current();
    MIDletBridge.getMIDletAccess().pauseApp();
    MIDletBridge.getMIDletAccess().startApp();
    assertSame(map, current());
  }

  @Test
  public void readsDataThatComesAByteAtATime() throws Exception {
    // as a compressed resource may: each read call gives fewer bytes than asked for
    final byte[] data = {0, 3, 7, 8, 9};
    // The reader's static stream and count are set through reflection before reading.
    final ResourceReader reader = new ResourceReader(Layer.store);
    set("stream", new ByteArrayInputStream(data) {
      public synchronized int read(final byte[] b, final int off, final int len) {
        // Each call returns at most one byte, so readBytes passes only by looping until it has
        // them all.
        return super.read(b, off, Math.min(len, 1));
      }
    });
    set("available", (short) data.length);
    assertArrayEquals(new byte[]{7, 8, 9}, reader.readBytes());
  }

  private static void set(final String name, final Object value) throws ReflectiveOperationException {
    // A null target sets the static field.
    final Field field = ResourceReader.class.getDeclaredField(name);
    field.setAccessible(true);
    field.set(null, value);
  }

}
