// MakePaks: writes the game's resource packs in their plainest working form (blank placeholder
// art, a font drawn from a standard Java font, texts labelled by role or index, plain numbers for
// cars and tracks, the smallest valid sounds). One set of packs serves both builds.
// Run from the repository root with JDK 17:  java tools/MakePaks.java src/main/resources
// The output is the same on every run on the same JDK and fonts.

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;

public class MakePaks {

    static File dir;

    public static void main(String[] args) throws IOException {
        System.setProperty("java.awt.headless", "true");
        dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        byte[][] fontSheet = new byte[1][];
        write("FONT.pak", pak(fontPak(fontSheet)));
        write("ANIM.pak", pak(animPak()));
        write("SPRITE.pak", pak(spritePak(fontSheet[0])));
        write("CAR.pak", pak(carPak()));
        write("TRACK.pak", pak(trackPak()));
        write("ROAD.pak", pak(roadPak()));
        write("BGM.pak", pak(bgmPak()));
        write("TEXT.pak", pak(textPak208()));
        for (String lang : new String[] {"EN", "DE", "ES", "FR", "IT", "BR"}) {
            write("TEXT_" + lang + ".pak", pak(textPak320()));
        }
        writeBannerImages();
    }

    // ---- byte writing ----------------------------------------------------------------------

    static final class Out {
        final ByteArrayOutputStream b = new ByteArrayOutputStream();
        Out u8(int v) { b.write(v & 255); return this; }
        Out u16le(int v) { u8(v); u8(v >> 8); return this; }
        Out s16le(int v) { return u16le(v); }
        Out u32le(int v) { u16le(v); u16le(v >> 16); return this; }
        Out rgb(int c) { u8(c >> 16); u8(c >> 8); u8(c); return this; }
        Out bytes(byte[] d) { b.write(d, 0, d.length); return this; }
        byte[] get() { return b.toByteArray(); }
    }

    // Pak container: u16le count, count x u32le offsets counted from the end of the table, data.
    static byte[] pak(List<byte[]> entries) {
        Out o = new Out().u16le(entries.size());
        int off = 0;
        for (byte[] e : entries) {
            o.u32le(off);
            off += e.length;
        }
        for (byte[] e : entries) {
            o.bytes(e);
        }
        return o.get();
    }

    static void write(String name, byte[] data) throws IOException {
        try (FileOutputStream f = new FileOutputStream(new File(dir, name))) {
            f.write(data);
        }
    }

