import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class TileLayer extends Layer {
   private static byte[][] tc;

   private static char fc;

   private static char lc;

   TileLayer(final byte[] tc) {
      super.codeBytes = new byte[] { 72, 77, 84, 78, 80, 76, 64, 86, 72, 95 };
      (TileLayer.tc = new byte[1][])[0] = tc;
      ((GameCanvas) this).currentItems = GameCanvas.fallbackBytes;
      super.rowOffsets = new short[10];
      super.rowData = new byte[10][];
   }

   void drawTiles(final Graphics g) {
      final Image t = GameCanvas.tileImage;
      short ty = (short)(1 + Layer.viewTop);
      final short bottom = (short)(Layer.viewTop + Layer.viewHeight);
      for (short row = super.firstRow; row < super.lastRow; row++) {
         short tx;
         final byte[] tr;
         final short end = (short)((tx = super.rowOffsets[row]) + (0xFF & (tr = super.rowData[row])[tx]));
         short x = 1;
         // odd rows trail the scroll position by two tiles
         if ((row & 1) != 0) {
            if (super.scrollX < 2) {
               tx -= super.scrollX;
               x += (2 - super.scrollX) * 6;
            } else {
               tx -= 2;
            }
         }
         for (short i = (short)(tx + super.scrollX); ++i <= end && x < Layer.viewWidth; x += 6) {
            g.setClip(x, ty, 6, 6);
            g.drawImage(t, x - (tr[i] & 0xF) * 6, ty - ((tr[i] & 0xF0) >> 4) * 6, 0);
         }
         ty += 6;
      }
   }

   void reset() {
      super.rowCount = 0;
      super.scrollLimit = 0;
   }

   void addTile(final byte kind, byte idx, final char id) {
      ColorTable ct;
      switch (kind) {
         case 1: {
            ct = Layer.primaryTable;
            break;
         }
         case 2: {
            ct = Layer.secondaryTable;
            char[] words = ct.chars;
            byte bindex = 0;
            while (id >= words[bindex++]) {
            }
            idx = (byte)(bindex + (Layer.primaryTable.offsets.length - 2));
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
      super.rowOffsets[super.rowCount++] = offset;
      final short width = (short)(bs[offset] & 0xFF);
      if (width > super.scrollLimit) {
         super.scrollLimit = width;
      }
      super.rowData[super.rowCount] = ct.chunks[id >> 14];
      super.rowOffsets[super.rowCount++] = (short)(id & 0x3FFF);
      final short height = (short)((super.rowData[super.rowCount - 1][super.rowOffsets[super.rowCount - 1]] & 0xFF) + 2);
      if (height > super.scrollLimit) {
         super.scrollLimit = height;
      }
   }

   boolean begin() {
      if (super.rowCount <= 0) {
         return false;
      }
      super.scrollX = 0;
      super.scrollLimit -= Layer.viewWidth / 6;
      if (super.scrollLimit < 0) {
         super.scrollLimit = 0;
      }
      super.firstRow = 0;
      super.lastRow = (short)((super.rowCount < Layer.maxRows) ? super.rowCount : Layer.maxRows);
      ((GameCanvas) this).dirty = true;
      return true;
   }
}
