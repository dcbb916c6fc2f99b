/*
 * Draws and drives the menu screens: a numeric screen id picks which lines of the "t" text
 * resource are shown, how they are laid out and what each key does. setMenu loads a screen's text
 * into options and resets the selection; paint, called once per frame, draws either a centred list
 * with a jittering highlight or a framed text box, and handleKey reads game.keyCode to move the
 * selection, scroll, change screen or start play. drawTextBox wraps and caches its text, keeps
 * scroll state across frames and repaints its tiled frame only after requestRedraw. The web page,
 * URL and recommend flags hide entries, which paintItems and handleKey both step over.
 */
import ZalvoTix.PngUtil;
import ZalvoTix.ResourceText;
import ZalvoTix.GameScreen;
import ZalvoTix.BitmapFont;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuPanel {
  /**
   * Static, so each constructor call reassigns it and all instances share it.
   */
  static ArcadeGame game;
  /**
   * Last four digits typed on screen 9, oldest first; handleKey shifts them left and compares them
   * with every row of cheatCodes.
   */
  byte[] keyHistory = {0, 0, 0, 0};
  /**
   * Each row is a four-digit sequence; its 1-based position decides the effect in handleKey: 1
   * sets godMode outside a bonus round, 2 sets oneHitKill, 3 shows the secret message.
   */
  byte[][] cheatCodes = {
  {3, 6, 4, 7},
  {1, 7, 7, 7},
  {9, 4, 3, 0}};

  /**
   * Frames left for the message box on screen 9; set to 8, or 18 for the third code, and counted
   * down once per paint.
   */
  int messageTimer = 0;
  /**
   * Selects the larger box and the secret text; cleared when messageTimer reaches 0.
   */
  boolean secretFound = false;
  /**
   * Entries of the current screen, split from one resource line; screens 6 and 7 instead keep
   * their whole text in options[0], reusing the array left by the previous screen.
   */
  String[] options;
  String onLabel;
  String offLabel;
  /**
   * Index into options, not into the visible list, so hidden entries keep their index.
   */
  int selected = 0;
  int screen = 0;
  /**
   * Y of the first entry on list screens that have no position of their own.
   */
  int defaultY = 170;
  /**
   * Recomputed by paintItems as two and a half font rows; with rowHeight 12 entries are 30 px
   * apart.
   */
  int itemSpacing = 0;
  boolean imageLoaded = false;
  /**
   * Start value for drawTextBox's scrollY, set per screen in setMenu.
   */
  int scrollTarget = 0;
  /**
   * Pixels per frame that manual scrolling moves the text; positive moves it down, and scrollUp
   * and scrollDown cap its size near one font row.
   */
  int scrollSpeed = 0;
  /**
   * An eighth of the screen height; where the text of screen 6 starts.
   */
  int topMargin = 0;
  public Image menuImage;
  public Image borderImage;
  public Image crossImage;
  /**
   * Offsets for the highlighted entry, re-rolled as randomBelow(4) - 2 on every second paint.
   */
  int shakeX = 0;
  int shakeY = 0;
  /**
   * Toggled on every paint, so the shake changes only on alternate frames.
   */
  boolean blink = false;
  /**
   * Read once in the constructor; each flag decides whether some list entries are shown.
   */
  boolean webPageEnabled = false;
  boolean urlEnabled = false;
  boolean recommendEnabled = false;
  /**
   * Y of the first wrapped line; scrollLimit is the largest value manual scrolling allows, so text
   * can't be moved below where it started.
   */
  int scrollY = 0;
  int scrollLimit = 0;
  /**
   * When set, the next drawTextBox resets scrollY and scrollLimit to its scrollOffset and paints
   * the frame tiles, then clears it.
   */
  boolean needsRedraw = true;
  /**
   * Cached wrap of lastText, each line ending in a space; rebuilt only when the text passed to
   * drawTextBox changes.
   */
  String[] wrappedLines = null;
  String lastText = null;
  /**
   * Pixel height of wrappedLines, two font rows per line.
   */
  int textHeight = 0;
  static int frameColor = 2108221;
  /**
   * Font for text boxes; list entries use ArcadeGame.textRenderer instead.
   */
  static BitmapFont bitmapFont = new BitmapFont("/mf.png", 8, 8, 94, 4);

  /**
   * Loads the labels, frame and close images and the three flags, then opens screen 0; that first
   * setMenu also creates options, which screens 6 and 7 need because they only overwrite
   * options[0].
   */
  public MenuPanel(ArcadeGame arcadeGame) {
    game = arcadeGame;
    onLabel = ResourceText.readResourceLine("t", 11);
    offLabel = ResourceText.readResourceLine("t", 12);
    borderImage = PngUtil.loadImage("/marco.png");
    crossImage = PngUtil.loadImage("/aspa.png");
    webPageEnabled = ScoreReporter.readWebPageFlag(ArcadeGame.midlet);
    urlEnabled = ScoreReporter.readUrlFlag(ArcadeGame.midlet);
    recommendEnabled = ScoreReporter.readRecommendFlag(ArcadeGame.midlet);
    topMargin = game.height >> 3;
    setMenu(0);
  }

  /**
   * Must run once per frame: blink, the message countdown and automatic scrolling each advance by
   * one step per call.
   */
  public final void paint(Graphics graphics) {
    blink = !blink;
    // Resets the clip, since earlier draws leave narrow clips behind.
    graphics.setClip(0, 0, game.width, game.height);
    // Screen 9 first draws an empty box, only fill and frame, behind its list; the list and any
    // message box are drawn over it afterwards.
    if (screen == 9) {
      int drawLeft = game.progressWidth >> 3;
      int drawRight = game.width - drawLeft;
      // With halfHeight 160 the box spans y 80 + 10 = 90 to 90 + 160 - 20 = 230.
      int drawTop = (game.halfHeight >> 1) + (game.halfHeight >> 4);
      int drawBottom = drawTop + game.halfHeight - (game.halfHeight >> 3);
      // Keeps this box's frame tiles, which drawTextBox paints only on redraw, repainted every
      // frame while a message overlaps it.
      if (messageTimer > 0) requestRedraw();
      drawTextBox(graphics, null, null, null, drawLeft, drawTop, drawRight, drawBottom, 0, 0, true, false, false, false, false);
    } else if (screen != 6 && screen != 7 && screen != 10 && screen != 11) graphics.drawImage(menuImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    // Text screens share a box whose left edge is progressWidth/32 and top halfHeight/16, with its
    // bottom at the top plus game.height less halfHeight/8.
    if (screen == 6) {
      int drawLeft = game.progressWidth >> 5;
      int drawRight = game.width - drawLeft;
      int drawTop = game.halfHeight >> 4;
      int drawBottom = drawTop + game.height - (game.halfHeight >> 3);
      // Screen 6 is scrolled by hand with arrows shown; the close button reserves a strip at the
      // bottom of the box.
      drawTextBox(graphics, options[0], null, null, drawLeft, drawTop, drawRight, drawBottom, scrollTarget, 1, true, false, true, true, false);
    } else if (screen == 7) {
      int drawLeft = game.progressWidth >> 5;
      int drawRight = game.width - drawLeft;
      int drawTop = game.halfHeight >> 4;
      int drawBottom = drawTop + game.height - (game.halfHeight >> 3);
      // Screen 7 scrolls itself: setMenu puts scrollTarget at game.height, below the box, and the
      // text rises one pixel per frame.
      drawTextBox(graphics, options[0], null, null, drawLeft, drawTop, drawRight, drawBottom, scrollTarget, 1, true, false, false, true, true);
    } else if (screen == 13) {
      int drawLeft = game.progressWidth >> 5;
      int drawRight = game.width - drawLeft;
      int drawTop = game.halfHeight >> 4;
      int drawBottom = drawTop + game.height - (game.halfHeight >> 3);
      // A redraw every frame resets scrollY to scrollTarget on each call, so screens 13 and 14
      // keep their text fixed and repaint their frame each frame.
      requestRedraw();
      // options[1] goes in the bottom-left corner and options[2] in the bottom-right.
      drawTextBox(graphics, options[0], options[1], options[2], drawLeft, drawTop, drawRight, drawBottom, scrollTarget, 1, true, false, false, false, false);
    } else if (screen == 14) {
      int drawLeft = game.progressWidth >> 5;
      int drawRight = game.width - drawLeft;
      int drawTop = game.halfHeight >> 4;
      int drawBottom = drawTop + game.height - (game.halfHeight >> 3);
      requestRedraw();
      // Without urlEnabled, options 4 and 5 are shown as two paragraphs, the left footer is dropped
      // and options[3] replaces options[2] on the right.
      String s = urlEnabled ? options[4] : options[4] + "#" + options[5];
      String s1 = urlEnabled ? options[1] : null;
      String s2 = urlEnabled ? options[2] : options[3];
      drawTextBox(graphics, s, s1, s2, drawLeft, drawTop, drawRight, drawBottom, scrollTarget, 1, true, false, false, false, false);
    } else if (screen == 11) {
      int drawLeft = game.progressWidth >> 5;
      int drawRight = game.width - drawLeft;
      int drawTop = game.halfHeight >> 4;
      int drawBottom = drawTop + game.height - (game.halfHeight >> 3);
      // secondsPlayed is split as seconds: 3725 gives 1 h, 2 min, 5 s.
      int hours = game.secondsPlayed / 3600;
      int minutes = (game.secondsPlayed - hours * 3600) / 60;
      int seconds = game.secondsPlayed - hours * 3600 - minutes * 60;
      // drawTextBox splits paragraphs on #, so ## leaves an empty line after the best score.
      String statsText = options[0] + " " + game.bestScore + "##" + options[1] + "#" + options[2] + game.carsWrecked + "#" + options[3] + game.coins + "#" + options[4] + hours + options[5] + minutes + options[6] + seconds + options[7];
      // The first line is placed two frame tiles plus 5 px below the box top.
      drawTextBox(graphics, statsText, null, null, drawLeft, drawTop, drawRight, drawBottom, drawTop + (borderImage.getHeight() << 1) + 5, 1, true, false, false, true, false);
    } else if (screen == 12) {
      // Three lines centred on progressWidth, which serves as the horizontal centre in this class,
      // one and a half rows apart around halfHeight.
      BitmapFont.drawText(ArcadeGame.textRenderer, options[0], graphics, game.progressWidth - (ArcadeGame.textRenderer.measureWidth(options[0]) >> 1), game.halfHeight - ArcadeGame.textRenderer.rowHeight - (ArcadeGame.textRenderer.rowHeight >> 1), true, 0);
      BitmapFont.drawText(ArcadeGame.textRenderer, options[1], graphics, game.progressWidth - (ArcadeGame.textRenderer.measureWidth(options[1]) >> 1), game.halfHeight, true, 0);
      BitmapFont.drawText(ArcadeGame.textRenderer, options[2], graphics, game.progressWidth - (ArcadeGame.textRenderer.measureWidth(options[2]) >> 1), game.halfHeight + ArcadeGame.textRenderer.rowHeight + (ArcadeGame.textRenderer.rowHeight >> 1), true, 0);
      // The two corner labels below are clipped to the lower half of the screen.
      graphics.setClip(0, game.halfHeight, game.width, game.halfHeight);
      graphics.setFont(ArcadeGame.font);
      graphics.setColor(0xFFFFFF);
      // options[4] right-aligned in the bottom-right corner and options[3] at the bottom left,
      // both 2 px from the edges.
      BitmapFont.drawText(bitmapFont, options[4], graphics, game.width - bitmapFont.measureWidth(options[4]) - 2, game.height - bitmapFont.rowHeight - 2, true, 0);
      BitmapFont.drawText(bitmapFont, options[3], graphics, 2, game.height - bitmapFont.rowHeight - 2, true, 0);
    } else if (screen == 9) paintItems(graphics, game.halfHeight - ArcadeGame.textRenderer.rowHeight - (ArcadeGame.textRenderer.rowHeight >> 1) - ArcadeGame.textRenderer.rowHeight / 3);
    else paintItems(graphics, defaultY);

    // The message box is drawn over the list; secretFound moves its sides from progressWidth/4 in
    // to progressWidth/8 in and makes it taller.
    if (screen == 9 && messageTimer > 0) {
      --messageTimer;
      requestRedraw();
      int drawLeft = secretFound ? game.progressWidth >> 3 : game.progressWidth >> 2;
      int drawRight = game.width - drawLeft;
      int drawTop = (game.halfHeight >> 1) + (secretFound ? game.halfHeight >> 4 : game.halfHeight >> 2);
      int drawBottom = drawTop + game.halfHeight - (secretFound ? game.halfHeight >> 3 : game.halfHeight >> 1);
      // The # in the secret text splits it into two paragraphs.
      drawTextBox(graphics, secretFound ? "You found secret code#MARIO" : "Cheat", null, null, drawLeft, drawTop, drawRight, drawBottom, game.halfHeight, 1, true, false, false, false, false);
      // Dropping the cached wrap when the message ends makes the next box wrap its own text
      // afresh.
      if (messageTimer == 0) {
        clearText();
        secretFound = false;
      }
    }
  }

  /**
   * Switches to screen menuId: resets the selection, sets the start scroll of text screens, loads
   * the screen's resource line and splits it into options. Screens 8 and 10 load no line, so
   * options is split from the empty string.
   */
  public final void setMenu(int menuId) {
    String menuText = "";
    screen = menuId;
    selected = 0;
    switch (menuId) {
      case 0:
        menuText = ResourceText.readResourceLine("t", 2);
        break;
      case 1:
        menuText = ResourceText.readResourceLine("t", 3);
        break;
      case 2:
        menuText = ResourceText.readResourceLine("t", 4);
        // When savedLevel is 0 the first entry is dropped, which shifts the indices handled under
        // screen 2 in handleKey.
        if (game.savedLevel == 0) menuText = menuText.substring(menuText.indexOf(GameScreen.delimiter) + 1);
        break;
      case 3:
        menuText = ResourceText.readResourceLine("t", 5);
        break;
      case 4:
        menuText = ResourceText.readResourceLine("t", 6);
        break;
      case 5:
        // Entry 0 is hidden on screen 5 without recommend, so the selection starts at 1.
        if (!recommendEnabled) selected = 1;
        menuText = ResourceText.readResourceLine("t", 7);
        break;
      case 6:
        // Screen 6 starts at topMargin with no leftover scroll speed.
        scrollTarget = topMargin;
        scrollSpeed = 0;
        menuText = ResourceText.readResourceLine("t", 9);
        requestRedraw();
        break;
      case 7:
        // Starts below the box so the automatic scroll brings the text up from the bottom.
        scrollTarget = game.height;
        menuText = ResourceText.readResourceLine("t", 10);
        requestRedraw();
      case 8:
      case 10:
      default:
        break;
      case 9:
        menuText = ResourceText.readResourceLine("t", 13);
        requestRedraw();
        break;
      case 11:
        menuText = ResourceText.readResourceLine("t", 8);
        requestRedraw();
        break;
      case 12:
        scrollTarget = game.halfHeight;
        menuText = ResourceText.readResourceLine("t", 27);
        requestRedraw();
        break;
      case 13:
        scrollTarget = game.height >> 2;
        menuText = ResourceText.readResourceLine("t", 29);
        requestRedraw();
        break;
      case 14:
        scrollTarget = game.height >> 2;
        menuText = ResourceText.readResourceLine("t", 1);
        requestRedraw();
    }

    // Screens 6 and 7 keep the text whole because drawTextBox does its own wrapping; writing into
    // the existing array needs options to have at least one slot.
    if (menuId == 7 || menuId == 6) options[0] = menuText;
    else options = ResourceText.splitBy(menuText, GameScreen.delimiter);
    System.gc();
  }

  /**
   * Draws the entries centred on progressWidth from startY downward, itemSpacing apart, leaving
   * out hidden ones without gaps; the selected entry is shaken and flanked by game.dotImage on
   * both sides.
   */
  private void paintItems(Graphics graphics, int startY) {
    int y = startY;
    itemSpacing = ArcadeGame.textRenderer.rowHeight + ArcadeGame.textRenderer.rowHeight + (ArcadeGame.textRenderer.rowHeight >> 1);
    // Screen 9 starts one row higher.
    if (screen == 9) y -= ArcadeGame.textRenderer.rowHeight;
    int rowHeight = ArcadeGame.textRenderer.rowHeight;
    // New shake offsets only on frames where blink is true.
    if (blink) {
      shakeX = game.randomBelow(4) - 2;
      shakeY = game.randomBelow(4) - 2;
    }
    for (int i = 0; i < options.length; i++) {
      // Entry 2 of screen 4 is never shown; handleKey steps over it and its select case does
      // nothing.
      if (screen == 4 && i == 2) ++i;
      // On screen 0 without web page and recommend, entry 2 is hidden.
      if (!webPageEnabled && !recommendEnabled && screen == 0 && i == 2) ++i;
      if (!webPageEnabled && !recommendEnabled && screen == 0 && i == 2) ++i;
      // On screen 5 entry 0 needs the recommend flag and entry 1 needs the web page flag.
      if (!recommendEnabled && screen == 5 && i == 0) ++i;
      if (!webPageEnabled && screen == 5 && i == 1) ++i;
      String text = options[i];
      // These two entries show the on/off state of soundOn and are the ones toggled in handleKey.
      String label = screen == 4 && i == 0 || screen == 9 && i == 1 ? (game.soundOn ? text + " " + onLabel : text + " " + offLabel) : text;
      int textWidth = ArcadeGame.textRenderer.measureWidth(label);
      // selected is compared with the options index, so a hidden entry is never highlighted as
      // long as handleKey steps over it.
      if (selected == i) {
        BitmapFont.drawText(ArcadeGame.textRenderer, label, graphics, game.progressWidth - (textWidth >> 1) + shakeX, y + shakeY, true, 0);
        // Clips to a band of dot height centred on the row, confining the two dots drawn next.
        graphics.setClip(0, y + (rowHeight >> 1) - (game.dotImage.getHeight() >> 1) + shakeY, game.width, game.dotImage.getHeight());
        // The right dot starts 2 px after the text; the left one ends where the text begins.
        graphics.drawImage(game.dotImage, game.progressWidth + (textWidth >> 1) + 2 + shakeX, y + (rowHeight >> 1) - (game.dotImage.getHeight() >> 1) + shakeY, Graphics.TOP | Graphics.LEFT);
        graphics.drawImage(game.dotImage, game.progressWidth - (textWidth >> 1) - game.dotImage.getWidth() + shakeX, y + (rowHeight >> 1) - (game.dotImage.getHeight() >> 1) + shakeY, Graphics.TOP | Graphics.LEFT);
      } else BitmapFont.drawText(ArcadeGame.textRenderer, label, graphics, game.progressWidth - (textWidth >> 1), y, true, 0);
      // y advances once per drawn entry; a skip raises i within the same pass, so a hidden entry
      // takes no space.
      y += itemSpacing;
    }
  }

  /**
   * Also resets the scroll on the next drawTextBox, so calling it every frame pins the text at its
   * start.
   */
  public final void requestRedraw() {
    needsRedraw = true;
  }

  /**
   * Draws a framed, word-wrapped box whose edges are x, y (left, top) and width, height (right,
   * bottom), so the inner fill is width - x - 2 * borderSize wide. textLine1 is drawn from scrollY
   * with align 0 left, 1 centred, 2 right; textLine2 and textLine3 go in the bottom corners.
   * Returns the y just past the last line, the last line's own y when drawCursor is set, or 0 when
   * textLine1 is null.
   */
  public final int drawTextBox(Graphics graphics, String textLine1, String textLine2, String textLine3, int x, int y, int width, int height, int scrollOffset, int align, boolean drawBorder, boolean drawCursor, boolean enableScroll, boolean drawCloseButton, boolean autoScroll) {
    // A redraw puts the text back at scrollOffset and makes that its lower bound.
    if (needsRedraw) {
      scrollY = scrollOffset;
      scrollLimit = scrollOffset;
    }
    // Frame tiles are square, borderSize on each side, taken from the height of borderImage.
    int borderSize = borderImage.getHeight();
    int textY = 0;
    // Fills the inside first so the previous frame's text is wiped; the frame tiles lie outside
    // this rectangle and stay.
    if (drawBorder) {
      graphics.setColor(frameColor);
      graphics.setClip(x + borderSize, y + borderSize, width - x - (borderSize << 1), height - y - (borderSize << 1));
      graphics.fillRect(x + borderSize, y + borderSize, width - x - (borderSize << 1), height - y - (borderSize << 1));
    }
    if (textLine1 != null) {
      // Usable line width inside both borders, less 2 px.
      int textWidth = width - x - (borderSize << 1) - 2;
      int lineHeight = bitmapFont.rowHeight;
      // Wraps only when the text changes; scrollLimit becomes the current scrollY, so the text
      // can't be scrolled below where it first appears.
      if (lastText == null || !lastText.equals(textLine1)) {
        scrollLimit = scrollY;
        Object lineBuffer = null;
        lastText = textLine1;
        // Releases the old lines before building new ones.
        if (wrappedLines != null) {
          for (int i = 0; i < wrappedLines.length; i++) wrappedLines[i] = null;
          wrappedLines = null;
          System.gc();
        }
        // # separates paragraphs; an empty paragraph, as from ##, becomes a one-space line.
        String[] paragraphs = ResourceText.splitBy(textLine1, "#");
        for (int p = 0; p < paragraphs.length; p++) {
          if (paragraphs[p].equals("")) wrappedLines = ResourceText.appendItem(wrappedLines, " ");
          else {
            // Greedy wrap: a word that would push currentLine past textWidth flushes the line
            // first, and the last word is added if it fits, else flushed onto its own line. If
            // measureWidth gave 8 px per character and textWidth were 40, "ab cd ef" gives "ab ",
            // "cd ", "ef ". A first word wider than textWidth flushes an empty line and is kept
            // whole.
            String[] words = ResourceText.splitBy(paragraphs[p], " ");
            String currentLine = "";
            for (int w = 0; w < words.length; w++) {
              if (bitmapFont.measureWidth(currentLine + words[w] + " ") > textWidth || w == words.length - 1) {
                if (w == words.length - 1) {
                  if (bitmapFont.measureWidth(currentLine + words[w] + " ") <= textWidth) currentLine = currentLine + words[w] + " ";
                  else {
                    wrappedLines = ResourceText.appendItem(wrappedLines, currentLine);
                    currentLine = "" + words[w] + " ";
                  }
                }
                wrappedLines = ResourceText.appendItem(wrappedLines, currentLine);
                currentLine = "";
              }
              if (w != words.length - 1) currentLine = currentLine + words[w] + " ";
            }
          }
        }
        // Lines are spaced two font rows apart: 3 lines with rowHeight 8 give 48 px.
        textHeight = wrappedLines.length * (lineHeight * 2);
      }
      // Rises 1 px per frame; once the text plus one row lies wholly above the box top y, it
      // restarts at the bottom edge, so it loops.
      if (autoScroll) {
        if (scrollY + textHeight + lineHeight < y) scrollY = height;
        else --scrollY;
      } else {
        // Stops at the bounds: downward when the first line is back at scrollLimit, upward once
        // the text's end reaches one row above the bottom edge.
        if (scrollSpeed > 0 && scrollY >= scrollLimit) scrollSpeed = 0;
        if (scrollSpeed < 0 && scrollY + textHeight <= height - lineHeight) scrollSpeed = 0;
        scrollY += scrollSpeed;
        // With no key pending the speed moves 1 toward 0 per frame, so a scroll coasts to a stop;
        // held keys stay set because handleKey returns early for them.
        if (game.keyCode == 0) {
          if (scrollSpeed < 0) scrollSpeed += 1;
          else if (scrollSpeed > 0) scrollSpeed -= 1;
        }
      }
      textY = scrollY;
      for (int i = 0; i < wrappedLines.length; i++) {
        // Only lines strictly inside the box are drawn, above a bottom strip of the cross height
        // or one row; (width + x) >> 1 is the centre because + binds tighter than >>.
        if (textY > y + borderSize && textY < height - borderSize - (drawCloseButton ? crossImage.getHeight() : lineHeight)) if (align == 0) BitmapFont.drawText(bitmapFont, wrappedLines[i], graphics, x + borderSize, textY, true, 0);
        else if (align == 1) BitmapFont.drawText(bitmapFont, wrappedLines[i], graphics, width + x >> 1, textY, true, 1);
        else if (align == 2) BitmapFont.drawText(bitmapFont, wrappedLines[i], graphics, width - borderSize - 2, textY, true, 2);
        textY += lineHeight * 2;
      }
      // Underlines the last character of the last line with a white line over a black one; lines
      // end in a space, so the span from length - 2 to length - 1 covers the final visible
      // character.
      if (drawCursor) {
        // Steps back to the last line's y, since the loop advanced one step past it.
        textY -= lineHeight * 2;
        int lastLine = wrappedLines.length - 1;
        int cursorOffset = bitmapFont.measureWidth(wrappedLines[lastLine].substring(0, wrappedLines[lastLine].length() - 2));
        int cursorEndOffset = bitmapFont.measureWidth(wrappedLines[lastLine].substring(0, wrappedLines[lastLine].length() - 1));
        graphics.setClip(x, textY + 2 + lineHeight, width - x, 2);
        graphics.setColor(0xffffff);
        if (align == 0) {
          graphics.drawLine(x + cursorOffset + borderSize, textY + 2 + lineHeight, x + cursorEndOffset + borderSize, textY + 2 + lineHeight);
          graphics.setColor(0);
          graphics.drawLine(x + cursorOffset + borderSize, textY + 2 + lineHeight + 1, x + cursorEndOffset + borderSize, textY + 2 + lineHeight + 1);
        } else if (align == 1) {
          graphics.drawLine((width + x >> 1) - (bitmapFont.measureWidth(wrappedLines[lastLine]) >> 1) + cursorOffset, textY + 2 + lineHeight, (width + x >> 1) - (bitmapFont.measureWidth(wrappedLines[lastLine]) >> 1) + cursorEndOffset, textY + 2 + lineHeight);
          graphics.setColor(0);
          graphics.drawLine((width + x >> 1) - (bitmapFont.measureWidth(wrappedLines[lastLine]) >> 1) + cursorOffset, textY + 2 + lineHeight + 1, (width + x >> 1) - (bitmapFont.measureWidth(wrappedLines[lastLine]) >> 1) + cursorEndOffset, textY + 2 + lineHeight + 1);
        } else if (align == 2) {
          graphics.drawLine(width - bitmapFont.measureWidth(wrappedLines[lastLine]) + cursorOffset - borderSize - 2, textY + 2 + lineHeight, width - bitmapFont.measureWidth(wrappedLines[lastLine]) + cursorEndOffset - borderSize - 2, textY + 2 + lineHeight);
          graphics.setColor(0);
          graphics.drawLine(width - bitmapFont.measureWidth(wrappedLines[lastLine]) + cursorOffset - borderSize - 2, textY + 2 + lineHeight + 1, width - bitmapFont.measureWidth(wrappedLines[lastLine]) + cursorEndOffset - borderSize - 2, textY + 2 + lineHeight + 1);
        }
      }
      // Refills a one-row strip at the top of the inside to hide text scrolled into it, then draws
      // a small up arrow when scrollY is below scrollLimit, meaning lines are hidden above.
      if (drawBorder) {
        graphics.setColor(frameColor);
        graphics.setClip(x + borderSize, y + borderSize, width - x - (borderSize << 1), height - y - (borderSize << 1));
        graphics.fillRect(x + borderSize, y + borderSize, width - x - (borderSize << 1), lineHeight);
        if (enableScroll && scrollY < scrollLimit) {
          graphics.setColor(16578076);
          graphics.drawLine(width - borderSize - 3, y + borderSize + lineHeight, width - borderSize - 3, y + borderSize + lineHeight + 6);
          graphics.drawLine(width - borderSize - 3 - 1, y + borderSize + lineHeight + 1, width - borderSize - 3 + 1, y + borderSize + lineHeight + 1);
          graphics.drawLine(width - borderSize - 3 - 2, y + borderSize + lineHeight + 2, width - borderSize - 3 + 2, y + borderSize + lineHeight + 2);
        }
        graphics.setColor(frameColor);
        // The bottom strip is one row, or one row plus the cross height with a close button; a
        // down arrow shows while text runs past one row above the bottom edge.
        if (!drawCloseButton) {
          graphics.fillRect(x + borderSize, height - borderSize - lineHeight, width - x - (borderSize << 1), lineHeight);
          if (enableScroll && scrollY + textHeight > height - lineHeight) {
            graphics.setColor(16578076);
            graphics.drawLine(width - borderSize - 3, height - borderSize - lineHeight, width - borderSize - 3, height - borderSize - lineHeight - 6);
            graphics.drawLine(width - borderSize - 3 - 1, height - borderSize - lineHeight - 1, width - borderSize - 3 + 1, height - borderSize - lineHeight - 1);
            graphics.drawLine(width - borderSize - 3 - 2, height - borderSize - lineHeight - 2, width - borderSize - 3 + 2, height - borderSize - lineHeight - 2);
          }
        } else {
          graphics.fillRect(x + borderSize, height - borderSize - lineHeight - crossImage.getHeight(), width - x - (borderSize << 1), lineHeight + crossImage.getHeight());
          if (enableScroll && scrollY + textHeight > height - lineHeight) {
            graphics.setColor(16578076);
            graphics.drawLine(width - borderSize - 3, height - borderSize - lineHeight - crossImage.getHeight(), width - borderSize - 3, height - borderSize - lineHeight - crossImage.getHeight() - 6);
            graphics.drawLine(width - borderSize - 3 - 1, height - borderSize - lineHeight - crossImage.getHeight() - 1, width - borderSize - 3 + 1, height - borderSize - lineHeight - crossImage.getHeight() - 1);
            graphics.drawLine(width - borderSize - 3 - 2, height - borderSize - lineHeight - crossImage.getHeight() - 2, width - borderSize - 3 + 2, height - borderSize - lineHeight - crossImage.getHeight() - 2);
          }
        }
      }
    }

    int cornerSize;
    // borderImage is a row of square tiles; drawing it shifted left by k * borderSize under a
    // one-tile clip shows tile k. The edge loops use tile 1 on top, 6 on the bottom, 3 on the left
    // and 4 on the right.
    if (drawBorder && needsRedraw) {
      needsRedraw = false;
      int borderRight = x + borderSize;
      cornerSize = y;
      // The edge loops stop two tiles short of the right and bottom edges; the single draws below
      // fill those last slots and the corners.
      while (borderRight < width - (borderSize << 1)) {
        graphics.setClip(borderRight, y, borderSize, borderSize);
        graphics.drawImage(borderImage, borderRight - borderSize, cornerSize, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(borderRight, height - borderSize, borderSize, borderSize);
        graphics.drawImage(borderImage, borderRight - 6 * borderSize, height - borderSize, Graphics.TOP | Graphics.LEFT);
        borderRight += borderSize;
      }
      int borderBottom = y + borderSize;
      for (cornerSize = y; borderBottom < height - (borderSize << 1); cornerSize += borderSize) {
        graphics.setClip(x, borderBottom, borderSize, borderSize);
        graphics.drawImage(borderImage, x - 3 * borderSize, borderBottom, Graphics.TOP | Graphics.LEFT);
        graphics.setClip(width - borderSize, borderBottom, borderSize, borderSize);
        graphics.drawImage(borderImage, width - borderSize - (borderSize << 2), borderBottom, Graphics.TOP | Graphics.LEFT);
        borderBottom += borderSize;
      }
      // Corner tiles are 0 top-left, 2 top-right, 5 bottom-left and 7 bottom-right, with one more
      // edge tile placed on each side.
      graphics.setClip(x, y, borderSize, borderSize);
      graphics.drawImage(borderImage, x, y, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(width - (borderSize << 1), y, borderSize, borderSize);
      graphics.drawImage(borderImage, width - (borderSize << 1) - borderSize, y, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(width - borderSize, y, borderSize, borderSize);
      graphics.drawImage(borderImage, width - borderSize - (borderSize << 1), y, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(x, height - (borderSize << 1), borderSize, borderSize);
      graphics.drawImage(borderImage, x - 3 * borderSize, height - (borderSize << 1), Graphics.TOP | Graphics.LEFT);
      graphics.setClip(x, height - borderSize, borderSize, borderSize);
      graphics.drawImage(borderImage, x - 5 * borderSize, height - borderSize, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(width - (borderSize << 1), height - borderSize, borderSize, borderSize);
      graphics.drawImage(borderImage, width - (borderSize << 3), height - borderSize, Graphics.TOP | Graphics.LEFT);
      graphics.setClip(width - borderSize, height - (borderSize << 1), borderSize, borderSize);
      graphics.drawImage(borderImage, width - borderSize - (borderSize << 2), height - (borderSize << 1), Graphics.TOP | Graphics.LEFT);
      graphics.setClip(width - borderSize, height - borderSize, borderSize, borderSize);
      graphics.drawImage(borderImage, width - borderSize - 7 * borderSize, height - borderSize, Graphics.TOP | Graphics.LEFT);
    }

    // Footers sit one row above the bottom edge, inside the frame, drawn after it so they stay on
    // top.
    if (textLine2 != null) BitmapFont.drawText(bitmapFont, textLine2, graphics, x + borderSize, height - borderSize - bitmapFont.rowHeight, true, 0);
    if (textLine3 != null) BitmapFont.drawText(bitmapFont, textLine3, graphics, width - borderSize - bitmapFont.measureWidth(textLine3), height - borderSize - bitmapFont.rowHeight, true, 0);
    // The close button is centred, its bottom half a tile above the bottom edge.
    if (drawCloseButton) {
      graphics.setClip((width + x >> 1) - (crossImage.getWidth() >> 1), height - (borderSize >> 1) - crossImage.getHeight(), crossImage.getWidth(), crossImage.getHeight());
      graphics.drawImage(crossImage, (width + x >> 1) - (crossImage.getWidth() >> 1), height - (borderSize >> 1) - crossImage.getHeight(), Graphics.TOP | Graphics.LEFT);
    }
    return textY;
  }

  /**
   * Adds 2 px of upward speed per call until its size reaches one font row; with rowHeight 8
   * repeated calls give -2, -4, -6, -8.
   */
  private void scrollUp() {
    if (scrollSpeed > -bitmapFont.rowHeight) scrollSpeed -= 2;
  }

  /**
   * Mirror of scrollUp: with rowHeight 8 repeated calls give 2, 4, 6, 8, moving the text down
   * toward its start.
   */
  private void scrollDown() {
    if (scrollSpeed < bitmapFont.rowHeight) scrollSpeed += 2;
  }

  /**
   * Drops the cached wrap so the next drawTextBox wraps again, even for the same string, and
   * resets scrollLimit then.
   */
  public final void clearText() {
    if (wrappedLines != null) {
      for (int i = 0; i < wrappedLines.length; i++) wrappedLines[i] = null;
      wrappedLines = null;
    }
    lastText = null;
    System.gc();
  }

  // Returning early leaves the key code pending, so held scroll keys keep acting.
  public final void handleKey() {
    // Keys 1 and 50 move the selection toward index 0, 2 and 56 away from it, 5 and 53 select; 48
    // to 57 are the MIDP Canvas KEY_NUM0 to KEY_NUM9 codes, so 50, 53 and 56 are the 2, 5 and 8
    // keys.
    switch (game.keyCode) {
      case 1:
      case 50:
        // On screen 6 this key speeds the text downward, toward its start.
        if (screen == 6) {
          scrollDown();
          return;
        } else if (screen == 5 && !webPageEnabled) {
          selected = 0;
          return;
        } else if (screen == 4) {
          if (selected > 0) --selected;
          // Landing on hidden entry 2 steps on to 1.
          if (selected == 2) --selected;
        } else if (screen == 0 && !webPageEnabled && !recommendEnabled) {
          if (selected > 0) --selected;
          if (selected == 2) --selected;
        } else if (!recommendEnabled && screen == 5) {
          selected = 1;
          return;
        } else if (selected > 0) --selected;
        else return;
        break;
      case 2:
      case 56:
        if (screen == 6) {
          scrollUp();
          return;
        } else if (screen == 5 && !webPageEnabled) {
          selected = 2;
          return;
        } else if (screen == 4) {
          // Moving onto hidden entry 2 continues to 3.
          if (selected < options.length - 1) ++selected;
          if (selected == 2) ++selected;
        } else if (screen == 0 && !webPageEnabled && !recommendEnabled) {
          if (selected < options.length - 1) ++selected;
          if (selected == 2) ++selected;
        } else if (!recommendEnabled && screen == 5) {
          selected = 2;
          return;
        } else if (selected < options.length - 1) ++selected;
        break;
      default:
        return;
      // Acts on selected, which holds the options index, so the cases below match entries even
      // when some are hidden.
      case 5:
      case 53:
        switch (screen) {
          case 6:
            clearText();
            setMenu(0);
            break;
          case 7:
            clearText();
            setMenu(4);
            break;
          case 9:
            // Screen 9: entry 0 calls setAction(2), entry 1 toggles sound, entry 2 leaves the
            // screen.
            switch (selected) {
              case 0:
                game.setAction(2);
                break;
              case 1:
                game.soundOn = !game.soundOn;
                if (game.soundOn) {
                  // Music restarts only when game.inGame is false.
                  if (!game.inGame) game.sound.play(0);
                } else game.sound.stop();
                break;
              case 2:
                // Returns to screen 0, or screen 3 during a bonus round, before setAction(1).
                setMenu(!game.bonusRound ? 0 : 3);
                game.setAction(1);
            }
            break;
          case 11:
            clearText();
            setMenu(4);
            break;
          case 14:
            setMenu(5);
            break;
          case 5:
            switch (selected) {
              case 0:
                setMenu(13);
                break;
              case 1:
                setMenu(14);
                break;
              case 2:
                setMenu(0);
            }
            break;
          case 0:
            switch (selected) {
              case 0:
                setMenu(1);
                break;
              case 1:
                setMenu(4);
                break;
              case 2:
                setMenu(5);
                break;
              case 3:
                setMenu(6);
                break;
              case 4:
                // Stops sound and saves records before flagging the game stopped and exiting.
                game.sound.stop();
                game.saveRecords();
                game.stopped = true;
                MidWrecker.exitGame();
            }
            break;
          case 1:
            switch (selected) {
              case 0:
                setMenu(2);
                break;
              case 1:
                setMenu(3);
                break;
              case 2:
                setMenu(0);
            }
            break;
          case 2:
            // With savedLevel 0 the list lost its first entry, so entry 0 here starts play at
            // currentLevel, and entries 1 and 2 both return to screen 1.
            if (game.savedLevel == 0) {
              switch (selected) {
                case 0:
                  game.bonusRound = false;
                  game.setAction(2);
                  game.loadLevel(game.currentLevel);
                  break;
                case 1:
                  setMenu(1);
                  break;
                case 2:
                  setMenu(1);
                  break;
                default:
                  break;
              }
            } else {
              switch (selected) {
                case 0:
                  // Copies savedLevel and savedScore into the level index and score before loadLevel, so
                  // the level loads at the stored index.
                  game.currentLevel = game.savedLevel;
                  game.score = game.savedScore;
                  game.bonusRound = false;
                  game.setAction(2);
                  game.loadLevel(game.currentLevel);
                  break;
                case 1:
                  // On screen 12 key 7 starts play at currentLevel and key 6 returns to screen 2.
                  setMenu(12);
                  break;
                case 2:
                  setMenu(1);
                  break;
                default:
                  break;
              }
            }
            break;
          case 3:
            // Entry 0 loads level 0 with flipped set; entries 1 to 4 load levels -1 to -4 without
            // it, all as bonus rounds.
            switch (selected) {
              case 0:
                game.bonusRound = true;
                game.flipped = true;
                game.setAction(2);
                game.loadLevel(0);
                break;
              case 1:
                game.bonusRound = true;
                game.flipped = false;
                game.setAction(2);
                game.loadLevel(-1);
                break;
              case 2:
                game.bonusRound = true;
                game.flipped = false;
                game.setAction(2);
                game.loadLevel(-2);
                break;
              case 3:
                game.bonusRound = true;
                game.flipped = false;
                game.setAction(2);
                game.loadLevel(-3);
                break;
              case 4:
                game.bonusRound = true;
                game.flipped = false;
                game.setAction(2);
                game.loadLevel(-4);
                break;
              case 5:
                setMenu(1);
            }
            break;
          case 4:
            switch (selected) {
              case 0:
                game.soundOn = !game.soundOn;
                // Unlike screen 9, music starts here without checking game.inGame.
                if (game.soundOn) game.sound.play(0);
                else game.sound.stop();
                break;
              case 1:
                setMenu(11);
                break;
              case 2:
              default:
                break;
              case 3:
                setMenu(7);
                break;
              case 4:
                setMenu(0);
            }
        }
        break;
      case 7:
        // Keys 7 and 6 act only on screens 12, 13 and 14, and both lead back to screen 5 from 13
        // and 14.
        if (screen == 12) {
          game.bonusRound = false;
          game.setAction(2);
          game.loadLevel(game.currentLevel);
        } else if (screen == 13 || screen == 14) setMenu(5);
        break;
      case 6:
        if (screen == 12) {
          setMenu(2);
        } else if (screen == 13) {
          (new ScoreReporter()).showSmsForm(MidWrecker.instance);
          setMenu(5);
        } else if (screen == 14) {
          // Records are saved before the URL is opened, and only when urlEnabled is set.
          if (urlEnabled) {
            game.saveRecords();
            (new ScoreReporter()).startUrlOpen(MidWrecker.instance);
          }

          setMenu(5);
        }
        break;
      case 48:
      case 49:
      case 51:
      case 52:
      case 54:
      case 55:
      case 57:
        if (screen == 9) {
          // shift the digit into the history and compare it with each cheat code
          keyHistory[0] = keyHistory[1];
          keyHistory[1] = keyHistory[2];
          keyHistory[2] = keyHistory[3];
          if (game.keyCode == 49) keyHistory[3] = 1;
          if (game.keyCode == 51) keyHistory[3] = 3;
          if (game.keyCode == 52) keyHistory[3] = 4;
          if (game.keyCode == 54) keyHistory[3] = 6;
          if (game.keyCode == 55) keyHistory[3] = 7;
          if (game.keyCode == 57) keyHistory[3] = 9;
          if (game.keyCode == 48) keyHistory[3] = 0;
          boolean keyMatch = false;
          int cheatIndex = 0;
          // cheatIndex is raised after each compare, so on a match it holds the 1-based row:
          // typing 3, 6, 4, 7 leaves it at 1.
          do {
            keyMatch = true;
            for (int i = 0; i < 4; i++) if (keyHistory[i] != cheatCodes[cheatIndex][i]) keyMatch = false;
            ++cheatIndex;
          } while (cheatIndex < cheatCodes.length && !keyMatch);

          if (cheatIndex <= cheatCodes.length && keyMatch) {
            messageTimer = 8;
            // godMode is not granted during a bonus round.
            if (cheatIndex == 1 && !game.bonusRound) game.godMode = true;
            if (cheatIndex == 2) game.oneHitKill = true;
            if (cheatIndex == 3) {
              messageTimer = 18;
              secretFound = true;
            }
          }
        } else return;
    }

    // Consumes the key so its action runs once per press; paths that returned earlier skip this.
    game.keyCode = 0;
  }

  /**
   * paint draws menuImage on every screen except 6, 7, 10 and 11, so it must be loaded before
   * those are shown.
   */
  public final void loadMenuImage() {
    imageLoaded = true;
    menuImage = PngUtil.loadImage("/menu.png");
  }

  /**
   * Returns true only when an image was loaded and is now released; a second call returns false.
   */
  public final boolean releaseMenuImage() {
    if (imageLoaded) {
      imageLoaded = false;
      menuImage = null;
      System.gc();
      return true;
    }
    return false;
  }
}
