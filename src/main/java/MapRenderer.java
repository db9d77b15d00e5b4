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

  static void drawLayer(
      final Graphics g, final short width, final short height, final short outerWidth, final short outerHeight, final short originX, final short originY, final short innerWidth, final short innerHeight, final short count
  ) {
    final short
        marginX = (short) (MARK_MARGIN * originX / innerHeight),
        baseX = (short) (height + marginX),
        leftBound = (short) (height - marginX),
        rightBound = (short) (outerHeight + marginX),
        marginY = (short) (MARK_MARGIN * originY / innerWidth),
        baseY = (short) (width + marginY),
        topBound = (short) (width - marginY),
        bottomBound = (short) (outerWidth + marginY);
    if (MapRenderer.markCount > 0) {
      g.setColor(0xFF0000);
      for (short i = 0; i < MapRenderer.markCount; i++) {
        final short cellIndex = MapRenderer.selected[i];
        final short posX = MapRenderer.cellX[cellIndex], posY = MapRenderer.cellY[cellIndex];
        if (leftBound <= posX && rightBound >= posX && topBound <= posY && bottomBound >= posY) {
          short drawX, clipW, clipX;
          if ((drawX = (short) ((posX - baseX) * innerHeight / originX)) < 0) {
            clipW = (short) (TILE_SIZE + drawX);
            clipX = 0;
          } else if (drawX + TILE_SIZE > innerHeight) {
            clipX = (short) (innerHeight - (clipW = (short) (innerHeight - drawX)));
          } else {
            clipW = TILE_SIZE;
            clipX = drawX;
          }
          short drawY, clipH, clipY;
          if ((drawY = (short) ((posY - baseY) * innerWidth / originY)) < 0) {
            clipH = (short) (TILE_SIZE + drawY);
            clipY = 0;
          } else if (drawY + TILE_SIZE > innerWidth) {
            clipY = (short) (innerWidth - (clipH = (short) (innerWidth - drawY)));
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
    for (short i = 0; i < count; i++) {
      short cellStart = MapRenderer.cellOffsets[MapRenderer.starts[i]];
      final short cellEnd = MapRenderer.cellOffsets[MapRenderer.lengths[i] + 1];
      for (; cellStart < cellEnd; cellStart++) {
        final short posX = MapRenderer.cellX[cellStart], posY = MapRenderer.cellY[cellStart];
        if (leftBound <= posX && rightBound >= posX && topBound <= posY && bottomBound >= posY) {
          short drawX, clipW, clipX;
          if ((drawX = (short) ((posX - baseX) * innerHeight / originX)) < 0) {
            clipW = (short) (TILE_SIZE + drawX);
            clipX = 0;
          } else if (drawX + TILE_SIZE > innerHeight) {
            clipX = (short) (innerHeight - (clipW = (short) (innerHeight - drawX)));
          } else {
            clipW = TILE_SIZE;
            clipX = drawX;
          }
          short drawY, clipH, clipY;
          if ((drawY = (short) ((posY - baseY) * innerWidth / originY)) < 0) {
            clipH = (short) (TILE_SIZE + drawY);
            clipY = 0;
          } else if (drawY + TILE_SIZE > innerWidth) {
            clipY = (short) (innerWidth - (clipH = (short) (innerWidth - drawY)));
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
    g.setClip(0, 0, innerHeight, innerWidth);
  }

  static void drawMarks(
      final Graphics g, final short outerWidth, final short outerHeight, final short innerWidth, final short innerHeight) {
    for (short i = 0; i < MapRenderer.markCount; i++) g.fillRect(
        MapRenderer.cellX[MapRenderer.selected[i]] * outerWidth / innerWidth,
            MapRenderer.cellY[MapRenderer.selected[i]] * outerHeight / innerHeight, 1, 1
    );
  }

  static void markChars(final char markChar) {
    MapRenderer.markCount = 0;
    if (markChar == GameCanvas.noChar) return;
    MapRenderer.rowCount = Short.MAX_VALUE;
    MapRenderer.minY = Short.MAX_VALUE;
    MapRenderer.maxWidth = 0;
    MapRenderer.extentY = 0;
    if (MapRenderer.cellChars != null) {
      short i = (short) MapRenderer.cellChars.length;
      while (--i >= 0) if (MapRenderer.cellChars[i] == markChar) {
        MapRenderer.selected[MapRenderer.markCount++] = i;
        if (MapRenderer.rowCount > MapRenderer.cellX[i]) MapRenderer.rowCount = MapRenderer.cellX[i];
        if (MapRenderer.maxWidth < MapRenderer.cellX[i]) MapRenderer.maxWidth = MapRenderer.cellX[i];
        if (MapRenderer.minY > MapRenderer.cellY[i]) MapRenderer.minY = MapRenderer.cellY[i];
        if (MapRenderer.extentY < MapRenderer.cellY[i]) MapRenderer.extentY = MapRenderer.cellY[i];
      }
      i = MapRenderer.rowCount;
      MapRenderer.rowCount = (short) ((i + MapRenderer.maxWidth + 1) / 2);
      MapRenderer.maxWidth -= i;
      i = MapRenderer.minY;
      MapRenderer.minY = (short) ((i + MapRenderer.extentY + 1) / 2);
      MapRenderer.extentY -= i;
    }
  }

  static void drawTextChars(
      final TileLayer collector, final short originX, final short originY, final short count) {
    final short
        leftBound = (short) (originX - MARK_RADIUS), rightBound = (short) (originX + MARK_RADIUS),
        topBound = (short) (originY - MARK_RADIUS),
        bottomBound = (short) (originY + MARK_RADIUS);
    for (short i = 0; i < count; i++) {
      short cellStart = MapRenderer.cellOffsets[MapRenderer.starts[i]];
      final short cellEnd = MapRenderer.cellOffsets[MapRenderer.lengths[i] + 1];
      for (; cellStart < cellEnd; cellStart++) if (leftBound <= MapRenderer.cellX[cellStart] &&
          rightBound >= MapRenderer.cellX[cellStart] && topBound <= MapRenderer.cellY[cellStart] &&
          bottomBound >= MapRenderer.cellY[cellStart] &&
          MapRenderer.cellChars[cellStart] != GameCanvas.noChar) collector
          .addTile((byte) 2, (byte) 0, MapRenderer.cellChars[cellStart]);
    }
  }

  static void drawSelectedChars(
      final TileLayer collector, final short posX, final short posY, final short width, final short height) {
    if (MapRenderer.markCount == 0) return;
    final short
        left = (short) (posX - (short) (MARK_RADIUS * width / GameCanvas.screenWidth)),
        right = (short) (posX + (short) (MARK_RADIUS * width / GameCanvas.screenWidth)),
        top = (short) (posY - (short) (MARK_RADIUS * height / GameCanvas.screenHeight)),
        bottom = (short) (posY + (short) (MARK_RADIUS * height / GameCanvas.screenHeight));
    for (short i = 0; i < MapRenderer.markCount; i++) {
      final short cellIndex = MapRenderer.selected[i];
      if (left <= MapRenderer.cellX[cellIndex] && right >= MapRenderer.cellX[cellIndex] &&
          top <= MapRenderer.cellY[cellIndex] && bottom >= MapRenderer.cellY[cellIndex] &&
          MapRenderer.cellChars[cellIndex] != GameCanvas.noChar) collector
          .addTile((byte) 2, (byte) 0, MapRenderer.cellChars[cellIndex]);
    }
  }

}
