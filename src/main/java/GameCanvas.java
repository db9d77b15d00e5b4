/*
 * Base canvas that paints a split label bar at the bottom, then either the subclass body or a
 * popup item list, cutting each glyph as a 6-pixel cell from tileImage with the low nibble picking
 * its column and the high nibble its row. A popup item is an offset into tileData: a sort key
 * byte, a glyph count byte, then the glyphs. openEditor opens the popup, keyPressed moves its
 * cursor and closes it through onAction, and requestRepaint with paint merges requests made
 * mid-paint into one follow-up.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

abstract class GameCanvas extends Canvas {

  static final byte[]
      okBytes = {'N', 'J'}, // ОК in the glyph codes
      emptyBytes = {};

  static final byte tileRows = 6, tileCols = 6;

  static Image       tileImage;
  static byte[]      tileData;
  /**
   * Passed to onAction when the popup closes without a choice.
   */
  static final char  noChar = 0xFFFF;
  private static byte cursorCol, cursorRow, scrollStep;
  private static short textWidth, textHeight;
  private char[] textChars;
  private short textLength;
  private boolean editing;
  static final String softkeyLeft = "Softkey 1", softkeyRight = "Softkey 4", powerKey = "ON/OFF";

  boolean painted, dirty;
  private boolean repaintPending;

  static short screenWidth, screenHeight, lineHeight = (short) (tileRows + 1);

  byte[] currentItems, currentKeys, savedItems, savedKeys;

  /**
   * While a paint is in progress (painted true) the request is only recorded, and paint schedules
   * one more repaint when it ends.
   */
  void requestRepaint() {
    if (painted) repaintPending = true;
    else {
      painted = true;
      repaint();
    }
  }

  static void drawDigits(
      final Graphics g, short xPos, final short yPos, final byte text[], final boolean centered
  ) {
    // Centering moves the start back by half the text width, e.g. 6 pixels for two glyphs.
    if (centered) xPos -= text.length * tileRows / 2;
    for (short i = 0; i < text.length; i++) {
      g.setClip(xPos, yPos, tileRows, tileRows);
      g.drawImage(
          tileImage, xPos - (text[i] & 0xF) * tileCols, yPos - ((text[i] & 0xF0) >> 4) * tileRows, 0
      );
      xPos += tileCols;
    }
  }

  public void paint(final Graphics g) {
    // A paint not started by requestRepaint finds painted false, so dirty is raised to ask
    // drawBody for a full redraw.
    dirty |= !painted;
    painted = true;
    if (currentItems != null) {
      // Each label box is half the screen width less 2; with width 128 the boxes span 0 to 62 and
      // 65 to 127.
      final short width = (short) ((screenWidth - 2) / 2), topY = (short) (screenHeight - lineHeight);
      g.setColor(0xF0F0F0);
      g.fillRect(0, topY, width, lineHeight);
      g.fillRect(screenWidth - width, topY, width, lineHeight);
      if (currentItems != null) drawDigits(
          g, (short) (width / 2), (short) (topY + 1), currentItems, true
      );
      if (currentKeys != null) drawDigits(
          g, (short) (screenWidth - width / 2), (short) (topY + 1), currentKeys, true
      );
      g.setClip(0, 0, screenWidth, screenHeight);
    }
    if (editing) {
      final short startX = (short) ((screenWidth - textWidth) / 2),
          startY = (short) ((screenHeight - textHeight) / 2);
      final Image icons = tileImage;
      short yPos;
      final byte lines[] = tileData;
      g.setColor(0xC0C0C0);
      g.fillRect(startX - 3, (yPos = startY) - 2, textWidth + 6, textHeight + 3);
      g.setColor(0x404040);
      g.drawRoundRect(startX - 4, startY - 3, textWidth + 7, textHeight + 4, 4, 4);
      g.setColor(0x00CCFF);
      g.fillRect(startX - 1, startY + cursorRow * lineHeight - 1, textWidth + 2, lineHeight);
      for (short i = 0; i < textLength; i++) {
        short xPos = startX;
        char baseOffset = (char) (textChars[i] + 2);
        // The byte before the first glyph holds the glyph count, so glyphs run from offset plus 2
        // for that many bytes.
        final char endOffset = (char) (baseOffset + lines[baseOffset - 1]);
        for (; baseOffset < endOffset; baseOffset++) {
          g.setClip(xPos, yPos, tileRows, tileRows);
          g.drawImage(
              icons, xPos - (lines[baseOffset] & 0xF) * tileCols,
              (yPos - ((lines[baseOffset] & 0xF0) >> 4) * tileRows), 0
          );
          xPos += tileCols;
        }
        yPos += tileRows + 1;
      }
    } else drawBody(g);
    dirty = false;
    if (repaintPending) {
      repaintPending = false;
      painted = false;
      requestRepaint();
    } else repaintPending = painted = false;
  }

  abstract void drawBody(Graphics g);

  void setItems(final char[] items, final short count) {
    textChars = items;
    textLength = count;
  }

  /**
   * Inserts after every item whose key is less than or equal, keeping textChars ordered by
   * tileData key; with keys 3, 5, 5, 8 a new key 5 lands at position 3. The shift starts at index
   * textLength, so textChars needs at least textLength plus 2 slots.
   */
  void insertItem(final char itemIndex) {
    final byte value = tileData[itemIndex];
    short pos = 0;
    while (pos < textLength) {
      if (value >= tileData[textChars[pos]]) {
        pos++;
        continue;
      }
      short i = textLength;
      while (i >= pos) {
        textChars[i + 1] = textChars[i];
        i--;
      }
      break;
    }
    textChars[pos] = itemIndex;
    textLength++;
  }

  /**
   * Removes only the first matching offset by shifting later entries down; an absent item leaves
   * the list unchanged.
   */
  void removeItem(final char itemIndex) {
    short pos = 0;
    while (pos < textLength) {
      if (itemIndex != textChars[pos]) {
        pos++;
        continue;
      }
      textLength--;
      while (pos < textLength) {
        textChars[pos] = textChars[pos + 1];
        pos++;
      }
      break;
    }
  }

  void openEditor() {
    if (!editing) {
      savedItems = currentItems;
      savedKeys = currentKeys;
      currentItems = emptyBytes;
      currentKeys = okBytes;
      dirty = true;
      editing = true;
      cursorRow = 0;
      scrollStep = 0;
      // Popup height is 7 pixels per item, capped at screen height less 6; width is the longest
      // item's glyph count times 6, capped at screen width less 8.
      textHeight = (short) (textLength * (tileRows + 1));
      if (textHeight > screenHeight - 6) textHeight = (short) (screenHeight - 6);
      short maxCols = 0;
      for (short i = 0; i < textLength; i++) {
        final short cols = tileData[textChars[i] + 1];
        if (cols > maxCols) maxCols = cols;
      }
      textWidth = (short) (maxCols * tileCols);
      if (textWidth > screenWidth - 8) textWidth = (short) (screenWidth - 8);
      requestRepaint();
    }
  }

  void onAction(final char itemIndex) {
  }

  protected void keyPressed(final int keyCode) {
    if (editing) switch (getGameAction(keyCode)) {
      case Canvas.UP: {
        if (cursorRow > 0) {
          cursorRow--;
          requestRepaint();
        }
        break;
      }
      case Canvas.DOWN: {
        if (cursorRow < textLength - 1) {
          cursorRow++;
          requestRepaint();
        }
        break;
      }
      default: {
        final String keyName = getKeyName(keyCode);
        if (softkeyLeft.equals(keyName) || powerKey.equals(keyName)) {
          // Labels are restored before onAction runs, so the handler sees the non-popup state;
          // left softkey or power reports noChar, right softkey the highlighted item.
          cancelEdit();
          onAction(noChar);
        } else if (softkeyRight.equals(keyName)) {
          cancelEdit();
          onAction(textChars[cursorRow]);
        }
        break;
      }
    }
    else onOtherKey(keyCode);
  }

  private void cancelEdit() {
    currentItems = savedItems;
    currentKeys = savedKeys;
    dirty = true;
    editing = false;
  }

  void onOtherKey(final int keyCode) {
  }

}
