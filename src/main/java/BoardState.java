abstract class BoardState {

  static short starts[], lengths[], leftTable[], rightTable[], heights[], widths[], rowCount, maxWidth, minY, extentY,
      selected[];

  static byte mode;

  short[] offsets;

  char[] charCodes;

}
