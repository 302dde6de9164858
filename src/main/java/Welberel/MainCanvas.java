/*
 * Runs a full-screen game shell with a splash countdown, a title screen with a pop-up menu, and
 * the in-game view drawn by GameScreen2. A thread started in the constructor ticks about every
 * delay milliseconds and calls updateState, which moves the state field from splash (23) to title
 * (21) to play (22); paint draws whichever of these is current. keyPressed sends each key to the
 * menu logic in action first, and the key reaches screen.onKey only when the menu is closed and
 * did not use it. A second field, m_state, gates the thread: game logic runs only while it is 1,
 * and the loop ends once it becomes 5. All images come from one packed resource through loadImage.
 */
package Welberel;

import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;

public class MainCanvas extends FullCanvas implements java.lang.Runnable, CommandListener
{

  /**
   * Six labels. The 1-based position of the chosen label is the event number that keyPressed acts
   * on.
   */
  private String[] menuItems = {
    "\u7ee7\u7eed\u6e38\u620f", "\u65b0\u6e38\u620f", "\u5e2e\u52a9", "\u4fdd\u5b58\u6e38\u620f"
    , "\u5236\u4f5c\u7ec4", "\u9000\u51fa"
  };
  /**
   * A key found here goes to screen.onKey as its index, not its code, so -1 becomes 2 and -7
   * becomes 5.
   */
  private int keyCodes[] = {
    -3, -4, -1, -2, -6, -7
  };
  private GameScreen2 screen;
  private Image buttonTile;
  private Image icons;
  private Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

  /**
   * Screen state read by updateState, paint and keyPressed: 23 is the splash countdown, 21 the
   * title screen and 22 the game, while 1 and 2 are one-tick steps that start a game and then
   * switch to 22.
   */
  private int state = 23;
  private int asSkip;
   private short boomTimer = 0;
   private short flashTimer = 0;
   private boolean started = false;
   public static boolean enabled = true;
   private Command okCommand;

   private Image m_languageLogo = null;
   /**
    * Splash ticks left, one per run-loop pass, so 60 ticks at a delay of 60 ms last about 3.6
    * seconds.
    */
   private int m_loadingDelay = 60;


   private Thread m_GameThread = null;


   public static int screenWidth = 176;
   public static int screenHeight = 208;
   /**
    * Thread gate: 0 before start, 1 running, 2 after pauseState until resume, and 5 ends the run
    * loop.
    */
   private byte m_state = 0;
   /**
    * Target frame period in milliseconds. The run loop pads each pass up to it and stops the
    * thread if it is 0 or less.
    */
   private int delay = 0;
   private boolean paused = false;

  private CatMID cat;
  private int menuX, menuY, menuWidth;
  private int menuHeight = 0;
  private int iconSize;
  private int menuItemHeight;
  private int selectedItem = 0;
  /**
   * Horizontal nudge for the selection arrows, stepped by arrowFrame in the run loop. It goes out
   * to -4 and back, so the arrows bob over nine frames.
   */
  private int[] arrowOffsets =
    {0, -1, -2, -3, -4, -3, -2, -1, 0};
  private int arrowFrame = 0;

  private boolean menuOpen = false;
  private boolean allowHelpMenu = true;
  /**
   * Raised whenever the menu opens or closes, so the next repaint covers the whole screen and
   * redraws the corner icons, not just the menu box.
   */
  private boolean m_bNeedRepaintAll = true;

  /**
   * Repaints the whole screen once after m_bNeedRepaintAll is raised and then only the menu
   * rectangle, which keeps the per-frame arrow animation small.
   */
  void requestRepaint()
  {
    if (m_bNeedRepaintAll)
    {
      repaint(0, 0, screenWidth, screenHeight);
      m_bNeedRepaintAll = false;
    }
    else
    {
      repaint(menuX, menuY, menuWidth, menuHeight);
    }
  }

  // opens the menu, or closes it and returns the chosen item (1-based)
  private int toggleMenu()
  {
    m_bNeedRepaintAll = true;
    if (menuOpen)
    {
      menuOpen = false;
      // Closing returns 1 to 6, which is selectedItem + 1. keyPressed maps this number to an
      // action. Opening returns -1 so the key goes no further.
      return selectedItem + 1;
    }
    menuOpen = true;
    return -1;
  }

