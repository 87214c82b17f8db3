import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.util.zip.CRC32;
import java.util.zip.Deflater;

/**
 * Writes the game's data files into src/main/resources: flat-colour placeholder images, the
 * palette files, frame tables, sine and atan tables, plain-tone sounds, the level maps and
 * menu.bin. Run from the project root: java tools/GenData.java
 */
public class GenData
{
  static String dir = "src/main/resources/";

  public static void main(String[] args) throws Exception
  {
    if (args.length > 0) {
      dir = args[0];
    }
    images();
    tables();
    sounds();
    Levels.write();
    Menu.write();
  }

  // ---------------------------------------------------------------- files

  static void save(String name, byte[] data) throws Exception
  {
    FileOutputStream out = new FileOutputStream(dir + name);
    out.write(data);
    out.close();
  }

  static void putInt(byte[] b, int at, int v)
  {
    b[at] = (byte)v;
    b[at + 1] = (byte)(v >> 8);
    b[at + 2] = (byte)(v >> 16);
    b[at + 3] = (byte)(v >> 24);
  }

  // ---------------------------------------------------------------- PNG

  static int[] pixels;
  static int imageW;

  static void canvas(int w, int h, int colour)
  {
    imageW = w;
    pixels = new int[w * h];
    for (int i = 0; i < pixels.length; i++) {
      pixels[i] = colour;
    }
  }

  static void fill(int x, int y, int w, int h, int colour)
  {
    for (int j = y; j < y + h; j++) {
      for (int i = x; i < x + w; i++) {
        pixels[j * imageW + i] = colour;
      }
    }
  }

  static byte[] chunk(String type, byte[] data)
  {
    byte[] c = new byte[data.length + 12];
    c[0] = (byte)(data.length >> 24);
    c[1] = (byte)(data.length >> 16);
    c[2] = (byte)(data.length >> 8);
    c[3] = (byte)data.length;
    for (int i = 0; i < 4; i++) {
      c[4 + i] = (byte)type.charAt(i);
    }
    System.arraycopy(data, 0, c, 8, data.length);
    CRC32 crc = new CRC32();
    crc.update(c, 4, data.length + 4);
    int v = (int)crc.getValue();
    c[data.length + 8] = (byte)(v >> 24);
    c[data.length + 9] = (byte)(v >> 16);
    c[data.length + 10] = (byte)(v >> 8);
    c[data.length + 11] = (byte)v;
    return c;
  }

  static byte[] deflate(byte[] raw)
  {
    Deflater d = new Deflater(9);
    d.setInput(raw);
    d.finish();
    byte[] buf = new byte[raw.length + 64];
    int n = d.deflate(buf);
    byte[] out = new byte[n];
    System.arraycopy(buf, 0, out, 0, n);
    return out;
  }

  static byte[] ihdr(int w, int h, int colourType)
  {
    byte[] b = { 0, 0, 0, 0, 0, 0, 0, 0, 8, (byte)colourType, 0, 0, 0 };
    b[0] = (byte)(w >> 24); b[1] = (byte)(w >> 16); b[2] = (byte)(w >> 8); b[3] = (byte)w;
    b[4] = (byte)(h >> 24); b[5] = (byte)(h >> 16); b[6] = (byte)(h >> 8); b[7] = (byte)h;
    return b;
  }

  static byte[] signature = { (byte)137, 80, 78, 71, 13, 10, 26, 10 };

