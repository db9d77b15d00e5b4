/*
 * Reads a level block: a counted set of byte chunks, counted char positions, then one short per
 * gap between consecutive positions.
 */
import java.io.IOException;

public class LevelData {

  byte[][] chunks = new byte[ResourceReader.readByte()][];
  char[]   chars;
  short[]  offsets;

  LevelData(final ResourceReader reader) throws IOException {
    for (byte i = 0; i < this.chunks.length; i++) this.chunks[i] = reader.readBytes();
    this.chars = reader.readChars(ResourceReader.readByte());
    this.offsets = reader.readShorts((short) (this.chars.length - 1));
  }

}
