/*
 * Runs an isometric game screen for a MIDP device. It builds a 64 × 64 packed-int tile map and a
 * unit list from level resources. Inside update, it steps input, unit logic and camera in fixed 75
 * ms slices. In render, it draws the map through a wrapping off-screen buffer and then a
 * back-to-front unit pass. One gameState integer drives both update and render through loading,
 * intro text, play, result text and menu states, and the level lists return choices through
 * commandAction. Level progress and a mid-level snapshot of map changes and units are kept in two
 * RecordStores; release writes the snapshot and loadGame consumes it.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

/**
 * Holds all game, map, text-layout and menu state as fields shared by update, render and the key
 * and command callbacks. update and commandAction are synchronized on this object; render and the
 * key handlers are not, so they read fields that update may be changing.
 */
public class GameScreen extends CounterScreen {
   /**
    * Play area size: the full screen width, and the screen height minus the 22-pixel HUD strip
    * drawn above it.
    */
   public int viewWidth;
   public int viewHeight;
   /**
    * Top-left corner of the view in projected map pixels; update eases it toward targetCameraX/Y
    * on every 75 ms step.
    */
   public int cameraX;
   public int cameraY;
   /**
    * Read every frame by update and render, so it must be set before play starts; loadGame sets it
    * to the restored unit whose stats[5] is 6.
    */
   public Creature player;
   /**
    * Width and height of the wrapping back buffer, set once in the constructor as multiples of 8.
    */
   public int tileStepX;
   public int tileStepY;
   public Image bufferImage;
   /**
    * Indexed by tile field value minus 1, with 32 slots; loadImages and loadImage fill it and
    * clearLevel empties it.
    */
   public Image[] tileImages;
   /**
    * Non-null only while loadLevel runs; loadImage needs it to find a path.
    */
   public String[] tileImagePaths;
   public boolean showEnemies;
   public boolean showTargets;
   /**
    * While currentTime is before this time, update drops all key input.
    */
   public long nextTickTime;
   public long currentTime;
   public boolean ready;
   /**
    * Number of live units at the front of units; the array itself holds 70 entries.
    */
   public int unitCount;
   public Creature[] units;
   public int spawnCount;
   public int frameCount;
   /**
    * Frames since construction or resume, counted up to 25; while it is below 12 the HUD strip is
    * repainted on every frame.
    */
   public int idleFrames;
   /**
    * Tile position the back buffer currently shows; drawMap moves it toward the camera's tile one
    * tile at a time.
    */
   public int viewTileX;
   public int viewTileY;
   public int[][] directionOffsets;
   private List levelList;
   public static Command okCommand;
   private int viewportWidth;
   private int viewportHeight;
   private Font font;
   private int lineCount;
   private String[] wrappedLines;
   private int scrollOffset;
   private int visibleLines;
   public long lastFrameTime;
   /**
    * Tile positions packed as row << 8 | column, two per int with the low half first; wallCount
    * and objectCount give how many are in use.
    */
   public int[] wallFlags;
   public int[] objectFlags;
   public int wallCount;
   public int objectCount;
   /**
    * Room id that drawUnits treats as current: its wall tops are not drawn and its units are drawn
    * directly.
    */
   public int currentRoom;
   public int scrollSpeed;
   /**
    * Indexed by player.stats[1]. The low byte is copied to stats[2] when the player enters mode 3,
    * and bits 24–31 pick the HUD sprite.
    */
   public int[] weapons;
   /**
    * Bit mask of keys held now; newKeys also keeps presses that update has not yet consumed.
    */
   public int pressedKeys;
   /**
    * Drives both update and render: 1 play, 2 play with text, 5 level select, 6 main menu, 7 intro
    * text, 8 game over, 9 loading, 10 result text, 11 and 12 end of level, 13 new session, 15
    * final text, 16 restore save, 111 load level.
    */
   public int gameState;
   /**
    * Read and write cursor into saveBuffer, used by writeInt, readInt and the single-byte reads
    * and writes.
    */
   public int bufferPos;
   public byte[] saveBuffer;
   public long saveTime;
   public Image spriteSheet;
   public int tilesDrawn;
   public int reservedUnitCount;
   /**
    * Map as [row][column], 64 × 64. Its fields are described in drawUnits; paintRoom also sets bit
    * 30 on wall edges and bit 31 on room floors and openings.
    */
   public int[][] tileMap;
   /**
    * Level actions as packed longs; player.stats[4] picks the one drawOffscreenMarker points at.
    */
   public long[] actions;
   public int actionCount;
   public int targetCameraX;
   public int targetCameraY;
   /**
    * Linear congruential state: each step computes seed × −1644122275 − 1644122275 in wrapping int
    * arithmetic.
    */
   public int randomSeed;
   public boolean redraw;
   public boolean inBuffer;
   /**
    * Fill of the loading bar, from 0 to 256.
    */
   public int progress;
   /**
    * Frames since play (re)started. At 0 it makes drawMap repaint the whole buffer; through 5 it
    * makes render show the loading screen.
    */
   public int frameTick;
   /**
    * Bit 0 turns on the off-screen target marker; the whole value is saved and restored.
    */
   public int missionFlags;
   /**
    * For each screen column, the y where the last wall top's shading stops, or −65535 for none;
    * the values carry over between passes.
    */
   public int[] drawBuffer;
   /**
    * Squares for units drawn only as markers, one packed x, y and colour per entry; labelCount
    * entries are in use.
    */
   public long[] labelQueue;
   public int labelCount;
   public int messageIndex;
   public int resultMessage;
   public int civiliansToKill;
   public int gangstersToKill;
   public int bossesToKill;
   public int copsToKill;
   public int explosivesToDestroy;
   public int spareCount;
   public int gangsterPoints;
   public int civilianPoints;
   public int copPoints;
   public int explosivePoints;
   public int bossPoints;
   public int carPoints;
   public int respawnDelay;
   public int closeShotBonus;
   public int starTarget;
   public int parScore;
   public int parTurns;
   public byte playerWeapon;
   public int targetScore;
   public int countdown;
   public int score;
   /**
    * 1 to 7 for the campaign levels, or 8 for the score mode started from the main menu.
    */
   public int levelNumber;
   public int gangstersKilled;
   public int copsKilled;
   public int bossesKilled;
   public int explosivesDestroyed;
   /**
    * Time of the next 75 ms logic step; 0 until play starts.
    */
   public long animTime;
   public Graphics bufferGraphics;
   public int screenHeight;
   public int screenWidth;
   public int lineHeight;
   public String[] levelIconPaths;
   /**
    * One byte per campaign level: 0 locked, 1 unlocked, 2 completed, 3 completed with score at or
    * above starTarget.
    */
   public byte[] levelStars;
   public int lampCount;
   /**
    * Four shorts per sprite (sourceX, sourceY, width, height); sprite n starts at 4 × (n − 1).
    */
   public short[] spriteData;
   public int starCount;
   public int imageHeight;
   public int imageWidth;
   public int endType;
   public int newKeys;
   public int animStep;
   /**
    * State value that loads levelNumber; it is also used as a case label in update.
    */
   public final int stateLoadLevel = 111;
   public int fps;
   public int savedCameraX;
   public int savedCameraY;
   private MidletHost owner;
   private boolean gameOver = false;
   private int savedScore;
   /**
    * Reported through isCanContinue; set during play and whenever a saved game exists.
    */
   private boolean canContinue;
   public boolean hasSave = false;

   /**
    * Sets defaults, reads level progress through loadLevels, and sizes the wrapping buffer and the
    * text line height from the screen. getWidth and getHeight are read only here, so the view size
    * is fixed at construction.
    */
   public GameScreen() {
      this.showEnemies = true;
      this.showTargets = false;
      this.ready = true;
      this.unitCount = this.spawnCount = this.frameCount = this.idleFrames = 0;
      // Only an initial value; loadLevel and drawMap on frameTick 0 overwrite it.
      this.viewTileX = this.viewTileY = 50;
      // Screen step for each of the eight facings in a unit's stats[7]. drawUnits indexes it with
      // (stats[7] − 1) & 7, so facing 1 uses entry 0 and facing 0 uses entry 7.
      this.directionOffsets = new int[][]{
         {3, 0},
         {2, 2},
         {0, 3},
         {-3, 3},
         {-3, 0},
         {-2, -2},
         {0, -3},
         {3, -3}};
      this.lineCount = 0;
      this.scrollOffset = 0;
      // Stays 2 until setViewport computes how many lines fit.
      this.visibleLines = 2;
      this.lastFrameTime = 1L;
      this.wallCount = this.objectCount = 0;
      this.scrollSpeed = 8;
      // Entries are read as packed bytes, never as whole numbers.
      this.weapons = new int[]{1746667532, 1768164362, 1780220466, 1746864144};
      this.gameState = 0;
      this.bufferPos = 0;
      this.saveTime = 0L;
      this.tilesDrawn = 0;
      this.reservedUnitCount = 0;
      this.actionCount = 0;
      this.targetCameraX = this.targetCameraY = 0;
      this.randomSeed = 1;
      this.redraw = this.inBuffer = true;
      this.missionFlags = 1;
      // Slot indexes run up to 2 × (width/28 + 2) + 1, which stays below 50 while the view is
      // narrower than 644 pixels.
      this.drawBuffer = new int[50];
      // Holds one entry per unit at most. drawUnits marks each unit once per pass, and units holds
      // 70 entries.
      this.labelQueue = new long[70];
      this.labelCount = 0;
      // Indexed by a levelStars value from 0 to 3.
      this.levelIconPaths = new String[]{"/lock.png", "/question.png", "/1star.png", "/2star.png"};
      this.savedScore = 0;
      this.hasSave = false;
      this.screenHeight = this.getHeight();
      this.screenWidth = this.getWidth();
      this.viewWidth = this.screenWidth;
      this.viewHeight = this.screenHeight - 22;
      // levelStars must exist before showLevelSelect or render reads it.
      this.loadLevels();
      this.tileImages = new Image[32];
      // The buffer is the view plus 112 pixels horizontally and 56 vertically, rounded up to a
      // multiple of 8. For a 132 × 176 screen, width 132 gives 244 → 248 and height 154 gives 210
      // → 216.
      this.tileStepX = this.viewWidth + 56;
      this.tileStepY = this.viewHeight + 28;
      this.tileStepX += 14;
      this.tileStepY += 7;
      this.tileStepX += 42;
      this.tileStepY += 21;
      this.tileStepX = this.tileStepX + 7 & -8;
      this.tileStepY = this.tileStepY + 7 & -8;
      this.font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      // Line height is capped at a twelfth of the screen and made even by & 254. On a 176-pixel
      // screen, any font taller than 14 gives 14.
      if (this.font.getHeight() > this.screenHeight / 12) {
         this.lineHeight = this.screenHeight / 12 & 254;
      } else {
         this.lineHeight = this.font.getHeight() - 1 & 254;
      }
   }

   /**
    * Appends value little-endian at bufferPos and advances it by 4, so 0x01020304 is stored as 04
    * 03 02 01. saveBuffer must have room for four more bytes.
    */
   public void writeInt(int value) {
      this.saveBuffer[this.bufferPos] = (byte)(value & 255);
      this.saveBuffer[this.bufferPos + 1] = (byte)(value >>> 8 & 255);
      this.saveBuffer[this.bufferPos + 2] = (byte)(value >>> 16 & 255);
      this.saveBuffer[this.bufferPos + 3] = (byte)(value >>> 24 & 255);
      this.bufferPos += 4;
   }

   /**
    * Reverses writeInt. It advances bufferPos first, then rebuilds the value from the four bytes
    * just passed, masking each with 255 so sign extension does not spill into higher bits.
    */
   public int readInt() {
      this.bufferPos += 4;
      return (this.saveBuffer[this.bufferPos - 1] & 255) << 24
         | (this.saveBuffer[this.bufferPos - 2] & 255) << 16
         | (this.saveBuffer[this.bufferPos - 3] & 255) << 8
         | this.saveBuffer[this.bufferPos - 4] & 255;
   }

