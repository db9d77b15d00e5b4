/*
 * Runs the map screen: the constructor sizes BoardState's per-row and per-scan-line tables and
 * shows this canvas, and startGame sets the world size and start view once the level data is
 * loaded. Every move or zoom goes through update, which clamps the position and recomputes which
 * cells of the 16 by 15 grid are visible before asking for a repaint. drawBody paints one of three
 * things: the loading bar, the overview image with outlines and marks, or the visible shape and
 * point layers under the cursor image. The menu commands list what lies under the cursor, zoom, or
 * clear a search result, and put shows a result by centring and zooming on it.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameMidlet extends GameCanvas {

  // the map's menu entries in tileData, after ItemListView's four
  private static final char
      CMD_HERE     = '\u0026',
      CMD_ZOOM_IN  = '\u0031',
      CMD_ZOOM_OUT = '\u003A',
      CMD_CLEAR    = '\u0042';

  // the world is 16 columns by 15 rows of cells: cell = row * 16 + column
  private static final byte COLUMNS = 16, ROWS = 15;

  // the softkey labels on the map: ПОИСК (search) and МЕНЮ (menu)
  private static final byte[] searchBytes = {79, 78, 72, 81, 74}, menuBytes = {76, 69, 77, 94};

  static Image        sizeImage, pageImage;
  static byte[]       widthData, heightData;
  static ItemListView itemList;
  static TileLayer    tileLayer;
  static int          loadedBytes;

  /**
   * World size in pixels, taken from the last zoom level, which spans the whole world.
   */
  private static short worldWidth, worldHeight;

  private final MobileMap midlet;
  private byte zoom;
  /**
   * posX and posY are the world point at the view's centre; left and top are the view's corner;
   * rangeCount is how many rows update wrote to BoardState.
   */
  private short posX, posY, left, top, viewWidth, viewHeight, rangeCount;

  GameMidlet(final MobileMap midlet) {
    this.midlet = midlet;
    setFullScreenMode(true);
    screenWidth = (short) getWidth();
    screenHeight = (short) getHeight();
    // One start and end cell per grid row, so at most 15 visible ranges.
    BoardState.starts = new short[ROWS];
    BoardState.ends = new short[ROWS];
    BoardState.leftTable = new short[ROWS];
    BoardState.rightTable = new short[ROWS];
    BoardState.edgeCounts = new short[screenHeight];
    // ShapeLayer's scan-line buffer: 64 crossings per screen row
    BoardState.edges = new short[screenHeight * 64];
    show(this);
  }

  void show(final Displayable screen) {
    Display.getDisplay(midlet).setCurrent(screen);
  }

  void startGame() {
    // Each level byte is a sixteenth of that level's size in pixels, so a byte of 32 gives 512.
    worldWidth = (short) ((widthData[widthData.length - 1] & 0xFF) << 4);
    worldHeight = (short) ((heightData[heightData.length - 1] & 0xFF) << 4);
    posX = (short) (worldWidth / 2);
    posY = (short) (worldHeight / 2);
    zoom = 0;
    // Setting currentItems ends drawBody's loading view.
    setItems(new char[]{CMD_HERE, CMD_ZOOM_IN, CMD_ZOOM_OUT, CMD_CLEAR}, (short) 3);
    currentItems = searchBytes;
    currentKeys = menuBytes;
    update();
  }

  private void update() {
    viewWidth = (short) ((widthData[zoom] & 0xFF) << 4);
    viewHeight = (short) ((heightData[zoom] & 0xFF) << 4);
    // The position may reach the world's edge but not pass it, so arrows pressed beyond the edge
    // change nothing.
    if (posX < 0) posX = 0;
    else if (posX > worldWidth) posX = worldWidth;
    if (posY < 0) posY = 0;
    else if (posY > worldHeight) posY = worldHeight;
    // left and top can be negative near the edge.
    left = (short) (posX - viewWidth / 2);
    top = (short) (posY - viewHeight / 2);
    // the first and last visible cell of each visible row, clamped to the world
    final short cellWidth = (short) (worldWidth / COLUMNS), cellHeight = (short) (worldHeight / ROWS);
    // Example: with worldWidth 512 a cell is 32 wide, so a 128-wide view from left -40 spans
    // columns 0 to (88 / 32) = 2.
    final short firstColumn = (short) (left < 0 ? 0 : left / cellWidth);
    short lastColumn = (short) ((left + viewWidth) / cellWidth);
    if (lastColumn >= COLUMNS) lastColumn = COLUMNS - 1;
    short row = (short) (top < 0 ? 0 : top / cellHeight), lastRow = (short) ((top + viewHeight) / cellHeight);
    if (lastRow >= ROWS) lastRow = ROWS - 1;
    for (rangeCount = 0; row <= lastRow; row++, rangeCount++) {
      // Cell numbers count along rows: row 3, columns 0 to 2, gives cells 48 to 50.
      BoardState.starts[rangeCount] = BoardState.leftTable[rangeCount] = (short) (row * COLUMNS + firstColumn);
      BoardState.ends[rangeCount] = BoardState.rightTable[rangeCount] = (short) (row * COLUMNS + lastColumn);
    }
    requestRepaint();
  }

  void drawBody(final Graphics g) {
    final short mapHeight = (short) (screenHeight - lineHeight);
    if (currentItems == null) {
      // still loading: the overview image and a bar growing with the bytes read
      g.drawImage(sizeImage, 0, 0, 0);
      g.setColor(0x00CCFF);
      // One pixel of bar per 64 bytes read: 6400 bytes draw 100 pixels.
      g.fillRect(0, mapHeight - lineHeight, loadedBytes >> 6, lineHeight);
      return;
    }
    g.setClip(0, 0, screenWidth, mapHeight);
    // The last zoom level is the overview, drawn from the prepared image scaled to the whole
    // world, with no cursor.
    if (zoom == widthData.length - 1) {
      g.drawImage(sizeImage, 0, 0, 0);
      g.setColor(0xFF0000);
      ShapeLayer.drawOutlines(g, screenWidth, mapHeight, worldWidth, worldHeight);
      MapRenderer.drawMarks(g, screenWidth, mapHeight, worldWidth, worldHeight);
      return;
    }
    g.setColor(0xFFFFFF);
    g.fillRect(0, 0, screenWidth, mapHeight);
    final short right = (short) (left + viewWidth), bottom = (short) (top + viewHeight);
    ShapeLayer.drawLayers(
        g, top, left, bottom, right, viewWidth, viewHeight, mapHeight, screenWidth, rangeCount, rangeCount
    );
    MapRenderer.drawLayer(
        g, top, left, bottom, right, viewWidth, viewHeight, mapHeight, screenWidth, rangeCount
    );
    // The cursor image marks posX, posY at the centre of the map area.
    g.drawImage(pageImage, screenWidth / 2, mapHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
  }

  void onOtherKey(final int keyCode) {
    // the arrows move the view by a sixteenth of its size
    switch (getGameAction(keyCode)) {
      case Canvas.LEFT: {
        posX -= widthData[zoom] & 0xFF;
        break;
      }
      case Canvas.RIGHT: {
        posX += widthData[zoom] & 0xFF;
        break;
      }
      case Canvas.UP: {
        posY -= heightData[zoom] & 0xFF;
        break;
      }
      case Canvas.DOWN: {
        posY += heightData[zoom] & 0xFF;
        break;
      }
      default: {
        final String keyName = getKeyName(keyCode);
        if (softkeyLeft.equals(keyName)) {
          itemList.reload();
          show(itemList);
        } else if (softkeyRight.equals(keyName)) {
          openEditor();
        } else if (powerKey.equals(keyName)) {
          midlet.destroyApp(true);
        }
        // Softkeys and the power key leave the position as it is, so update is skipped.
        return;
      }
    }
    update();
  }

  void onAction(final char command) {
    switch (command) {
      case CMD_HERE: {
        tileLayer.reset();
        // Shapes, points and marks near the cursor are collected in that order. If begin finds
        // nothing, the map stays shown.
        ShapeLayer.pickTiles(tileLayer, posX, posY, rangeCount);
        MapRenderer.pickTiles(tileLayer, posX, posY, rangeCount);
        MapRenderer.pickMarks(tileLayer, posX, posY, viewWidth, viewHeight);
        if (tileLayer.begin()) show(tileLayer);
        else requestRepaint();
        return;
      }
      case CMD_ZOOM_IN: {
        // A lower index is a smaller view, and 0 is the nearest level.
        if (zoom > 0) zoom--;
        update();
        return;
      }
      case CMD_ZOOM_OUT: {
        if (zoom < widthData.length - 1) zoom++;
        update();
        return;
      }
      case CMD_CLEAR: {
        clear();
        return;
      }
    }
    requestRepaint();
  }

  void put(final byte kind, final byte category, final char position) {
    // Only the kind chosen in the list gets the position. The other layer gets noChar.
    ShapeLayer.select(category, kind == ItemListView.KIND_SHAPE ? position : noChar);
    MapRenderer.markChars(kind == ItemListView.KIND_POINT ? position : noChar);
    // centred on the result, at the nearest zoom level that holds its extent
    posX = BoardState.centerX;
    posY = BoardState.centerY;
    // The first level whose view covers the extent wins. Example: an extent 300 wide, with levels
    // 128, 256 and 512 wide, gives zoom 2. If none fits, the loop ends on the overview.
    for (zoom = 0; zoom < widthData.length - 1; zoom++) {
      if (((widthData[zoom] & 0xFF) << 4) >= BoardState.extentX &&
          ((heightData[zoom] & 0xFF) << 4) >= BoardState.extentY) break;
    }
    removeItem(CMD_CLEAR);
    insertItem(CMD_CLEAR);
    show(this);
    update();
  }

  void clear() {
    // Category -1 with noChar leaves no shape selected. The clear entry leaves the menu with the
    // result.
    ShapeLayer.select((byte) -1, noChar);
    MapRenderer.markChars(noChar);
    removeItem(CMD_CLEAR);
    show(this);
    requestRepaint();
  }

}
