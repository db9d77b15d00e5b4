/*
 * Reads binary data stored as numbered resource chunks named r/<name>.0, r/<name>.1 and so on, and
 * decodes big-endian values from it. open builds the path and opens chunk 0; the read methods then
 * pull bytes through a shared 16352-byte buffer and call nextChunk when the current chunk runs
 * short. One instance must be constructed first, because the constructor allocates that buffer and
 * keeps the midlet used to find the resources. All state is static, so only one file is read at a
 * time and reads must run one after another.
 */
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

class ResourceReader {
   /**
    * Destination index in readFully and loop index in the array decoders, so none of these may run
    * while another is in progress.
    */
   private static short offset;

   private static short count;

   /**
    * Bytes still unread in the current chunk, taken from available() when it was opened and
    * counted down by each read.
    */
   private static short available;

   /**
    * Number of the next chunk file to open.
    */
   private static short chunk;

   private static String path;

   private static byte[] buffer;

   private static InputStream stream;

   private static short ms;

   private static GameMidlet midlet;

   /**
    * The first two characters always hold the r/ prefix; callers truncate to length 2 before
    * appending a name.
    */
   private static StringBuffer pathBuffer = new StringBuffer(255).append('r').append('/');

   ResourceReader(final GameMidlet m) {
      ResourceReader.buffer = new byte[16352];
      ResourceReader.midlet = m;
   }

   static void open(final String name) throws IOException {
      ResourceReader.chunk = 0;
      ResourceReader.pathBuffer.setLength(2);
      // The path ends with a dot so that nextChunk only has to append the chunk number.
      ResourceReader.path = ResourceReader.pathBuffer.append(name).append('.').toString();
      nextChunk();
   }

   static boolean nextChunk() throws IOException {
      closeStream();
      // Post-increment means chunk names the following file, so repeated calls walk .0, .1, .2 in
      // order.
      stream = ResourceReader.midlet.getClass().getResourceAsStream(ResourceReader.path.concat(String.valueOf(ResourceReader.chunk++)));
      if (stream != null) {
         ResourceReader.available = (short)stream.available();
         // Each chunk's size is added to the loaded total when it opens, and a repaint is
         // requested so the new total can be shown.
         GameMidlet.loadedBytes += ResourceReader.available;
         ResourceReader.midlet.requestRepaint();
      }
      else {
         ResourceReader.available = 0;
      }
      return stream != null;
   }

   static byte readByte() throws IOException {
      // A scalar value never spans two chunks: when too few bytes remain, any leftover bytes of
      // the current chunk are skipped.
      if (ResourceReader.available < 1) {
         nextChunk();
      }
      read(buffer, 0, 1);
      ResourceReader.available -= 1;
      return buffer[0];
   }

   static void readFully(final byte[] bytes, short size) throws IOException {
      ResourceReader.offset = 0;
      // Copies across chunk boundaries: with 100 bytes left and size 250, it copies 100, opens the
      // next chunk, then copies the remaining 150 at offset 100.
      while (size > ResourceReader.available) {
         read(bytes, ResourceReader.offset, ResourceReader.available);
         ResourceReader.offset += ResourceReader.available;
         size -= ResourceReader.available;
         nextChunk();
      }
      read(bytes, ResourceReader.offset, size);
      ResourceReader.available -= size;
   }

   // a stream may give fewer bytes than asked for in one call: read on until all are in
   private static void read(final byte[] bytes, int start, int size) throws IOException {
      for (int n; size > 0; start += n, size -= n) {
         if ((n = stream.read(bytes, start, size)) < 0) throw new EOFException();
      }
   }

   short readShort() throws IOException {
      if (ResourceReader.available < 2) {
         nextChunk();
      }
      read(buffer, 0, 2);
      ResourceReader.available -= 2;
      return (short)((buffer[0] & 0xFF) << 8 | (buffer[1] & 0xFF));
   }

   short[] readShorts(final short count) throws IOException {
      // count * 2 bytes must fit in the shared buffer, so at most 8176 values per call.
      readFully(buffer, (short)(count * 2));
      final short[] values = new short[count];
      int pos = 0;
      for (ResourceReader.offset = 0; ResourceReader.offset < count; ++ResourceReader.offset) {
         // The high byte is not masked because the cast to short drops the sign-extended upper
         // bits.
         values[ResourceReader.offset] = (short)(buffer[pos++] << 8 | buffer[pos++] & 0xFF);
      }
      return values;
   }