  // writes the current canvas as an RGB PNG
  static void png(String name) throws Exception
  {
    int h = pixels.length / imageW;
    byte[] raw = new byte[h * (imageW * 3 + 1)];
    int p = 0;
    for (int y = 0; y < h; y++) {
      raw[p++] = 0;
      for (int x = 0; x < imageW; x++) {
        int c = pixels[y * imageW + x];
        raw[p++] = (byte)(c >> 16);
        raw[p++] = (byte)(c >> 8);
        raw[p++] = (byte)c;
      }
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(signature);
    out.write(chunk("IHDR", ihdr(imageW, h, 2)));
    out.write(chunk("IDAT", deflate(raw)));
    out.write(chunk("IEND", new byte[0]));
    save(name, out.toByteArray());
  }

  static void flat(String name, int w, int h, int colour) throws Exception
  {
    canvas(w, h, colour);
    png(name);
  }

  /**
   * Writes the canvas, whose values are palette indices, as an indexed PNG of exactly size bytes,
   * and a palette file: an 8-byte header (offset of the PLTE payload in the PNG, block length),
   * then one block per variant, each a whole PLTE payload followed by its CRC.
   */
  static void palettePng(String name, String palName, int size, int[][] variants) throws Exception
  {
    int h = pixels.length / imageW;
    byte[] raw = new byte[h * (imageW + 1)];
    int p = 0;
    for (int y = 0; y < h; y++) {
      raw[p++] = 0;
      for (int x = 0; x < imageW; x++) {
        raw[p++] = (byte)pixels[y * imageW + x];
      }
    }
    byte[] plte0 = chunk("PLTE", plte(variants[0]));
    byte[] head = chunk("IHDR", ihdr(imageW, h, 3));
    byte[] idat = chunk("IDAT", deflate(raw));
    byte[] end = chunk("IEND", new byte[0]);
    int pad = size - (signature.length + head.length + plte0.length + idat.length + end.length);
    if (pad < 12) {
      throw new Exception(name + " does not fit in " + size + " bytes");
    }
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(signature);
    out.write(head);
    out.write(plte0);
    out.write(idat);
    // private ancillary chunk that pads the file to the exact size the game reads
    out.write(chunk("prVt", new byte[pad - 12]));
    out.write(end);
    save(name, out.toByteArray());

    int at = signature.length + head.length + 8;
    int block = variants[0].length * 3 + 4;
    byte[] pal = new byte[8 + block * variants.length];
    pal[0] = (byte)at; pal[1] = (byte)(at >> 8);
    pal[4] = (byte)block; pal[5] = (byte)(block >> 8);
    for (int v = 0; v < variants.length; v++) {
      byte[] c = chunk("PLTE", plte(variants[v]));
      System.arraycopy(c, 8, pal, 8 + v * block, block);
    }
    save(palName, pal);
  }

  static byte[] plte(int[] colours)
  {
    byte[] b = new byte[colours.length * 3];
    for (int i = 0; i < colours.length; i++) {
      b[i * 3] = (byte)(colours[i] >> 16);
      b[i * 3 + 1] = (byte)(colours[i] >> 8);
      b[i * 3 + 2] = (byte)colours[i];
    }
    return b;
  }

  // n colours stepping from a base colour
  static int[] shades(int base, int n, int step)
  {
    int[] c = new int[n];
    for (int i = 0; i < n; i++) {
      c[i] = base + i * step;
    }
    return c;
  }

  static void images() throws Exception
  {
    // splash, title and menu
    flat("eufun.png", 120, 60, 0xE07020);
    flat("DWLOGO_01.png", 100, 40, 0x3060C0);
    flat("title.png", 176, 100, 0x208040);
    flat("menutitle.png", 160, 80, 0x806020);
    flat("mys.png", 27, 8, 0xC0C0C0);

    // tile sheets, each raw byte coloured by its tile type in the level's table
    for (int s = 0; s < 4; s++) {
      byte[] table = Levels.tables[s];
      canvas(128, 128, 0);
      for (int t = 0; t < 256; t++) {
        int type = t < table.length ? table[t] : 0;
        int colour = Levels.tileColours[type];
        if (t == 54) {
          colour = 0x402060;
        }
        fill(t % 16 * 8, t / 16 * 8, 8, 8, colour);
      }
      png("l" + (s + 1) + ".png");
    }

    // the player and the characters
    flat("puss.png", 24, 24, 0xF0A020);
    canvas(238, 33, 0);
    int[] faces = { 0x80B040, 0xC08040, 0xC0A060, 0x40A040, 0xF0A020, 0x8080F0, 0x60C060 };
    for (int i = 0; i < 7; i++) {
      fill(i * 34, 0, 33, 33, faces[i]);
    }
    png("popups.png");
    flat("worker.png", 14, 25, 0x806040);
    flat("bat.png", 14, 13, 0x402040);
    flat("mouse.png", 19, 6, 0x909090);
    flat("fire.png", 8, 10, 0xFF6000);
    canvas(48, 48, 0);
    fill(0, 0, 24, 24, 0xE080E0);
    fill(0, 24, 28, 10, 0xC0E0FF);
    fill(0, 34, 30, 10, 0xA0C0F0);
    fill(36, 0, 11, 11, 0xFFC0FF);
    fill(36, 12, 11, 11, 0xFFA0FF);
    fill(36, 24, 11, 11, 0xFF80FF);
    png("fairy.png");

    // objects; two halves where the code draws an intact and a used state
    canvas(32, 20, 0xE0D0A0);
    fill(16, 0, 16, 20, 0xA09070);
    png("wantedposter.png");
    canvas(16, 24, 0xA06030);
    fill(8, 0, 8, 24, 0x704020);
    png("crumblewood.png");
    flat("potion.png", 11, 11, 0x40E040);
    flat("box.png", 16, 16, 0xB08040);
    canvas(32, 27, 0x606060);
    fill(17, 0, 15, 27, 0xFFFF40);
    png("fusebox.png");
    flat("HEA_potion.png", 10, 16, 0xF04040);
    canvas(50, 21, 0x808080);
    fill(24, 0, 14, 21, 0x909090);
    fill(38, 0, 12, 21, 0xA0A0A0);
    png("cage.png");
    flat("arrow.png", 28, 4, 0xD0D0D0);
    flat("furball.png", 6, 6, 0xF0C080);
    canvas(24, 9, 0x20A020);
    fill(8, 0, 8, 9, 0x2020A0);
    fill(16, 0, 8, 9, 0xA02020);
    png("doorsigns.png");

    // HUD: digit d at x 6d, each a shade of its own
    canvas(60, 10, 0);
    for (int d = 0; d < 10; d++) {
      fill(d * 6, 0, 5, 10, 0x606060 + d * 0x101010);
    }
    png("numbers.png");
    canvas(32, 14, 0);
    fill(10, 0, 7, 13, 0xF04040);
    fill(17, 0, 7, 13, 0x40C0F0);
    fill(24, 0, 8, 8, 0xFFD700);
    png("pickups.png");
    canvas(36, 15, 0);
    fill(0, 0, 22, 15, 0xF0A020);
    fill(22, 0, 7, 14, 0x404040);
    fill(29, 0, 7, 14, 0xF0F0F0);
    png("allOverlay.png");

    // palette-patched sheets
    canvas(8, 8, 1);
    fill(2, 2, 4, 6, 2);
    palettePng("liquid.png", "liquid.pal", 172, new int[][] {
      shades(0x2040C0, 5, 0x101000), shades(0x20C040, 5, 0x100010), shades(0xC04020, 5, 0x001010),
      shades(0xC0C020, 5, 0x000010), shades(0x8020C0, 5, 0x101000) });
    canvas(6, 6, 1);
    palettePng("bubble.png", "bubble.pal", 129, new int[][] {
      shades(0x60A0FF, 5, 0x080800), shades(0x60FF60, 5, 0x080008), shades(0xFF6060, 5, 0x000808) });
    canvas(32, 24, 1);
    fill(16, 0, 16, 24, 2);
    palettePng("crumblestone.png", "stone.pal", 461, new int[][] {
      shades(0x707070, 11, 0x080808), shades(0x705050, 11, 0x080808) });
    canvas(16, 35, 1);
    palettePng("soldier.png", "soldier.pal", 1137, new int[][] {
      shades(0x4040A0, 20, 0x020202), shades(0xA04040, 20, 0x020202) });
  }

  // ---------------------------------------------------------------- frame, sine and atan tables

  // frame: width, height, source x, source y, anchor x, anchor y
  static byte[] frames(int count, int w, int h, int ax, int ay, int size)
  {
    byte[] b = new byte[size];
    for (int i = 0; i < count; i++) {
      b[i * 6] = (byte)w;
      b[i * 6 + 1] = (byte)h;
      b[i * 6 + 4] = (byte)ax;
      b[i * 6 + 5] = (byte)ay;
    }
    return b;
  }

  static void tables() throws Exception
  {
    // puss.bin: standing frames 16x24; the crouching rows' frames 24x16
    byte[] puss = frames(38, 16, 24, 8, 24, 228);
    int[] crouch = { 30, 36, 42, 156, 162, 168 };
    for (int i = 0; i < crouch.length; i++) {
      puss[crouch[i]] = 24;
      puss[crouch[i] + 1] = 16;
      puss[crouch[i] + 4] = 12;
      puss[crouch[i] + 5] = 16;
    }
    save("puss.bin", puss);
    save("worker.bin", frames(6, 14, 25, 7, 25, 36));
    save("soldier.bin", frames(6, 16, 35, 8, 35, 36));
    save("mouse.bin", frames(6, 19, 6, 9, 6, 36));
    save("liquid.bin", frames(3, 8, 8, 4, 8, 18));
    save("bat.bin", frames(3, 14, 13, 7, 13, 18));
    save("fire.bin", frames(4, 8, 10, 4, 10, 24));
    byte[] overlay = new byte[20];
    byte[] hud = { 22, 15, 0, 0, 0, 0, 7, 7, 22, 0, 0, 0, 7, 7, 29, 0, 0, 0 };
    System.arraycopy(hud, 0, overlay, 0, hud.length);
    save("allOverlay.bin", overlay);
    // fairy.bin: the boss body, two wing frames and three bubble frames
    byte[] fairy = { 24, 24, 0, 0, 12, 24, 28, 10, 0, 24, 14, 5, 30, 10, 0, 34, 15, 0,
                     11, 11, 36, 0, 5, 11, 11, 11, 36, 12, 5, 11, 11, 11, 36, 24, 5, 11 };
    save("fairy.bin", fairy);

    byte[] sin = new byte[128];
    for (int k = 0; k < 64; k++) {
      int v = (int)Math.round(65536 * Math.sin(2 * Math.PI * k / 256));
      sin[k * 2] = (byte)v;
      sin[k * 2 + 1] = (byte)(v >> 8);
    }
    save("sin.bin", sin);

    // atan.bin: rows of (start, step); the 64-bit step mask of round(atan(j/64)) in 256ths of a
    // turn; then the angles for equal magnitudes
    byte[] atan = { 0, 1, 64, -1, (byte)128, -1, 64, 1, 0, -1, (byte)192, 1, (byte)128, 1, (byte)192, -1,
                    0, 0, 0, 0, 0, 0, 0, 0, 32, 0, 96, 0, (byte)224, 0, (byte)160, 0 };
    for (int j = 0; j < 63; j++) {
      if (atanStep(j + 1) > atanStep(j)) {
        atan[16 + j / 8] |= (byte)(0x80 >> (j % 8));
      }
    }
    save("atan.bin", atan);
  }

  static int atanStep(int j)
  {
    return (int)Math.round(Math.atan(j / 64.0) * 128 / Math.PI);
  }

  // ---------------------------------------------------------------- sounds

  static void sounds() throws Exception
  {
    String[] names = { "Swoosh", "cough", "Meow", "bling", "smashcrash", "Crack", "Tinkle" };
    int[] pitch = { 300, 200, 600, 1200, 150, 250, 1500 };
    for (int s = 0; s < names.length; s++) {
      int n = 1200;
      byte[] w = new byte[44 + n];
      byte[] head = { 'R', 'I', 'F', 'F', 0, 0, 0, 0, 'W', 'A', 'V', 'E', 'f', 'm', 't', ' ', 16, 0, 0, 0,
                      1, 0, 1, 0, 0x40, 0x1F, 0, 0, 0x40, 0x1F, 0, 0, 1, 0, 8, 0, 'd', 'a', 't', 'a' };
      System.arraycopy(head, 0, w, 0, head.length);
      putInt(w, 4, 36 + n);
      putInt(w, 40, n);
      for (int i = 0; i < n; i++) {
        w[44 + i] = (byte)(128 + (int)(60 * Math.sin(2 * Math.PI * pitch[s] * i / 8000)));
      }
      save(names[s] + ".wav", w);
    }
    // music.mid: one track of eight plain notes
    ByteArrayOutputStream track = new ByteArrayOutputStream();
    int[] notes = { 60, 64, 67, 72, 67, 64, 60, 55 };
    for (int i = 0; i < notes.length; i++) {
      byte[] on = { 0, (byte)0x90, (byte)notes[i], 80, (byte)0x83, 0x60, (byte)0x80, (byte)notes[i], 0 };
      track.write(on);
    }
    byte[] end = { 0, (byte)0xFF, 0x2F, 0 };
    track.write(end);
    byte[] t = track.toByteArray();
    ByteArrayOutputStream mid = new ByteArrayOutputStream();
    byte[] head = { 'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 1, (byte)0xE0, 'M', 'T', 'r', 'k',
                    0, 0, (byte)(t.length >> 8), (byte)t.length };
    mid.write(head);
    mid.write(t);
    save("music.mid", mid.toByteArray());
  }
}

/** The level maps; tile tables copied from GameCanvas (tileTypesA to D). */
class Levels
{
  static byte[][] tables = {
    { 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 0, 0, 0, 0, 8, 8, 8, 8, 9,
      9, 9, 9, 0, 9, 9, 9, 9, 8, 8, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9,
      9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 1, 2, 10, 10, 4, 5, 3, 6, 0, 0, 0, 0, 0, 0, 3, 2,
      12, 12, 12, 13, 13, 14, 14, 0, 0, 10, 10, 4, 5, 3, 6, 0, 0, 0, 0 },
    { 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 0, 10, 10, 7, 7, 7, 0, 14, 0, 0, 0,
      0, 0, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9, 9,
      0, 0, 0, 0, 0, 7, 7, 7, 7, 7, 0 },
    { 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 8, 8, 0, 14, 0, 7, 7, 7, 4, 5, 6, 0, 10, 10, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 9, 9, 9, 9, 0, 0, 0, 0, 0, 0, 9, 9, 9, 9, 0, 0, 0, 0, 9, 9, 9, 9, 0, 0, 0, 0, 9, 9, 9, 9, 9, 9, 9, 8,
      8, 8, 8, 8, 0, 0, 0, 0, 0, 0, 12 },
    { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 14, 0, 0, 0, 0, 8, 8, 8, 8, 8, 8, 8, 8, 0, 8, 8, 8, 0, 0, 0, 0, 0, 0, 0, 0, 0, 8, 8, 7, 7, 7, 7, 10, 10,
      7, 7, 7, 7, 10, 10, 7, 7, 7, 7, 0, 0, 0, 0, 0, 0, 1, 2, 7, 7, 7, 7, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
      0, 7, 7, 7, 7, 12, 8, 0, 0, 8, 0, 0, 0 }
  };