    static byte[] png(BufferedImage img) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(img, "png", b);
        return b.toByteArray();
    }

    // A palette image; index 0 is transparent when its alpha is 0.
    static BufferedImage paletteImage(int w, int h, int[] argb) {
        int n = argb.length;
        byte[] r = new byte[n], g = new byte[n], bl = new byte[n], a = new byte[n];
        for (int i = 0; i < n; i++) {
            a[i] = (byte) (argb[i] >>> 24);
            r[i] = (byte) (argb[i] >> 16);
            g[i] = (byte) (argb[i] >> 8);
            bl[i] = (byte) argb[i];
        }
        int bits = n <= 2 ? 1 : n <= 4 ? 2 : 4;
        IndexColorModel cm = new IndexColorModel(bits, n, r, g, bl, a);
        return new BufferedImage(w, h, BufferedImage.TYPE_BYTE_BINARY, cm);
    }

    // Blank placeholder art: an opaque flat rectangle.
    static byte[] flatPng(int w, int h, int rgb) throws IOException {
        return png(paletteImage(w, h, new int[] {0xFF000000 | rgb, 0xFF000000 | rgb}));
    }

    static Graphics2D plainGraphics(BufferedImage img) {
        Graphics2D g = img.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        return g;
    }

    // ---- FONT.pak and the glyph sheet (SPRITE entry 40) --------------------------------------

    // Fonts 0 (menus), 1 (small text, soft keys, credits), 2 (money).
    static final Font[] FONTS = {
        new Font(Font.SANS_SERIF, Font.BOLD, 11),
        new Font(Font.SANS_SERIF, Font.PLAIN, 10),
        new Font(Font.SANS_SERIF, Font.BOLD, 12),
    };
    static final int FIRST_CHAR = 33, LAST_CHAR = 126;   // printable ASCII; space is not a glyph
    static final int GLYPHS = LAST_CHAR - FIRST_CHAR + 1;
    static final int SHEET_W = 256;
    // glyph rectangles per font: x, y, w, h (parts of ANIM sets 0-2)
    static final int[][][] glyphRects = new int[3][GLYPHS][];

    static List<byte[]> fontPak(byte[][] sheetOut) throws IOException {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        Graphics2D pg = plainGraphics(probe);
        FontMetrics[] fm = new FontMetrics[3];
        int x = 0, y = 0, sheetH = 0;
        for (int f = 0; f < 3; f++) {
            fm[f] = pg.getFontMetrics(FONTS[f]);
            int h = fm[f].getAscent() + fm[f].getDescent();
            x = 0;
            y = sheetH;
            for (int i = 0; i < GLYPHS; i++) {
                int w = Math.max(1, fm[f].charWidth(FIRST_CHAR + i));
                if (x + w > SHEET_W - 1) {
                    x = 0;
                    y += h;
                }
                glyphRects[f][i] = new int[] {x, y, w, h};
                x += w;
            }
            sheetH = y + h;
        }
        if (sheetH > 255) {
            throw new IllegalStateException("glyph sheet too tall: " + sheetH);
        }
        BufferedImage sheet = paletteImage(SHEET_W, sheetH, new int[] {0x00000000, 0xFFFFFFFF});
        Graphics2D g = plainGraphics(sheet);
        g.setColor(Color.WHITE);
        for (int f = 0; f < 3; f++) {
            g.setFont(FONTS[f]);
            for (int i = 0; i < GLYPHS; i++) {
                int[] r = glyphRects[f][i];
                g.setClip(r[0], r[1], r[2], r[3]);
                g.drawString(String.valueOf((char) (FIRST_CHAR + i)), r[0], r[1] + fm[f].getAscent());
            }
        }
        sheetOut[0] = png(sheet);

        // 3 x [u16 glyph count, u16 highest char code, s16 spacing, s16 line height,
        //      s16 space width, glyph count x u16 char code]
        Out o = new Out();
        for (int f = 0; f < 3; f++) {
            o.u16le(GLYPHS).u16le(255);
            o.s16le(0).s16le(fm[f].getAscent() + fm[f].getDescent() + 1).s16le(fm[f].charWidth(' '));
            for (int i = 0; i < GLYPHS; i++) {
                o.u16le(FIRST_CHAR + i);
            }
        }
        List<byte[]> l = new ArrayList<>();
        l.add(o.get());
        return l;
    }

    // ---- ANIM.pak ------------------------------------------------------------------------------
    // Per set: u16 parts x 6 bytes; u16 points x 4 bytes; u16 frame groups x u8 point count;
    // u16 frames x 5 bytes; u16 sequences x u8 frame count. (The per-group and per-sequence
    // counts are read by readCount(), taken here as one unsigned byte.)

    static final int ANIM_SETS = 42, SEQUENCES = 64, SPARE_FRAMES = 64;

    static List<byte[]> animPak() {
        List<byte[]> l = new ArrayList<>();
        for (int set = 0; set < ANIM_SETS; set++) {
            int image = raceImage(set);
            l.add(set < 3 ? fontSet(set) : set == 29 ? hudSet() : image >= 0 ? imageSet(image - 40, image == 98 || image == 99 || image == 111 ? 32 : 64) : blankSet());
        }
        return l;
    }

    // The SPRITE entry the race draws a set from: cars (their own picture), traffic, the enemy
    // (25), the hazard (26) and the finish flag (38); -1 for the other sets. Set 27 stays blank:
    // the 208 build draws its bodies with it, the 320 build its chased car, from other pictures.
    static int raceImage(int set) {
        for (int c = 0; c < CARS; c++) {
            if (CAR_ANIM[c] == set) {
                return CAR_SPRITE[c];
            }
        }
        return set == TRAFFIC_ANIM ? TRAFFIC_SPRITE[0] : set == 25 ? 97 : set == 26 ? 98 : set == 38 ? 111 : -1;
    }

    static Out frame(Out o, int group) {
        // 13-bit group, no flip; duration 0 = hold the frame; no offset
        return o.u16le(group).u8(0).u8(0).u8(0);
    }

    // Sequence 0 holds one frame per glyph (glyph i = frame i = group i = part i, cut from the
    // sheet in SPRITE entry 40, image id 0). Sequences 1..63 have one spare frame each.
    static byte[] fontSet(int f) {
        Out o = new Out().u16le(GLYPHS);
        for (int[] r : glyphRects[f]) {
            o.u8(0x80).u8(r[0]).u8(r[1]).u8(r[2]).u8(r[3]).u8(0);
        }
        o.u16le(GLYPHS);
        for (int i = 0; i < GLYPHS; i++) {
            o.u16le(i).u8(0).u8(0);
        }
        o.u16le(GLYPHS);
        for (int i = 0; i < GLYPHS; i++) {
            o.u8(1);
        }
        int spare = (SEQUENCES - 1) + SPARE_FRAMES * 2;
        o.u16le(GLYPHS + spare);
        for (int i = 0; i < GLYPHS; i++) {
            frame(o, i);
        }
        for (int i = 0; i < spare; i++) {
            frame(o, 0);
        }
        o.u16le(SEQUENCES).u8(GLYPHS);
        for (int s = 1; s < SEQUENCES; s++) {
            o.u8(1);
        }
        return o.get();
    }

    // The 208 build's race HUD (set 29, drawn at 104, 101): sequence 29 + p shows the place p + 1,
    // 18 + n the n + 1 racers and 28 the slash between them, in glyphs of font 0 (image id 0, the
    // glyph sheet); every other sequence is blank.
    static byte[] hudSet() {
        String glyphs = "123456789/";
        int n = glyphs.length() + 1;
        Out o = new Out().u16le(n).u8(0).u8(0).u8(0).u8(32).u8(16).u8(0);
        for (char c : glyphs.toCharArray()) {
            int[] r = glyphRects[0][c - FIRST_CHAR];
            o.u8(0x80).u8(r[0]).u8(r[1]).u8(r[2]).u8(r[3]).u8(0);
        }
        o.u16le(n);
        for (int i = 0; i < n; i++) {
            o.u16le(i).u8(0).u8(0);
        }
        o.u16le(n);
        for (int i = 0; i < n; i++) {
            o.u8(1);
        }
        o.u16le(SEQUENCES + SPARE_FRAMES);
        for (int s = 0; s < SEQUENCES + SPARE_FRAMES; s++) {
            boolean place = s >= 29 && s < 36, count = s >= 18 && s < 27;
            int group = place ? s - 28 : count ? s - 17 : s == 28 ? n - 1 : 0;
            o.u16le(group).u8(0).u8(place ? -82 : count ? -44 : -56).u8(group == 0 ? 0 : -98);
        }
        o.u16le(SEQUENCES);
        for (int s = 0; s < SEQUENCES; s++) {
            o.u8(1);
        }
        return o.get();
    }

    // As blankSet, but its one part is the whole w x 32 picture of image id (SPRITE entry id + 40),
    // placed with its bottom middle on the point the set is drawn at.
    static byte[] imageSet(int id, int w) {
        Out o = new Out().u16le(1).u8(0x80 | id).u8(0).u8(0).u8(w).u8(32).u8(0);
        o.u16le(1).u16le(0).u8(-w / 2).u8(-32);
        o.u16le(1).u8(1);
        o.u16le(SEQUENCES + SPARE_FRAMES);
        for (int i = 0; i < SEQUENCES + SPARE_FRAMES; i++) {
            frame(o, 0);
        }
        o.u16le(SEQUENCES);
        for (int s = 0; s < SEQUENCES; s++) {
            o.u8(1);
        }
        return o.get();
    }

    // One 32x16 part without an image (it draws nothing but has a size), one group, 128 held
    // frames and 64 one-frame sequences: sequence s starts at frame s, so startSequence(s) and
    // setFrame(k) stay in range for s, k < 64.
    static byte[] blankSet() {
        Out o = new Out().u16le(1).u8(0).u8(0).u8(0).u8(32).u8(16).u8(0);
        o.u16le(1).u16le(0).u8(0).u8(0);
        o.u16le(1).u8(1);
        o.u16le(SEQUENCES + SPARE_FRAMES);
        for (int i = 0; i < SEQUENCES + SPARE_FRAMES; i++) {
            frame(o, 0);
        }
        o.u16le(SEQUENCES);
        for (int s = 0; s < SEQUENCES; s++) {
            o.u8(1);
        }
        return o.get();
    }

    // ---- SPRITE.pak ----------------------------------------------------------------------------
    // Entry: u16 head length, u16 tail length, u16 block length, u16 block count, head, tail,
    // blocks. Placeholder: the whole PNG is the head, no tail, block length 0, 4 blocks (the
    // palette variants asked for are 0..3, all the same image here).

    static final int SPRITES = 112;
    static final int[] CAR_SPRITE = {88, 89, 90, 91, 92, 93, 94, 95, 96, 103, 104};
    static final int[] CAR_ANIM = {18, 19, 20, 21, 22, 23, 24, 33, 34, 35, 36};
    static final int TRAFFIC_ANIM = 37;
    static final int[] TRAFFIC_SPRITE = {105, 106};
    static final int[] SKY_SPRITE = {107, 108, 109, 110};

    static byte[] spriteEntry(byte[] png) {
        return new Out().u16le(png.length).u16le(0).u16le(0).u16le(4).bytes(png).get();
    }

    static List<byte[]> spritePak(byte[] fontSheet) throws IOException {
        List<byte[]> l = new ArrayList<>();
        for (int e = 0; e < SPRITES; e++) {
            byte[] png;
            if (e == 40) {
                png = fontSheet;                                  // glyph sheet (fonts 0-2)
            } else if (e == 0) {
                png = flatPng(160, 96, 0x202020);                 // splash, drawn centred
            } else if (e == 1) {
                png = flatPng(320, 180, 0x102040);                // title, the menus' backdrop (208 build y 5-181, 320 build y 16-194); 320 build cuts (0,83,320,45)
            } else if (e == 2) {
                png = flatPng(320, 1, 0xA0A0A0);                  // separator line
            } else if (e == 3) {
                png = flatPng(320, 1, 0xF0A020);                  // selection bar edge
            } else if (e >= 4 && e <= 11) {
                png = flatPng(320, 64, 0x203050);                 // track banner, drawn raised by up to 33 px in a 31 px strip
            } else if (e >= 12 && e <= 39) {
                png = flatPng(64, 32, 0x804040);                  // car part overlays (12 + 4 * car + k)
            } else if (e >= 41 && e <= 43) {
                png = flatPng(32, 32, 0x606060);                  // menu sprite sheets
            } else if (e >= 44 && e <= 51) {
                png = flatPng(96, 64, 0x305030);                  // track previews
            } else if (e == 52 || e == 53) {
                png = flatPng(128, 96, 0x303050);                 // loading / result pictures
            } else if (e >= 54 && e <= 84) {
                png = flatPng(64, 32, 0x803030);                  // car previews in the garage
            } else if (contains(TRAFFIC_SPRITE, e)) {
                png = flatPng(64, 32, 0x3050C0);                  // traffic
            } else if (contains(CAR_SPRITE, e) || e == 97) {
                png = flatPng(64, 32, 0xC03030);                  // race cars, rival
            } else if (contains(SKY_SPRITE, e)) {
                png = flatPng(320, 48, 0x6080C0);                 // sky backdrop of a track, at least as wide as the screen it wraps across
            } else {
                png = flatPng(32, 32, 0x808080);                  // HUD, effects, finish flag
            }
            l.add(spriteEntry(png));
        }
        return l;
    }

    static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) return true;
        }
        return false;
    }

    // ---- CAR.pak -------------------------------------------------------------------------------
    // 11 cars (0..8 in both garages, 9 = tenth car of the 320 build and special car of the 208
    // build, 10 = special car of the 320 build). 223 + 3 * paints bytes each.

    static final int CARS = 11, PAINTS = 3;
    static final int PART_TEXT = 170;                     // text id of slot s, level l = 170 + 4s + l
    static final String[] SLOT_NAMES = {"PAINT", "BODY KIT", "SPOILER", "RIMS", "ENGINE", "TURBO", "WEIGHT", "TIRES"};
    static final int[] KIT_KIND = {0, 0, 0, 0, 1, 0, 3, 4};   // slots 4-7: speed, power, lighter, tyres
    static final int[] KIT_VALUE = {0, 5, 10, 20};            // percent per level

    static List<byte[]> carPak() {
        List<byte[]> l = new ArrayList<>();
        for (int c = 0; c < CARS; c++) {
            int top = 180 + 12 * c;                           // km/h
            Out o = new Out();
            o.u8(CAR_SPRITE[c]).u8(CAR_ANIM[c]);              // race sprite entry, ANIM set
            o.u8(10).u8(20 + c).u8(10).u8(5).u8(5);           // 5 signed offsets (<< 8)
            o.u8(10).u16le(top).u8(top * 60 / 200).u8(top * 80 / 200).u8(top * 95 / 200); // speeds in km/h (/2 for bytes)
            int[] stats = {30 + c, 30 + c, 10 + c, 10 + c, 50 + 5 * c, 20 + c, 20 + c, 5, 5, 5};
            for (int s : stats) {
                o.u8(s);
            }
            int cyl = c < 3 ? 4 : c < 6 ? 6 : c < 9 ? 8 : 12;
            o.u16le(top);                                     // top speed shown in the garage
            o.u16le(cyl << 12 | (cyl == 4 ? 1 : 0) << 10 | (150 + 50 * c)); // cylinders, V/I/L, HP
            o.u8(90 - 5 * c);                                 // 0-100 in tenths of a second
            o.u16le(1100 + 30 * c);                           // kg
            for (int slot = 0; slot < 8; slot++) {
                for (int level = 0; level < 4; level++) {
                    boolean present;
                    if (slot == 0) {
                        present = level < PAINTS;
                    } else if (slot <= 3) {
                        // overlays 12 + 4c + k must stay below 40 (the glyph sheet)
                        present = level == 0 || (level <= 2 && c <= 6);
                    } else {
                        present = true;
                    }
                    int price = level == 0 || slot == 0 ? 0 : slot <= 3 ? 5 + 10 * (level - 1) + 2 * c
                            : new int[] {0, 10, 30, 60}[level] + 5 * c;  // thousands
                    int kit = slot >= 4 && level > 0 ? KIT_KIND[slot] << 13 | KIT_VALUE[level] : 0;
                    o.u16le(present ? PART_TEXT + slot * 4 + level : 65535);
                    o.u16le(present ? price : 65535);
                    o.u16le(present ? kit : 0);
                }
            }
            o.u8(PAINTS);
            int[][] paints = {{0xC02020, 0x2040C0, 0xE0C020}, {0x20A040, 0xE0E0E0, 0x202020}};
            for (int p = 0; p < PAINTS; p++) {
                o.rgb(paints[c % 2][p]);
            }
            l.add(o.get());
        }
        return l;
    }

    // ---- TRACK.pak -----------------------------------------------------------------------------
    // 8 tracks (7 in the 208 build). Laps are wraps of the segment index to 0 (3 laps, mode 1: 2),
    // so a race is 3 x N segments.

    static final int TRACKS = 8;
    static final int ROAD_HALF_WIDTH = 1200, LANES = 3;

    static int trackSegments(int t) {
        return 120 + 12 * t;
    }

    static List<byte[]> trackPak() {
        List<byte[]> l = new ArrayList<>();
        int[] grass = {0x308030, 0x607030, 0x409050, 0x807050, 0x306830, 0x708840, 0x508060, 0x406040};
        for (int t = 0; t < TRACKS; t++) {
            int n = trackSegments(t);
            Out o = new Out();
            o.u8(SKY_SPRITE[t % SKY_SPRITE.length]);
            o.rgb(0x4070C0).rgb(grass[t]).rgb(0x90A0B0).rgb(0xB0C0D0);   // sky, ground, horizon band, fog
            o.u16le(5000);                                    // fog start depth (< 8000)
            o.u8(2 * t).u8(2 * t + 1);                        // ROAD.pak entries (even/odd segments)
            o.u16le(1000).u16le(0).u16le(1000);               // row scale; near/far tint widths out of range = no tint
            for (int i = 0; i < 9; i++) {
                o.u8(0);
            }
            o.u16le(ROAD_HALF_WIDTH).u16le(100).u16le(0);
            o.rgb(0xFFFFFF).rgb(0xC0C0C0);                    // speed-line colours
            o.u8(0x80 | LANES).u8(0x77);                      // looped, 3 lanes; lane masks
            o.rgb(0xF0F0F0);                                  // HUD colour
            o.u16le(n);
            for (int i = 0; i < n; i++) {
                int curve = 0, slope = 0;
                if (i >= 16 && i < n - 12) {
                    int[] bends = {0, 3, 0, -4, 2, 0, -3, 5};
                    curve = bends[((i - 16) / 12 + t) % bends.length];
                    int k = (i - 16) % 48;
                    if (k < 24) {
                        slope = (int) Math.round(3 * Math.sin(Math.PI * 2 * k / 24));
                    }
                }
                o.u8(curve).u8(slope).u8(0);
            }
            o.rgb(grass[t]).rgb(0x206020).rgb(0x808080).rgb(0x606060).rgb(0x303030);
            o.u16le(4).u16le(1).u16le(100).u16le(200).u16le(128).u16le(64).u16le(128);
            o.u16le(0);                                       // no boxes
            o.u16le(2);                                       // 2 objects: traffic kinds 1 and 3
            for (int i = 0; i < 2; i++) {
                o.u8(TRAFFIC_ANIM).u8(TRAFFIC_SPRITE[i]).u8(0);
                o.u8(0xFF).u8(0xFF).u8(i == 0 ? 1 : 3);
                o.u16le(0).u16le(100).u16le(0).u8(0).u8(0);
            }
            o.s16le(1);                                       // 1 shape list: one colour entry
            o.u8(1).u16le(0).u8(0).u8(0x40).u8(0x40).u8(0x40);
            int lane = (ROAD_HALF_WIDTH - ROAD_HALF_WIDTH * 16 / 100) * 2 / LANES;
            o.u16le(3);                                       // traffic markers: object, lane offset
            o.u8(0).u16le(0).u8(1).u16le(lane).u8(0).u16le(-lane);
            for (int i = 0; i < n; i++) {
                // traffic markers, and a speed camera (0x7000) halfway round
                o.u16le(i >= 30 && i < n - 20 && i % 20 == 10 ? 0x6000 | (i / 20) % 3 : i == n / 2 + 5 ? 0x7000 : 0);
            }
            int racers = 5;
            o.u8(racers);
            for (int r = 0; r < racers; r++) {
                o.u8(80 + 2 * r).u16le(0).u8(2 + 2 * r).u8(100).u16le(150);  // speed %, -, gap where the player meets it (/ 2000 segments), energy, -
            }
            l.add(o.get());
        }
        return l;
    }

    // ---- ROAD.pak ------------------------------------------------------------------------------
    // Uncompressed colour-mapped 8-bit TGA, top-down: the left half of a road row (grass, kerb,
    // tarmac, lane line), mirrored by the game. Two per track (even/odd segments).

    static List<byte[]> roadPak() {
        List<byte[]> l = new ArrayList<>();
        int w = 64, h = 4;
        for (int t = 0; t < TRACKS; t++) {
            for (int odd = 0; odd < 2; odd++) {
                int[] pal = odd == 0 ? new int[] {0x30A030, 0xD02020, 0x707070, 0xF0F0F0}
                                     : new int[] {0x208020, 0xF0F0F0, 0x606060, 0x606060};
                Out o = new Out();
                o.u8(0).u8(1).u8(1).u16le(0).u16le(pal.length).u8(24);
                o.u16le(0).u16le(0).u16le(w).u16le(h).u8(8).u8(0x20);
                for (int c : pal) {
                    o.u8(c).u8(c >> 8).u8(c >> 16);          // BGR
                }
                for (int y = 0; y < h; y++) {
                    for (int x = 0; x < w; x++) {
                        o.u8(x < 16 ? 0 : x < 20 ? 1 : (x == 48 || x == 49) ? 3 : 2);
                    }
                }
                l.add(o.get());
            }
        }
        return l;
    }

    // ---- BGM.pak -------------------------------------------------------------------------------
    // 20 sounds + an empty size sentinel. The 320 build plays 9-17 as audio/amr, the rest as MIDI;
    // the 208 build loads all 20 as MIDI (and plays only MIDI ones).

    static List<byte[]> bgmPak() {
        byte[] midi = new Out().bytes("MThd".getBytes()).u8(0).u8(0).u8(0).u8(6)
                .u8(0).u8(0).u8(0).u8(1).u8(0).u8(96)
                .bytes("MTrk".getBytes()).u8(0).u8(0).u8(0).u8(12)
                .u8(0).u8(0x90).u8(60).u8(64).u8(96).u8(0x80).u8(60).u8(64).u8(0).u8(0xFF).u8(0x2F).u8(0)
                .get();
        Out amr = new Out().bytes("#!AMR\n".getBytes()).u8(0x3C);   // one 12.2 kbit/s frame
        for (int i = 0; i < 31; i++) {
            amr.u8(0);
        }
        List<byte[]> l = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            l.add(i >= 9 && i <= 17 ? amr.get() : midi);
        }
        l.add(new byte[0]);
        return l;
    }

    // ---- TEXT packs ----------------------------------------------------------------------------
    // Block: u16 count, count x (u16 length, bytes). Plain 8-bit text, newline = 10. Entries are
    // labels of their role where the code shows it, otherwise their index ("T57").

    static byte[] block(int count, String... defs) {
        String[] t = new String[count];
        for (int i = 0; i < count; i++) {
            t[i] = "T" + i;
        }
        for (String d : defs) {
            int eq = d.indexOf('=');
            String[] range = d.substring(0, eq).split("-");
            int from = Integer.parseInt(range[0]);
            int to = Integer.parseInt(range[range.length - 1]);
            String v = d.substring(eq + 1);
            for (int i = from; i <= to; i++) {
                t[i] = from == to ? v : v.replace("#", String.valueOf(i - from + 1));
            }
        }
        Out o = new Out().u16le(count);
        for (String s : t) {
            byte[] b = s.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1);
            o.u16le(b.length).bytes(b);
        }
        return o.get();
    }

    // Part names at 170..201 (text ids in CAR.pak) and the lengths of the tracks (7 in the 208 build), shared by both builds.
    static List<String> partAndTrackTexts(int lengthKm, int lengthMi, int tracks) {
        List<String> d = new ArrayList<>();
        for (int s = 0; s < 8; s++) {
            for (int lv = 0; lv < 4; lv++) {
                d.add((PART_TEXT + s * 4 + lv) + "=" + (s == 0 ? "PAINT " + (lv + 1) : lv == 0 ? "STOCK" : SLOT_NAMES[s] + " " + lv));
            }
        }
        for (int t = 0; t < tracks; t++) {
            int m = trackSegments(t) * 10;                    // 10 m a segment, for the label only
            d.add((lengthKm + t) + "=" + m / 1000 + "." + m % 1000 / 100 + " KM");
            int mi = m * 621 / 1000;
            d.add((lengthMi + t) + "=" + mi / 1000 + "." + mi % 1000 / 100 + " MI");
        }
        return d;
    }

    static String[] concat(String[] a, List<String> b) {
        List<String> l = new ArrayList<>(List.of(a));
        l.addAll(b);
        return l.toArray(new String[0]);
    }

    static String[] credits(int lines) {
        List<String> d = new ArrayList<>(List.of("0=CREDITS", "1=VERSION", "2=\n"));
        for (int i = 5; i < lines; i += 5) {
            d.add(i + "=\n");
        }
        return d.toArray(new String[0]);
    }

    static final String[] RACE_COMMON = {
        "0=LOADING...", "2=RESUME", "3=SOUND", "5=QUIT RACE", "6=EXIT GAME",
        "7=OFF", "8=LOW", "9=MEDIUM", "10=HIGH", "13=ARE YOU SURE?", "14=NO", "15=YES",
        "18=PAUSED", "19-44=EVENT #", "45=CRASH!", "46=LOST", "47=$", "48=YOU WIN!", "49=YOU LOSE",
        "51=RIVAL WINS", "52=RIVAL:", "53=POINTS", "54=TARGET DOWN", "55=TARGET ESCAPED",
        "56=PLACE RACE", "57=BET RACE", "58=POINTS RACE", "59=PURSUIT", "60=QUICK RACE",
    };

    // 208 build: TEXT.pak, blocks 0 menus, 1 credits, 2 race.
    static List<byte[]> textPak208() {
        String[] menus = {
            "0=LOADING...", "1=>", "2=QUICK RACE", "3=RACE", "4=GARAGE", "5=OPTIONS", "6=HELP",
            "7=CREDITS", "8=EXIT", "9=SELECT MODE", "10=PLACE RACE", "11=BET RACE", "12=POINTS RACE",
            "13=PURSUIT", "14=UNITS", "15=SOUND", "19=OFF", "20=LOW", "21=MEDIUM", "22=HIGH",
            "23=METRIC", "24=IMPERIAL", "25-33=HELP PAGE #", "34=CHOOSE BET", "35-37=TIP #",
            "38=ABOUT PLACE RACE", "39=ABOUT BET RACE", "40=ABOUT POINTS RACE", "41=ABOUT PURSUIT",
            "43-44=LOADING PICTURE #", "45=RESULTS", "46=PLACE", "47=MONEY", "48=WINNINGS", "49=PRIZE",
            "51=CHASE RESULT", "52-59=EARNING #", "60-64=BONUS #", "65=CRASH LOSS", "66-67=CHASE #",
            "68=CHASE BONUS", "69=1ST", "70=2ND", "71=3RD", "72=NEW MODE", "73=NEW TRACK",
            "74=NEW CAR", "75=NEW PART", "76=NEW MODES", "77=NEW TRACKS", "78=NEW CARS",
            "79=NEW PARTS", "80=EASY", "81=MEDIUM", "82=HARD", "83=BACK", "84=CONTINUE", "85=NO",
            "86=YES", "87=SELECT", "89=START", "90=ENABLE SOUND?", "91=PRESS ANY KEY",
            "92=EXIT GAME?", "93=PRICE", "94-102=CAR #", "103=TOP SPEED", "104=ENGINE",
            "105=WEIGHT", "106=0-100 KM/H", "107=0-60 MPH", "108=PARTS", "109=START RACE",
            "110=PAINT", "111=BODY KIT", "112=SPOILER", "113=RIMS", "114=ENGINE", "115=TURBO",
            "116=WEIGHT", "117=TIRES", "118-124=TRACK #", "125-131=TRACK # AREA",
            "146=DIFFICULTY", "147=LENGTH",
        };
        String[] race = {
            "61-69=RIVAL CAR #", "71=PRESS A KEY", "72-76=POINTS HINT #", "77-79=PURSUIT HINT #",
            "80-82=BET HINT #", "83-85=PLACE HINT #",
        };
        List<byte[]> l = new ArrayList<>();
        l.add(block(202, concat(menus, partAndTrackTexts(132, 139, 7))));
        l.add(block(113, concat(credits(111), List.of("112=BACK"))));
        l.add(block(100, concat(RACE_COMMON, List.of(race))));
        return l;
    }

    // 320 build: TEXT_xx.pak (same texts in every language), blocks 0 menus, 1 credits, 2 race,
    // 3 "more games" labels.
    static List<byte[]> textPak320() {
        String[] menus = {
            "0=LOADING...", "1=>", "2=QUICK RACE", "3=RACE", "4=GARAGE", "5=OPTIONS", "6=HELP",
            "7=CREDITS", "8=EXIT", "9=SELECT MODE", "10=PLACE RACE", "11=BET RACE", "12=POINTS RACE",
            "13=PURSUIT", "14=UNITS", "15=SOUND", "16=VIBRATION", "17=LANGUAGE", "18=OFF", "19=ON",
            "20=OFF", "21=LOW", "22=MEDIUM", "23=HIGH", "24=METRIC", "25=IMPERIAL",
            "26=SELECT LANGUAGE", "27=ENGLISH", "28=DEUTSCH", "29=ESPANOL", "30=FRANCAIS",
            "31=ITALIANO", "32=PORTUGUES", "34-42=HELP PAGE #", "43=CHOOSE BET", "44-46=TIP #",
            "47=ABOUT PLACE RACE", "48=ABOUT BET RACE", "49=ABOUT POINTS RACE", "50=ABOUT PURSUIT",
            "51-52=LOADING PICTURE #", "53=RESULTS", "54=PLACE", "55=MONEY", "56=WINNINGS",
            "57=PRIZE", "58=BET RESULT", "59=CHASE RESULT", "60-67=EARNING #", "68-72=BONUS #",
            "73=CRASH LOSS", "74-75=CHASE #", "76=CHASE BONUS", "77=1ST", "78=2ND", "79=3RD",
            "80=NEW MODE", "81=NEW TRACK", "82=NEW CAR", "83=NEW UPGRADE", "84=NEW MODES",
            "85=NEW TRACKS", "86=NEW CARS", "87=NEW UPGRADES", "88=EASY", "89=MEDIUM", "90=HARD",
            "91=BACK", "92=CONTINUE", "93=NO", "94=YES", "95=SELECT", "97=START", "98=ENABLE SOUND?",
            "99=PRESS ANY KEY", "100=EXIT GAME?", "101=PRICE", "102-111=CAR #", "112=TOP SPEED",
            "113=ENGINE", "114=WEIGHT", "115=0-100 KM/H", "116=0-60 MPH", "117=PARTS",
            "118=START RACE", "119=PAINT", "120=BODY KIT", "121=SPOILER", "122=RIMS", "123=ENGINE",
            "124=TURBO", "125=WEIGHT", "126=TIRES", "127-134=TRACK #", "135-142=TRACK # AREA",
            "159=DIFFICULTY", "160=LENGTH",
        };
        String[] race = {
            "4=VIBRATION", "11=OFF", "12=ON", "61-70=RIVAL CAR #", "72=PRESS A KEY",
            "73-77=POINTS HINT #", "78-80=PURSUIT HINT #", "81-83=BET HINT #", "84-86=PLACE HINT #",
        };
        String[] banner = {
            "0=MORE GAMES", "1=GET IT", "2=VISIT", "3=YES", "4=NO", "5=OPERATOR", "6=SPORTS",
            "7=BACK", "8=PPTT", "9=MDPL", "10=RF06", "35=GAME ONE", "36=GAME TWO", "37=GAME THREE",
        };
        List<byte[]> l = new ArrayList<>();
        l.add(block(202, concat(menus, partAndTrackTexts(143, 151, TRACKS))));
        l.add(block(91, concat(credits(89), List.of("90=BACK"))));
        l.add(block(100, concat(RACE_COMMON, List.of(race))));
        l.add(block(61, banner));
        return l;
    }

    // ---- AdBanner images (/ig_*) -----------------------------------------------------------------

    static void writeBannerImages() throws IOException {
        // /ig_spr: glyphs in 16x16 cells, 16 a row (index = char - 32 for chars below 91), a second
        // font page 140 px lower, and the arrow / ok / select / music / bell rectangles.
        BufferedImage spr = paletteImage(256, 240, new int[] {0x00000000, 0xFFFFFFFF, 0xFFE04040, 0xFFF0C020});
        Graphics2D g = plainGraphics(spr);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 11));
        g.setColor(Color.WHITE);
        for (int page = 0; page < 2; page++) {
            for (int i = 1; i < 59; i++) {
                int x = (i % 16) * 16, y = (i / 16) * 16 + 140 * page;
                g.setClip(x, y, 7, 12);
                g.drawString(String.valueOf((char) (i + 32)), x, y + 10);
            }
        }
        g.setClip(null);
        g.setColor(new Color(0xE04040));
        g.fillRect(131, 97, 16, 27);       // left arrow
        g.fillRect(148, 97, 16, 27);       // right arrow
        g.setColor(new Color(0xF0C020));
        g.fillRect(188, 97, 16, 27);       // ok
        g.fillRect(205, 97, 16, 27);       // select
        g.fillRect(176, 97, 10, 10);       // music icon
        g.fillRect(165, 108, 12, 10);      // bell icon
        write("ig_spr", png(spr));
        write("ig_spr1", flatPng(200, 60, 0x203060));
        for (String lang : new String[] {"EN", "DE", "ES", "FR", "IT", "BR"}) {
            write("ig_s2" + lang, flatPng(200, 60, 0x306020));
        }
        int[] adColours = {0x404080, 0x408040, 0x804040};   // one shade a page, so that pages can be told apart
        for (int i = 1; i <= 3; i++) {
            write("ig_" + i, flatPng(120, 80, adColours[i - 1]));
        }
        write("ig_new", flatPng(24, 12, 0xE02020));
    }
}