   /**
    * Stores the first 7 bytes of levelStars, one per campaign level, in LevelsInfo. The first time
    * it adds a record; later it overwrites the record at getNextRecordID() − 1, the last ID handed
    * out. Any exception is caught and ignored.
    */
   public void saveLevels() {
      try {
         RecordStore store = RecordStore.openRecordStore("LevelsInfo", true);
         if (store.getNumRecords() == 0) {
            store.addRecord(this.levelStars, 0, 7);
         } else {
            store.setRecord(store.getNextRecordID() - 1, this.levelStars, 0, 7);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }
   }

   /**
    * Reads the newest LevelsInfo record into levelStars. If the store is empty, getRecord on ID 0
    * throws; on that or any other failure it falls back to 8 zero bytes with level 1 unlocked. The
    * finally block closes the store even when the read fails.
    */
   public void loadLevels() {
      try {
         RecordStore store = RecordStore.openRecordStore("LevelsInfo", true);
         try {
            this.levelStars = store.getRecord(store.getNextRecordID() - 1);
         } finally {
            store.closeRecordStore();
         }
      } catch (Exception e) {
         this.levelStars = new byte[8];
         this.levelStars[0] = 1;
      }
   }

   /**
    * Restores a snapshot written by saveGame. It reads and deletes the newest SaveData record,
    * rebuilds the level from its resource with loadLevel, then replays the saved counters, score,
    * changed tiles and full unit list over it. It returns false, without touching the level, when
    * no record can be read. The record is deleted before parsing, so each snapshot is used once.
    */
   public boolean loadGame() {
      // State 9 makes render show the loading screen during the blocking repaint that follows.
      this.gameState = 9;
      this.repaintNow();
      this.bufferPos = 0;

      try {
         RecordStore store = RecordStore.openRecordStore("SaveData", true);
         this.saveBuffer = store.getRecord(store.getNextRecordID() - 1);
         if (this.saveBuffer == null) {
            store.closeRecordStore();
            return false;
         }

         store.deleteRecord(store.getNextRecordID() - 1);
         store.closeRecordStore();
      } catch (Exception e) {
         this.saveBuffer = null;
         return false;
      }

      this.gangstersKilled = 0;
      this.copsKilled = 0;
      this.bossesKilled = 0;
      this.explosivesDestroyed = 0;
      // Bytes must be read in exactly the order saveGame writes them.
      byte savedState = this.saveBuffer[this.bufferPos++];
      this.levelNumber = this.saveBuffer[this.bufferPos++];
      this.gameState = 9;
      // loadLevel allocates tileMap, wallFlags, objectFlags and units, so it must run before
      // anything below writes into them.
      this.loadLevel();
      this.gangstersKilled = this.saveBuffer[this.bufferPos++];
      this.copsKilled = this.saveBuffer[this.bufferPos++];
      this.bossesKilled = this.saveBuffer[this.bufferPos++];
      this.explosivesDestroyed = this.saveBuffer[this.bufferPos++];
      this.score = this.readInt();
      this.missionFlags = this.readInt();
      this.wallCount = this.readInt();

      int i;
      // (count >> 1) + 1 ints are stored because each int holds two positions: 3 walls need 2
      // ints, and 4 walls need 3 with the last one half used.
      for(i = 0; i < (this.wallCount >> 1) + 1; ++i) {
         this.wallFlags[i] = this.readInt();
      }

      // each entry packs two tile positions as (row << 8 | column) in 16 bits
      for(i = 0; i < this.wallCount; ++i) {
         // For i = 3 this reads wallFlags[1] >>> 16; if that half holds 0x0A05, the tile is row
         // 10, column 5.
         int packed = this.wallFlags[i >> 1] >>> (i & 1) * 16;
         int row = packed >> 8 & 255;
         int column = packed & 255;
         // The tile loses its ground and object bits (0–10), gains bit 31 if it had bit 30, and
         // gets ground 31, which draws tileImages[30] from /ground_road_burnt.png.
         int oldTile = this.tileMap[row][column];
         this.tileMap[row][column] &= -2048;
         if ((oldTile & 1073741824) != 0) {
            this.tileMap[row][column] |= Integer.MIN_VALUE;
         }

         this.tileMap[row][column] |= 31;
      }

      this.objectCount = this.readInt();

      for(i = 0; i < (this.objectCount >> 1) + 1; ++i) {
         this.objectFlags[i] = this.readInt();
      }

      for(i = 0; i < this.objectCount; ++i) {
         int packed = this.objectFlags[i >> 1] >>> (i & 1) * 16;
         // Listed object tiles lose only their object field (bits 6–10).
         this.tileMap[packed >> 8 & 255][packed & 255] &= ~0x7c0;
      }

      // One byte is enough because addUnit keeps unitCount at or below 70.
      this.unitCount = this.saveBuffer[this.bufferPos++];

      for(i = 0; i < this.unitCount; ++i) {
         // Each unit is built with zero arguments and then overwritten field by field. stats[0],
         // which holds the unit's own slot in units, is restored as well.
         this.units[i] = new Creature(this, 0, 0, 0, 0, 0, 0, 0);
         Creature unit = this.units[i];
         unit.stats[0] = this.saveBuffer[this.bufferPos++];
         unit.stats[3] = this.saveBuffer[this.bufferPos++];
         unit.stats[1] = this.saveBuffer[this.bufferPos++];
         unit.stats[2] = this.saveBuffer[this.bufferPos++];
         unit.stats[7] = this.saveBuffer[this.bufferPos++];
         unit.stats[6] = this.saveBuffer[this.bufferPos++];
         unit.stats[4] = this.saveBuffer[this.bufferPos++];
         unit.stats[8] = this.saveBuffer[this.bufferPos++];
         unit.frame = this.saveBuffer[this.bufferPos++];
         unit.frame |= this.saveBuffer[this.bufferPos++] << 8;
         unit.stats[5] = this.saveBuffer[this.bufferPos++];
         // The unit whose stats[5] is 6 becomes the player; if none has it, player keeps its
         // previous value.
         if (unit.stats[5] == 6) {
            this.player = unit;
         }

         // health shares an int with timer (health in the high half), and x shares one with y (x
         // in the high half). Each half is 16 bits, so timer, x and y must be 0–65535 to survive
         // the round trip.
         unit.timer = this.readInt();
         unit.health = (short)(unit.timer >>> 16);
         unit.timer &= 65535;
         unit.y = this.readInt();
         unit.x = unit.y >>> 16;
         unit.y &= 65535;
         unit.flags = this.readInt();
      }

      this.saveBuffer = null;
      this.animTime = 0L;
      this.gameState = savedState;
      this.gameState = 1;
      // frameTick 0 makes render show the loading screen again and makes drawMap repaint the whole
      // buffer.
      this.frameTick = 0;
      return true;
   }

   /**
    * Writes a snapshot into one SaveData record: header bytes, score, mission flags, the two
    * tile-position lists, then each unit's stats, frame, health, timer, position and flags.
    * clearLevel(true) first drops only the sprite sheet and tree image, keeping the map and units
    * this method reads. At most 6 + 12 + 400 + 4 + 80 + 1 + 70 × 23 = 2113 bytes are written,
    * inside the 3500 allocated.
    */
   public void saveGame() {
      this.clearLevel(true);
      this.saveBuffer = new byte[3500];
      this.bufferPos = 0;
      this.saveBuffer[this.bufferPos++] = (byte)this.gameState;
      this.saveBuffer[this.bufferPos++] = (byte)this.levelNumber;
      this.saveBuffer[this.bufferPos++] = (byte)this.gangstersKilled;
      this.saveBuffer[this.bufferPos++] = (byte)this.copsKilled;
      this.saveBuffer[this.bufferPos++] = (byte)this.bossesKilled;
      this.saveBuffer[this.bufferPos++] = (byte)this.explosivesDestroyed;
      this.writeInt(this.score);
      this.writeInt(this.missionFlags);
      this.writeInt(this.wallCount);

      int i;
      for(i = 0; i < (this.wallCount >> 1) + 1; ++i) {
         this.writeInt(this.wallFlags[i]);
      }

      this.writeInt(this.objectCount);

      for(i = 0; i < (this.objectCount >> 1) + 1; ++i) {
         this.writeInt(this.objectFlags[i]);
      }

      this.saveBuffer[this.bufferPos++] = (byte)this.unitCount;

      for(i = 0; i < this.unitCount; ++i) {
         Creature unit = this.units[i];
         this.saveBuffer[this.bufferPos++] = unit.stats[0];
         this.saveBuffer[this.bufferPos++] = unit.stats[3];
         this.saveBuffer[this.bufferPos++] = unit.stats[1];
         this.saveBuffer[this.bufferPos++] = unit.stats[2];
         this.saveBuffer[this.bufferPos++] = unit.stats[7];
         this.saveBuffer[this.bufferPos++] = unit.stats[6];
         this.saveBuffer[this.bufferPos++] = unit.stats[4];
         this.saveBuffer[this.bufferPos++] = unit.stats[8];
         // frame is split low byte first; loadGame ORs the second byte back in, shifted left by 8.
         this.saveBuffer[this.bufferPos++] = (byte)unit.frame;
         this.saveBuffer[this.bufferPos++] = (byte)(unit.frame >> 8);
         this.saveBuffer[this.bufferPos++] = unit.stats[5];
         // The packing mirrors loadGame: health in the high 16 bits with timer below, and x in the
         // high 16 bits with y below.
         this.writeInt(unit.health << 16 | unit.timer);
         this.writeInt(unit.x << 16 | unit.y);
         this.writeInt(unit.flags);
      }

      try {
         RecordStore store = RecordStore.openRecordStore("SaveData", true);
         // Same add-then-overwrite pattern as saveLevels, so SaveData holds a single record.
         if (store.getNumRecords() == 0) {
            store.addRecord(this.saveBuffer, 0, this.bufferPos);
         } else {
            store.setRecord(store.getNextRecordID() - 1, this.saveBuffer, 0, this.bufferPos);
         }

         store.closeRecordStore();
      } catch (Exception e) {
      }

      this.saveBuffer = null;
   }

   /**
    * Removes a unit by moving the last live unit into its slot. The moved unit takes the removed
    * unit's index in stats[0], and the unit-link bits 11–17 are cleared on both units' tiles. The
    * tile is found as row + 1, column − 1 from their positions, which undoes the x + 1, y − 1
    * offset addUnit passes to Creature.
    */
   public void removeUnit(Creature unit) {
      --this.unitCount;
      this.units[this.unitCount].stats[0] = unit.stats[0];
      this.units[unit.stats[0]] = this.units[this.unitCount];
      this.tileMap[(unit.y >> 8) + 1][(unit.x >> 8) - 1] &= ~0x3f800;
      Creature moved = this.units[this.unitCount];
      this.tileMap[(moved.y >> 8) + 1][(moved.x >> 8) - 1] &= ~0x3f800;
   }

   /**
    * Draws a pulsing arrowhead on the view edge that points toward the player's current action
    * target, when the target is more than half a view away on either screen axis. The target is
    * actions[player.stats[4]]: bits 0–7 and 8–15 hold a column and row, bits 32–39 a unit index
    * and bits 48–55 a kind. For kinds 10, 6 and 18 the unit's live tile is used instead.
    */
   public void drawOffscreenMarker(Graphics g) {
      Creature player = this.player;
      long target = this.actions[player.stats[4]];
      int targetX = (int)target & 255;
      int targetY = (int)(target >> 8) & 255;
      int targetKind = (int)(target >> 48) & 255;
      if (targetKind == 10 || targetKind == 6 || targetKind == 18) {
         int targetUnit = (int)(target >> 32) & 255;
         targetX = this.units[targetUnit].x >>> 8;
         targetY = this.units[targetUnit].y >>> 8;
      }

      // Projects a tile isometrically as x = (column + row) × 14, y = (column − row) × 7, then
      // shifts by the camera.
      int targetScreenX = -this.cameraX + (targetX + targetY) * 14;
      int targetScreenY = -this.cameraY + (targetX - targetY) * 7;
      int playerX = player.x >> 8;
      int playerY = player.y >> 8;
      int playerScreenX = -this.cameraX + (playerX + playerY) * 14;
      int playerScreenY = -this.cameraY + (playerX - playerY) * 7;
      int dx = targetScreenX - playerScreenX;
      int dy = targetScreenY - playerScreenY;
      int halfWidth = this.viewWidth / 2;
      int halfHeight = this.viewHeight / 2;
      // No marker while the target lies inside the centred half-view box on both axes.
      if ((dx >= 0 && dx < halfWidth || dx < 0 && -dx < halfWidth) && (dy >= 0 && dy < halfHeight || dy < 0 && -dy < halfHeight)) {
         return;
      }

      g.setClip(0, 22, this.viewWidth, this.viewHeight);
      // animTime / 50 counts 0–31 and is folded into a 0→15→0 triangle. 4112 × pulse raises the
      // green and blue bytes together; pulse 15 gives 0x00F0F0.
      int pulse = (int)this.animTime / 50 & 31;
      if (pulse > 15) {
         pulse = 31 - pulse;
      }

      int color = 4112 * pulse;

      // Each arrow is drawn twice, one pixel apart vertically, below the HUD strip.
      for(int offset = 0; offset < 2; ++offset) {
         g.translate(0, 22 + offset);
         // The two tests compare dy with ±(viewHeight/viewWidth) × dx, the view's diagonals, to
         // choose the top, right, bottom or left edge, and the marker sits where the ray from the
         // centre crosses that edge. For a 132 × 154 view with dx 50 and dy −200, the top edge is
         // chosen and markerX = −154 × 50 / −400 + 66 = 85.
         if (this.viewHeight * dx / this.viewWidth - dy > 0) {
            if (-this.viewHeight * dx / this.viewWidth - dy > 0) {
               int markerX = -this.viewHeight * dx / (dy << 1) + this.viewWidth / 2;
               g.setColor(color);
               g.drawLine(markerX, 0, markerX - 4, 6);
               g.drawLine(markerX, 0, markerX + 4, 6);
               g.drawLine(markerX - 4, 6, markerX + 4, 6);
            } else {
               int markerY = this.viewWidth * dy / (dx << 1) + this.viewHeight / 2;
               g.setColor(color);
               g.drawLine(this.viewWidth, markerY, this.viewWidth - 6, markerY - 5);
               g.drawLine(this.viewWidth, markerY, this.viewWidth - 6, markerY + 5);
               g.drawLine(this.viewWidth - 6, markerY - 5, this.viewWidth - 6, markerY + 5);
            }
         } else if (-this.viewHeight * dx / this.viewWidth - dy < 0) {
            int markerX = this.viewHeight * dx / (dy << 1) + this.viewWidth / 2;
            g.setColor(color);
            g.drawLine(markerX, this.viewHeight, markerX - 5, this.viewHeight - 6);
            g.drawLine(markerX, this.viewHeight, markerX + 5, this.viewHeight - 6);
            g.drawLine(markerX - 5, this.viewHeight - 6, markerX + 5, this.viewHeight - 6);
         } else {
            int markerY = -this.viewWidth * dy / (dx << 1) + this.viewHeight / 2;
            g.setColor(color);
            g.drawLine(0, markerY, 6, markerY - 5);
            g.drawLine(0, markerY, 6, markerY + 5);
            g.drawLine(6, markerY - 5, 6, markerY + 5);
         }

         g.translate(0, -(22 + offset));
      }
   }

   /**
    * Draws one map tile into the wrapping buffer, but only when it lies within half a view of the
    * player on both screen axes. The buffer position is the projected position modulo
    * tileStepX/tileStepY, moved up by one step when Java's % returns a negative remainder. A tile
    * anchored at its bottom-left can spill off the right edge (last 28 px) or the top (first 14
    * px). Such tiles are also drawn on the opposite side, and a corner tile a fourth time, so the
    * buffer wraps without seams.
    */
   public void drawTile(int column, int row, Graphics g) {
      int tileX = (column + row) * 14;
      int tileY = (column - row) * 7;
      int playerColumn = this.player.x >> 8;
      int playerRow = this.player.y >> 8;
      int playerX = (playerColumn + playerRow) * 14;
      int playerY = (playerColumn - playerRow) * 7;
      int dx = playerX - tileX;
      int bufferX = tileX % this.tileStepX;
      int dy = playerY - tileY;
      int bufferY = tileY % this.tileStepY;
      if (dx * dx < this.viewWidth * this.viewWidth >> 2 && dy * dy < this.viewHeight * this.viewHeight >> 2) {
         int image = (this.tileMap[row][column] & 63) - 1;
         if (bufferX < 0) {
            bufferX += this.tileStepX;
         }

         if (bufferY < 0) {
            bufferY += this.tileStepY;
         }

         g.drawImage(this.tileImages[image], bufferX, bufferY, Graphics.BOTTOM | Graphics.LEFT);
         boolean wrappedY = false;
         boolean wrappedX = false;
         if (bufferX >= this.tileStepX - 28) {
            g.drawImage(this.tileImages[image], bufferX - this.tileStepX, bufferY, Graphics.BOTTOM | Graphics.LEFT);
            ++this.tilesDrawn;
            wrappedX = true;
         }

         if (bufferY < 14) {
            g.drawImage(this.tileImages[image], bufferX, bufferY + this.tileStepY, Graphics.BOTTOM | Graphics.LEFT);
            ++this.tilesDrawn;
            wrappedY = true;
         }

         if (wrappedX && wrappedY) {
            g.drawImage(this.tileImages[image], bufferX - this.tileStepX, bufferY + this.tileStepY, Graphics.BOTTOM | Graphics.LEFT);
         }
      }
   }

   /**
    * Keeps the wrapping buffer in step with the camera. It moves viewTileX/Y one tile at a time
    * toward the tile under the view's reference corner, and after each move redraws only the two
    * strips of tiles that the move exposes. Tiles outside the 64 × 64 map are drawn with image 6,
    * loaded from /ground_road.png.
    */
   public void drawMap(Graphics g) {
      // Inverts the projection: with X = viewWidth + cameraX and Y = cameraY, column + row = X/14
      // and column − row = Y/7, so column is their average. X 232 and Y 0 give column 8, row 8.
      int targetColumn = (this.viewWidth + this.cameraX) / 14 + this.cameraY / 7 >> 1;
      int targetRow = (this.viewWidth + this.cameraX) / 14 - targetColumn;
      // On the first frame the start is pushed back by viewHeight/7 − 5 rows, so the loop repaints
      // the whole buffer strip by strip; with viewHeight 154 that takes 17 moves.
      if (this.frameTick == 0) {
         this.viewTileY = targetRow - this.viewHeight / 7 + 5;
         this.viewTileX = targetColumn;
      }

      int rowSpan = this.viewHeight / 14 + 3;
      int columnSpan = this.viewWidth / 28 + 2;

      // scroll the wrapping buffer one tile step at a time, redrawing the exposed edges
      while (this.viewTileX != targetColumn || this.viewTileY != targetRow) {
         int edgeSide;
         int edgeTop;
         // Vertical moves are made before horizontal ones. edgeTop picks the end of the first
         // strip and edgeSide the end of the second.
         if (this.viewTileY > targetRow) {
            --this.viewTileY;
            edgeSide = 1;
            edgeTop = 1;
         } else if (this.viewTileY < targetRow) {
            ++this.viewTileY;
            edgeSide = -1;
            edgeTop = -1;
         } else if (this.viewTileX > targetColumn) {
            --this.viewTileX;
            edgeSide = 1;
            edgeTop = -1;
         } else {
            ++this.viewTileX;
            edgeSide = -1;
            edgeTop = 1;
         }

         int viewColumn = this.viewTileX;
         int viewRow = this.viewTileY;
         int row;
         int column;
         if (edgeTop > 0) {
            row = viewRow - rowSpan;
            column = viewColumn + rowSpan;
         } else {
            row = viewRow;
            column = viewColumn;
         }

         // The first strip lowers row and column together, which keeps screen y fixed and moves 28
         // pixels left per tile.
         for(int step = columnSpan; step >= 0; --step) {
            int image;
            if (column >= 0 && column < 64 && row >= 0 && row < 64) {
               // Tile fields store image index + 1, so the low 6 bits minus one give the ground
               // image.
               image = this.tileMap[row][column] & 63;
               --image;
            } else {
               image = 6;
            }

            // The buffer position is the projected position modulo the buffer size, made
            // non-negative below because Java's % keeps the dividend's sign.
            int bufferX = (column + row) * 14 % this.tileStepX;
            int bufferY = (column - row) * 7 % this.tileStepY;
            if (bufferX < 0) {
               bufferX += this.tileStepX;
            }

            if (bufferY < 0) {
               bufferY += this.tileStepY;
            }

            g.drawImage(this.tileImages[image], bufferX, bufferY, Graphics.BOTTOM | Graphics.LEFT);
            ++this.tilesDrawn;
            boolean wrappedX = false;
            boolean wrappedY = false;
            // Seam copies work as in drawTile, so tiles crossing the wrap edge appear on both
            // sides.
            if (bufferX >= this.tileStepX - 28) {
               g.drawImage(this.tileImages[image], bufferX - this.tileStepX, bufferY, Graphics.BOTTOM | Graphics.LEFT);
               ++this.tilesDrawn;
               wrappedX = true;
            }

            if (bufferY < 14) {
               g.drawImage(this.tileImages[image], bufferX, bufferY + this.tileStepY, Graphics.BOTTOM | Graphics.LEFT);
               ++this.tilesDrawn;
               wrappedY = true;
            }

            if (wrappedX && wrappedY) {
               g.drawImage(this.tileImages[image], bufferX - this.tileStepX, bufferY + this.tileStepY, Graphics.BOTTOM | Graphics.LEFT);
            }

            --row;
            --column;
         }

         int nextColumn = viewColumn;
         int nextRow = viewRow;
         if (edgeSide > 0) {
            nextRow -= columnSpan;
            nextColumn -= columnSpan;
         }

         // The second strip lowers row and raises column, which keeps screen x fixed and moves 14
         // pixels down per tile.
         for(int step = 0; step <= rowSpan; ++step) {
            int tileRow = nextRow;
            int tileColumn = nextColumn;
            --nextRow;
            ++nextColumn;
            int image;
            if (tileColumn > 0 && tileColumn < 64 && tileRow > 0 && tileRow < 64) {
               image = this.tileMap[tileRow][tileColumn] & 63;
               --image;
            } else {
               image = 6;
            }

            int bufferX = (tileColumn + tileRow) * 14 % this.tileStepX;
            int bufferY = (tileColumn - tileRow) * 7 % this.tileStepY;
            if (bufferX < 0) {
               bufferX += this.tileStepX;
            }

            if (bufferY < 0) {
               bufferY += this.tileStepY;
            }

            g.drawImage(this.tileImages[image], bufferX, bufferY, Graphics.BOTTOM | Graphics.LEFT);
            ++this.tilesDrawn;
            boolean wrappedX = false;
            boolean wrappedY = false;
            if (bufferX >= this.tileStepX - 28) {
               g.drawImage(this.tileImages[image], bufferX - this.tileStepX, bufferY, Graphics.BOTTOM | Graphics.LEFT);
               ++this.tilesDrawn;
               wrappedX = true;
            }

            if (bufferY < 14) {
               g.drawImage(this.tileImages[image], bufferX, bufferY + this.tileStepY, Graphics.BOTTOM | Graphics.LEFT);
               ++this.tilesDrawn;
               wrappedY = true;
            }

            if (wrappedX && wrappedY) {
               g.drawImage(this.tileImages[image], bufferX - this.tileStepX, bufferY + this.tileStepY, Graphics.BOTTOM | Graphics.LEFT);
            }
         }
      }
   }

   /**
    * Draws sprite number sprite (1-based) from the sprite sheet with its bottom centre at (x, y).
    * It sets the clip to the sprite's screen rectangle trimmed to the view, then draws the whole
    * sheet offset by (sourceX, sourceY) so only that region shows. The clip is left set
    * afterwards, so callers reset it before other drawing.
    */
   public void drawSprite(int sprite, int x, int y, Graphics g) {
      --sprite;
      int base = sprite * 4;
      short sourceX = this.spriteData[base];
      short sourceY = this.spriteData[base + 1];
      short width = this.spriteData[base + 2];
      short height = this.spriteData[base + 3];
      int left = x - (width >> 1);
      int top = y - height;
      int clipX = left;
      int clipY = top;
      int clipWidth = width;
      int clipHeight = height;
      // Sprites wholly outside the view draw nothing; otherwise the clip is trimmed on each side
      // that sticks out.
      if (clipX < this.viewWidth && clipY < this.viewHeight && clipX + clipWidth >= 0 && clipY + clipHeight >= 0) {
         if (clipX < 0) {
            clipWidth += clipX;
            clipX = 0;
         } else if (clipX + clipWidth >= this.viewWidth) {
            clipWidth -= clipX + clipWidth - this.viewWidth;
         }

         if (clipY < 0) {
            clipHeight += clipY;
            clipY = 0;
         } else if (clipY + clipHeight >= this.viewHeight) {
            clipHeight -= clipY + clipHeight - this.viewHeight;
         }

         g.setClip(clipX, clipY, clipWidth, clipHeight);
         g.drawImage(this.spriteSheet, left - sourceX, top - sourceY, Graphics.TOP | Graphics.LEFT);
         ++this.tilesDrawn;
      }
   }

   /**
    * Draws units, floor objects, wall tops and wall shading over the blitted map, back to front,
    * so nearer items cover farther ones. It walks lineTotal lines of tiles starting just right of
    * the view's top-right corner; each line is 7 pixels lower than the one before, and each step
    * along a line moves 28 pixels left. Some units in other rooms are only queued as coloured
    * squares, which are painted at the end above everything.
    */
   public void drawUnits(int originX, int originY, int width, int height, Graphics g) {
      int column = (originX + width + this.cameraX) / 14 + (originY + this.cameraY) / 7 >> 1;
      int row = (originX + width + this.cameraX) / 14 - column;
      // Eleven extra lines below the view reach tiles whose walls and sprites are drawn higher
      // than the tile itself.
      int lineTotal = height / 7 + 11;
      int stepTotal = width / 28 + 2;
      ++row;
      ++column;
      this.labelCount = 0;

      // Clearing the per-pass mark (flag 0x40000) lets each unit be drawn at most once per pass.
      for(int i = 0; i < this.unitCount; ++i) {
         if (this.units[i] != null) {
            this.units[i].flags &= ~0x40000;
         }
      }

      // tile bits: 0-5 ground, 6-10 object, 11-17 first unit + 1, 18-23 wall, 24-28 room
      for(int line = 0; line < lineTotal; ++line) {
         int tileRow = row;
         int tileColumn = column;
         // Odd lines step one row back and even lines one column forward. Both move 7 pixels down,
         // alternately 14 pixels left or right.
         if ((line & 1) == 1) {
            --row;
         } else {
            ++column;
         }

         for(int step = stepTotal; step >= 0; --step) {
            --tileRow;
            if (--tileColumn >= 0 && tileColumn < 64 && tileRow >= 0 && tileRow < 64) {
               int tile = this.tileMap[tileRow][tileColumn];
               int slot = (step << 1) + (line & 1);
               // A tile with only ground bits has nothing to draw and ends the column's shade run.
               if (tile >> 6 == 0) {
                  this.drawBuffer[slot] = -65535;
               } else {
                  int floorObject = tile >> 6 & 31;
                  int unitLink = tile >> 11 & 127;
                  int wall = tile >> 18 & 63;
                  int room = tile >> 24 & 31;
                  int screenX = -this.cameraX + (tileColumn + tileRow) * 14;
                  int screenY = -this.cameraY + (tileColumn - tileRow) * 7;
                  int shadeTop = this.drawBuffer[slot];
                  // Units are skipped on tiles more than 34 pixels below the view.
                  if (screenY < this.viewHeight + 24 + 10) {
                     // The tile's unit field holds the first unit's index + 1, and each unit's
                     // flags bits 24–31 hold the next unit's index + 1, forming a chain that ends
                     // at 0.
                     while(unitLink > 0) {
                        --unitLink;
                        Creature unit = this.units[unitLink];
                        if ((unit.flags & 0x40000) == 0) {
                           unit.flags |= 0x40000;
                           int unitX = unit.x;
                           int unitY = unit.y;
                           // Unit positions are 8.8 fixed-point tiles, and each axis is projected
                           // separately to keep sub-tile motion. x = 5.5 tiles (1408) adds 1408 ×
                           // 14 >> 8 = 77 pixels.
                           int spriteX = -this.cameraX + (unitX * 14 >> 8) + (unitY * 14 >> 8) + 3;
                           int spriteY = -this.cameraY + (unitX * 7 >> 8) - (unitY * 7 >> 8) - 19;
                           // Flag 0x1000 bobs the sprite down by 0–3 pixels along a 16-tick
                           // triangle of timer.
                           if ((unit.flags & 0x1000) != 0) {
                              int bob = unit.timer & 15;
                              if (bob > 7) {
                                 bob = 15 - bob;
                              }

                              spriteY += bob >> 1;
                           }

                           // A unit becomes a queued square instead of a sprite when its room is
                           // not currentRoom, its tile lacks bit 31 or it has flag 0x20000, the
                           // room is not 0, showEnemies is on and stats[8] is not 1. Only unit
                           // types (stats[5]) 2, 3, 4, 7 and 9 get a square colour.
                           if (this.currentRoom != room && ((tile & 0x80000000) == 0 || (unit.flags & 0x20000) != 0) && room != 0 && this.showEnemies && unit.stats[8] != 1) {
                              int markerColor = 0;
                              switch(unit.stats[5]) {
                              case 2:
                                 markerColor = 65280;
                                 break;
                              case 3:
                                 markerColor = 16711680;
                                 break;
                              case 4:
                                 markerColor = 255;
                                 break;
                              case 7:
                                 markerColor = 16746496;
                                 break;
                              case 9:
                                 markerColor = 65280;
                                 break;
                              default:
                                 break;
                              }

                              if (markerColor != 0) {
                                 if ((unit.flags & 128) != 0) {
                                    markerColor |= 0x1000000;
                                 }

                                 // x and y take 10 bits each and the colour sits from bit 20;
                                 // colour bit 24 requests a health bar. Coordinates outside 0–1023
                                 // wrap because of the mask.
                                 this.labelQueue[this.labelCount++] = spriteX & 0x3ff | (long)(spriteY & 0x3ff) << 10 | (long)markerColor << 20;
                              }
                           } else if ((unit.flags & 0x20000) != 0 || this.currentRoom == room && (tile & 0x80000000) != 0 && this.showTargets || (tile & 0x80000000) == 0 && this.showEnemies || unit == this.player) {
                              if ((unit.flags & 512) != 0) {
                                 // Entries 2 and 6, the purely vertical facings, are doubled for
                                 // the flash offset and halved back below. The two shifts must
                                 // stay paired or the shared table drifts.
                                 this.directionOffsets[2][1] <<= 1;
                                 this.directionOffsets[6][1] <<= 1;
                                 int flashSprite;
                                 if (unit.stats[1] == 1) {
                                    flashSprite = 97;
                                 } else {
                                    flashSprite = 98;
                                 }

                                 // Flash sprites are placed along the facing: 16/4 of the x step
                                 // and 9/4 of the y step for the first, and 30/4 and 16/4 for the
                                 // second.
                                 this.drawSprite(flashSprite, spriteX + (this.directionOffsets[-1 + unit.stats[7] & 7][0] * 16 >> 2) + 2, spriteY - (this.directionOffsets[-1 + unit.stats[7] & 7][1] * 9 >> 2) - 7, g);
                                 if (unit.stats[1] != 0) {
                                    this.drawSprite(98, spriteX + (this.directionOffsets[-1 + unit.stats[7] & 7][0] * 30 >> 2) + 3, spriteY - (this.directionOffsets[-1 + unit.stats[7] & 7][1] * 16 >> 2) - 8, g);
                                 }

                                 // The flash flag lasts one frame; it is cleared once drawn.
                                 unit.flags &= ~0x200;
                                 this.directionOffsets[2][1] >>= 1;
                                 this.directionOffsets[6][1] >>= 1;
                              }

                              if ((unit.flags & 1024) != 0) {
                                 // Flag 1024 overlays sprite 99 or 100, switching every 2 timer
                                 // ticks.
                                 this.drawSprite(99 + (unit.timer >> 1 & 1), spriteX, spriteY - 5, g);
                              }

                              int frameBase = unit.frame >> 8;
                              // frame holds a base sprite number in its high byte and an offset in
                              // its low byte; the sprite drawn is their sum.
                              this.drawSprite((unit.frame & 255) + frameBase, spriteX, spriteY, g);
                              if ((unit.flags & 128) != 0) {
                                 this.drawHealthBar(spriteX, spriteY, g);
                              }

                              if (unit.stats[3] > 0) {
                                 int hitSprite;
                                 switch(unit.stats[5]) {
                                 case 2:
                                 case 3:
                                 case 4:
                                 case 6:
                                 case 7:
                                 case 9:
                                    hitSprite = 1;
                                    break;
                                 default:
                                    hitSprite = 110;
                                    break;
                                 }

                                 // The overlay switches every two counts of stats[3]: 1 picks base
                                 // + 1, 2 and 3 pick base, 4 and 5 pick base + 1.
                                 this.drawSprite(hitSprite + ((unit.stats[3] >> 1) + 1 & 1), spriteX, spriteY, g);
                              }

                              if ((unit.flags & 0x10000) != 0) {
                                 this.drawSprite(101, spriteX, spriteY - 24, g);
                              }

                              // drawSprite left a narrow clip, so it is widened before the chevron
                              // lines are drawn.
                              g.setClip(0, 0, this.viewWidth, this.viewHeight);
                              if ((unit.flags & 0xc000) != 0) {
                                 if ((unit.flags & 0x4000) != 0) {
                                    g.setColor(16711680);
                                 } else {
                                    g.setColor(65280);
                                 }

                                 g.drawLine(spriteX + 1, spriteY - 24 - 4, spriteX + 4, spriteY - 24 - 2);
                                 g.drawLine(spriteX + 7, spriteY - 24 - 4, spriteX + 4, spriteY - 24 - 2);
                                 g.drawLine(spriteX + 1, spriteY - 24 - 5, spriteX + 4, spriteY - 24 - 3);
                                 g.drawLine(spriteX + 7, spriteY - 24 - 5, spriteX + 4, spriteY - 24 - 3);
                              }
                           }

                           unitLink = unit.flags >> 24 & 255;
                        }
                     }
                  }

                  // Floor objects show on open ground (room 0), on tiles without bit 31 in other
                  // rooms, and on bit-31 tiles of the current room when showTargets is on. Object
                  // 12 (tileImages[11], /objects_lamppost.png) is shifted 11 pixels right and 7
                  // up.
                  if (floorObject > 0 && (room == 0 || this.currentRoom != room && (tile & 0x80000000) == 0 || this.currentRoom == room && (tile & 0x80000000) != 0 && this.showTargets)) {
                     if (floorObject - 1 == 11) {
                        g.drawImage(this.tileImages[floorObject - 1], screenX + 14 - 3, screenY - 7, Graphics.BOTTOM | Graphics.LEFT);
                     } else {
                        g.drawImage(this.tileImages[floorObject - 1], screenX, screenY, Graphics.BOTTOM | Graphics.LEFT);
                     }

                     ++this.tilesDrawn;
                  }

                  // Outside the current room, the wall top is drawn 24 pixels up. The gap between
                  // the previous top stored for this column and this tile is filled with the shade
                  // colour, and screenY − 55 is stored for the next line.
                  if (this.currentRoom != room) {
                     if (wall != 0) {
                        if (screenY > 20) {
                           g.drawImage(this.tileImages[wall - 1], screenX, screenY - 24, Graphics.BOTTOM | Graphics.LEFT);
                           ++this.tilesDrawn;
                        }

                        if (shadeTop != -65535) {
                           g.setColor(2500908);
                           g.fillRect(screenX + 2, shadeTop + 1, 14, screenY - 48 - 7 - shadeTop);
                        }

                        this.drawBuffer[slot] = screenY - 48 - 7;
                     }
                  } else {
                     this.drawBuffer[slot] = -65535;
                  }

                  // On the first two lines, bit-31 tiles start a shade run at screenY − 55.
                  if ((tile & 0x80000000) != 0 && line < 2) {
                     this.drawBuffer[slot] = screenY - 7 - 48;
                  }

                  // Open ground, or a tile with neither bit 30 nor bit 31, ends any run.
                  if (room == 0 || (tile & 0xc0000000) == 0) {
                     this.drawBuffer[slot] = -65535;
                  }

                  // On the last two lines, an open run outside the current room is extended to the
                  // view bottom, and the slot is reset to 0 for the next pass.
                  if (line >= lineTotal - 2) {
                     if (this.drawBuffer[slot] != -65535 && this.currentRoom != room) {
                        g.setColor(2500908);
                        g.fillRect(screenX + 2, this.drawBuffer[slot] + 1, 14, this.viewHeight - this.drawBuffer[slot]);
                     }

                     this.drawBuffer[slot] = 0;
                  }
               }
            }
         }
      }

      // Squares are painted after the whole map pass so they stay on top; colour bit 24 adds a
      // health bar around the square.
      for(int i = 0; i < this.labelCount; ++i) {
         int packed = (int)this.labelQueue[i];
         int labelY = packed >> 10 & 1023;
         int labelX = packed & 1023;
         int labelColor = (int)(this.labelQueue[i] >> 20);
         if (labelColor >> 24 != 0) {
            this.drawHealthBar(labelX, labelY, g);
         }

         g.setColor(labelColor & 16777215);
         g.fillRect(labelX + 2, labelY - 10, 6, 6);
      }
   }

   /**
    * Draws the four corner brackets of a 12 × 12 box whose bottom-left is 7 px left of and 3 px
    * below (x, y). Its colour depends on player.stats[9] against thirds of 16: below 5, below 10,
    * or 10 and up. The level is always read from player, whatever position is passed.
    */
   public void drawHealthBar(int x, int y, Graphics g) {
      x -= 7;
      y -= 3;
      g.setClip(x, y - 24, x + 28, y);
      byte level = this.player.stats[9];
      int full = 16;
      int color;
      if (level < full / 3) {
         color = 16711680;
      } else if (level < full * 2 / 3) {
         color = 16776960;
      } else {
         color = 16777215;
      }

      g.setColor(color);
      g.drawLine(x, y, x, y - 4);
      g.drawLine(x, y, x + 4, y);
      g.drawLine(x, y - 12, x + 4, y - 12);
      g.drawLine(x, y - 12, x, y - 8);
      g.drawLine(x + 12, y, x + 12, y - 4);
      g.drawLine(x + 12, y, x + 8, y);
      g.drawLine(x + 12, y - 12, x + 8, y - 12);
      g.drawLine(x + 12, y - 12, x + 12, y - 8);
   }

   /**
    * Requests a repaint and blocks until it has been processed, so render runs before the caller
    * continues; loading code uses it to advance the progress bar between slow steps.
    */
   public void repaintNow() {
      this.repaint();
      this.serviceRepaints();
   }

   /**
    * Writes one rectangular room into tileMap. Floor tiles get bit 31 and the room id. Edge tiles
    * get the wall type in the object field and the top type in bits 18–23. Optional doors go at
    * the middle of each side, and up to three tiles diagonally outside the left and bottom edges
    * are tagged with the room id. Type parameters are image indexes and are incremented because
    * tile fields store index + 1, with 0 meaning empty. It is called from loadLevel while
    * tileImagePaths is set, which loadImage needs.
    */
   public void paintRoom(
      int x, int y, int width, int height, int wallType, int altWallType, int altWallPeriod, int topType, int altTopType, int altTopPeriod, int floorType, int flags, int roomId) {
      // Any of the four door flags (bits 0–3) needs the door image, index 20.
      if ((flags & 15) != 0) {
         this.loadImage(20);
      }

      this.loadImage(altWallType);
      this.loadImage(altTopType);
      this.loadImage(wallType);
      this.loadImage(topType);
      // After these adjustments the room covers width × height tiles starting one row below y: x
      // 10, y 10, width 5, height 5 gives columns 10–14 and rows 11–15.
      ++y;
      --width;
      --height;
      ++wallType;
      ++topType;
      ++altWallType;
      ++altTopType;
      ++floorType;
      ++roomId;
      // One generator step per room; only the extra-object placement below reads the result.
      this.randomSeed = -1644122275 * this.randomSeed - 1644122275;

      // The edge loops below overwrite the left column and bottom row of this fill.
      for(int row = y + height; row > y; --row) {
         for(int column = x + width - 1; column >= x; --column) {
            this.tileMap[row][column] = floorType | roomId << 24 | Integer.MIN_VALUE;
         }
      }

      int sideObject = 0;
      int extraObject = 0;
      // Doors default to a plain bit-31 floor. Flag 64 instead gives bit 30 and object field 21,
      // which draws tileImages[20] (/door.png).
      int doorBits = Integer.MIN_VALUE;
      if ((flags & 16) != 0) {
         sideObject = 13;
      }

      if ((flags & 32) != 0) {
         extraObject = 10;
      }

      if ((flags & 64) != 0) {
         doorBits = 1073743168;
      }

      for(int row = y + height; row >= y; --row) {
         int innerObject = 0;
         int wall;
         // Rows where (row + 1) is a multiple of altWallPeriod use the alternate wall; period 4
         // picks rows 3, 7 and 11. A period of 0 throws ArithmeticException out of paintRoom.
         if ((row + 1) % altWallPeriod == 0) {
            wall = altWallType;
         } else {
            wall = wallType;
            // Side objects go only next to plain wall tiles, not at the corners or on
            // alternate-wall rows.
            if (row != y && row != y + height) {
               innerObject = sideObject;
            }
         }

         int top;
         if ((row + 1) % altTopPeriod == 0) {
            top = altTopType;
         } else {
            top = topType;
         }

         int floor = floorType;
         // Tiles under a wall get ground 24, drawn as image 23 (/ground_wall.png); carveWalls
         // stops at this ground.
         if (wall != 0) {
            floor = 24;
         }

         // Left column: the mask keeps bits 30–31 and the unit links and replaces ground, object,
         // top and room.
         this.tileMap[row][x] &= 0xc003f800;
         this.tileMap[row][x] |= wall << 6 | top << 18 | roomId << 24 | floor;
         // The side object goes on the interior tile next to the left wall.
         this.tileMap[row][x + 1] |= innerObject << 6;

         // Up to three tiles diagonally outside the wall (column − d, row + d) that have no object
         // and no room get this room's id. The second and third are tagged only when the wall tile
         // has a top. Column 0 and rows from 64 are excluded.
         for(int distance = 1; distance < 4; ++distance) {
            int shadeColumn = x - distance;
            int shadeRow = row + distance;
            if (shadeColumn > 0 && shadeRow < 64 && (this.tileMap[shadeRow][shadeColumn] & 0x3f0007c0) == 0 && ((this.tileMap[row][x] & 0xfc0000) != 0 || distance < 2)) {
               this.tileMap[shadeRow][shadeColumn] &= 0xc0ffffff;
               this.tileMap[shadeRow][shadeColumn] |= roomId << 24;
            }
         }

         // Right column: bit 30 is cleared, then set again on wall tiles; openings get bit 31 and
         // no object.
         this.tileMap[row][x + width] &= 0x8003f800;
         if (wall != 0) {
            this.tileMap[row][x + width] |= wall << 6 | top << 18 | roomId << 24 | floor | 0x40000000;
         } else {
            this.tileMap[row][x + width] |= top << 18 | roomId << 24 | floor | 0x80000000;
         }
      }

      // The same scheme runs along the columns. The top row y is handled like the right column,
      // and the bottom row y + height like the left column, including the outside tagging.
      for(int column = x + width; column >= x; --column) {
         int innerObject = 0;
         int wall;
         if ((column + 1) % altWallPeriod == 0) {
            wall = altWallType;
         } else {
            wall = wallType;
            if (column != x && column != x + width) {
               innerObject = sideObject;
            }
         }

         int top;
         if ((column + 1) % altTopPeriod == 0) {
            top = altTopType;
         } else {
            top = topType;
         }

         int floor = floorType;
         if (wall != 0) {
            floor = 24;
         }

         this.tileMap[y][column] &= 0x8003f800;
         if (wall != 0) {
            this.tileMap[y][column] |= wall << 6 | top << 18 | roomId << 24 | floor | 0x40000000;
         } else {
            this.tileMap[y][column] |= top << 18 | roomId << 24 | floor | 0x80000000;
         }

         this.tileMap[y + 1][column] |= innerObject << 6;
         this.tileMap[y + height][column] &= 0xc003f800;
         this.tileMap[y + height][column] |= wall << 6 | top << 18 | roomId << 24 | floor;

         for(int distance = 1; distance < 4; ++distance) {
            int shadeColumn = column - distance;
            int shadeRow = y + height + distance;
            if (shadeColumn > 0 && shadeRow < 64 && (this.tileMap[shadeRow][shadeColumn] & 0x3f0007c0) == 0 && ((this.tileMap[y + height][column] & 0xfc0000) != 0 || distance < 2)) {
               this.tileMap[shadeRow][shadeColumn] &= 0xc0ffffff;
               this.tileMap[shadeRow][shadeColumn] |= roomId << 24;
            }
         }
      }

      int doorTile = floorType | doorBits;
      // A left door clears bit 30, ground and object on the wall tile, clears the object on the
      // tile inside it, then writes doorTile. Without a left door, flag 32 puts the extra object
      // on a random row of the inner column.
      if ((flags & 1) != 0) {
         this.tileMap[y + height / 2][x] &= 0xbffff800;
         this.tileMap[y + height / 2][x + 1] &= ~0x7c0;
         this.tileMap[y + height / 2][x] |= doorTile;
      } else if (extraObject != 0) {
         // Six bits of the seed scale height − 2 into an offset from 0 to height − 3. Height 6
         // with seed bits 32 gives 4 × 32 >> 6 = 2, which is row y + 3.
         int offset = (height - 2) * (this.randomSeed >> 5 & 63) >> 6;
         this.tileMap[y + 1 + offset][x + 1] &= ~0x7c0;
         this.tileMap[y + 1 + offset][x + 1] |= extraObject << 6;
      }

      if ((flags & 4) != 0) {
         this.tileMap[y + height / 2][x + width] &= 0xbffff800;
         this.tileMap[y + height / 2][x + width - 1] &= ~0x7c0;
         this.tileMap[y + height / 2][x + width] |= doorTile;
      }

      if ((flags & 8) != 0) {
         this.tileMap[y][x + width / 2] &= 0xbffff800;
         this.tileMap[y + 1][x + width / 2] &= ~0x7c0;
         this.tileMap[y][x + width / 2] |= doorTile;
      }

      if ((flags & 2) != 0) {
         this.tileMap[y + height][x + width / 2] &= 0xbffff800;
         this.tileMap[y + height - 1][x + width / 2] &= ~0x7c0;
         this.tileMap[y + height][x + width / 2] |= doorTile;
      }
   }

   /**
    * Lays a straight road of width + 1 lanes. Flag 2 runs it down the rows at columns x to x +
    * width; otherwise it runs along the columns at rows y to y + width. It paints forward from
    * start toward 63, then backward from start − 1 toward 1. Each direction stops after the first
    * position where any lane meets a road tile (unless flag 4 is set) or a ground-24 tile, and
    * those tiles are left as they are.
    */
   public void carveWalls(int x, int y, int width, int flags) {
      int blocked = 0;
      int start;
      if ((flags & 2) != 0) {
         start = y;
      } else {
         start = x;
      }

      int first = 0;
      int last = width;

      for(int position = start; position < 63 && blocked == 0; ++position) {
         for(int lane = first; lane <= last; ++lane) {
            int object = 0;
            int ground = 7;
            // The two outermost lanes on each side are pavement (ground 5) and the rest road
            // (ground 7). On the second lane from each edge, every fourth position gets object 12,
            // the lamppost, when width is over 7.
            if (lane != first && lane != last && lane != first + 1 && lane != last - 1) {
               object = 0;
            } else {
               ground = 5;
               if ((position & 3) == 0 && lane != last && lane != first && width > 7) {
                  object = 12;
               }
            }

            int column;
            int row;
            if ((flags & 2) != 0) {
               column = x + lane;
               row = position;
            } else {
               column = position;
               row = y + lane;
            }

            int image = (this.tileMap[row][column] & 63) - 1;
            if (image == 6 && (flags & 4) == 0 || image == 23) {
               blocked = 1;
            } else {
               // The write replaces the whole tile. loadLevel calls this before paintRoom, so
               // rooms are laid over roads.
               this.tileMap[row][column] = object << 6 | ground;
            }
         }
      }

      int blockedBack = 0;

      // The backward pass starts one before start, so the start position is not painted twice.
      for(int position = start - 1; position > 0 && blockedBack == 0; --position) {
         for(int lane = first; lane <= last; ++lane) {
            int object = 0;
            int ground = 7;
            if (lane != first && lane != last && lane != first + 1 && lane != last - 1) {
               object = 0;
            } else {
               ground = 5;
               if ((position & 3) == 0 && lane != last && lane != first && width > 7) {
                  object = 12;
               }
            }

            int column;
            int row;
            if ((flags & 2) != 0) {
               column = x + lane;
               row = position;
            } else {
               column = position;
               row = y + lane;
            }

            int image = (this.tileMap[row][column] & 63) - 1;
            if (image == 6 && (flags & 4) == 0 || image == 23) {
               blockedBack = 1;
            } else {
               this.tileMap[row][column] = object << 6 | ground;
            }
         }
      }
   }

   /**
    * Scatters count copies of object 14 onto tiles whose whole value is exactly 1, which is plain
    * grass. The generator is reseeded to 11, so the layout repeats on every load. Each object's
    * loop ends only when it finds such a tile, so the map needs at least one.
    */
   public void placeObjects(int count) {
      this.randomSeed = 11;

      for(int i = 0; i < count; ++i) {
         int column;
         int row;
         do {
            this.randomSeed = -1644122275 * this.randomSeed - 1644122275;
            // Bits 8 and up of the unsigned seed give the column and bits 20 and up give the row,
            // each taken % 64.
            column = (this.randomSeed >>> 8) % 64;
            row = (this.randomSeed >>> 20) % 64;
         } while(this.tileMap[row][column] != 1);

         // plain grass tile with object 14 on it
         this.tileMap[row][column] = 897;
      }
   }

   /**
    * Adds a unit; the call is ignored once 70 units exist. Kinds whose low 5 bits are 2, 3, 4, 6
    * or 7 are kept in a front block of reservedUnitCount slots: the unit at the block boundary
    * moves to the end with its stats[0] updated, and the new unit takes the boundary slot. Other
    * kinds are appended. Creature receives x + 1, y − 1 and its slot index.
    */
   public void addUnit(int x, int y, int kind, int param1, int param2) {
      if (this.unitCount >= 70) {
         return;
      }

      int type = kind & 31;
      if (type != 3 && type != 2 && type != 4 && type != 6 && type != 7) {
         this.units[this.unitCount] = new Creature(this, x + 1, y - 1, kind, param1, param2, 0, this.unitCount);
         if (type == 13) {
            ++this.lampCount;
         }
      } else {
         // these kinds are kept at the front of the unit list
         this.units[this.unitCount] = this.units[this.reservedUnitCount];
         if (this.units[this.unitCount] != null) {
            this.units[this.unitCount].stats[0] = (byte)this.unitCount;
         }

         this.units[this.reservedUnitCount] = new Creature(this, x + 1, y - 1, kind, param1, param2, 0, this.reservedUnitCount);
         ++this.reservedUnitCount;
      }

      ++this.unitCount;
   }

   /**
    * Builds level levelNumber from resources. It clears the old level, fills the map with grass
    * inside a border, and reads sprite rectangles from mb. It then reads the level file (header,
    * roads, rooms, actions, creatures, placed objects), scatters decor and fills the unused unit
    * slots. progress goes 0, 50, 100, 150, 200, 256, with a blocking repaint at each so the
    * loading bar advances. An exception in the level file skips the rest of that file, and
    * execution continues with the camera setup below.
    */
   public void loadLevel() {
      this.clearLevel(false);
      this.tileImagePaths = new String[32];
      // Paths are indexed by image; loadImage loads only those that a room or placed object refers
      // to.
      this.tileImagePaths[14] = "/wall_A.png";
      this.tileImagePaths[15] = "/window_A.png";
      this.tileImagePaths[16] = "/wall_B.png";
      this.tileImagePaths[17] = "/window_B.png";
      this.tileImagePaths[18] = "/wall_C.png";
      this.tileImagePaths[19] = "/window_C.png";
      this.tileImagePaths[21] = "/window_D.png";
      this.tileImagePaths[22] = "/window_E.png";
      this.tileImagePaths[10] = "/objects_gravestone.png";
      this.tileImagePaths[20] = "/door.png";
      this.tileImagePaths[24] = "/pillar_A.png";
      this.tileImagePaths[8] = "/objects_bartable.png";
      this.gameState = 9;
      this.progress = 0;
      this.repaintNow();
      this.tileMap = new int[64][64];

      // Inner tiles become ground 1 (image 0, grass). Edge tiles get 1560, which is ground 24 and
      // object 24; ground 24 stops carveWalls at the map edge.
      for(int column = 0; column < 64; ++column) {
         for(int row = 0; row < 64; ++row) {
            if (column * row != 0 && column != 63 && row != 63) {
               this.tileMap[row][column] = 1;
            } else {
               this.tileMap[row][column] |= 1560;
            }
         }
      }

      this.unitCount = 0;
      this.reservedUnitCount = 0;
      this.actionCount = 0;
      this.missionFlags = 0;
      this.lampCount = 0;
      this.progress = 50;
      this.repaintNow();

      try {
         DataInputStream stream = new DataInputStream(this.getClass().getResourceAsStream("mb"));
         // mb starts with a sprite count followed by four values per sprite. Each loop pass reads
         // all four values, advancing i three times inside the body and once in the for header.
         short spriteCount = stream.readShort();
         this.spriteData = new short[spriteCount * 4];

         // values above 127 continue in a second byte
         for(int i = 0; i < spriteCount * 4; ++i) {
            this.spriteData[i] = stream.readByte();
            if (this.spriteData[i] < 0) {
               this.spriteData[i] = (short)(this.spriteData[i] & 127 + (stream.readByte() << 7));
            }

            ++i;
            this.spriteData[i] = stream.readByte();
            if (this.spriteData[i] < 0) {
               this.spriteData[i] = (short)(this.spriteData[i] & 127 + (stream.readByte() << 7));
            }

            ++i;
            this.spriteData[i] = stream.readByte();
            if (this.spriteData[i] < 0) {
               this.spriteData[i] = (short)(this.spriteData[i] & 127 + (stream.readByte() << 7));
            }

            ++i;
            this.spriteData[i] = stream.readByte();
            if (this.spriteData[i] < 0) {
               this.spriteData[i] = (short)(this.spriteData[i] & 127 + (stream.readByte() << 7));
            }
         }
         stream.close();
      } catch (Exception e) {
      }

      try {
         // The level file name is / followed by the number, e.g. /3.
         InputStream stream = this.getClass().getResourceAsStream(new StringBuffer().append("/").append(this.levelNumber).toString());
         byte[] data = new byte[100];
         // The 25-byte header holds the message and result string numbers, kill targets, scatter
         // count, point values, respawn delay, close-shot bonus, star target, par values and the
         // player's weapon. Bytes 8–12 are not read.
         stream.read(data, 0, 25);
         this.messageIndex = data[0];
         this.resultMessage = data[1];
         this.civiliansToKill = data[2];
         this.gangstersToKill = data[3];
         this.copsToKill = data[4];
         this.bossesToKill = data[5];
         this.explosivesToDestroy = data[6];
         byte scatterCount = data[7];
         this.gangsterPoints = data[13];
         this.civilianPoints = data[14];
         this.copPoints = data[15];
         this.explosivePoints = data[16];
         this.bossPoints = data[17];
         this.carPoints = data[18];
         this.respawnDelay = data[19];
         this.closeShotBonus = data[20];
         this.starTarget = data[21];
         this.parScore = data[22];
         this.parTurns = data[23];
         this.playerWeapon = data[24];
         this.score = 0;
         this.gangstersKilled = 0;
         this.copsKilled = 0;
         this.bossesKilled = 0;
         this.explosivesDestroyed = 0;
         stream.read(data, 0, 1);
         byte roadCount = data[0];

         // Roads are laid first so the rooms painted next sit on top of them.
         for(int i = 0; i < roadCount; ++i) {
            stream.read(data, 0, 4);
            this.carveWalls(data[0], data[1], data[2], data[3]);
         }

         // Counts are single unsigned bytes from read(). At end of stream read() returns −1 and
         // the room loop does not run.
         int roomCount = stream.read();

         for(int i = 0; i < roomCount; ++i) {
            stream.read(data, 0, 13);
            this.paintRoom(data[0], data[1], data[2], data[3], data[4], data[5], data[6], data[7], data[8], data[9], data[10], data[11], data[12]);
         }

         this.progress = 100;
         this.repaintNow();
         int infoCount = stream.read();
         this.actions = new long[infoCount];

         for(int i = 0; i < infoCount; ++i) {
            stream.read(data, 0, 7);
            // Packs column (bits 0–7), row (8–15), byte 2 halved (16–23), byte 3 (24–31), byte 5
            // (32–39), byte 6 (40–47) and kind byte 4 (48–55). This matches the fields
            // drawOffscreenMarker unpacks.
            this.actions[this.actionCount++] = data[0] | (long)data[1] << 8 | data[2] / 2L << 16 | (long)data[3] << 24 | (long)data[4] << 48 | (long)data[5] << 32 | (long)data[6] << 40;
         }

         this.progress = 150;
         this.repaintNow();
         int creatureCount = stream.read();
         this.units = new Creature[70];

         for(int i = 0; i < creatureCount; ++i) {
            stream.read(data, 0, 5);
            this.addUnit(data[0], data[1], data[2], data[3], data[4]);
         }

         int objectTotal = stream.read();

         for(int i = 0; i < objectTotal; ++i) {
            stream.read(data, 0, 3);
            // Each entry is column, row and image index; the object field stores index + 1 and the
            // image is loaded if needed.
            this.tileMap[data[1]][data[0]] &= ~0x7c0;
            this.tileMap[data[1]][data[0]] |= data[2] + 1 << 6;
            this.loadImage(data[2]);
         }

         stream.close();
         this.wallCount = 0;
         // New change lists: wallFlags holds up to 200 positions and objectFlags 40, two per int.
         this.wallFlags = new int[100];
         this.objectCount = 0;
         this.objectFlags = new int[20];
         // Scatter runs after everything else, so it lands only on tiles still left as plain
         // grass.
         this.placeObjects(scatterCount);
         this.progress = 200;
         this.repaintNow();
      } catch (Exception e) {
      }

      // Buffer tracking starts near the player; drawMap resets it on the first frame.
      this.viewTileX = (this.player.x >> 8) + this.viewWidth / 14 + 12;
      this.viewTileY = this.player.y >> 8;
      this.savedCameraX = this.cameraX;
      this.savedCameraY = this.cameraY;
      this.progress = 256;
      this.repaintNow();

      // Unused slots get kind-8 units, so after loading units has no nulls in slots 0 to 69.
      for(int i = this.unitCount; i < 70; ++i) {
         this.units[i] = new Creature(this, 0, 0, 8, 0, 0, 0, i);
      }

      // Dropping the paths turns loadImage into a no-op until the next loadLevel.
      this.tileImagePaths = null;
   }

   /**
    * Loads tileImages[index] from its path the first time. Negative indexes, slots already loaded,
    * slots without a path and any exception are ignored; this includes tileImagePaths being null
    * outside loadLevel.
    */
   public void loadImage(int index) {
      try {
         if (index > -1 && this.tileImages[index] == null && this.tileImagePaths[index] != null) {
            this.tileImages[index] = Image.createImage(this.tileImagePaths[index]);
         }
      } catch (Exception e) {
      }
   }

   /**
    * Releases level resources. With keepLevel true it drops only the sprite sheet and the tree
    * image (index 13), keeping the map and units for saveGame. With false it also drops all tile
    * images, the back buffer, units and the map, so loadLevel and loadImages must run before the
    * play view is drawn again.
    */
   public void clearLevel(boolean keepLevel) {
      this.spriteSheet = null;
      this.tileImages[13] = null;
      if (!keepLevel) {
         this.tileImages = new Image[32];
         this.bufferGraphics = null;
         this.bufferImage = null;
         this.units = null;
         this.unitCount = 0;
         this.actionCount = 0;
         this.tileMap = null;
      }
   }

   /**
    * Loads the sprite sheet and the fixed tile images, creates the back buffer at tileStepX ×
    * tileStepY, and snaps the camera to its target. If one image fails, it and the ones after it
    * in the list stay null. frameTick 0 makes the next drawMap repaint the whole buffer.
    */
   public void loadImages() {
      try {
         this.spriteSheet = null;
         this.gameState = 9;
         this.progress = 0;
         this.repaintNow();

         try {
            this.spriteSheet = Image.createImage("/ms");
            this.tileImages[9] = Image.createImage("/objects_chair.png");
            this.tileImages[12] = Image.createImage("/objects_plant.png");
            this.tileImages[0] = Image.createImage("/ground_grass.png");
            this.tileImages[30] = Image.createImage("/ground_road_burnt.png");
            this.tileImages[4] = Image.createImage("/ground_pavement.png");
            this.tileImages[6] = Image.createImage("/ground_road.png");
            this.tileImages[1] = Image.createImage("/ground_floorA.png");
            this.tileImages[2] = Image.createImage("/ground_floorB.png");
            this.tileImages[23] = Image.createImage("/ground_wall.png");
            this.tileImages[13] = Image.createImage("/objects_tree.png");
            this.tileImages[11] = Image.createImage("/objects_lamppost.png");
         } catch (Exception e) {
         }

         this.bufferImage = Image.createImage(this.tileStepX, this.tileStepY);
         this.bufferGraphics = this.bufferImage.getGraphics();
         this.cameraX = this.targetCameraX;
         this.cameraY = this.targetCameraY;
         this.frameTick = 0;
      } catch (Exception e) {
      }
   }

   /**
    * Paints a two-band gradient background and the framed portrait, records the portrait size that
    * drawPanel uses for layout, and wraps text for the panel below. Any exception, including a
    * missing portrait, skips the rest without a message.
    */
   public void drawIntro(String text, Graphics g) {
      try {
         Image portrait = Image.createImage("/don.png");
         this.imageWidth = portrait.getWidth();
         this.imageHeight = portrait.getHeight();
         this.fillGradient(0, 0, this.screenWidth, this.screenHeight / 2, 155, 123, 91, 184, 158, 50, g);
         this.fillGradient(0, this.screenHeight / 2, this.screenWidth, this.screenHeight / 2, 184, 158, 50, 59, 50, 46, g);
         g.drawImage(portrait, 5, 4, 0);
         g.setColor(4339233);
         g.drawRect(4, 3, this.imageWidth + 1, this.imageHeight + 1);
         g.drawRect(2, 1, this.imageWidth + 5, this.imageHeight + 5);
         g.setColor(10910802);
         // The text width leaves 10 pixels of margin; the height is what remains below the
         // portrait.
         this.setViewport(this.screenWidth - 20, this.screenHeight - this.imageHeight - 10);
         this.wrapText(text);
      } catch (Exception e) {
      }
   }

   /**
    * Draws the text panel with its top set by imageHeight, then the current page of wrapped text.
    * State 15 sets imageHeight to −6, which moves the panel to y = 2 and covers the screen.
    */
   public void drawPanel(Graphics g) {
      this.fillGradient(4, this.imageHeight + 8, this.screenWidth - 8, this.screenHeight - this.imageHeight - 10, 0, 0, 0, 100, 100, 100, g);
      g.setColor(4339233);
      g.drawRect(2, this.imageHeight + 6, this.screenWidth - 4, this.screenHeight - this.imageHeight - 8);
      g.setColor(10910802);
      g.drawRect(3, this.imageHeight + 7, this.screenWidth - 6, this.screenHeight - this.imageHeight - 10);
      g.setColor(10910802);
      this.drawScrollText(g, 10, this.imageHeight + 7, 16777215);
   }

   /**
    * Fills height horizontal lines, stepping each colour channel linearly in 18-bit fixed point.
    * The first line is already one step along, so the last line reaches the end colour: red 0 to
    * 100 over 4 lines gives 25, 50, 75, 100. height must be nonzero or the step division throws.
    */
   public void fillGradient(int x, int y, int width, int height, int fromRed, int fromGreen, int fromBlue, int toRed, int toGreen, int toBlue, Graphics g) {
      int red = fromRed << 18;
      int green = fromGreen << 18;
      int blue = fromBlue << 18;
      int endRed = toRed << 18;
      int endGreen = toGreen << 18;
      int endBlue = toBlue << 18;
      int stepRed = (endRed - red) / height;
      int stepGreen = (endGreen - green) / height;
      int stepBlue = (endBlue - blue) / height;

      for(int line = 0; line < height; ++line) {
         red += stepRed;
         green += stepGreen;
         blue += stepBlue;
         g.setColor((red >> 18 & 255) << 16 | (green >> 18 & 255) << 8 | blue >> 18);
         g.drawLine(x, y, x + width, y);
         ++y;
      }
   }

   /**
    * Passes the hide to the superclass only during play (states 1 and 2), and always requests a
    * full redraw for when the screen shows again.
    */
   public void hideNotify() {
      if (this.gameState == 1 || this.gameState == 2) {
         super.hideNotify();
      }

      this.redraw = true;
   }

   /**
    * Advances the screen by one call for the current gameState. In play it checks mission
    * completion, then runs every 75 ms step that has elapsed since animTime: every second step
    * reads input and updates all units, and every step recomputes the camera target and eases the
    * camera. The menu, text and transition states handle their keys, switch state, and start
    * loading, saving or sound.
    */
   public synchronized void update(int tick, int now) {
      this.currentTime = now;
      // A nextTickTime more than a second ahead is reset. While it is still ahead all input is
      // dropped, which gives states 11 and 12 a one-second pause.
      if (this.nextTickTime > this.currentTime + 1000L) {
         this.nextTickTime = this.currentTime;
      }

      if (this.nextTickTime > this.currentTime) {
         this.pressedKeys = 0;
         this.newKeys = 0;
      }

      switch(this.gameState) {
      case 1:
      case 2:
         this.serviceRepaints();
         // Keys pressed during the first five frames, while the loading screen shows, are
         // discarded.
         if (this.frameTick < 5) {
            this.pressedKeys = 0;
            this.newKeys = 0;
         }

         // The mission is complete when at least one gangster, cop, boss or explosive target is
         // set and every target that is set has been reached; civiliansToKill is not checked.
         if ((this.explosivesToDestroy | this.gangstersToKill | this.bossesToKill | this.copsToKill) != 0 && (this.explosivesToDestroy == 0 || this.explosivesToDestroy <= this.explosivesDestroyed) && (this.bossesToKill == 0 || this.bossesToKill <= this.bossesKilled) && (this.gangstersToKill == 0 || this.gangstersToKill <= this.gangstersKilled) && (this.copsToKill == 0 || this.copsToKill <= this.copsKilled)) {
            this.gameState = 11;
            this.redraw = true;
         }

         Creature player = this.player;
         // animTime 0 means the clock has not started. Starting it at now prevents a burst of
         // catch-up steps from time 0.
         if (this.animTime == 0L) {
            this.animTime = now;
         }

         // A 300 ms stall runs four 75 ms steps in a single call.
         while(this.animTime <= now) {
            this.animTime += 75L;
            ++this.animStep;
            if (this.gameState == 1) {
               // Input and unit logic run on even steps only, 150 ms apart.
               if ((this.animStep & 1) == 0) {
                  int speed = 40;
                  if (player.stats[8] == 1) {
                     speed = 0;
                  }

                  // Later checks override earlier ones, so diagonal keys and two-key combinations
                  // win over single directions. Facings are up 3, down 7, left 5, right 1, up-left
                  // 4, up-right 2, down-left 6, and key 9 gives 0.
                  player.stats[6] = 0;
                  if ((this.newKeys & 1) != 0) {
                     player.stats[7] = 3;
                     player.stats[6] = (byte)speed;
                  }

                  if ((this.newKeys & 2) != 0) {
                     player.stats[7] = 7;
                     player.stats[6] = (byte)speed;
                  }

                  if ((this.newKeys & 4) != 0) {
                     player.stats[7] = 5;
                     player.stats[6] = (byte)speed;
                  }

                  if ((this.newKeys & 8) != 0) {
                     player.stats[7] = 1;
                     player.stats[6] = (byte)speed;
                  }

                  if ((this.newKeys & 4194304) != 0 || (this.newKeys & 1) != 0 && (this.newKeys & 4) != 0) {
                     player.stats[7] = 4;
                     player.stats[6] = (byte)speed;
                  }

                  if ((this.newKeys & 2097152) != 0 || (this.newKeys & 1) != 0 && (this.newKeys & 8) != 0) {
                     player.stats[7] = 2;
                     player.stats[6] = (byte)speed;
                  }

                  if ((this.newKeys & 1048576) != 0 || (this.newKeys & 2) != 0 && (this.newKeys & 4) != 0) {
                     player.stats[7] = 6;
                     player.stats[6] = (byte)speed;
                  }

                  if ((this.newKeys & 524288) != 0) {
                     player.stats[7] = 0;
                     player.stats[6] = (byte)speed;
                  }

                  // Key 0 toggles stats[8] between 2 and 3; entering 3 copies stats[2] from the
                  // weapon table and sets timer to 20. The bit is cleared from pressedKeys so a
                  // held key toggles only once.
                  if ((this.newKeys & 32768) != 0 && this.gameState != 2) {
                     this.pressedKeys &= -32769;
                     if (player.stats[8] == 2) {
                        player.stats[8] = 3;
                        player.stats[2] = (byte)(this.weapons[player.stats[1]] & 255);
                        player.timer = 20;
                        this.redraw = true;
                     } else {
                        player.stats[8] = 2;
                        player.stats[2] = 0;
                        this.redraw = true;
                     }
                  }

                  // In mode 2, fire acts like key 0; in any other mode it sets flag 256 on the
                  // player.
                  if ((this.newKeys & 32) != 0) {
                     if (player.stats[8] == 2) {
                        player.stats[8] = 3;
                        player.stats[2] = (byte)(this.weapons[player.stats[1]] & 255);
                        player.timer = 20;
                        this.redraw = true;
                     } else {
                        player.flags |= 256;
                     }
                  }

                  --this.countdown;
                  // newKeys restarts from the keys still held, so a tap shorter than a step still
                  // counts once and a held key keeps acting.
                  this.newKeys = this.pressedKeys;
               }

               if ((this.animStep & 1) == 0) {
                  // An exception in one unit is caught, so the remaining units still update.
                  for(int i = 0; i < this.unitCount; ++i) {
                     try {
                        this.units[i].update();
                     } catch (Exception e) {
                     }
                  }
               }

               int playerX = this.player.x;
               int playerY = this.player.y;
               // The target centres the player's projected position, 28 pixels higher; during the
               // first five frames the camera jumps straight to it.
               this.targetCameraX = (playerX * 14 >> 8) + (playerY * 14 >> 8) - (this.viewWidth >> 1);
               this.targetCameraY = (playerX * 7 >> 8) - (playerY * 7 >> 8) - (this.viewHeight >> 1) - 28;
               if (this.frameTick < 5) {
                  this.cameraX = this.targetCameraX;
                  this.cameraY = this.targetCameraY;
               }
            }

            // The camera closes viewWidth/256 of the gap per step: with viewWidth 132, a 100-pixel
            // gap shrinks by 51.
            this.cameraX += (this.targetCameraX - this.cameraX) * this.viewWidth >> 8;
            this.cameraY += (this.targetCameraY - this.cameraY) * this.viewHeight >> 8;
         }

         // In state 2, up pages back and down or fire pages forward; paging past the last page
         // returns to play in state 1.
         if (this.gameState == 2) {
            if ((this.newKeys & 131072) != 0) {
               this.redraw = true;
               this.scrollUp();
               this.pressedKeys = 0;
               this.newKeys = 0;
            } else if ((this.newKeys & 262176) != 0) {
               this.pressedKeys = 0;
               this.newKeys = 0;
               this.redraw = true;
               if (!this.scrollDown()) {
                  this.gameState = 1;
                  return;
               }

               this.repaintNow();
            }
         }

         ++this.frameTick;
         return;
      case 5:
         this.canContinue = false;
         // The list is built only once; hideMenu sets levelList to null so it is rebuilt next
         // time.
         if (this.levelList == null) {
            this.showLevelSelect();
         }
         break;
      case 6:
         this.canContinue = false;
         if (this.levelList == null) {
            this.showLevelMenu();
         }
         break;
      case 7:
      case 10:
      case 15:
         // Down or fire turns the page. Past the last page, state 7 starts play, state 10 goes to
         // the next level, the final text or the level list, and state 15 ends the game.
         if ((this.newKeys & 262176) != 0) {
            this.pressedKeys = 0;
            this.newKeys = 0;
            if (!this.scrollDown()) {
               switch(this.gameState) {
               case 7:
                  this.canContinue = true;
                  this.progress = 0;
                  SoundManager.playTrack(7);
                  this.loadImages();
                  this.gameState = 1;
                  this.redraw = true;
                  this.pressedKeys = 0;
                  this.newKeys = 0;
                  this.animTime = 0L;
                  break;
               case 10:
                  this.canContinue = false;
                  if (this.endType == 11) {
                     // A completed campaign level below 7 goes to level select with the next level
                     // chosen; level 7 shows the final text; level 8 ends the game.
                     if (this.levelNumber < 7) {
                        ++this.levelNumber;
                        this.gameState = 5;
                     } else if (this.levelNumber == 7) {
                        this.gameState = 15;
                        this.redraw = true;
                        SoundManager.playTrack(4);
                     } else {
                        this.gameState = 8;
                     }
                  } else if (this.levelNumber == 8) {
                     this.gameState = 8;
                  } else {
                     this.gameState = 5;
                  }
                  break;
               case 15:
                  this.canContinue = false;
                  this.gameState = 8;
                  break;
               default:
                  break;
               }
            }
         }

         if (this.redraw) {
            this.repaintNow();
         }

         if ((this.newKeys & 131072) != 0) {
            this.scrollUp();
            this.pressedKeys = 0;
            this.newKeys = 0;
         }

         this.newKeys = this.pressedKeys;
         return;
      case 8:
         // Finishing score mode resets the level and keeps the score for getScore.
         if (this.levelNumber == 8) {
            this.levelNumber = 0;
            this.savedScore = this.score;
         }

         this.canContinue = false;
         this.gameOver = true;
         this.clearLevel(false);
         this.saveLevels();
         break;
      // States 11 and 12 record the end type, free the level, start a one-second input pause and
      // move to the result text in state 10.
      case 11:
         this.nextTickTime = this.currentTime + 1000L;
         this.endType = 11;
         this.redraw = true;
         this.gameState = 10;
         this.clearLevel(false);
         SoundManager.stopCurrent();
         SoundManager.playTrack(8);
         break;
      case 12:
         this.nextTickTime = this.currentTime + 1000L;
         this.endType = 12;
         this.redraw = true;
         this.clearLevel(false);
         this.gameState = 10;
         SoundManager.stopCurrent();
         SoundManager.playTrack(6);
         break;
      // Entered from start: clear the score and show the main menu.
      case 13:
         this.score = 0;
         this.clearLevel(false);
         this.showLevelMenu();
         break;
      // Restores the snapshot and then deletes the store, so the same save is not offered again,
      // before reloading images and resuming play.
      case 16:
         this.loadGame();

         try {
            RecordStore.deleteRecordStore("SaveData");
         } catch (Exception e) {
         }

         this.loadImages();
         this.animTime = 0L;
         this.hasSave = false;
         this.gameOver = false;
         this.savedScore = 0;
         this.canContinue = true;
         this.gameState = 1;
         break;
      // Loads the chosen level, then shows its intro text in state 7.
      case stateLoadLevel:
         this.redraw = true;
         this.clearLevel(false);
         this.loadLevel();
         this.gameState = 7;
         this.starCount = 0;
         this.canContinue = true;
         this.pressedKeys = 0;
         this.newKeys = 0;
         SoundManager.playTrack(5);
         break;
      default:
         break;
      }
   }

   /**
    * Maps keys to bits set in both pressedKeys (held now) and newKeys (pressed since the last
    * step). Up and down also set bits 131072 and 262144, which text paging reads; the direction
    * keys accept both number keys and game actions.
    */
   public void onKeyPressed(int keyCode, int gameAction) {
      if (keyCode == KEY_NUM3) {
         this.pressedKeys |= 2097152;
         this.newKeys |= 2097152;
      }

      if (keyCode == KEY_NUM1) {
         this.pressedKeys |= 4194304;
         this.newKeys |= 4194304;
      }

      if (keyCode == KEY_NUM7) {
         this.pressedKeys |= 1048576;
         this.newKeys |= 1048576;
      }

      if (keyCode == KEY_NUM9) {
         this.pressedKeys |= 524288;
         this.newKeys |= 524288;
      }

      if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
         this.pressedKeys |= 8;
         this.newKeys |= 8;
      }

      if (keyCode == KEY_NUM8 || gameAction == DOWN) {
         this.pressedKeys |= 262146;
         this.newKeys |= 262146;
      }

      if (keyCode == KEY_NUM4 || gameAction == LEFT) {
         this.pressedKeys |= 4;
         this.newKeys |= 4;
      }

      if (keyCode == KEY_NUM2 || gameAction == UP) {
         this.pressedKeys |= 131073;
         this.newKeys |= 131073;
      }

      if (keyCode == KEY_POUND) {
         this.pressedKeys |= 16;
         this.newKeys |= 16;
      }

      if (keyCode == KEY_NUM0) {
         this.pressedKeys |= 32768;
         this.newKeys |= 32768;
      }

      if (keyCode == KEY_NUM5 || gameAction == FIRE) {
         this.pressedKeys |= 32;
         this.newKeys |= 32;
      }

   }