  // one colour per tile type: empty, slopes, solid, platform, background, ladder, hazard, pit, hang
  static int[] tileColours = { 0x102030, 0x806040, 0x806040, 0x806040, 0x806040, 0x806040, 0x806040,
                               0x806040, 0xA08050, 0x182838, 0xC0A000, 0x102030, 0xE02020, 0x503010, 0x909090 };

  static int W, H;
  static byte[] map;
  static ByteArrayOutputStream file;

  static void map(int w, int h, int empty)
  {
    W = w;
    H = h;
    map = new byte[w * h];
    rect(0, 0, w, h, empty);
    file = new ByteArrayOutputStream();
  }

  static void rect(int x, int y, int w, int h, int raw)
  {
    for (int j = y; j < y + h; j++) {
      for (int i = x; i < x + w; i++) {
        map[j * W + i] = (byte)raw;
      }
    }
  }

  // a border of solid tiles: two rows on top, floorRows at the bottom, three columns each side
  static void border(int solid, int floorRows)
  {
    rect(0, 0, W, 2, solid);
    rect(0, H - floorRows, W, floorRows, solid);
    rect(0, 0, 3, H, solid);
    rect(W - 3, 0, 3, H, solid);
  }

  /**
   * An object record at the tile the game uses: a body's feet, a pickup's bottom centre. loadLevel
   * adds 1 to x and y (2 more to x for the emitters), so one less is stored.
   */
  static void obj(int x, int y, int type)
  {
    int sx = x - 1;
    if (type == 14 || type == 15 || type == 16 || type == 19 || type == 20) {
      sx -= 2;
    }
    if (sx < 0 || sx >= 255 || y - 1 < 0 || y - 1 >= 255) {
      throw new RuntimeException("record out of range: " + x + "," + y + " type " + type);
    }
    file.write(sx);
    file.write(y - 1);
    file.write(type);
    file.write(0);
  }

