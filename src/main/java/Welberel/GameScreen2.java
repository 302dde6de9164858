/*
 * Drives the tile-map screen: it keeps per-map tables of entities, exits, item spawns and portals,
 * loads map grids and dialog pages from bundled resources, and moves, draws and collides the
 * player. Each update tick walks the player through isWalkable, canMoveTo and interact. A
 * pendingUpdate flag, set by interact or by a closing dialog, makes toggleMenu switch between
 * gameState 0 and the gameState 2 mode started through hud.startBattle. A paged dialog box
 * (showText, wrapText, advanceText, drawText) locks input while it is open and runs an action
 * chosen by its mode when it closes. Much of the state is static and shared with GameScreen,
 * saveGame and loadGame must keep the same field order, and loadTables must run before a map is
 * loaded because it reuses mapData.
 */
package Welberel;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen2
{
  /**
   * RGB triples selected by "[X]" colour tags in drawText; the last entry is the default text
   * colour.
   */
  private short[][] paletteColors;

  /**
   * Pages of the dialog being shown, one string per page; wrapText cuts the current page into
   * textLines rows, and the array is dropped when the dialog closes.
   */
  private String[] dialogLines;

  /**
   * False while a dialog is open; update, render and onKey all check it first and route to the
   * text box instead of the map.
   */
  private boolean dialogDone;

  /**
   * Vertical text offset inside the panel, then the panel's inner margin (also the size of its
   * corner squares), then the panel width, which is the screen width minus 4.
   */
  private int textPadTop;
  private int boxPad;
  private int textWidth;

  /**
   * One third of the screen height; it also decides how many text rows fit (lineCount).
   */
  private int panelHeight;

  /**
   * Font height plus 2, set in the constructor once the font is known; panelX and panelY place the
   * text panel, and setTextSpeaker moves panelY between bottom and top.
   */
  private int lineHeight;
  private int panelX;
  private int panelY;

  /**
   * Read position inside the current page. wrapText resumes from it, so a page longer than the
   * panel is shown in chunks, and advanceText compares it to lineLength to tell whether the page
   * has more.
   */
  private int charIndex;

  /**
   * lineLength is the current page's length; lineCount is how many text rows the panel holds, from
   * (panelHeight - 2 * boxPad) / lineHeight.
   */
  private int lineLength;
  private int lineCount;
  /**
   * Rows of the chunk on screen, rebuilt by each wrapText call and drawn by drawText.
   */
  private StringBuffer[] textLines;

  /**
   * 0 puts the panel at the bottom and any other value at the top; "[P]" and "[Q]" tags set it
   * through setTextSpeaker.
   */
  private int speakerIndex;

  /**
   * Index in dialogLines of the page being shown; lineTotal is the page count.
   */
  private int lineIndex;

  private int lineTotal;

  /**
   * Horizontal offset applied to the panel and its text; scrollText moves a negative value toward
   * 0 by a step that grows each tick.
   */
  private int textScrollX;
  private int scrollStep;

  /**
   * Mode passed to showText; advanceText switches on it once the last page closes.
   */
  private int textMode;
  /**
   * Set when input was already locked as a dialog opened, so that closing the dialog leaves
   * inputLocked on.
   */
  private boolean keepInputLocked;

  /**
   * Name of the RecordStore that saveGame rewrites and loadGame reads.
   */
  private String recordName;

  /**
   * Once set, saveGame writes nothing, onKey drops keys, and update frees the images and returns
   * true.
   */
  public static boolean gameOver = false;
  /**
   * 0 while walking the map, 2 after toggleMenu has entered the hud.startBattle mode; render
   * treats 1 like 0.
   */
  private byte gameState;

  /**
   * While true, direction keys in gameState 0 do not start walking; showText sets it, and
   * advanceText clears it on close unless keepInputLocked is set.
   */
  public static boolean inputLocked = false;

  private Font font;

  private Random random;

  /**
   * Receives keys, events and drawing for the screen; it is built with a reference back to this
   * object.
   */
  private GameScreen hud;

  /**
   * Sheet for entity sprites, except those whose region is 4, which are drawn from eventImage.
   */
  public static Image monsterImage;

  /**
   * Visible tile window computed by updateView: startRow to endRow and startCol to endCol, with
   * the ends exclusive; viewX and viewY are the map-to-screen offsets set by centerOn.
   */
  private int startRow;
  private int viewY;
  private int startCol;
  private int endCol;

  private int endRow;

  /**
   * Tile edge in pixels; map pixel coordinates are tile indices times this value.
   */
  private int tileSize;
  private int viewX;
  /**
   * Column indices into each tileInfo row: 0 selects the tile's position in the strip, 1 selects
   * its transform.
   */
  private int iconIndex0;
  private int iconIndex1;

  /**
   * Per tile id, {column in the tile strip, transform}. The transform is 0 or a DirectGraphics
   * value (8192 horizontal flip, 16384 vertical flip, or 90, 180, 270 rotation), handled in
   * drawTiles.
   */
  private short[][] tileInfo;
  /**
   * Map grid filled by loadMapData. Each cell's low byte is the tile id and its high byte is an
   * overlay sprite id plus 1, with 0 meaning none; the map width is taken from row 0.
   */
  private short[][] mapData;
  private Image tileImage;

  /**
   * Sheet for overlay sprites; eventImage holds the player frames, the portals, the region-4
   * entities and the panel arrow.
   */
  public static Image itemImage;
  public static Image eventImage;
  /**
   * Overlay frames {srcX, srcY, w, h[, anchorX, anchorY]}, indexed by a cell's high byte minus 1;
   * entry 5 is the item pickup.
   */
  private short[][] spriteInfo;

  /**
   * Per map, {col, row, kind}: kinds 0 and 1 add to itemCounts, kind 2 gives silver, and -1 marks
   * a spawn already collected. Only the kind byte is saved.
   */
  private byte[][][] itemSpawns;

  /**
   * Used on map 1 only: {x, y, hitboxTable index} in map pixels. Each portal is drawn from
   * eventImage and also blocks movement in canMoveTo.
   */
  private short[][] portalTable;

  /**
   * Frames {srcX, srcY, w, h} on eventImage used for portals; their width and height also serve as
   * collision sizes.
   */
  private short[][] hitboxTable;

  /**
   * Per map, per entity: [0] column, [1] row, [2] facing (-1 hidden, 1 unmirrored, 0 mirrored),
   * [3] and [4] pixel position filled by initEntities, [5] and [6] event ids (-1 none), and [7] a
   * flag that must be 0 for interact to engage the entity. Rows with nine values keep [2]; shorter
   * rows get a random 0 or 1 each time initEntities runs. Columns 2, 5, 6 and 7 are saved.
   */
  public static short[][][] entityTable = new short[][][] { { { 5, 21, 1, 0, 0, -1, -1, 0 }, { 6, 19, 0, 0, 0, -1, -1, 0 }, 
      { 9, 19, 1, 0, 0, -1, -1, 0 }, { 2, 16, 0, 0, 0, -1, -1, 0 }, { 8, 16, 1, 0, 0, -1, -1, 0 }, 
      { 3, 8, 0, 0, 0, 2, -1, 0, 0 }, { 2, 9, 0, 0, 0, 2, -1, 0, 0 }, { 3, 9, 0, 0, 0, 2, -1, 0, 0 }, 
      { 1, 9, 0, 0, 0, 1, -1, 1, 0 }, { 3, 5, 1, 0, 0, -1, -1, 0 }, { 4, 1, 1, 0, 0, -1, -1, 0 }, 
      { 10, 6, 1, 0, 0, -1, -1, 0 }, { 12, 4, 1, 0, 0, -1, -1, 0 }, { 13, 8, 1, 0, 0, -1, -1, 0 }, 
      { 15, 9, 1, 0, 0, -1, -1, 0 }, { 21, 2, 1, 0, 0, -1, -1, 0 }, { 21, 4, 1, 0, 0, -1, -1, 0 }, 
      { 22, 8, 1, 0, 0, -1, -1, 0 }, { 20, 14, 1, 0, 0, -1, -1, 0 }, { 16, 17, 1, 0, 0, -1, -1, 0 }, 
      { 21, 6, 1, 0, 0, -1, -1, 0 }, { 21, 18, 1, 0, 0, -1, -1, 0 }, { 18, 20, 1, 0, 0, -1, -1, 0 }, 
      { 20, 21, 1, 0, 0, -1, -1, 0 } }, 
      { { 5, 8, 1, 0, 0, 5, 5, 0, 0 }, { 14, 11, 1, 0, 0, 6, 7, 1, 0 }, { 16, 11, 1, 0, 0, 8, -1, 1, 0 }, 
      { 11, 5, 1, 0, 0, 11, -1, 1, 0 } }, 
      { { 14, 4, 0, 0, 0, 14, -1, 0, 0 }, { 14, 5, 0, 0, 0, 14, -1, 0, 0 }, { 1, 1, -1, 0, 0, 16, -1, 0, 0 }, 
      { 2, 1, -1, 0, 0, 16, -1, 1, 0 }, { 3, 15, 1, 0, 0, -1, -1, 0 }, { 6, 14, 1, 0, 0, -1, -1, 0 }, 
      { 11, 10, 0, 0, 0, -1, -1, 0 }, { 13, 9, 1, 0, 0, -1, -1, 0 }, { 14, 11, 1, 0, 0, -1, -1, 0 }, 
      { 12, 20, 0, 0, 0, -1, -1, 0 }, { 16, 12, 1, 0, 0, -1, -1, 0 }, { 18, 19, 1, 0, 0, -1, -1, 0 } }, 
      { { 4, 3, 1, 0, 0, 24, -1, 1, 0 } }, new short[0][], 
      { { 6, 3, 1, 0, 0, 26, -1, 0, 0 }, { 21, 9, 0, 0, 0, -1, -1, 0 }, { 11, 3, 1, 0, 0, -1, -1, 0 }, 
      { 7, 8, 1, 0, 0, -1, -1, 0 }, { 19, 18, 1, 0, 0, -1, -1, 0 }, { 3, 10, 1, 0, 0, -1, -1, 0 } }, 
      { { 4, 3, 1, 0, 0, 18, -1, 1, 0 }, { 2, 3, 0, 0, 0, -1, -1, 1, 0 } }, { { 4, 3, 1, 0, 0, 25, -1, 1, 0 } } };
  /**
   * Index into entityTable, exitTable, itemSpawns and mapEntries. It must be set before
   * loadMapAndReset because initEntities works on it.
   */
  private int currentMap;
  /**
   * Per map, per exit: {col, row, destination col, destination row, direction needed, new
   * direction, destination map}. The exit area is 36x48 pixels from the tile's top-left corner.
   */
  private byte[][][] exitTable;

  /**
   * Per map, the resource index for gameState 0 at [0] and, where present, for gameState 2 at [1];
   * both are passed to loadMapAndReset.
   */
  private byte[][] mapEntries;

  /**
   * Entity last engaged by interact; when gameState 2 ends, toggleMenu reads it to decide which
   * entities to hide and which follow-up key to send.
   */
  private int hitEntity;

  /**
   * tileInfo column values that can be walked on, except on maps 3, 4 and 5, where only column 2
   * counts.
   */
  private byte[] walkableTiles;

  private int moveStep;

  /**
   * Per direction, the offset from the player to the point interact probes. Facing right (1) with
   * moveStep 4, the probe is 15 px right and 8 px up.
   */
  private int[][] moveOffsets;

  /**
   * Player frames per direction, three each on eventImage; rows 0 and 1 are equal because render
   * mirrors the frame when facing right. frameCycle plays them in the order 0, 1, 2, 1.
   */
  private short[][][] frameTable;
  private byte[] frameCycle;

  /**
   * Position in frameCycle, and the frame it selects.
   */
  private int frameIndex;
  private int frameNo;

  /**
   * Player position in map pixels; adding viewX and viewY gives the screen position.
   */
  private int playerX;
  private int playerY;

  private byte stepSize;

  /**
   * Per-direction step in pixels: 0 left, 1 right, 2 up, 3 down.
   */
  private int[] dxTable;
  private int[] dyTable;

  private int direction;

  private boolean moving;

  /**
   * Request for toggleMenu; the next update honours it and toggleMenu clears it.
   */
  public static boolean pendingUpdate = false;

  /**
   * When set, the next toggleMenu return from gameState 2 takes the branch that hides no entity,
   * and then clears the flag.
   */
  public static boolean skipUpdate = false;

  /**
   * Per region, frames {srcX, srcY, w, h}. Entry [0] is drawn by drawEntities and its size is the
   * hit area in interact; the region comes from GameScreen.skillTable[type][0].
   */
  private short[][][] hitRegions;

  /**
   * Fills the fixed tables and lays out the text panel from the screen size and font, then builds
   * the hud last because the hud is given this object.
   */
  public GameScreen2(Font font)
    throws Exception
  {
    this.paletteColors = new short[][] { { 255, 255, 255 }, { 127, 127, 127 }, { 255, 0, 0 }, { 0, 255, 0 }, 
      { 0, 0, 255 }, { 255, 255, 0 } };

    this.dialogDone = true;

    this.textPadTop = 6;
    this.boxPad = 4;
    this.textWidth = (MainCanvas.screenWidth - 4);

    this.panelHeight = (MainCanvas.screenHeight / 3);

    this.lineHeight = 0;
    this.panelX = 0;
    this.panelY = 0;

    this.charIndex = 0;
    this.lineLength = 0;
    this.lineCount = 0;
    this.textLines = null;
    this.speakerIndex = 0;

    this.lineIndex = 0;

    this.lineTotal = 0;

    this.textScrollX = (-MainCanvas.screenWidth);
    this.scrollStep = 0;

    this.textMode = 0;
    this.keepInputLocked = false;

    this.recordName = "swordMandb";

    this.gameState = 0;

    this.random = new Random();

    this.tileSize = 24;

    this.iconIndex0 = 0;
    this.iconIndex1 = 1;

    this.tileInfo = new short[][] { { 0, 0 }, { 0, 8192 }, { 0, 16384 }, { 1, 0 }, { 1, 8192 }, { 1, 16384 }, 
      { 2, 0 }, { 2, 8192 }, { 3, 8192 }, { 3, 0 }, { 3, 90 }, { 4, 0 }, { 4, 90 }, { 4, 180 }, { 4, 270 }, 
      { 4, 8192 }, { 5, 0 }, { 5, 90 }, { 5, 180 }, { 5, 270 }, { 6, 0 }, { 6, 90 }, { 6, 180 }, 
      { 6, 270 }, { 7, 0 }, { 7, 90 }, { 7, 180 }, { 7, 270 }, { 7, 8192 }, { 7, 16384 }, { 8, 180 }, 
      { 8, 270 } };

    this.mapData = ((short[][])null);

    this.spriteInfo = new short[][] { { 0, 0, 25, 29, 13, 13 }, { 0, 29, 28, 42, 13, 8 }, { 25, 0, 28, 41, 16, 8 }, 
      { 28, 42, 16, 16, 3, 12 }, { 44, 41, 14, 12, 7, 6 }, { 28, 58, 16, 15, 8, 7 }, { 44, 53, 16, 16, 8, 8 }, 
      { 44, 69, 24, 8, 12, 12 }, { 53, 0, 28, 34, 14, 20 }, { 58, 34, 16, 16 }, { 75, 34, 14, 16, 7, 11 }, { 0, 74, 31, 7 }, 
      { 68, 50, 24, 24, 12, 8 }, { 81, 0, 22, 29, 12, 26 }, { 0, 29, 24, 42, 14, 8 }, { 92, 50, 24, 24, 12, 8 }, 
      { 89, 31, 18, 14 }, { 104, 0, 3, 31, 13, 18 }, { 107, 0, 9, 24, -5, 8 }, { 107, 24, 9, 24, 13, 8 }, 
      { 29, 0, 24, 25, 12, 10 }, { 40, 5, 13, 16, 13, 1 }, { 0, 31, 25, 24, 13, 10 }, { 0, 37, 15, 15, 2, 0 }, 
      { 28, 0, 25, 41, 19, 6 }, { 104, 0, 3, 15, 13, 25 }, { 44, 69, 24, 8, 10, -13 } };

    this.itemSpawns = new byte[][][] { { { 12, 7, 1 }, { 20, 17, 2 }, { 2, 12, 2 }, { 1, 0, 2 }, 
      { 16, 16, 0 } }, new byte[0][], { { 1, 7, 2 }, { 16, 0, 2 }, { 17, 8, 0 }, { 3, 13, 1 } }, new byte[0][], 
      new byte[0][], { { 15, 10, 0 }, { 22, 15, 1 }, { 13, 0, 2 }, { 2, 15, 2 } }, new byte[0][], new byte[0][] };

    this.portalTable = new short[][] { { 205, 90, 0 }, { 334, 90, 0 }, { 172, 144, 1 }, { 363, 144, 1 }, 
      { 198, 247, 1 }, { 340, 227, 1 }, { 233, 128, 2 }, { 399, 146, 2 }, { 374, 240, 2 }, { 195, 262, 3 } };

    this.hitboxTable = new short[][] { { 77, 45, 19, 75 }, { 55, 82, 21, 38 }, { 69, 61, 8, 21 }, { 60, 63, 7, 19 }, 
      { 48, 0, 24, 24 } };

    this.currentMap = 0;

    this.exitTable = new byte[][][] { { { 23, 13, 23, 9, 1, 0, 1 }, { 23, 3, 12, 19, 1, 0, 1 }, { 0, 1, 23, 8, 0, 0, 5 }, 
      { 0, 19, 1, 9, 0, 1, 1 } }, 
      { { 11, 19, 23, 5, 3, 0, 0 }, { 23, 8, 23, 14, 1, 0, 0 }, { 0, 9, 1, 19, 0, 1, 0 }, { 11, 0, 1, 20, 2, 1, 2 } }, 
      { { 1, 20, 12, 1, 0, 3, 1 } }, { { 3, 5, 9, 12, 3, 3, 1 } }, { { 3, 6, 9, 12, 3, 3, 1 } }, { { 23, 7, 1, 1, 1, 1, 0 } }, 
      { { 3, 5, 9, 12, 3, 3, 1 } }, { { 3, 5, 15, 12, 3, 3, 1 } } };

    this.mapEntries = new byte[][] { { 0, 6 }, { 1, 7 }, { 2, 6 }, { 4 }, { 5 }, { 3, 8 }, { 4 }, 
      { 4 } };

    this.hitEntity = -1;

    this.walkableTiles = new byte[] { 0, 1, 2, 8 };

    this.moveStep = 4;

    // Reads moveStep, so it must follow the line that sets moveStep.
    this.moveOffsets = new int[][] { { -this.moveStep - 11, -8 }, { 11 + this.moveStep, -8 }, { 0, this.moveStep - 16 }, { 0, this.moveStep } };

    this.frameTable = new short[][][] { { { 0, 32, 22, 32, 10, 31 }, { 22, 32, 22, 33, 10, 32 }, { 44, 32, 21, 31, 10, 30 } }, 
      { { 0, 32, 22, 32, 10, 31 }, { 22, 32, 22, 33, 10, 32 }, { 44, 32, 21, 31, 10, 30 } }, 
      { { 64, 0, 16, 32, 8, 31 }, { 48, 0, 16, 32, 8, 31 }, { 80, 0, 16, 31, 7, 31 } }, 
      { { 16, 0, 16, 31, 7, 30 }, { 0, 0, 16, 32, 7, 31 }, { 32, 0, 16, 31, 7, 30 } } };

    this.frameCycle = new byte[] { 0, 1, 2, 1 };

    this.frameIndex = 1;
    this.frameNo = 0;

    // Starting tile (3,1); newGame, continueGame and loadGame replace it.
    this.playerX = (this.tileSize * 3);
    this.playerY = (this.tileSize * 1);

    this.stepSize = 4;

    // Built from stepSize, so this also has to come after stepSize is set.
    this.dxTable = new int[] { -this.stepSize, this.stepSize, 0, 0 };
    this.dyTable = new int[] { 0, 0, -this.stepSize, this.stepSize };

    this.direction = 1;

    this.moving = false;

    this.hitRegions = new short[][][] { { { 0, 0, 25, 26 }, { 0, 29, 22, 27 } }, 
      { { 26, 0, 25, 28 }, { 38, 30, 26, 26 } }, { { 22, 28, 16, 31 }, { 105, 27, 16, 32 } }, 
      { { 88, 26, 17, 33 } }, { { 35, 94, 17, 26 } }, { { 51, 0, 24, 27 } } };

    this.font = font;
    // Needs the font field, so it sits after that assignment.
    this.lineHeight = (this.font.getHeight() + 2);

    // With textWidth equal to screenWidth - 4, this is 2, which centres the panel.
    this.panelX = ((MainCanvas.screenWidth - this.textWidth) / 2);
    this.panelY = (MainCanvas.screenHeight - this.panelHeight - 2 + 4);

    // Example: panelHeight 60 and lineHeight 14 give (60 - 8) / 14 = 3 rows.
    this.lineCount = ((this.panelHeight - this.boxPad * 2) / this.lineHeight);

    this.hud = new GameScreen(this.font, this);
  }

  /**
   * Serialises progress into a byte array and replaces the record store with one holding it. The
   * field order here is exactly the order loadGame reads, so any change must be made in both
   * methods.
   */
  void saveGame()
  {
    if (gameOver) {
      return;
    }
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    DataOutputStream out = new DataOutputStream(bytes);
    try {
      out.writeInt(GameScreen.sceneTimer);
      out.writeInt(GameScreen.silver);
      out.writeInt(this.currentMap);
      out.writeByte(this.gameState);
      out.writeInt(this.direction);
      out.writeInt(this.playerX);
      out.writeInt(this.playerY);
      // The map and entity counts are written so the loader walks the same shape; only the
      // changeable columns 2, 5, 6 and 7 of each entity are stored.
      out.writeInt(entityTable.length);
      for (int i = 0; i < entityTable.length; i++) {
        int len = entityTable[i].length;
        out.writeInt(len);
        for (int j = 0; j < len; j++) {
          out.writeShort(entityTable[i][j][2]);
          out.writeShort(entityTable[i][j][5]);
          out.writeShort(entityTable[i][j][6]);
          out.writeShort(entityTable[i][j][7]);
        }
      }
      // Each itemCounts slot is written as a single byte.
      out.writeByte(GameScreen.screenMode);
      for (int i = 0; i < GameScreen.itemCounts.length; i++) {
        out.writeByte(GameScreen.itemCounts[i]);
      }
      // Exactly two heroes, each with fixed counts: 4 attributes, 9 current/limit stat pairs, 3
      // equipment slots and 10 skill state/exp pairs.
      for (int i = 0; i < 2; i++) {
        out.writeInt(GameScreen.heroes[i].getSlot());
        out.writeInt(GameScreen.heroes[i].getStep());
        out.writeBoolean(GameScreen.heroes[i].isActive());
        out.writeUTF(GameScreen.heroes[i].getName());
        for (int j = 0; j < 4; j++) {
          out.writeInt(GameScreen.heroes[i].getAttribute(j));
        }
        for (int j = 0; j < 9; j++) {
          out.writeInt(GameScreen.heroes[i].getStatCurrent(j));
          out.writeInt(GameScreen.heroes[i].getStatLimit(j));
        }
        for (int j = 0; j < 3; j++) {
          out.writeInt(GameScreen.heroes[i].getEquipped(j));
        }
        for (int j = 0; j < 10; j++) {
          out.writeInt(GameScreen.heroes[i].getSkillState(j));
          out.writeInt(GameScreen.heroes[i].getSkillExp(j));
        }
        out.writeInt(GameScreen.heroes[i].getPoints());
      }
      // Only the kind byte of each spawn is stored, so a collected spawn (-1) stays collected
      // after loading.
      for (int i = 0; i < this.itemSpawns.length; i++) {
        for (int j = 0; j < this.itemSpawns[i].length; j++) {
          out.writeByte(this.itemSpawns[i][j][2]);
        }
      }
      // The old store is dropped inside the try and the new record is written in finally, so the
      // write still happens when the delete throws, for instance when no store exists yet. The new
      // store then holds a single record.
      RecordStore.deleteRecordStore(this.recordName);
    } catch (Exception e) {
    } finally {
      try {
        out.close();
        byte[] record = bytes.toByteArray();
        RecordStore rs = RecordStore.openRecordStore(this.recordName, true);
        rs.addRecord(record, 0, record.length);
        rs.closeRecordStore();
      }
      catch (Exception e) {
      }
    }
  }

  /**
   * Restores the fields saveGame wrote, from the first non-empty record; with an empty store
   * nothing changes. Exceptions are swallowed, so a short record leaves the fields after the break
   * at their current values.
   */
  void loadGame() {
    byte[] record = null;
    DataInputStream in = null;
    RecordStore store = null;
    try {
      // Opened with create set to true, so a first run gets an empty store rather than an
      // exception.
      store = RecordStore.openRecordStore(this.recordName, true);
      // Record IDs start at 1 and run below getNextRecordID.
      for (int i = 1; i < store.getNextRecordID(); i++) {
        if (store.getRecordSize(i) > 0) {
          record = store.getRecord(i);
          if (record != null) {
            in = new DataInputStream(new ByteArrayInputStream(record, 0, record.length));
            break;
          }

        }

      }

      if (in != null)
        try {
          GameScreen.sceneTimer = in.readInt();
          GameScreen.silver = in.readInt();
          this.currentMap = in.readInt();
          this.gameState = in.readByte();
          this.direction = in.readInt();
          this.playerX = in.readInt();
          this.playerY = in.readInt();
          // Loop bounds come from the record, so its entity counts must match entityTable's shape.
          int len = in.readInt();
          for (int i = 0; i < len; i++) {
            int len1 = in.readInt();
            for (int j = 0; j < len1; j++) {
              entityTable[i][j][2] = in.readShort();
              entityTable[i][j][5] = in.readShort();
              entityTable[i][j][6] = in.readShort();
              entityTable[i][j][7] = in.readShort();
            }
          }
          GameScreen.screenMode = in.readByte();
          for (int i = 0; i < GameScreen.itemCounts.length; i++) {
            GameScreen.itemCounts[i] = in.readByte();
          }
          for (int i = 0; i < 2; i++) {
            GameScreen.heroes[i].setSlot(in.readInt());
            GameScreen.heroes[i].setStep(in.readInt());
            GameScreen.heroes[i].setActive(in.readBoolean());
            GameScreen.heroes[i].setName(in.readUTF());
            for (int j = 0; j < 4; j++) {
              GameScreen.heroes[i].setAttribute(j, in.readInt());
            }
            // Pairs are read in the order saveGame wrote them: getStatCurrent then getStatLimit,
            // and below getSkillState then getSkillExp.
            for (int j = 0; j < 9; j++) {
              GameScreen.heroes[i].setStatValue(j, in.readInt(), 0);
              GameScreen.heroes[i].setStatValue(j, in.readInt(), 1);
            }
            for (int j = 0; j < 3; j++) {
              GameScreen.heroes[i].setEquipped(j, in.readInt());
            }
            for (int j = 0; j < 10; j++) {
              GameScreen.heroes[i].setSkillData(j, in.readInt(), 0);
              GameScreen.heroes[i].setSkillData(j, in.readInt(), 1);
            }
            GameScreen.heroes[i].setPoints(in.readInt());
          }
          for (int i = 0; i < this.itemSpawns.length; i++)
            for (int j = 0; j < this.itemSpawns[i].length; j++) {
              this.itemSpawns[i][j][2] = in.readByte();
            }
        }
        catch (Exception e)
        {
        }
      try {
        in.close();
      } catch (Exception e) {
      }
      store.closeRecordStore();
    }
    catch (Exception e)
    {
    }
  }

  /**
   * Runs the side effect tied to an event id, then shows that id's dialog with the same id as
   * textMode, so advanceText also applies the id's closing action. Example: event 3 gives item 24,
   * and on close it sets pendingUpdate.
   */
  void playEvent(int eventId)
  {
    switch (eventId) {
    case 3:
      this.hud.addItem(24);

      break;
    case 23:
      this.hud.learnSkill(2);
      this.hud.learnSkill(3);
      break;
    }

    showText(loadDialogLines(eventId), eventId);
  }

  /**
   * Switches to mapId and reloads its gameState 0 grid; maps 4 and 6 then adjust facing, position
   * or entity state. advanceText calls this with 4 for textMode 12.
   */
  void enterArea(int mapId)
  {
    this.currentMap = mapId;

    loadMapAndReset(this.mapEntries[this.currentMap][0]);
    switch (this.currentMap) {
    case 4:
      this.direction = 3;

      // Makes map 2's first four entities visible; those rows have nine values, so initEntities
      // keeps the setting.
      for (int i = 0; i < 4; i++)
        entityTable[2][i][2] = 1;
      GameScreen.heroes[1].setActive(false);
      this.hud.handleKey(13);

      break;
    case 6:
      this.direction = 2;
      // Tile (4,5), which is 96 and 120 pixels; the view is then recentred.
      this.playerX = (4 * this.tileSize);
      this.playerY = (5 * this.tileSize);
      centerOn(this.playerX, this.playerY);
      break;
    case 0:
    case 1:
    case 2:
    case 3:
    case 5: }
  }

  /**
   * Reads one dialog from the bundled "/message.png" resource. The resource starts with a table of
   * 4-byte offsets, each counted from the byte after its entry; each dialog holds a line count
   * followed by that many modified-UTF-8 strings. Returns null on any read failure.
   */
  String[] loadDialogLines(int index)
  {
    String[] lines = null;
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/message.png"));
    try {
      // For index 2, this skips 8 bytes, reads the entry at bytes 8 to 11, then skips that entry's
      // value starting from byte 12.
      in.skipBytes(index * 4);
      in.skipBytes(in.readInt());
      int len = in.readInt();
      lines = new String[len];
      for (int i = 0; i < len; i++)
        lines[i] = in.readUTF();
      in.close();
    }
    catch (Exception e) {
    }
    return lines;
  }

  /**
   * Probes the point just in front of the player against the hit areas of visible entities and
   * acts on the first hit. An entity with no events is engaged: units are spawned through
   * hud.spawnUnit, and pendingUpdate is set except for map 1's entity 0, which sends key 20
   * instead. Otherwise the entity's event in [5] or [6] is sent to the hud. Returns true on any
   * hit, even when nothing is done, which stops that step in update; returns false when nothing is
   * hit.
   */
  boolean interact()
  {
    // The probe is in screen coordinates, like the entity positions below.
    int probeX = this.playerX + this.moveOffsets[this.direction][0] + this.viewX;

    int probeY = this.playerY + this.moveOffsets[this.direction][1] + this.viewY;

    for (int entity = 0; entity < entityTable[this.currentMap].length; entity++) {
      if (entityTable[this.currentMap][entity][2] == -1)
        continue;
      int x = entityTable[this.currentMap][entity][3] + this.viewX;

      int y = entityTable[this.currentMap][entity][4] + this.viewY;

      // Skips entities more than half a screen outside the view.
      if ((x <= -MainCanvas.screenWidth / 2) || (x >= MainCanvas.screenWidth * 3 / 2) || (y <= -MainCanvas.screenHeight / 2) || 
        (y >= MainCanvas.screenHeight * 3 / 2))
        continue;
      // the high byte of the map cell holds the entity type
      int type = (this.mapData[entityTable[this.currentMap][entity][1]][entityTable[this.currentMap][entity][0]] & 0xFF00) / 256 - 34;

      // Entity types start at 34 in the high byte; a smaller value gives a negative type, and the
      // entity is ignored.
      if (type >= 0)
      {
        short region = GameScreen.skillTable[type][0];
        // The hit area is the width and height of hitRegions[region][0], centred on the entity's
        // stored pixel position.
        if (inRect(x - this.hitRegions[region][0][2] / 2, y - this.hitRegions[region][0][3] / 2, this.hitRegions[region][0][2], this.hitRegions[region][0][3], probeX, probeY)) {
          // An entity with no pending events and flag 0 is engaged.
          if ((entityTable[this.currentMap][entity][5] == -1) && (entityTable[this.currentMap][entity][6] == -1) && (entityTable[this.currentMap][entity][7] == 0))
          {
            this.hitEntity = entity;
            // On map 0, entities 5 to 7 act as one group: hitEntity is forced to 5, units 9, 10
            // and 11 are spawned, and hero 1 becomes active.
            if ((this.currentMap == 0) && (this.hitEntity > 4) && (this.hitEntity < 8)) {
              this.hitEntity = 5;
              for (int i = 0; i < 3; i++)
                this.hud.spawnUnit(9 + i);
              GameScreen.heroes[1].setActive(true);
              pendingUpdate = true;
            }
            else if ((this.currentMap == 2) && (this.hitEntity == 0)) {
              // On map 2, entity 0 spawns units 11 and 12 and clears the events of entities 0 and
              // 1.
              this.hitEntity = 0;
              for (int i = 0; i < 2; i++) {
                this.hud.spawnUnit(11 + i);
                entityTable[this.currentMap][(i + this.hitEntity)][5] = -1;
              }
              pendingUpdate = true;
            }
            else {
              // On map 5, type 0 spawns three units of that type; every other case spawns one.
              if ((this.currentMap == 5) && (type == 0)) {
                this.hud.spawnUnit(type);
                this.hud.spawnUnit(type);
                this.hud.spawnUnit(type);
              } else {
                // Map 1's entity 0 then sends key 20 to the hud instead of setting pendingUpdate.
                // Every other engagement sets pendingUpdate, so the next update enters gameState 2
                // through toggleMenu.
                this.hud.spawnUnit(type);
              }if ((this.currentMap == 1) && (this.hitEntity == 0))
                this.hud.handleKey(20);
              else
                pendingUpdate = true;
            }
          } else { if (entityTable[this.currentMap][entity][5] != -1) {
              // The first switch decides what the hud receives, and the second spawns units for
              // grouped events. Afterwards [5] is cleared, so each such event fires once.
              short event = entityTable[this.currentMap][entity][5];
              switch (event) {
              // Event 18 becomes key 27 once map 5's entity 0 is hidden.
              case 18:
                if (entityTable[5][0][2] == -1) {
                  this.hud.handleKey(27);
                  entityTable[this.currentMap][entity][5] = -1;
                  break;
                }
                this.hud.handleKey(event);

                break;
              case 22:
                // Event 22 uses up one item 11 if any is held, or else hero 0's slot-2 equipment
                // 11. With neither, nothing is sent, but [5] is still cleared below.
                if (GameScreen.itemCounts[11] > 0) {
                  this.hud.handleKey(event);
                  GameScreen.itemCounts[11] -= 1;
                  break;
                }
                if (GameScreen.heroes[0].getEquipped(2) != 11) break;
                this.hud.handleKey(event);
                GameScreen.heroes[0].setEquipped(2, -1);

                break;
              case 24:
                // Event 24 becomes key 12 while hud.isPartnerActive() is true.
                if (this.hud.isPartnerActive())
                  this.hud.handleKey(12); else
                  this.hud.handleKey(event);
                break;
              default:
                this.hud.handleKey(event);
              }

              switch (event) {
              // Event 2 spawns units 9 to 11, clears the events of map entities 5 to 7 and
              // activates hero 1.
              case 2:
                this.hitEntity = 5;
                for (int i = 0; i < 3; i++) {
                  this.hud.spawnUnit(9 + i);
                  entityTable[this.currentMap][(i + this.hitEntity)][5] = -1;
                }

                GameScreen.heroes[1].setActive(true);
                break;
              // Event 16 clears the events of entities 2 and 3 and spawns unit 6.
              case 16:
                this.hitEntity = 2;
                for (int i = 0; i < 2; i++) {
                  entityTable[this.currentMap][(i + this.hitEntity)][5] = -1;
                }

                this.hud.spawnUnit(6);
                break;
              // Event 14 spawns units 11 and 12 and clears the events of entities 0 and 1.
              case 14:
                this.hitEntity = 0;
                for (int i = 0; i < 2; i++) {
                  this.hud.spawnUnit(11 + i);
                  entityTable[this.currentMap][(i + this.hitEntity)][5] = -1;
                }

                break;
              }entityTable[this.currentMap][entity][5] = -1;
            } else if (entityTable[this.currentMap][entity][6] != -1) {
              // The [6] event is sent on every hit, since it is never cleared here.
              this.hud.handleKey(entityTable[this.currentMap][entity][6]);
            }return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Loads a grid and resets the current map's entities; currentMap must already name the map,
   * because initEntities indexes entityTable by it. A load error is swallowed, and walking stops.
   */
  void loadMapAndReset(int mapId) {
    try {
      loadMapData(mapId);
    }
    catch (Exception e)
    {
    }
    initEntities();
    this.moving = false;
  }

  /**
   * Loads the shared tables, places the player at tile (14,21) on map 0 and resets the hud. It
   * then lets loadGame overwrite all of that from a save, if one exists, before loading the map,
   * the images and the view.
   */
  void newGame() {
    try {
      loadTables();
    }
    catch (Exception e) {
    }
    gameOver = false;
    inputLocked = false;

    // Tile centre: 14 * 24 + 12 = 348 and 21 * 24 + 12 = 516.
    this.playerX = (14 * this.tileSize + this.tileSize / 2);
    this.playerY = (21 * this.tileSize + this.tileSize / 2);

    this.currentMap = 0;
    this.hud.reset();
    // May change currentMap, direction, position and entity states, so the map is loaded after it.
    loadGame();
    loadMapAndReset(this.mapEntries[this.currentMap][0]);
    gameOver = false;
    // The images are cleared first, so a failed load leaves null rather than an old sheet;
    // drawOverlay draws nothing while itemImage is null.
    itemImage = null;
    this.tileImage = null;
    eventImage = null;
    monsterImage = null;
    try {
      itemImage = MainCanvas.loadImage(4, this);
      this.tileImage = MainCanvas.loadImage(1, this);
      eventImage = MainCanvas.loadImage(7, this);
      monsterImage = MainCanvas.loadImage(6, this);
    }
    catch (Exception e) {
    }
    centerOn(this.playerX, this.playerY);
    // This second initEntities rerolls the facing of eight-value entities after the call inside
    // loadMapAndReset.
    initEntities();
  }

  /**
   * Sets the event-related entity fields to their starting values instead of reading a save,
   * places the player at tile (13,21) on map 0, loads the map and images, and sends key 0 to the
   * hud.
   */
  void continueGame() {
    try {
      loadTables();
    }
    catch (Exception e) {
    }
    // Map 0 entities 5 to 8 become visible with events 2, 2, 2 and 1; map 1 entities get events 5
    // to 11; map 2 entities 0 to 3 are hidden with events 14 and 16; map 5 entity 0 becomes
    // visible with event 26.
    entityTable[0][5][2] = 0;
    entityTable[0][6][2] = 0;
    entityTable[0][7][2] = 0;
    entityTable[0][8][2] = 0;

    entityTable[0][5][5] = 2;
    entityTable[0][6][5] = 2;
    entityTable[0][7][5] = 2;
    entityTable[0][8][5] = 1;

    entityTable[1][0][5] = 5;
    entityTable[1][0][6] = 5;
    entityTable[1][0][7] = 0;

    entityTable[1][1][5] = 6;
    entityTable[1][1][6] = 7;
    entityTable[1][2][5] = 8;

    entityTable[1][3][5] = 11;

    entityTable[2][0][2] = -1;
    entityTable[2][1][2] = -1;

    entityTable[2][2][2] = -1;
    entityTable[2][3][2] = -1;

    entityTable[2][0][5] = 14;
    entityTable[2][1][5] = 14;

    entityTable[2][2][5] = 16;
    entityTable[2][3][5] = 16;

    entityTable[5][0][2] = 1;
    entityTable[5][0][5] = 26;

    // 13 * 24 + 12 = 324 and 21 * 24 + 12 = 516.
    this.playerX = (13 * this.tileSize + this.tileSize / 2);
    this.playerY = (21 * this.tileSize + this.tileSize / 2);

    this.currentMap = 0;

    loadMapAndReset(this.mapEntries[this.currentMap][0]);
    gameOver = false;

    this.hud.reset();
    itemImage = null;
    this.tileImage = null;
    eventImage = null;
    monsterImage = null;
    try {
      itemImage = MainCanvas.loadImage(4, this);
      this.tileImage = MainCanvas.loadImage(1, this);
      eventImage = MainCanvas.loadImage(7, this);
      monsterImage = MainCanvas.loadImage(6, this);
    }
    catch (Exception e) {
    }
    centerOn(this.playerX, this.playerY);
    this.hud.handleKey(0);
  }

  /**
   * Recomputes the pixel positions of the current map's visible entities from their tiles; hidden
   * ones (-1) keep their old position.
   */
  void initEntities() {
    for (int i = 0; i < entityTable[this.currentMap].length; i++) {
      if (entityTable[this.currentMap][i].length < 9) {
        // nextInt() % 2 is -1, 0 or 1, so its absolute value is 0 or 1 and never -1.
        entityTable[this.currentMap][i][2] = (short)Math.abs(this.random.nextInt() % 2);
      }
      if (entityTable[this.currentMap][i][2] == -1) continue;
      entityTable[this.currentMap][i][3] = (short)(entityTable[this.currentMap][i][0] * this.tileSize);

      entityTable[this.currentMap][i][4] = (short)(entityTable[this.currentMap][i][1] * this.tileSize);
    }
  }

  /**
   * On map 1 only, draws each portal with its top-left corner at its table position, by adding
   * half the frame size to offset drawSprite's centre anchor. Hitboxes 0 and 1 get a mirrored copy
   * one frame width to the right, so the pair spans about twice the frame width, the same width
   * canMoveTo tests.
   */
  void drawPortals(Graphics g) {
    if (this.currentMap == 1) {
      for (int i = 0; i < this.portalTable.length; i++)
      {
        int x = this.portalTable[i][0] + this.viewX;

        int y = this.portalTable[i][1] + this.viewY;

        short hitbox = this.portalTable[i][2];

        if ((x <= -MainCanvas.screenWidth / 2) || (x >= MainCanvas.screenWidth * 3 / 2) || (y <= -MainCanvas.screenHeight / 2) || 
          (y >= MainCanvas.screenHeight * 3 / 2)) {
          continue;
        }
        drawSprite(g, eventImage, x + this.hitboxTable[hitbox][2] / 2, y + this.hitboxTable[hitbox][3] / 2, -1, this.hitboxTable[hitbox], false);

        if (hitbox < 2) {
          drawSprite(g, eventImage, x + this.hitboxTable[hitbox][2] * 3 / 2, y + this.hitboxTable[hitbox][3] / 2, -1, this.hitboxTable[hitbox], true);
        }
      }
    }
  }

  /**
   * Removes entity 0's events and flag on the current map, so interact treats it as an entity to
   * engage.
   */
  void clearFirstEntity()
  {
    entityTable[this.currentMap][0][5] = -1;
    entityTable[this.currentMap][0][6] = -1;
    entityTable[this.currentMap][0][7] = 0;
  }

  /**
   * Draws each visible entity near the view at its stored pixel position, using the hitRegions
   * frame chosen through the cell's type. Facing 1 is drawn unmirrored and any other shown value
   * mirrored.
   */
  void drawEntities(Graphics g) {
    for (int i = 0; i < entityTable[this.currentMap].length; i++) {
      if (entityTable[this.currentMap][i][2] == -1) continue;
      int x = entityTable[this.currentMap][i][3] + this.viewX;

      int y = entityTable[this.currentMap][i][4] + this.viewY;

      if ((x <= -MainCanvas.screenWidth / 2) || (x >= MainCanvas.screenWidth * 3 / 2) || (y <= -MainCanvas.screenHeight / 2) || 
        (y >= MainCanvas.screenHeight * 3 / 2)) {
        continue;
      }
      int type = (this.mapData[entityTable[this.currentMap][i][1]][entityTable[this.currentMap][i][0]] & 0xFF00) / 256 - 34;

      if (type >= 0) {
        short region = GameScreen.skillTable[type][0];
        if (region == 4) {
          if (entityTable[this.currentMap][i][2] == 1)
            drawSprite(g, eventImage, x, y, -1, this.hitRegions[region][0], false); else
            drawSprite(g, eventImage, x, y, -1, this.hitRegions[region][0], true);
        }
        else if (entityTable[this.currentMap][i][2] == 1)
          drawSprite(g, monsterImage, x, y, -1, this.hitRegions[region][0], false); else
          drawSprite(g, monsterImage, x, y, -1, this.hitRegions[region][0], true);
      }
    }
  }

  /**
   * True when the point (px, py) lies in the rect, edges included.
   */
  private boolean inRect(int x, int y, int width, int height, int px, int py)
  {
    if ((px < x) || (py < y) || (px > x + width) || (py > y + height))
      return false;
    return true;
  }

  /**
   * Checks the tile under a map-pixel point. Integer division truncates toward zero, so x or y
   * from -23 to -1 still falls in tile 0.
   */
  boolean isWalkable(int x, int y) {
    if ((y / this.tileSize < this.mapData.length) && (x / this.tileSize < this.mapData[0].length) && (y / this.tileSize >= 0) && (x / this.tileSize >= 0)) {
      int tile = this.mapData[(y / this.tileSize)][(x / this.tileSize)] & 0xFF;

      // On maps 3, 4 and 5, only tiles whose tileInfo column is 2 are walkable.
      if ((this.currentMap == 5) || (this.currentMap == 3) || (this.currentMap == 4)) {
        return this.tileInfo[tile][0] == 2;
      }
      for (int j = 0; j < this.walkableTiles.length; j++) {
        if (this.walkableTiles[j] == this.tileInfo[tile][0]) {
          return true;
        }
      }

      return false;
    }return false;
  }

  /**
   * Decides whether the player may step in direction dir, with the step divided by divisor (update
   * passes 1). Overlay sprites in view block the target point, pickups are collected instead, and
   * on map 1 portals block it, some also triggering scene changes. An exit under the current
   * position, faced in its direction, then moves the player to another map. Returns false when
   * blocked and true otherwise, including after an exit, so update then steps once on the new map.
   */
  boolean canMoveTo(int x, int y, int dir, int divisor) {
    // Screen centre of the first visible row; each sprite's area is placed around its tile centre
    // by its anchor, or by half its size when it has no anchor.
    int centreY = this.viewY + this.startRow * this.tileSize + this.tileSize / 2;

    for (int row = this.startRow; row < this.endRow; row++) {
      int centreX = this.viewX + this.startCol * this.tileSize + this.tileSize / 2;

      for (int col = this.startCol; col < this.endCol; col++) {
        int overlay = this.mapData[row][col] & 0xFF00;

        if (overlay != 0) {
          int sprite = overlay / 256;
          sprite--;
          if (sprite < this.spriteInfo.length)
          {
            int anchorX = this.spriteInfo[sprite][2] >> 1;
            int anchorY = this.spriteInfo[sprite][3] >> 1;
            if (this.spriteInfo[sprite].length > 4) {
              anchorX = this.spriteInfo[sprite][4];
              anchorY = this.spriteInfo[sprite][5];
            }

            if (inRect(centreX - anchorX, centreY - anchorY, this.spriteInfo[sprite][2], this.spriteInfo[sprite][3], x + this.dxTable[dir] / divisor + this.viewX, y + this.dyTable[dir] / divisor + this.viewY)) {
              // sprite 5 is an item pickup: walkable only once nothing is left to collect
              if (sprite == 5) {
                // collectItem returns true only on the step that picks the item up, and that step
                // is blocked.
                if (collectItem(col, row)) {
                  return false;
                }
                return true;
              }
              return false;
            }

          }

        }

        centreX += this.tileSize;
      }

      centreY += this.tileSize;
    }

    if (this.currentMap == 1) {
      // Only the first portalTable.length - 4 portals, six of them, are tested.
      for (int k = 0; k < this.portalTable.length - 4; k++)
      {
        int left = this.portalTable[k][0] + this.viewX;

        int top = this.portalTable[k][1] + this.viewY;

        short hitbox = this.portalTable[k][2];
        // Facing up, the test point is 16 px higher, so walking up into a portal can trigger it.
        // Portal 3 switches the hud to screen 8; portal 4 moves to map 3 at tile (4,5) with event
        // 24 on its entity 0; portal 5 sends key 25 and screen 12. The step is blocked either way.
        if ((this.direction == 2) && (inRect(left, top, this.hitboxTable[hitbox][2] * 2, this.hitboxTable[hitbox][3], x + this.dxTable[dir] / divisor + this.viewX, y + this.dyTable[dir] / divisor + this.viewY - 16)))
        {
          switch (k) {
          case 3:
            this.hud.setScreen((byte)8);

            break;
          case 4:
            this.currentMap = 3;
            entityTable[this.currentMap][0][5] = 24;
            loadMapAndReset(this.mapEntries[this.currentMap][0]);
            this.playerX = (4 * this.tileSize);
            this.playerY = (5 * this.tileSize);
            centerOn(this.playerX, this.playerY);

            break;
          case 5:
            this.hud.handleKey(25);
            this.hud.setScreen((byte)12);
          }

          return false;
        }if (inRect(left, top, this.hitboxTable[hitbox][2] * 2, this.hitboxTable[hitbox][3], x + this.dxTable[dir] / divisor + this.viewX, y + this.dyTable[dir] / divisor + this.viewY)) {
          return false;
        }
      }

    }

    for (int k = 0; k < this.exitTable[this.currentMap].length; k++) {
      int left = this.exitTable[this.currentMap][k][0] * this.tileSize + this.viewX;

      int top = this.exitTable[this.currentMap][k][1] * this.tileSize + this.viewY;

      // Unlike the checks above, this tests the current position with no step added, and exit k
      // matches only when its direction equals dir. Example: exitTable[0][0] at tile (23,13),
      // facing right, leads to map 1 at tile (23,9), facing left.
      if ((this.exitTable[this.currentMap][k][4] == dir) && 
        (inRect(left, top, 36, 48, x + this.viewX, y + this.viewY))) {
        if ((this.currentMap == 0) && (k == 2)) {
          // Map 0's exit 2 stays closed until flag [7] of map 1's entity 0 is 1; toggleMenu sets
          // it.
          if (entityTable[1][0][7] != 1) {
            this.hud.handleKey(28);
            return false;
          }
          this.playerX = (this.exitTable[this.currentMap][k][2] * this.tileSize);
          this.playerY = (this.exitTable[this.currentMap][k][3] * this.tileSize - 12);
          this.direction = this.exitTable[this.currentMap][k][5];
          // currentMap is replaced last because the lines before it read the exit through the old
          // map index.
          this.currentMap = this.exitTable[this.currentMap][k][6];
          loadMapAndReset(this.mapEntries[this.currentMap][0]);
          centerOn(this.playerX, this.playerY);
        } else {
          this.playerX = (this.exitTable[this.currentMap][k][2] * this.tileSize);
          this.playerY = (this.exitTable[this.currentMap][k][3] * this.tileSize);
          this.direction = this.exitTable[this.currentMap][k][5];
          this.currentMap = this.exitTable[this.currentMap][k][6];
          loadMapAndReset(this.mapEntries[this.currentMap][0]);
          centerOn(this.playerX, this.playerY);
        }
        break;
      }

    }

    return true;
  }

  /**
   * Loads resource entries 9 and 10 with loadMapData and copies them into GameScreen.itemTable and
   * GameScreen.skillTable, which must be at least as large as the loaded grids. mapData is left
   * holding entry 10, so a map must be loaded afterwards.
   */
  void loadTables()
    throws Exception
  {
    loadMapData(9);
    for (int i = 0; i < this.mapData.length; i++) {
      for (int j = 0; j < this.mapData[i].length; j++) {
        GameScreen.itemTable[i][j] = this.mapData[i][j];
      }
    }
    loadMapData(10);
    for (int i = 0; i < this.mapData.length; i++)
      for (int j = 0; j < this.mapData[i].length; j++)
        GameScreen.skillTable[i][j] = this.mapData[i][j];
  }

  /**
   * Reads grid index from the bundled "/data.png" resource, which uses the same offset table as
   * message.png. Each entry holds a row count (short), then for each row a length (short) followed
   * by int cells cut to short. A read error leaves mapData null, or with its later rows null.
   */
  void loadMapData(int index)
    throws Exception
  {
    if (this.mapData != null) {
      this.mapData = null;
    }
    DataInputStream in = new DataInputStream(getClass().getResourceAsStream("/data.png"));
    try {
      in.skip(index * 4);

      in.skipBytes(in.readInt());
      this.mapData = new short[in.readShort()][];

      for (int i = 0; i < this.mapData.length; i++) {
        this.mapData[i] = new short[in.readShort()];

        for (int j = 0; j < this.mapData[i].length; j++)
          this.mapData[i][j] = (short)in.readInt();
      }
    }
    catch (Exception e)
    {
    }
    in.close();
  }

  /**
   * Switches between gameState 0 and 2, reloading the grid in each direction. Entering 2 calls
   * hud.startBattle, loads mapEntries[currentMap][1] and centres on tile (3,2). Leaving 2 reloads
   * the map and recentres on the player; unless skipUpdate is set, it also hides the engaged
   * entities and sends the hud a follow-up key chosen by map and hitEntity.
   */
  void toggleMenu() {
    pendingUpdate = false;
    if (this.gameState == 2) {
      this.gameState = 0;

      loadMapAndReset(this.mapEntries[this.currentMap][0]);
      centerOn(this.playerX, this.playerY);
      if (!skipUpdate) {
        GameScreen.heroes[0].setSlot(2);

        inputLocked = false;
        // The map 0 group: entities 5 to 8 are hidden and key 4 is sent.
        if ((this.currentMap == 0) && (this.hitEntity == 5)) {
          for (int i = 0; i < 4; i++) {
            entityTable[this.currentMap][(this.hitEntity + i)][2] = -1;
          }

          this.hud.handleKey(4);
        } else if ((this.currentMap == 2) && (this.hitEntity == 0)) {
          for (int i = 0; i < 2; i++) {
            entityTable[this.currentMap][i][2] = -1;
          }

          this.hud.handleKey(15);
        } else if ((this.currentMap == 2) && (this.hitEntity == 2)) {
          for (int i = 0; i < 2; i++) {
            entityTable[this.currentMap][(i + 2)][2] = -1;
          }

          this.hud.handleKey(17);
        } else if ((this.currentMap == 1) && (this.hitEntity == 0)) {
          // Also sets the flag that opens map 0's exit 2.
          this.hud.handleKey(21);
          entityTable[this.currentMap][0][7] = 1;
        } else if ((this.currentMap == 5) && (this.hitEntity == 0)) {
          // Map 5's entity 0 is hidden, map 1's entity 3 gets event 22, and one item 11 is added.
          this.hud.handleKey(29);
          entityTable[this.currentMap][0][2] = -1;
          entityTable[1][3][5] = 22;
          GameScreen.itemCounts[11] += 1;
        } else {
          // Other entities are only hidden; on eight-value rows, initEntities gives them a facing
          // again at the next load.
          entityTable[this.currentMap][this.hitEntity][2] = -1;
        }
      } else {
        // On the skipUpdate path, both heroes' slots are set to 2 and 3, hero 1 is dropped again
        // after the map 0 group, and input stays locked only if gameOver is set.
        for (int i = 0; i < 2; i++) {
          GameScreen.heroes[i].setSlot(i + 2);
        }

        if ((this.currentMap == 0) && (this.hitEntity == 5)) {
          GameScreen.heroes[1].setActive(false);
        }

        skipUpdate = false;
        if (gameOver)
          inputLocked = true; else
          inputLocked = false;
      }
    }
    else
    {
      this.gameState = 2;
      this.hud.startBattle();
      loadMapAndReset(this.mapEntries[this.currentMap][1]);
      centerOn(3 * this.tileSize, 2 * this.tileSize);
    }
  }

  /**
   * Runs one tick. Returns true only when gameOver is found with no dialog open, after releasing
   * the images; otherwise it requests a repaint and returns false. While a dialog is open, a tick
   * only scrolls the panel.
   */
  boolean update(MainCanvas canvas)
  {
    switch (this.gameState) {
    case 0:
      if (!isDialogDone()) {
        scrollText();
        canvas.flushRepaint();
        return false;
      }
      if (this.moving) {
        // frameIndex wraps from 3 to 0, so frameNo runs 0, 1, 2, 1, 0 and so on.
        if (this.frameIndex < this.frameCycle.length - 1) {
          this.frameIndex += 1;
        }
        else
        {
          this.frameIndex = 0;
        }
        this.frameNo = this.frameCycle[this.frameIndex];
        // The step goes ahead only when the next screen position stays at least 12 px from the
        // left and more than 12 px from the top, the tile is walkable, canMoveTo allows it, and
        // interact hits nothing.
        if (this.playerX + this.viewX + this.dxTable[this.direction] >= 12) if (this.playerY + this.viewY + this.dyTable[this.direction] > 12)
            if (isWalkable(this.playerX + this.dxTable[this.direction], this.playerY + this.dyTable[this.direction]))
              if (canMoveTo(this.playerX, this.playerY, this.direction, 1))
                if (!interact()) {
                  this.playerX += this.dxTable[this.direction];
                  this.playerY += this.dyTable[this.direction];

                  centerOn(this.playerX, this.playerY);
                }
      }
      this.hud.updateFrame();
      // toggleMenu runs after the hud update, so an engagement started in this tick takes effect
      // now.
      if (pendingUpdate) {
        toggleMenu();
      }
      // Checked again because moving, interacting or the hud may have opened a dialog during this
      // tick.
      if (!isDialogDone()) {
        scrollText();
        canvas.flushRepaint();
        return false;
      }
      if (gameOver) {
        itemImage = null;
        this.tileImage = null;
        eventImage = null;
        monsterImage = null;
        return true;
      }
      break;
    case 2:
      // In gameState 2 the player does not move; only the hud and pending toggles run.
      this.hud.updateFrame();
      if (pendingUpdate) {
        toggleMenu();
      }
      if (!isDialogDone()) {
        scrollText();
        canvas.flushRepaint();
        return false;
      }
      if (gameOver) {
        itemImage = null;
        this.tileImage = null;
        eventImage = null;
        monsterImage = null;
        return true;
      }
      break;
    }

    canvas.flushRepaint();
    return false;
  }

  /**
   * Clears to a fixed colour, then draws by gameState. In states 0 and 1, the map layers, portals,
   * entities and player come first, followed by either the dialog or the hud, not both; in state 2
   * the hud is drawn with the dialog over it.
   */
  void render(Graphics g)
  {
    g.setColor(154, 180, 160);
    g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
    g.setFont(this.font);
    switch (this.gameState) {
    case 0:
    case 1:
      drawTiles(g);
      drawOverlay(g);
      drawPortals(g);
      drawEntities(g);
      // Facing right mirrors row 1's frames, which are the same as the left-facing ones.
      if (this.direction == 1)
        drawSprite(g, eventImage, this.playerX + this.viewX, this.playerY + this.viewY, -1, this.frameTable[this.direction][this.frameNo], true); else {
        drawSprite(g, eventImage, this.playerX + this.viewX, this.playerY + this.viewY, -1, this.frameTable[this.direction][this.frameNo], false);
      }
      if (!isDialogDone()) {
        drawText(g);
        return;
      }

      this.hud.paintScreen(g);
      break;
    case 2:
      drawTiles(g);
      drawOverlay(g);
      this.hud.paintScreen(g);
      if (!isDialogDone())
        drawText(g);
      break;
    }
  }

  /**
   * Draws each visible cell by clipping to it and drawing the whole tile strip, offset so the
   * wanted tile lands inside the clip. For flips and rotations, the offset uses the strip's width
   * because the transformed strip is reversed or turned vertical. Example: for a 216-px strip,
   * column 2 and flip 8192, the strip is drawn at x - 216 + 72 = x - 144; the flipped column 2
   * starts 144 px in, so it lands at x.
   */
  private void drawTiles(Graphics g)
  {
    DirectGraphics dg = DirectUtils.getDirectGraphics(g);
    int y = this.viewY + this.startRow * this.tileSize;

    int stripWidth = this.tileImage.getWidth();
    for (int row = this.startRow; row < this.endRow; row++) {
      int x = this.viewX + this.startCol * this.tileSize;

      for (int col = this.startCol; col < this.endCol; col++) {
        g.setClip(x, y, this.tileSize, this.tileSize);
        // Masking with 0xFF drops the overlay byte, so tile ids run from 0 to 255.
        int tile = this.mapData[row][col] & 0xFF;

        if ((tile <= this.tileInfo.length) && (tile >= 0)) {
          int column = this.tileInfo[tile][this.iconIndex0];
          // the second tile column is the transform applied to the tile image
          switch (this.tileInfo[tile][this.iconIndex1]) {
          case 0:
            g.drawImage(this.tileImage, x - column * this.tileSize, y, Graphics.LEFT | Graphics.TOP);

            break;
          case 8192:
            dg.drawImage(this.tileImage, x - stripWidth + (column + 1) * this.tileSize, y, Graphics.LEFT | Graphics.TOP, 8192);

            break;
          case 16384:
            dg.drawImage(this.tileImage, x - column * this.tileSize, y, Graphics.LEFT | Graphics.TOP, 16384);

            break;
          case 90:
            dg.drawImage(this.tileImage, x, y - stripWidth + (column + 1) * this.tileSize, Graphics.LEFT | Graphics.TOP, 90);

            break;
          case 180:
            dg.drawImage(this.tileImage, x - stripWidth + (column + 1) * this.tileSize, y, Graphics.LEFT | Graphics.TOP, 180);

            break;
          case 270:
            dg.drawImage(this.tileImage, x, y - column * this.tileSize, Graphics.LEFT | Graphics.TOP, 270);
          }
        }

        x += this.tileSize;
      }
      y += this.tileSize;
    }g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
  }

  /**
   * Picks up the spawn at (col, row) on the current map if its kind is not negative, marks it -1
   * and returns true; otherwise returns false. Kinds 0 and 1 add one to itemCounts and
   * itemTable[item][9] to sceneTimer; kind 2 adds silver. Both show a message whose "[Q]" tag puts
   * the panel at the top.
   */
  boolean collectItem(int col, int row)
  {
    for (int i = 0; i < this.itemSpawns[this.currentMap].length; i++) {
      if ((this.itemSpawns[this.currentMap][i][0] == col) && (this.itemSpawns[this.currentMap][i][1] == row))
      {
        if (this.itemSpawns[this.currentMap][i][2] < 0) continue;
        String[] message = { "[Q][F]得到" };

        byte item = this.itemSpawns[this.currentMap][i][2];
        switch (item) {
        case 0:
        case 1:
          GameScreen.itemCounts[item] += 1;
          GameScreen.sceneTimer += GameScreen.itemTable[item][9];
          message[0] += this.hud.itemNames[item] + "：[A] 1 [F]个";
          showText(message, 0);

          break;
        case 2:
          // nextInt() % 5 is -4 to 4 and its absolute value 0 to 4, so the amount is 50, 100, 150,
          // 200 or 250.
          int amount = (Math.abs(this.random.nextInt() % 5) + 1) * 50;

          GameScreen.silver += amount;
          message[0] += "银子： [A]" + Integer.toString(amount) + "[F]  两";
          showText(message, 0);
        }

        this.itemSpawns[this.currentMap][i][2] = -1;
        return true;
      }
    }

    return false;
  }

  /**
   * True when an uncollected spawn sits at (col, row); drawOverlay uses it to hide collected
   * pickups.
   */
  boolean hasItem(int col, int row) {
    for (int i = 0; i < this.itemSpawns[this.currentMap].length; i++) {
      if ((this.itemSpawns[this.currentMap][i][0] == col) && (this.itemSpawns[this.currentMap][i][1] == row))
      {
        if (this.itemSpawns[this.currentMap][i][2] < 0) continue;
        return true;
      }
    }
    return false;
  }

  /**
   * Draws each visible cell's overlay sprite around the tile centre by its anchor, skipping pickup
   * sprite 5 once its spawn is collected. Nothing is drawn until both a map and itemImage are
   * loaded.
   */
  void drawOverlay(Graphics g) {
    if (this.mapData == null) return;

    if (itemImage == null) return;

    int centreY = this.viewY + this.startRow * this.tileSize + this.tileSize / 2;

    for (int row = this.startRow; row < this.endRow; row++) {
      int centreX = this.viewX + this.startCol * this.tileSize + this.tileSize / 2;

      for (int col = this.startCol; col < this.endCol; col++) {
        int overlay = this.mapData[row][col] & 0xFF00;

        if (overlay != 0) {
          int sprite = overlay / 256;
          sprite--;
          if (sprite < this.spriteInfo.length) {
            if (sprite == 5) {
              if (hasItem(col, row))
                drawSprite(g, itemImage, centreX, centreY, -1, this.spriteInfo[sprite], false);
            }
            else
              drawSprite(g, itemImage, centreX, centreY, -1, this.spriteInfo[sprite], false);
          }
        }
        centreX += this.tileSize;
      }
      centreY += this.tileSize;
    }g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
  }

  /**
   * Draws a frame {srcX, srcY, w, h[, anchorX, anchorY]} with its anchor at (x, y). The height
   * argument crops the frame; a value below 0 or above h uses the full height. It returns the
   * frame width.
   */
  public static int drawSprite(Graphics g, Image image, int x, int y, int height, short[] frame, boolean mirrored)
  {
    int anchorX = 0;
    int anchorY = 0;
    if ((height < 0) || (height > frame[3])) {
      height = frame[3];
    }
    if (frame.length > 4) {
      anchorX = frame[4];

      anchorY = frame[5];
    }
    else {
      anchorX = frame[2] >> 1;

      anchorY = frame[3] >> 1;
    }

    int top = y - anchorY;
    int left = 0;
    // When mirrored, the anchor is measured from the right edge, so it stays at x after the flip.
    if (mirrored) {
      left = x - (frame[2] - anchorX);

      g.setClip(left, top, frame[2], height);

      // Flag 8192 reverses the whole sheet, so the frame's source x becomes imageWidth - srcX - w.
      // Example: in a 100-px sheet, a frame at srcX 10 with width 20 lies at 70 to 90 when
      // flipped; drawing at left - 100 + 20 + 10 = left - 70 puts it at left.
      DirectUtils.getDirectGraphics(g).drawImage(image, left - image.getWidth() + frame[2] + frame[0], top - frame[1], Graphics.LEFT | Graphics.TOP, 8192);
    }
    else {
      left = x - anchorX;

      g.setClip(left, top, frame[2], height);

      g.drawImage(image, left - frame[0], top - frame[1], Graphics.LEFT | Graphics.TOP);
    }

    g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

    return frame[2];
  }

  /**
   * Works out which tiles overlap the screen from viewX and viewY. Example: with viewX -50 and a
   * 176-px screen, startCol is 50 / 24 = 2 and endCol is (176 + 50 + 23) / 24 = 10, capped to the
   * map width.
   */
  private void updateView() {
    this.startCol = (-this.viewX / this.tileSize);
    this.endCol = ((MainCanvas.screenWidth - this.viewX + this.tileSize - 1) / this.tileSize);
    if (this.endCol > this.mapData[0].length) {
      this.endCol = this.mapData[0].length;
    }
    this.startRow = (-this.viewY / this.tileSize);
    this.endRow = ((MainCanvas.screenHeight - this.viewY + this.tileSize - 1) / this.tileSize);
    if (this.endRow > this.mapData.length)
      this.endRow = this.mapData.length;
  }

  int getOffsetX()
  {
    return this.viewX;
  }

  int getOffsetY() {
    return this.viewY;
  }

  /**
   * Uses row 0's length, so every row is treated as being as long as the first.
   */
  int getMapWidth() {
    return this.tileSize * this.mapData[0].length;
  }

  int getMapHeight() {
    return this.tileSize * this.mapData.length;
  }

  /**
   * Places (x, y) at the screen centre, then clamps so the map edges stay at or beyond the screen
   * edges. Example: with a 176-px screen, a 576-px map and x 560, viewX is 88 - 560 = -472; since
   * -472 + 576 = 104 < 176, viewX becomes -400. Always returns true.
   */
  boolean centerOn(int x, int y) {
    this.viewX = (MainCanvas.screenWidth / 2 - x);
    this.viewY = (MainCanvas.screenHeight / 2 - y);

    int mapWidth = getMapWidth();
    int mapHeight = getMapHeight();

    if (this.viewX > 0)
      this.viewX = 0;
    else if (this.viewX + mapWidth < MainCanvas.screenWidth) {
      this.viewX = (MainCanvas.screenWidth - mapWidth);
    }
    if (this.viewY > 0)
      this.viewY = 0;
    else if (this.viewY + mapHeight < MainCanvas.screenHeight)
      this.viewY = (MainCanvas.screenHeight - mapHeight);
    updateView();

    return true;
  }

  boolean isRunning()
  {
    return isDialogDone();
  }

  /**
   * Keys 0 to 3 are directions, key 5 has its own checks, and the rest go to the hud. While a
   * dialog shows, keys only page it; with gameOver set or GameScreen.battlePhase at 18, all keys
   * are dropped.
   */
  void onKey(int key)
  {
    if (!isDialogDone()) {
      advanceText(key);
      return;
    }
    if (gameOver) {
      return;
    }
    if (GameScreen.battlePhase == 18) {
      return;
    }
    switch (this.gameState) {
    case 0:
      if (key == 5) {
        if (GameScreen.screenMode == 13) {
          return;
        }
        // When battlePhase is non-zero, key 5 also flips inputLocked.
        if (GameScreen.battlePhase != 0) {
          inputLocked = !inputLocked;
        }
        this.hud.processKey(key);
      } else if ((!inputLocked) && (key < 4)) {
        // A direction key starts walking; update keeps stepping until stopMove clears moving.
        this.direction = key;
        this.frameNo = 0;
        this.moving = true;
      } else {
        this.hud.processKey(key);
      }break;
    case 2:
      // Falls into the empty case 1, so keys are ignored in gameState 1.
      this.hud.processKey(key);
    case 1:
    }
  }

  /**
   * Stops walking and shows frame 1, the middle frame of frameCycle.
   */
  void stopMove() {
    this.moving = false;
    this.frameNo = 1;
  }

  boolean isDialogDone() {
    return this.dialogDone;
  }

  /**
   * 0 places the panel 2 px above the bottom of the screen; any other value places it at boxPad -
   * 2 from the top.
   */
  void setTextSpeaker(int speaker) {
    this.speakerIndex = speaker;
    if (this.speakerIndex == 0)
      this.panelY = (MainCanvas.screenHeight - this.panelHeight - 2);
    else
      this.panelY = (this.boxPad - 2);
  }

  /**
   * The array must hold at least one line. mode becomes textMode, which decides what happens when
   * the text closes.
   */
  void showText(String[] lines, int mode)
  {
    this.textMode = mode;

    // With an offset of 0, scrollText leaves the panel where it is.
    this.textScrollX = 0;
    this.scrollStep = 0;

    // A lock already held is remembered, so advanceText leaves it on when the dialog closes.
    if (inputLocked) {
      this.keepInputLocked = true;
    }
    inputLocked = true;
    this.dialogDone = false;
    this.dialogLines = lines;
    this.charIndex = 0;
    this.lineIndex = 0;
    this.lineTotal = this.dialogLines.length;

    this.lineLength = this.dialogLines[this.lineIndex].length();
    wrapText();
  }

  /**
   * Example: starting from -10 with step 0, the offset goes -10, -9, -7, -4, then 0, because -4 +
   * 4 is not below 0.
   */
  void scrollText() {
    if (!this.dialogDone) {
      if (this.textScrollX + this.scrollStep < 0) {
        this.textScrollX += this.scrollStep;

        this.scrollStep += 1;
      } else {
        this.textScrollX = 0;
      }
    }
  }

  /**
   * Draws the panel, then each row character by character, starting in the last palette colour; a
   * "[X]" tag changes the colour and takes no space. Example: "[C]" selects entry 2, and a letter
   * beyond the palette falls back to entry 0. The text shifts with textScrollX, like the panel.
   */
  void drawText(Graphics g) {
    g.setFont(this.font);
    drawPanel(g, this.panelX, this.textWidth, this.panelHeight);
    int last = this.paletteColors.length - 1;
    g.setColor(this.paletteColors[last][0], this.paletteColors[last][1], this.paletteColors[last][2]);
    for (int line = 0; line < this.textLines.length; line++) {
      int x = this.panelX + this.boxPad;

      String text = this.textLines[line].toString();

      for (int k = 0; k < text.length(); k++) {
        // "[X]" switches the text color to palette entry X - 'A'
        if ((text.charAt(k) == '[') && (text.charAt(k + 2) == ']')) {
          char ch = text.charAt(k + 1);
          int color = ch - 'A';
          if (color > this.paletteColors.length - 1) color = 0;
          g.setColor(this.paletteColors[color][0], this.paletteColors[color][1], this.paletteColors[color][2]);

          k += 2;
        }
        else {
          char ch = text.charAt(k);
          g.drawChar(ch, x + this.textScrollX, this.panelY + this.lineHeight * line + this.textPadTop + 2, Graphics.LEFT | Graphics.TOP);

          x += this.font.charWidth(ch);
        }
      }
    }
  }

  /**
   * Refills textLines from the current page, starting at charIndex, until the page ends or all
   * lineCount rows are full; charIndex keeps the stop point for the next call. Width starts at 8
   * for each row and is checked before a character is added, so a row can pass textWidth - 2 *
   * boxPad by one character. Colour tags are copied whole and cost no width, while "[P]" and "[Q]"
   * are consumed.
   */
  void wrapText()
  {
    if (this.textLines != null) {
      for (int i = 0; i < this.textLines.length; i++) {
        this.textLines[i] = null;
      }
      this.textLines = null;
    }

    this.textLines = new StringBuffer[this.lineCount];
    for (int i = 0; i < this.lineCount; i++) {
      this.textLines[i] = new StringBuffer();
    }
    int length = this.dialogLines[this.lineIndex].length();

    int line = 0;

    int width = 8;
    while (this.charIndex < length)
    {
      char c;
      if ((this.dialogLines[this.lineIndex].charAt(this.charIndex) == '[') && (this.dialogLines[this.lineIndex].charAt(this.charIndex + 2) == ']'))
      {
        // "[P]" and "[Q]" choose the panel position, other tags are kept for drawText
        if ((this.dialogLines[this.lineIndex].charAt(this.charIndex + 1) == 'P') || (this.dialogLines[this.lineIndex].charAt(this.charIndex + 1) == 'Q')) {
          if (this.dialogLines[this.lineIndex].charAt(this.charIndex + 1) == 'P') setTextSpeaker(0); else {
            setTextSpeaker(1);
          }
          this.charIndex += 3;

          continue;
        }
        c = this.dialogLines[this.lineIndex].charAt(this.charIndex);
        this.textLines[line].append(c);

        this.charIndex += 1;

        c = this.dialogLines[this.lineIndex].charAt(this.charIndex);
        this.textLines[line].append(c);

        this.charIndex += 1;

        c = this.dialogLines[this.lineIndex].charAt(this.charIndex);
        this.textLines[line].append(c);

        this.charIndex += 1;
        continue;
      }if (width <= this.textWidth - this.boxPad * 2) {
        c = this.dialogLines[this.lineIndex].charAt(this.charIndex);
        this.textLines[line].append(c);
        width += this.font.charWidth(c);

        this.charIndex += 1;
      } else {
        // A full row moves on to the next one without consuming the character, so that character
        // starts the new row.
        width = 8;
        if (++line >= this.lineCount)
          break;
      }
    }
  }

  /**
   * Only keys 5 and up page the dialog: first the rest of a long page, then the next page, then
   * closing. Closing frees the text, restores inputLocked unless it was already held before
   * showText, and runs the action for textMode.
   */
  void advanceText(int key)
  {
    if (key < 5) return;
    if (this.charIndex < this.lineLength) {
      wrapText();
    } else if (this.lineIndex < this.lineTotal - 1) {
      this.lineIndex += 1;

      this.lineLength = this.dialogLines[this.lineIndex].length();
      this.charIndex = 0;
      wrapText();
    } else {
      if (this.textLines != null) {
        for (int i = 0; i < this.textLines.length; i++) {
          this.textLines[i] = null;
        }
        this.textLines = null;
      }
      this.dialogLines = null;

      this.dialogDone = true;
      if (!this.keepInputLocked) {
        inputLocked = false;
      }
      this.keepInputLocked = false;
      switch (this.textMode) {
      case 9:
        // Mode 9 raises hero 0's limit for stat 3 by 25.
        GameScreen.heroes[0].addStatLimit(3, 25);

        break;
      case 23:
        // Mode 23 uses up an item 11 if one is held, or else clears hero 0's slot 2; it then
        // unlocks skills 1 and 3.
        if (GameScreen.itemCounts[11] > 0)
          GameScreen.itemCounts[11] -= 1; else {
          GameScreen.heroes[0].setEquipped(2, -1);
        }
        GameScreen.heroes[0].unlockSkill(1);
        GameScreen.heroes[0].unlockSkill(3);

        break;
      case 14:
      case 16:
      case 3:
      case 20:
        // These modes make the next update call toggleMenu.
        pendingUpdate = true;

        break;
      case 12:
        enterArea(4);

        break;
      case 4:
      case 17:
        // Modes 4 and 17 end the game; the next update returns true.
        gameOver = true;
        inputLocked = false;
        break;
      case 30:
        inputLocked = false;
        break;
      case 25:
        // Mode 25 keeps input locked and falls into the group with no action.
        inputLocked = true;
      case 5:
      case 6:
      case 7:
      case 8:
      case 10:
      case 11:
      case 13:
      case 15:
      case 18:
      case 19:
      case 21:
      case 22:
      case 24:
      case 26:
      case 27:
      case 28:
      case 29: }
    }
  }

  /**
   * Draws the text box at x shifted by textScrollX: bevelled outer lines, the fill, a double
   * frame, corner squares and inner shading, then the arrow from hud.arrowSprites[3] near the
   * bottom-right. The arrow uses panelX and panelHeight rather than the x and height arguments, so
   * it does not move with textScrollX.
   */
  void drawPanel(Graphics g, int x, int width, int height) {
    x += this.textScrollX;
    g.setColor(174, 128, 94);
    g.drawLine(x - 1, this.panelY - 1, x - 1 + width + 2, this.panelY - 1);
    g.setColor(151, 117, 82);
    g.drawLine(x - 1, this.panelY - 1, x - 1, this.panelY - 1 + height + 2);
    g.setColor(49, 24, 0);
    g.drawLine(x - 1, this.panelY - 1 + height + 2, x - 1 + width + 2, this.panelY - 1 + height + 2);
    g.setColor(65, 33, 8);
    g.drawLine(x - 1 + width + 2, this.panelY - 1, x - 1 + width + 2, this.panelY - 1 + height + 2);
    g.setColor(102, 51, 0);
    g.fillRect(x, this.panelY, width, height);
    g.setColor(138, 84, 31);
    g.drawRect(x, this.panelY, width, height);
    g.drawRect(x + 1, this.panelY + 1, width - 2, height - 2);
    g.setColor(150, 85, 19);
    g.fillRect(x, this.panelY, this.boxPad, this.boxPad);
    g.fillRect(x + width - this.boxPad, this.panelY, this.boxPad, this.boxPad);
    g.fillRect(x, this.panelY + height - this.boxPad, this.boxPad, this.boxPad);
    g.fillRect(x + width - this.boxPad, this.panelY + height - this.boxPad, this.boxPad, this.boxPad);
    g.setColor(83, 42, 1);
    g.fillRect(x + this.boxPad, this.panelY + this.boxPad / 2, width - 2 * this.boxPad, 2);
    g.fillRect(x + this.boxPad / 2, this.panelY + this.boxPad, 2, height - 2 * this.boxPad);
    g.fillRect(x + this.boxPad, this.panelY + this.boxPad, 2, 2);
    g.setColor(202, 242, 13);
    g.fillRect(x + 1, this.panelY + 1, 2, 2);
    g.fillRect(x + width - 3, this.panelY + 1, 2, 2);
    g.fillRect(x + 1, this.panelY + height - 3, 2, 2);
    g.fillRect(x + width - 3, this.panelY + height - 3, 2, 2);
    drawSprite(g, eventImage, this.panelX + this.boxPad + width - 12, this.panelY + this.panelHeight - 6, -1, this.hud.arrowSprites[3], false);
  }
}
