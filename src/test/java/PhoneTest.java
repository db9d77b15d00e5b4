import java.io.DataInputStream;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;

import org.junit.Assert;
import org.junit.Before;
import org.junit.BeforeClass;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts MobileMap once in MicroEmulator's headless phone with the project's device profile; keys go to its
 * current screen as the user's do. Each test starts on the map at its start view, with the list new.
 */
abstract class PhoneTest {

  /**
   * The codes the device profile gives the keys. KEY_5 is the character code of '5'.
   */
  static final int SOFTKEY_1 = -6, SOFTKEY_4 = -7, ON_OFF = -11, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, KEY_5 = 53;

  /**
   * RGB without alpha, as pixel returns them.
   */
  static final int PARK = 0x9CD38C, MENU = 0xC0C0C0, RED = 0xFF0000, WHITE = 0xFFFFFF;

  private static byte[] listData;

  @BeforeClass
  public static void start() throws IOException {
    // The system class loader lets the tests see the MIDlet's own classes, so statics such as
    // GameMidlet.tileLayer are shared.
    Headless.main(new String[]{"--device", "device/phone.xml", "--usesystemclassloader", "MobileMap"});
    // A short length, then that many bytes. They are kept to build a fresh list before each test.
    final DataInputStream data = new DataInputStream(PhoneTest.class.getResourceAsStream("/r/.0"));
    data.readFully(listData = new byte[data.readShort()]);
  }

  @Before
  public void backToTheStartView() throws InterruptedException {
    onPhone(() -> {
      GameMidlet.itemList = new ItemListView(listData);
      // clear drops any result and its menu entry before startGame resets position and zoom.
      Layer.store.clear();
      Layer.store.startGame();
    });
  }

  /**
   * Runs the step on the phone's event thread once the keys pressed so far are handled and the screens they
   * asked for are shown: the first round lets the keys queue what they show, the second runs after it.
   */
  static void onPhone(final Runnable step) throws InterruptedException {
    for (int round = 0; round < 2; round++) {
      final CountDownLatch done = new CountDownLatch(1);
      final boolean last = round == 1;
      // callSerially queues the step behind the events already pending.
      Display.getDisplay(MIDletBridge.getCurrentMIDlet()).callSerially(() -> {
        try {
          if (last) step.run();
        } finally {
          // Counting down in finally frees the wait even when the step throws.
          done.countDown();
        }
      });
      // A timeout fails the test instead of hanging the run.
      Assert.assertTrue("the phone's event thread is stuck or gone", done.await(5, TimeUnit.SECONDS));
    }
  }

  /** Presses the key on the current screen, as the user does: each press once the last one is handled. */
  static void press(final int keyCode, final int times) throws InterruptedException {
    for (int i = 0; i < times; i++) {
      MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
      // The empty step only waits until the press is handled.
      onPhone(() -> { });
    }
  }

  /** A menu: Softkey 4 opens it, DOWN chooses the entry, Softkey 4 runs it. */
  static void menu(final int entry) throws InterruptedException {
    press(SOFTKEY_4, 1);
    press(DOWN, entry);
    press(SOFTKEY_4, 1);
  }

  static GameCanvas current() throws InterruptedException {
    final GameCanvas[] screen = new GameCanvas[1];
    onPhone(() -> screen[0] = (GameCanvas) Display.getDisplay(MIDletBridge.getCurrentMIDlet()).getCurrent());
    return screen[0];
  }

  /** The colour at x, y of the current screen, painted into an offscreen image. */
  static int pixel(final int x, final int y) throws InterruptedException {
    final Image image = Image.createImage(GameCanvas.screenWidth, GameCanvas.screenHeight);
    final GameCanvas screen = current();
    // Painted on the event thread so it does not race key handling.
    onPhone(() -> screen.paint(image.getGraphics()));
    final int[] rgb = new int[1];
    image.getRGB(rgb, 0, 1, x, y, 1, 1);
    // Drops the alpha byte.
    return rgb[0] & 0xFFFFFF;
  }

  /** The rows of the what-is-here screen, read back from the sample's glyphs: 0x40 to 0x5F are А to Я. */
  static String rows(final TileLayer layer) {
    final StringBuffer text = new StringBuffer();
    for (int row = 0; row < layer.rowCount; row++) {
      final byte[] data = layer.rowData[row];
      final int start = layer.rowStarts[row];
      if (row > 0) text.append('/');
      // data[start] is the row's text length, and its glyphs follow it.
      for (int i = start + 1; i <= start + data[start]; i++) {
        text.append((char) (data[i] >= 0x40 ? data[i] - 0x40 + 'А' : data[i]));
      }
    }
    return text.toString();
  }

}