  static void end()
  {
    file.write(255);
  }

  // writes the map and the object blocks; the game reads at most limit bytes
  static void save(String name, int limit) throws Exception
  {
    byte[] objects = file.toByteArray();
    byte[] out = new byte[2 + map.length + objects.length];
    out[0] = (byte)W;
    out[1] = (byte)H;
    System.arraycopy(map, 0, out, 2, map.length);
    System.arraycopy(objects, 0, out, 2 + map.length, objects.length);
    if (out.length > limit) {
      throw new RuntimeException(name + " is " + out.length + " bytes, over " + limit);
    }
    GenData.save(name, out);
  }

  // raw bytes of table A
  static final int A_EMPTY = 21, A_SOLID = 0, A_LADDER = 87, A_HANG = 106, A_PIT = 104, A_BACK = 29, A_HAZARD = 101, A_HIDE = 54;

  static void write() throws Exception
  {
    levelOneAndThree();
    levelTwo();
    levelFourAndFive();
    levelSix();
    levelSeven();
    levelNineAndEleven();
    levelTen();
    levelTwelve();
  }

  // the floor at row 26 and a tier over it (rows 16-17, columns 44-74) with a ladder at 46-47
  static void corridor(int empty, int solid, int ladder)
  {
    map(100, 30, empty);
    border(solid, 4);
    rect(44, 16, 31, 2, solid);
    rect(46, 16, 2, 10, ladder);
    rect(77, 16, 5, 2, solid);
  }

