import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class SearchTest extends PhoneTest {

  // the categories: РАЙОНЫ, ПАРКИ, ВОДОЕМЫ, УЛИЦЫ, ДОСТОПРИМЕЧАТЕЛЬНОСТИ, ОСТАНОВКИ; the list starts on the last

  @Test
  public void choosingAnAreaCentresTheMapOnItOutlinedInRed() throws InterruptedException {
    // Softkey 1 on the map opens the list.
    press(SOFTKEY_1, 1);
    assertSame(GameMidlet.itemList, current());
    // Four up from ОСТАНОВКИ is ПАРКИ. The first Softkey 1 opens it, and the second chooses its
    // first entry.
    press(UP, 4);
    press(SOFTKEY_1, 2);
    assertSame(Layer.store, current());
    assertEquals(1, ShapeLayer.count);
    // ЛЕТНИЙ САД around the cursor, its west and east edges red
    assertEquals(PARK, pixel(100, 126));
    assertEquals(RED, pixel(55, 106));
    assertEquals(RED, pixel(120, 106));
  }

  @Test
  public void choosingAPointMarksItAndTheListClearsIt() throws InterruptedException {
    // Opens the list, then ОСТАНОВКИ, then chooses its first stop.
    press(SOFTKEY_1, 3);
    assertEquals(1, MapRenderer.markCount);
    // the map is centred on ОСТАНОВКА 1
    assertEquals(256, BoardState.centerX);
    assertEquals(200, BoardState.centerY);
    press(SOFTKEY_1, 1);
    press(ON_OFF, 2);
    assertSame(Layer.store, current());
    assertEquals(0, MapRenderer.markCount);
  }

  @Test
  public void aStreetShowsOnTheOverviewAndTheMapsMenuClearsIt() throws InterruptedException {
    press(SOFTKEY_1, 1);
    // Two up from ОСТАНОВКИ is УЛИЦЫ.
    press(UP, 2);
    press(SOFTKEY_1, 2);
    assertEquals(RED, pixel(30, 106));
    // zoom out: ПРОСПЕКТ МИРА took the level that holds it, the next is the overview
    menu(2);
    assertEquals(RED, pixel(100, 90));
    // the menu's fourth entry clears the result, and goes with it
    press(SOFTKEY_4, 1);
    assertEquals(MENU, pixel(110, 122));
    // The fourth entry is CMD_CLEAR, which is there only while a result is shown.
    press(DOWN, 3);
    press(SOFTKEY_4, 1);
    assertEquals(0, ShapeLayer.count);
    assertEquals(WHITE, pixel(100, 90));
    press(SOFTKEY_4, 1);
    // Without CMD_CLEAR the menu is one entry shorter and leaves this pixel uncovered.
    assertNotEquals(MENU, pixel(110, 122));
    // Closes the menu.
    press(SOFTKEY_1, 1);
  }

  @Test
  public void theListsMenuRunsAndCancelsInBothModes() throws InterruptedException {
    press(SOFTKEY_1, 1);
    // ОТКРЫТЬ, then НАЗАД
    menu(0);
    assertEquals(1, GameMidlet.itemList.mode);
    menu(2);
    assertEquals(0, GameMidlet.itemList.mode);
    // Softkey 1 cancels the open menu and leaves the mode as it was.
    press(SOFTKEY_4, 1);
    press(SOFTKEY_1, 1);
    assertEquals(0, GameMidlet.itemList.mode);
    assertSame(GameMidlet.itemList, current());
  }

  @Test
  public void fiveJumpsToTheMiddleRowAndTheStepsHalveAfterIt() throws InterruptedException {
    press(SOFTKEY_1, 2);
    press(KEY_5, 1);
    // the 70 stops: row 35 of the visible rows 19 to 52, in yellow
    assertEquals(0xFFFF00, pixel(150, 104));
    // From row 35, 18 rows up is row 17, the eighteenth stop.
    press(UP, 1);
    press(SOFTKEY_1, 1);
    // 18 rows up: ОСТАНОВКА 18
    assertEquals(1376, BoardState.centerX);
    assertEquals(440, BoardState.centerY);
  }

  @Test
  public void theCategoriesWrapAround() throws InterruptedException {
    press(SOFTKEY_1, 1);
    // DOWN from ОСТАНОВКИ, the last category, wraps to РАЙОНЫ, the first.
    press(DOWN, 1);
    press(SOFTKEY_1, 2);
    // ЦЕНТРАЛЬНЫЙ of РАЙОНЫ
    assertEquals(0, BoardState.mode);
    assertEquals(1, ShapeLayer.count);
  }

  @Test
  public void longNamesScroll() throws InterruptedException {
    press(SOFTKEY_1, 1);
    // One up from ОСТАНОВКИ is ДОСТОПРИМЕЧАТЕЛЬНОСТИ.
    press(UP, 1);
    press(SOFTKEY_1, 1);
    // Ten presses overshoot, and the column stops at 34 - 28 = 6.
    press(RIGHT, 10);
    // the museum's name is 34 tiles wide: 28 fit
    assertEquals(6, GameMidlet.itemList.column);
  }

}
