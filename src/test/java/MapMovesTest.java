/*
 * Drives the map through key presses and menu entries, then checks pixel colours at known spots or
 * which screen is current. Each test begins at the start view that PhoneTest's setup restores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class MapMovesTest extends PhoneTest {

  /**
   * Menu positions, reached by that many DOWN presses.
   */
  private static final int HERE = 0, ZOOM_IN = 1, ZOOM_OUT = 2;

  @Test
  public void arrowsMoveTheView() throws InterruptedException {
    assertNotEquals(PARK, pixel(70, 126));
    // Four steps right bring the park under the probed pixel.
    press(RIGHT, 4);
    assertEquals(PARK, pixel(70, 126));
  }

  @Test
  public void theCursorStaysInsideTheWorld() throws InterruptedException {
    // 64 steps from the centre to the west edge: pressed past it, the same 64 steps lead back
    press(LEFT, 70);
    press(RIGHT, 64);
    assertEquals(PARK, pixel(147, 126));
  }

  @Test
  public void zoomingOutEndsOnTheOverviewAndZoomingInComesBack() throws InterruptedException {
    // Four steps out reach the overview from zoom 0. Four steps in return to zoom 0.
    for (int level = 0; level < 4; level++) menu(ZOOM_OUT);
    // the overview: the blank overview image, no cursor at the centre
    assertEquals(WHITE, pixel(88, 106));
    for (int level = 0; level < 4; level++) menu(ZOOM_IN);
    assertEquals(PARK, pixel(147, 126));
  }

  @Test
  public void whatIsHereListsTheAreasUnderTheCursor() throws InterruptedException {
    menu(HERE);
    assertSame(GameMidlet.tileLayer, current());
    assertEquals("РАЙОНЫ/ЦЕНТРАЛЬНЫЙ", rows(GameMidlet.tileLayer));
    // On the list screen the power key leads back to the map, while on the map it ends the MIDlet.
    press(ON_OFF, 1);
    assertSame(Layer.store, current());
  }

  @Test
  public void whatIsHereListsThePointAtTheCursor() throws InterruptedException {
    // Two steps right and two up put the cursor on a stop inside the park.
    press(RIGHT, 2);
    press(UP, 2);
    menu(HERE);
    assertEquals(
        "ПАРКИ/ЛЕТНИЙ САД/РАЙОНЫ/ЦЕНТРАЛЬНЫЙ/ОСТАНОВКИ/ОСТАНОВКА 36", rows(GameMidlet.tileLayer)
    );
    press(SOFTKEY_1, 1);
    assertSame(Layer.store, current());
  }

  @Test
  public void whatIsHereScrollsToTheEndOfTheWidestName() throws InterruptedException {
    press(LEFT, 4);
    press(DOWN, 2);
    menu(HERE);
    // Ten presses stop at column 8 = 36 - 28, the list's maxColumn.
    press(RIGHT, 10);
    // the museum's name, two tiles in, is 36 tiles wide: 28 fit
    assertEquals(8, GameMidlet.tileLayer.column);
  }

  @Test
  public void whatIsHereOnEmptyGroundStaysOnTheMap() throws InterruptedException {
    // Ten steps left leave the cursor where no area or point lies, so begin finds nothing.
    press(LEFT, 10);
    menu(HERE);
    assertSame(Layer.store, current());
  }

  @Test
  public void theMenuCancels() throws InterruptedException {
    press(SOFTKEY_4, 1);
    assertEquals(MENU, pixel(106, 116));
    press(SOFTKEY_1, 1);
    assertEquals(PARK, pixel(106, 116));
  }

}