   /**
    * Clears held bits only; newKeys keeps each press until update consumes it. The 131072 and
    * 262144 paging bits set with up and down are not cleared here.
    */
   public void onKeyReleased(int keyCode, int gameAction) {
      if (keyCode == KEY_NUM3) {
         this.pressedKeys &= -2097153;
      }

      if (keyCode == KEY_NUM6 || gameAction == RIGHT) {
         this.pressedKeys &= -9;
      }

      if (keyCode == KEY_NUM9) {
         this.pressedKeys &= -524289;
      }

      if (keyCode == KEY_NUM8 || gameAction == DOWN) {
         this.pressedKeys &= -3;
      }

      if (keyCode == KEY_NUM7) {
         this.pressedKeys &= -1048577;
      }

      if (keyCode == KEY_NUM4 || gameAction == LEFT) {
         this.pressedKeys &= -5;
      }

      if (keyCode == KEY_NUM1) {
         this.pressedKeys &= -4194305;
      }

      if (keyCode == KEY_NUM2 || gameAction == UP) {
         this.pressedKeys &= -2;
      }

      if (keyCode == KEY_NUM5 || gameAction == FIRE) {
         this.pressedKeys &= -33;
      }

      if (keyCode == KEY_POUND) {
         this.pressedKeys &= -17;
      }

      if (keyCode == KEY_NUM0) {
         this.pressedKeys &= -32769;
      }

   }

