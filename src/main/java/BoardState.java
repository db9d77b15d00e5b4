/**
 * Shared static board tables and bounds, plus per-instance offsets and character codes.
 */
abstract class BoardState {

  static short starts[], ends[], leftTable[], rightTable[], edges[], edgeCounts[], centerX, extentX, centerY, extentY,
      selected[];

  static byte mode;

  short[] offsets;

  char[] charCodes;

}
