/*
 * MIDlet entry point that loads all map resources on first start and hands control to GameMidlet.
 * startApp reads one resource stream in a fixed order, since each read consumes the bytes the next
 * one expects, then closes it, loads the glyph and page images and builds the shared layers and
 * views before startGame.
 */
import java.io.IOException;

import javax.microedition.midlet.MIDlet;

public class MobileMap extends MIDlet {

  static final int FIRST_STATE = 1, SECOND_STATE = 2;

  protected void startApp() {
    if (Layer.store != null) return; // resumed after pauseApp: the map is loaded and still shown
    final GameMidlet midlet = new GameMidlet(this);
    // The path gains the screen size, such as m128x160 for a 128 by 160 screen, before the size
    // image is loaded.
    ResourceReader.getPathBuffer().append('m').append(GameCanvas.screenWidth).append('x')
        .append(GameCanvas.screenHeight);
    GameMidlet.sizeImage = ResourceReader.loadImage();
    try {
      final ResourceReader reader = new ResourceReader(midlet);
      ResourceReader.open("");
      final byte[] listData = reader.readBytes();
      final LevelData levelA = new LevelData(reader);
      ShapeLayer.loadLayers(reader, levelA.chunks[0]);
      final LevelData levelB = new LevelData(reader);
      MapRenderer.load(reader);
      final short selectionSize = reader.readShort();
      final byte groupCount = ResourceReader.readByte();
      final byte[] tileData = new byte[reader.readShort()];
      ResourceReader.readFully(tileData, (short) tileData.length);
      GameMidlet.widthData = new byte[reader.readShort()];
      ResourceReader.readFully(GameMidlet.widthData, (short) GameMidlet.widthData.length);
      GameMidlet.heightData = new byte[reader.readShort()];
      ResourceReader.readFully(GameMidlet.heightData, (short) GameMidlet.heightData.length);
      ResourceReader.closeStream();
      ResourceReader.getPathBuffer().append('f');
      GameCanvas.tileImage = ResourceReader.loadImage();
      ResourceReader.getPathBuffer().append('p');
      GameMidlet.pageImage = ResourceReader.loadImage();
      ResourceReader.releaseResources();
      // ShapeLayer.init takes the glyph image, so it runs only after the images are loaded.
      ShapeLayer.init(GameCanvas.tileImage, selectionSize, groupCount);
      Layer.setup(midlet, levelA, levelB);
      GameCanvas.tileData = tileData;
      GameMidlet.itemList = new ItemListView(listData);
      GameMidlet.tileLayer = new TileLayer(listData);
      midlet.startGame();
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }

  protected void pauseApp() {
  }

  protected void destroyApp(boolean unconditional) {
    notifyDestroyed();
  }

}