  /**
   * l2_s1.bin, table B. Level 4 (levelIndex 3): two targets, then the potion near the start is
   * the exit. Level 5 (levelIndex 4): no targets, the door is open, and the timer runs.
   */
  static void levelFourAndFive() throws Exception
  {
    corridor(21, 0, 55);
    rect(84, 20, 6, 1, 61);
    obj(6, 26, 29);
    obj(20, 26, 21);
    obj(20, 21, 34);
    obj(30, 26, 6);
    obj(36, 26, 12);
    obj(40, 26, 8);
    obj(44, 26, 11);
    obj(50, 26, 6);
    obj(56, 16, 1);
    obj(60, 16, 22);
    obj(70, 16, 2);
    end();

    obj(6, 26, 29);
    obj(50, 26, 10);
    obj(60, 16, 1);
    obj(64, 16, 24);
    obj(77, 17, 30);
    obj(90, 26, 31);
    obj(90, 21, 32);
    end();
    save("l2_s1.bin", 5860);
  }

  /** l3_s1.bin, table C. Level 6 (levelIndex 5): one target and the door. */
  static void levelSix() throws Exception
  {
    corridor(21, 0, 43);
    rect(84, 20, 6, 1, 34);
    obj(6, 26, 29);
    obj(40, 26, 9);
    obj(60, 26, 6);
    obj(50, 16, 19);
    obj(56, 16, 23);
    obj(60, 16, 25);
    obj(62, 12, 4);
    obj(66, 16, 3);
    obj(72, 16, 2);
    obj(77, 17, 30);
    obj(92, 26, 31);
    obj(92, 21, 33);
    end();

    // level 8 (levelIndex 7)
    obj(6, 26, 29);
    obj(70, 26, 6);
    obj(56, 16, 23);
    obj(62, 12, 4);
    obj(72, 16, 2);
    obj(92, 26, 31);
    obj(92, 21, 32);
    end();
    save("l3_s1.bin", 8420);
  }

