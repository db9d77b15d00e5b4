import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ItemListView extends Layer {

  static final byte KIND_SHAPE = 1;
  static final byte KIND_POINT = 2;

  private static final char
      CMD_OPEN  = '\u0000',
      CMD_STORE = '\u0009',
      CMD_ZOOM  = '\u0010',
      CMD_BACK  = '\u001F';

  private static final byte MODE_ROOT = 0, MODE_SUB = 1;

  private byte[][] pages;
  private char startChar, endChar;
  byte mode;
  private short cursor, step, savedCursor = 5, pageBoundary;
  private static final byte[] emptyBytesA = {}, emptyBytesB = {}, emptyBytesC = {}, emptyBytesD = {};

  ItemListView(final byte[] data) {
    (this.pages = new byte[1][])[0] = data;
    this.mode = ItemListView.MODE_ROOT;
    this.cursor = 5;
  }

  void drawList(final Graphics g) {
    final Image image = tileImage;
    byte[] row = null;
    if (this.step > 1) g.setColor(0xFFFF00);
    else g.setColor(0x00CCFF);
    g.fillRect(0, (this.cursor - this.top) * tileRows + 1 + originY, panelWidth, tileRows);
    short y = (short) (1 + originY), previousStart;
    final short listBottom = (short) (originY + panelHeight);
    previousStart = 30000;
    byte pageIndex = (byte) (this.startChar >> 14);
    if (this.top >= this.pageBoundary) pageIndex++;
    for (short i = this.top; i < this.bottom; i++) {
      final short lineStart = this.rowStarts[i];
      if (previousStart > lineStart) row = this.sheets[pageIndex++];
      previousStart = lineStart;
      final short len = (short) (lineStart + (0xFF & row[lineStart]));
      short glyph = (short) (lineStart + this.column);
      for (short x = 1; ++glyph <= len && x < panelWidth; x += tileCols) {
        g.setClip(x, y, tileRows, tileRows);
        g.drawImage(
            image, x - (row[glyph] & 0xF) * tileRows,
            (y - ((row[glyph] & 0xF0) >> 4) * tileRows), 0
        );
      }
      y += tileRows;
    }
    g.setClip(0, 0, screenWidth, screenHeight - lineHeight);
    g.setColor(0xC0C0C0);
    g.fillRect(0, listBottom, screenWidth, 3);
    g.fillRect(panelWidth, originY, 3, panelHeight);
    g.setColor(0x666666);
    g.fillRect(
        panelWidth, (panelHeight * this.top) / this.rowCount + 1 + originY, 3,
        (panelHeight * visibleRows) / this.rowCount
    );
    final short visibleCols = (short) (panelWidth / tileRows);
    g.fillRect(
        (panelWidth * this.column) / (this.maxColumn + visibleCols) + 1, (panelHeight + originY), (panelWidth * visibleCols) / (this.maxColumn + visibleCols), 3
    );
  }

  void onOtherKey(final int keyCode) {
    switch (getGameAction(keyCode)) {
      case Canvas.LEFT: {
        if (this.column > 0) {
          this.column--;
          requestRepaint();
        }
        return;
      }
      case Canvas.RIGHT: {
        if (this.column < this.maxColumn) {
          this.column++;
          requestRepaint();
        }
        return;
      }
      case Canvas.UP: {
        this.cursor -= this.step = (short) ((this.step + 1) / 2);
        if (this.cursor < 0) this.cursor = (short) (this.rowCount - 1);
        updateScroll();
        return;
      }
      case Canvas.DOWN: {
        this.cursor += this.step = (short) ((this.step + 1) / 2);
        if (this.cursor > this.rowCount - 1) this.cursor = 0;
        updateScroll();
        return;
      }
    }
    if (keyCode == Canvas.KEY_NUM5) {
      onAction(CMD_ZOOM);
      return;
    }
    final String keyName = getKeyName(keyCode);
    if (softkeyLeft.equals(keyName)) {
      onAction(this.mode == MODE_ROOT ? CMD_OPEN : CMD_STORE);
    } else if (powerKey.equals(keyName)) {
      onAction(CMD_BACK);
    } else if (softkeyRight.equals(keyName)) {
      openEditor();
    }
  }

  void reload() {
    dirty = true;
    this.column = 0;
    this.step = 1;
    if (this.mode == MODE_ROOT) {
      setItems(new char[]{CMD_OPEN, CMD_ZOOM, CMD_BACK}, (short) 3);
      final short length = (short) (levelA.offsets.length + levelB.offsets.length);
      this.rowCount = length;
      this.sheets = pages;
      this.startChar = 0;
      this.endChar = (char) pages[0].length;
      cells = emptyBytesA;
      currentItems = emptyBytesC;
      currentKeys = emptyBytesB;
      this.cursor = this.savedCursor;
    }
    this.rowStarts = new short[this.pageBoundary = this.rowCount];
    this.maxColumn = 0;
    short rowIndex = 0;
    // the top two bits of a position select the sheet, the lower fourteen the offset within it
    short charIndex = (short) (this.startChar & 0x3FFF);
    for (byte pg = (byte) (this.startChar >> 14); pg < this.sheets.length; pg++) {
      final byte[] rs = this.sheets[pg];
      final short length =
          (pg == (this.endChar >> 14) ? (short) (this.endChar & 0x3FFF) : (short) rs.length);
      while (charIndex < length) {
        this.rowStarts[rowIndex++] = charIndex;
        final short lineLength = (short) (0xFF & rs[charIndex]);
        charIndex = (short) (charIndex + lineLength + 1);
        if (this.maxColumn < lineLength) this.maxColumn = lineLength;
      }
      charIndex = 0;
      if (pg >= this.endChar >> 14) break;
      this.pageBoundary = rowIndex;
    }
    this.maxColumn -= (panelWidth / tileCols);
    updateScroll();
  }

  private void updateScroll() {
    if (this.mode == MODE_ROOT) this.savedCursor = this.cursor;
    if (this.rowCount < visibleRows) {
      this.top = 0;
      this.bottom = this.rowCount;
    } else {
      this.top = (short) (this.cursor - visibleRows / 2);
      if (this.top < 0) {
        this.top = 0;
        this.bottom = visibleRows;
      } else {
        this.bottom = (short) (this.top + visibleRows);
      }
      this.bottom++;
      if (this.bottom > this.rowCount) {
        this.bottom = this.rowCount;
        this.top = (short) (this.bottom - visibleRows);
      }
    }
    requestRepaint();
  }

  void onAction(final char command) {
    switch (command) {
      case CMD_OPEN: {
        setItems(new char[]{CMD_STORE, CMD_ZOOM, CMD_BACK}, (short) 3);
        byte[] readData = this.sheets[0];
        this.cells = new byte[readData[this.rowStarts[this.cursor]]];
        System
            .arraycopy(readData, this.rowStarts[this.cursor] + 1, this.cells, 0, this.cells.length);
        currentItems = emptyBytesD;
        final LevelData levelData;
        if (this.cursor < levelA.offsets.length) levelData = levelA;
        else {
          this.cursor -= levelA.offsets.length;
          levelData = levelB;
        }
        this.sheets = levelData.chunks;
        this.startChar = levelData.chars[this.cursor];
        this.endChar = levelData.chars[this.cursor + 1];
        this.rowCount = levelData.offsets[this.cursor];
        this.cursor = 0;
        this.mode = MODE_SUB;
        reload();
        return;
      }
      case CMD_STORE: {
        char saved = (char) (this.rowStarts[this.cursor] | (this.startChar & 0xC000));
        this.rowStarts = null;
        if (this.top >= this.pageBoundary) saved += 0x4000;
        if (this.savedCursor < levelA.offsets.length) store.put(
            KIND_SHAPE, (byte) this.savedCursor, saved
        );
        else store.put(KIND_POINT, (byte) (this.savedCursor - levelA.offsets.length), saved);
        return;
      }
      case CMD_ZOOM: {
        if (this.step > 1) {
          this.step = 1;
          requestRepaint();
        } else if (this.rowCount / 2 > visibleRows) {
          this.column = 0;
          this.step = this.cursor = (short) (this.rowCount / 2);
          updateScroll();
        }
        return;
      }
      case CMD_BACK: {
        if (this.mode == MODE_SUB) {
          this.mode = MODE_ROOT;
          reload();
        } else {
          this.rowStarts = null;
          store.clear();
        }
        return;
      }
      case noChar: {
        repaint();
        return;
      }
    }
  }

}
