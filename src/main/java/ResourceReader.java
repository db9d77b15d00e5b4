import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

class ResourceReader {
   private static short os;

   private static short cs;

   private static short av;

   private static short ct;

   private static String pa;

   private static byte[] bf;

   private static InputStream st;

   private static short ms;

   private static GameMidlet mi;

   private static StringBuffer pb = new StringBuffer(255).append('r').append('/');

   ResourceReader(final GameMidlet m) {
      ResourceReader.bf = new byte[16352];
      ResourceReader.mi = m;
   }

   static void open(final String p) throws IOException {
      ResourceReader.ct = 0;
      ResourceReader.pb.setLength(2);
      ResourceReader.pa = ResourceReader.pb.append(p).append('.').toString();
      nextChunk();
   }

   static boolean nextChunk() throws IOException {
      closeStream();
      st = ResourceReader.mi.getClass().getResourceAsStream(String.valueOf(String.valueOf(ResourceReader.pa)).concat(String.valueOf(String.valueOf(String.valueOf(ResourceReader.ct++)))));
      if (st != null) {
         ResourceReader.av = (short)st.available();
         GameMidlet.loadedBytes += ResourceReader.av;
         ((GameCanvas)ResourceReader.mi).requestRepaint();
      }
      else {
         ResourceReader.av = 0;
      }
      return st != null;
   }

   static byte readByte() throws IOException {
      if (ResourceReader.av < 1) {
         nextChunk();
      }
      read(bf, 0, 1);
      ResourceReader.av -= 1;
      return bf[0];
   }

   static void readFully(final byte[] p, short s) throws IOException {
      ResourceReader.os = 0;
      while (s > ResourceReader.av) {
         read(p, ResourceReader.os, ResourceReader.av);
         ResourceReader.os += ResourceReader.av;
         s -= ResourceReader.av;
         nextChunk();
      }
      read(p, ResourceReader.os, s);
      ResourceReader.av -= s;
   }

   // a stream may give fewer bytes than asked for in one call: read on until all are in
   private static void read(final byte[] p, int o, int s) throws IOException {
      for (int n; s > 0; o += n, s -= n) {
         if ((n = st.read(p, o, s)) < 0) throw new EOFException();
      }
   }

   short readShort() throws IOException {
      if (ResourceReader.av < 2) {
         nextChunk();
      }
      read(bf, 0, 2);
      ResourceReader.av -= 2;
      return (short)((bf[0] & 0xFF) << 8 | (bf[1] & 0xFF));
   }

   short[] readShorts(final short count) throws IOException {
      readFully(bf, (short)(count * 2));
      final short[] values = new short[count];
      int pos = 0;
      for (ResourceReader.os = 0; ResourceReader.os < count; ++ResourceReader.os) {
         values[ResourceReader.os] = (short)(bf[pos++] << 8 | bf[pos++] & 0xFF);
      }
      return values;
   }

   char[] readChars(final short count) throws IOException {
      readFully(bf, (short)(count * 2));
      final char[] values = new char[count];
      int pos = 0;
      for (ResourceReader.os = 0; ResourceReader.os < count; ++ResourceReader.os) {
         values[ResourceReader.os] = (char)(bf[pos++] << 8 | bf[pos++] & 0xFF);
      }
      return values;
   }

   // Each run starts with two absolute values; following entries are byte deltas,
   // where -128 marks an absolute 16-bit value instead.
   void decodeDeltas(final short[] vs, final short[] hs, final short[] ebs) throws IOException {
      final short eabs = (short)(ebs.length - 1);
      short vx = 0;
      short eb = 0;
      short rle;
      do {
         short pos = 0;
         rle = readShort();
         readFully(bf, readShort());
         while (eb < rle) {
            short v = vs[vx] = (short)(bf[pos++] << 8 | bf[pos++] & 0xFF);
            short h = hs[vx] = (short)(bf[pos++] << 8 | bf[pos++] & 0xFF);
            ++vx;
            for (short re = ebs[++eb]; vx < re; ++vx) {
               byte d;
               if ((d = bf[pos++]) == -128) {
                  v = vs[vx] = (short)(bf[pos++] << 8 | bf[pos++] & 0xFF);
               } else {
                  vs[vx] = v += d;
               }
               if ((d = bf[pos++]) == -128) {
                  h = hs[vx] = (short)(bf[pos++] << 8 | bf[pos++] & 0xFF);
               } else {
                  hs[vx] = h += d;
               }
            }
         }
      } while (rle < eabs);
   }

   int readInt() throws IOException {
      if (ResourceReader.av < 4) {
         nextChunk();
      }
      read(bf, 0, 4);
      ResourceReader.av -= 4;
      return (bf[0] << 24) | ((bf[1] & 0xFF) << 16) | ((bf[2] & 0xFF) << 8) | (bf[3] & 0xFF);
   }

   byte[] readBytes() throws IOException {
      final byte[] temp$ = new byte[readShort()];
      readFully(temp$, (short)(temp$.length));
      return temp$;
   }

   static void closeStream() throws IOException {
      if (st != null) {
         st.close();
         st = null;
      }
   }

   static void readEntries(final short[] entries, final short[] rendering, final char[] renderingCrit) throws IOException {
      readFully(ResourceReader.bf, (short)(entries.length * 6));
      short o = 0;
      ResourceReader.cs = (short)entries.length;
      for (ResourceReader.os = 0; ResourceReader.os < ResourceReader.cs; ++ResourceReader.os) {
         entries[ResourceReader.os] = (short)(((bf[o++] & 0xFF) << 8) | (bf[o++] & 0xFF));
         rendering[ResourceReader.os] = (short)(((bf[o++] & 0xFF) << 8) | (bf[o++] & 0xFF));
         renderingCrit[ResourceReader.os] = (char)(((bf[o++] & 0xFF) << 8) | (bf[o++] & 0xFF));
      }
   }

   static Image loadImage() {
      try {
         return Image.createImage(ResourceReader.pb.append(".png").toString());
      }
      catch (IOException ex) {
         return null;
      }
   }

   static StringBuffer getPathBuffer() {
      ResourceReader.pb.setLength(2);
      return ResourceReader.pb;
   }

   static void releaseResources() {
      ResourceReader.bf = null;
      ResourceReader.st = null;
      ResourceReader.pa = null;
      ResourceReader.pb = null;
   }
}
