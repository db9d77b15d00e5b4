/*
 * Loads layers of map shapes from a resource stream, draws them onto a MIDP Graphics in screen
 * coordinates, and supports selecting and hit-testing shapes by a per-shape char code. loadLayers
 * and init must both run before drawing: loadLayers builds one ShapeLayer per id, precomputing
 * every shape's bounding box, and init allocates the selection and scratch buffers. drawLayers
 * walks the layers in load order, scan-filling polygons through the shared edges and edgeCounts
 * table, stroking polylines, and laying out labels from the glyph sheet along clipped paths. It
 * also outlines the current selection once, at the first type 1 or 5 layer. select fills selected,
 * groupIndex and layerEnds and leaves the selection's centre and extent in BoardState; drawLayers
 * and drawOutlines read those groups back, and pickTiles reports the polygons that contain a world
 * point to a TileLayer.
 */
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class ShapeLayer extends BoardState
{
    private static final byte TYPE_SOLID = 0;
    private static final byte TYPE_OUTLINE = 1;
    private static final byte TYPE_DASHED = 2;
    private static final byte TYPE_MARKER = 3;
    private static final byte TYPE_GRID = 4;
    private static final byte TYPE_TILED = 5;
    private static final byte TYPE_SPRITE = 6;
    private static final byte TYPE_SPRITE_ALT = 6;
    private static final byte TYPE_BORDER = 2;
    private static final byte TYPE_LABEL = 2;
    private static final byte TYPE_FRAME = 6;
    /**
     * One id per layer, read in loadLayers. A layer whose id is -1 is built without char codes and
     * is skipped by pickTiles, and select groups the layers whose id equals its mode.
     */
    private static byte[] layerIds;
    /**
     * Scratch point lists in screen coordinates, 800 entries each. The label pass fills them per
     * shape and the dashed-border pass per layer, so a clipped path, or a type 2 layer's visible
     * vertices, must fit in 800 points.
     */
    private static short[] xBuffer;
    private static short[] yBuffer;
    /**
     * For each selection group, the exclusive end index into selected. Group g spans from
     * layerEnds[g-1] up to layerEnds[g], and group 0 starts at 0.
     */
    private static short[] layerEnds;
    /**
     * For each selection group, the index into layers of the layer that its selected shape indexes
     * belong to.
     */
    private static byte[] groupIndex;
    /**
     * Glyph sheet for labels: 6 by 6 pixel cells, each addressed by a byte whose low nibble is the
     * column and whose high nibble is the row.
     */
    static Image image;
    /**
     * Layers in load order, which is also the order drawLayers paints them. Later layers therefore
     * cover earlier ones, and pickTiles, which scans backwards, tests the topmost layer first.
     */
    private static ShapeLayer[] layers;
    /**
     * Length-prefixed glyph strings: a shape's char code is the index of a length byte, which is
     * followed by that many glyph bytes.
     */
    private static byte[] labelData;
    /**
     * Selects the drawing path in drawLayers: 0 is filled polygons by bucket range, 1 and 5 are
     * labelled lines, 2 is filled polygons with a dashed border, and 3 and 4 are open polylines.
     * Other values are loaded, but drawLayers draws nothing for them.
     */
    private byte type;
    /**
     * Read from the stream only for type 2, where it colours the dashed border.
     */
    private int strokeColor;
    private int fillColor;
    /**
     * Shape k's points are xs and ys from partStart[k] up to, but excluding, partStart[k+1]. The
     * final entry is the total point count, so the array has one more entry than there are shapes.
     */
    private short[] partStart;
    /**
     * Per-shape bounding box in world coordinates. It is computed in the constructor and used to
     * cull shapes outside the view, to reject picks cheaply, and to size a selection.
     */
    private short[] minY;
    private short[] maxY;
    private short[] minX;
    private short[] maxX;
    private short[] xs;
    private short[] ys;
    /**
     * Swap temporary used by sort.
     */
    private static short scratch;
    /**
     * Number of entries in selected; select resets it and indexChars advances it.
     */
    static short count;
    /**
     * Char code being selected. The label pass uses it to highlight the matching path and, in wide
     * views, to limit which labels are drawn.
     */
    private static char targetChar;

    /**
     * Reads a count byte, then that many layer ids, then one ShapeLayer per id in the same order.
     * The ids therefore precede the layer bodies in the stream, and each constructor consumes its
     * own part.
     */
    static void loadLayers(final ResourceReader reader, final byte[] labelData) throws IOException
    {
        ShapeLayer.labelData = labelData;
        layerIds = new byte[ResourceReader.readByte()];
        ResourceReader.readFully(layerIds, (short)layerIds.length);
        layers = new ShapeLayer[layerIds.length];
        for (short index = 0; index < layers.length; ++index) {
            layers[index] = new ShapeLayer(reader, layerIds[index] != -1);
        }
    }

    /**
     * Must run before drawLayers and select. selected must hold every match select can find,
     * layerEnds and groupIndex need one entry per layer that shares a mode id, and the two
     * 800-point buffers serve all path clipping.
     */
    static void init(final Image image, final short selectionSize, final byte groupCount) {
        ShapeLayer.image = image;
        ShapeLayer.selected = new short[selectionSize];
        layerEnds = new short[groupCount];
        groupIndex = new byte[groupCount];
        xBuffer = new short[800];
        yBuffer = new short[800];
    }

    /**
     * Stream layout of a layer: a type byte and a fill colour, then a stroke colour for type 2
     * only. Bucketed types follow with a cumulative offsets table whose last entry is the shape
     * count, while other types store the count directly. Optional char codes, the partStart table
     * and the delta-coded points come last.
     */
    ShapeLayer(final ResourceReader reader, final boolean hasLabels) throws IOException {
        this.type = ResourceReader.readByte();
        this.fillColor = reader.readInt();
        short shapeCount;
        // Types 0, 3 and 4 use 256 buckets, and types 2 and 5 use 240. Bucket b owns shapes
        // offsets[b] up to offsets[b+1], so each table has one extra entry holding the total.
        switch (this.type) {
            case 0:
            case 3:
            case 4: {
                this.offsets = reader.readShorts((short)257);
                shapeCount = this.offsets[256];
                break;
            }
            // Type 2 reads its stroke colour and then shares the 240-bucket table with type 5.
            case 2: {
                this.strokeColor = reader.readInt();
            }
            // falls through
            case 5: {
                this.offsets = reader.readShorts((short)241);
                shapeCount = this.offsets[240];
                break;
            }
            default: {
                shapeCount = reader.readShort();
                break;
            }
        }
        if (hasLabels) {
            this.charCodes = reader.readChars(shapeCount);
        }
        this.minY = new short[shapeCount];
        this.maxY = new short[shapeCount];
        this.minX = new short[shapeCount];
        this.maxX = new short[shapeCount];
        this.partStart = reader.readShorts((short)(shapeCount + 1));
        final short pointCount = this.partStart[shapeCount];
        this.xs = new short[pointCount];
        this.ys = new short[pointCount];
        // Fills xs and ys for every point, shape by shape, as partStart delimits them.
        reader.decodeDeltas(this.xs, this.ys, this.partStart);
        // bounding box of each shape
        short point = 0;
        // Each box is seeded with the shape's first point, so every shape needs at least one
        // point. The else-if is sound because a value below the current minimum cannot also exceed
        // the maximum.
        for (short shape = 0; shape < this.minY.length; ++shape) {
            short lowX;
            short highX = lowX = this.xs[point];
            short highY;
            short lowY = highY = this.ys[point++];
            // point carries over from the previous shape, so after the inner loop it equals
            // partStart[shape + 1].
            final short end = this.partStart[shape + 1];
            for (; point < end; ++point) {
                final short x = this.xs[point];
                final short y = this.ys[point];
                if (lowX > x) {
                    lowX = x;
                }
                else if (highX < x) {
                    highX = x;
                }
                if (lowY > y) {
                    lowY = y;
                }
                else if (highY < y) {
                    highY = y;
                }
            }
            this.minY[shape] = lowY;
            this.maxY[shape] = highY;
            this.minX[shape] = lowX;
            this.maxX[shape] = highX;
        }
    }

    /**
     * Paints all layers for a view whose world rectangle is left..right by top..bottom, with a
     * world size of viewWidth by viewHeight mapped onto screenWidth by screenHeight pixels. Each
     * world value maps as (v - left) * screenWidth / viewWidth, evaluated in int and narrowed to
     * short. rangeCount selects bucket ranges for polygons and polylines, and labelRangeCount
     * selects them for type 5 labels.
     */
    static void drawLayers(final Graphics g, final short top, final short left, final short bottom, final short right, final short viewWidth, final short viewHeight, final short screenHeight, final short screenWidth, final short rangeCount, final short labelRangeCount) {
        final short[] edges = BoardState.edges;
        final short[] edgeCounts = BoardState.edgeCounts;
        final Image image = ShapeLayer.image;
        // type holds the layer type of the first selection group, or -1 when count is -1. It is
        // set to -1 once the selection pass has run, so that pass happens at most once per call.
        byte type = (ShapeLayer.count == -1) ? -1 : ShapeLayer.layers[ShapeLayer.groupIndex[0]].type;
        boolean outlineDrawn = false;
        // Only tiled layers update targetOnly, so a later type 1 layer keeps the value set by the
        // last type 5 layer.
        boolean targetOnly = false;
        for (short layer = 0; layer < ShapeLayer.layers.length; ++layer) {
            ShapeLayer shapeLayer = ShapeLayer.layers[layer];
            short[] minY = shapeLayer.minY;
            short[] maxY = shapeLayer.maxY;
            short[] minX = shapeLayer.minX;
            short[] maxX = shapeLayer.maxX;
            short[] partStart = shapeLayer.partStart;
            short[] xs = shapeLayer.xs;
            short[] ys = shapeLayer.ys;
            short[] offsets = shapeLayer.offsets;
            boolean filled = false;
            switch (shapeLayer.type) {
                case 0: {
                    // Each range names a first and a last bucket, and offsets turns them into a
                    // shape interval. For example, buckets 3 to 5 cover shapes offsets[3] up to
                    // offsets[6].
                    for (short range = 0; range < rangeCount; ++range) {
                        short shape = offsets[ShapeLayer.starts[range]];
                        final short shapeEnd = offsets[ShapeLayer.ends[range] + 1];
                        for (; shape < shapeEnd; ++shape) {
                            if (left <= maxX[shape] && right >= minX[shape] && top <= maxY[shape] && bottom >= minY[shape]) {
                                filled = true;
                                // Starting from the last point makes the first edge the closing
                                // one, from the last vertex back to the first.
                                final short end = partStart[shape + 1];
                                short x = (short)((xs[end - 1] - left) * screenWidth / viewWidth);
                                short y = (short)((ys[end - 1] - top) * screenHeight / viewHeight);
                                for (short point = partStart[shape]; point < end; ++point) {
                                    final short lastX = x;
                                    x = (short)((xs[point] - left) * screenWidth / viewWidth);
                                    final short dx = (short)(lastX - x);
                                    final short lastY = y;
                                    y = (short)((ys[point] - top) * screenHeight / viewHeight);
                                    final short dy = (short)(lastY - y);
                                    short row;
                                    short rowEnd;
                                    // Rows run half-open from the upper end to the lower end and
                                    // are clamped to 0..screenHeight, so rows at shared vertices
                                    // are not counted twice. An edge with equal ends is horizontal
                                    // and is skipped, which keeps dy from being zero below.
                                    if (y < lastY) {
                                        row = y < 0 ? 0 : y;
                                        rowEnd = lastY > screenHeight ? screenHeight : lastY;
                                    }
                                    else {
                                        if (lastY >= y) {
                                            continue;
                                        }
                                        row = lastY < 0 ? 0 : lastY;
                                        rowEnd = y > screenHeight ? screenHeight : y;
                                    }
                                    // each screen row holds up to 64 edge crossings
                                    short slot = (short)(row * 64 - 64);
                                    for (; row < rowEnd; ++row) {
                                        // slot steps to row * 64, and the crossing is interpolated
                                        // along the edge. For example, an edge from (10, 20) to
                                        // (30, 10) at row 15 gives (15 - 10) * -20 / 10 + 30 = 20.
                                        edges[(slot += 64) + edgeCounts[row]++] = (short)((row - y) * dx / dy + x);
                                    }
                                }
                            }
                        }
                    }
                    // sort leaves each row's crossings in descending order, so pairs are taken
                    // from the smallest end. For example, crossings 30, 10, 50, 20 become 50, 30,
                    // 20, 10 and fill 10..20 and 30..50. With an odd count, the largest crossing
                    // is left unpaired.
                    if (filled) {
                        g.setColor(shapeLayer.fillColor);
                        short rowStart = 0;
                        for (short row = 0; row < screenHeight; ++row) {
                            final short crossings = edgeCounts[row];
                            if (crossings > 1) {
                                short high = (short)(rowStart + crossings - 1);
                                sort(rowStart, high);
                                while (high > rowStart) {
                                    final short next = (short)(high - 1);
                                    final short startX = edges[high];
                                    g.fillRect(startX, row, edges[next] - startX + 1, 1);
                                    high = (short)(next - 1);
                                }
                            }
                            rowStart += 64;
                            // Resetting each count in the same pass leaves edgeCounts all zero for
                            // the next polygon layer, and lets the label pass reuse edges as
                            // scratch.
                            edgeCounts[row] = 0;
                        }
                    }
                    break;
                }
                case 1:
                case 5: {
                    // The selection is outlined at the first type 1 or 5 layer, so it lies over
                    // the polygons already painted and under the labels.
                    if (type != -1) {
                        g.setColor(0xFF0000);
                        short selectedIndex = 0;
                        short group = 0;
                        while (selectedIndex < ShapeLayer.count) {
                            final short groupEnd = ShapeLayer.layerEnds[group];
                            final ShapeLayer groupLayer = ShapeLayer.layers[ShapeLayer.groupIndex[group]];
                            final short[] groupMinY = groupLayer.minY;
                            final short[] groupMaxY = groupLayer.maxY;
                            final short[] groupMinX = groupLayer.minX;
                            final short[] groupMaxX = groupLayer.maxX;
                            final short[] groupPartStart = groupLayer.partStart;
                            final short[] groupXs = groupLayer.xs;
                            final short[] groupYs = groupLayer.ys;
                            // The first group's type decides the drawing for every group: polygon
                            // selections get closed red outlines here. Any of 0, 2, 1 or 5 sets
                            // outlineDrawn, which enables the highlight and the target filter in
                            // the label pass; other types draw nothing.
                            switch (type) {
                                case 0:
                                case 2: {
                                    for (; selectedIndex < groupEnd; ++selectedIndex) {
                                        final short shape = ShapeLayer.selected[selectedIndex];
                                        if (left <= groupMaxX[shape] && right >= groupMinX[shape] && top <= groupMaxY[shape] && bottom >= groupMinY[shape]) {
                                            final short end = groupPartStart[shape + 1];
                                            short x = (short)((groupXs[end - 1] - left) * screenWidth / viewWidth);
                                            short y = (short)((groupYs[end - 1] - top) * screenHeight / viewHeight);
                                            for (short point = groupPartStart[shape]; point < end; ++point) {
                                                final short lastX = x;
                                                final short lastY = y;
                                                x = (short)((groupXs[point] - left) * screenWidth / viewWidth);
                                                y = (short)((groupYs[point] - top) * screenHeight / viewHeight);
                                                g.drawLine(lastX, lastY, x, y);
                                            }
                                        }
                                    }
                                }
                                // falls through
                                case 1:
                                case 5: {
                                    outlineDrawn = true;
                                    break;
                                }
                                default: {
                                    break;
                                }
                            }
                            // Jumps past the group even when its type drew nothing, so the walk
                            // ends once count entries have been consumed.
                            selectedIndex = groupEnd;
                            ++group;
                        }
                        type = -1;
                        shapeLayer = ShapeLayer.layers[layer];
                        minY = shapeLayer.minY;
                        maxY = shapeLayer.maxY;
                        minX = shapeLayer.minX;
                        maxX = shapeLayer.maxX;
                        partStart = shapeLayer.partStart;
                        xs = shapeLayer.xs;
                        ys = shapeLayer.ys;
                        offsets = shapeLayer.offsets;
                    }
                    final boolean tiled = shapeLayer.type == 5;
                    if (tiled) {
                        // in a wide view only the target's labels are drawn, and only once it was outlined
                        targetOnly = viewWidth > 300;
                        if (targetOnly && !outlineDrawn) {
                            break;
                        }
                        targetOnly &= outlineDrawn;
                    }
                    final char[] charCodes = shapeLayer.charCodes;
                    for (short range = 0; range < labelRangeCount; ++range) {
                        short shape;
                        short shapeEnd;
                        if (tiled) {
                            // Tiled layers take their label bucket range from leftTable and
                            // rightTable; other layers ignore the ranges.
                            shape = offsets[ShapeLayer.leftTable[range]];
                            shapeEnd = offsets[ShapeLayer.rightTable[range] + 1];
                        }
                        else {
                            // Pushing range to its limit makes the outer loop run exactly once,
                            // over every shape of the layer.
                            range = labelRangeCount;
                            shape = 0;
                            shapeEnd = (short)(partStart.length - 1);
                        }
                        for (; shape < shapeEnd; ++shape) {
                            if (left <= maxX[shape] && right >= minX[shape] && top <= maxY[shape] && bottom >= minY[shape]
                                    && (!targetOnly || ShapeLayer.targetChar == charCodes[shape])) {
                                final short start = partStart[shape];
                                final short end = partStart[shape + 1];
                                short pointCount = 0;
                                short x = xs[start];
                                short next = (short)(start + 1);
                                short y = ys[start];
                                // clip the start of the path to the view
                                if (x >= left && x < right && y >= top && y < bottom) {
                                    ShapeLayer.xBuffer[pointCount] = (short)((x - left) * screenWidth / viewWidth);
                                    ShapeLayer.yBuffer[pointCount++] = (short)((y - top) * screenHeight / viewHeight);
                                }
                                else {
                                    // When the first point lies outside the view, segments are
                                    // walked until one enters across an edge at a point within
                                    // that edge's span. The crossing, already in screen pixels,
                                    // becomes the first buffer point, and next is left at the
                                    // segment's far end.
                                    for (; next < end; ++next) {
                                        final short nextX = xs[next];
                                        final short nextY = ys[next];
                                        final short dx = (short)(nextX - x);
                                        final short dy = (short)(nextY - y);
                                        if (x >= right && nextX < right) {
                                            // For example, a segment from x = 120, y = 50 to x =
                                            // 80, y = 70 with right = 100 gives edgeY = (100 -
                                            // 120) * 20 / -40 + 50 = 60, the height where the
                                            // segment crosses the right edge.
                                            final short edgeY = (short)((right - x) * dy / dx + y);
                                            if (edgeY >= top && edgeY <= bottom) {
                                                ShapeLayer.xBuffer[pointCount] = screenWidth;
                                                ShapeLayer.yBuffer[pointCount++] = (short)((edgeY - top) * screenHeight / viewHeight);
                                                break;
                                            }
                                        }
                                        if (x < left && nextX >= left) {
                                            final short edgeY = (short)((left - x) * dy / dx + y);
                                            if (edgeY >= top && edgeY <= bottom) {
                                                ShapeLayer.xBuffer[pointCount] = 0;
                                                ShapeLayer.yBuffer[pointCount++] = (short)((edgeY - top) * screenHeight / viewHeight);
                                                break;
                                            }
                                        }
                                        if (y >= bottom && nextY < bottom) {
                                            final short edgeX = (short)((bottom - y) * dx / dy + x);
                                            if (edgeX >= left && edgeX <= right) {
                                                ShapeLayer.xBuffer[pointCount] = (short)((edgeX - left) * screenWidth / viewWidth);
                                                ShapeLayer.yBuffer[pointCount++] = screenHeight;
                                                break;
                                            }
                                        }
                                        if (y < top && nextY >= top) {
                                            final short edgeX = (short)((top - y) * dx / dy + x);
                                            if (edgeX >= left && edgeX <= right) {
                                                ShapeLayer.xBuffer[pointCount] = (short)((edgeX - left) * screenWidth / viewWidth);
                                                ShapeLayer.yBuffer[pointCount++] = 0;
                                                break;
                                            }
                                        }
                                        x = nextX;
                                        y = nextY;
                                    }
                                }
                                // A path that never enters the view leaves pointCount at 0 and
                                // draws nothing.
                                if (pointCount > 0) {
                                    short last = (short)(end - 1);
                                    short endX = xs[last];
                                    short endY = ys[last];
                                    // clip the end of the path to the view, walking backwards
                                    if (endX < left || endX >= right || endY < top || endY >= bottom) {
                                        // Segments are tested backwards from the final one,
                                        // stopping at the one that leaves the view. last then
                                        // indexes that segment's inner point, and endX and endY
                                        // hold the exit crossing in screen pixels.
                                        while (last-- >= next) {
                                            final short prevX = xs[last];
                                            final short prevY = ys[last];
                                            final short dx = (short)(prevX - endX);
                                            final short dy = (short)(prevY - endY);
                                            if (endX >= right && prevX < right) {
                                                final short edgeY = (short)((right - endX) * dy / dx + endY);
                                                if (edgeY >= top && edgeY <= bottom) {
                                                    endX = screenWidth;
                                                    endY = (short)((edgeY - top) * screenHeight / viewHeight);
                                                    break;
                                                }
                                            }
                                            if (endX < left && prevX >= left) {
                                                final short edgeY = (short)((left - endX) * dy / dx + endY);
                                                if (edgeY >= top && edgeY <= bottom) {
                                                    endX = 0;
                                                    endY = (short)((edgeY - top) * screenHeight / viewHeight);
                                                    break;
                                                }
                                            }
                                            if (endY >= bottom && prevY < bottom) {
                                                final short edgeX = (short)((bottom - endY) * dx / dy + endX);
                                                if (edgeX >= left && edgeX <= right) {
                                                    endX = (short)((edgeX - left) * screenWidth / viewWidth);
                                                    endY = screenHeight;
                                                    break;
                                                }
                                            }
                                            if (endY < top && prevY >= top) {
                                                final short edgeX = (short)((top - endY) * dx / dy + endX);
                                                if (edgeX >= left && edgeX <= right) {
                                                    endX = (short)((edgeX - left) * screenWidth / viewWidth);
                                                    endY = 0;
                                                    break;
                                                }
                                            }
                                            endX = prevX;
                                            endY = prevY;
                                        }
                                    }
                                    else {
                                        // An end point inside the view is only projected. last
                                        // stays at end - 1, so the loop below adds that point and
                                        // the final check does not add it twice.
                                        endX = (short)((endX - left) * screenWidth / viewWidth);
                                        endY = (short)((endY - top) * screenHeight / viewHeight);
                                    }
                                    short lastX = ShapeLayer.xBuffer[0];
                                    short lastY = ShapeLayer.yBuffer[0];
                                    // Points that project onto the same pixel as the previously
                                    // stored point are dropped, so consecutive buffer points
                                    // always differ.
                                    for (; next <= last; ++next) {
                                        final short pointX = (short)((xs[next] - left) * screenWidth / viewWidth);
                                        final short pointY = (short)((ys[next] - top) * screenHeight / viewHeight);
                                        if ((lastX != pointX) | (lastY != pointY)) {
                                            ShapeLayer.xBuffer[pointCount] = pointX;
                                            lastX = pointX;
                                            ShapeLayer.yBuffer[pointCount++] = pointY;
                                            lastY = pointY;
                                        }
                                    }
                                    if (lastX != endX || lastY != endY) {
                                        ShapeLayer.xBuffer[pointCount] = endX;
                                        ShapeLayer.yBuffer[pointCount++] = endY;
                                    }
                                    // The path whose char code matches the selection is drawn as a
                                    // polyline in g's current colour. The clip is reset first
                                    // because glyph drawing leaves a 6 by 6 clip behind.
                                    if (outlineDrawn && ShapeLayer.targetChar == charCodes[shape]) {
                                        g.setClip(0, 0, screenWidth, screenHeight);
                                        short lineX = ShapeLayer.xBuffer[0];
                                        short lineY = ShapeLayer.yBuffer[0];
                                        for (short point = 1; point < pointCount; ++point) {
                                            final short fromX = lineX;
                                            final short fromY = lineY;
                                            lineX = ShapeLayer.xBuffer[point];
                                            lineY = ShapeLayer.yBuffer[point];
                                            g.drawLine(fromX, fromY, lineX, lineY);
                                        }
                                    }
                                    // path length, segment lengths kept in edges
                                    short pathLength = 6;
                                    short segmentX = ShapeLayer.xBuffer[0];
                                    short segmentY = ShapeLayer.yBuffer[0];
                                    for (short point = 1; point < pointCount; ++point) {
                                        final short pointX = ShapeLayer.xBuffer[point];
                                        final short pointY = ShapeLayer.yBuffer[point];
                                        // The char cast keeps 16 bits, so a segment is measured
                                        // exactly only while dx * dx + dy * dy stays within 65535,
                                        // about 255 pixels.
                                        final char squared = (char)((pointX - segmentX) * (pointX - segmentX) + (pointY - segmentY) * (pointY - segmentY));
                                        // integer square root by Newton's method
                                        char root = squared;
                                        // For example, for 25 the guesses run 13, 7, 5, 5 and the
                                        // loop stops with root 5. For 0 the loop never runs, so
                                        // there is no division by zero.
                                        for (char guess = (char)((root + 1) / 2); root > guess; guess = (char)((squared / guess + guess + 1) / 2)) {
                                            root = guess;
                                        }
                                        // Segment lengths go to edges[1] through edges[pointCount
                                        // - 1], matching the buffer index of each segment's end
                                        // point. edges is free here because the fill passes leave
                                        // every row count at zero. The running total starts at 6,
                                        // one glyph width.
                                        pathLength += edges[point] = (short)root;
                                        segmentX = pointX;
                                        segmentY = pointY;
                                    }
                                    // The char code is both the shape's identity and the offset of
                                    // its label in labelData, so every shape reaching this point
                                    // must have char codes loaded.
                                    final short labelStart = (short)charCodes[shape];
                                    final short labelLength = ShapeLayer.labelData[labelStart];
                                    final short labelWidth = (short)(labelLength * 6);
                                    // A label is drawn only if its glyphs, at 6 pixels each, are
                                    // shorter than the path.
                                    if (labelWidth < pathLength) {
                                        // center the label along the path
                                        short offset = (short)((pathLength - labelWidth) / 2);
                                        short segment = 1;
                                        // Subtracts whole segments until offset drops to zero or
                                        // below, then steps back one so that offset lies within
                                        // that segment. For example, with segment lengths 40 and
                                        // 30 and a 5-glyph label, pathLength is 76, and offset 23
                                        // becomes -17 after segment 1 and is restored to 23 on
                                        // segment 1.
                                        for (; segment < pointCount && offset > 0; offset -= edges[segment], ++segment) {}
                                        if (segment > 1) {
                                            offset += edges[--segment];
                                        }
                                        final short fromX = ShapeLayer.xBuffer[segment - 1];
                                        final short fromY = ShapeLayer.yBuffer[segment - 1];
                                        short segmentLength = edges[segment];
                                        short toX = ShapeLayer.xBuffer[segment];
                                        short stepX = (short)(toX - fromX);
                                        short nextSegment = (short)(segment + 1);
                                        short toY = ShapeLayer.yBuffer[segment];
                                        short stepY = (short)(toY - fromY);
                                        // Glyph cells are placed 2 pixels up and left of the path
                                        // point.
                                        short originX = (short)(fromX - 2);
                                        short originY = (short)(fromY - 2);
                                        final short probeX;
                                        // The probe sits 10 pixels right of the start when the
                                        // path's start is lower on screen than its end, and 10
                                        // pixels left otherwise.
                                        if (originY > ShapeLayer.yBuffer[pointCount - 1]) {
                                            probeX = (short)(originX + 10);
                                        }
                                        else {
                                            probeX = (short)(originX - 10);
                                        }
                                        short glyph;
                                        short glyphEnd;
                                        int direction;
                                        // glyph order depends on which way the path runs
                                        if (probeX <= ShapeLayer.xBuffer[pointCount - 1]) {
                                            // Glyph bytes are read forward from labelStart + 1 to
                                            // labelStart + labelLength when the path's last point
                                            // is at or right of the probe, and backward over the
                                            // same bytes otherwise. Positions always advance from
                                            // the path start either way.
                                            glyph = (short)(labelStart + 1);
                                            glyphEnd = (short)(glyph + labelLength);
                                            direction = 1;
                                        }
                                        else {
                                            glyphEnd = labelStart;
                                            glyph = (short)(labelStart + labelLength);
                                            direction = -1;
                                        }
                                        for (; glyph != glyphEnd; glyph += direction) {
                                            // Moves to the next segment while the offset runs past
                                            // the current one, carrying the excess over, so each
                                            // glyph lands on the segment that contains it.
                                            for (; nextSegment < pointCount && offset > segmentLength; ++nextSegment) {
                                                final short previousX = toX;
                                                final short previousY = toY;
                                                offset -= segmentLength;
                                                segmentLength = edges[nextSegment];
                                                toX = ShapeLayer.xBuffer[nextSegment];
                                                stepX = (short)(toX - previousX);
                                                toY = ShapeLayer.yBuffer[nextSegment];
                                                stepY = (short)(toY - previousY);
                                                originX = (short)(previousX - 2);
                                                originY = (short)(previousY - 2);
                                            }
                                            // Interpolates along the current segment. For example,
                                            // a step of 30 with offset 10 on a segment of length
                                            // 30 puts the glyph 10 pixels past the origin.
                                            final short glyphX = (short)(originX + stepX * offset / segmentLength);
                                            final short glyphY = (short)(originY + stepY * offset / segmentLength);
                                            short clipWidth;
                                            // The 6 by 6 clip is narrowed where the cell starts
                                            // off screen or runs past the right or bottom edge.
                                            if (glyphX < 0) {
                                                clipWidth = (short)(6 + glyphX);
                                            }
                                            else if (glyphX + 6 > screenWidth) {
                                                clipWidth = (short)(screenWidth - glyphX);
                                            }
                                            else {
                                                clipWidth = 6;
                                            }
                                            short clipHeight;
                                            if (glyphY < 0) {
                                                clipHeight = (short)(6 + glyphY);
                                            }
                                            else if (glyphY + 6 > screenHeight) {
                                                clipHeight = (short)(screenHeight - glyphY);
                                            }
                                            else {
                                                clipHeight = 6;
                                            }
                                            g.setClip(glyphX, glyphY, clipWidth, clipHeight);
                                            // The whole sheet is drawn shifted so the wanted cell
                                            // lands at the glyph position, and the clip hides the
                                            // rest. For example, glyph byte 0x23 selects column 3,
                                            // row 2, so the sheet is drawn at glyphX - 18, glyphY
                                            // - 12. Anchor 0 is treated as top left.
                                            g.drawImage(image, glyphX - (ShapeLayer.labelData[glyph] & 0xf) * 6, glyphY - ((ShapeLayer.labelData[glyph] & 0xf0) >> 4) * 6, 0);
                                            // Advances one glyph width along the path.
                                            offset += 6;
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // Restores the full clip so later layers are not cut down to the last glyph
                    // cell.
                    g.setClip(0, 0, screenWidth, screenHeight);
                    break;
                }
                case 2: {
                    // Unlike type 0, every shape of the layer is tested against the view
                    // regardless of range. Every projected vertex of each visible shape is also
                    // stored in the point buffers for the border.
                    short pointCount = 0;
                    final short shapeCount = (short)(shapeLayer.partStart.length - 1);
                    for (short shape = 0; shape < shapeCount; ++shape) {
                        if (left <= maxX[shape] && right >= minX[shape] && top <= maxY[shape] && bottom >= minY[shape]) {
                            filled = true;
                            final short end = partStart[shape + 1];
                            short x = (short)((xs[end - 1] - left) * screenWidth / viewWidth);
                            short y = (short)((ys[end - 1] - top) * screenHeight / viewHeight);
                            for (short point = partStart[shape]; point < end; ++point) {
                                final short lastX = x;
                                x = (short)((xs[point] - left) * screenWidth / viewWidth);
                                ShapeLayer.xBuffer[pointCount] = x;
                                final short dx = (short)(lastX - x);
                                final short lastY = y;
                                y = (short)((ys[point] - top) * screenHeight / viewHeight);
                                ShapeLayer.yBuffer[pointCount++] = y;
                                final short dy = (short)(lastY - y);
                                // Uses the same half-open row crossings as type 0, with the
                                // horizontal case dropped by the else-if.
                                if (y < lastY) {
                                    short row = y < 0 ? 0 : y;
                                    final short rowEnd = lastY > screenHeight ? screenHeight : lastY;
                                    short slot = (short)(row * 64 - 64);
                                    for (; row < rowEnd; ++row) {
                                        edges[(slot += 64) + edgeCounts[row]++] = (short)((row - y) * dx / dy + x);
                                    }
                                }
                                else if (lastY < y) {
                                    short row = lastY < 0 ? 0 : lastY;
                                    final short rowEnd = y > screenHeight ? screenHeight : y;
                                    short slot = (short)(row * 64 - 64);
                                    for (; row < rowEnd; ++row) {
                                        edges[(slot += 64) + edgeCounts[row]++] = (short)((row - y) * dx / dy + x);
                                    }
                                }
                            }
                        }
                    }
                    if (filled) {
                        g.setColor(shapeLayer.fillColor);
                        short rowStart = 0;
                        for (short row = 0; row < screenHeight; ++row) {
                            final short crossings = edgeCounts[row];
                            if (crossings > 1) {
                                short high = (short)(rowStart + crossings - 1);
                                sort(rowStart, high);
                                while (high > rowStart) {
                                    final short next = (short)(high - 1);
                                    final short startX = edges[high];
                                    g.fillRect(startX, row, edges[next] - startX + 1, 1);
                                    high = (short)(next - 1);
                                }
                            }
                            rowStart += 64;
                            edgeCounts[row] = 0;
                        }
                        // The border uses the vertices gathered above, stored back to back for all
                        // visible shapes, in the stroke colour.
                        g.setColor(shapeLayer.strokeColor);
                        // dashed border: every fourth point starts a new dash
                        short lineY = 0;
                        short lineX = 0;
                        short point = 0;
                        // Indexes 0, 4, 8 and so on only move the pen. Segments 0-1, 1-2 and 2-3
                        // are drawn and 3-4 is skipped, giving three drawn segments in every four.
                        while (point < pointCount) {
                            if (point % 4 == 0) {
                                lineX = ShapeLayer.xBuffer[point];
                                lineY = ShapeLayer.yBuffer[point++];
                                continue;
                            }
                            final short pointX = ShapeLayer.xBuffer[point];
                            final short pointY = ShapeLayer.yBuffer[point++];
                            g.drawLine(pointX, pointY, lineX, lineY);
                            lineX = pointX;
                            lineY = pointY;
                        }
                    }
                    break;
                }
                case 3: {
                    // Strokes each visible shape as an open polyline in the fill colour, starting
                    // at its first point, so no closing segment is drawn.
                    g.setColor(shapeLayer.fillColor);
                    for (short range = 0; range < rangeCount; ++range) {
                        short shape = offsets[ShapeLayer.starts[range]];
                        final short shapeEnd = offsets[ShapeLayer.ends[range] + 1];
                        for (; shape < shapeEnd; ++shape) {
                            if (left <= maxX[shape] && right >= minX[shape] && top <= maxY[shape] && bottom >= minY[shape]) {
                                final short start = partStart[shape];
                                short x = (short)((xs[start] - left) * screenWidth / viewWidth);
                                short y = (short)((ys[start] - top) * screenHeight / viewHeight);
                                final short end = partStart[shape + 1];
                                for (short point = (short)(start + 1); point < end; ++point) {
                                    final short lastX = x;
                                    final short lastY = y;
                                    x = (short)((xs[point] - left) * screenWidth / viewWidth);
                                    y = (short)((ys[point] - top) * screenHeight / viewHeight);
                                    g.drawLine(lastX, lastY, x, y);
                                }
                            }
                        }
                    }
                    break;
                }
                // Draws exactly as type 3 does.
                case 4: {
                    g.setColor(shapeLayer.fillColor);
                    for (short range = 0; range < rangeCount; ++range) {
                        short shape = offsets[ShapeLayer.starts[range]];
                        final short shapeEnd = offsets[ShapeLayer.ends[range] + 1];
                        for (; shape < shapeEnd; ++shape) {
                            if (left <= maxX[shape] && right >= minX[shape] && top <= maxY[shape] && bottom >= minY[shape]) {
                                final short start = partStart[shape];
                                short x = (short)((xs[start] - left) * screenWidth / viewWidth);
                                short y = (short)((ys[start] - top) * screenHeight / viewHeight);
                                final short end = partStart[shape + 1];
                                for (short point = (short)(start + 1); point < end; ++point) {
                                    final short lastX = x;
                                    final short lastY = y;
                                    x = (short)((xs[point] - left) * screenWidth / viewWidth);
                                    y = (short)((ys[point] - top) * screenHeight / viewHeight);
                                    g.drawLine(lastX, lastY, x, y);
                                }
                            }
                        }
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
    }

    /**
     * Draws the whole selection, with a world of worldWidth by worldHeight scaled onto the screen,
     * without culling and in the colour already set on g. The first group's layer type decides how
     * every group is drawn.
     */
    static void drawOutlines(final Graphics g, final short screenWidth, final short screenHeight, final short worldWidth, final short worldHeight) {
        final byte type = ShapeLayer.layers[ShapeLayer.groupIndex[0]].type;
        short selectedIndex = 0;
        switch (type) {
            case 0:
            case 2: {
                short group = 0;
                while (selectedIndex < ShapeLayer.count) {
                    final short groupEnd = ShapeLayer.layerEnds[group];
                    final ShapeLayer shapeLayer = ShapeLayer.layers[ShapeLayer.groupIndex[group]];
                    final short[] partStart = shapeLayer.partStart;
                    final short[] xs = shapeLayer.xs;
                    final short[] ys = shapeLayer.ys;
                    final short[] minX = shapeLayer.minX;
                    final short[] maxX = shapeLayer.maxX;
                    final short[] minY = shapeLayer.minY;
                    final short[] maxY = shapeLayer.maxY;
                    for (; selectedIndex < groupEnd; ++selectedIndex) {
                        final short shape = ShapeLayer.selected[selectedIndex];
                        final short end = partStart[shape + 1];
                        // Starts from the last point so the first segment closes the outline.
                        short x = (short)(xs[end - 1] * screenWidth / worldWidth);
                        short y = (short)(ys[end - 1] * screenHeight / worldHeight);
                        // A shape whose box has no width or no height is shown as one pixel at its
                        // last point instead of as lines.
                        if (maxX[shape] > minX[shape] && maxY[shape] > minY[shape]) {
                            for (short point = partStart[shape]; point < end; ++point) {
                                final short pointX = (short)(xs[point] * screenWidth / worldWidth);
                                final short pointY = (short)(ys[point] * screenHeight / worldHeight);
                                // Segments that project to a single pixel are skipped, and the pen
                                // moves only when a segment is drawn.
                                if (x - pointX != 0 || y - pointY != 0) {
                                    g.drawLine(pointX, pointY, x, y);
                                    x = pointX;
                                    y = pointY;
                                }
                            }
                        }
                        else {
                            // shape without area: a single dot
                            g.fillRect(x, y, 1, 1);
                        }
                    }
                    ++group;
                }
                break;
            }
            case 1:
            case 5: {
                short group = 0;
                while (selectedIndex < ShapeLayer.count) {
                    final short groupEnd = ShapeLayer.layerEnds[group];
                    final ShapeLayer shapeLayer = ShapeLayer.layers[ShapeLayer.groupIndex[group]];
                    final short[] partStart = shapeLayer.partStart;
                    final short[] xs = shapeLayer.xs;
                    final short[] ys = shapeLayer.ys;
                    // Line and label types are drawn as open polylines from their first point.
                    for (; selectedIndex < groupEnd; ++selectedIndex) {
                        final short shape = ShapeLayer.selected[selectedIndex];
                        final short start = partStart[shape];
                        short x = (short)(xs[start] * screenWidth / worldWidth);
                        short y = (short)(ys[start] * screenHeight / worldHeight);
                        final short end = partStart[shape + 1];
                        for (short point = (short)(start + 1); point < end; ++point) {
                            final short lastX = x;
                            final short lastY = y;
                            x = (short)(xs[point] * screenWidth / worldWidth);
                            y = (short)(ys[point] * screenHeight / worldHeight);
                            g.drawLine(lastX, lastY, x, y);
                        }
                    }
                    ++group;
                }
                break;
            }
            default: {
                break;
            }
        }
    }

    /**
     * Quicksort of edges[low..high] into descending order, applied to one row's crossings. Values
     * above the pivot move left and values below it move right. Two-element parts are ordered by a
     * direct compare and swap instead of a further call, and scratch serves as the swap slot.
     */
    private static void sort(final short low, final short high) {
        short i = low;
        short j = high;
        final short pivot = ShapeLayer.edges[(low + high) / 2];
        while (true) {
            // i stops at high, so the scan cannot run past the range.
            if (ShapeLayer.edges[i] > pivot && i < high) {
                ++i;
            }
            else {
                while (ShapeLayer.edges[j] < pivot && j > low) {
                    --j;
                }
                // Once the indexes cross, the partition is complete: low..j holds values not below
                // the pivot, and i..high holds values not above it.
                if (i <= j) {
                    ShapeLayer.scratch = ShapeLayer.edges[i];
                    ShapeLayer.edges[i++] = ShapeLayer.edges[j];
                    ShapeLayer.edges[j--] = ShapeLayer.scratch;
                }
                if (i >= j) {
                    break;
                }
            }
        }
        if (low < j) {
            if (j - low < 2) {
                if ((ShapeLayer.scratch = ShapeLayer.edges[low]) < ShapeLayer.edges[j]) {
                    ShapeLayer.edges[low] = ShapeLayer.edges[j];
                    ShapeLayer.edges[j] = ShapeLayer.scratch;
                }
            }
            else {
                sort(low, j);
            }
        }
        if (i < high) {
            if (high - i < 2) {
                if ((ShapeLayer.scratch = ShapeLayer.edges[i]) < ShapeLayer.edges[high]) {
                    ShapeLayer.edges[i] = ShapeLayer.edges[high];
                    ShapeLayer.edges[high] = ShapeLayer.scratch;
                }
            }
            else {
                sort(i, high);
            }
        }
    }

    /**
     * Appends the index of every shape whose char code equals c to selected, from the highest
     * index down, and widens the running box kept in BoardState. select has primed centerX and
     * centerY as minimums and extentX and extentY as maximums. A layer without char codes adds
     * nothing.
     */
    void indexChars(final char c) {
        if (this.charCodes != null) {
            short index = (short)this.charCodes.length;
            while (--index >= 0) {
                if (this.charCodes[index] == c) {
                    // selected must have room for all matches across all layers, as sized in init.
                    ShapeLayer.selected[ShapeLayer.count++] = index;
                    if (BoardState.centerX > this.minX[index]) {
                        BoardState.centerX = this.minX[index];
                    }
                    if (BoardState.extentX < this.maxX[index]) {
                        BoardState.extentX = this.maxX[index];
                    }
                    if (BoardState.centerY > this.minY[index]) {
                        BoardState.centerY = this.minY[index];
                    }
                    if (BoardState.extentY < this.maxY[index]) {
                        BoardState.extentY = this.maxY[index];
                    }
                }
            }
        }
    }

    /**
     * Clears the selection; then, unless targetChar is GameCanvas.noChar, collects matches from
     * every layer whose id equals mode, one group per such layer. Finally it converts the
     * accumulated box into a centre and an extent. When targetChar is noChar, mode becomes -1 and
     * count stays 0.
     */
    static void select(final byte mode, final char targetChar) {
        ShapeLayer.count = 0;
        BoardState.mode = -1;
        ShapeLayer.targetChar = targetChar;
        if (targetChar == GameCanvas.noChar) {
            return;
        }
        BoardState.mode = mode;
        // The BoardState centre and extent fields hold the running minimum and maximum while
        // indexChars runs.
        BoardState.centerX = Short.MAX_VALUE;
        BoardState.centerY = Short.MAX_VALUE;
        BoardState.extentX = 0;
        BoardState.extentY = 0;
        short groups = 0;
        for (byte index = 0; index < ShapeLayer.layers.length; ++index) {
            if (ShapeLayer.layerIds[index] == mode) {
                ShapeLayer.layers[index].indexChars(targetChar);
                // A group is recorded for each layer with this id even when it has no match. Its
                // end then equals the previous group's end, and the draw loops pass over it.
                ShapeLayer.groupIndex[groups] = index;
                ShapeLayer.layerEnds[groups++] = ShapeLayer.count;
            }
        }
        final short minX = BoardState.centerX;
        final short maxX = BoardState.extentX;
        // The centre rounds up: min 10 and max 21 give centre 16 and extent 11. With no match at
        // all, the sums are taken in int, giving centre 16384 and extent -32767.
        BoardState.centerX = (short)((minX + maxX + 1) / 2);
        BoardState.extentX = (short)(maxX - minX);
        final short minY = BoardState.centerY;
        final short maxY = BoardState.extentY;
        BoardState.centerY = (short)((minY + maxY + 1) / 2);
        BoardState.extentY = (short)(maxY - minY);
    }

    /**
     * Reports to tileLayer every shape whose char code is not GameCanvas.noChar, in a labelled
     * layer of type 0 or 2, whose outline contains the world point x, y. Layers are tested from
     * last to first, and shapes only within the given bucket ranges.
     */
    static void pickTiles(final TileLayer tileLayer, final short x, final short y, final short rangeCount) {
        short layer = (short)ShapeLayer.layers.length;
        while (--layer >= 0) {
            if (ShapeLayer.layerIds[layer] != -1) {
                final ShapeLayer shapeLayer = ShapeLayer.layers[layer];
                final short[] minY = shapeLayer.minY;
                final short[] maxY = shapeLayer.maxY;
                final short[] minX = shapeLayer.minX;
                final short[] maxX = shapeLayer.maxX;
                final short[] partStart = shapeLayer.partStart;
                final short[] xs = shapeLayer.xs;
                final short[] ys = shapeLayer.ys;
                final short[] offsets = shapeLayer.offsets;
                switch (shapeLayer.type) {
                    case 0:
                    case 2: {
                        for (short range = 0; range < rangeCount; ++range) {
                            short shape = offsets[ShapeLayer.starts[range]];
                            final short shapeEnd = offsets[ShapeLayer.ends[range] + 1];
                            for (; shape < shapeEnd; ++shape) {
                                // The box test rejects most shapes before any crossings are
                                // counted.
                                if (x <= maxX[shape] && x >= minX[shape] && y <= maxY[shape] && y >= minY[shape]) {
                                    final short end = partStart[shape + 1];
                                    // count edge crossings to the left of the point
                                    short crossings = 0;
                                    short pointX = xs[end - 1];
                                    short pointY = ys[end - 1];
                                    for (short point = partStart[shape]; point < end; ++point) {
                                        final short lastX = pointX;
                                        final short lastY = pointY;
                                        pointX = xs[point];
                                        pointY = ys[point];
                                        // An edge counts when y lies within its half-open vertical
                                        // span and the edge meets the horizontal line through the
                                        // point at or left of x. Horizontal edges fail the span
                                        // test, so the division never sees zero. For example, the
                                        // edge from (0, 0) to (10, 10) meets y = 5 at x = 5 and
                                        // counts for any x of 5 or more.
                                        if ((pointY < lastY ? y > pointY && y <= lastY : pointY > lastY && y < pointY && y >= lastY)
                                                && (y - pointY) * (lastX - pointX) / (lastY - pointY) + pointX <= x) {
                                            ++crossings;
                                        }
                                    }
                                    // An odd crossing count means the point is inside the outline.
                                    if (crossings % 2 > 0 && shapeLayer.charCodes[shape] != GameCanvas.noChar) {
                                        tileLayer.addTile(ItemListView.KIND_SHAPE, ShapeLayer.layerIds[layer], shapeLayer.charCodes[shape]);
                                    }
                                }
                            }
                        }
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
    }
}