   char[] readChars(final short count) throws IOException {
      readFully(buffer, (short)(count * 2));
      final char[] values = new char[count];
      int pos = 0;
      for (ResourceReader.offset = 0; ResourceReader.offset < count; ++ResourceReader.offset) {
         values[ResourceReader.offset] = (char)(buffer[pos++] << 8 | buffer[pos++] & 0xFF);
      }
      return values;
   }

   // Each run starts with two absolute values; following entries are byte deltas,
   // where -128 marks an absolute 16-bit value instead.
   void decodeDeltas(final short[] xs, final short[] ys, final short[] partStart) throws IOException {
      // partStart holds shapeCount + 1 entries; partStart[s] is the first point of shape s, and
      // the last entry is the total point count.
      final short shapeCount = (short)(partStart.length - 1);
      short point = 0;
      short shape = 0;
      short blockEnd;
      do {
         short pos = 0;
         // Each block gives the shape index it ends at and its byte length; a block holds whole
         // shapes, since pos restarts at 0 for each one.
         blockEnd = readShort();
         readFully(buffer, readShort());
         while (shape < blockEnd) {
            short x = xs[point] = (short)(buffer[pos++] << 8 | buffer[pos++] & 0xFF);
            short y = ys[point] = (short)(buffer[pos++] << 8 | buffer[pos++] & 0xFF);
            ++point;
            for (short end = partStart[++shape]; point < end; ++point) {
               byte d;
               if ((d = buffer[pos++]) == -128) {
                  x = xs[point] = (short)(buffer[pos++] << 8 | buffer[pos++] & 0xFF);
               } else {
                  // Example: with x at 100, delta 5 gives 105; a -128 byte followed by 0x01 0x2C
                  // sets x to 300 instead.
                  xs[point] = x += d;
               }
               if ((d = buffer[pos++]) == -128) {
                  y = ys[point] = (short)(buffer[pos++] << 8 | buffer[pos++] & 0xFF);
               } else {
                  ys[point] = y += d;
               }
            }
         }
      } while (blockEnd < shapeCount);
   }

   int readInt() throws IOException {
      if (ResourceReader.available < 4) {
         nextChunk();
      }
      read(buffer, 0, 4);
      ResourceReader.available -= 4;
      // No mask is needed on the first byte because its sign bits shift out past bit 31.
      return (buffer[0] << 24) | ((buffer[1] & 0xFF) << 16) | ((buffer[2] & 0xFF) << 8) | (buffer[3] & 0xFF);
   }

   byte[] readBytes() throws IOException {
      // The length comes from a signed 16-bit prefix read just before the data.
      final byte[] bytes = new byte[readShort()];
      readFully(bytes, (short)bytes.length);
      return bytes;
   }

   static void closeStream() throws IOException {
      if (stream != null) {
         stream.close();
         stream = null;
      }
   }

   static void readEntries(final short[] xs, final short[] ys, final char[] chars) throws IOException {
      // Each entry takes 6 bytes (x, y, char); ys and chars must be at least as long as xs, whose
      // length sets the count.
      readFully(ResourceReader.buffer, (short)(xs.length * 6));
      short o = 0;
      ResourceReader.count = (short)xs.length;
      for (ResourceReader.offset = 0; ResourceReader.offset < ResourceReader.count; ++ResourceReader.offset) {
         xs[ResourceReader.offset] = (short)(((buffer[o++] & 0xFF) << 8) | (buffer[o++] & 0xFF));
         ys[ResourceReader.offset] = (short)(((buffer[o++] & 0xFF) << 8) | (buffer[o++] & 0xFF));
         chars[ResourceReader.offset] = (char)(((buffer[o++] & 0xFF) << 8) | (buffer[o++] & 0xFF));
      }
   }

   static Image loadImage() {
      try {
         // Appends to whatever name the caller added after getPathBuffer, so getPathBuffer must be
         // called and the name appended first; a missing image gives null.
         return Image.createImage(ResourceReader.pathBuffer.append(".png").toString());
      }
      catch (IOException ex) {
         return null;
      }
   }

   static StringBuffer getPathBuffer() {
      ResourceReader.pathBuffer.setLength(2);
      return ResourceReader.pathBuffer;
   }

   static void releaseResources() {
      // After this call, open, getPathBuffer and every read that uses the shared buffer can no
      // longer work.
      ResourceReader.buffer = null;
      ResourceReader.stream = null;
      ResourceReader.path = null;
      ResourceReader.pathBuffer = null;
   }
}
