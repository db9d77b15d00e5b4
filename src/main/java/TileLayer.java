import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TileLayer extends Layer {
   private static byte[][] tc;

   private static char fc;

   private static char lc;

   TileLayer(final byte[] tc) {
      super.cells = new byte[] { 72, 77, 84, 78, 80, 76, 64, 86, 72, 95 };
      (TileLayer.tc = new byte[1][])[0] = tc;
      ((GameCanvas) this).currentItems = GameCanvas.fallbackBytes;
      super.rowStarts = new short[10];
      super.rowData = new byte[10][];
   }

   void drawList(final Graphics g) {
      final Image t = GameCanvas.tileImage;
      short ty = (short)(1 + Layer.originY);
      final short bottom = (short)(Layer.originY + Layer.panelHeight);
      for (short row = super.top; row < super.bottom; row++) {
         short tx;
         final byte[] tr;
         final short end = (short)((tx = super.rowStarts[row]) + (0xFF & (tr = super.rowData[row])[tx]));
         short x = 1;
         // odd rows trail the scroll position by two tiles
         if ((row & 1) != 0) {
            if (super.column < 2) {
               tx -= super.column;
               x += (2 - super.column) * 6;
            } else {
               tx -= 2;
            }
         }
         for (short i = (short)(tx + super.column); ++i <= end && x < Layer.panelWidth; x += 6) {
            g.setClip(x, ty, 6, 6);
            g.drawImage(t, x - (tr[i] & 0xF) * 6, ty - ((tr[i] & 0xF0) >> 4) * 6, 0);
         }
         ty += 6;
      }
   }

   void reset() {
      super.rowCount = 0;
      super.maxColumn = 0;
   }

   void addTile(final byte kind, byte idx, final char id) {
      LevelData ct;
      switch (kind) {
         case ItemListView.KIND_SHAPE: {
            ct = Layer.levelA;
            break;
         }
         case ItemListView.KIND_POINT: {
            ct = Layer.levelB;
            char[] words = ct.chars;
            byte bindex = 0;
            while (id >= words[bindex++]) {
            }
            idx = (byte)(bindex + (Layer.levelA.offsets.length - 2));
            break;
         }
         default: {
            return;
         }
      }
      final byte[] bs = super.rowData[super.rowCount] = TileLayer.tc[0];
      short offset = 0;
      while (idx-- > 0) {
         offset += (bs[offset] & 0xFF) + 1;
      }
      super.rowStarts[super.rowCount++] = offset;
      final short width = (short)(bs[offset] & 0xFF);
      if (width > super.maxColumn) {
         super.maxColumn = width;
      }
      super.rowData[super.rowCount] = ct.chunks[id >> 14];
      super.rowStarts[super.rowCount++] = (short)(id & 0x3FFF);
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
      super.maxColumn -= Layer.panelWidth / 6;
      if (super.maxColumn < 0) {
         super.maxColumn = 0;
      }
      super.top = 0;
      super.bottom = (short)((super.rowCount < Layer.visibleRows) ? super.rowCount : Layer.visibleRows);
      ((GameCanvas) this).dirty = true;
      return true;
   }
}