   /**
    * Paints the whole screen into a new 132 × 176 image, then copies it to g. Depending on
    * gameState it shows the loading screen with rank text and progress bar, the intro, final or
    * result text panel, or the play view. The play view is the HUD strip, then either the minimap
    * while # is held or the wrapped map buffer plus units, then the health bar and any text
    * overlay.
    */
   public void render(Graphics g) {
      Image frame = Image.createImage(132, 176);
      Graphics screen = frame.getGraphics();
      this.redraw = true;

      try {
         screen.setColor(0);
         // The loading screen also covers the first six frames of play, frameTick 0 to 5.
         if (this.gameState == stateLoadLevel || this.gameState == 9 || this.gameState == 1 && this.frameTick <= 5) {
            this.starCount = 0;

            // The rank counts how many of the seven campaign levels have value 3.
            for(int level = 1; level < 8; ++level) {
               if (this.levelStars[level - 1] > 2) {
                  ++this.starCount;
               }
            }

            if (this.player != null) {
               // While loading, the player's stats[8] is forced to 2.
               this.player.stats[8] = 2;
            }

            if (this.gameState == 1) {
               this.progress = this.frameTick;
            }

            ++this.frameTick;
            screen.setColor(15192979);
            screen.fillRect(0, 0, this.screenWidth, this.screenHeight);
            int barWidth = this.screenWidth - 40;
            int barY = this.screenHeight / 2 + this.font.getHeight() / 2;
            screen.setColor(0);
            if (this.levelNumber != 8) {
               this.setViewport(this.screenWidth - 40, this.screenHeight);
               this.wrapText(GameMIDlet.getString(60));
               int textY = barY - (5 + this.lineCount * this.font.getHeight() + this.lineHeight);
               if (textY < 5) {
                  textY = 5;
               }

               this.drawScrollText(screen, 20, textY, 0);
               int rankY = textY + (this.lineCount * this.font.getHeight() + this.lineHeight + 1);
               screen.drawString(GameMIDlet.getString(52 + this.starCount), 20, rankY, 0);
               barY = rankY + (this.font.getHeight() + 4);
            }

            screen.setColor(13666613);
            screen.drawRect(20, barY, barWidth, this.lineHeight);
            // progress runs from 0 to 256, so the fill width is barWidth × progress / 256;
            // barWidth 92 at progress 128 fills 46.
            screen.fillRect(20, barY, barWidth * this.progress >> 8, this.lineHeight);
            g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
         }

         if (this.gameState == 7) {
            if (this.messageIndex > 0 && this.redraw) {
               this.drawIntro(GameMIDlet.getString(this.messageIndex - 1), screen);
               this.redraw = false;
            }

            this.drawPanel(screen);
            g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
         }

         if (this.gameState == 15) {
            if (this.redraw) {
               this.clearLevel(false);
               screen.setColor(0);
               screen.fillRect(0, 0, this.screenWidth, this.screenHeight);
               this.setViewport(this.screenWidth - 20, this.screenHeight - 6);
               this.wrapText(GameMIDlet.getString(31));
               this.redraw = false;
               this.imageHeight = -6;
            }

            this.drawPanel(screen);
            g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
         }

         if (this.gameState == 10) {
            this.clearLevel(false);
            if (this.redraw) {
               if (this.endType == 11) {
                  if (this.resultMessage == 0) {
                     this.resultMessage = 1;
                  }

                  if (this.levelNumber != 8) {
                     String message;
                     // Reaching starTarget stores 3 for the level and adds the new rank to the
                     // message; otherwise it stores 2.
                     if (this.score >= this.starTarget) {
                        this.levelStars[this.levelNumber - 1] = 3;
                        this.starCount = 0;

                        for(int level = 1; level < 8; ++level) {
                           if (this.levelStars[level - 1] > 2) {
                              ++this.starCount;
                           }
                        }

                        message = new StringBuffer().append(GameMIDlet.getString(this.resultMessage - 1)).append(" ").append(GameMIDlet.getString(59)).append(" \"").append(GameMIDlet.getString(52 + this.starCount)).append("\".").toString();
                     } else {
                        this.levelStars[this.levelNumber - 1] = 2;
                        message = GameMIDlet.getString(this.resultMessage - 1);
                     }

                     this.drawIntro(message, screen);
                  } else {
                     this.drawIntro(new StringBuffer().append(this.score).append(" ").append(GameMIDlet.getString(61)).toString(), screen);
                  }

                  // Unlocks the next level if it is still locked. For level 7 the index can lie
                  // past the end of a 7-byte levelStars, and the catch absorbs that.
                  try {
                     if (this.levelStars[this.levelNumber] == 0) {
                        this.levelStars[this.levelNumber] = 1;
                     }
                  } catch (Exception e) {
                  }
               } else {
                  this.drawIntro(GameMIDlet.getString(8), screen);
               }

               this.redraw = false;
            }

            this.drawPanel(screen);
            g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
            return;
         }

         if (this.gameState == 1 || this.gameState == 2) {
            if (this.frameTick < 5) {
               return;
            }

            // Every 8 frames, fps is set to the average milliseconds per frame over those 8.
            if ((this.frameTick & 7) == 0) {
               this.lastFrameTime = System.currentTimeMillis() - this.lastFrameTime;
               this.fps = (int)this.lastFrameTime / 8;
               this.lastFrameTime = System.currentTimeMillis();
            }

            screen.setColor(13016173);
            screen.fillRect(0, 0, this.screenWidth, 22);
            screen.setColor(8870955);
            screen.fillRect(2, 2, this.screenWidth - 4, 18);
            screen.setColor(3551021);
            screen.fillRect(4, 4, this.screenWidth - 8, 14);
            screen.setColor(8870955);
            screen.fillRect(8, 5, 70, 14);
            if (this.player.stats[8] == 3) {
               this.drawSprite(this.weapons[this.player.stats[1]] >> 24 & 255, this.screenWidth * 8 / 10, 18, screen);
            }

            for(int i = 0; i < 5; ++i) {
               this.drawSprite(103, 15 + 14 * i, 18, screen);
            }

            if (this.gameState == 1 && (this.missionFlags & 1) != 0) {
               this.drawOffscreenMarker(screen);
            }

            screen.setClip(0, 0, this.screenWidth, this.screenHeight);
            screen.translate(0, 22);
            if (this.bufferImage != null) {
               // While # is held, a minimap replaces the view. It shows a 40 × 40-tile window
               // around the player, each tile projected with an x step of 2 and a y step of 1,
               // units as coloured dots by type and objects other than 14 as white dots. The
               // window is clipped at the map edges, which shifts its origin.
               if ((this.pressedKeys & 16) != 0) {
                  screen.setColor(0);
                  screen.fillRect(0, 0, this.viewWidth, this.viewHeight);
                  int fromColumn = (this.player.x >> 8) - 20;
                  int fromRow = (this.player.y >> 8) - 20;
                  int toColumn = fromColumn + 40;
                  int toRow = fromRow + 40;
                  int mapX = -20;
                  int mapY = -20;
                  if (fromColumn < 0) {
                     mapX -= fromColumn;
                     fromColumn = 0;
                  }

                  if (fromRow < 0) {
                     mapY -= fromRow;
                     fromRow = 0;
                  }

                  if (toColumn > 64) {
                     toColumn = 64;
                  }

                  if (toRow > 64) {
                     toRow = 64;
                  }

                  int scaleX = 2;
                  int scaleY = 1;

                  for(int column = fromColumn; column < toColumn; ++column) {
                     int cellY = mapY;

                     for(int row = fromRow; row < toRow; ++row) {
                        int tile = this.tileMap[row][column];
                        int unitLink = tile >> 11 & 127;
                        if (unitLink != 0 && this.units[unitLink - 1].stats[8] != 1) {
                           // mapX is the column offset and cellY the row offset from the player,
                           // so offset (1, 0) lands 2 pixels right of and 1 pixel below centre.
                           int dotX = (mapX + cellY) * scaleX + (this.viewWidth >> 1);
                           int dotY = (mapX - cellY) * scaleY + (this.viewHeight >> 1);
                           int unitFlags = this.units[unitLink - 1].flags;
                           // Units with flag 0xc000 get a chevron that blinks every 256 ms of
                           // animTime.
                           if ((unitFlags & 49152) != 0) {
                              if ((this.animTime >> 8 & 1L) != 0L) {
                                 if ((unitFlags & 32768) != 0) {
                                    screen.setColor(65280);
                                 } else {
                                    screen.setColor(16711680);
                                 }
                              } else {
                                 screen.setColor(16777215);
                              }

                              screen.drawLine(dotX, dotY, dotX + 3, dotY - 3);
                              screen.drawLine(dotX, dotY, dotX - 3, dotY - 3);
                              screen.drawLine(dotX, dotY - 1, dotX + 2, dotY - 3);
                              screen.drawLine(dotX, dotY - 1, dotX - 2, dotY - 3);
                           }

                           int dotColor;
                           switch(this.units[unitLink - 1].stats[5]) {
                           case 1:
                              dotColor = 8978176;
                              break;
                           case 2:
                              dotColor = 65280;
                              break;
                           case 3:
                              dotColor = 16711680;
                              break;
                           case 4:
                              dotColor = 255;
                              break;
                           case 7:
                              dotColor = 16746496;
                              break;
                           case 9:
                              dotColor = 65280;
                              break;
                           default:
                              dotColor = 0;
                              break;
                           }

                           screen.setColor(dotColor);
                           screen.drawLine(dotX, dotY, dotX + scaleX, dotY);
                        } else {
                           int floorObject = tile >> 6 & 31;
                           if (floorObject != 0 && floorObject != 14) {
                              int dotX = (mapX + cellY) * scaleX + (this.viewWidth >> 1);
                              int dotY = (mapX - cellY) * scaleY + (this.viewHeight >> 1);
                              screen.setColor(16777215);
                              screen.drawLine(dotX, dotY, dotX + scaleX, dotY);
                           }
                        }

                        ++cellY;
                     }

                     ++mapX;
                  }

                  screen.setColor(8978176);
                  screen.drawLine(this.viewWidth / 2 - 1, this.viewHeight / 2 - 1, this.viewWidth / 2 + 1, this.viewHeight / 2 + 1);
                  screen.drawLine(this.viewWidth / 2 - 1, this.viewHeight / 2 + 1, this.viewWidth / 2 + 1, this.viewHeight / 2 - 1);
                  // The view is filled with the flash colour on odd stats[3] values, or on even
                  // frames while flag 1024 is set.
                  if ((this.player.stats[3] & 1) != 0 || (this.player.flags & 1024) != 0 && (this.frameTick & 1) == 0) {
                     screen.setColor(16711680);
                     screen.fillRect(0, 0, this.viewWidth, this.viewHeight);
                  }

                  this.redraw = true;
                  g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
                  return;
               }

               if (this.gameState == 1 || this.redraw) {
                  this.inBuffer = false;

                  try {
                     this.drawMap(this.bufferGraphics);
                  } catch (Exception e) {
                  }

                  this.savedCameraX = this.cameraX;
                  this.savedCameraY = this.cameraY;
                  // the buffer wraps around, so it is copied in four parts
                  int offsetY = this.cameraY % this.tileStepY;
                  if (offsetY > 0) {
                     offsetY -= this.tileStepY;
                  }

                  // Columns split the same way. With tileStepX 248 and cameraX 200, buffer columns
                  // 200–247 fill screen x 0–47 and buffer column 0 continues at x 48; the
                  // right-hand parts draw nothing when the view ends before the seam.
                  int offsetX = this.cameraX % this.tileStepX;
                  int clipX = this.tileStepX - offsetX;
                  int clipY = 0;
                  int clipWidth = this.viewWidth + offsetX - this.tileStepX;
                  int clipHeight = -offsetY;
                  if (clipX + clipWidth > this.viewWidth) {
                     clipWidth -= clipX + clipWidth - this.viewWidth;
                  }

                  if (clipY + clipHeight > this.viewHeight) {
                     clipHeight -= clipY + clipHeight - this.viewHeight;
                  }

                  screen.setClip(clipX, clipY, clipWidth, clipHeight);
                  screen.drawImage(this.bufferImage, this.tileStepX - offsetX, -this.tileStepY - offsetY, Graphics.TOP | Graphics.LEFT);
                  int leftX = 0;
                  int leftWidth = this.viewWidth + offsetX + this.tileStepX;
                  if (leftX + leftWidth > this.viewWidth) {
                     leftWidth -= leftX + leftWidth - this.viewWidth;
                  }

                  screen.setClip(leftX, clipY, leftWidth, clipHeight);
                  screen.drawImage(this.bufferImage, -offsetX, -this.tileStepY - offsetY, Graphics.TOP | Graphics.LEFT);
                  int lowerX = this.tileStepX - offsetX;
                  int lowerY = -offsetY;
                  int lowerWidth = this.viewWidth + offsetX - this.tileStepX;
                  int lowerHeight = this.viewHeight + offsetY;
                  if (lowerY < 0) {
                     lowerHeight += lowerY;
                     lowerY = 0;
                  }

                  if (lowerX + lowerWidth > this.viewWidth) {
                     lowerWidth -= lowerX + lowerWidth - this.viewWidth;
                  }

                  if (lowerY + lowerHeight > this.viewHeight) {
                     lowerHeight -= lowerY + lowerHeight - this.viewHeight;
                  }

                  screen.setClip(lowerX, lowerY, lowerWidth, lowerHeight + 1);
                  screen.drawImage(this.bufferImage, this.tileStepX - offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
                  int lowerLeftX = 0;
                  int lowerLeftWidth = -offsetX + this.tileStepX;
                  if (lowerLeftX + lowerLeftWidth > this.viewWidth) {
                     lowerLeftWidth -= lowerLeftX + lowerLeftWidth - this.viewWidth;
                  }

                  screen.setClip(lowerLeftX, lowerY, lowerLeftWidth, lowerHeight + 1);
                  screen.drawImage(this.bufferImage, -offsetX, -offsetY, Graphics.TOP | Graphics.LEFT);
                  this.tilesDrawn += 4;
                  screen.setClip(0, 0, this.viewWidth, this.viewHeight);
                  // Units and walls are drawn over the blitted map, clipped to the view.
                  this.drawUnits(0, 0, this.viewWidth, this.viewHeight, screen);
               }

               screen.translate(0, -22);
               screen.setClip(0, 0, this.screenWidth, 22);
               this.inBuffer = true;
               // Health bar width is 70 × health / 8000, so 4000 gives 35. The bar is drawn as
               // five sprites, and the empty part to its right is covered further down.
               int healthWidth = 70 * this.player.health / 8000;
               if (healthWidth < 0) {
                  healthWidth = 0;
               }

               // The HUD strip is repainted while redraw is set, and during the first 12 frames
               // after construction or resume.
               this.redraw = this.redraw || this.idleFrames < 12;
               if (this.redraw) {
                  screen.setColor(13016173);
                  screen.fillRect(0, 0, this.screenWidth, 22);
                  screen.setColor(8870955);
                  screen.fillRect(2, 2, this.screenWidth - 4, 18);
                  screen.setColor(3551021);
                  screen.fillRect(4, 4, this.screenWidth - 8, 14);
                  screen.setColor(8870955);
                  screen.fillRect(8, 5, 70, 14);
                  if (this.player.stats[8] == 3) {
                     this.drawSprite(this.weapons[this.player.stats[1]] >> 24 & 255, this.screenWidth * 8 / 10, 18, screen);
                  }

                  for(int i = 0; i < 5; ++i) {
                     this.drawSprite(103, 15 + 14 * i, 18, screen);
                  }
               }

               if (this.gameState == 1 && (this.missionFlags & 1) != 0) {
                  this.drawOffscreenMarker(screen);
               }

               screen.setClip(0, 0, this.screenWidth, this.screenHeight);
               screen.setColor(65280);
               if (this.levelNumber == 8) {
                  // Score mode shows the running score at the bottom right.
                  screen.drawString(new StringBuffer().append("").append(this.score).append(" ").toString(), this.screenWidth - 2, this.screenHeight - 4, Graphics.BOTTOM | Graphics.RIGHT);
               }

               screen.setColor(8870955);
               screen.fillRect(15 + healthWidth - 7, 5, 70 - healthWidth, 14);
               if (this.gameState == 2) {
                  screen.setClip(0, 0, this.screenWidth, this.screenHeight);
                  screen.setColor(6560000);
                  // In state 2 the text page is drawn in a framed box over the play view.
                  screen.fillRect(5, this.screenHeight - this.viewHeight + 10, this.viewWidth - 10, this.viewHeight - 20);
                  screen.setColor(16777215);
                  screen.drawRect(5, this.screenHeight - this.viewHeight + 10, this.viewWidth - 10, this.viewHeight - 20);
                  this.drawScrollText(screen, 10, this.screenHeight - this.viewHeight + 10, 16777215);
                  this.redraw = false;
               }

               this.redraw = false;
            }

            this.tilesDrawn = 0;
         }

         if (this.idleFrames < 25) {
            ++this.idleFrames;
         }
      } catch (Exception e) {
      }

      g.drawImage(frame, 0, 0, Graphics.TOP | Graphics.LEFT);
   }

   /**
    * Sets the text box size. visibleLines reserves two lineHeights for the scroll arrows: height
    * 100, lineHeight 14 and font height 15 give (100 − 28) / 15 = 4 lines.
    */
   public void setViewport(int width, int height) {
      this.viewportWidth = width;
      this.viewportHeight = height;
      this.visibleLines = (this.viewportHeight - this.lineHeight * 2) / this.font.getHeight();
   }

   /**
    * Moves forward one page if lines remain below. Otherwise it drops wrappedLines and returns
    * false, which callers treat as the end of the text.
    */
   public boolean scrollDown() {
      if (this.scrollOffset + this.visibleLines < this.lineCount) {
         this.scrollOffset += this.visibleLines;
         this.repaintNow();
         return true;
      } else {
         this.wrappedLines = null;
         return false;
      }
   }

   /**
    * Moves back one page, stopping at the first.
    */
   public void scrollUp() {
      this.scrollOffset -= this.visibleLines;
      if (this.scrollOffset < 0) {
         this.scrollOffset = 0;
      }

      this.repaintNow();
   }

   /**
    * Replaces the first %WK with 0 and the first %MK with #, the number-0 and pound keys that
    * onKeyPressed handles. It then breaks the text at spaces into at most 40 lines no wider than
    * viewportWidth and resets scrolling to the first page. A word wider than the viewport gets a
    * line of its own.
    */
   public void wrapText(String text) {
      int keyIndex = text.indexOf("%WK");
      if (keyIndex >= 0) {
         text = new StringBuffer().append(text.substring(0, keyIndex)).append("0").append(text.substring(keyIndex + 3)).toString();
      }

      int mapKeyIndex = text.indexOf("%MK");
      if (mapKeyIndex >= 0) {
         text = new StringBuffer().append(text.substring(0, mapKeyIndex)).append("#").append(text.substring(mapKeyIndex + 3)).toString();
      }

      this.wrappedLines = new String[40];
      this.lineCount = 0;
      this.scrollOffset = 0;
      int lastBreak = -1;
      int lineStart = 0;
      int searchFrom = 0;

      // Example: if "aa bb" fits but "aa bb cc" does not, lastBreak moves to 2, then 5. Reaching
      // the end of text emits "aa bb" and starts at 6, and "cc" is then emitted on its own line.
      while(lineStart < text.length()) {
         int wordEnd = text.indexOf(32, searchFrom);
         if (wordEnd == -1) {
            wordEnd = text.length();
         }

         String line = text.substring(lineStart, wordEnd);
         int lineWidth = this.font.stringWidth(line);
         if (lineWidth <= this.viewportWidth && wordEnd != text.length()) {
            lastBreak = wordEnd;
            searchFrom = wordEnd + 1;
            continue;
         }

         if (lastBreak != -1 && lineStart < lastBreak) {
            // At the end of the text, a last word that still fits joins the current line.
            if (wordEnd == text.length() && lineWidth <= this.viewportWidth) {
               lastBreak = text.length();
            }

            this.wrappedLines[this.lineCount] = text.substring(lineStart, lastBreak);
            ++this.lineCount;
            lineStart = lastBreak + 1;
            searchFrom = lineStart;
            continue;
         }

         this.wrappedLines[this.lineCount] = line;
         ++this.lineCount;
         lineStart = wordEnd;
      }

      for(int i = this.lineCount; i < this.wrappedLines.length; ++i) {
         this.wrappedLines[i] = null;
      }

   }

   /**
    * Draws the visible page of wrappedLines starting lineHeight + 1 below y. An up arrow at the
    * top marks earlier pages and a down arrow at the bottom marks later ones. On the last page a
    * nonzero colour adds a close box instead of the down arrow; colour 0, used on the loading
    * screen, leaves it out.
    */
   public void drawScrollText(Graphics g, int x, int y, int color) {
      int top = y;
      g.setFont(this.font);
      int centerX = x + this.viewportWidth / 2;
      int bottom = top + this.viewportHeight;
      if (this.scrollOffset > 0) {
         drawStripes(g, centerX, top, 1, this.lineHeight * 3 >> 2);
      }

      if (this.scrollOffset + this.visibleLines < this.lineCount) {
         drawStripes(g, centerX, bottom, -1, this.lineHeight * 3 >> 2);
      } else if (color != 0) {
         int boxY = top + this.viewportHeight - this.lineHeight;
         int boxX = centerX - this.lineHeight / 2;
         g.setColor(16711680);
         g.fillRect(boxX, boxY, this.lineHeight, this.lineHeight);
         g.setColor(16777215);
         g.drawLine(boxX + 2, boxY + 2, boxX + this.lineHeight - 2, boxY + this.lineHeight - 2);
         g.drawLine(boxX + 2, boxY + this.lineHeight - 2, boxX + this.lineHeight - 2, boxY + 2);
         g.setColor(0);
         g.drawRect(boxX, boxY, this.lineHeight, this.lineHeight);
      }

      g.setColor(color);
      int lineY = top + (this.lineHeight + 1);

      for(int line = this.scrollOffset; line < this.lineCount && line - this.scrollOffset < this.visibleLines; ++line) {
         g.drawString(this.wrappedLines[line], x, lineY, Graphics.TOP | Graphics.LEFT);
         lineY += this.font.getHeight();
      }

   }

   /**
    * Draws a triangle size rows tall with its apex at (x, y), widening one pixel per side per row
    * in direction (1 downward, −1 upward). Each row has a black outline with a fill inside, and
    * the fill colour rises by 0x111100 per row.
    */
   public static void drawStripes(Graphics g, int x, int y, int direction, int size) {
      int color = 16776960 - 1118464 * (size - 1);

      for(int i = 0; i < size; ++i) {
         g.setColor(0);
         int lineY = y + i * direction;
         g.drawLine(x - i, lineY, x + i, lineY);
         if (i != 0 && i != size - 1) {
            g.setColor(color);
            g.drawLine(x + 1 - i, lineY, x - 1 + i, lineY);
         }

         color += 1118464;
      }

   }

   /**
    * Handles the level lists. The BACK command (okCommand) leaves the main menu for state 8, or
    * returns from level select to the main menu. Choosing a level starts it only if its levelStars
    * value is nonzero. In the main menu, item 0 opens level select and item 1 starts score mode as
    * level 8.
    */
   public synchronized void commandAction(Command command, Displayable displayable) {
      super.commandAction(command, displayable);
      Display display = Display.getDisplay(this.midlet);
      if (displayable == this.levelList) {
         List current = (List)display.getCurrent();
         if (command == okCommand) {
            if (this.gameState == 6) {
               this.gameState = 8;
               this.hideMenu();
               return;
            }

            if (this.gameState == 5) {
               this.hideMenu();
               this.showLevelMenu();
               return;
            }
         } else {
            switch(this.gameState) {
            case 5:
               this.levelNumber = current.getSelectedIndex() + 1;
               // A locked level (value 0) ignores the selection and leaves the list shown.
               if (this.levelStars[this.levelNumber - 1] != 0) {
                  this.gameState = stateLoadLevel;
                  this.hideMenu();
               }
               break;
            case 6:
               switch(current.getSelectedIndex()) {
               case 0:
                  this.showLevelSelect();
                  return;
               case 1:
                  // Score mode is level 8 with a target score of 100.
                  this.levelNumber = 8;
                  this.targetScore = 100;
                  this.gameState = stateLoadLevel;
                  this.hideMenu();
                  return;
               default:
                  break;
               }
               break;
            default:
               break;
            }
         }
      }

   }

   /**
    * Builds the two-item main menu list, sets state 6 and shows it.
    */
   private void showLevelMenu() {
      this.levelList = new List(GameMIDlet.getString(43), List.IMPLICIT);
      okCommand = new Command(GameMIDlet.getString(44), Command.BACK, 2);
      this.gameState = 6;

      try {
         this.levelList.append(GameMIDlet.getString(40), null);
         this.levelList.append(GameMIDlet.getString(41), null);
      } catch (Exception e) {
      }

      this.levelList.addCommand(okCommand);
      this.levelList.setCommandListener(this);
      this.showLevelList();
   }

   /**
    * Builds the seven-level list with an icon per levelStars value, sets state 5, selects the
    * current level and shows the list. If an icon fails to load, its entry has no image.
    */
   private void showLevelSelect() {
      this.levelList = new List(GameMIDlet.getString(42), List.IMPLICIT);
      okCommand = new Command(GameMIDlet.getString(44), Command.BACK, 2);
      this.gameState = 5;

      for(int level = 1; level < 8; ++level) {
         Image icon = null;

         try {
            icon = Image.createImage(this.levelIconPaths[this.levelStars[level - 1]]);
         } catch (Exception e) {
         }

         this.levelList.append(GameMIDlet.getString(44 + level), icon);
         if (this.levelStars[level - 1] > 2) {
            ++this.starCount;
         }
      }

      this.levelList.setTitle(GameMIDlet.getString(42));
      this.levelList.addCommand(okCommand);
      this.levelList.setCommandListener(this);
      if (this.levelNumber > 0 && this.levelNumber < 8) {
         this.levelList.setSelectedIndex(this.levelNumber - 1, true);
      }

      this.showLevelList();
   }

   public void showLevelList() {
      Display.getDisplay(this.midlet).setCurrent(this.levelList);
   }

   /**
    * Shows this canvas again and drops the list, so update builds a new one on the next menu
    * visit.
    */
   private void hideMenu() {
      Display.getDisplay(this.midlet).setCurrent(this);
      this.levelList = null;
   }

   /**
    * Marks a saved game as available when SaveData exists with exactly one record. Opening with
    * create false throws when the store is missing, and that counts as no save.
    */
   public void initialize(Object host) throws Exception {
      super.initialize(host);
      this.owner = (MidletHost)host;

      try {
         RecordStore store = RecordStore.openRecordStore("SaveData", false);
         if (store.getNumRecords() == 1) {
            this.hasSave = true;
            this.canContinue = true;
            this.hideNotify();
         } else {
            this.hasSave = false;
            this.canContinue = false;
         }

         store.closeRecordStore();
      } catch (Exception e) {
         this.hasSave = false;
         this.canContinue = false;
      }

   }

   /**
    * Returns the score kept from the last finished score-mode run; 0 otherwise.
    */
   public int getScore() {
      return this.savedScore;
   }

   public void onKeyRepeated(int keyCode, int gameAction) {
   }

   /**
    * Starts a new session: it resets the game-over and continue state, deletes any saved snapshot,
    * frees the level and enters state 13 so update shows the main menu.
    */
   public void start() {
      this.gameOver = false;
      this.savedScore = 0;
      this.canContinue = true;
      super.start();
      if (this.hasSave) {
         try {
            RecordStore store = RecordStore.openRecordStore("SaveData", false);
            // Both the record and the store are deleted, so the new session cannot restore the old
            // snapshot.
            store.deleteRecord(store.getNextRecordID() - 1);
            store.closeRecordStore();
            this.hasSave = false;

            try {
               RecordStore.deleteRecordStore("SaveData");
            } catch (Exception e) {
            }
         } catch (Exception e) {
         }
      }

      this.clearLevel(false);
      this.gameState = 13;
   }

   /**
    * Clearing pressedKeys keeps keys from staying held across the pause; the current sound stops.
    */
   public void pause() {
      super.pause();
      this.pressedKeys = 0;
      this.redraw = true;
      SoundManager.stopCurrent();
   }

   /**
    * With a save pending, state 16 makes update restore it; the play states and state 16 restart
    * track 7.
    */
   public void resume() {
      super.resume();
      this.redraw = true;
      this.idleFrames = 0;
      if (this.hasSave) {
         this.gameState = 16;
      }

      if (this.gameState == 1 || this.gameState == 16 || this.gameState == 2) {
         SoundManager.playTrack(7);
      }

   }

   /**
    * Level progress is written whenever the screen stops.
    */
   public void stop() {
      super.stop();
      this.saveLevels();
   }

   /**
    * A snapshot is taken only while a map is loaded, since clearLevel(false) sets tileMap to null;
    * progress is then written.
    */
   public void release() {
      if (this.tileMap != null) {
         this.saveGame();
      }

      this.saveLevels();
   }

   public boolean isCanContinue() {
      return this.canContinue;
   }

   public boolean isGameOver() {
      return this.gameOver;
   }
}
