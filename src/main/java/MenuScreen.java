/*
 * Runs a data-driven menu whose screens, panel layouts, item lists and texts all live in the
 * menuData byte array, reached through an id table and per-table offset lists. showScreen caches
 * offsets for one screen and computeLayout wraps its text and measures its list rows; each frame,
 * paint draws through drawScreen and passes key bits to handleKeys, which moves the selection or
 * scroll and runs actions through activateItem and onAction. The static segmentLengths array is
 * shared: wrapText and the page-drawing methods treat it as line lengths, and list screens treat
 * it as option value indexes. Progress and the sound setting are kept in a one-record RMS store by
 * loadSave and saveSave, and loadMenuData copies a text group into GameCanvas.dialogTexts for the
 * paged wrapped-text drawing.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class MenuScreen {
   public static Image logoImage;
   /**
    * Raw bytes of menu.bin; the offset fields below index into it. It is null after
    * releaseResources and after loadMenuData, so drawing and key handling need loadResources
    * first.
    */
   public static byte[] menuData;
   private static byte[] buffer32;
   private static byte[] buffer16;
   private static char[] charBuffer;
   /**
    * Has two uses: wrapText stores line lengths here, while list screens use slot i as the chosen
    * value index of option row i; showScreen zeroes all 100 slots.
    */
   private static int[] segmentLengths;
   private static int currentScreen;
   private static int scrollX;
   private static int maxScrollX;
   /**
    * Cleared by bit 0 of the layout flags; true lets up and down selection wrap around the list
    * ends, false stops it at them.
    */
   private static boolean forwardOrder;
   private static boolean showCursor;
   private static boolean pendingAction;
   private static boolean firstVisit;
   private static Font[] fonts;
   private static int[] fontHeights;
   private static int backScreen;
   /**
    * Index of the first list row drawn; handleKeys moves it so the selected row stays inside the
    * list panel's height.
    */
   private static int topIndex;
   private static int selectedIndex;
   /**
    * Rows of the layout's scroll panel skipped at the top on screens with no list rows and no text
    * item; handleKeys clamps it.
    */
   private static int itemOffset;
   /**
    * Set to 1 when content is taller than its panel; drawScreen then draws cursorImage at the
    * bottom centre.
    */
   private static int overflowFlag;
   private static int pendingScreen;
   private static int itemCount;
   /**
    * Offset of the list rows: 4-byte records (text id, type, option group or target screen,
    * action) that follow the screen's entryCount item records.
    */
   private static int itemTableOffset;
   private static int actionIndex;
   /**
    * Offset of the 18-byte panel record of the list panel (number actionIndex); its byte 13 gives
    * the list font and byte 17 its height.
    */
   private static int rowTableOffset;
   private static int maxWidth;
   /**
    * Top y of each list row relative to the list start, plus a slot at itemCount holding the total
    * height.
    */
   private static short[] rowOffsets;
   private static int entryCount;
   private static int itemBase;
   private static Image cursorImage;
   private static Image[] images;
   /**
    * First wrapped line shown for the screen's text item and by drawWrappedFirst; handleKeys moves
    * it one page at a time.
    */
   private static int firstLine;
   private static int lineCount;
   /**
    * Counts frames still to repaint; drawScreen paints only while it is above 0 and decrements it,
    * so setting 1 asks for one repaint.
    */
   public static int needRedraw;
   private static GameCanvas game;
   public static int soundSetting;

   public MenuScreen(GameCanvas canvas) {
      game = canvas;
      // Fonts 0 and 1 are the same small plain face and 2 is bold medium; panel records pick one
      // by index in their byte 13.
      fonts = new Font[3];
      fontHeights = new int[3];
      fonts[0] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      fonts[1] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
      fonts[2] = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM);

      for(int i = 0; i < 3; i++) {
         fontHeights[i] = fonts[i].getHeight();
      }

      segmentLengths = new int[100];
      charBuffer = new char[128];
      System.gc();
      // soundSetting defaults to 1, and the loadSave call below replaces it when a save record can
      // be read. firstVisit keeps the first showScreen from overwriting the start screen's back
      // link.
      soundSetting = 1;
      firstVisit = true;
      loadSave();
   }

   /**
    * Any exception ends the loading early without a report. showScreen(0, 0) runs after the try
    * block either way and needs the menuData and rowOffsets created inside it.
    */
   public static void loadResources() {
      try {
         System.gc();
         menuData = GameCanvas.loadResource("/menu.bin", 7256);
         cursorImage = Image.createImage("/mys.png");
         logoImage = Image.createImage("/DWLOGO_01.png");
         images = new Image[2];
         rowOffsets = new short[100];
         buffer32 = new byte[32];
         buffer16 = new byte[16];
      } catch (Exception e) {
      }

      showScreen(0, 0);
      System.gc();
   }

   /**
    * Drops menu-only data so the garbage collector can reclaim it; showScreen, computeLayout and
    * paint must not run until loadResources is called again.
    */
   public static void releaseResources() {
      menuData = null;
      cursorImage = null;
      logoImage = null;
      images = null;
      rowOffsets = null;
      buffer32 = null;
      buffer16 = null;
      System.gc();
   }

   // Copies an entry into target, keeping its two-byte little-endian length prefix.
   private static void readEntryBytes(int group, int index, byte[] target) {
      int entry = getItemEntry(group, index);
      int length = menuData[entry + 0] & 255 | (menuData[entry + 1] & 255) << 8;
      // target must hold length + 2 bytes; loadMenuData sizes it from entryLength in its first
      // pass.
      System.arraycopy(menuData, entry + 2, target, 2, length);
      target[0] = (byte)(length & 255);
      target[1] = (byte)(length >> 8 & 255);
   }

   /**
    * Reads the same two-byte prefix as readEntryBytes without copying, so callers can size buffers
    * first.
    */
   private static int entryLength(int group, int index) {
      int entry = getItemEntry(group, index);
      return menuData[entry + 0] & 255 | (menuData[entry + 1] & 255) << 8;
   }

   /**
    * Little-endian 32-bit read: bytes 10 00 00 00 give 16, and a top byte of 255 makes the result
    * negative, which drawScreen treats as no background fill.
    */
   private static int readInt(int offset) {
      return menuData[offset] & 255 | (menuData[offset + 1] & 255) << 8 | (menuData[offset + 2] & 255) << 16 | (menuData[offset + 3] & 255) << 24;
   }

   // The file starts with a count followed by (id, offset) pairs.
   private static int findTableEntry(int id) {
      int count = readInt(0);
      int i = 0;

      // Pairs are 8 bytes apart: with count 3, ids are read at 4, 12 and 20 and the match's offset
      // from 4 bytes after it; an unknown id gives -1.
      for(int offset = 4; i < count; offset += 8) {
         if (readInt(offset) == id) {
            return readInt(offset + 4);
         }

         ++i;
      }

      return -1;
   }

   /**
    * The table holds an int count followed by int offsets, so index 3 reads the int at entry + 16;
    * an index at or past the count gives -1. The table ids used here are 0 for texts, 1 for item
    * groups, 2 for screens and 4 for panel layouts.
    */
   private static int getChildEntry(int index, int table) {
      int entry = findTableEntry(table);
      return index < readInt(entry + 0) ? readInt(entry + (index << 2) + 4) : -1;
   }

   /**
    * Two-level lookup: group picks a list from table 1, then index picks an entry inside it; each
    * entry starts with a two-byte length followed by its bytes.
    */
   private static int getItemEntry(int group, int index) {
      int entry = getChildEntry(group, 1);
      return index < readInt(entry + 0) ? readInt(entry + (index << 2) + 4) : -1;
   }

   /**
    * Number of entries in an item group; handleKeys uses it as the number of values an option row
    * cycles through.
    */
   private static int getItemCount(int group) {
      return readInt(getChildEntry(group, 1) + 0);
   }

   // Returns the text item index in the high 16 bits and its panel offset in the low 16 bits, or -1.
   private static int findSelectedItem(int screen) {
      int result = -1;
      int item = 0;

      // Walks the four per-panel row counts at screen bytes 6 to 9, numbering items across panels
      // in order; it needs itemBase set by showScreen for the same screen. When there are several
      // text items (type 1), the last one wins, and the low half is its panel record at layout
      // offset + 8 + panel * 18.
      for(int panel = 0; panel < 4; ++panel) {
         int rows = menuData[screen + 6 + panel] & 255;

         for(int row = 0; row < rows; ++item) {
            int type = menuData[itemBase + (item << 2) + 1] & 255;
            if (type == 1) {
               int layout = menuData[screen + 2] & 255;
               int panels = getChildEntry(layout, 4);
               result = item << 16 | panels + 8 + panel * 18;
            }

            ++row;
         }
      }

      return result;
   }

   /**
    * Saves selectedIndex in byte 5 of the previous screen, stores previous as the new screen's
    * back link in byte 4 (except on the first call), resets selection and scrolling, and caches
    * offsets from the 18-byte screen header: byte 0 item count, 1 list row count, 2 panel layout,
    * 3 list panel number.
    */
   public static void showScreen(int screen, int previous) {
      int entry = getChildEntry(previous, 2);
      menuData[entry + 5] = (byte)selectedIndex;
      entry = getChildEntry(screen, 2);
      if (!firstVisit) {
         menuData[entry + 4] = (byte)previous;
      }

      backScreen = menuData[entry + 4];
      currentScreen = screen;
      selectedIndex = 0;
      firstLine = 0;
      topIndex = 0;
      itemOffset = 0;
      scrollX = 0;
      maxScrollX = 0;
      entry = getChildEntry(screen, 2);
      entryCount = menuData[entry + 0] & 255;
      itemBase = entry + 18;
      itemCount = menuData[entry + 1] & 255;
      itemTableOffset = entry + 18 + entryCount * 4;
      actionIndex = menuData[entry + 3] & 255;
      int panels = menuData[entry + 2] & 255;
      panels = getChildEntry(panels, 4);
      panels += 8;
      forwardOrder = true;
      showCursor = true;
      // The layout flags byte sits 4 bytes before the first panel: bit 0 stops list wrap-around,
      // bit 1 hides the selection cursor.
      if ((menuData[panels - 4] & 1) != 0) {
         forwardOrder = false;
      }

      if ((menuData[panels - 4] & 2) != 0) {
         showCursor = false;
      }

      // Each panel record is 18 bytes, so list panel 2 starts at panels + 36.
      rowTableOffset = panels + actionIndex * 18;
      needRedraw = 1;

      // Clearing it resets every option selector to its first value before seedOptions may seed
      // slot 0.
      for(int i = 0; i < 100; ++i) {
         segmentLengths[i] = 0;
      }

      // Order matters: seedOptions must follow the clearing loop, and computeLayout needs
      // itemBase, itemTableOffset and rowTableOffset set above.
      seedOptions(screen, 2);
      computeLayout();
      firstVisit = false;
   }

   /**
    * Wraps the screen's text item into segmentLengths and sets overflowFlag when it needs more
    * lines than its panel shows; a 49-pixel panel with a 13-pixel font fits 49 / 14 = 3 lines. It
    * then fills rowOffsets and maxWidth for the list.
    */
   private static void computeLayout() {
      overflowFlag = 0;
      lineCount = 0;
      int screen = getChildEntry(currentScreen, 2);
      int selected = findSelectedItem(screen);
      if (selected >= 0) {
         int item = selected >> 16;
         int panel = selected & 0xFFFF;
         int label = menuData[itemBase + (item << 2) + 0] & 255;
         int text = getChildEntry(label, 0);
         Font font = fonts[menuData[panel + 13]];
         int width = menuData[panel + 16] & 255;
         wrapText(menuData, font, text, width);
         int height = menuData[panel + 17] & 255;
         int visibleLines = height / (fontHeights[menuData[panel + 13]] + 1);
         if (lineCount > visibleLines) {
            overflowFlag = 1;
         }
      }

      int y = 0;
      int widest = 0;
      byte fontIndex = menuData[rowTableOffset + 13];

      // Rows are fontHeight + 1 apart and option rows (type 4) add another fontHeight: with a
      // 13-pixel font and rows normal, option, normal the offsets are 0, 14, 41 and the end slot
      // holds 55.
      for(int i = 0; i < itemCount; ++i) {
         int text = getChildEntry(menuData[itemTableOffset + (i << 2) + 0] & 255, 0);
         int width = measureEntry(fonts[fontIndex], text);
         if (width > widest) {
            widest = width;
         }

         rowOffsets[i] = (short)y;
         // option rows take an extra line for the value selector
         if ((menuData[itemTableOffset + (i << 2) + 1] & 255) == 4) {
            y += fontHeights[fontIndex];
         }

         y += fontHeights[fontIndex];
         ++y;
      }

      int height = menuData[rowTableOffset + 17] & 255;
      // The list overflows when its total height exceeds the list panel's height by more than 1
      // pixel.
      if (y > height + 1) {
         overflowFlag = 1;
      }

      maxWidth = widest;
      rowOffsets[itemCount] = (short)y;
   }

   // Draws up to length characters, stopping at a zero byte.
   private static void drawChars(Graphics g, byte[] data, int offset, int length, int x, int y, int anchor) {
      for(int i = 0; i < length; ++offset) {
         if (data[offset] == 0) {
            length = i;
            break;
         }

         // Each byte becomes one char with value 0 to 255, so menu text is single-byte; charBuffer
         // has room for 128 chars per call.
         charBuffer[i] = (char)(data[offset] & 255);
         ++i;
      }

      if (length > 0) {
         g.drawChars(charBuffer, 0, length, x, y, anchor);
      }

   }

   private static void drawEntryText(Graphics g, int index, int x, int y, int anchor) {
      // Looks the text up by id in table 0 and draws it as a length-prefixed string.
      int entry = getChildEntry(index, 0);
      drawEntryString(g, entry, x, y, anchor);
   }

   private static void drawEntryString(Graphics g, int entry, int x, int y, int anchor) {
      int length = menuData[entry + 0] & 255 | (menuData[entry + 1] & 255) << 8;
      drawChars(g, menuData, entry + 2, length, x, y, anchor);
   }

   /**
    * Same zero-stop copy as drawChars, but returns the pixel width from Font.charsWidth instead of
    * drawing.
    */
   private static int measureChars(Font font, byte[] data, int offset, int length) {
      for(int i = 0; i < length; ++offset) {
         if (data[offset] == 0) {
            length = i;
            break;
         }

         charBuffer[i] = (char)(data[offset] & 255);
         ++i;
      }

      return font.charsWidth(charBuffer, 0, length);
   }

   private static int measureEntry(Font font, int entry) {
      int length = menuData[entry + 0] & 255 | (menuData[entry + 1] & 255) << 8;
      return measureChars(font, menuData, entry + 2, length);
   }

   // Draws a small triangle; direction gives the horizontal step per column.
   public static void drawArrow(Graphics g, int x, int y, int height, int direction) {
      // Each pass draws one column, narrows it by 2 pixels and steps down 1, so height 7 gives
      // columns of 7, 5, 3 and 1 pixels; direction 1 points right, -1 points left.
      while(height > 0) {
         g.drawRect(x, y, 1, height);
         x += direction;
         ++y;
         height -= 2;
      }

   }

   // Splits the text into lines; each segment length uses the low 16 bits, bit 16 marks a newline.
   public static void wrapText(byte[] data, Font font, int offset, int width) {
      // Two pixels are kept as margin. charBuffer holds the current line so far; at each space,
      // newline or last char the width of the chars before it is measured, and a space that still
      // fits becomes the next break point.
      width -= 2;
      int length = data[offset + 0] & 255 | (data[offset + 1] & 255) << 8;
      offset += 2;
      int lineStart = 0;
      int breakAt = -1;
      int line = 0;
      int wrap = 0;

      for(int i = 0; i < length; ++i) {
         char c = (char)(data[offset + i] & 255);
         if (i == length - 1 || c == ' ' || c == '\n') {
            int lineWidth = font.charsWidth(charBuffer, 0, i - lineStart);
            if (i == length - 1) {
               if (lineWidth >= width) {
                  wrap = 1;
               }
            } else if (lineWidth < width) {
               breakAt = i;
            } else {
               wrap = 1;
            }
         }

         if (c == '\n') {
            wrap = 1;
         }

         charBuffer[i - lineStart] = c;
         if (wrap != 0) {
            if (breakAt == -1) {
               // no space to break at: cut the word where it still fits
               while (font.charsWidth(charBuffer, 0, i - lineStart + 1) >= width) {
                  --i;
               }

               breakAt = i;
            }

            // The segment includes its break char: for "go on\nnow" on a wide panel, the newline
            // at index 5 ends a 6-char segment with bit 16 set and the last 3 chars form a second
            // one, so lineCount is 2 and only 5 chars of the first are drawn.
            segmentLengths[line] = breakAt - lineStart + 1;
            if (c == '\n') {
               segmentLengths[line] |= 65536;
            }

            lineStart = breakAt + 1;
            // Rewinding i to breakAt restarts the loop right after the break and refills
            // charBuffer for the next line.
            i = breakAt;
            ++line;
            breakAt = -1;
            wrap = 0;
         }
      }

      // Text after the last break forms the final segment, without the newline flag.
      if (length - lineStart > 0) {
         segmentLengths[line] = length - lineStart;
         ++line;
      }

      lineCount = line;
   }

   /**
    * Paints only while needRedraw is positive: clears the 128 x 128 screen, draws the logo in the
    * band from y 10 to 59, then draws the fixed items of each panel and, for the list panel, the
    * list rows, and ends with the overflow marker and soft-key labels.
    */
   private static void drawScreen(Graphics g) {
      if (needRedraw > 0) {
         --needRedraw;
         int screen = getChildEntry(currentScreen, 2);
         g.setColor(0);
         g.setClip(0, 0, 128, 128);
         g.fillRect(0, 0, 128, 128);
         g.setClip(0, 10, 128, 49);
         g.drawImage(logoImage, 64, 10, Graphics.TOP | Graphics.HCENTER);
         drawOverlay(g, currentScreen);
         int panel = menuData[screen + 2] & 255;
         panel = getChildEntry(panel, 4);
         int panelCount = readInt(panel);
         panel += 8;
         // Layout header byte 2 bytes before the first panel names the panel whose rows scroll by
         // itemOffset.
         byte scrollPanel = menuData[panel - 2];
         int item = itemBase;

         for(int p = 0; p < panelCount; ++p, panel += 18) {
            int anchor = menuData[panel + 12] & 255;
            int fontIndex = menuData[panel + 13] & 255;
            int clipX = menuData[panel + 14] & 255;
            int clipY = menuData[panel + 15] & 255;
            int clipW = menuData[panel + 16] & 255;
            int clipH = menuData[panel + 17] & 255;
            g.setClip(clipX, clipY, clipW, clipH);
            // A negative background color leaves the panel unfilled.
            int background = readInt(panel + 0);
            if (background >= 0) {
               g.setColor(background);
               g.fillRect(clipX, clipY, clipW, clipH);
            }

            g.setColor(readInt(panel + 4));
            g.setFont(fonts[fontIndex]);
            // Centred anchors start text at the panel middle, right anchors at its right edge, and
            // others 1 pixel in from the left.
            int textX = clipX;
            if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
               textX += clipW >> 1;
            } else if (anchor == (Graphics.TOP | Graphics.RIGHT)) {
               textX += clipW;
            } else {
               ++textX;
            }

            int y = clipY + 1;
            int rows = menuData[screen + 6 + p] & 255;
            int x = textX - scrollX;

            for(int row = 0; row < rows; ++row, item += 4) {
               if (y > clipY + clipH) {
                  overflowFlag = 1;
               }

               // rows of the scrolled panel above the scroll offset are skipped
               if (p != scrollPanel || row >= itemOffset) {
                  int type = menuData[item + 1] & 255;
                  int imageIndex = menuData[item + 2] & 255;
                  int entry = getChildEntry(menuData[item + 0] & 255, 0);
                  // A nonzero return from drawItemRow means the row is already drawn, and the
                  // default drawing below is skipped.
                  int handled = drawItemRow(g, currentScreen, menuData[item + 3] & 255, entry, x, y, false);
                  if (type == 1) {
                     if (handled == 0) {
                        // Skips the bytes of the lines above firstLine by summing their segment
                        // lengths without the newline flag.
                        for(int line = 0; line < firstLine; ++line) {
                           entry += segmentLengths[line] & 0xFFFF;
                        }

                        int visibleLines = clipH / (fontHeights[fontIndex] + 1);

                        // Draws until the panel's line capacity or the text runs out; a segment
                        // flagged with bit 16 is shortened by one so its newline char is not
                        // drawn.
                        for(int line = firstLine; line < lineCount && visibleLines != 0; --visibleLines) {
                           int length = segmentLengths[line];
                           if ((length & 65536) != 0) {
                              length = (length & 0xFFFF) - 1;
                           }

                           drawChars(g, menuData, entry + 2, length, x, y, anchor);
                           entry += segmentLengths[line] & 0xFFFF;
                           y += fontHeights[fontIndex] + 1;
                           ++line;
                        }
                     }
                  } else if (type == 2) {
                     // Image rows do not move y, so the next row starts at the same height.
                     if (handled == 0) {
                        g.drawImage(images[imageIndex], x, y, anchor);
                     }
                  } else {
                     if (handled == 0) {
                        g.setColor(readInt(panel + 4));
                        drawEntryString(g, entry, x, y, anchor);
                     }

                     y += fontHeights[fontIndex] + 1;
                  }

                  // Restores the panel clip after each row, since a row's drawing may have changed
                  // it.
                  g.setClip(clipX, clipY, clipW, clipH);
               }
            }

            // Only the list panel draws the list rows, starting at topIndex; with the cursor
            // shown, text moves 14 pixels right to leave room for the arrow at x - 8.
            if (p == actionIndex) {
               if (showCursor) {
                  x += 14;
               }

               int rowEntry = itemTableOffset + (topIndex << 2);

               for(int i = topIndex; i < itemCount; ++i) {
                  int type = menuData[rowEntry + 1] & 255;
                  int label = menuData[rowEntry + 0] & 255;
                  int options = menuData[rowEntry + 2] & 255;
                  int colorOffset;
                  // The selected row uses the color at panel byte 8 instead of byte 4 and gets a
                  // right-pointing arrow.
                  if (i == selectedIndex && showCursor) {
                     g.setColor(14483456);
                     colorOffset = 8;
                     drawArrow(g, x - 8, y + 2, 7, 1);
                  } else {
                     colorOffset = 4;
                  }

                  int rowHeight;
                  if (type == 4) {
                     rowHeight = fontHeights[fontIndex] * 2;
                  } else {
                     rowHeight = fontHeights[fontIndex];
                  }

                  // Types 9 and 10 draw no label; type 9 shows only its value on the row itself,
                  // while type 4 puts the value on a second line.
                  if (drawItemRow(g, currentScreen, menuData[rowEntry + 3] & 255, label, x, y, i == selectedIndex) == 0 && type != 9 && type != 10) {
                     g.setColor(readInt(panel + colorOffset));
                     drawEntryText(g, label, x + 1, y + 1, anchor);
                  }

                  // option rows show the current value between two arrows
                  if (type == 4 || type == 9) {
                     if (type == 4) {
                        y += fontHeights[fontIndex];
                     }

                     g.setColor(readInt(panel + colorOffset));
                     int option = getItemEntry(options, segmentLengths[i]);
                     // Width of the value plus one "x" as padding; a 20-pixel value with a 6-pixel
                     // pad gives 26, so the arrows sit 14 pixels either side of optionX.
                     int optionWidth = measureEntry(fonts[fontIndex], option) + fonts[fontIndex].stringWidth("x");
                     int optionX;
                     if (anchor == (Graphics.TOP | Graphics.HCENTER)) {
                        optionX = x;
                     } else {
                        // Non-centred lists place the value so its left side starts 4 pixels past
                        // x.
                        optionX = x + 4 + optionWidth / 2;
                     }

                     drawEntryString(g, option, optionX, y + 1, Graphics.TOP | Graphics.HCENTER);
                     g.setClip(clipX, clipY, clipW, clipH);
                     // (fontHeight - 7) / 2 centres the 7-pixel arrows vertically: 3 pixels down
                     // for a 13-pixel font.
                     drawArrow(g, optionX - optionWidth / 2 - 1, y + (fontHeights[fontIndex] - 7) / 2, 7, -1);
                     drawArrow(g, optionX + optionWidth / 2 + 1, y + (fontHeights[fontIndex] - 7) / 2, 7, 1);
                  }

                  g.setClip(clipX, clipY, clipW, clipH);
                  y += fontHeights[fontIndex] + 1;
                  // Stops once the next row would start below the panel.
                  if (y > clipY + clipH) {
                     break;
                  }

                  rowEntry += 4;
               }
            }
         }

         g.setClip(0, 0, 128, 128);
         // Without horizontal scrolling, only the middle 9-pixel column (x 59 to 67) of
         // cursorImage is shown.
         if (overflowFlag != 0) {
            if (maxScrollX == 0) {
               g.setClip(59, 0, 9, 128);
            }

            g.drawImage(cursorImage, 64, 128, Graphics.BOTTOM | Graphics.HCENTER);
            g.setClip(0, 0, 128, 128);
         }

         g.setColor(255, 255, 255);
         g.setFont(fonts[0]);

         // soft key labels
         for(int i = 0; i < 2; ++i) {
            // Byte 0 of each soft-key record at screen bytes 10 and 14 is its label text id; a
            // negative value means no label.
            byte label = menuData[screen + 10 + (i << 2)];
            if (label >= 0) {
               if (i == 0) {
                  drawEntryText(g, label, 1, 127, Graphics.BOTTOM | Graphics.LEFT);
               } else {
                  drawEntryText(g, label, 127, 127, Graphics.BOTTOM | Graphics.RIGHT);
               }
            }
         }
      }

   }

   /**
    * entry points at a 4-byte item record (text id, type, target, action); a negative type does
    * nothing and type 8 acts on the selected list row instead. For type 3 the target goes to
    * pendingScreen before onAction, so onAction can redirect it (action 1 at levelIndex 0 sends it
    * to screen 6), then showScreen opens it with the current screen as back link.
    */
   private static void activateItem(int screen, int entry) {
      byte type = menuData[entry + 1];
      if (type >= 0) {
         if (type == 8) {
            entry = itemTableOffset + (selectedIndex << 2);
            type = menuData[entry + 1];
         }

         int action = menuData[entry + 3] & 255;
         if (type == 3) {
            pendingScreen = menuData[entry + 2];
            onAction(screen, action, 0, 0);
            seedOptions(screen, 3);
            showScreen(pendingScreen, screen);
         } else {
            onAction(screen, action, 0, 0);
            // Other types only run the action and ask for a repaint.
            needRedraw = 1;
         }

      }
   }

   /**
    * Handles one frame of key bits: 16 or 64 triggers the first soft key, 32 the second, 1 and 2
    * step left and right, 4 and 8 step up and down.
    */
   private static void handleKeys(int keys) {
      seedOptions(currentScreen, 5);
      int screen = getChildEntry(currentScreen, 2);
      if ((keys & 80) != 0) {
         activateItem(currentScreen, screen + 10);
      }

      if ((keys & 32) != 0) {
         activateItem(currentScreen, screen + 14);
      }

      // Horizontal scrolling moves 64 pixels per press, kept within 0 to maxScrollX.
      if (maxScrollX > 0) {
         if ((keys & 1) != 0) {
            scrollX -= 64;
            if (scrollX < 0) {
               scrollX = 0;
            }

            needRedraw = 1;
         }

         if ((keys & 2) != 0) {
            scrollX += 64;
            if (scrollX > maxScrollX) {
               scrollX = maxScrollX;
            }

            needRedraw = 1;
         }
      }

      // Screens without list rows scroll either their text item or the scroll panel.
      if (itemCount == 0) {
         int selected = findSelectedItem(screen);
         if (selected >= 0) {
            // scroll the text item page by page
            int panel = selected & 0xFFFF;
            int page = (menuData[panel + 17] & 255) / (fontHeights[menuData[panel + 13]] + 1);
            if ((keys & 4) != 0 && firstLine > 0) {
               firstLine -= page;
               needRedraw = 1;
            }

            // Paging down stops near the end: with 10 lines and a page of 3, firstLine goes 0, 3,
            // 6, 9 and then stops because 9 is not below 7.
            if ((keys & 8) != 0 && firstLine < lineCount - page) {
               firstLine += page;
               needRedraw = 1;
            }
         } else {
            int maxOffset = 0;
            int panel = menuData[screen + 2] & 255;
            panel = getChildEntry(panel, 4);
            int panelCount = readInt(panel);
            panel += 8;
            byte step = menuData[panel - 3];
            byte scrollPanel = menuData[panel - 2];

            for(int i = 0; i < panelCount; ++i) {
               int fontIndex = menuData[panel + 13] & 255;
               int height = menuData[panel + 17] & 255;
               int rows = menuData[screen + 6 + i] & 255;
               if (i == scrollPanel) {
                  // The scroll panel can move by its row count minus the rows that fit: 8 rows in
                  // a 49-pixel panel with a 13-pixel font allow offsets 0 to 5.
                  maxOffset = rows - height / (fontHeights[fontIndex] + 1);
                  if (maxOffset < 0) {
                     maxOffset = 0;
                  }
               }

               panel += 18;
            }

            if ((keys & 4) != 0) {
               // step comes from the layout header byte 3 bytes before the first panel and may
               // move several rows per press; the clamps below keep itemOffset in range.
               itemOffset -= step;
               needRedraw = 1;
            }

            if ((keys & 8) != 0) {
               itemOffset += step;
               needRedraw = 1;
            }

            if (itemOffset < 0) {
               itemOffset = 0;
            }

            if (itemOffset > maxOffset) {
               itemOffset = maxOffset;
            }
         }
      } else {
         int row = itemTableOffset + (selectedIndex << 2);
         int type = menuData[row + 1] & 255;
         // Option rows cycle their value through the entries of their option group, wrapping at
         // both ends, and report the new index to onAction as event 1 for left or 4 for right.
         if (type == 4 || type == 9) {
            int optionCount = getItemCount(menuData[row + 2] & 255);
            int action = menuData[row + 3] & 255;
            if ((keys & 1) != 0) {
               --segmentLengths[selectedIndex];
               if (segmentLengths[selectedIndex] < 0) {
                  segmentLengths[selectedIndex] = optionCount - 1;
               }

               onAction(currentScreen, action, 1, segmentLengths[selectedIndex]);
               needRedraw = 1;
            }

            if ((keys & 2) != 0) {
               ++segmentLengths[selectedIndex];
               if (segmentLengths[selectedIndex] >= optionCount) {
                  segmentLengths[selectedIndex] = 0;
               }

               onAction(currentScreen, action, 4, segmentLengths[selectedIndex]);
               needRedraw = 1;
            }
         }

         int wrapUp;
         int wrapDown;
         // In forward order the selection wraps around; otherwise wrapUp 0 and wrapDown the last
         // index make it stop at the ends.
         if (forwardOrder) {
            wrapUp = itemCount - 1;
            wrapDown = 0;
         } else {
            wrapUp = 0;
            wrapDown = itemCount - 1;
         }

         if ((keys & 12) != 0) {
            if ((keys & 4) != 0) {
               --selectedIndex;
               if (selectedIndex < 0) {
                  selectedIndex = wrapUp;
               }
            } else {
               ++selectedIndex;
               if (selectedIndex > itemCount - 1) {
                  selectedIndex = wrapDown;
               }
            }

            // Moving up above topIndex scrolls at once; for moving down, with offsets 0, 14, 28,
            // 42 and a 40-pixel list, selecting row 2 gives 42 - 0 > 41, so topIndex becomes 1 and
            // 42 - 14 fits.
            if (selectedIndex < topIndex) {
               topIndex = selectedIndex;
            }

            // scroll down until the selected row fits into the list area
            while (rowOffsets[selectedIndex + 1] - rowOffsets[topIndex] > (menuData[rowTableOffset + 17] & 255) + 1) {
               ++topIndex;
            }

            needRedraw = 1;
         }
      }

   }

   /**
    * Runs once per frame: advances the shared random generator, draws if needed, then handles
    * keys, so key effects show on the next frame; a pending action set by onAction is flushed
    * last.
    */
   public static void paint(Graphics g, int keys) {
      GameCanvas.nextRandom();
      drawScreen(g);
      handleKeys(keys);
      if (pendingAction) {
         flushPending(true);
      }

   }

   private static void flushPending(boolean force) {
      // Hands control to GameCanvas screen 4 with pendingScreen 5 and clears the flag so this runs
      // once.
      GameCanvas.pendingScreen = 5;
      GameCanvas.setScreen(4);
      pendingAction = false;
   }

   private static void seedOptions(int screen, int event) {
      if (event == 2 && screen == 4) {
         // On screen 4, option row 0 starts at the saved soundSetting value, and onAction writes it
         // back when that row changes.
         segmentLengths[0] = soundSetting;
      }

   }

   private static void onAction(int screen, int action, int event, int value) {
      // Reloads the save first, so the GameCanvas progress fields and soundSetting match the
      // stored record before an action changes them.
      loadSave();
      // Event 0 is activation: action 2 opens screen 6, 6 resets stage and level to 0 and saves, 7
      // reloads, and 3 or 4 set the first item of screen 3 to text 21 or 22; 6 and 7 also leave
      // pendingAction set for paint to flush.
      if (event == 0) {
         if (action == 2) {
            GameCanvas.setScreen(6);
         }

         if (action == 6) {
            pendingAction = true;
            GameCanvas.stageIndex = 0;
            GameCanvas.levelIndex = 0;
            saveSave();
         }

         if (GameCanvas.levelIndex == 0 && action == 1) {
            pendingScreen = 6;
         }

         if (action == 7) {
            pendingAction = true;
            loadSave();
         }

         if (action >= 3 && action <= 4) {
            int entry = getChildEntry(3, 2);
            menuData[entry + 18 + 0] = (byte)(21 + (action - 3));
         }
      }

      // Events 1 and 4 come from an option row changing: slot 0's value becomes soundSetting and
      // is saved, and action 5 plays sound 0 when it turns to 1.
      if (event == 1 || event == 4) {
         soundSetting = segmentLengths[0];
         saveSave();
         if (action == 5 && segmentLengths[0] == 1) {
            GameCanvas.playSound(0, false);
         }
      }

   }

   private static void drawOverlay(Graphics g, int screen) {
   }

   private static int drawItemRow(Graphics g, int screen, int action, int entry, int x, int y, boolean selected) {
      return 0;
   }

   // Returns 1 when the record store could be opened.
   public static int loadSave() {
      RecordStore store = null;
      int result = 0;

      try {
         store = RecordStore.openRecordStore("pussinboots", false);
         byte[] data = new byte[1024];
         // Reads only the first record the enumeration yields; saveSave leaves just one. Layout:
         // byte 0 stage, 1 level, 2 to 5 and 6 to 9 two little-endian ints, 10 and 11 bonus flags,
         // 12 soundSetting. A missing store throws on open and changes nothing.
         int recordId = store.enumerateRecords(null, null, false).nextRecordId();
         store.getRecord(recordId, data, 0);
         GameCanvas.stageIndex = data[0];
         GameCanvas.levelIndex = data[1];
         GameCanvas.savedScore = data[2] & 255 | (data[3] & 255) << 8 | (data[4] & 255) << 16 | (data[5] & 255) << 24;
         GameCanvas.savedLives = data[6] & 255 | (data[7] & 255) << 8 | (data[8] & 255) << 16 | (data[9] & 255) << 24;
         GameCanvas.bonusAwarded1 = data[10];
         GameCanvas.bonusAwarded2 = data[11];
         soundSetting = data[12];
      } catch (Exception e) {
      }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }

         // The result is 1 whenever the store opened, even if reading its record failed.
         result = 1;
      }

      return result;
   }

   /**
    * Builds a 1024-byte record in the layout loadSave reads, writing playerState[20] where
    * loadSave reads savedScore and playerState[19] where it reads savedLives. The store is deleted
    * and recreated so only this record remains; errors are swallowed.
    */
   public static void saveSave() {
      RecordStore store = null;
      System.gc();
      byte[] data = new byte[1024];
      data[0] = GameCanvas.stageIndex;
      data[1] = GameCanvas.levelIndex;
      data[2] = (byte)(GameCanvas.playerState[20] & 255);
      data[3] = (byte)(GameCanvas.playerState[20] >> 8 & 255);
      data[4] = (byte)(GameCanvas.playerState[20] >> 16 & 255);
      data[5] = (byte)(GameCanvas.playerState[20] >> 24 & 255);
      data[6] = (byte)(GameCanvas.playerState[19] & 255);
      data[7] = (byte)(GameCanvas.playerState[19] >> 8 & 255);
      data[8] = (byte)(GameCanvas.playerState[19] >> 16 & 255);
      data[9] = (byte)(GameCanvas.playerState[19] >> 24 & 255);
      data[10] = GameCanvas.bonusAwarded1;
      data[11] = GameCanvas.bonusAwarded2;
      data[12] = (byte)soundSetting;

      try {
         RecordStore.deleteRecordStore("pussinboots");
      } catch (Exception e) {
      }

      try {
         store = RecordStore.openRecordStore("pussinboots", true);
         store.addRecord(data, 0, 1024);
      } catch (Exception e) {
      }

      if (store != null) {
         try {
            store.closeRecordStore();
         } catch (Exception e) {
         }
      }

   }

   // Loads the entries of a text group in two passes to keep memory use low.
   public static void loadMenuData(int group) {
      try {
         // lengths has 23 slots, so the group may hold at most 23 entries.
         int[] lengths = new int[23];
         menuData = GameCanvas.loadResource("/menu.bin", 7256);
         // Text group n is item group n + 1 in the file.
         int count = getItemCount(1 + group);

         for(int i = 0; i < count; ++i) {
            lengths[i] = entryLength(1 + group, i);
         }

         // Freeing menuData before allocating the text arrays keeps both from being in memory at
         // once; the file is read again for the copy pass.
         menuData = null;
         System.gc();
         GameCanvas.dialogTexts = new byte[count][];

         for(int i = 0; i < count; ++i) {
            GameCanvas.dialogTexts[i] = new byte[lengths[i] + 2];
         }

         menuData = GameCanvas.loadResource("/menu.bin", 7256);
         count = getItemCount(1 + group);

         for(int i = 0; i < count; ++i) {
            readEntryBytes(1 + group, i, GameCanvas.dialogTexts[i]);
         }

         GameCanvas.dialogTextCount = count;
         // menuData stays null afterwards, so loadResources must run before the menu is shown
         // again.
         menuData = null;
         System.gc();
      } catch (Exception e) {
      }

      System.gc();
   }

   public static void releaseMenuData() {
      // Nulls each text from last to first, then the array; dialogTextCount must match the array
      // set by loadMenuData.
      for(int page = GameCanvas.dialogTextCount; page > 0; --page) {
         GameCanvas.dialogTexts[page - 1] = null;
      }

      GameCanvas.dialogTexts = null;
   }

   /**
    * Draws a length-prefixed text after its 2-byte prefix, using the segments wrapText left in
    * segmentLengths, so wrapText must have run on the same data. Screen 8 uses wider line spacing
    * (+4) than the others (-1). When a line ends below y 128 while key bit 16 or 32 is held, the
    * start of that line is saved as the next page and drawing stops.
    */
   public static void drawWrappedFirst(Graphics g, byte[] data, Font font, int x, int y) {
      int offset = 2;

      for(int line = firstLine; line < lineCount; ++line) {
         int length = segmentLengths[line];
         if ((length & 65536) != 0) {
            length &= 0xFFFF;
            --length;
         }

         drawChars(g, data, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
         offset += segmentLengths[line] & 0xFFFF;
         if (GameCanvas.screen == 8) {
            y += font.getHeight() + 4;
         } else {
            y += font.getHeight() - 1;
         }

         if (y > 128 && ((GameCanvas.keyState & 16) != 0 || (GameCanvas.keyState & 32) != 0)) {
            GameCanvas.showingNextPage = true;
            // Masking cancels the newline flag: offset 50 after a flagged 10-byte segment gives
            // (50 - 65546) & 0xFFFF = 40, the segment's start.
            GameCanvas.nextPageOffset = offset - segmentLengths[line] & 0xFFFF;
            GameCanvas.nextPageLine = line;
            break;
         }
      }

   }

   /**
    * Continues from the saved second-page position; a held key bit 16 or 32 clears
    * showingNextPage, and passing y 128 with it held records the third page start the same way.
    */
   public static void drawWrappedNext(Graphics g, byte[] data, Font font, int x, int y) {
      int offset = GameCanvas.nextPageOffset;

      for(int line = GameCanvas.nextPageLine; line < lineCount; ++line) {
         int length = segmentLengths[line];
         if ((length & 65536) != 0) {
            length &= 0xFFFF;
            --length;
         }

         drawChars(g, data, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
         offset += segmentLengths[line] & 0xFFFF;
         y += font.getHeight() - 1;
         if ((GameCanvas.keyState & 16) != 0 || (GameCanvas.keyState & 32) != 0) {
            GameCanvas.showingNextPage = false;
         }

         if (y > 128 && ((GameCanvas.keyState & 16) != 0 || (GameCanvas.keyState & 32) != 0)) {
            GameCanvas.showingLastPage = true;
            GameCanvas.lastPageOffset = offset - segmentLengths[line] & 0xFFFF;
            GameCanvas.lastPageLine = line;
            break;
         }
      }

   }

   /**
    * Draws everything from the saved third-page position to the end with no page check; a held key
    * bit 16 or 32 clears showingLastPage.
    */
   public static void drawWrappedLast(Graphics g, byte[] data, Font font, int x, int y) {
      int offset = GameCanvas.lastPageOffset;

      for(int line = GameCanvas.lastPageLine; line < lineCount; ++line) {
         int length = segmentLengths[line];
         if ((length & 65536) != 0) {
            length &= 0xFFFF;
            --length;
         }

         drawChars(g, data, offset, length, x, y, Graphics.TOP | Graphics.LEFT);
         offset += segmentLengths[line] & 0xFFFF;
         y += font.getHeight() - 1;
      }

      if ((GameCanvas.keyState & 16) != 0 || (GameCanvas.keyState & 32) != 0) {
         GameCanvas.showingLastPage = false;
      }

   }
}