  /** l3_s2.bin, table C. Level 7 (levelIndex 6): one target and the door. */
  static void levelSeven() throws Exception
  {
    corridor(21, 0, 43);
    obj(6, 26, 29);
    obj(50, 26, 6);
    obj(56, 12, 4);
    obj(60, 16, 3);
    obj(66, 16, 23);
    obj(70, 16, 19);
    obj(92, 26, 31);
    obj(92, 21, 32);
    end();
    save("l3_s2.bin", 7523);
  }

  /**
   * l4_s1.bin, table D. Level 9 (levelIndex 8) and, in the second block, level 11 (levelIndex
   * 10): two targets each, then a cage struck by a dash is the exit. Level 9's second target
   * stands past its cage.
   */
  static void levelNineAndEleven() throws Exception
  {
    corridor(0, 58, 62);
    obj(6, 26, 29);
    obj(30, 26, 6);
    obj(40, 26, 9);
    obj(95, 26, 6);
    obj(52, 16, 22);
    obj(56, 16, 20);
    obj(60, 12, 4);
    obj(62, 16, 25);
    obj(66, 16, 3);
    obj(72, 16, 3);
    obj(77, 17, 30);
    obj(90, 24, 46);
    end();

    obj(6, 26, 29);
    obj(36, 26, 6);
    obj(70, 26, 6);
    obj(58, 12, 4);
    obj(66, 16, 3);
    obj(90, 23, 47);
    end();
    save("l4_s1.bin", 6900);
  }

  /** l4_s2.bin, table D. Level 10 (levelIndex 9): two targets, then a cage. */
  static void levelTen() throws Exception
  {
    corridor(0, 58, 62);
    obj(6, 26, 29);
    obj(40, 26, 6);
    obj(64, 26, 6);
    obj(52, 16, 20);
    obj(60, 16, 13);
    obj(70, 16, 3);
    obj(90, 23, 45);
    end();
    save("l4_s2.bin", 6715);
  }

  /**
   * l4_s4.bin, table A, with l1.png: level 12 (levelIndex 11), the boss's hall. The boss hovers
   * over the middle of the floor; a ladder leads to a platform above it; right of the middle is a
   * hiding place (raw 54); two mice at the sides.
   */
  static void levelTwelve() throws Exception
  {
    map(40, 30, A_EMPTY);
    border(A_SOLID, 4);
    rect(14, 12, 13, 2, A_SOLID);
    rect(12, 12, 2, 14, A_LADDER);
    rect(22, 25, 3, 1, A_HIDE);
    obj(20, 26, 29);
    obj(20, 16, 5);
    obj(5, 26, 12);
    obj(35, 26, 12);
    end();
    save("l4_s4.bin", 1386);
  }

  /** l1_s2.bin: four boxes to push right, each into the pit of two type-13 tiles ahead of it. */
  static void levelTwo() throws Exception
  {
    map(100, 30, A_EMPTY);
    rect(10, 2, 80, 12, A_BACK);
    border(A_SOLID, 4);
    obj(6, 26, 29);
    obj(10, 26, 42);
    for (int i = 0; i < 4; i++) {
      obj(14 + i * 16, 26, 7);
      rect(20 + i * 16, 26, 2, 1, A_PIT);
    }
    obj(40, 26, 44);
    obj(90, 26, 31);
    obj(90, 21, 33);
    end();
    save("l1_s2.bin", 8015);
  }

  /**
   * l1_s1.bin: a corridor 100 tiles long with its floor top at row 26. Left of the start: a strip
   * of bouncing hazard tiles, a worker, two breakable walls and a ledge block. Right: the targets,
   * pickups and hint signs along the floor, the door and the last target before the end wall, a
   * ladder up to a tier with more enemies, and a hang bar.
   */
  static void levelOneAndThree() throws Exception
  {
    map(100, 30, A_EMPTY);
    rect(10, 2, 80, 12, A_BACK);
    border(A_SOLID, 4);
    rect(3, 22, 6, 4, A_SOLID);
    rect(34, 26, 3, 1, A_HAZARD);
    rect(44, 16, 31, 2, A_SOLID);
    rect(46, 16, 2, 10, A_LADDER);
    rect(77, 16, 5, 2, A_SOLID);
    rect(80, 20, 9, 1, A_HANG);

    // level 1 (levelIndex 0)
    obj(40, 26, 29);
    obj(7, 22, 12);
    obj(4, 22, 13);
    obj(11, 26, 24);
    obj(14, 26, 25);
    obj(24, 26, 1);
    obj(44, 26, 41);
    obj(49, 26, 35);
    obj(52, 26, 6);
    obj(55, 26, 36);
    obj(57, 26, 8);
    obj(59, 26, 6);
    obj(61, 26, 9);
    obj(63, 26, 11);
    obj(65, 26, 37);
    obj(67, 26, 10);
    obj(69, 26, 6);
    obj(74, 26, 38);
    obj(81, 26, 39);
    obj(89, 26, 40);
    obj(93, 26, 31);
    obj(93, 21, 32);
    obj(96, 26, 6);
    obj(51, 16, 14);
    obj(57, 16, 22);
    obj(60, 16, 15);
    obj(62, 12, 4);
    obj(67, 16, 16);
    obj(66, 15, 26);
    obj(72, 16, 2);
    obj(77, 17, 30);
    end();

    // level 3 (levelIndex 2): four fuseboxes to strike with a dash, then the door
    obj(40, 26, 29);
    for (int i = 0; i < 4; i++) {
      obj(52 + i * 10, 26, 18);
    }
    obj(60, 16, 1);
    obj(93, 26, 31);
    obj(93, 21, 34);
    end();
    save("l1_s1.bin", 8316);
  }
}

/** menu.bin: strings, groups, screens and layouts (see the table ids in MenuScreen). */
class Menu
{
  static byte[] b = new byte[7256];
  static int n;

