/*
 * Draws a scrolling list of tile rows, each stored as a length byte followed by tile bytes inside
 * a larger byte array. addTile appends two rows per entry: one record from the constructor's page
 * data and one from a level data chunk chosen by the id. It also tracks the widest row. begin
 * turns that width into a scroll limit and picks the visible rows, and drawList blits each tile
 * from the shared tile image. The expected order is reset, addTile calls, begin, then drawList.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TileLayer extends Layer {
   private static byte[][] pages;

   private static char fc;

   private static char lc;

   TileLayer(final byte[] data) {
      super.cells = new byte[] { 72, 77, 84, 78, 80, 76, 64, 86, 72, 95 };
      (TileLayer.pages = new byte[1][])[0] = data;
      super.currentItems = GameCanvas.okBytes;
      // Ten row slots hold at most five addTile calls between resets.
      super.rowStarts = new short[10];
      super.rowData = new byte[10][];
   }

   void drawList(final Graphics g) {
      final Image image = GameCanvas.tileImage;
      short ty = (short)(1 + Layer.originY);
      for (short row = super.top; row < super.bottom; row++) {
         short tx;
         final byte[] tr;
         // tx indexes the row's length byte, so end is the index of its last tile.
         final short end = (short)((tx = super.rowStarts[row]) + (0xFF & (tr = super.rowData[row])[tx]));
         short x = 1;
         // odd rows trail the scroll position by two tiles
         if ((row & 1) != 0) {
            if (super.column < 2) {
               tx -= super.column;
               // Example: with column 0 the first tile is drawn at 1 + 2 * tileCols; once column
               // reaches 2 or more the row scrolls with the others.
               x += (2 - super.column) * tileCols;
            } else {
               tx -= 2;
            }
         }
         for (short i = (short)(tx + super.column); ++i <= end && x < Layer.panelWidth; x += tileCols) {
            g.setClip(x, ty, tileCols, tileRows);
            // Low nibble picks the sheet column and high nibble the sheet row; byte 0x23 shifts
            // the image left 3 tiles and up 2 so that cell lands in the clip.
            g.drawImage(image, x - (tr[i] & 0xF) * tileCols, ty - ((tr[i] & 0xF0) >> 4) * tileRows, 0);
         }
         ty += tileRows;
      }
   }

   void reset() {
      super.rowCount = 0;
      super.maxColumn = 0;
   }

   void addTile(final byte kind, byte idx, final char id) {
      LevelData levelData;
      switch (kind) {
         case ItemListView.KIND_SHAPE: {
            levelData = Layer.levelA;
            break;
         }
         case ItemListView.KIND_POINT: {
            levelData = Layer.levelB;
            char[] words = levelData.chars;
            byte bindex = 0;
            // Stops one past the first entry greater than id, so some entry must exceed id.
            while (id >= words[bindex++]) {
            }
            idx = (byte)(bindex + (Layer.levelA.offsets.length - 2));
            break;
         }
         default: {
            return;
         }
      }
      final byte[] bs = super.rowData[super.rowCount] = TileLayer.pages[0];
      short offset = 0;
      while (idx-- > 0) {
         // Skips idx length-prefixed records: with lengths 3 and 5, idx 2 moves offset from 0 to 4
         // to 10.
         offset += (bs[offset] & 0xFF) + 1;
      }
      super.rowStarts[super.rowCount++] = offset;
      final short width = (short)(bs[offset] & 0xFF);
      if (width > super.maxColumn) {
         super.maxColumn = width;
      }
      // The top two bits of id pick one of four chunks and the low 14 bits give the offset inside
      // it.
      super.rowData[super.rowCount] = levelData.chunks[id >> 14];
      super.rowStarts[super.rowCount++] = (short)(id & 0x3FFF);
      // Two more tiles are counted because drawList indents this odd row by two tiles.
      final short height = (short)((super.rowData[super.rowCount - 1][super.rowStarts[super.rowCount - 1]] & 0xFF) + 2);
      if (height > super.maxColumn) {
         super.maxColumn = height;
      }
   }

   boolean begin() {
      if (super.rowCount <= 0) {
         return false;
      }
      super.column = 0;
      // Turns the widest row into the furthest scroll column: a 20-tile row with 12 tiles per
      // panel gives 8.
      super.maxColumn -= Layer.panelWidth / tileCols;
      if (super.maxColumn < 0) {
         super.maxColumn = 0;
      }
      super.top = 0;
      super.bottom = (super.rowCount < Layer.visibleRows) ? super.rowCount : Layer.visibleRows;
      super.dirty = true;
      return true;
   }
}