  /**
   * Returns an item number 1 to 6 when a choice is made, -1 when the menu used the key or is open,
   * and 0 when the key should go on to the game.
   */
  private int action(int keycode)
  {
    switch (keycode)
    {
      // -10 confirms the highlighted item, but only while the menu is open.
      case -10:
        if (menuOpen)
        {
          return toggleMenu();
        }

        break;

      // -7 closes an open menu without choosing anything.
      case -7:
        if (menuOpen)
        {
          toggleMenu();
          return -1;
        }

        break;

      case -6:
        // -6 opens the menu, or closes it and confirms the highlighted item, so the same key both
        // opens and selects.
        return toggleMenu();

      // -2 moves down and -1 moves up, wrapping at both ends, so down from the sixth item goes
      // back to index 0.
      case -2:

        if (menuOpen)
        {
          selectedItem++;

          if (selectedItem >= menuItems.length)
          {
            selectedItem = 0;
          }
          return -1;
        }

        break;

      case -1:

        if (menuOpen)
        {
          selectedItem--;

          if (selectedItem < 0)
          {
            selectedItem = menuItems.length - 1;
          }
          return -1;
        }
        break;
    }

    // Any other key is swallowed while the menu is open.
    if (menuOpen)
    {
      return -1;
    }
    
    return 0;
  }