  static String[] strings = {
    "New game", "Continue", "Options", "Help", "About", "Exit", "Select", "Back", "Sound",
    "Continue saved game?", "Yes", "No", "No saved game", "OK", "", "", "", "", "", "", "",
    "Goal: take every target of a level, then reach its exit.\n"
      + "4/6 or left/right: walk. 2 or up: jump, climb, grab. 8 or down: crouch, drop. "
      + "5 or fire: dash strike, and next line of a talk. Left soft key: throw a furball. "
      + "* or right soft key: pause.",
    "A platform game for MIDP 2.0 phones."
  };

  // group 0 holds the sound option's values; group 1 + n the dialog texts of level n
  static String[][] groups = {
    { "Off", "On" },
    { "Ouch! That cost you a life. Up you get and try again.",
      "Four targets taken and out of the door. Well done!",
      "Psst, cat! The guards have put up four targets along this street.",
      "Then I shall take every one of them, and leave by the door at the end.",
      "Mind the guards. A dash knocks them over, a furball stuns them.",
      "Furballs I have three. A mouse will bring me more.",
      "Then go! Read the signs on the way.",
      "Walk with 4 and 6 or left and right. Press 2 or up to jump.",
      "Stand at the ladder and press up to climb. Down climbs back down.",
      "Press 5 or fire to dash. A dash knocks out a guard, two break a wall.",
      "The left soft key throws a furball. Mice bring new ones.",
      "The planks up on the tier crumble soon after you step on them.",
      "Jump up to the bar to hang. Left and right move along, down lets go.",
      "The door! Once all four targets are taken, walk into it." },
    { "Ouch! That cost you a life. Try this yard again.",
      "All four boxes are in their pits. Off through the door!",
      "Four boxes, four pits. Push each box into its pit, then out of the door.",
      "Walk into a box and keep going to push it along.",
      "A box that has dropped into its pit is in the way: jump over it." },
    { "Zapped! That cost you a life. Once more.",
      "Every fusebox is out.",
      "Then the guards are in the dark. To the door!",
      "Four fuseboxes light this street. Dash into each one to put it out.",
      "One down! A dash from close by does it." },
    { "Caught! That cost you a life. Try again.",
      "Both targets taken and the potion is yours!",
      "The witch keeps her potion right here, at the start of this lane.",
      "Two targets guard it. Take them first.",
      "And the potion will not come away before that?",
      "No. Until then it stays stuck to its shelf.",
      "Then the targets first, and the potion last." },
    { "Too slow! That cost you a life. From the start again.",
      "Through the door in time!",
      "On to the next one.",
      "The guards are coming. The door at the end is open.",
      "How long do I have?",
      "A hundred seconds, counting from now.",
      "Then run! The clock is at the bottom of the screen." },
    { "Burnt! That cost you a life. Try again.",
      "The target is taken and you are out!",
      "This quarter has fire, bats and guards in red.",
      "Only one target here, on the street.",
      "And the exit?",
      "The door at the far end.",
      "Keep off the tier unless you want a fight." },
    { "Ouch! That cost you a life. Again.",
      "Target taken, door reached. Onward!",
      "Another street, another target.",
      "Take it and head for the door at the end." },
    { "Ouch! That cost you a life. Again.",
      "Done here.",
      "Two more streets, then the castle.",
      "One target further along this street.",
      "Then out by the door, as before." },
    { "Ouch! That cost you a life. Again.",
      "The cage is open!",
      "Now on to the next.",
      "These are the castle's yards.",
      "The prisoner sits in a cage at the far end.",
      "Can I open it now?",
      "Take the two targets first, then dash into the cage.",
      "Then let us go.",
      "Hurry." },
    { "Ouch! That cost you a life. Again.",
      "Another cage open!",
      "Only one more yard.",
      "Two targets, then the cage at the end." },
    { "Ouch! That cost you a life. Again.",
      "The last cage is open!",
      "The castle gate is clear.",
      "Only the fairy is left.",
      "The last yard: two targets and a cage.",
      "Then the fairy herself." },
    { "",
      "The fairy is beaten!",
      "The kingdom is free.",
      "And so the cat in boots saved the kingdom.",
      "So, cat. You came all this way.",
      "To end your tricks, fairy.",
      "Hide from her in the dark nook, then dash at her when she swoops low.",
      "Ouch! That cost you a life. Face her again.",
      "Thanks for playing!" }, {}, {}, {}, {}, {}, {}
  };

