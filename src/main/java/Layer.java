/*
 * Base for the scrolling list screens that follow the map. setup stores the map canvas and both
 * levels, and computes the panel size from screenWidth, screenHeight and lineHeight, so it must
 * run after those are known. Each subclass draws its rows with drawList, while this class moves
 * the row window and column and returns to the map.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

abstract class Layer extends GameCanvas {

  /**
   * Static, so every list screen shares these.
   */
  static LevelData levelA, levelB;
  static GameMidlet store;
  static short originY, panelWidth, panelHeight, visibleRows;

  short top, bottom, column, maxColumn, rowCount, rowStarts[];
  byte[] cells;
  byte[][] sheets, rowData;

  Layer() {
    setFullScreenMode(true);
  }

  static void setup(final GameMidlet midlet, final LevelData levelA, final LevelData levelB) {
    Layer.store = midlet;
    Layer.levelA = levelA;
    Layer.levelB = levelB;
    // title row on top, the softkey bar below, 3-pixel scroll bars right and below the panel
    originY = lineHeight;
    panelWidth = (short) (screenWidth - 3);
    // Example: screen height 160 and lineHeight 12 leave 160 - 12 - 12 - 3 = 133.
    panelHeight = (short) (screenHeight - lineHeight - originY - 3);
    visibleRows = (short) ((panelHeight - 1) / tileRows);
  }

  void drawBody(final Graphics g) {
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, screenWidth, screenHeight - lineHeight);
    drawDigits(g, (short) (screenWidth / 2), (short) 1, cells, true);
    g.setClip(0, 0, screenWidth, screenHeight);
    drawList(g);
  }

  abstract void drawList(Graphics g);

  void onOtherKey(final int keyCode) {
    switch (getGameAction(keyCode)) {
      case Canvas.UP: {
        if (top > 0) {
          // top and bottom move together, so the window keeps its size. DOWN stops once bottom
          // reaches rowCount.
          top--;
          bottom--;
        }
        break;
      }
      case Canvas.DOWN: {
        if (bottom < rowCount) {
          top++;
          bottom++;
        }
        break;
      }
      case Canvas.LEFT: {
        if (column > 0) column--;
        break;
      }
      case Canvas.RIGHT: {
        if (column < maxColumn) column++;
        break;
      }
      default: {
        final String keyName = getKeyName(keyCode);
        // The left softkey and the power key both go back to the map.
        if (softkeyLeft.equals(keyName) || powerKey.equals(keyName)) store.show(store);
        return;
      }
    }
    requestRepaint();
  }

}
