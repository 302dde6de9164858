/*
 * Runs the in-game overlay of a MIDP role-playing game: the field layer of floating texts, a pause
 * menu with attribute, skill, equipment and item pages, shop screens, choice dialogs and a
 * turn-based battle. Each tick, updateFrame plays queued script events through actionTable, opens
 * pending dialogs flagged in stateTable and advances the battle; processKey routes one key, and
 * paintScreen draws the current page. The static screenMode selects the page for both input and
 * drawing, and the static battlePhase drives the battle state machine inside mode 9. The list
 * builders fill visibleIndices, visibleCount, pageSize, pageStart and cursorRow, which the paint
 * methods and scroll handlers then read, so a list must be built before its page is shown. Heroes,
 * itemTable, itemCounts, skillTable and silver are public statics that hold the game state.
 */
package Welberel;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameScreen {
   /**
    * Source for reward rolls, enemy levels, enemy targets and the sprite shake. Every
    * Math.abs(nextInt() % n) use here yields a value in 0..n-1, while the unwrapped % 2 used for
    * the shake yields -1..1.
    */
   private Random random = new Random();
   /**
    * Event number waiting to be played by updateFrame, or -1 for none. It also indexes
    * actionTable, so any value other than -1 must be a valid row of that table.
    */
   private byte pendingKey = -1;
   /**
    * Script row per event. Column 0 is a played flag, set by updateFrame and cleared by handleKey
    * and reset. Column 1 picks the follow-up: 0 stops, 1 queues the event in column 2, and 2 opens
    * the dialog in column 2. For example, row 2 {0, 2, 0} makes event 2 open dialog 0, and row 22
    * {0, 1, 23} queues event 23 after event 22. Row 0 chains to -1, which ends the chain.
    */
   private byte[][] actionTable = new byte[][]{{0, 1, -1}, {0, 1, -1}, {0, 2, 0}, {0, 0, -1}, {0, 0, -1}, {0, 0, -1}, {0, 0, -1}, {0, 0, -1}, {0, 2, 1}, {0, 0, -1}, {0, 0, -1}, {0, 2, 2}, {0, 0, -1}, {0, 0, -1}, {0, 0, -1}, {0, 0, -1}, {0, 0, -1}, {0, 0, -1}, {0, 0, -1}, {0, 2, 3}, {0, 0, -1}, {0, 0, -1}, {0, 1, 23}, {0, 0, -1}, {0, 0, -1}, {0, 0, -1}, {0, 0, -1}, {0, 0, -1}, {0, 0, -1}, {0, 0, -1}, {0, 0, -1}, {0, 0, -1}};
   /**
    * State row per dialog. Column 0 marks the dialog as opened, which blocks updateFrame from
    * opening it again. Column 1 decides what confirming does in handleTalkKey for dialog 0: 0
    * closes it, 1 queues the event in column 2, and 2 opens the dialog in column 2. Column 3
    * records the line chosen in dialogs 2 and 3.
    */
   private byte[][] stateTable = new byte[][]{{0, 0, -1, -1}, {0, 0, -1, -1}, {0, 0, -1, -1}, {0, 0, -1, -1}};
   /**
    * Choice lines per dialog. talkIndex picks the row and dialogLine the highlighted line, and
    * paintDialogText wraps each line to the panel width.
    */
   private String[][] dialogOptions = new String[][]{{"1．算你们找对人了。", "2．这个我不太在行。"}, {"1．好好努力呀。", "2．江湖险恶呐……"}, {"1．好的，我帮你。", "2．算了吧，我很忙。"}, {"1．好吧，我帮你！", "2．我没兴趣。"}};
   /**
    * Hero picked on page 13, either 0 or 1, flipped by keys 2 and 3. The item page uses it as the
    * hero index for potion previews, and handleUseItemKey uses it to choose who receives the item.
    * paintSelectDialog uses it for the highlight row.
    */
   private int choiceIndex = 0;
   /**
    * Current page: 0 field, 2 main menu, 3 attributes, 4 skills, 5 equipment, 6 items, 7 dialog, 8
    * shop entry, 9 battle, 10 equipment purchase, 11 selling, 12 medicine purchase, 13 hero
    * picker. paintScreen and processKey both switch on this value.
    */
   public static byte screenMode = 0;
   /**
    * Page restored when a dialog or the main menu closes. updateFrame and the key-5 branch of
    * processKey store it before they switch pages.
    */
   private byte previousScreen = 0;
   /**
    * Tick counter for the 12-tick pauses in battle phases 9, 15 and 18. Each of those phases sets
    * it back to 0 before it moves on, so the next pause starts fresh.
    */
   private short frameTimer = 0;
   /**
    * Width of the black bars that close in from both screen edges in phases 10, 11, 16 and 17. It
    * moves 6 px per tick between 0 and half the screen width.
    */
   private int slideOffset = 0;
   private short stepCounter = 0;
   /**
    * Horizontal shift added to enemy sprites and to enemy floating texts while heroes charge in
    * phase 7, growing 5 px per tick. The fade phases, phase 12 and the command handlers set it
    * back to 0.
    */
   private short scrollX = 0;
   /**
    * Shift applied to heroes that have no target, growing 12 px per tick in phase 7 while the
    * attackers close in. It is reset together with scrollX.
    */
   private int battleShift = 0;
   /**
    * Focused command button, 0..4. It indexes buttonRects, buttonIcons and menuCommands, and
    * handleBattleCommand moves it through a neighbour table.
    */
   private int buttonFocus = 0;
   /**
    * Battle state: 0 choose hero, 1 choose enemy, 2 choose ally, 3 command pad, 4 skill list, 5
    * item list, 6 to 9 hero attack, 10 and 11 fade, 12 to 15 enemy attack, 16 and 17 fade back to
    * phase 0, 18 victory.
    */
   public static int battlePhase = 0;
   private short buttonWidth = 22;
   private short buttonHeight = 22;
   /**
    * Left edge of the centre button. For example, a 128 px wide screen gives (128 - 22) / 2 = 53.
    */
   private int buttonBaseX = (MainCanvas.screenWidth - this.buttonWidth) / 2;
   private int buttonBaseY = (MainCanvas.screenHeight - this.buttonHeight) / 2;
   /**
    * Top-left corners of the five buttons, laid out as a plus: 0 left, 1 up, 2 centre, 3 right, 4
    * down. Each is one button size away from the centre.
    */
   private int[][] buttonRects = new int[][]{{this.buttonBaseX - this.buttonWidth, this.buttonBaseY}, {this.buttonBaseX, this.buttonBaseY - this.buttonHeight}, {this.buttonBaseX, this.buttonBaseY}, {this.buttonBaseX + this.buttonWidth, this.buttonBaseY}, {this.buttonBaseX, this.buttonBaseY + this.buttonHeight}};
   private Font font;
   /**
    * Sprite rectangles {srcX, srcY, width, height} in eventImage. Entries 0..4 are the command
    * icons. Entry 5 is the 22x22 button face drawn under every icon. Entry 6 is the marker beside
    * attacking heroes in phase 8, and entry 7 the marker beside enemies in phase 15.
    */
   private short[][] buttonIcons = new short[][]{{66, 32, 12, 12}, {23, 94, 10, 12}, {22, 107, 12, 12}, {66, 44, 8, 12}, {78, 32, 12, 12}, {0, 98, 22, 22}, {35, 65, 15, 12}, {51, 63, 9, 19}};
   private String[] statusLabels = new String[]{"战斗胜利", "经验：", "金钱：", "道具：", "升级："};
   private String[] menuCommands = new String[]{"攻击", "防御", "绝招", "物品", "逃跑"};
   private String[] attributeNames = new String[]{"臂力", "根骨", "敏捷", "悟性"};
   private String[] skillStatNames = new String[]{"等级", "经验", "生命", "内力", "攻击", "防御", "命中", "闪避", "负重"};
   private String[] skillNames = new String[]{"妙手空空", "双连斩", "玉女穿梭", "气疗术", "醉八仙", "郎情妾意", "狂暴", "怜香惜玉", "清心诀", "狂风诀"};
   private String[] skillColumnHeaders = new String[]{"技能名称 ", " 经验 ", " 等级"};
   private String[] equipSlotNames = new String[]{"衣服：", "鞋子：", "武器："};
   private String[] itemColumnHeaders = new String[]{"名 称   ", "数 量 ", "使用等级"};
   /**
    * Per skill {cost, target mode}. handleSkillKey requires the hero's current stat 3 to be at
    * least the cost. Mode 0 goes to enemy choice for the caster, mode 1 pays the cost and goes to
    * ally choice, and mode 2 goes to enemy choice with the skill selected for the whole party.
    */
   public static byte[][] learnCosts = new byte[][]{{20, 0}, {50, 0}, {40, 0}, {30, 1}, {60, 0}, {100, 2}, {0, 0}, {10, 3}, {50, 1}, {50, 0}};
   private boolean pendingSkillCast = false;
   private boolean pendingItemUse = false;
   /**
    * Three text slots {x, y, value, item}. An x of 0 marks a free slot. An item of -1 shows the
    * number in value; any other item shows that item's name.
    */
   private int[][] floatingTexts = new int[][]{{0, 0, 0, -1}, {0, 0, 0, -1}, {0, 0, 0, -1}};
   public String[] itemNames = new String[]{"金创药", "小还丹", "布衣", "皮衣", "铁甲", "玉蟒袍", "金甲圣衣", "皮鞋", "皮靴", "虎皮靴", "铁剑", "青锋剑", "玄铁剑", "青钢刺", "峨眉刺", "玄冰刺", "追魂镖", "蚊须针", "蜈蚣镖", "老白干", "花雕", "女儿红", "竹叶青", "草鞋", "妙法莲华", "狂风诀书", "没偷到", "银子+50"};
   /**
    * Column of an itemTable row that marks an item as offered (1). buildTalentList reads it
    * through this field, while buildEquipList and buildShopList read column 11 directly.
    */
   private byte usableColumn = 11;
   /**
    * Column holding the category that buildTalentList matches against categoryIndex.
    * buildInventoryList reads the same column 1 directly.
    */
   private byte categoryColumn = 1;
   /**
    * Column holding the price used for buying, selling and the price columns on screen.
    */
   private byte priceColumn = 10;
   private byte levelColumn = 9;
   /**
    * Item table, 26 rows by 13 columns. The code here reads column 0 as kind, 1 as category, 2 and
    * 3 as a stat index and amount, 5 and 6 as an attribute index and amount, 8 as the required
    * level minus one, 10 as price, 11 as the offered flag, and 12 as the hero step allowed to
    * equip it (0 for any).
    */
   public static short[][] itemTable = new short[26][13];
   /**
    * Owned count per item id, parallel to itemTable.
    */
   public static byte[] itemCounts = new byte[itemTable.length];
   /**
    * Row buffer shared by every list page. It holds up to 10 ids, with -1 for empty. Builders
    * reset it, and paint and key handlers take visibleIndices[pageStart + cursorRow] as the
    * selected id.
    */
   private int[] visibleIndices = new int[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
   /**
    * Indices into heroes of the current party members, filled in order by collectHeroes. Entries
    * past partySize are -1.
    */
   private int[] partyIndices = new int[]{-1, -1};
   /**
    * Selected tab. moveUp and moveDown wrap it over three values, while the shop handlers flip it
    * between 0 and 1.
    */
   private int categoryIndex = 0;
   private int visibleRows = 4;
   /**
    * Highlighted row within the page, 0..pageSize-1. Highlight bars are drawn at cursorRow *
    * lineHeight below the first row.
    */
   private int cursorRow = 0;
   /**
    * Number of ids the last builder placed in visibleIndices.
    */
   private int visibleCount = 0;
   /**
    * Rows drawn per page. Builders cap it at visibleCount, so an empty list gives 0 and the row
    * loops draw nothing.
    */
   private int pageSize = 5;
   /**
    * Index in visibleIndices of the first drawn row. It is nonzero only after scrolling past the
    * page, or on the attribute page when buildSkillMenu skips the attributes.
    */
   private int pageStart = 0;
   /**
    * Row pitch, equal to the font height plus 3 px. For example, a 12 px font gives 15 px rows.
    */
   private int lineHeight = 0;
   /**
    * Names for hero 0 and hero 1, which reset passes to BattleState.setup and the hero picker
    * lists.
    */
   private String[] heroNames = new String[]{"慕成雪", "云青青"};
   private String[] priceHeaders = new String[]{"名 称    ", " 价 格"};
   private String[] itemCategories = new String[]{"武器 ", "护具 ", "其他  "};
   private String[] mainMenuItems = new String[]{"属 性", "技 能", "装 备", "物 品"};
   private String[] equipCategories = new String[]{"武器 ", "护具 "};
   private String[] shopHeaders = new String[]{"名 称 ", " 价 格   ", "使用等级"};
   private String[] medicineHeaders = new String[]{"药品 "};
   private String[] bagHeaders = new String[]{"名 称   ", " 数量   ", "价格"};
   /**
    * Sprite rectangles in eventImage. Entries 0 and 1 are the two frames of the bobbing pointer,
    * chosen by bobOffset; their extra two values are anchor points used by drawMenuList. Entries 2
    * and 3 are the hero pictures on the status pages, chosen by the hero's getSlot() value.
    */
   private short[][] cursorSprites = new short[][]{{35, 82, 16, 6, 36, 84}, {35, 88, 16, 4, 36, 89}, {32, 0, 15, 18}, {36, 98, 16, 13}, {44, 53, 16, 16}};
   /**
    * Battle frames per sprite set (hero slot minus 2) and pose. Pose 0 is the idle frame, and its
    * height places the power bars and the target arrow.
    */
   private short[][][] characterSprites = new short[][][]{{{22, 32, 22, 33}, {0, 33, 22, 31}, {44, 32, 22, 31}, {0, 65, 34, 29}, {22, 32, 22, 33}}, {{51, 0, 24, 27}, {75, 1, 26, 25}, {101, 1, 26, 26}}};
   /**
    * Frame counter per sprite set into heroHitSeq, advanced in phase 7.
    */
   private byte[] heroFrameIndex = new byte[]{0, 0};
   /**
    * Pose currently drawn for a hero, an index into characterSprites[spriteSet].
    */
   private byte[] heroPose = new byte[]{0, 0};
   /**
    * Step per enemy type into enemyAttackSeq during phase 14. It is shared by every unit of that
    * type.
    */
   private byte[] battleTurnStep = new byte[]{0, 0, 0, 0};
   /**
    * Frame counter per enemy type into enemyAnimSeq during phase 13.
    */
   private byte[] enemyFrameIndex = new byte[]{0, 0, 0, 0};
   /**
    * Pose per enemy type, an index into enemySprites[type] used by paintBattleTransition.
    */
   private byte[] enemyPose = new byte[]{0, 0, 0, 0};
   /**
    * Pose sequence per enemy type played while striking. Reaching its last step deals the damage
    * in updateEnemyAttacks.
    */
   private byte[][] enemyAttackSeq = new byte[][]{{2, 0, 0, 1, 1}, {2, 0, 0, 1, 1}, {2, 0, 0, 1, 1}};
   /**
    * Pose sequence looped while enemies advance in phase 13.
    */
   private byte[][] enemyAnimSeq = new byte[][]{{0, 0, 0, 0, 2, 2, 2}, {0, 0, 0, 0, 2, 2, 2}, {0, 0, 0, 0, 2, 2, 2}};
   /**
    * Overlay rectangles {srcX, srcY, width, height, offsetX, offsetY}, drawn over an enemy whose
    * current frame array has more than eight values.
    */
   private short[][] effectSprites = new short[][]{{131, 22, 17, 5, 25, 11}, {123, 53, 13, 4, 27, 21}};
   /**
    * Frames per enemy type and pose in monsterImage. A frame array longer than eight values
    * triggers the matching overlay from effectSprites.
    */
   private short[][][] enemySprites = new short[][][]{{{0, 0, 25, 26}, {127, 0, 25, 22, 139, 21, 25, 11, 131, 22, 17, 5}, {0, 29, 22, 27}}, {{26, 0, 25, 28}, {123, 28, 28, 25, 135, 52, 1, 1, 1, 1}, {38, 30, 26, 26}}, {{22, 28, 16, 31}, {64, 28, 24, 30}, {105, 27, 16, 32}}};
   /**
    * Attack frame counter per sprite set in phase 8. Reaching the end of heroAttackSeq resolves
    * that hero's hit.
    */
   private byte[] attackFrameIndex = new byte[]{0, 0, 0, 0};
   /**
    * Pose sequence per sprite set played in phase 8 while a hero strikes.
    */
   private byte[][] heroAttackSeq = new byte[][]{{2, 2, 2, 3, 3, 3, 3, 3}, {0, 0, 0, 2, 2, 2}};
   /**
    * Pose sequence per sprite set looped in phase 7 while heroes charge.
    */
   private byte[][] heroHitSeq = new byte[][]{{0, 0, 1, 1, 2, 2, 1, 1}, {1, 1, 2, 2, 2}};
   /**
    * Rectangles {srcX, srcY, width, height} in eventImage for arrows 0..3. Arrows 0 and 1 flank
    * hero pictures and mark targets; arrows 2 and 3 are the up and down arrows of the scroll bar.
    */
   public short[][] arrowSprites = new short[][]{{90, 39, 3, 5}, {93, 39, 3, 5}, {91, 32, 5, 3}, {91, 35, 5, 3}};
   /**
    * Cycle read one step per updateFrame. bobOffset takes 0, 0, 1, 1, which becomes a 2 px bob
    * wherever it is doubled.
    */
   private byte[] bobOffsets = new byte[]{0, 0, 1, 1};
   private byte bobIndex = 0;
   private byte bobOffset = 0;
   /**
    * Width of the main menu panel drawn by drawMenuList.
    */
   private byte panelWidth = 70;
   /**
    * Vertical padding inside the dialog and main menu panels.
    */
   private byte padding = 6;
   /**
    * Size of the panel corner squares, also used as the inset for dialog text.
    */
   private byte borderSize = 4;
   /**
    * Main menu row. scrollUp and scrollDown wrap it over mainMenuItems.
    */
   private int menuCursor = 0;
   /**
    * Party member under the cursor, an index into partyIndices rather than into heroes.
    */
   private int partyCursor = 0;
   /**
    * Party member who opened the ally choice in phase 2. That member's target is cleared when the
    * choice resolves.
    */
   private int targetPartyIndex = 0;
   private int partySize = 0;
   /**
    * Party members who have committed a command this round. When it equals partySize, the round
    * moves to the attack phases.
    */
   private int actedCount = 0;
   public static BattleState[] heroes = new BattleState[2];
   /**
    * Stats per enemy kind, {base level, then offsets for unit columns 1, 2, 4 and 5}. spawnUnit
    * computes (level - base + offset) * 5. For kind 0 {1, 5, 5, 3, 1} at level 4, columns 1 and 2
    * get 40, column 4 gets 30 and column 5 gets 20; health uses the column 2 offset times 20,
    * giving 160.
    */
   private byte[][] skillLevelTable = new byte[][]{{1, 5, 5, 3, 1}, {1, 2, 6, 8, 1}, {1, 9, 9, 1, 1}, {1, 10, 10, 5, 8}};
   /**
    * Enemy templates. Column 0 is the type, 1 the minimum level, 3 the kind (a row of
    * skillLevelTable), 4 is copied to unit column 3, 6 and 7 give the money range, and 8 and 9 the
    * drop range.
    */
   public static short[][] skillTable = new short[19][10];
   // columns: 0 type, 6 template row, 7 health, 8 full health, 9/10 position, 11 level, 12/13 step, 14 target hero, 15 acted
   private int[][] battleUnits = new int[][]{{-1, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0}, {-1, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0}, {-1, 0, 0, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -1, 0}};
   /**
    * Enemy under the arrow in phase 1, an index into enemySlots.
    */
   private int enemyCursor = 0;
   /**
    * Compact list of occupied battleUnits rows, rebuilt by layoutUnits. Only the first enemyCount
    * entries are set.
    */
   private int[] enemySlots = new int[]{-1, -1, -1, -1, -1};
   private int enemyCount = 0;
   /**
    * True while the stat point dialog of the attribute page takes the keys.
    */
   private boolean statPointMode = false;
   /**
    * Points tentatively added in that dialog, kept in 0..the hero's points.
    */
   private int pointsAllocated = 0;
   /**
    * Equipment slot row, 0..2, on page 5. buildHeroEquipList matches item kind minus 1 against it.
    */
   private int equipCursor = 0;
   /**
    * True while the equipment change list on page 5 takes the keys.
    */
   private boolean equipMode = false;
   /**
    * Open or pending dialog, or -1. updateFrame sets it from actionTable, and paintDialogText and
    * handleTalkKey read it.
    */
   private int talkIndex = -1;
   /**
    * Highlighted line of the open dialog. handleTalkKey wraps it at both ends.
    */
   private int dialogLine = 0;
   /**
    * Money. reset restores 300; buying, selling and victory change it.
    */
   public static int silver = 300;
   public static int sceneTimer = 0;
   /**
    * Experience granted after victory to each hero with a slot, computed by computeBattleStats.
    */
   private int battleReward = 0;
   private int silverGain = 0;
   /**
    * One drop roll per live unit, -1 for none. Only entry 0 is shown on the victory panel and
    * added to the bag.
    */
   private int[] dropItems = new int[]{-1, -1, -1};
   /**
    * Host used to play events, to check gameHost.isRunning() before a dialog opens, and to clear
    * its first entity after some dialog choices.
    */
   private GameScreen2 gameHost;

   public GameScreen(Font font, GameScreen2 gameHost) {
      this.gameHost = gameHost;
      this.font = font;
      // Row pitch comes from the font height, so every list and panel scales with the font given
      // here.
      this.lineHeight = this.font.getHeight() + 3;
   }

   /**
    * Starts a new game. It builds two fresh heroes and activates hero 0, fills the bag with 5 of
    * item 0, restores 300 money, and clears the played, opened and floating-text flags so events,
    * dialogs and texts can appear again.
    */
   void reset() {
      this.pendingKey = -1;
      this.talkIndex = -1;
      heroes = null;
      heroes = new BattleState[2];

      for(int i = 0; i < heroes.length; ++i) {
         heroes[i] = new BattleState(this);
      }

      heroes[0].setup(2, this.heroNames[0], 0);
      heroes[0].setActive(true);
      heroes[1].setup(3, this.heroNames[1], 1);
      this.actedCount = 0;

      for(int i = 0; i < itemCounts.length; ++i) {
         itemCounts[i] = 0;
      }

      itemCounts[0] = 5;
      silver = 300;

      for(int i = 0; i < this.stateTable.length; ++i) {
         this.stateTable[i][0] = 0;
      }

      for(int i = 0; i < this.actionTable.length; ++i) {
         this.actionTable[i][0] = 0;
      }

      // Only the x column is cleared, and that alone marks the slot as free.
      for(int i = 0; i < this.floatingTexts.length; ++i) {
         this.floatingTexts[i][0] = 0;
      }

   }

   /**
    * Adds one to an owned count. item must be a valid row of itemCounts.
    */
   void addItem(int item) {
      itemCounts[item]++;
   }

   /**
    * Makes hero 0 select the given skill through BattleState.
    */
   void learnSkill(int skill) {
      heroes[0].selectSkill(skill);
   }

   /**
    * Queues an event for updateFrame. Events 13 and 16 also set the active flag of heroes with
    * step 2 (off for 13, on for 16).
    */
   void handleKey(int key) {
      switch(key) {
      case 13:
         this.setSpecialHeroFlag(false);
         break;
      case 16:
         this.setSpecialHeroFlag(true);
         break;
      default:
         break;
      }

      this.pendingKey = (byte)key;
      // Clearing the played flag lets an event play again even if it has been played before;
      // without it, updateFrame would skip the event.
      this.actionTable[this.pendingKey][0] = 0;
   }

   /**
    * Enters battle at the command pad. The order matters: collectHeroes sets partySize and
    * partyIndices for layoutParty, and layoutUnits sets enemyCount, which computeBattleStats
    * divides by.
    */
   void startBattle() {
      this.collectHeroes();
      this.layoutParty();
      heroes[0].clearBattleFlags();
      heroes[1].clearBattleFlags();
      this.actedCount = 0;
      this.layoutUnits();
      this.computeBattleStats();
      screenMode = 9;
      battlePhase = 3;
      GameScreen2.inputLocked = true;

      // Attack counters start at 0, so phase 8 plays each hero's attack from its first pose.
      for(int i = 0; i < this.attackFrameIndex.length; ++i) {
         this.attackFrameIndex[i] = 0;
      }

   }

   /**
    * Fills battleReward, silverGain and dropItems from the live units. It divides by enemyCount and
    * partySize, so both must be nonzero. startBattle runs collectHeroes and layoutUnits first to
    * set them.
    */
   void computeBattleStats() {
      // Clears the rewards of the previous battle before the new rolls.
      this.battleReward = 0;
      this.silverGain = 0;
      int count = 0;
      int levelSum = 0;
      int heroRankSum = 0;
      int healthSum = 0;
      int moneySum = 0;

      // Drop entries without a live unit keep -1.
      for(int i = 0; i < this.dropItems.length; ++i) {
         this.dropItems[i] = -1;
      }

      int dropIndex = 0;

      for(int unit = 0; unit < this.battleUnits.length; ++unit) {
         if (this.battleUnits[unit][0] != -1) {
            // Sums for the averages below: unit levels, full health (column 8) and rolled money.
            levelSum += this.battleUnits[unit][11];
            healthSum += this.battleUnits[unit][8];
            int template = this.battleUnits[unit][6];
            if (skillTable[template][7] == 0) {
               moneySum += skillTable[template][6];
            } else {
               // The money roll is min + |r % (max - min)|, which falls in min..max-1. For
               // example, a range of 10 to 30 gives 10..29. A template with max 0 gives exactly
               // min.
               moneySum += skillTable[template][6] + Math.abs(this.random.nextInt() % (skillTable[template][7] - skillTable[template][6]));
            }

            if (skillTable[template][9] == 0) {
               this.dropItems[dropIndex] = skillTable[template][8];
            } else {
               // The drop roll uses the same form on columns 8 and 9.
               this.dropItems[dropIndex] = skillTable[template][8] + Math.abs(this.random.nextInt() % (skillTable[template][9] - skillTable[template][8]));
            }

            // A rolled drop value of 12 counts as no drop.
            if (this.dropItems[dropIndex] == 12) {
               this.dropItems[dropIndex] = -1;
            }

            // A drop is kept only when this roll is 0..20, which is 21 chances in 100.
            if (Math.abs(this.random.nextInt() % 100) > 20) {
               this.dropItems[dropIndex] = -1;
            }

            // dropIndex advances once per live unit, so drops line up with units in row order.
            ++dropIndex;
         }
      }

      // An average enemy level under 10 gives a flat 25 experience.
      if (levelSum / this.enemyCount < 10) {
         this.battleReward = 25;
      } else {
         for(int i = 0; i < this.partySize; ++i) {
            heroRankSum += heroes[this.partyIndices[i]].getRank();
         }

         // Otherwise the reward is (avgHealth + avgHealth * (avgLevel - avgRank)) / 40, with each
         // average truncated first. For example, healthSum 200 over 2 enemies gives 100; an
         // average level of 12 against an average rank of 10 gives (100 + 100 * 2) / 40 = 7.
         this.battleReward = (healthSum / this.enemyCount + healthSum / this.enemyCount * (levelSum / this.enemyCount - heroRankSum / this.partySize)) / 40;
         // When the party's average rank is at or above the enemies' average level, the result can
         // be 0 or negative, and it falls back to 25.
         if (this.battleReward <= 0) {
            this.battleReward = 25;
         }
      }

      // Only 49 rolls in 100 set silverGain. On the other rolls it stays 0. The victory phase adds
      // it to silver.
      if (Math.abs(this.random.nextInt() % 100) > 50) {
         // The money gained is the average rolled money per enemy. For example, rolls of 20 and 31
         // over 2 enemies give 25.
         this.silverGain = moneySum / this.enemyCount;
      }

   }

   /**
    * Draws the page chosen by screenMode. Modes 0 and 9 also run paintFloatingTexts, which moves
    * the texts as it draws them, so the texts only rise while one of those pages is shown.
    */
   void paintScreen(Graphics g) {
      switch(screenMode) {
      case 0:
         this.paintFloatingTexts(g);
         break;
      case 2:
         this.drawMenuList(g, this.mainMenuItems);
         break;
      case 3:
         this.paintCharacterInfo(g);
         break;
      case 4:
         this.paintSkillList(g);
         break;
      case 5: {
         // Equipment page: hero picture between arrows, the name, and one row per slot showing the
         // equipped item or a placeholder text.
         int left = 16;
         int top = 8;
         this.drawPanel(g, MainCanvas.screenWidth - 2, MainCanvas.screenHeight - 2);
         int hero = this.partyIndices[this.partyCursor];
         int slot = heroes[hero].getSlot();
         this.drawArrow(g, left - 8, top + 6, 0);
         this.drawSprite(left, top, this.cursorSprites[slot], g, GameScreen2.eventImage);
         this.drawArrow(g, left + this.cursorSprites[slot][2] + 5, top + 6, 1);
         int nameX = left + (this.cursorSprites[slot][2] + 24);
         g.setColor(255, 255, 0);
         g.drawString(heroes[hero].getName(), nameX, top + 4, 4 | 16);
         int y = top + this.lineHeight * 2;
         int x = 8;
         g.setColor(68, 37, 6);
         // Highlight bar under the slot row picked by equipCursor.
         g.fillRect(x, y + this.equipCursor * this.lineHeight, MainCanvas.screenWidth - 2 * x, this.lineHeight - 1);

         for(int slotIndex = 0; slotIndex < this.equipSlotNames.length; ++slotIndex) {
            g.setColor(255, 255, 0);
            g.drawString(this.equipSlotNames[slotIndex], x, y, 4 | 16);
            g.setColor(255, 255, 255);
            // getEquipped returns -1 for an empty slot.
            if (heroes[hero].getEquipped(slotIndex) == -1) {
               g.drawString("无装备", x + 48, y, 4 | 16);
            } else {
               g.drawString(this.itemNames[heroes[hero].getEquipped(slotIndex)], x + 48, y, 4 | 16);
            }

            y += this.lineHeight;
         }

         this.drawSoftKeys(g, "更换", "离开", 2, MainCanvas.screenHeight, MainCanvas.screenWidth - 2);
         // The change list is drawn over the page while equipMode is set.
         if (this.equipMode) {
            this.paintEquipChange(g);
         }
         break;
      }
      case 6:
         this.paintItemList(g);
         break;
      case 7:
         this.paintDialogText(g);
         break;
      case 8: {
         int width = MainCanvas.screenWidth;
         // Shop entry panel: full width, half height and centred, with buy on the left key and
         // sell on the right.
         int height = MainCanvas.screenHeight / 2;
         int left = (MainCanvas.screenWidth - width) / 2;
         int top = (MainCanvas.screenHeight - height) / 2;
         this.drawPanel(g, width, height);
         g.setColor(255, 255, 0);
         g.drawString("你来到了商店", left + 6, top + 6, 4 | 16);
         this.drawSoftKeys(g, "购买", "出售", 2, top + height - 5, width);
         break;
      }
      case 9:
         this.paintBattleState(g);
         this.paintFloatingTexts(g);
         break;
      case 10: {
         int x = 2;
         int top = this.drawTabBar(g, this.equipCategories);
         this.drawLabelRow(g, x, top, this.shopHeaders);
         // Equipment purchase list. Each row shows name, price, and required level as column 8
         // plus 1.
         int columnWidth = this.font.stringWidth(this.shopHeaders[0]) + 12;
         int y = top + this.lineHeight;
         g.setColor(68, 37, 6);
         g.fillRect(x, y + this.cursorRow * this.lineHeight, MainCanvas.screenWidth - 2 * x, this.lineHeight - 1);

         // Draws rows pageStart..pageStart+pageSize-1, which the builder keeps inside
         // visibleCount.
         for(int row = this.pageStart; row < this.pageStart + this.pageSize; ++row) {
            int item = this.visibleIndices[row];
            g.setColor(255, 255, 0);
            g.drawString(this.itemNames[item], x, y, 4 | 16);
            g.drawString(Integer.toString(itemTable[item][this.priceColumn]), x + columnWidth, y, 4 | 16);
            g.drawString(Integer.toString(itemTable[item][8] + 1), x + columnWidth * 2, y, 4 | 16);
            y += this.lineHeight;
         }

         y += 4;
         // Red strip below the list showing current money.
         g.setColor(255, 0, 0);
         g.fillRect(x, y - 2, MainCanvas.screenWidth - 2 * x, this.lineHeight + 1);
         g.setColor(255, 255, 255);
         g.drawString("银两：", x, y, 4 | 16);
         g.drawString(Integer.toString(silver), x + columnWidth, y, 4 | 16);
         this.drawSoftKeys(g, "购买", "离开", 2, MainCanvas.screenHeight, MainCanvas.screenWidth - 2);
         this.drawScrollBar(g, MainCanvas.screenHeight);
         break;
      }
      case 11:
         this.paintShopSell(g);
         break;
      case 12:
         this.paintShopBuy(g);
         break;
      case 13:
         this.paintSelectDialog(g);
         break;
      default:
         break;
      }

   }

   /**
    * Hero picker shown before the item page when two heroes are in the party. It draws a highlight
    * bar at choiceIndex, each hero name, and the pointer beside the chosen name;
    * cursorSprites[bobOffset] alternates between the pointer's two frames.
    */
   void paintSelectDialog(Graphics g) {
      int width = MainCanvas.screenWidth * 2 / 3;
      int height = MainCanvas.screenHeight / 2;
      this.drawPanel(g, width, height);
      int left = (MainCanvas.screenWidth - width) / 2;
      int top = (MainCanvas.screenHeight - height) / 2;
      this.drawSoftKeys(g, "确定", null, 0, top + height, width);
      int y = top + this.lineHeight / 2;
      g.setColor(68, 37, 6);
      g.fillRect(left + 4, y + this.choiceIndex * this.lineHeight, MainCanvas.screenWidth - 2 * (left + 4), this.lineHeight - 1);
      g.setColor(255, 255, 0);
      left += 4;

      for(int i = 0; i < this.heroNames.length; ++i) {
         g.drawString(this.heroNames[i], left + 20, y, 4 | 16);
         if (this.choiceIndex == i) {
            this.drawSprite(left, y + 4, this.cursorSprites[this.bobOffset], g, GameScreen2.eventImage);
         }

         y += this.lineHeight;
      }

   }

   /**
    * Medicine purchase list built by buildShopList: a single tab, with name, price and required
    * level per row, and the money strip below.
    */
   void paintShopBuy(Graphics g) {
      int x = 2;
      int top = this.drawTabBar(g, this.medicineHeaders);
      this.drawLabelRow(g, x, top, this.shopHeaders);
      // Column spacing here comes from the bag header width plus 2, so the columns sit closer than
      // in the equipment shop.
      int columnWidth = this.font.stringWidth(this.bagHeaders[0]) + 2;
      int y = top + this.lineHeight;
      g.setColor(68, 37, 6);
      g.fillRect(x, y + this.cursorRow * this.lineHeight, MainCanvas.screenWidth - 2 * x, this.lineHeight - 1);

      for(int row = this.pageStart; row < this.pageStart + this.pageSize; ++row) {
         int item = this.visibleIndices[row];
         g.setColor(255, 255, 0);
         g.drawString(this.itemNames[item], x, y, 4 | 16);
         g.drawString(Integer.toString(itemTable[item][this.priceColumn]), x + columnWidth, y, 4 | 16);
         g.drawString(Integer.toString(1 + itemTable[item][8]), x + columnWidth * 2, y, 4 | 16);
         y += this.lineHeight;
      }

      y += 4;
      g.setColor(255, 0, 0);
      g.fillRect(x, y - 2, MainCanvas.screenWidth - 2 * x, this.lineHeight + 1);
      g.setColor(255, 255, 255);
      g.drawString("银两：", x, y, 4 | 16);
      g.drawString(Integer.toString(silver), x + columnWidth, y, 4 | 16);
      this.drawSoftKeys(g, "购买", "离开", 2, MainCanvas.screenHeight, MainCanvas.screenWidth - 2);
      this.drawScrollBar(g, MainCanvas.screenHeight);
   }

   /**
    * Sell list built by buildMedicineList, with name, owned count and price per row. Selling pays
    * that listed price.
    */
   void paintShopSell(Graphics g) {
      int x = 2;
      int top = this.drawTabBar(g, this.equipCategories);
      this.drawLabelRow(g, x, top, this.bagHeaders);
      int columnWidth = this.font.stringWidth(this.shopHeaders[0]) + 12;
      int y = top + this.lineHeight;
      g.setColor(68, 37, 6);
      g.fillRect(x, y + this.cursorRow * this.lineHeight, MainCanvas.screenWidth - 2 * x, this.lineHeight - 1);

      for(int row = this.pageStart; row < this.pageStart + this.pageSize; ++row) {
         int item = this.visibleIndices[row];
         g.setColor(255, 255, 0);
         g.drawString(this.itemNames[item], x, y, 4 | 16);
         g.drawString(Integer.toString(itemCounts[item]), x + columnWidth + 12, y, 4 | 16);
         g.drawString(Integer.toString(itemTable[item][this.priceColumn]), x + columnWidth * 2, y, 4 | 16);
         y += this.lineHeight;
      }

      y += 4;
      g.setColor(255, 0, 0);
      g.fillRect(x, y - 2, MainCanvas.screenWidth - 2 * x, this.lineHeight + 1);
      g.setColor(255, 255, 255);
      g.drawString("银两：", x, y, 4 | 16);
      g.drawString(Integer.toString(silver), x + columnWidth, y, 4 | 16);
      this.drawSoftKeys(g, "卖掉", "离开", 2, MainCanvas.screenHeight, MainCanvas.screenWidth - 2);
      this.drawScrollBar(g, MainCanvas.screenHeight);
   }

   /**
    * Switches page. Page 12 builds its list here, because paintShopBuy reads visibleIndices on the
    * next paint.
    */
   void setScreen(byte mode) {
      screenMode = mode;
      GameScreen2.inputLocked = true;
      if (mode == 12) {
         this.buildShopList();
      }

   }

   /**
    * Draws the five command buttons of phase 3. Each gets a brown fill, the shared button face
    * (buttonIcons[5], reached as menuCommands.length) and its centred icon. The focused icon bobs
    * 2 px, a white frame marks the focus, and its label sits in the bottom-left corner.
    */
   void paintMenuBar(Graphics g) {
      int startX = 0;
      int startY = 0;

      for(int i = 0; i < this.menuCommands.length; ++i) {
         int x = this.buttonRects[i][0];
         int y = this.buttonRects[i][1];
         g.setColor(152, 79, 6);
         g.fillRect(x, y, this.buttonWidth, this.buttonHeight);
         this.drawSprite(x, y, this.buttonIcons[this.menuCommands.length], g, GameScreen2.eventImage);
         // Centres the icon in the button. For example, a 12 px icon in a 22 px button is offset 5
         // px.
         int iconX = x + (this.buttonWidth - this.buttonIcons[i][2]) / 2;
         int iconY = y + (this.buttonHeight - this.buttonIcons[i][3]) / 2;
         if (i == this.buttonFocus) {
            iconY += this.bobOffset * 2;
         }

         this.drawSprite(iconX, iconY, this.buttonIcons[i], g, GameScreen2.eventImage);
         g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      }

      g.setColor(255, 255, 255);
      g.drawRect(this.buttonRects[this.buttonFocus][0], this.buttonRects[this.buttonFocus][1], this.buttonWidth - 1, this.buttonHeight - 1);
      int labelX = 2;
      int labelY = MainCanvas.screenHeight - 14;
      g.setColor(248, 247, 213);
      g.fillRect(labelX, labelY, 26, 14);
      g.setColor(0);
      g.drawString(this.menuCommands[this.buttonFocus], labelX + 1, labelY + 1, 4 | 16);
   }

   /**
    * Skill list for phase 4, with a use button on the left.
    */
   void paintUseMenu(Graphics g) {
      this.paintSkillList(g);
      this.drawSoftKeys(g, "使用", null, 0, MainCanvas.screenHeight, MainCanvas.screenWidth - 2);
   }

   /**
    * Draws the battle by phase. Hero-turn phases use drawBattleScene, enemy-turn phases 12 to 16
    * use paintBattleTransition, and fade phases add black bars slideOffset wide from both edges.
    * Phase 5 shows only the item panel, and phase 18 shows the victory panel over the scene.
    */
   void paintBattleState(Graphics g) {
      switch(battlePhase) {
      case 0:
      case 2:
         this.drawBattleScene(g, false);
         break;
      case 1:
         this.drawBattleScene(g, false);
         break;
      case 3:
         this.drawBattleScene(g, false);
         this.paintMenuBar(g);
         break;
      case 4:
         this.drawBattleScene(g, false);
         this.paintUseMenu(g);
         break;
      case 5:
         this.paintItemUse(g);
         break;
      case 6:
         this.drawBattleScene(g, false);
         break;
      case 7:
      case 8:
      case 9:
         this.drawBattleScene(g, false);
         break;
      case 10:
         this.drawBattleScene(g, false);
         g.setColor(0);
         g.fillRect(0, 0, this.slideOffset, MainCanvas.screenHeight);
         g.fillRect(MainCanvas.screenWidth - this.slideOffset, 0, this.slideOffset, MainCanvas.screenHeight);
         break;
      case 11:
         this.drawBattleScene(g, false);
         g.setColor(0);
         g.fillRect(0, 0, this.slideOffset, MainCanvas.screenHeight);
         g.fillRect(MainCanvas.screenWidth - this.slideOffset, 0, this.slideOffset, MainCanvas.screenHeight);
         break;
      case 12:
         this.paintBattleTransition(g);
         break;
      case 13:
      case 14:
      case 15:
         this.paintBattleTransition(g);
         break;
      case 16:
         this.paintBattleTransition(g);
         g.setColor(0);
         g.fillRect(0, 0, this.slideOffset, MainCanvas.screenHeight);
         g.fillRect(MainCanvas.screenWidth - this.slideOffset, 0, this.slideOffset, MainCanvas.screenHeight);
         break;
      case 17:
         this.drawBattleScene(g, false);
         g.setColor(0);
         g.fillRect(0, 0, this.slideOffset, MainCanvas.screenHeight);
         g.fillRect(MainCanvas.screenWidth - this.slideOffset, 0, this.slideOffset, MainCanvas.screenHeight);
         break;
      case 18: {
         this.drawBattleScene(g, true);
         // Victory panel: title, experience with the count heroes[0].getLevelUps returns for that
         // amount, money, and the first drop if there is one.
         int width = MainCanvas.screenWidth - 4;
         int height = MainCanvas.screenHeight * 2 / 3;
         this.drawPanel(g, width, height);
         int x = 8;
         int y = (MainCanvas.screenHeight - height) / 2 + 6;
         int titleX = (MainCanvas.screenWidth - this.font.stringWidth(this.statusLabels[0])) / 2;
         g.setColor(255, 0, 0);
         g.drawString(this.statusLabels[0], titleX, y, 4 | 16);
         g.setColor(255, 255, 255);
         y += 4;
         int expY = y + this.lineHeight;
         g.setColor(255, 255, 0);
         g.drawString(this.statusLabels[1], x, expY, 4 | 16);
         g.setColor(255, 255, 255);
         g.drawString("+" + Integer.toString(this.battleReward), x + 30, expY, 4 | 16);
         g.setColor(255, 255, 0);
         g.drawString(this.statusLabels[4], MainCanvas.screenWidth / 2, expY, 4 | 16);
         g.setColor(255, 255, 255);
         // This is read during the phase 18 pause, before updateBattleState grants the experience.
         g.drawString("+" + Integer.toString(heroes[0].getLevelUps(this.battleReward)), 30 + MainCanvas.screenWidth / 2, expY, 4 | 16);
         int moneyY = expY + this.lineHeight;
         g.setColor(255, 255, 0);
         g.drawString(this.statusLabels[2], x, moneyY, 4 | 16);
         g.setColor(255, 255, 255);
         g.drawString("+" + Integer.toString(this.silverGain), x + 30, moneyY, 4 | 16);
         int dropY = moneyY + this.lineHeight;
         g.setColor(255, 255, 0);
         if (this.dropItems[0] != -1) {
            g.drawString(this.statusLabels[3], x, dropY, 4 | 16);
            g.setColor(255, 255, 255);
            // The name is taken at one below the stored drop value, the same index phase 18
            // increments in itemCounts.
            g.drawString("+" + this.itemNames[this.dropItems[0] - 1], x + 30, dropY, 4 | 16);
         }
         break;
      }
      default:
         break;
      }

   }

   /**
    * True when any party member currently targets the given battleUnits row. Phase 9 shakes such
    * enemies.
    */
   boolean isEngaged(int unit) {
      for(int i = 0; i < this.partySize; ++i) {
         int hero = this.partyIndices[i];
         if (heroes[hero].getTargetId() == unit) {
            return true;
         }
      }

      return false;
   }

   /**
    * Puts a unit from the given template into the first free battleUnits row; when all three rows
    * are taken, nothing happens. The level is the template minimum when that exceeds hero 0's
    * rank; for kind 3 it is the minimum, or twice the rank when the minimum is below it; otherwise
    * it is the minimum plus 0..6.
    */
   void spawnUnit(int template) {
      int heroRank = heroes[0].getRank();
      short kind = skillTable[template][3];

      for(int i = 0; i < this.battleUnits.length; ++i) {
         if (this.battleUnits[i][0] == -1) {
            this.battleUnits[i][0] = skillTable[template][0];
            if (skillTable[template][1] > heroRank) {
               this.battleUnits[i][11] = skillTable[template][1];
            } else if (kind == 3) {
               this.battleUnits[i][11] = skillTable[template][1];
               if (this.battleUnits[i][11] < heroRank) {
                  this.battleUnits[i][11] = heroRank * 2;
               }
            } else {
               this.battleUnits[i][11] = skillTable[template][1] + Math.abs(this.random.nextInt() % 7);
            }

            int level = this.battleUnits[i][11];
            // Stats come from skillLevelTable (see that field). Health starts full, with column 7
            // equal to column 8.
            this.battleUnits[i][1] = (level - this.skillLevelTable[kind][0] + this.skillLevelTable[kind][1]) * 5;
            this.battleUnits[i][2] = (level - this.skillLevelTable[kind][0] + this.skillLevelTable[kind][2]) * 5;
            this.battleUnits[i][3] = skillTable[template][4];
            this.battleUnits[i][4] = (level - this.skillLevelTable[kind][0] + this.skillLevelTable[kind][3]) * 5;
            this.battleUnits[i][5] = (level - this.skillLevelTable[kind][0] + this.skillLevelTable[kind][4]) * 5;
            this.battleUnits[i][6] = template;
            this.battleUnits[i][7] = (level - this.skillLevelTable[kind][0] + this.skillLevelTable[kind][2]) * 20;
            this.battleUnits[i][8] = this.battleUnits[i][7];
            break;
         }
      }

   }

   /**
    * Rebuilds enemySlots from the occupied rows, clears acted flags and poses, and stacks enemies
    * at x 6, 40 px apart and centred vertically. For example, two enemies on a 208 px screen give
    * top = (208 - 80) / 2 = 64, with bottoms at 104 and 144. y is the sprite's bottom, since
    * drawing subtracts the frame height.
    */
   void layoutUnits() {
      this.enemyCursor = 0;
      this.enemyCount = 0;

      for(int i = 0; i < this.enemySlots.length; ++i) {
         this.enemySlots[i] = -1;
      }

      for(int i = 0; i < this.battleUnits.length; ++i) {
         this.battleUnits[i][15] = 0;
         this.enemyPose[i] = 0;
      }

      for(int i = 0; i < this.battleUnits.length; ++i) {
         if (this.battleUnits[i][0] != -1) {
            this.enemySlots[this.enemyCount] = i;
            ++this.enemyCount;
         }
      }

      int spacing = 40;
      int x = 6;
      int top = (MainCanvas.screenHeight - this.enemyCount * spacing) / 2;

      for(int i = 0; i < this.enemyCount; ++i) {
         int unit = this.enemySlots[i];
         this.battleUnits[unit][9] = x;
         this.battleUnits[unit][10] = top + spacing * (i + 1);
      }

   }

   /**
    * Gives each hero that has a target a per-tick step toward that unit's position, using
    * computeMoveVector.
    */
   void updateHeroPaths() {
      for(int i = 0; i < this.partySize; ++i) {
         int hero = this.partyIndices[i];
         int target = heroes[hero].getTargetId();
         if (target != -1) {
            int[] delta = this.computeMoveVector(heroes[hero].getPosX(), heroes[hero].getPosY(), this.battleUnits[target][9], this.battleUnits[target][10]);
            heroes[hero].setMoveDelta(delta);
         }
      }

   }

   /**
    * Draws a 24x3 bar whose bottom sits at y. Palette 0 paints a yellow back with a red fill;
    * palette 1 a yellow back with a blue fill. The fill width is current * 24 / limit, so limit
    * must be nonzero; for example, 50 of 200 gives 6 px.
    */
   void drawPowerBar(int x, int y, int current, int limit, int palette, Graphics g) {
      int[][] colors = new int[][]{{255, 255, 0}, {255, 0, 0}, {255, 255, 0}, {0, 0, 255}};
      int width = 24;
      int height = 3;
      int top = y - height;
      g.setColor(colors[palette * 2][0], colors[palette * 2][1], colors[palette * 2][2]);
      g.fillRect(x, top, width, height);
      g.setColor(colors[palette * 2 + 1][0], colors[palette * 2 + 1][1], colors[palette * 2 + 1][2]);
      g.fillRect(x, top, current * width / limit, height);
   }

   /**
    * Shows an item name 24 px above (x, y) in the first free slot. When all three slots are busy
    * the text is dropped, and an x of 0 would itself read as a free slot.
    */
   void addFloatingText(int x, int y, int item) {
      for(int i = 0; i < this.floatingTexts.length; ++i) {
         if (this.floatingTexts[i][0] == 0) {
            this.floatingTexts[i][0] = x;
            this.floatingTexts[i][1] = y - 24;
            this.floatingTexts[i][2] = -1;
            this.floatingTexts[i][3] = item;
            break;
         }
      }

   }

   /**
    * Shows a number 24 px above a hero, for example the amount healed by applySkill.
    */
   void addTextForHero(int hero, int value) {
      int x = heroes[hero].getPosX();
      int y = heroes[hero].getPosY() - 24;

      for(int i = 0; i < this.floatingTexts.length; ++i) {
         if (this.floatingTexts[i][0] == 0) {
            this.floatingTexts[i][0] = x;
            this.floatingTexts[i][1] = y;
            this.floatingTexts[i][2] = value;
            break;
         }
      }

   }

   /**
    * Shows a number above a unit (side 0, shifted by scrollX) or a hero (side 1). line pushes the
    * text down by whole rows so texts from several attackers stack. Any other side leaves x at 0,
    * so the slot stays free.
    */
   void addTextForUnit(int side, int index, int value, int line) {
      int x = 0;
      int y = 0;
      switch(side) {
      case 0:
         x = this.battleUnits[index][9] + this.scrollX;
         y = this.battleUnits[index][10] - 24 + this.lineHeight * line;
         break;
      case 1:
         x = heroes[index].getPosX();
         y = heroes[index].getPosY() - 24 + this.lineHeight * line;
         break;
      default:
         break;
      }

      for(int i = 0; i < this.floatingTexts.length; ++i) {
         if (this.floatingTexts[i][0] == 0) {
            this.floatingTexts[i][0] = x;
            this.floatingTexts[i][1] = y;
            this.floatingTexts[i][2] = value;
            break;
         }
      }

   }

   /**
    * Draws and advances texts in one pass: each call raises a text by 2 px. Once y is 0 or less,
    * the slot is freed and its item reset to -1, so a text started at y 100 lasts 50 calls.
    */
   void paintFloatingTexts(Graphics g) {
      for(int i = 0; i < this.floatingTexts.length; ++i) {
         if (this.floatingTexts[i][0] != 0) {
            if (this.floatingTexts[i][1] > 0) {
               g.setColor(255, 0, 0);
               if (this.floatingTexts[i][3] != -1) {
                  g.drawString(this.itemNames[this.floatingTexts[i][3]], this.floatingTexts[i][0], this.floatingTexts[i][1], 4 | 16);
               } else {
                  g.drawString(Integer.toString(this.floatingTexts[i][2]), this.floatingTexts[i][0], this.floatingTexts[i][1], 4 | 16);
               }

               this.floatingTexts[i][1] -= 2;
            } else {
               this.floatingTexts[i][0] = 0;
               this.floatingTexts[i][3] = -1;
            }
         }
      }

   }

   /**
    * Stacks party members at screenWidth - 30 with the same vertical centring as layoutUnits, and
    * resets their poses.
    */
   void layoutParty() {
      int x = MainCanvas.screenWidth - 30;
      int spacing = 40;
      int top = (MainCanvas.screenHeight - this.partySize * spacing) / 2;

      for(int i = 0; i < this.partySize; ++i) {
         int hero = this.partyIndices[i];
         heroes[hero].setPosition(x, top + spacing * (i + 1));
         this.heroPose[i] = 0;
      }

   }

   /**
    * Hero-turn scene. Heroes come first, with health and stat 3 bars shown only before phase 6,
    * then the enemies. A hero without a target is drawn in its idle pose shifted by battleShift; a
    * hero with a target uses its current pose. Step 1 heroes are cut from eventImage and the
    * others from monsterImage.
    */
   void drawBattleScene(Graphics g, boolean finished) {
      int startX = 0;
      int startY = 0;

      for(int member = 0; member < this.partySize; ++member) {
         int hero = this.partyIndices[member];
         int spriteSet = heroes[hero].getSlot() - 2;
         int arrowShift = heroes[hero].isCommandChosen() ? 0 : 6;
         int x = heroes[hero].getPosX();
         int y = heroes[hero].getPosY();
         if (battlePhase < 6) {
            this.drawPowerBar(x, y - this.characterSprites[spriteSet][0][3] - 5, heroes[hero].getStatCurrent(2), heroes[hero].getStatLimit(2), 0, g);
            this.drawPowerBar(x, y - this.characterSprites[spriteSet][0][3], heroes[hero].getStatCurrent(3), heroes[hero].getStatLimit(3), 1, g);
         }

         byte pose = this.heroPose[spriteSet];
         if (heroes[hero].getTargetId() == -1) {
            if (heroes[hero].getStep() == 1) {
               this.drawSprite(x + this.battleShift, y - this.characterSprites[spriteSet][0][3], this.characterSprites[spriteSet][0], g, GameScreen2.eventImage);
            } else {
               this.drawSprite(x + this.battleShift, y - this.characterSprites[spriteSet][0][3], this.characterSprites[spriteSet][0], g, GameScreen2.monsterImage);
            }
         } else if (heroes[hero].getStep() == 1) {
            this.drawSprite(x, y - this.characterSprites[spriteSet][pose][3], this.characterSprites[spriteSet][pose], g, GameScreen2.eventImage);
         } else {
            this.drawSprite(x, y - this.characterSprites[spriteSet][pose][3], this.characterSprites[spriteSet][pose], g, GameScreen2.monsterImage);
            // Marker beside each targeting hero during the attack phase.
            if (battlePhase == 8) {
               this.drawSprite(x - 10 + this.bobOffset * 2, y - this.characterSprites[spriteSet][pose][3], this.buttonIcons[6], g, GameScreen2.eventImage);
            }
         }

         // The arrow over the current member appears only during hero and ally choice.
         if ((battlePhase == 0 || battlePhase == 2) && this.partyCursor == member) {
            this.drawArrow(g, x + arrowShift - 12 + this.bobOffset * 2, y - this.characterSprites[spriteSet][0][3] / 2, 1);
         }

         g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      }

      for(int slot = 0; slot < this.enemyCount; ++slot) {
         int offsetX = 0;
         int type = this.battleUnits[this.enemySlots[slot]][0];
         // With three enemies, the middle one shifts 8 px right, staggering the column.
         if (slot == 1 && this.enemyCount > 2) {
            offsetX = 8;
         }

         // In phase 9, enemies hit by an engaged hero jitter by -1..1 px, since % 2 of a signed
         // int keeps the sign.
         if (battlePhase == 9 && this.isEngaged(this.enemySlots[slot])) {
            int shakeX = this.random.nextInt() % 2;
            int shakeY = this.random.nextInt() % 2;
            this.drawSprite(shakeX + this.battleUnits[this.enemySlots[slot]][9] + this.scrollX, shakeY + this.battleUnits[this.enemySlots[slot]][10] - this.enemySprites[type][0][3], this.enemySprites[type][0], g, GameScreen2.monsterImage);
         } else {
            this.drawSprite(this.battleUnits[this.enemySlots[slot]][9] + this.scrollX + offsetX, this.battleUnits[this.enemySlots[slot]][10] - this.enemySprites[type][0][3], this.enemySprites[type][0], g, GameScreen2.monsterImage);
         }

         // Target arrow to the right of the chosen enemy during enemy choice.
         if (battlePhase == 1 && this.enemyCursor == slot) {
            this.drawArrow(g, this.battleUnits[this.enemySlots[slot]][9] + offsetX + this.scrollX + 8 + this.bobOffset * 2 + this.enemySprites[type][0][2], this.battleUnits[this.enemySlots[slot]][10] - this.enemySprites[type][0][3] / 2, 0);
         }

         g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      }

   }

   /**
    * Enemy-turn scene. Heroes are drawn in their idle pose, shifted by scrollX in phase 12 or by
    * battleShift otherwise, and jitter in phase 15 when a live unit targets them. Enemies use
    * their enemyPose frame, get an overlay when that frame has more than eight values, and show
    * the marker 36 px to their right in phase 15.
    */
   void paintBattleTransition(Graphics g) {
      int startX = 0;
      int startY = 0;

      for(int member = 0; member < this.partySize; ++member) {
         int hero = this.partyIndices[member];
         int spriteSet = heroes[hero].getSlot() - 2;
         int arrowShift = heroes[hero].isCommandChosen() ? 0 : 6;
         int x = heroes[hero].getPosX() + (battlePhase == 12 ? this.scrollX : this.battleShift);
         int y = heroes[hero].getPosY();
         this.drawPowerBar(x, y - this.characterSprites[spriteSet][0][3] - 5, heroes[hero].getStatCurrent(2), heroes[hero].getStatLimit(2), 0, g);
         this.drawPowerBar(x, y - this.characterSprites[spriteSet][0][3], heroes[hero].getStatCurrent(3), heroes[hero].getStatLimit(3), 1, g);
         if (battlePhase == 15 && this.isUnitTargeted(hero)) {
            int shakeX = this.random.nextInt() % 2;
            int shakeY = this.random.nextInt() % 2;
            if (heroes[hero].getStep() == 1) {
               this.drawSprite(x + shakeX, y - this.characterSprites[spriteSet][0][3] + shakeY, this.characterSprites[spriteSet][0], g, GameScreen2.eventImage);
            } else {
               this.drawSprite(x + shakeX, y - this.characterSprites[spriteSet][0][3] + shakeY, this.characterSprites[spriteSet][0], g, GameScreen2.monsterImage);
            }
         } else if (heroes[hero].getStep() == 1) {
            this.drawSprite(x, y - this.characterSprites[spriteSet][0][3], this.characterSprites[spriteSet][0], g, GameScreen2.eventImage);
         } else {
            this.drawSprite(x, y - this.characterSprites[spriteSet][0][3], this.characterSprites[spriteSet][0], g, GameScreen2.monsterImage);
         }

         if ((battlePhase == 0 || battlePhase == 2) && this.partyCursor == member) {
            this.drawArrow(g, x + arrowShift - 8 + this.bobOffset * 2, y - this.characterSprites[spriteSet][0][3] / 2, 1);
         }

         g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      }

      for(int slot = 0; slot < this.enemyCount; ++slot) {
         int offsetX = 0;
         int type = this.battleUnits[this.enemySlots[slot]][0];
         if (slot == 1 && this.enemyCount > 2) {
            offsetX = 8;
         }

         this.drawSprite(this.battleUnits[this.enemySlots[slot]][9] + offsetX, this.battleUnits[this.enemySlots[slot]][10] - this.enemySprites[type][this.enemyPose[type]][3], this.enemySprites[type][this.enemyPose[type]], g, GameScreen2.monsterImage);
         if (this.enemySprites[type][this.enemyPose[type]].length > 8) {
            this.drawSprite(this.battleUnits[this.enemySlots[slot]][9] + offsetX + this.effectSprites[type][4], this.battleUnits[this.enemySlots[slot]][10] - this.enemySprites[type][this.enemyPose[type]][3] + this.effectSprites[type][5], this.effectSprites[type], g, GameScreen2.monsterImage);
         }

         if (battlePhase == 15) {
            this.drawSprite(this.battleUnits[this.enemySlots[slot]][9] + 36, this.battleUnits[this.enemySlots[slot]][10] - this.enemySprites[type][this.enemyPose[type]][3], this.buttonIcons[7], g, GameScreen2.eventImage);
         }

         if (battlePhase == 1 && this.enemyCursor == slot) {
            this.drawArrow(g, this.battleUnits[this.enemySlots[slot]][9] + offsetX + 8 + this.bobOffset * 2 + this.enemySprites[type][0][2], this.battleUnits[this.enemySlots[slot]][10] - this.characterSprites[type][0][3] / 2, 0);
         }

         g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      }

   }

   /**
    * True when a live unit's target column 14 equals the given hero index.
    */
   boolean isUnitTargeted(int hero) {
      for(int i = 0; i < this.battleUnits.length; ++i) {
         if (this.battleUnits[i][0] != -1 && this.battleUnits[i][14] == hero) {
            return true;
         }
      }

      return false;
   }

   /**
    * Clips to the frame's width and height at (x, y) and draws the whole sheet shifted by the
    * frame's source corner, so only that rectangle appears. For example, frame {22, 32, 22, 33} at
    * (100, 50) draws the sheet at (78, 18). With a null image only the clip changes, and the clip
    * is reset to the full screen afterwards.
    */
   void drawSprite(int x, int y, short[] frame, Graphics g, Image image) {
      g.setClip(x, y, frame[2], frame[3]);
      if (image != null) {
         g.drawImage(image, x - frame[0], y - frame[1], 4 | 16);
      }

      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
   }

   /**
    * Draws dialog talkIndex, which must not be -1 here. The first pass counts wrapped rows to size
    * the panel. The second draws character by character with the same wrapping and highlights the
    * first row of dialogLine.
    */
   void paintDialogText(Graphics g) {
      int textHeight = this.padding * 2;
      int panelWidth = MainCanvas.screenWidth - 2;
      int indent = 8;
      int spare = 0;
      int startX = this.borderSize + indent;
      int[] lineBottoms = new int[this.dialogOptions[this.talkIndex].length];

      // measure the wrapped text to size the panel
      for(int line = 0; line < this.dialogOptions[this.talkIndex].length; ++line) {
         int charIndex = 0;
         int x = this.borderSize + indent;

         while(charIndex < this.dialogOptions[this.talkIndex][line].length()) {
            // The wrap test runs before each character, so a character can end past the limit.
            if (x > panelWidth - this.borderSize) {
               textHeight += this.lineHeight;
               x = this.borderSize + indent;
               continue;
            }

            char ch = this.dialogOptions[this.talkIndex][line].charAt(charIndex);
            x += this.font.charWidth(ch);
            ++charIndex;
         }

         // Each choice line adds one row plus padding to the height.
         textHeight += this.lineHeight + this.padding;
         lineBottoms[line] += textHeight;
      }

      // Extra row for the confirm button. For example, two single-row lines with 15 px rows and
      // padding 6 give 12 + 2 * 21 + 21 = 75 px.
      int panelHeight = textHeight + (this.lineHeight + this.padding);
      int top = (MainCanvas.screenHeight - panelHeight) / 2;
      this.drawPanel(g, panelWidth, panelHeight);
      this.drawSoftKeys(g, "确定", null, 0, top + panelHeight, panelWidth);
      int y = top + this.padding;

      for(int line = 0; line < this.dialogOptions[this.talkIndex].length; ++line) {
         int charIndex = 0;
         int x = this.borderSize + indent;
         if (line == this.dialogLine) {
            g.setColor(68, 37, 6);
            // The highlight covers only the first row of the chosen line.
            g.fillRect(this.borderSize, y, panelWidth - this.borderSize * 2, this.lineHeight);
         }

         g.setColor(255, 255, 0);

         while(charIndex < this.dialogOptions[this.talkIndex][line].length()) {
            if (x > panelWidth - this.borderSize) {
               y += this.lineHeight;
               x = this.borderSize + indent;
               continue;
            }

            char ch = this.dialogOptions[this.talkIndex][line].charAt(charIndex);
            g.drawChar(ch, x, y, 4 | 16);
            x += this.font.charWidth(ch);
            ++charIndex;
         }

         y += this.lineHeight + this.padding;
      }

   }

   /**
    * Field item page: three tabs, rows with name, count and required level, then a preview of the
    * selected item's stat and attribute gains, the money line, and a use button when the item can
    * be used.
    */
   void paintItemList(Graphics g) {
      int x = 8;
      int top = this.drawTabBar(g, this.itemCategories);
      this.drawLabelRow(g, x, top, this.itemColumnHeaders);
      int y = top + this.lineHeight;
      g.setColor(68, 37, 6);
      g.fillRect(x - 2, y + this.cursorRow * this.lineHeight, MainCanvas.screenWidth - 2 * (x - 2), this.lineHeight - 1);
      g.setColor(255, 255, 0);
      int spare = 0;
      int columnWidth = this.font.stringWidth(this.itemColumnHeaders[0]) + 12;

      for(int row = this.pageStart; row < this.pageStart + this.pageSize; ++row) {
         int item = this.visibleIndices[row];
         g.drawString(this.itemNames[item], x, y, 4 | 16);
         g.drawString(Integer.toString(itemCounts[item]), x + columnWidth, y, 4 | 16);
         g.drawString(Integer.toString(itemTable[item][8] + 1), x + columnWidth + 24, y, 4 | 16);
         y += this.lineHeight;
      }

      g.setColor(255, 7, 0);
      // With an empty list this reads entry 0, which the builder left at -1, so no preview is
      // drawn.
      int item = this.visibleIndices[this.cursorRow + this.pageStart];
      if (item != -1) {
         short stat = itemTable[item][2];
         if (stat != -1) {
            g.drawString(this.skillStatNames[stat] + "+", x, y, 4 | 16);
            int amount = itemTable[item][3];
            // Potions preview what applyPotion grants. Item 0 gives 30% of the stat 2 limit plus
            // attribute 1, so a limit of 200 and attribute 7 give 67. Item 1 gives 30% of the stat
            // 3 limit.
            switch(item) {
            case 0:
               amount = heroes[this.choiceIndex].getStatLimit(2) * 30 / 100 + heroes[this.choiceIndex].getAttribute(1);
               break;
            case 1:
               amount = heroes[this.choiceIndex].getStatLimit(3) * 30 / 100;
               break;
            default:
               break;
            }

            g.drawString(Integer.toString(amount), x + this.font.stringWidth(this.skillStatNames[stat] + "+"), y, 4 | 16);
         }

         short attribute = itemTable[item][5];
         if (attribute != -1) {
            int attributeX = MainCanvas.screenWidth / 2 + 4;
            g.drawString(this.attributeNames[attribute] + "+", attributeX, y, 4 | 16);
            g.drawString(Integer.toString(itemTable[item][6]), attributeX + this.font.stringWidth(this.attributeNames[attribute] + "+"), y, 4 | 16);
         }

         // Use is offered on the last tab for kind 0 items, and for the last item id.
         if (this.categoryIndex == this.itemCategories.length - 1 && itemTable[item][0] == 0 || item == itemTable.length - 1) {
            this.drawSoftKeys(g, "使用", null, 0, MainCanvas.screenHeight, MainCanvas.screenWidth - 2);
         }
      }

      g.setColor(255, 255, 255);
      g.drawString("银子：" + silver, MainCanvas.screenWidth / 2, MainCanvas.screenHeight - 2 * this.lineHeight - 4, 4 | 16);
      this.drawSoftKeys(g, null, "离开", 1, MainCanvas.screenHeight, MainCanvas.screenWidth - 2);
      this.drawScrollBar(g, MainCanvas.screenHeight);
   }

   /**
    * Battle item panel with the same rows and preview, computed for the current party member
    * instead of choiceIndex. It shows a use button whenever an item is selected.
    */
   void paintItemUse(Graphics g) {
      int x = 8;
      int top = 8;
      this.drawPanel(g, MainCanvas.screenWidth - 2, MainCanvas.screenHeight - 2);
      this.drawLabelRow(g, x, top, this.itemColumnHeaders);
      int y = top + this.lineHeight;
      g.setColor(68, 37, 6);
      g.fillRect(x - 2, y + this.cursorRow * this.lineHeight, MainCanvas.screenWidth - 2 * (x - 2), this.lineHeight - 1);
      int spare = 0;
      g.setColor(255, 255, 0);
      int columnWidth = this.font.stringWidth(this.itemColumnHeaders[0]) + 12;

      for(int row = this.pageStart; row < this.pageStart + this.pageSize; ++row) {
         int item = this.visibleIndices[row];
         g.drawString(this.itemNames[item], x, y, 4 | 16);
         g.drawString(Integer.toString(itemCounts[item]), x + columnWidth, y, 4 | 16);
         g.drawString(Integer.toString(itemTable[item][8] + 1), x + columnWidth + 24, y, 4 | 16);
         y += this.lineHeight;
      }

      g.setColor(255, 7, 0);
      int item = this.visibleIndices[this.cursorRow + this.pageStart];
      if (item != -1) {
         short stat = itemTable[item][2];
         if (stat != -1) {
            g.drawString(this.skillStatNames[stat] + "+", x, y, 4 | 16);
            int amount = itemTable[item][3];
            switch(item) {
            case 0:
               amount = heroes[this.partyIndices[this.partyCursor]].getStatLimit(2) * 30 / 100 + heroes[this.partyIndices[this.partyCursor]].getAttribute(1);
               break;
            case 1:
               amount = heroes[this.partyIndices[this.partyCursor]].getStatLimit(3) * 30 / 100;
               break;
            default:
               break;
            }

            g.drawString(Integer.toString(amount), x + this.font.stringWidth(this.skillStatNames[stat] + "+"), y, 4 | 16);
         }

         short attribute = itemTable[item][5];
         if (attribute != -1) {
            int attributeX = MainCanvas.screenWidth / 2 + 4;
            g.drawString(this.attributeNames[attribute] + "+", attributeX, y, 4 | 16);
            g.drawString(Integer.toString(itemTable[item][6]), attributeX + this.font.stringWidth(this.attributeNames[attribute] + "+"), y, 4 | 16);
         }

         this.drawSoftKeys(g, "使用", null, 0, MainCanvas.screenHeight, MainCanvas.screenWidth - 2);
      }

      this.drawSoftKeys(g, null, "离开", 1, MainCanvas.screenHeight, MainCanvas.screenWidth - 2);
      this.drawScrollBar(g, MainCanvas.screenHeight);
   }

   /**
    * Equipment change panel, 4/5 of the screen high, drawn over page 5. It lists owned items
    * fitting the slot and shows the selected item's stat and attribute gains in a row fixed three
    * rows below the list top, which leaves room for a page of up to 3 rows.
    */
   void paintEquipChange(Graphics g) {
      int startX = 0;
      int startY = 0;
      int spare = 0;
      this.drawPanel(g, MainCanvas.screenWidth - 4, MainCanvas.screenHeight * 4 / 5);
      int x = (MainCanvas.screenWidth - (MainCanvas.screenWidth - 4)) / 2 + 8;
      int top = (MainCanvas.screenHeight - MainCanvas.screenHeight * 4 / 5) / 2 + 4;
      this.drawSoftKeys(g, "确定", "取消", 2, top + MainCanvas.screenHeight * 4 / 5 - 5, MainCanvas.screenWidth - 4);
      this.drawLabelRow(g, x, top, this.itemColumnHeaders);
      int y = top + this.lineHeight;
      int listTop = y;
      int columnWidth = this.font.stringWidth(this.itemColumnHeaders[0]) + 12;
      g.setColor(68, 37, 6);
      g.fillRect(x - 2, y + this.cursorRow * this.lineHeight, MainCanvas.screenWidth - 2 * (x - 2), this.lineHeight - 1);
      g.setColor(255, 255, 0);
      int unusedRow = 0;

      for(int row = this.pageStart; row < this.pageStart + this.pageSize; ++row) {
         int item = this.visibleIndices[row];
         g.drawString(this.itemNames[item], x, y, 4 | 16);
         g.drawString(Integer.toString(itemCounts[item]), x + columnWidth, y, 4 | 16);
         g.drawString(Integer.toString(itemTable[item][8] + 1), x + columnWidth + 24, y, 4 | 16);
         y += this.lineHeight;
      }

      int infoY = listTop + 3 * this.lineHeight;
      g.setColor(255, 7, 0);
      int item = this.visibleIndices[this.cursorRow + this.pageStart];
      if (item != -1) {
         short stat = itemTable[item][2];
         if (stat != -1) {
            g.drawString(this.skillStatNames[stat] + "+", x, infoY, 4 | 16);
            g.drawString(Integer.toString(itemTable[item][3]), x + this.font.stringWidth(this.skillStatNames[stat] + "+"), infoY, 4 | 16);
         }

         short attribute = itemTable[item][5];
         if (attribute != -1) {
            int attributeX = MainCanvas.screenWidth / 2 + 4;
            g.drawString(this.attributeNames[attribute] + "+", attributeX, infoY, 4 | 16);
            g.drawString(Integer.toString(itemTable[item][6]), attributeX + this.font.stringWidth(this.attributeNames[attribute] + "+"), infoY, 4 | 16);
         }
      }

      // The scroll bar sits at the panel's bottom edge rather than the screen's.
      this.drawScrollBar(g, (MainCanvas.screenHeight - MainCanvas.screenHeight * 4 / 5) / 2 + MainCanvas.screenHeight * 4 / 5);
   }

   /**
    * Skill page for the current member: picture, name, and rows with skill experience and level,
    * where the level is (experience + 100) / 100, so 250 gives 3. Below the rows it shows the cost
    * of the selected skill from learnCosts.
    */
   void paintSkillList(Graphics g) {
      int left = 16;
      int top = 4;
      this.drawPanel(g, MainCanvas.screenWidth - 2, MainCanvas.screenHeight - 2);
      int hero = this.partyIndices[this.partyCursor];
      int slot = heroes[hero].getSlot();
      this.drawArrow(g, left - 8, top + 6, 0);
      this.drawSprite(left, top, this.cursorSprites[slot], g, GameScreen2.eventImage);
      this.drawArrow(g, left + this.cursorSprites[slot][2] + 5, top + 6, 1);
      int nameX = left + (this.cursorSprites[slot][2] + 24);
      g.setColor(255, 255, 0);
      g.drawString(heroes[hero].getName(), nameX, top + 4, 4 | 16);
      int headerY = top + (this.lineHeight + 6);
      int x = 8;
      g.setColor(255, 255, 0);
      this.drawLabelRow(g, x, headerY, this.skillColumnHeaders);
      int y = headerY + this.lineHeight;
      g.setColor(68, 37, 6);
      g.fillRect(x, y + this.cursorRow * this.lineHeight, MainCanvas.screenWidth - 2 * x, this.lineHeight - 1);
      g.setColor(255, 255, 255);
      int columnWidth = this.font.stringWidth(this.skillColumnHeaders[0]) + 12;
      int spare = 0;

      for(int row = this.pageStart; row < this.pageStart + this.pageSize; ++row) {
         int skill = this.visibleIndices[row];
         g.drawString(this.skillNames[skill], x, y, 4 | 16);
         g.drawString(Integer.toString(heroes[hero].getSkillExp(skill)), x + columnWidth, y, 4 | 16);
         g.drawString(Integer.toString((heroes[hero].getSkillExp(skill) + 100) / 100), x + columnWidth * 3 / 2, y, 4 | 16);
         y += this.lineHeight;
      }

      int selected = this.visibleIndices[this.pageStart + this.cursorRow];
      g.setColor(255, 0, 0);
      g.drawString("所需内力：" + Integer.toString(learnCosts[selected][0]), x, y, 4 | 16);
      this.drawScrollBar(g, MainCanvas.screenHeight);
      this.drawSoftKeys(g, null, "离开", 1, MainCanvas.screenHeight, MainCanvas.screenWidth - 2);
   }

   /**
    * One tick. It plays a queued event once and follows its actionTable chain, opens a pending
    * dialog when gameHost.isRunning() is true, advances the bob cycle, and in battle runs
    * updateBattleState.
    */
   void updateFrame() {
      if (this.pendingKey != -1 && this.actionTable[this.pendingKey][0] == 0) {
         this.gameHost.playEvent(this.pendingKey);
         // The event is marked played before its follow-up runs, so the next tick does not play it
         // again.
         this.actionTable[this.pendingKey][0] = 1;
         switch(this.actionTable[this.pendingKey][1]) {
         case 0:
            this.pendingKey = -1;
            break;
         case 1:
            // Chained events play on following ticks; a chain value of -1 ends the chain.
            this.pendingKey = this.actionTable[this.pendingKey][2];
            break;
         case 2:
            // Returning early leaves the dialog to open on the next tick.
            this.talkIndex = this.actionTable[this.pendingKey][2];
            this.pendingKey = -1;
            return;
         default:
            break;
         }
      }

      // Column 0 of stateTable lets each dialog open once, until reset or handleTalkKey clears it.
      if (this.talkIndex != -1 && this.stateTable[this.talkIndex][0] == 0 && this.gameHost.isRunning()) {
         this.previousScreen = screenMode;
         screenMode = 7;
         GameScreen2.inputLocked = true;
         this.stateTable[this.talkIndex][0] = 1;
      }

      // bobIndex cycles 0..3, one step per tick.
      if (this.bobIndex < this.bobOffsets.length - 1) {
         ++this.bobIndex;
      } else {
         this.bobIndex = 0;
      }

      this.bobOffset = this.bobOffsets[this.bobIndex];
      switch(screenMode) {
      case 9:
         this.updateBattleState();
         break;
      default:
         break;
      }

   }

   /**
    * True when every member with a target has finished its attack. Members without a target do not
    * hold the phase back.
    */
   boolean allHeroesReady() {
      for(int i = 0; i < this.partySize; ++i) {
         int hero = this.partyIndices[i];
         if (heroes[hero].getTargetId() != -1 && !heroes[hero].hasAttacked()) {
            return false;
         }
      }

      return true;
   }

   /**
    * True when every occupied row has its acted flag (column 15) set; with no units at all it
    * returns true.
    */
   boolean allUnitsActed() {
      for(int i = 0; i < this.battleUnits.length; ++i) {
         if (this.battleUnits[i][0] != -1 && this.battleUnits[i][15] == 0) {
            return false;
         }
      }

      return true;
   }

   /**
    * Phase 14 tick. Each unit that has not acted advances its type's attack sequence; at the last
    * step it hits its target hero, shows the damage and marks itself as acted. Once all units have
    * acted, phase 15 follows.
    */
   void updateEnemyAttacks() {
      if (this.allUnitsActed()) {
         battlePhase = 15;
         return;
      }

      for(int i = 0; i < this.battleUnits.length; ++i) {
         if (this.battleUnits[i][0] != -1 && this.battleUnits[i][15] == 0) {
            int type = this.battleUnits[i][0];
            // The step counter is per type, so two units of one type each advance it in the same
            // tick.
            if (this.battleTurnStep[type] < this.enemyAttackSeq[type].length - 1) {
               ++this.battleTurnStep[type];
            } else {
               int target = this.battleUnits[i][14];
               int damage = heroes[target].computeDamage(this.battleUnits[i][1], this.battleUnits[i][5]);
               // A hero whose stat 2 reaches 0 loses its slot, and the party is rebuilt and
               // re-laid out. With a roll above 50 (49 chances in 100), the other hero selects
               // skill 6.
               if (heroes[target].getStatCurrent(2) == 0) {
                  heroes[target].clearSlot();
                  if (Math.abs(this.random.nextInt() % 100) > 50) {
                     heroes[1 - target].selectSkill(6);
                  }

                  this.collectHeroes();
                  this.layoutParty();
               }

               // The unit row is passed as the line offset, so texts from different units stack.
               this.addTextForUnit(1, target, damage, i);
               this.battleUnits[i][15] = 1;
            }

            this.enemyPose[type] = this.enemyAttackSeq[type][this.battleTurnStep[type]];
         }
      }

   }

   /**
    * Advances the battle one tick. Phases 1 and 2 only auto-confirm, 6 to 9 run the heroes' charge
    * and hits, 10 and 11 fade, 12 to 15 run the enemy turn, 16 and 17 fade back to hero choice,
    * and 18 pays out the victory.
    */
   void updateBattleState() {
      switch(battlePhase) {
      case 1:
         // With one enemy or one member there is nothing to choose, so the choice confirms itself.
         if (this.enemyCount == 1) {
            this.handleEnemySelect(4);
         }
         break;
      case 2:
         if (this.partySize == 1) {
            this.handleTargetSelect(4);
         }
         break;
      case 6:
         // Paths are computed once, then phase 7 starts moving the heroes.
         this.updateHeroPaths();
         battlePhase = 7;
         break;
      // Phase 7 loops each member's charge pose through heroHitSeq, wrapping to 0.
      case 7: {
         for(int member = 0; member < this.partySize; ++member) {
            int hero = this.partyIndices[member];
            int spriteSet = heroes[hero].getSlot() - 2;
            if (this.heroFrameIndex[spriteSet] < this.heroHitSeq[spriteSet].length - 1) {
               ++this.heroFrameIndex[spriteSet];
            } else {
               this.heroFrameIndex[spriteSet] = 0;
            }

            this.heroPose[spriteSet] = this.heroHitSeq[spriteSet][this.heroFrameIndex[spriteSet]];
         }

         int scrolled = 0;

         for(int member = 0; member < this.partySize; ++member) {
            int hero = this.partyIndices[member];
            if (heroes[hero].getTargetId() != -1) {
               // Heroes on the right half walk along their path. Once past the middle they move
               // only vertically, while the enemy column scrolls right 5 px and idle heroes slide
               // 12 px, at most once per tick.
               if (heroes[hero].getPosX() > MainCanvas.screenWidth / 2) {
                  heroes[hero].advancePosition();
               } else {
                  heroes[hero].advanceY();
                  if (scrolled == 0) {
                     scrolled = 1;
                     this.scrollX += 5;
                     this.battleShift += 12;
                  }

                  // Attacks begin once scrollX passes half the screen width minus 48; for example,
                  // a 176 px screen needs more than 40, reached after 9 ticks. Hero 0 is then
                  // pulled 60 px left.
                  if (this.scrollX > MainCanvas.screenWidth / 2 - 48) {
                     battlePhase = 8;
                     if (hero == 0) {
                        heroes[hero].addPosX(-60);
                     }
                  }
               }
            }
         }
         break;
      }
      case 8:
         // Phase 8 ends when no engaged hero is left to attack.
         if (this.allHeroesReady()) {
            battlePhase = 9;
            break;
         }

         for(int member = 0; member < this.partySize; ++member) {
            int hero = this.partyIndices[member];
            int spriteSet = heroes[hero].getSlot() - 2;
            if (heroes[hero].getTargetId() != -1 && !heroes[hero].hasAttacked()) {
               // At the last attack frame the hit lands. Damage lowers unit health, clamped at 0,
               // and a positive hit is shown. The break ends this tick's loop, so one hit lands
               // per tick.
               if (this.attackFrameIndex[spriteSet] >= this.heroAttackSeq[spriteSet].length - 1) {
                  int target = heroes[hero].getTargetId();
                  heroes[hero].finishAttack();
                  int damage = heroes[hero].computeAttackDamage(this.battleUnits[target][2], this.battleUnits[target][4]);
                  this.battleUnits[target][7] -= damage;
                  if (this.battleUnits[target][7] < 0) {
                     this.battleUnits[target][7] = 0;
                  }

                  if (damage > 0) {
                     this.addTextForUnit(0, heroes[hero].getTargetId(), damage, member);
                  }
                  break;
               }

               ++this.attackFrameIndex[spriteSet];
            }

            this.heroPose[spriteSet] = this.heroAttackSeq[spriteSet][this.attackFrameIndex[spriteSet]];
         }
         break;
      case 9:
         // Phase 9 pauses 12 ticks, then removes units whose health is 0.
         if (this.frameTimer < 12) {
            ++this.frameTimer;
            break;
         }

         this.frameTimer = 0;
         this.slideOffset = 0;
         this.stepCounter = 0;

         for(int i = 0; i < this.battleUnits.length; ++i) {
            if (this.battleUnits[i][0] != -1 && this.battleUnits[i][7] == 0) {
               this.battleUnits[i][0] = -1;
            }
         }

         this.layoutUnits();
         // No enemies left means victory.
         if (this.enemyCount == 0) {
            battlePhase = 18;
            break;
         }

         battlePhase = 10;
         break;
      case 10:
         // Phase 10 closes the bars; once they meet, shifts and hero positions reset behind them.
         if (this.slideOffset < MainCanvas.screenWidth / 2) {
            this.slideOffset += 6;
            break;
         }

         this.slideOffset = MainCanvas.screenWidth / 2;
         battlePhase = 11;
         this.scrollX = 0;
         this.battleShift = 0;
         this.layoutParty();
         break;
      case 11:
         // Phase 11 opens the bars again before the enemy turn.
         if (this.slideOffset > 0) {
            this.slideOffset -= 6;
            break;
         }

         this.slideOffset = 0;
         this.scrollX = 0;
         this.stepCounter = 0;
         battlePhase = 12;
         break;
      case 12:
         // Phase 12 picks each enemy's target and step.
         this.planEnemyTargets();
         this.scrollX = 0;
         battlePhase = 13;
         break;
      case 13:
         // Phase 13 loops enemy poses and moves each unit by its stored step.
         for(int i = 0; i < this.battleUnits.length; ++i) {
            if (this.battleUnits[i][0] != -1) {
               int type = this.battleUnits[i][0];
               if (this.enemyFrameIndex[type] < this.enemyAnimSeq[type].length - 1) {
                  ++this.enemyFrameIndex[type];
               } else {
                  this.enemyFrameIndex[type] = 0;
               }

               this.enemyPose[type] = this.enemyAnimSeq[type][this.enemyFrameIndex[type]];
            }
         }

         for(int i = 0; i < this.enemyCount; ++i) {
            int unit = this.enemySlots[i];
            // A unit moves while its x is below half the screen height minus 12; the first unit
            // past that moves the battle to phase 14.
            if (this.battleUnits[unit][9] < MainCanvas.screenHeight / 2 - 12) {
               this.battleUnits[unit][9] += this.battleUnits[unit][12];
               this.battleUnits[unit][10] += this.battleUnits[unit][13];
            } else {
               battlePhase = 14;
            }
         }
         break;
      case 14:
         this.updateEnemyAttacks();
         break;
      case 15:
         // Phase 15 pauses 12 ticks. With no party left, it plays event 30, sets the host flags
         // and clears every unit.
         if (this.frameTimer < 12) {
            ++this.frameTimer;
            break;
         }

         this.slideOffset = 0;
         this.frameTimer = 0;
         battlePhase = 16;
         this.stepCounter = 0;
         if (this.partySize == 0) {
            screenMode = 0;
            this.gameHost.playEvent(30);
            GameScreen2.pendingUpdate = true;
            GameScreen2.gameOver = true;
            GameScreen2.skipUpdate = true;

            for(int i = 0; i < this.battleUnits.length; ++i) {
               this.battleUnits[i][0] = -1;
            }
         }
         break;
      case 16:
         // Phase 16 closes the bars and lays out both sides again behind them.
         if (this.slideOffset < MainCanvas.screenWidth / 2) {
            this.slideOffset += 6;
            break;
         }

         this.slideOffset = MainCanvas.screenWidth / 2;
         battlePhase = 17;
         this.scrollX = 0;
         this.battleShift = 0;
         this.layoutParty();
         this.layoutUnits();
         break;
      case 17:
         // Phase 17 opens the bars and starts a new round at hero choice.
         if (this.slideOffset > 0) {
            this.slideOffset -= 6;
            break;
         }

         this.slideOffset = 0;
         this.resetTurnCounters();
         battlePhase = 0;
         break;
      case 18:
         // Phase 18 waits 12 ticks, then clears units, adds silverGain and the first drop, grants
         // battleReward as stat 1 to each hero with a slot, and returns to the field.
         if (this.frameTimer < 12) {
            ++this.frameTimer;
            break;
         }

         battlePhase = 0;
         this.scrollX = 0;
         this.battleShift = 0;

         for(int i = 0; i < this.battleUnits.length; ++i) {
            this.battleUnits[i][0] = -1;
         }

         this.resetTurnCounters();
         this.frameTimer = 0;
         silver += this.silverGain;
         if (this.dropItems[0] != -1) {
            itemCounts[this.dropItems[0] - 1]++;
         }

         for(int i = 0; i < heroes.length; ++i) {
            if (heroes[i].getSlot() != -1) {
               heroes[i].changeStat(1, this.battleReward);
            }
         }

         screenMode = 0;
         GameScreen2.pendingUpdate = true;
         break;
      default:
         break;
      }

   }

   /**
    * Gives each enemy a random target index 0..partySize-1, used directly as a heroes index. With
    * one member the roll is 0, switched to 1 when hero 0 has no slot. The step aims at a point 36
    * px left of that hero.
    */
   void planEnemyTargets() {
      for(int i = 0; i < this.enemyCount; ++i) {
         int unit = this.enemySlots[i];
         int target = Math.abs(this.random.nextInt() % this.partySize);
         if (this.partySize == 1 && heroes[target].getSlot() == -1) {
            target = 1 - target;
         }

         this.battleUnits[unit][14] = target;
         int[] delta = this.computeMoveVector(this.battleUnits[unit][9], this.battleUnits[unit][10], heroes[target].getPosX() - 36, heroes[target].getPosY());
         this.battleUnits[unit][12] = delta[0];
         this.battleUnits[unit][13] = delta[1];
      }

   }

   /**
    * Field item list for the current tab: owned items whose category column equals 2 -
    * categoryIndex, so tab 0 lists category 2 and tab 2 lists category 0. Pages hold 4 rows.
    */
   void buildInventoryList() {
      this.pageStart = 0;
      this.visibleCount = 0;
      this.cursorRow = 0;
      this.pageSize = 4;

      for(int i = 0; i < this.visibleIndices.length; ++i) {
         this.visibleIndices[i] = -1;
      }

      int category = this.itemCategories.length - 1 - this.categoryIndex;

      for(int i = 0; i < itemCounts.length; ++i) {
         if (itemCounts[i] > 0 && itemTable[i][1] == category) {
            this.visibleIndices[this.visibleCount] = i;
            ++this.visibleCount;
         }
      }

      // On the item page, hero 1 on the last tab also gets item 25 when it is owned.
      if (screenMode == 6 && this.choiceIndex == 1 && this.categoryIndex == 2 && itemCounts[25] > 0) {
         this.visibleIndices[this.visibleCount] = 25;
         ++this.visibleCount;
      }

      if (this.visibleCount < this.pageSize) {
         this.pageSize = this.visibleCount;
      }

   }

   /**
    * Equipment shop stock: tab 0 lists kind 3 and tab 1 kinds 1 and 2, counting only offered items
    * (column 11 is 1) whatever the owned count. Pages hold 3 rows.
    */
   void buildEquipList() {
      this.pageStart = 0;
      this.visibleCount = 0;
      this.cursorRow = 0;
      this.pageSize = 3;

      for(int i = 0; i < this.visibleIndices.length; ++i) {
         this.visibleIndices[i] = -1;
      }

      if (this.categoryIndex == 0) {
         for(int i = 0; i < itemCounts.length; ++i) {
            if (itemTable[i][0] == 3 && itemTable[i][11] == 1) {
               this.visibleIndices[this.visibleCount] = i;
               ++this.visibleCount;
            }
         }
      } else {
         for(int i = 0; i < itemCounts.length; ++i) {
            if ((itemTable[i][0] == 1 || itemTable[i][0] == 2) && itemTable[i][11] == 1) {
               this.visibleIndices[this.visibleCount] = i;
               ++this.visibleCount;
            }
         }
      }

      if (this.visibleCount < this.pageSize) {
         this.pageSize = this.visibleCount;
      }

   }

   /**
    * Sell list: owned items of kind 3 on tab 0, or of kinds 1 and 2 on tab 1.
    */
   void buildMedicineList() {
      this.pageStart = 0;
      this.visibleCount = 0;
      this.cursorRow = 0;
      this.pageSize = 3;

      for(int i = 0; i < this.visibleIndices.length; ++i) {
         this.visibleIndices[i] = -1;
      }

      if (this.categoryIndex == 0) {
         for(int i = 0; i < itemCounts.length; ++i) {
            if (itemCounts[i] > 0 && itemTable[i][0] == 3) {
               this.visibleIndices[this.visibleCount] = i;
               ++this.visibleCount;
            }
         }
      } else {
         for(int i = 0; i < itemCounts.length; ++i) {
            if ((itemTable[i][0] == 1 || itemTable[i][0] == 2) && itemCounts[i] > 0) {
               this.visibleIndices[this.visibleCount] = i;
               ++this.visibleCount;
            }
         }
      }

      if (this.visibleCount < this.pageSize) {
         this.pageSize = this.visibleCount;
      }

   }

   /**
    * Medicine shop stock: offered items of kind 0, with the tab forced to 0.
    */
   void buildShopList() {
      this.pageStart = 0;
      this.visibleCount = 0;
      this.cursorRow = 0;
      this.pageSize = 3;
      this.categoryIndex = 0;

      for(int i = 0; i < this.visibleIndices.length; ++i) {
         this.visibleIndices[i] = -1;
      }

      if (this.categoryIndex == 0) {
         for(int i = 0; i < itemCounts.length; ++i) {
            if (itemTable[i][0] == 0 && itemTable[i][11] == 1) {
               this.visibleIndices[this.visibleCount] = i;
               ++this.visibleCount;
            }
         }
      }

      if (this.visibleCount < this.pageSize) {
         this.pageSize = this.visibleCount;
      }

   }

   /**
    * Battle item list: owned items of kind 0 or 4. handleBattleItemKey sends kind 0 items to ally
    * choice and kind 4 items to enemy choice.
    */
   void buildSkillList() {
      this.pageStart = 0;
      this.visibleCount = 0;
      this.cursorRow = 0;
      this.pageSize = 4;

      for(int i = 0; i < this.visibleIndices.length; ++i) {
         this.visibleIndices[i] = -1;
      }

      int category = this.itemCategories.length - 1 - this.categoryIndex;

      for(int i = 0; i < itemCounts.length; ++i) {
         if (itemCounts[i] > 0 && (itemTable[i][0] == 0 || itemTable[i][0] == 4)) {
            this.visibleIndices[this.visibleCount] = i;
            ++this.visibleCount;
         }
      }

      if (this.visibleCount < this.pageSize) {
         this.pageSize = this.visibleCount;
      }

   }

   /**
    * Lists offered items whose category matches the tab, 5 rows per page.
    */
   void buildTalentList() {
      this.pageStart = 0;
      this.visibleCount = 0;
      this.cursorRow = 0;
      this.pageSize = 5;

      for(int i = 0; i < this.visibleIndices.length; ++i) {
         this.visibleIndices[i] = -1;
      }

      for(int i = 0; i < itemTable.length; ++i) {
         if (itemTable[i][this.usableColumn] == 1 && itemTable[i][this.categoryColumn] == this.categoryIndex) {
            this.visibleIndices[this.visibleCount] = i;
            ++this.visibleCount;
         }
      }

      if (this.visibleCount < this.pageSize) {
         this.pageSize = this.visibleCount;
      }

   }

   /**
    * Skills the current member has, where getSkillState is not -1. The ids index skillNames and
    * learnCosts.
    */
   void buildTargetList() {
      this.pageStart = 0;
      this.visibleCount = 0;
      this.cursorRow = 0;
      this.pageSize = 3;

      for(int i = 0; i < this.visibleIndices.length; ++i) {
         this.visibleIndices[i] = -1;
      }

      for(int i = 0; i < this.skillNames.length; ++i) {
         if (heroes[this.partyIndices[this.partyCursor]].getSkillState(i) != -1) {
            this.visibleIndices[this.visibleCount] = i;
            ++this.visibleCount;
         }
      }

      if (this.visibleCount < this.pageSize) {
         this.pageSize = this.visibleCount;
      }

   }

   /**
    * Header labels left to right, 2 px apart.
    */
   void drawLabelRow(Graphics g, int x, int y, String[] labels) {
      g.setColor(255, 255, 255);

      for(int i = 0; i < labels.length; ++i) {
         g.drawString(labels[i], x, y, 4 | 16);
         x += this.font.stringWidth(labels[i]) + 2;
      }

   }

   /**
    * Full-screen panel with a tab row. The selected tab gets a darker box and an outline joined to
    * the base line, followed by a header strip. Returns the header's y, 8 + lineHeight, where
    * callers draw their column labels.
    */
   int drawTabBar(Graphics g, String[] tabs) {
      this.drawPanel(g, MainCanvas.screenWidth - 2, MainCanvas.screenHeight - 2);
      int textX = 8;
      int tabY = 6;
      int baseY = 6;
      int lineX = 4;
      int highlightX = 4;

      for(int i = 0; i < this.categoryIndex; ++i) {
         highlightX += this.font.stringWidth(tabs[i]) + 3;
      }

      g.setColor(128, 65, 3);
      g.fillRect(highlightX, tabY - 2, this.font.stringWidth(tabs[this.categoryIndex]) + 3, this.lineHeight + 3);

      for(int i = 0; i < tabs.length; ++i) {
         if (this.categoryIndex == i) {
            g.setColor(255, 255, 255);
         } else {
            g.setColor(255, 255, 0);
         }

         g.drawString(tabs[i], textX, tabY, 4 | 16);
         textX += this.font.stringWidth(tabs[i]) + 4;
      }

      g.setColor(228, 122, 15);
      int lineY = baseY + this.lineHeight;
      int lineStart = 4;

      for(int i = 0; i < this.categoryIndex; ++i) {
         lineX += this.font.stringWidth(tabs[i]) + 3;
      }

      g.drawLine(lineStart, lineY, lineX, lineY);
      g.drawLine(lineX, tabY - 2, lineX, lineY);
      g.drawLine(lineX, tabY - 2, lineX + this.font.stringWidth(tabs[this.categoryIndex]) + 3, tabY - 2);
      int tabRight = lineX + (this.font.stringWidth(tabs[this.categoryIndex]) + 3);
      g.drawLine(tabRight, tabY - 2, tabRight, lineY);
      g.drawLine(tabRight, lineY, MainCanvas.screenWidth - 4, lineY);
      int headerY = tabY + this.lineHeight;
      int headerX = 4;
      headerY += 2;
      g.setColor(128, 65, 3);
      g.fillRect(4, headerY - 1, MainCanvas.screenWidth - 8, this.lineHeight);
      g.setColor(86, 55, 23);
      g.fillRect(4, headerY - 1 + this.lineHeight, MainCanvas.screenWidth - 8, 1);
      g.setColor(102, 51, 0);
      g.fillRect(2, headerY + this.lineHeight, MainCanvas.screenWidth - 2, MainCanvas.screenHeight - (headerY + this.lineHeight) - 4);
      return headerY;
   }

   /**
    * Builds partyIndices from heroes that have a slot and are active, in index order, and resets
    * partyCursor. partySize can end at 0.
    */
   void collectHeroes() {
      this.partySize = 0;
      this.partyCursor = 0;

      for(int i = 0; i < this.partyIndices.length; ++i) {
         this.partyIndices[i] = -1;
      }

      for(int i = 0; i < heroes.length; ++i) {
         if (heroes[i].getSlot() != -1 && heroes[i].isActive()) {
            this.partyIndices[this.partySize] = i;
            ++this.partySize;
         }
      }

   }

   /**
    * Owned items for the selected equipment slot: item kind minus 1 must equal equipCursor, so
    * kind 1 fits slot 0, and column 12 must be 0 or equal the member's step.
    */
   void buildHeroEquipList() {
      this.pageStart = 0;
      this.visibleCount = 0;
      this.cursorRow = 0;
      this.pageSize = 3;

      for(int i = 0; i < this.visibleIndices.length; ++i) {
         this.visibleIndices[i] = -1;
      }

      int step = heroes[this.partyIndices[this.partyCursor]].getStep();

      for(int i = 0; i < itemTable.length; ++i) {
         if (itemTable[i][0] - 1 == this.equipCursor && itemCounts[i] > 0 && (itemTable[i][12] == 0 || itemTable[i][12] == step)) {
            this.visibleIndices[this.visibleCount] = i;
            ++this.visibleCount;
         }
      }

      if (this.visibleCount < this.pageSize) {
         this.pageSize = this.visibleCount;
      }

   }

   /**
    * Attribute page rows: 10 rows (4 attributes then 6 stats) shown 4 per page. With no points
    * left the page starts at row 4, so the stats show first.
    */
   void buildSkillMenu() {
      this.pageStart = 0;
      this.visibleCount = 10;
      this.cursorRow = 0;
      this.pageSize = 4;
      if (this.visibleCount < this.pageSize) {
         this.pageSize = this.visibleCount;
      }

      if (heroes[this.partyIndices[this.partyCursor]].getPoints() <= 0) {
         this.pageStart = 4;
      }

   }

   /**
    * Button sized to its label, with a light frame and a dark bottom-right edge.
    */
   void drawButton(int x, int y, String label, Graphics g) {
      int width = this.font.stringWidth(label) + 4;
      g.setColor(152, 79, 6);
      g.fillRect(x - 1, y - 1, width + 1, this.lineHeight + 3);
      g.setColor(183, 144, 105);
      g.drawRect(x, y, width, this.lineHeight + 2);
      g.setColor(61, 38, 16);
      g.drawLine(x, y - 1 + this.lineHeight + 3, x + width, y - 1 + this.lineHeight + 3);
      g.drawLine(x + width, y - 1, x + width, y - 1 + this.lineHeight + 3);
      g.setColor(255, 255, 255);
      g.drawString(label, x + 2, y + 2, 4 | 16);
   }

   /**
    * Draws an arrowSprites entry by clipping, like drawSprite, always cut from eventImage.
    */
   void drawArrow(Graphics g, int x, int y, int arrow) {
      g.setClip(x, y, this.arrowSprites[arrow][2], this.arrowSprites[arrow][3]);
      g.drawImage(GameScreen2.eventImage, x - this.arrowSprites[arrow][0], y - this.arrowSprites[arrow][1], 4 | 16);
      g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
   }

   /**
    * Buttons at the bottom of a centred panel: mode 0 left, 1 right, 2 both. The right button
    * mirrors the left margin; for example, a 176 px screen with a 174 px panel puts the left
    * button at x 9.
    */
   void drawSoftKeys(Graphics g, String leftLabel, String rightLabel, int mode, int bottom, int width) {
      int x = (MainCanvas.screenWidth - width) / 2 + 8;
      int y = bottom - this.lineHeight - 4;
      switch(mode) {
      case 0:
         this.drawButton(x, y, leftLabel, g);
         break;
      case 1:
         this.drawButton(MainCanvas.screenWidth - x - this.font.stringWidth(rightLabel) - 2, y, rightLabel, g);
         break;
      case 2:
         this.drawButton(x, y, leftLabel, g);
         this.drawButton(MainCanvas.screenWidth - x - this.font.stringWidth(rightLabel) - 2, y, rightLabel, g);
         break;
      default:
         break;
      }

   }

   /**
    * Scroll arrows at x 62, chosen by the absolute row pageStart + cursorRow: only down on the
    * first row, only up on the last, both in between. A list of 0 or 1 rows shows none.
    */
   void drawScrollBar(Graphics g, int bottom) {
      int x = 62;
      int y = bottom - 16;
      int arrows = 0;
      if (this.visibleCount > 1) {
         if (this.pageStart + this.cursorRow > 0 && this.pageStart + this.cursorRow < this.visibleCount - 1) {
            arrows = 2;
         } else if (this.pageStart + this.cursorRow == 0) {
            arrows = 1;
         } else if (this.pageStart + this.cursorRow == this.visibleCount - 1) {
            arrows = 0;
         }

         int spare = 0;
         switch(arrows) {
         case 0:
            this.drawArrow(g, x, y, 2);
            break;
         case 1: {
            int down = 3;
            this.drawArrow(g, x, y + (this.arrowSprites[down][3] + 2), down);
            break;
         }
         case 2: {
            this.drawArrow(g, x, y, 2);
            int down = 3;
            this.drawArrow(g, x, y + (this.arrowSprites[down][3] + 2), down);
            break;
         }
         default:
            break;
         }

         g.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
      }

   }

   /**
    * Stat point dialog: remaining points (points minus allocated) and the attribute's value plus
    * the allocation, between left and right arrows.
    */
   void drawStatPointDialog(Graphics g, int hero, int attribute) {
      int startX = 0;
      int startY = 0;
      this.drawPanel(g, MainCanvas.screenWidth - 16, MainCanvas.screenHeight / 2);
      int x = 24;
      int y = (MainCanvas.screenHeight - MainCanvas.screenHeight / 2) / 2 + 4;
      this.drawSoftKeys(g, "确定", "取消", 2, y + MainCanvas.screenHeight / 2 - 4, MainCanvas.screenWidth - 16);
      g.setColor(255, 255, 0);
      g.drawString("剩余点数：", x, y, 4 | 16);
      g.setColor(255, 255, 255);
      g.drawString(Integer.toString(heroes[hero].getPoints() - this.pointsAllocated), x + this.font.stringWidth("剩余点数："), y, 4 | 16);
      int valueY = y + (this.lineHeight + 6);
      g.setColor(255, 255, 0);
      g.drawString("当前" + this.attributeNames[attribute] + "：", x, valueY, 4 | 16);
      int labelWidth = this.font.stringWidth(this.attributeNames[attribute] + "当前" + "：") + 2;
      this.drawArrow(g, x + labelWidth, valueY + 3, 0);
      g.setColor(255, 255, 255);
      g.drawString(Integer.toString(this.pointsAllocated + heroes[hero].getAttribute(attribute)), x + labelWidth + 8, valueY, 4 | 16);
      this.drawArrow(g, x + labelWidth + 12 + this.font.stringWidth(Integer.toString(this.pointsAllocated + heroes[hero].getAttribute(attribute))), valueY + 3, 1);
   }

   /**
    * Attribute page: picture, name, rank, and experience against (rank + 1) * 100 + 100, so rank 3
    * needs 500. Then come the rows, with the stat point dialog drawn on top while statPointMode is
    * set.
    */
   void paintCharacterInfo(Graphics g) {
      int startX = 0;
      int startY = 0;
      this.drawPanel(g, MainCanvas.screenWidth - 2, MainCanvas.screenHeight - 2);
      int left = 16;
      int top = this.borderSize + 2;
      int hero = this.partyIndices[this.partyCursor];
      int slot = heroes[hero].getSlot();
      this.drawArrow(g, left - 8, top + 6, 0);
      this.drawSprite(left, top, this.cursorSprites[slot], g, GameScreen2.eventImage);
      this.drawArrow(g, left + this.cursorSprites[slot][2] + 5, top + 6, 1);
      int nameX = left + (this.cursorSprites[slot][2] + 24);
      g.setColor(255, 255, 0);
      g.drawString(heroes[hero].getName(), nameX, top, 4 | 16);
      int rankY = top + this.lineHeight;
      g.drawString("等级：", nameX, rankY, 4 | 16);
      g.setColor(255, 255, 255);
      g.drawString(Integer.toString(heroes[hero].getRank()), nameX + this.font.stringWidth("等级："), rankY, 4 | 16);
      int expY = rankY + this.lineHeight;
      int x = 8;
      g.setColor(255, 255, 0);
      g.drawString("经验值：", x, expY, 4 | 16);
      g.setColor(255, 255, 255);
      g.drawString(Integer.toString(heroes[hero].getStatCurrent(1)) + "/" + Integer.toString((heroes[hero].getRank() + 1) * 100 + 100), x + this.font.stringWidth("经验值："), expY, 4 | 16);
      int y = expY + this.lineHeight;
      g.setColor(68, 37, 6);
      g.fillRect(x, y + this.cursorRow * this.lineHeight, MainCanvas.screenWidth - 2 * x, this.lineHeight - 1);
      g.setColor(255, 255, 0);
      int valueOffset = 48;

      for(int row = this.pageStart; row < this.pageStart + this.pageSize; ++row) {
         g.setColor(255, 255, 0);
         if (row < this.attributeNames.length) {
            g.drawString(this.attributeNames[row] + "：", x, y, 4 | 16);
            g.setColor(255, 255, 255);
            g.drawString(Integer.toString(heroes[hero].getAttribute(row)), x + valueOffset, y, 4 | 16);
            // A red plus marks attributes while unspent points remain.
            if (heroes[hero].getPoints() > 0) {
               g.setColor(255, 0, 0);
               g.drawString("+", x + valueOffset + valueOffset / 2, y, 4 | 16);
            }
         } else {
            // Rows 4..9 show stat row - 2, so row 4 is stat 2 and row 9 is stat 7. The limit shows
            // only when positive, and rows 6..9 also show the matching bonus getter.
            g.drawString(this.skillStatNames[row - this.attributeNames.length + 2] + "：", x, y, 4 | 16);
            g.setColor(255, 255, 255);
            g.drawString(Integer.toString(heroes[hero].getStatCurrent(row - this.attributeNames.length + 2)), x + valueOffset, y, 4 | 16);
            if (heroes[hero].getStatLimit(row - this.attributeNames.length + 2) > 0) {
               g.drawString("/" + Integer.toString(heroes[hero].getStatLimit(row - this.attributeNames.length + 2)), x + valueOffset + valueOffset / 2, y, 4 | 16);
            }

            switch(row) {
            case 6:
               g.drawString("+  " + Integer.toString(heroes[hero].getDefenseBonus()), 12 + MainCanvas.screenWidth / 2, y, 4 | 16);
               break;
            case 7:
               g.drawString("+  " + Integer.toString(heroes[hero].getAttackBonus()), 12 + MainCanvas.screenWidth / 2, y, 4 | 16);
               break;
            case 8:
               g.drawString("+  " + Integer.toString(heroes[hero].getArmorBonus()), 12 + MainCanvas.screenWidth / 2, y, 4 | 16);
               break;
            case 9:
               g.drawString("+  " + Integer.toString(heroes[hero].getWeaponBonus()), 12 + MainCanvas.screenWidth / 2, y, 4 | 16);
               break;
            default:
               break;
            }
         }

         y += this.lineHeight;
      }

      this.drawSoftKeys(g, null, "离 开", 1, MainCanvas.screenHeight, MainCanvas.screenWidth - 2);
      // The distribute button appears only on attribute rows while points remain.
      if (this.pageStart + this.cursorRow < this.attributeNames.length && heroes[hero].getPoints() > 0) {
         this.drawSoftKeys(g, "配 点", null, 0, MainCanvas.screenHeight, MainCanvas.screenWidth - 2);
      }

      this.drawScrollBar(g, MainCanvas.screenHeight);
      if (this.statPointMode) {
         this.drawStatPointDialog(g, hero, this.pageStart + this.cursorRow);
      }

   }

   /**
    * Centred brown panel with a bevelled border, corner squares of borderSize and inner guide
    * lines. Callers repeat the same centring to place their content.
    */
   void drawPanel(Graphics g, int width, int height) {
      int x = (MainCanvas.screenWidth - width) / 2;
      int y = (MainCanvas.screenHeight - height) / 2;
      g.setColor(174, 128, 94);
      g.drawLine(x - 1, y - 1, x - 1 + width + 2, y - 1);
      g.setColor(151, 117, 82);
      g.drawLine(x - 1, y - 1, x - 1, y - 1 + height + 2);
      g.setColor(49, 24, 0);
      g.drawLine(x - 1, y - 1 + height + 2, x - 1 + width + 2, y - 1 + height + 2);
      g.setColor(65, 33, 8);
      g.drawLine(x - 1 + width + 2, y - 1, x - 1 + width + 2, y - 1 + height + 2);
      g.setColor(102, 51, 0);
      g.fillRect(x, y, width, height);
      g.setColor(138, 84, 31);
      g.drawRect(x, y, width, height);
      g.drawRect(x + 1, y + 1, width - 2, height - 2);
      g.setColor(150, 85, 19);
      g.fillRect(x, y, this.borderSize, this.borderSize);
      g.fillRect(x + width - this.borderSize, y, this.borderSize, this.borderSize);
      g.fillRect(x, y + height - this.borderSize, this.borderSize, this.borderSize);
      g.fillRect(x + width - this.borderSize, y + height - this.borderSize, this.borderSize, this.borderSize);
      g.setColor(83, 42, 1);
      g.fillRect(x + this.borderSize, y + this.borderSize / 2, width - 2 * this.borderSize, 2);
      g.fillRect(x + this.borderSize / 2, y + this.borderSize, 2, height - 2 * this.borderSize);
      g.fillRect(x + this.borderSize, y + this.borderSize, 2, 2);
      g.setColor(202, 242, 13);
      g.fillRect(x + 1, y + 1, 2, 2);
      g.fillRect(x + width - 3, y + 1, 2, 2);
      g.fillRect(x + 1, y + height - 3, 2, 2);
      g.fillRect(x + width - 3, y + height - 3, 2, 2);
   }

   /**
    * Main menu panel sized to the item count, with a highlight and the bobbing pointer on
    * menuCursor. The pointer is placed from the anchor values of cursorSprites frames 0 and 1.
    */
   void drawMenuList(Graphics g, String[] items) {
      int height = items.length * this.lineHeight + 2 * this.padding;
      int left = (MainCanvas.screenWidth - this.panelWidth) / 2;
      int panelLeft = left;
      int top = (MainCanvas.screenHeight - height) / 2;
      this.drawPanel(g, this.panelWidth, height);
      int textX = left + this.borderSize * 6;
      int y = top + this.padding;

      for(int i = 0; i < items.length; ++i) {
         g.setColor(255, 255, 0);
         if (i == this.menuCursor) {
            g.setColor(68, 37, 6);
            g.fillRect(panelLeft + this.borderSize, y, this.panelWidth - this.borderSize * 2 + 2, this.lineHeight);
            g.setColor(255, 255, 255);
            this.drawSprite(panelLeft + this.borderSize + (this.cursorSprites[this.bobOffset][4] - this.cursorSprites[this.bobOffset][0]) + this.bobOffset * 2, 2 + y + (this.cursorSprites[this.bobOffset][5] - this.cursorSprites[this.bobOffset][1]), this.cursorSprites[this.bobOffset], g, GameScreen2.eventImage);
         }

         g.drawString(items[i], textX, y, 4 | 16);
         y += this.lineHeight;
      }

   }

   /**
    * Moves both the tab and the party cursor back with wrap-around. Callers rebuild their list
    * afterwards.
    */
   void moveUp() {
      if (this.categoryIndex > 0) {
         --this.categoryIndex;
      } else {
         this.categoryIndex = this.itemCategories.length - 1;
      }

      if (this.partyCursor > 0) {
         --this.partyCursor;
      } else {
         this.partyCursor = this.partySize - 1;
      }

   }

   /**
    * Moves both the tab and the party cursor forward with wrap-around.
    */
   void moveDown() {
      if (this.categoryIndex < this.itemCategories.length - 1) {
         ++this.categoryIndex;
      } else {
         this.categoryIndex = 0;
      }

      if (this.partyCursor < this.partySize - 1) {
         ++this.partyCursor;
      } else {
         this.partyCursor = 0;
      }

   }

   /**
    * Moves the list cursor up, scrolling the page from the top row, and also wraps menuCursor, so
    * one call serves both the menu and the lists.
    */
   void scrollUp() {
      if (this.cursorRow > 0) {
         --this.cursorRow;
      } else if (this.pageStart > 0) {
         --this.pageStart;
      }

      if (this.menuCursor > 0) {
         --this.menuCursor;
      } else {
         this.menuCursor = this.mainMenuItems.length - 1;
      }

   }

   /**
    * Moves the list cursor down; on the last row the page scrolls while ids remain below it. For
    * example, 6 ids with a page of 4 let pageStart reach 2. menuCursor wraps as well.
    */
   void scrollDown() {
      if (this.cursorRow + 1 < this.pageSize) {
         ++this.cursorRow;
      } else if (this.pageStart + this.pageSize < this.visibleCount) {
         ++this.pageStart;
      }

      if (this.menuCursor < this.mainMenuItems.length - 1) {
         ++this.menuCursor;
      } else {
         this.menuCursor = 0;
      }

   }

   /**
    * Main menu keys: 2 and 3 move, 4 rebuilds the party and opens the chosen page, and 5 returns
    * to the stored page. The item entry opens the hero picker first when two heroes are in the
    * party.
    */
   void handleMainMenu(int key) {
      switch(key) {
      case 2:
         this.scrollUp();
         break;
      case 3:
         this.scrollDown();
         break;
      case 4:
         switch(this.menuCursor) {
         case 0:
            this.collectHeroes();
            this.buildSkillMenu();
            screenMode = 3;
            break;
         case 1:
            this.collectHeroes();
            this.buildTargetList();
            screenMode = 4;
            break;
         case 2:
            this.collectHeroes();
            screenMode = 5;
            this.equipCursor = 0;
            break;
         case 3:
            this.collectHeroes();
            if (this.partySize == 2) {
               screenMode = 13;
               break;
            }

            this.choiceIndex = 0;
            this.buildInventoryList();
            screenMode = 6;
            break;
         default:
            break;
         }
         break;
      case 5:
         screenMode = this.previousScreen;
         GameScreen2.inputLocked = false;
         break;
      default:
         break;
      }

   }

   /**
    * Stat dialog keys: 0 and 1 change the allocation within 0..points, 4 commits it through
    * addAttribute for the selected row, and 5 cancels without adding.
    */
   void handleStatPoints(int key) {
      switch(key) {
      case 0:
         if (this.pointsAllocated > 0) {
            --this.pointsAllocated;
         }
         break;
      case 1:
         if (this.pointsAllocated < heroes[this.partyIndices[this.partyCursor]].getPoints()) {
            ++this.pointsAllocated;
         }
         break;
      case 4:
         this.statPointMode = false;
         heroes[this.partyIndices[this.partyCursor]].addAttribute(this.pageStart + this.cursorRow, this.pointsAllocated);
         break;
      case 5:
         this.statPointMode = false;
         GameScreen2.inputLocked = true;
         break;
      default:
         break;
      }

   }

   /**
    * Attribute page keys; the stat dialog takes them first while open. Keys 0 and 1 switch hero
    * and rebuild the rows. Key 4 opens the dialog on an attribute row when points remain.
    */
   void handleItemMenu(int key) {
      if (this.statPointMode) {
         this.handleStatPoints(key);
         return;
      }

      switch(key) {
      case 0:
         this.moveUp();
         this.buildSkillMenu();
         break;
      case 1:
         this.moveDown();
         this.buildSkillMenu();
         break;
      case 2:
         this.scrollUp();
         break;
      case 3:
         this.scrollDown();
         break;
      case 4:
         if (this.pageStart + this.cursorRow < this.attributeNames.length && heroes[this.partyIndices[this.partyCursor]].getPoints() > 0) {
            this.statPointMode = true;
            this.pointsAllocated = 0;
         }
         break;
      case 5:
         screenMode = 2;
         GameScreen2.inputLocked = true;
         break;
      default:
         break;
      }

   }

   /**
    * Skill page keys: 0 and 1 switch hero and rebuild, 2 and 3 scroll, and 5 returns to the main
    * menu.
    */
   void handleMagicMenu(int key) {
      switch(key) {
      case 0:
         this.moveUp();
         this.buildTargetList();
         break;
      case 1:
         this.moveDown();
         this.buildTargetList();
         break;
      case 2:
         this.scrollUp();
         break;
      case 3:
         this.scrollDown();
         break;
      case 5:
         screenMode = 2;
         GameScreen2.inputLocked = true;
         break;
      default:
         break;
      }

   }

   /**
    * Equipment change list keys. Confirming on an empty list unequips: when the equipped id is
    * above 0 it goes back to the bag and the slot gets -1. Otherwise the member's rank must reach
    * column 8 + 1; the old item returns to the bag, the new one is equipped and its count drops by
    * one.
    */
   void handleInventoryKey(int key) {
      switch(key) {
      case 2:
         this.scrollUp();
         break;
      case 3:
         this.scrollDown();
         break;
      case 4: {
         int hero = this.partyIndices[this.partyCursor];
         int item = this.visibleIndices[this.cursorRow + this.pageStart];
         if (item == -1) {
            if (heroes[hero].getEquipped(this.equipCursor) > 0) {
               itemCounts[heroes[hero].getEquipped(this.equipCursor)]++;
               heroes[hero].setEquipped(this.equipCursor, item);
               this.equipMode = false;
            }
            return;
         }

         if (heroes[hero].getRank() >= itemTable[item][8] + 1) {
            this.equipMode = false;
            if (heroes[hero].getEquipped(this.equipCursor) > 0) {
               itemCounts[heroes[hero].getEquipped(this.equipCursor)]++;
            }

            heroes[hero].setEquipped(this.equipCursor, item);
            itemCounts[item]--;
         }
         break;
      }
      case 5:
         this.equipMode = false;
         GameScreen2.inputLocked = true;
         break;
      default:
         break;
      }

   }

   /**
    * Equipment page keys; the change list takes them first while open. Keys 2 and 3 cycle the
    * three slots, and 4 builds the list and opens it.
    */
   void handleEquipKey(int key) {
      if (this.equipMode) {
         this.handleInventoryKey(key);
         return;
      }

      switch(key) {
      case 0:
         this.moveUp();
         break;
      case 1:
         this.moveDown();
         break;
      case 2:
         if (this.equipCursor > 0) {
            --this.equipCursor;
            break;
         }

         this.equipCursor = this.equipSlotNames.length - 1;
         break;
      case 3:
         if (this.equipCursor < this.equipSlotNames.length - 1) {
            ++this.equipCursor;
            break;
         }

         this.equipCursor = 0;
         break;
      case 4:
         this.buildHeroEquipList();
         this.equipMode = true;
         break;
      case 5:
         screenMode = 2;
         GameScreen2.inputLocked = true;
         break;
      default:
         break;
      }

   }

   /**
    * Field item page keys. Only the last tab can use items: item 25 unlocks skill 9 for the chosen
    * hero, and any other item goes through applyPotion. The count drops and the list is rebuilt,
    * so used-up items disappear.
    */
   void handleUseItemKey(int key) {
      switch(key) {
      case 0:
         this.moveUp();
         this.buildInventoryList();
         break;
      case 1:
         this.moveDown();
         this.buildInventoryList();
         break;
      case 2:
         this.scrollUp();
         break;
      case 3:
         this.scrollDown();
         break;
      case 4: {
         if (this.categoryIndex < 2) {
            return;
         }

         this.collectHeroes();
         int item = this.visibleIndices[this.cursorRow + this.pageStart];
         if (item == -1) {
            return;
         }

         if (item == 25) {
            heroes[this.choiceIndex].unlockSkill(9);
         } else {
            this.applyPotion(item, this.choiceIndex);
         }

         itemCounts[item]--;
         this.buildInventoryList();
         break;
      }
      case 5:
         screenMode = 2;
         GameScreen2.inputLocked = true;
         break;
      default:
         break;
      }

   }

   /**
    * Dialog keys: 2 and 3 move with wrap-around, and 4 confirms. Dialog 0 follows its stateTable
    * action, dialog 1 queues event 9 + line, and dialogs 2 and 3 store the line and may queue
    * event 18 or 19.
    */
   void handleTalkKey(int key) {
      switch(key) {
      case 2:
         if (this.dialogLine > 0) {
            --this.dialogLine;
            break;
         }

         this.dialogLine = this.dialogOptions[this.talkIndex].length - 1;
         break;
      case 3:
         if (this.dialogLine < this.dialogOptions[this.talkIndex].length - 1) {
            ++this.dialogLine;
            break;
         }

         this.dialogLine = 0;
         break;
      case 4:
         GameScreen2.inputLocked = false;
         switch(this.talkIndex) {
         case 0:
         case 4:
            switch(this.stateTable[this.talkIndex][1]) {
            case 0:
               this.pendingKey = -1;
               screenMode = this.previousScreen;
               if (this.talkIndex == 0 && this.dialogLine == 0) {
                  this.pendingKey = 3;
               }

               if (this.talkIndex == 0 && this.dialogLine == 1) {
                  GameScreen2.entityTable[0][5][5] = 2;
                  GameScreen2.entityTable[0][6][5] = 2;
                  GameScreen2.entityTable[0][7][5] = 2;
                  GameScreen2.entityTable[0][8][5] = 1;

                  for(int i = 0; i < this.battleUnits.length; ++i) {
                     this.battleUnits[i][0] = -1;
                  }

                  heroes[1].setActive(false);
                  this.actionTable[2][0] = 0;
                  this.stateTable[0][0] = 0;
                  System.out.println("talk");
               }

               this.talkIndex = -1;
               break;
            case 1:
               screenMode = this.previousScreen;
               this.pendingKey = this.stateTable[this.talkIndex][2];
               this.talkIndex = -1;
               break;
            case 2:
               screenMode = 7;
               this.talkIndex = this.stateTable[this.talkIndex][2];
               GameScreen2.inputLocked = true;
               break;
            default:
               break;
            }
            break;
         case 1:
            screenMode = this.previousScreen;
            this.handleKey(this.dialogLine + 9);
            break;
         case 2:
         case 3:
            screenMode = this.previousScreen;
            this.stateTable[this.talkIndex][3] = (byte)this.dialogLine;
            if (this.talkIndex == 2 && this.dialogLine == 0) {
               this.handleKey(18 + this.dialogLine);
            }

            if (this.talkIndex == 2 && this.dialogLine == 1) {
               this.handleKey(18 + this.dialogLine);
            }

            if (this.talkIndex == 3 && this.dialogLine == 0) {
               this.handleKey(18);
            }

            if (this.dialogLine == 0) {
               this.gameHost.clearFirstEntity();
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Returns to hero choice with the cursor on a member who still needs a command.
    */
   void startPartyTurn() {
      battlePhase = 0;
      this.advancePartyCursor();
   }

   /**
    * Steps partyCursor forward, wrapping, until it reaches a member without a chosen command.
    * After partySize steps it stops where it is.
    */
   void advancePartyCursor() {
      for(int i = 0; i < this.partySize; ++i) {
         int hero = this.partyIndices[this.partyCursor];
         if (!heroes[hero].isCommandChosen()) {
            break;
         }

         if (this.partyCursor < this.partySize - 1) {
            ++this.partyCursor;
         } else {
            this.partyCursor = 0;
         }
      }

   }

   /**
    * Command pad keys in phase 3.
    */
   void handleBattleCommand(int key) {
      // next focused button for each direction key, per current button
      byte[][] neighbours = new byte[][]{{3, 2, 1, 4}, {0, 3, 4, 2}, {0, 3, 1, 4}, {2, 0, 1, 4}, {0, 3, 2, 1}};
      if (battlePhase == 3) {
         switch(key) {
         case 0:
         case 1:
         case 2:
         case 3:
            // Keys 0..3 take the neighbour of the focused button in that direction; for example,
            // from the centre (2), key 0 gives 0.
            this.buttonFocus = neighbours[this.buttonFocus][key];
            break;
         case 4:
            switch(this.buttonFocus) {
            case 0:
               battlePhase = 1;
               break;
            case 1: {
               // Defend counts as acting and clears the hero's target. When everyone has acted,
               // the round goes to phase 12 if nobody targets an enemy, or to phase 6 otherwise.
               ++this.actedCount;
               int hero = this.partyIndices[this.partyCursor];
               heroes[hero].setTarget(-1);
               heroes[hero].defend();
               if (this.actedCount == this.partySize) {
                  this.scrollX = 0;
                  this.battleShift = 0;
                  if (this.partySize == 1) {
                     battlePhase = 12;
                  } else if (heroes[hero].getTargetId() == -1 && heroes[1 - hero].getTargetId() == -1) {
                     battlePhase = 12;
                  } else {
                     battlePhase = 6;
                  }

                  this.stepCounter = 0;
                  break;
               }

               this.startPartyTurn();
               break;
            }
            case 2:
               this.buildTargetList();
               battlePhase = 4;
               break;
            case 3:
               this.buildSkillList();
               battlePhase = 5;
               break;
            case 4:
               // Fleeing clears every unit and returns to the field.
               battlePhase = 6;
               GameScreen2.pendingUpdate = true;
               GameScreen2.skipUpdate = true;
               screenMode = 0;

               for(int i = 0; i < this.battleUnits.length; ++i) {
                  this.battleUnits[i][0] = -1;
               }
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
      }

   }

   /**
    * Clears round counters and frame indices, and each member's battle flags, before the next
    * round.
    */
   void resetTurnCounters() {
      this.actedCount = 0;

      for(int i = 0; i < this.enemyFrameIndex.length; ++i) {
         this.enemyFrameIndex[i] = 0;
      }

      for(int i = 0; i < this.battleTurnStep.length; ++i) {
         this.battleTurnStep[i] = 0;
      }

      for(int i = 0; i < this.heroFrameIndex.length; ++i) {
         this.heroFrameIndex[i] = 0;
      }

      for(int i = 0; i < this.attackFrameIndex.length; ++i) {
         this.attackFrameIndex[i] = 0;
      }

      for(int i = 0; i < this.partySize; ++i) {
         int hero = this.partyIndices[i];
         heroes[hero].clearBattleFlags();
      }

   }

   /**
    * Hero choice keys. Moving onto a member who has already chosen jumps ahead with
    * startPartyTurn. Key 4 opens the command pad for a member who has not chosen.
    */
   void handleHeroSelect(int key) {
      switch(key) {
      case 2:
         if (this.partyCursor > 0) {
            --this.partyCursor;
         } else {
            this.partyCursor = this.partySize - 1;
         }

         if (heroes[this.partyIndices[this.partyCursor]].isCommandChosen()) {
            this.startPartyTurn();
         }
         break;
      case 3:
         if (this.partyCursor < this.partySize - 1) {
            ++this.partyCursor;
         } else {
            this.partyCursor = 0;
         }

         if (heroes[this.partyIndices[this.partyCursor]].isCommandChosen()) {
            this.startPartyTurn();
         }
         break;
      case 4: {
         int hero = this.partyIndices[this.partyCursor];
         if (!heroes[hero].isCommandChosen()) {
            battlePhase = 3;
         }
         break;
      }
      default:
         break;
      }

   }

   /**
    * Enemy choice keys. With skill 5 selected, the whole party targets the chosen enemy and the
    * charge starts without counting. Otherwise the member is counted and targets the enemy, and
    * phase 6 starts once everyone has acted.
    */
   void handleEnemySelect(int key) {
      switch(key) {
      case 2:
         if (this.enemyCursor > 0) {
            --this.enemyCursor;
            break;
         }

         this.enemyCursor = this.enemyCount - 1;
         break;
      case 3:
         if (this.enemyCursor < this.enemyCount - 1) {
            ++this.enemyCursor;
            break;
         }

         this.enemyCursor = 0;
         break;
      case 4: {
         if (heroes[this.partyIndices[this.partyCursor]].getSelectedSkill() == 5) {
            for(int i = 0; i < this.partySize; ++i) {
               heroes[this.partyIndices[i]].setTarget(this.enemySlots[this.enemyCursor]);
               battlePhase = 6;
               this.stepCounter = 0;
            }
            break;
         }

         ++this.actedCount;
         int hero = this.partyIndices[this.partyCursor];
         heroes[hero].setTarget(this.enemySlots[this.enemyCursor]);
         if (this.actedCount == this.partySize) {
            battlePhase = 6;
            break;
         }

         this.startPartyTurn();
         break;
      }
      default:
         break;
      }

   }

   /**
    * Only skill 3 has an effect here: it heals stat 2 by the skill level times 60 and shows the
    * amount. For example, 150 experience is level 2, giving 120.
    */
   void applySkill(int skill, int member) {
      int hero = this.partyIndices[member];
      switch(skill) {
      case 3: {
         int amount = (heroes[hero].getSkillExp(skill) + 100) / 100 * 60;
         heroes[hero].changeStat(2, amount);
         this.addTextForHero(hero, amount);
         break;
      }
      default:
         break;
      }

   }

   /**
    * Item 0 adds 30% of the stat 2 limit plus attribute 1 to stat 2; item 1 adds 30% of the stat 3
    * limit to stat 3. Other ids do nothing.
    */
   void applyPotion(int item, int member) {
      int hero = this.partyIndices[member];
      switch(item) {
      case 0: {
         int amount = heroes[hero].getStatLimit(2) * 30 / 100 + heroes[hero].getAttribute(1);
         heroes[hero].changeStat(2, amount);
         break;
      }
      case 1: {
         int amount = heroes[hero].getStatLimit(3) * 30 / 100;
         heroes[hero].changeStat(3, amount);
         break;
      }
      default:
         break;
      }

   }

   /**
    * Ally choice keys. Confirming counts an action and clears the opener's target, then applies
    * the pending skill or potion to the member under the cursor; skill experience goes to the
    * opener. After everyone has acted, the round goes to phase 6 if someone targets an enemy, or
    * to phase 12 otherwise.
    */
   void handleTargetSelect(int key) {
      switch(key) {
      case 2:
         if (this.partyCursor > 0) {
            --this.partyCursor;
            break;
         }

         this.partyCursor = this.partySize - 1;
         break;
      case 3:
         if (this.partyCursor < this.partySize - 1) {
            ++this.partyCursor;
            break;
         }

         this.partyCursor = 0;
         break;
      case 4: {
         ++this.actedCount;
         int hero = this.partyIndices[this.targetPartyIndex];
         heroes[hero].setTarget(-1);
         if (this.pendingSkillCast) {
            this.applySkill(this.visibleIndices[this.cursorRow + this.pageStart], this.partyCursor);
            heroes[hero].addSkillExp(this.visibleIndices[this.cursorRow + this.pageStart]);
            this.pendingSkillCast = false;
         }

         if (this.pendingItemUse) {
            this.applyPotion(this.visibleIndices[this.cursorRow + this.pageStart], this.partyCursor);
            this.pendingItemUse = false;
         }

         if (this.actedCount == this.partySize) {
            if (this.anyHeroEngaged()) {
               battlePhase = 6;
               this.stepCounter = 0;
               break;
            }

            this.scrollX = 0;
            this.battleShift = 0;
            battlePhase = 12;
            break;
         }

         this.startPartyTurn();
         break;
      }
      default:
         break;
      }

   }

   /**
    * Battle skill keys. Confirming needs stat 3 of at least the cost, otherwise event 31 plays.
    * Skill 4 also needs getHitBonus not to be -1. Then the target mode in learnCosts picks the
    * next phase.
    */
   void handleSkillKey(int key) {
      switch(key) {
      case 2:
         this.scrollUp();
         break;
      case 3:
         this.scrollDown();
         break;
      case 4: {
         int skill = this.visibleIndices[this.cursorRow + this.pageStart];
         if (skill == -1) {
            return;
         }

         int hero = this.partyIndices[this.partyCursor];
         if (heroes[hero].getStatCurrent(3) < learnCosts[skill][0]) {
            this.gameHost.playEvent(31);
            return;
         }

         if (skill == 4 && heroes[hero].getHitBonus() == -1) {
            return;
         }

         switch(learnCosts[skill][1]) {
         case 0:
            battlePhase = 1;
            heroes[hero].selectSkill(skill);
            return;
         case 1:
            battlePhase = 2;
            this.targetPartyIndex = this.partyCursor;
            this.pendingSkillCast = true;
            heroes[hero].changeStat(3, -learnCosts[skill][0]);
            return;
         case 2:
            battlePhase = 1;

            for(int i = 0; i < this.partySize; ++i) {
               heroes[this.partyIndices[i]].selectSkill(skill);
            }
            return;
         default:
            return;
         }
      }
      case 5:
         battlePhase = 3;
         break;
      default:
         break;
      }

   }

   /**
    * True when any party member targets an enemy.
    */
   boolean anyHeroEngaged() {
      for(int i = 0; i < this.partySize; ++i) {
         int hero = this.partyIndices[i];
         if (heroes[hero].getTargetId() != -1) {
            return true;
         }
      }

      return false;
   }

   /**
    * Experience in the given skill of the first member whose step is 1, or 0 when there is none.
    */
   int getLeaderSkill(int skill) {
      int exp = 0;

      for(int i = 0; i < this.partySize; ++i) {
         int hero = this.partyIndices[i];
         if (heroes[hero].getStep() == 1) {
            exp = heroes[hero].getSkillExp(skill);
            break;
         }
      }

      return exp;
   }

   /**
    * Battle item keys. The member's rank must reach column 8 + 1. The count drops before the
    * target is chosen: kinds 0 and 1 go to ally choice with a pending use, and kind 4 goes to
    * enemy choice with setExtraItem.
    */
   void handleBattleItemKey(int key) {
      switch(key) {
      case 2:
         this.scrollUp();
         break;
      case 3:
         this.scrollDown();
         break;
      case 4: {
         int item = this.visibleIndices[this.cursorRow + this.pageStart];
         if (item == -1) {
            return;
         }

         if (heroes[this.partyIndices[this.partyCursor]].getRank() < itemTable[item][8] + 1) {
            return;
         }

         itemCounts[item]--;
         switch(itemTable[item][0]) {
         case 0:
         case 1:
            this.targetPartyIndex = this.partyCursor;
            battlePhase = 2;
            this.pendingItemUse = true;
            return;
         case 4:
            battlePhase = 1;
            heroes[this.partyIndices[this.partyCursor]].setExtraItem(item);
            return;
         default:
            return;
         }
      }
      case 5:
         battlePhase = 3;
         break;
      default:
         break;
      }

   }

   /**
    * True when hero 1 has step 2 and is active.
    */
   boolean isPartnerActive() {
      return heroes[1].getStep() == 2 && heroes[1].isActive();
   }

   /**
    * Sets the active flag of every hero with a slot and step 2.
    */
   void setSpecialHeroFlag(boolean active) {
      for(int i = 0; i < heroes.length; ++i) {
         if (heroes[i].getSlot() != -1 && heroes[i].getStep() == 2) {
            heroes[i].setActive(active);
         }
      }

   }

   /**
    * Purchase keys for pages 10 and 12. Tabs switch only on page 10. Confirming buys one when
    * money covers the price, and 5 returns to the field.
    */
   void handleShopBuyKey(int key) {
      switch(key) {
      case 0:
      case 1:
         if (screenMode == 12) {
            break;
         }

         this.categoryIndex = 1 - this.categoryIndex;
         this.buildEquipList();
         break;
      case 2:
         this.scrollUp();
         break;
      case 3:
         this.scrollDown();
         break;
      case 4: {
         int item = this.visibleIndices[this.cursorRow + this.pageStart];
         if (silver >= itemTable[item][this.priceColumn]) {
            silver -= itemTable[item][this.priceColumn];
            itemCounts[item]++;
         }
         break;
      }
      case 5:
         screenMode = 0;
         GameScreen2.inputLocked = false;
         break;
      default:
         break;
      }

   }

   /**
    * Sell keys: 0 and 1 flip the tab and rebuild. Confirming sells one owned item for its full
    * price and rebuilds the list, and 5 returns to the field.
    */
   void handleShopSellKey(int key) {
      switch(key) {
      case 0:
      case 1:
         this.categoryIndex = 1 - this.categoryIndex;
         this.buildMedicineList();
         break;
      case 2:
         this.scrollUp();
         break;
      case 3:
         this.scrollDown();
         break;
      case 4: {
         int item = this.visibleIndices[this.cursorRow + this.pageStart];
         if (item == -1) {
            return;
         }

         if (itemCounts[item] > 0) {
            itemCounts[item]--;
            silver += itemTable[item][this.priceColumn];
            this.buildMedicineList();
         }
         break;
      }
      case 5:
         screenMode = 0;
         GameScreen2.inputLocked = false;
         break;
      default:
         break;
      }

   }

   /**
    * Routes one key by page and battle phase. Keys 0 and 1 change tab or hero, 2 and 3 move rows,
    * 4 confirms, and 5 leaves. Keys are ignored during the victory pause.
    */
   void processKey(int key) {
      if (battlePhase == 18) {
         return;
      }

      // In a dialog, key 5 only locks input again; a dialog closes only through a confirmed
      // choice.
      if (screenMode == 7 && key == 5) {
         GameScreen2.inputLocked = true;
         return;
      }

      // Key 5 on the field opens the main menu unless battlePhase is 3, 4 or 5. In battle it is
      // used up here, except in phases 4 and 5, where it reaches the list handlers and returns to
      // the command pad.
      if (key == 5 && battlePhase != 4 && battlePhase != 5 && (screenMode == 0 || screenMode == 9)) {
         if (screenMode != 2 && battlePhase != 3) {
            if (screenMode == 9 && (battlePhase > 5 || battlePhase < 3)) {
               return;
            }

            this.previousScreen = screenMode;
            screenMode = 2;
            GameScreen2.inputLocked = true;
         }
         return;
      }

      switch(screenMode) {
      case 2:
         this.handleMainMenu(key);
         break;
      case 3:
         this.handleItemMenu(key);
         break;
      case 4:
         this.handleMagicMenu(key);
         break;
      case 5:
         this.handleEquipKey(key);
         break;
      case 6:
         this.handleUseItemKey(key);
         break;
      case 7:
         this.handleTalkKey(key);
         break;
      case 8:
         // Shop entry: 4 opens equipment purchase and 5 opens selling, each with its list built
         // first.
         switch(key) {
         case 4:
            this.categoryIndex = 0;
            this.buildEquipList();
            screenMode = 10;
            break;
         case 5:
            GameScreen2.inputLocked = true;
            this.categoryIndex = 0;
            this.buildMedicineList();
            screenMode = 11;
            break;
         default:
            break;
         }
         break;
      case 9:
         switch(battlePhase) {
         case 0:
            GameScreen2.inputLocked = true;
            this.handleHeroSelect(key);
            break;
         case 1:
            this.handleEnemySelect(key);
            break;
         case 2:
            this.handleTargetSelect(key);
            break;
         case 3:
            this.handleBattleCommand(key);
            break;
         case 4:
            this.handleSkillKey(key);
            break;
         case 5:
            this.handleBattleItemKey(key);
            break;
         default:
            break;
         }
         break;
      case 10:
         this.handleShopBuyKey(key);
         break;
      case 11:
         this.handleShopSellKey(key);
         break;
      case 12:
         this.handleShopBuyKey(key);
         break;
      case 13:
         // Hero picker: 2 and 3 flip between the two heroes, and 4 opens the item page for the
         // chosen one.
         switch(key) {
         case 2:
         case 3:
            this.choiceIndex = 1 - this.choiceIndex;
            break;
         case 4:
            this.buildInventoryList();
            screenMode = 6;
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

   }

   /**
    * Returns a per-tick {dx, dy} step toward the target, with about 12 px along x. For example,
    * from (0, 0) to (30, 40): the ratio is 900 * 10000 / 2500 = 3600, and the first angle whose
    * rounded sine squared reaches it is 37 (60 squared), so length = 120000 / 6018 = 19 and the
    * step is (11, 15).
    */
   int[] computeMoveVector(int fromX, int fromY, int toX, int toY) {
      // sine of 0..90 degrees, scaled by 10000
      int[] sines = new int[]{0, 175, 349, 523, 698, 872, 1045, 1219, 1392, 1564, 1737, 1908, 2079, 2250, 2419, 2588, 2756, 2924, 3090, 3256, 3420, 3584, 3746, 3907, 4067, 4226, 4384, 4540, 4695, 4848, 5000, 5150, 5299, 5446, 5592, 5736, 5878, 6018, 6157, 6293, 6428, 6561, 6691, 6820, 6947, 7071, 7193, 7314, 7431, 7547, 7660, 7771, 7880, 7986, 8090, 8191, 8290, 8387, 8480, 8572, 8660, 8746, 8829, 8910, 8988, 9063, 9135, 9205, 9272, 9336, 9397, 9455, 9511, 9563, 9613, 9659, 9703, 9744, 9782, 9816, 9848, 9877, 9903, 9926, 9945, 9962, 9976, 9986, 9994, 9998, 10000};
      int speed = 12;
      int[] delta = new int[]{0, 0};
      int dx = Math.abs(fromX - toX);
      int dy = Math.abs(fromY - toY);
      // Purely horizontal or vertical paths skip the table; equal points also land here and move
      // +12 in x.
      if (dy == 0) {
         delta[0] = fromX > toX ? -speed : speed;
         delta[1] = 0;
         return delta;
      }

      if (dx == 0) {
         delta[0] = 0;
         delta[1] = fromY > toY ? -speed : speed;
         return delta;
      }

      int dxSquared = dx * dx;
      int distanceSquared = dxSquared + dy * dy;
      delta[0] = fromX > toX ? -speed : speed;
      int maxStep = 16;
      // ratio is the squared sine of the angle from vertical, scaled by 10000.
      int ratio = dxSquared * 10000 / distanceSquared;

      for(int angle = 1; angle < sines.length; ++angle) {
         int sine = sines[angle] / 100;
         // Sines are cut to two digits before squaring, so the angle found can be one step wider
         // than exact; the x step stays near 12 and the y step is length times the cosine.
         if (ratio <= sine * sine) {
            int length = speed * 10000 / sines[angle];
            int stepX = length * sines[angle] / 10000;
            delta[0] = fromX > toX ? -stepX : stepX;
            int stepY = length * sines[90 - angle] / 10000;
            delta[1] = fromY > toY ? -stepY : stepY;
            return delta;
         }
      }

      return delta;
   }
}