  static void writeString(String s)
  {
    b[n] = (byte)s.length();
    b[n + 1] = (byte)(s.length() >> 8);
    n += 2;
    for (int i = 0; i < s.length(); i++) {
      b[n++] = (byte)s.charAt(i);
    }
  }

  // a table: count, then count child offsets filled in as the children are written
  static int table(int count)
  {
    int at = n;
    GenData.putInt(b, n, count);
    n += 4 + count * 4;
    return at;
  }

  static void child(int table, int index)
  {
    GenData.putInt(b, table + 4 + index * 4, n);
  }

  static void bytes(int[] v)
  {
    for (int i = 0; i < v.length; i++) {
      b[n++] = (byte)v[i];
    }
  }

  /**
   * A screen: layout, static items {string, type, image, extra} and list rows {string, type,
   * target or group, action}, left and right soft keys {label, type, target, action}.
   */
  static void screen(int layout, int[][] items, int[][] rows, int[] left, int[] right)
  {
    int[] head = { items.length, rows.length, layout, 0, 0, 0, items.length, 0, 0, 0 };
    bytes(head);
    bytes(left);
    bytes(right);
    for (int i = 0; i < items.length; i++) {
      bytes(items[i]);
    }
    for (int i = 0; i < rows.length; i++) {
      bytes(rows[i]);
    }
  }

  // a layout of one panel: flags, then background, text and selected colours, anchor, font, clip
  static void layout(int flags, int x, int y, int w, int h)
  {
    GenData.putInt(b, n, 1);
    b[n + 4] = (byte)flags;
    b[n + 5] = 1;
    n += 8;
    GenData.putInt(b, n, -1);
    GenData.putInt(b, n + 4, 0xFFFFFF);
    GenData.putInt(b, n + 8, 0xFFCC00);
    n += 12;
    int[] rest = { 20, 0, x, y, w, h };
    bytes(rest);
  }

  static void write() throws Exception
  {
    int[] ids = { 0, 1, 2, 4 };
    GenData.putInt(b, 0, ids.length);
    n = 4 + ids.length * 8;

    GenData.putInt(b, 4, 0);
    GenData.putInt(b, 8, n);
    int t = table(strings.length);
    for (int i = 0; i < strings.length; i++) {
      child(t, i);
      writeString(strings[i]);
    }

    GenData.putInt(b, 12, 1);
    GenData.putInt(b, 16, n);
    t = table(groups.length);
    for (int g = 0; g < groups.length; g++) {
      child(t, g);
      int list = table(groups[g].length);
      for (int i = 0; i < groups[g].length; i++) {
        child(list, i);
        writeString(groups[g][i]);
      }
    }

    int[] none = { -1, -1, 0, 0 };
    int[] select = { 6, 8, 0, 0 };
    int[] back = { 7, 3, 0, 0 };
    int[][] noItems = {};
    int[][] noRows = {};
    GenData.putInt(b, 20, 2);
    GenData.putInt(b, 24, n);
    t = table(7);
    // 0 main menu (also under the unused ids 2 and 5)
    child(t, 0);
    child(t, 2);
    child(t, 5);
    int[][] mainRows = { { 0, 0, 0, 6 }, { 1, 3, 1, 1 }, { 2, 3, 4, 0 }, { 3, 3, 3, 3 }, { 4, 3, 3, 4 }, { 5, 0, 0, 2 } };
    screen(0, noItems, mainRows, select, none);
    // 1 continue confirm
    child(t, 1);
    int[][] askItem = { { 9, 0, 0, 0 } };
    int[][] askRows = { { 10, 0, 0, 7 }, { 11, 3, 0, 0 } };
    screen(0, askItem, askRows, select, back);
    // 3 text page: Help or About
    child(t, 3);
    int[][] textItem = { { 21, 1, 0, 0 } };
    screen(1, textItem, noRows, none, back);
    // 4 options: row 0 is the sound, over group 0
    child(t, 4);
    int[][] soundRow = { { 8, 4, 0, 5 } };
    screen(0, noItems, soundRow, none, back);
    // 6 no saved game
    child(t, 6);
    int[][] noSave = { { 12, 0, 0, 0 } };
    int[] ok = { 13, 3, 0, 0 };
    screen(0, noSave, noRows, ok, back);

    GenData.putInt(b, 28, 4);
    GenData.putInt(b, 32, n);
    t = table(2);
    child(t, 0);
    layout(0, 4, 58, 120, 62);
    child(t, 1);
    layout(2, 4, 58, 120, 62);

    byte[] out = new byte[n];
    System.arraycopy(b, 0, out, 0, n);
    GenData.save("menu.bin", out);
  }
}