  /**
   * runState is m_state during play and 0 on the title screen, and it picks which soft-key icons
   * appear in the bottom corners.
   */
  private void paintMenu(Graphics g, int runState)
  {
    int rightX = screenWidth - iconSize;
    int bottomY = screenHeight - iconSize;

    if (!menuOpen)
    {

      // Closed menu: the left corner shows icon cell 2, which is hidden while
      // GameScreen2.inputLocked is set.
      g.setClip(1, bottomY, iconSize, iconSize);

      if (!GameScreen2.inputLocked)
      {
        // icons is a strip of square cells, iconSize wide. Drawing at x - k * iconSize under an
        // iconSize by iconSize clip shows cell k.
        g.drawImage(icons, 1 - 2 * iconSize, bottomY, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(rightX, bottomY, iconSize, iconSize);

      // Right corner: cell 3 when running (1) and help is allowed, cell 0 for 0 and 2, and nothing
      // for other values.
      switch (runState)
      {
        default:
          break;

        case 1:
        {
          if (allowHelpMenu)
          {
            g.drawImage(icons, rightX - 3 * iconSize, bottomY, Graphics.TOP | Graphics.LEFT);
          }
          break;
        }

        case 0:
        case 2:
          g.drawImage(icons, rightX - 0 * iconSize, bottomY, Graphics.TOP | Graphics.LEFT);
          break;
      }

      g.setClip(0, 0, screenWidth, screenHeight);
    }
    else
    {
      // Open menu: the left corner shows cell 0, and the right corner shows cell 1 except on the
      // title screen (runState 0).
      g.setClip(1, bottomY, iconSize, iconSize);
      g.drawImage(icons, 1 - 0 * iconSize, bottomY, Graphics.TOP | Graphics.LEFT);

      if (runState != 0)
      {
        g.setClip(rightX, bottomY, iconSize, iconSize);
        g.drawImage(icons, rightX - 1 * iconSize, bottomY, Graphics.TOP | Graphics.LEFT);
      }

      g.setClip(0, 0, screenWidth, screenHeight);
      // A dark panel shifted by 2 pixels under a black outline at the unshifted corner gives a
      // shadowed box.
      g.setColor(0x3f3f3f);
      g.fillRect(menuX + 2, menuY + 2, menuWidth - 2, menuHeight - 2);
      g.setColor(0);
      g.drawRect(menuX, menuY, menuWidth - 3, menuHeight - 3);
      int itemX = menuX + 1;
      int itemY = menuY + 1;
      g.setFont(font);

      // Items stack menuItemHeight apart from one pixel inside the box, which fills the height
      // computed in initLayout.
      for (int index = 0; index < menuItems.length; index++)
      {
        drawMenuItem(itemX, itemY, menuWidth - 4, menuItemHeight, g, index == selectedItem, menuItems[index]);
        itemY += menuItemHeight;
      }

    }
  }

  /**
   * Draws the button and, for the selected row, an arrow (icon cell 4) on each side of the
   * centered text.
   */
  private void drawMenuItem(int itemX, int itemY, int itemWidth, int itemHeight, Graphics g, boolean selected, String text)
  {
    drawButton(itemX, itemY, itemWidth, itemHeight, g, text, selected ? 0xff0000 : 0, selected);

    if (selected)
    {
      int textWidth = font.stringWidth(text);
      // The text is centered as in drawButton, with the left arrow iconSize plus 2 to its left.
      // With itemX 44, itemWidth 86 and textWidth 48, the text starts at 63 and the arrow at 49
      // plus the offset.
      int arrowX = (itemX + (itemWidth - textWidth >> 1)) - iconSize - 2 + arrowOffsets[arrowFrame];
      int arrowY = itemY + (itemHeight >> 1) - (iconSize >> 1);
      g.setClip(arrowX, arrowY, iconSize, iconSize);
      g.drawImage(icons, arrowX - 4 * iconSize, arrowY, Graphics.LEFT | Graphics.TOP);
      // The offset is added on the left and subtracted here, so the two arrows move apart and back
      // together symmetrically.
      arrowX = ((itemX + (itemWidth - textWidth >> 1)) + textWidth + 2) - arrowOffsets[arrowFrame];
      g.setClip(arrowX, arrowY, iconSize, iconSize);
      g.drawImage(icons, arrowX - 4 * iconSize, arrowY, Graphics.LEFT | Graphics.TOP);
      g.setClip(0, 0, screenWidth, screenHeight);
    }
  }

  void setDisplay(Displayable displayable)
  {
    Display.getDisplay(cat).setCurrent(displayable);
  }

  public void run()
  {
    long lastTime = System.currentTimeMillis();
    while (m_state != 5)
    {
      try
      {
        // While hidden or paused, the loop polls every 10 ms without drawing or updating.
        if (paused)
        {
          Thread.sleep(10L);
          continue;
        }
        // Until initLayout has run, menuHeight is 0, so no menu animation or partial repaint
        // happens.
        if (menuHeight > 0)
        {
          if (menuOpen)
          {
            if (arrowFrame + 1 < arrowOffsets.length)
            {
              arrowFrame++;
            }else
            {
              arrowFrame = 0;
            }
            requestRepaint();
          }
          else if (m_bNeedRepaintAll)
          {
            requestRepaint();
          }
        }
        // Game logic advances only with the menu closed. When m_state is not 1, the pass just
        // sleeps and skips frame pacing.
        if (menuHeight <= 0 || !menuOpen)
        {
          if (m_state != 1)
          {
            if (delay > 0)
            {
              Thread.sleep(delay);
              continue;
            }
            Thread.sleep(50L);
            continue;
          }
          updateState();
        }
        // Pads the pass to delay ms. With delay 60 and 15 ms gone since lastTime, it sleeps 45 ms.
        if (delay > 0)
        {
          long now = System.currentTimeMillis();
          if (now - lastTime < delay)
          {
            Thread.sleep(delay - (now - lastTime));
          }
          lastTime = System.currentTimeMillis();
        }
        else
        {
          // A delay of 0 or less ends the loop at the next check.
          m_state = 5;
        }
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
      }
    }
    m_GameThread = null;
  }


  // start
  private boolean start()
  {
    // Moves m_state from 0 to 1 and nothing else. The constructor calls it right after starting
    // the thread, which sleeps in delay-long steps until then.
    if (m_state != 0)
    {
      return false;
    }
    else
    {
      m_state = 1;
      return true;
    }
  }

  private int handleMenuKey(int keyCode)
  {
    // Before the layout exists, the menu never sees a key: the result is 0 and keys go straight to
    // the game.
    if (menuHeight <= 0)
    {
      return 0;
    }

    return action(keyCode);
  }

  private boolean checkState(byte flag)
  {
    switch (flag)
    {
      case 0:
        if (m_state != 1 && m_state != 2)
        {
          return false;
        }
        break;

      case 1:
      default:
        break;

      case 2:
        if (m_state != 1)
        {
          return false;
        }
        break;

      case 3:
        if (m_state != 0)
        {
          return false;
        }
        break;

      case 4:
        if (m_state != 2)
        {
          return false;
        }
        break;
    }

    return true;
  }


  private boolean resume()
  {
    // Only a paused state (2) goes back to running. keyPressed calls this after a menu choice, and
    // it changes nothing unless m_state is 2.
    if (m_state != 2)
    {
      return false;
    }
    else
    {
      m_state = 1;
      return true;
    }
  }

  private boolean reset()
  {
    // 重新开始
    if (m_state == 0)
    {
      return false;
    }
    else
    {
      m_state = 0;
      return true;
    }
  }

  // 暂停游戏
  private boolean pauseState()
  {
    if (m_state != 1)
    {
      return false;
    }
    else
    {
      m_state = 2;
      return true;
    }
  }

  /**
   * Setting m_state to 5 ends the run loop at its next check. This method does not wait for the
   * thread.
   */
  void quit()
  {
    m_state = 5;
    m_GameThread = null;
  }

  private void pauseGame()
  {
    paused = true;
  }
  /**
   * The platform calls hideNotify when another Displayable, such as the help form, takes the
   * screen, and showNotify when this canvas returns, so the run loop idles in between.
   */
  protected void hideNotify()
  {
    paused = true;
  }
  protected void showNotify()
  {
    paused = false;
  }

  // counts down the splash screen, then builds the menu layout
  private void display()
  {
    // Each tick lowers the countdown. At 0 the splash image is swapped for image 0, and the next
    // tick builds the layout, which moves state to 21.
    if (m_loadingDelay > 0)
    {
      try
      {
        m_loadingDelay--;
        if (m_loadingDelay == 0)
        {
          m_languageLogo = loadImage(0, this);
        }

        repaint();
      }
      catch (Exception exception)
      {
      }
    }
    else
    {
      initLayout();
    }
  }

  public MainCanvas(CatMID cat)
  {
    try
    {
      // The static size fields start at 176 by 208 and are replaced here by the real canvas size
      // before any layout happens.
      screenWidth = getWidth();
      screenHeight = getHeight();
      delay = 60;
      m_languageLogo = loadImage(5, this);
      this.cat = cat;
      // The thread starts while m_state is 0, so it only sleeps until start() on the next line
      // sets it to 1.
      m_GameThread = new Thread(this);
      m_GameThread.start();
      start();
    }
    catch(Exception e){}

  }

  /**
   * Forces a full repaint and blocks until paint has run.
   */
  void flushRepaint()
  {
    repaint(0, 0, screenWidth, screenHeight);
    serviceRepaints();
  }

  private void initLayout()
  {
    try
    {
      buttonTile = loadImage(2, this);
      icons = loadImage(3, this);
      // iconSize comes from the strip's height, so every cell is square.
      iconSize = icons.getHeight();
      int widest = 0;
      for (int index = 0; index < menuItems.length; index++)
      {
        int textWidth = menuItems[index].length() <= 0 ? 0 : font.stringWidth(
          menuItems[index]);
        if (widest < textWidth)
        {
          widest = textWidth;
        }
      }
      // Leaves room for an arrow plus margin on each side of the widest text. With widest 48 and
      // iconSize 12, menuWidth is 48 + 42 = 90, and menuX is (176 - 90) >> 1 = 43.
      menuWidth = widest + ((iconSize + 8) * 2 +2);
      menuItemHeight = (font.getHeight() + 6);
      // menuHeight stays 0 until this succeeds. The run loop and handleMenuKey treat menuHeight > 0
      // as "layout ready".
      menuHeight = (menuItemHeight * menuItems.length + 4);
      menuX = (screenWidth - menuWidth >> 1);
      menuY = (screenHeight - menuHeight >> 1);
      // Any exception in this block leaves state at 23, so the next tick calls initLayout again.
      screen = new GameScreen2(font);

      state = 21;
    }
    catch (Exception e)
    {}
  }

  protected void updateState()
  {
    try
    {
      switch (state)
      {
        default:
          break;

        // Event 1 leads here and calls screen.newGame, and event 2 calls screen.continueGame. Both
        // clear the splash image and then run the game in state 22.
        case 1: // 继续游戏
        m_languageLogo = null;
        screen.newGame();
        repaint();
        state = 22;
        break;

        case 2: //新游戏
        m_languageLogo = null;
        screen.continueGame();
        repaint();

        state = 22;
        break;

        // The title screen keeps the menu open: whenever it is closed, a synthetic -6 reopens it.
        case 21:
          if (!menuOpen)
          {
            handleMenuKey(-6);
          }
          break;

        case 22:
          // When update returns true, play ends, the title image is reloaded, and the title screen
          // with its menu returns.
          if (screen.update(this))
          {
            try
            {
              m_languageLogo = loadImage(0, this);
            }
            catch (Exception e){}

            state = 21;
            break;
          }
          break;

        case 23:
          display();
          break;
      }
    }
    catch (Exception exception1)
    {
      exception1.printStackTrace();
    }
  }

  protected void paint(Graphics g)
  {
    g.setFont(font);

    switch (state)
    {
      default:
        break;

      case 21:
        int width = screenWidth;
        int height = screenHeight;
        g.setColor(0,0,0);
        g.fillRect(0, 0, width, height);

        // m_languageLogo is null if loading failed or a game has started, and then only the black
        // background is drawn.
        if (m_languageLogo != null)
        {
          g.drawImage(m_languageLogo, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
        }

        paintMenu(g, 0);
        break;

      case 22:
        screen.render(g);
        paintMenu(g, m_state);
        break;

      case 23:
        int splashWidth = screenWidth;
        int splashHeight = screenHeight;

        if (m_languageLogo != null)
        {
          // The background is white while counting down and black once loading begins.
          if (m_loadingDelay <= 0)
          {
            g.setColor(0,0,0);
          }
          else
          {
            g.setColor(16777215);
          }
          g.fillRect(0, 0, splashWidth, splashHeight);
          g.drawImage(m_languageLogo, splashWidth / 2, splashHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
          g.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
          int textOffset = font.getHeight() + 5;
          if (m_loadingDelay <= 0)
          {
            String loadingText = "正在装载....";
            drawShadowText(loadingText, 4, splashHeight - textOffset, g, 0);
          }
          else
          {
            // Shows the remaining ticks divided by 6, so 60 ticks reads 10.
            drawShadowText("按键继续(" + (m_loadingDelay / 6) + ")", 4, splashHeight - textOffset, g,
                           0);
          }

          // fade in from black during the first part of the countdown
          if (m_loadingDelay > 40)
          {
            DirectGraphics directgraphics = DirectUtils.getDirectGraphics(
              g);
            int corners[] =
              {
              0, splashWidth, splashWidth, 0
            };
            // A black overlay whose alpha falls as the countdown nears 40. At 50 it is (10 * 256)
            // / 20 = 128, half transparent, and at 40 or below it is not drawn.
            int alpha = ((m_loadingDelay - 40) * 256) / 20;

            directgraphics.fillPolygon(corners, 0, new int[]
                                       {
                                       0, 0, splashHeight, splashHeight}, 0, 4, alpha << 24);
          }
        }
        break;
    }
  }

   public void commandAction(Command c, Displayable d)
   {
     // The only command added is the dismiss button on the help and credits forms, and any command
     // returns to this canvas.
     setDisplay(this);
   }

   private void showHelp()
   {
     pauseGame();
     Form form = new Form("帮助");
     StringItem item = new StringItem(
    "","【描述】\n18岁那年慕成雪告别父母，开始了他的江湖生涯，但是江湖凶险，等待他的会是什么呢？\n"
    +"【规则】\n游戏中您将扮演我们的主角慕成雪，一路上杀尽一切坏人，途中还会碰到他心仪的MM哦，当中有很多小插曲，一定值得你回味的。和路上的小混混战斗获得经验值和金钱。和城里的人物进行对话可以获得任务，还可能收获惊喜哦！\n"
    +"【操作】\n左功能键弹出游戏菜单，右功能键弹出功能菜单。"
    +"方向键控制人物移动。在战斗时，一共有5个菜单组成，分别是：攻击，防御，绝招，物品和逃跑，"
    +"左右方向键切换光标，按左功能键确定选择，战斗时人物上方蓝色进度条代表内力，红色进度条代表生命。游戏中人物升级后，还可以自己去分配点数哦。\n"
    +"【提示】\n游戏中,不同的角色所使用的武器是不一样的,而且还有使用等级哦,如果不能装备说明该主角不能使用该武器或者经验值没有到达使用该武器的要求。如果觉得这款游戏还不错的话，请推荐给您身边的朋友。获取游戏攻略，查找更多信息请用手机访问http://wap.game-portal.example"
    +"\n【客服】\n电话：000－00000000；E－mail：service@game-portal.example");

     form.append(item);
     form.setCommandListener(this);
     form.addCommand(new Command("了解", Command.CANCEL, 1));
     setDisplay(form);
   }

   private void showCredits()
   {
     pauseGame();
     Form form = new Form("制作组");
     form.append(new StringItem("",
             "星辰工作室"
             + "\n【策划】\n张三"
             + "\n【设计】\n 李四"
             + "\n【美工】\n 王五"
             + "\n【测试】阿明， 阿华"));

     form.setCommandListener(this);
     form.addCommand(new Command("了解", Command.CANCEL, 1));
     setDisplay(form);
   }

   protected void keyPressed(int keyCode)
   {
     int event = 0;

     // On the title screen -7 is ignored, so it cannot close the menu. Other keys fall through to
     // the default handling.
     switch (state)
     {
       case 21:
         if(keyCode == -7)
         {
           return;
         }

       default:
        // While GameScreen2.inputLocked is set, menu handling is skipped and event stays 0, so the
        // key goes only to the game.
        if (!GameScreen2.inputLocked)
        {
          event = handleMenuKey(keyCode);
         }

        switch (event) //进入相应的选项菜单
         {
           case 1:
             // updateState picks up state 1 or 2 on the next tick. resume matters only if the game
             // was paused (m_state 2).
             state = 1;
             resume();
             break;

           case 2:
             state = 2;
             resume();
             break;

           case 3:
             showHelp();
             break;

           case 4:
             screen.saveGame();
             break;

           case 5:
             showCredits();
             break;

           case 6:
             quit();
             CatMID.exitGame();
             break;

           default:
               break;
         }
         // action() returns -1 while the menu is open, so keys are consumed by the screen. Only 0,
         // with the menu closed, passes the key on to the game by its index in keyCodes.
         if (event != 0)
         {
           return;
         }

         for (int index = 0; index < keyCodes.length; index++)
         {
           if (keyCodes[index] == keyCode)
           {
             screen.onKey(index);
             break;
           }
         }
         break;

       case 23:
         // Any key on the splash cuts the countdown to 1, so the next tick reaches 0 and loads the
         // title image.
         if (m_loadingDelay > 1)
         {
           m_loadingDelay = 1;
         }
         break;
     }
  }

   protected void keyReleased(int keyCode)
   {
    switch (state)
    {
      // Releasing any key during play stops movement, whichever key it was.
      case 22:
        screen.stopMove();
        break;

    }
  }

  /**
   * A white copy is drawn one pixel down and right first, so the colored text sits on a light
   * shadow.
   */
  static void drawShadowText(String text, int left, int top, Graphics g, int color)
  {
    g.setColor(16777215);
    g.drawString(text, left + 1, top + 1, Graphics.TOP | Graphics.LEFT);
    g.setColor(color);
    g.drawString(text, left, top, Graphics.TOP | Graphics.LEFT);
  }

  void drawButton(int left, int top, int width, int height, Graphics g, String text, int textColor, boolean selected)
  {
    // The base color shows through the one-pixel gaps between tiles, because each step is the tile
    // size plus 1.
    g.setColor(218, 172, 154);
    g.fillRect(left, top, width, height);
    g.setClip(left, top, width, height);
    int stepX = buttonTile.getWidth() + 1;
    int stepY = buttonTile.getHeight() + 1;
    int right = left + width;
    int bottom = top + height;
    // tile the background image over the button
    for (int tileY = top; tileY < bottom; tileY += stepY)
    {
      for (int tileX = left; tileX < right; tileX += stepX)
      {
        g.drawImage(buttonTile, tileX, tileY, Graphics.TOP | Graphics.LEFT);
      }
    }
    g.setClip(0, 0, screenWidth, screenHeight);
    g.setColor(0);
    // A black border sits one pixel outside the button. Selected items skip the bevel below, so
    // they look pressed.
    g.drawRect(left - 1, top - 1, width + 1, height + 1);
    drawShadowText(text, left + (width - font.stringWidth(text)) / 2, top + 2, g, textColor);
    if (!selected)
    {
      // raised bevel
      g.setColor(255, 230, 230);
      g.drawLine(left, top + 1, left, top + height - 2);
      g.drawLine(left + 1, top, left + width - 2, top);
      g.setColor(120, 90, 90);
      g.drawLine(left + 1, top + height - 1, left + width - 2, top + height - 1);
      g.drawLine(left + width - 1, top + 1, left + width - 1, top + height - 2);
    }
  }

   static Image loadImage(int index, Object obj)
  {
    InputStream stream = obj.getClass().getResourceAsStream("/js.png");
    DataInputStream datainputstream = new DataInputStream(stream);
    Image image = null;
    try
    {
      // each index entry is 4 bytes: offset and length of the image data
      datainputstream.skip(index * 4);
      short offset = datainputstream.readShort();
      short length = datainputstream.readShort();
      // skipBytes starts after the entry just read, so the offset counts from byte index * 4 + 4,
      // not from the start of the stream.
      datainputstream.skipBytes(offset);
      byte data[] = new byte[length];
      datainputstream.readFully(data);
      image = Image.createImage(data, 0, length);
      datainputstream.close();
    }
    catch (Exception ex)
    {
    }
    // Any failure, including a missing resource, returns null.
    return image;
  }

}
