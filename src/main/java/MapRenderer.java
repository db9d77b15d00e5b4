/*
 * Loads and draws the map's point cells: each cell has a glyph byte, world coordinates and a
 * character code, kept in parallel arrays and grouped so that group k occupies indices
 * cellOffsets[k] up to cellOffsets[k+1]. drawLayer projects the cells of the groups listed in
 * starts and ends, plus the marked cells, from a world window onto the screen, and drawMarks plots
 * marks as single pixels on an overview. markChars fills selected with the cells carrying one
 * character, and pickTiles and pickMarks pass the characters of cells near a point to a TileLayer.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class MapRenderer extends BoardState {

  private static final byte   TILE_SIZE  = 7;
  private static final byte   ICON_SIZE  = 7;
  private static final byte   MARK_RADIUS = 3, MARK_MARGIN = 3;
  private static byte[]  mapData;
  private static short[] cellOffsets;
  private static byte[]  cellBytes;
  private static char[]  cellChars;
  private static short[] cellX, cellY;
  private static Image   tileImage;

  static short markCount;

  static void load(final ResourceReader reader) throws IOException {
    mapData = new byte[ResourceReader.readByte()];
    ResourceReader.readFully(mapData, (short) mapData.length);
    // 256 group starts plus a closing end, so cellOffsets[256] is the total cell count.
    MapRenderer.cellOffsets = reader.readShorts((short) 257);
    final short cellCount = MapRenderer.cellOffsets[256];
    ResourceReader.readFully(MapRenderer.cellBytes = new byte[cellCount], cellCount);
    MapRenderer.cellX = new short[cellCount];
    MapRenderer.cellY = new short[cellCount];
    MapRenderer.cellChars = new char[cellCount];
    ResourceReader.readEntries(MapRenderer.cellX, MapRenderer.cellY, MapRenderer.cellChars);
    ResourceReader.getPathBuffer().append('s');
    MapRenderer.tileImage = ResourceReader.loadImage();
  }

  /**
   * top, left, bottom and right bound the visible world window and viewWidth, viewHeight give its
   * size; the screen arguments give the pixel size it is scaled to.
   */
  static void drawLayer(
      final Graphics g, final short top, final short left, final short bottom, final short right, final short viewWidth, final short viewHeight, final short screenHeight, final short screenWidth, final short count
  ) {
    // MARK_MARGIN screen pixels become world units here, e.g. 3 pixels with viewWidth 256 on a
    // 128-pixel screen is 6 units; widening the bounds keeps cells just outside the window partly
    // drawn, and baseX shifts each icon 3 pixels left so the 7-pixel icon centers on its point.
    final short
        marginX = (short) (MARK_MARGIN * viewWidth / screenWidth),
        baseX = (short) (left + marginX),
        leftBound = (short) (left - marginX),
        rightBound = (short) (right + marginX),
        marginY = (short) (MARK_MARGIN * viewHeight / screenHeight),
        baseY = (short) (top + marginY),
        topBound = (short) (top - marginY),
        bottomBound = (short) (bottom + marginY);
    // Marked cells are drawn first, each on a red square filling its clipped box.
    if (MapRenderer.markCount > 0) {
      g.setColor(0xFF0000);
      for (short i = 0; i < MapRenderer.markCount; i++) {
        final short cellIndex = MapRenderer.selected[i];
        final short posX = MapRenderer.cellX[cellIndex], posY = MapRenderer.cellY[cellIndex];
        if (leftBound <= posX && rightBound >= posX && topBound <= posY && bottomBound >= posY) {
          short drawX, clipW, clipX;
          // An icon crossing the left edge is clipped to its visible part, e.g. drawX -2 leaves a
          // 5-pixel-wide clip at 0; crossing the right edge of a 128-pixel screen from drawX 124
          // leaves width 4.
          if ((drawX = (short) ((posX - baseX) * screenWidth / viewWidth)) < 0) {
            clipW = (short) (TILE_SIZE + drawX);
            clipX = 0;
          } else if (drawX + TILE_SIZE > screenWidth) {
            clipX = (short) (screenWidth - (clipW = (short) (screenWidth - drawX)));
          } else {
            clipW = TILE_SIZE;
            clipX = drawX;
          }
          short drawY, clipH, clipY;
          if ((drawY = (short) ((posY - baseY) * screenHeight / viewHeight)) < 0) {
            clipH = (short) (TILE_SIZE + drawY);
            clipY = 0;
          } else if (drawY + TILE_SIZE > screenHeight) {
            clipY = (short) (screenHeight - (clipH = (short) (screenHeight - drawY)));
          } else {
            clipH = TILE_SIZE;
            clipY = drawY;
          }
          g.setClip(clipX, clipY, clipW, clipH);
          g.fillRect(clipX, clipY, clipW, clipH);
          g.drawImage(
              MapRenderer.tileImage, drawX - (MapRenderer.cellBytes[cellIndex] & 0xF) * ICON_SIZE,
              (drawY - ((MapRenderer.cellBytes[cellIndex] & 0xF0) >> 4) * ICON_SIZE), 0
          );
        }
      }
    }
    // Each range i covers groups starts[i] through ends[i] inclusive; ends[i] + 1 gives the
    // exclusive cell end because groups are stored back to back.
    for (short i = 0; i < count; i++) {
      short cellStart = MapRenderer.cellOffsets[MapRenderer.starts[i]];
      final short cellEnd = MapRenderer.cellOffsets[MapRenderer.ends[i] + 1];
      for (; cellStart < cellEnd; cellStart++) {
        final short posX = MapRenderer.cellX[cellStart], posY = MapRenderer.cellY[cellStart];
        if (leftBound <= posX && rightBound >= posX && topBound <= posY && bottomBound >= posY) {
          short drawX, clipW, clipX;
          if ((drawX = (short) ((posX - baseX) * screenWidth / viewWidth)) < 0) {
            clipW = (short) (TILE_SIZE + drawX);
            clipX = 0;
          } else if (drawX + TILE_SIZE > screenWidth) {
            clipX = (short) (screenWidth - (clipW = (short) (screenWidth - drawX)));
          } else {
            clipW = TILE_SIZE;
            clipX = drawX;
          }
          short drawY, clipH, clipY;
          if ((drawY = (short) ((posY - baseY) * screenHeight / viewHeight)) < 0) {
            clipH = (short) (TILE_SIZE + drawY);
            clipY = 0;
          } else if (drawY + TILE_SIZE > screenHeight) {
            clipY = (short) (screenHeight - (clipH = (short) (screenHeight - drawY)));
          } else {
            clipH = TILE_SIZE;
            clipY = drawY;
          }
          g.setClip(clipX, clipY, clipW, clipH);
          g.drawImage(
              MapRenderer.tileImage,
              drawX - (MapRenderer.cellBytes[cellStart] & 0xF) * ICON_SIZE,
              (drawY - ((MapRenderer.cellBytes[cellStart] & 0xF0) >> 4) * ICON_SIZE), 0
          );
        }
      }
    }
    // Restores the full-screen clip left narrowed by the last icon.
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Plots one pixel per marked cell by scaling world coordinates to the screen, e.g. x 800 in a
   * 1024-wide world on a 128-pixel screen lands at 100.
   */
  static void drawMarks(
      final Graphics g, final short screenWidth, final short screenHeight, final short worldWidth, final short worldHeight) {
    for (short i = 0; i < MapRenderer.markCount; i++) g.fillRect(
        MapRenderer.cellX[MapRenderer.selected[i]] * screenWidth / worldWidth,
            MapRenderer.cellY[MapRenderer.selected[i]] * screenHeight / worldHeight, 1, 1
    );
  }

  static void markChars(final char markChar) {
    MapRenderer.markCount = 0;
    // noChar only clears the marks, leaving center and extent as they were.
    if (markChar == GameCanvas.noChar) return;
    MapRenderer.centerX = Short.MAX_VALUE;
    MapRenderer.centerY = Short.MAX_VALUE;
    MapRenderer.extentX = 0;
    MapRenderer.extentY = 0;
    if (MapRenderer.cellChars != null) {
      // Scanning runs downward, so selected holds matching indices in descending order; centerX
      // and centerY first collect the minimum and extentX and extentY the maximum.
      short i = (short) MapRenderer.cellChars.length;
      while (--i >= 0) if (MapRenderer.cellChars[i] == markChar) {
        MapRenderer.selected[MapRenderer.markCount++] = i;
        if (MapRenderer.centerX > MapRenderer.cellX[i]) MapRenderer.centerX = MapRenderer.cellX[i];
        if (MapRenderer.extentX < MapRenderer.cellX[i]) MapRenderer.extentX = MapRenderer.cellX[i];
        if (MapRenderer.centerY > MapRenderer.cellY[i]) MapRenderer.centerY = MapRenderer.cellY[i];
        if (MapRenderer.extentY < MapRenderer.cellY[i]) MapRenderer.extentY = MapRenderer.cellY[i];
      }
      // Minimum and maximum become a midpoint rounded up and a span, e.g. x values 10 and 21 give
      // center 16 and extent 11.
      i = MapRenderer.centerX;
      MapRenderer.centerX = (short) ((i + MapRenderer.extentX + 1) / 2);
      MapRenderer.extentX -= i;
      i = MapRenderer.centerY;
      MapRenderer.centerY = (short) ((i + MapRenderer.extentY + 1) / 2);
      MapRenderer.extentY -= i;
    }
  }

  /**
   * The radius here is MARK_RADIUS world units with no screen scaling, only cells in the listed
   * group ranges are tested, and cells holding noChar are skipped.
   */
  static void pickTiles(
      final TileLayer collector, final short x, final short y, final short count) {
    final short
        leftBound = (short) (x - MARK_RADIUS), rightBound = (short) (x + MARK_RADIUS),
        topBound = (short) (y - MARK_RADIUS),
        bottomBound = (short) (y + MARK_RADIUS);
    for (short i = 0; i < count; i++) {
      short cellStart = MapRenderer.cellOffsets[MapRenderer.starts[i]];
      final short cellEnd = MapRenderer.cellOffsets[MapRenderer.ends[i] + 1];
      for (; cellStart < cellEnd; cellStart++) if (leftBound <= MapRenderer.cellX[cellStart] &&
          rightBound >= MapRenderer.cellX[cellStart] && topBound <= MapRenderer.cellY[cellStart] &&
          bottomBound >= MapRenderer.cellY[cellStart] &&
          MapRenderer.cellChars[cellStart] != GameCanvas.noChar) collector
          .addTile(ItemListView.KIND_POINT, (byte) 0, MapRenderer.cellChars[cellStart]);
    }
  }

  /**
   * The radius is 3 screen pixels scaled to world units by the view size, e.g. width 512 on a
   * 128-pixel screen gives 12 units either side.
   */
  static void pickMarks(
      final TileLayer collector, final short posX, final short posY, final short width, final short height) {
    if (MapRenderer.markCount == 0) return;
    final short
        left = (short) (posX - MARK_RADIUS * width / GameCanvas.screenWidth),
        right = (short) (posX + MARK_RADIUS * width / GameCanvas.screenWidth),
        top = (short) (posY - MARK_RADIUS * height / GameCanvas.screenHeight),
        bottom = (short) (posY + MARK_RADIUS * height / GameCanvas.screenHeight);
    for (short i = 0; i < MapRenderer.markCount; i++) {
      final short cellIndex = MapRenderer.selected[i];
      if (left <= MapRenderer.cellX[cellIndex] && right >= MapRenderer.cellX[cellIndex] &&
          top <= MapRenderer.cellY[cellIndex] && bottom >= MapRenderer.cellY[cellIndex] &&
          MapRenderer.cellChars[cellIndex] != GameCanvas.noChar) collector
          .addTile(ItemListView.KIND_POINT, (byte) 0, MapRenderer.cellChars[cellIndex]);
    }
  }

}
