/*
 * The engine base of GameRenderer: a full-screen MIDP Canvas that runs the game loop on its own
 * thread. Each frame the loop measures frameDelta, latches the keys pressed since the previous
 * frame, calls updateFrame and shows the 240x320 off-screen buffer that every piece draws on
 * through the static graphics. Around it sit the engine services the pieces share: key state,
 * resource packs (one open at a time, entries by index, sequential reads from a current entry),
 * text tables, the record store, 12-bit fixed point with a 4096-unit circle, random numbers and
 * the per-frame timers.
 *
 * Pack layout (big-endian): u16 entryCount, then per entry u8 type, u32 length and the data.
 * Types: 0 raw, 1 text table (lines split on '\n'), 2 short array, 3 PNG, 4 WAV, 5 MIDI.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    // Milliseconds one frame takes at most before the loop sleeps for the rest of it.
    private static final int FRAME_PERIOD = 50;
    private static final int BUFFER_WIDTH = 240;
    private static final int BUFFER_HEIGHT = 320;
    private static final int KEY_COUNT = 20;

    static final int fixedOne = 4096;
    // Angle units in a full circle; quarterTurn is a quarter turn and threeQuarterTurn three quarters.
    static final int fullAngle = 4096;
    static final int quarterTurn = 1024;
    static final int threeQuarterTurn = 3072;
    // Unit lengths the Config tables are built from; both count as one in fixed point.
    static final int worldUnit = 4096;
    static final int viewUnit = 4096;
    static final int speedBase = 100;
    static final int speedDivisor = 1;
    // Easing factors (t of clampBetween, out of 4096) for the camera distance and the steering
    // lateral position, and the far-end intensity of the depth shading.
    static final int cameraEaseRate = 306;
    static final int steerEaseRate = 612;
    static final int farShadeLevel = 1024;

    static GameCanvas instance;
    static Graphics graphics;
    static boolean suspended;
    // One-frame flag raised by onResume: the frame after an interruption is not a normal one.
    static boolean justResumed;

    // Frames each key has been held, indexed by key number; 0 when up.
    static int[] keyCounts;

    static int frameDelta;
    static long lastFrameTime;
    // Running game clock in ms and the frame counter; GameRenderer advances both each frame.
    static int elapsedTime;
    static int frameCount;

    // Type of the entry last fetched by readPackEntry or readResource.
    static int lastEntryType;

    private static MIDlet midlet;
    private static Display display;
    private static Image buffer;
    private static volatile boolean running;
    private static boolean quitRequested;
    private static boolean destroyed;

    private static boolean[] keyHeld;
    private static boolean[] keyLatched;
    private static boolean[] keyEdges;

    private static final Random rng = new Random();
    private static final int[] sinLut = new int[fullAngle];

    private static String packPath;
    private static byte[][] packEntries;
    private static byte[] packTypes;
    private static byte[] readBuffer;
    private static int readPos;

    private static String encoding = "UTF-8";
    private static String[] texts;

    static {
        for (int i = 0; i < fullAngle; i++) {
            sinLut[i] = (int) Math.floor(Math.sin(i * Math.PI / 2048) * fixedOne + 0.5);
        }
    }

    GameCanvas(Object midlet, Object display) {
        GameCanvas.midlet = (MIDlet) midlet;
        GameCanvas.display = (Display) display;
        instance = this;
        setFullScreenMode(true);
        keyCounts = new int[KEY_COUNT];
        keyHeld = new boolean[KEY_COUNT];
        keyLatched = new boolean[KEY_COUNT];
        keyEdges = new boolean[KEY_COUNT];
        buffer = Image.createImage(BUFFER_WIDTH, BUFFER_HEIGHT);
        graphics = buffer.getGraphics();
    }

    // ------------------------------------------------------------------ lifecycle

    void start() {
        display.setCurrent(this);
        running = true;
        lastFrameTime = System.currentTimeMillis();
        new Thread(this).start();
    }

    public void run() {
        while (running) {
            long frameStart = System.currentTimeMillis();
            if (!suspended) {
                frameDelta = (int) (frameStart - lastFrameTime);
                if (frameDelta < 0) {
                    frameDelta = 0;
                }
                lastFrameTime = frameStart;
                latchKeys();
                try {
                    updateFrame();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                justResumed = false;
                repaint();
                serviceRepaints();
            }
            long rest = FRAME_PERIOD - (System.currentTimeMillis() - frameStart);
            try {
                Thread.sleep(rest > 0 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
        if (quitRequested) {
            destroyOnce();
            midlet.notifyDestroyed();
        }
    }

    // GameRenderer's per-frame work; the loop calls it once a frame.
    void updateFrame() throws Exception {
    }

    protected void paint(Graphics g) {
        g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    // Called by the MIDlet's destroyApp: stops the loop and tears the game down once.
    static void shutdown() {
        running = false;
        destroyOnce();
    }

    private static void destroyOnce() {
        if (destroyed || instance == null) {
            return;
        }
        destroyed = true;
        instance.onDestroy();
    }

    protected void onDestroy() {
        running = false;
        closePack();
        releaseTexts();
    }

    protected void onHide() {
        suspended = true;
        clearKeys();
    }

    protected void onResume() {
        suspended = false;
        justResumed = true;
        lastFrameTime = System.currentTimeMillis();
        clearKeys();
        repaint();
    }

    protected void hideNotify() {
        onHide();
    }

    protected void showNotify() {
        if (suspended) {
            onResume();
        }
    }

    // The game's quit path (terminal state -1): the loop ends after this frame and the MIDlet
    // is destroyed.
    static void requestQuit() {
        clearKeys();
        quitRequested = true;
        running = false;
    }

    // A state change drops this frame's key presses, so the key that changed the state does not
    // act again in the new one.
    // The key that changed the state does not act on the new one: it counts again once pressed again.
    static void onStateChange() {
        for (int k = 0; k < KEY_COUNT; k++) {
            consumeKey(k);
        }
    }

    // Loading runs on the game thread; this gives other threads a turn between queued loads.
    // The background loader's state: serviceLoader runs while loading is set and a queue is given.
    static boolean loading;
    static Object queue;

    static void serviceLoader() {
        Thread.yield();
    }

    // ------------------------------------------------------------------ input

    protected void keyPressed(int keyCode) {
        if (suspended) {
            return;
        }
        int k = keyIndex(keyCode);
        if (k > 0) {
            synchronized (keyLatched) {
                keyHeld[k] = true;
                keyLatched[k] = true;
            }
        }
    }

    protected void keyReleased(int keyCode) {
        int k = keyIndex(keyCode);
        if (k > 0) {
            keyHeld[k] = false;
        }
    }

    // Maps a phone key code to the key number the game uses (0 when it has none).
    private int keyIndex(int keyCode) {
        switch (keyCode) {
            case -1:
                return 1;
            case -2:
                return 2;
            case -3:
                return 3;
            case -4:
                return 4;
            case -5:
                return 5;
            case -6:
                return 18;
            case -7:
                return 19;
            case KEY_STAR:
                return 16;
            case KEY_POUND:
                return 17;
        }
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            return keyCode - KEY_NUM0 + 6;
        }
        int action;
        try {
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return 1;
            case DOWN:
                return 2;
            case LEFT:
                return 3;
            case RIGHT:
                return 4;
            case FIRE:
                return 5;
        }
        return 0;
    }

    // Moves the presses latched since the last frame into this frame's edges and counts held
    // frames.
    private static void latchKeys() {
        synchronized (keyLatched) {
            for (int k = 0; k < KEY_COUNT; k++) {
                keyEdges[k] = keyLatched[k];
                keyLatched[k] = false;
                keyCounts[k] = keyHeld[k] ? keyCounts[k] + 1 : 0;
            }
        }
    }

    static boolean isKeyDown(int k) {
        return keyHeld[k];
    }

    // True on the frame after key k was pressed.
    static boolean isKeyPressed(int k) {
        return keyEdges[k];
    }

    static void consumeKey(int k) {
        keyHeld[k] = false;
        keyEdges[k] = false;
        keyCounts[k] = 0;
    }

    // Bit k is set for every key pressed this frame.
    static int pressedKeys() {
        int mask = 0;
        for (int k = 1; k < KEY_COUNT; k++) {
            if (keyEdges[k]) {
                mask |= 1 << k;
            }
        }
        return mask;
    }

    // The lowest key number pressed this frame, or -1 when none was.
    static int pollKey() {
        for (int k = 1; k < KEY_COUNT; k++) {
            if (keyEdges[k]) {
                return k;
            }
        }
        return -1;
    }

    static void clearKeys() {
        synchronized (keyLatched) {
            for (int k = 0; k < KEY_COUNT; k++) {
                keyHeld[k] = false;
                keyLatched[k] = false;
                keyEdges[k] = false;
                keyCounts[k] = 0;
            }
        }
    }

    // The handset's language as a language code: 11 Polish, 12 Turkish, 10 (English) otherwise.
    static int handsetLanguage() {
        String locale = System.getProperty("microedition.locale");
        if (locale != null) {
            locale = locale.toLowerCase();
            if (locale.startsWith("pl")) {
                return 11;
            }
            if (locale.startsWith("tr")) {
                return 12;
            }
        }
        return 10;
    }

    // ------------------------------------------------------------------ graphics

    static void setColorRgb(int r, int g, int b) {
        graphics.setColor(clampIndex(r, 255), clampIndex(g, 255), clampIndex(b, 255));
    }

    static void translate(int dx, int dy) {
        graphics.translate(dx, dy);
    }

    // Fills the already clipped rectangle in the current colour.
    static void fillArea(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    static void setLineColor(int argb) {
        graphics.setColor(argb & 0xFFFFFF);
    }

    static void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    static void drawImageRegion(Image img, int sx, int sy, int w, int h, int transform, int x, int y, int anchor) {
        graphics.drawRegion(img, sx, sy, w, h, transform, x, y, anchor);
    }

    // The caller drops its reference; the memory comes back with the next collection.
    static void releaseImage(Image img) {
        System.gc();
    }

    static void vibrate(int ms) {
        if (display != null) {
            display.vibrate(ms);
        }
    }

    static int getRowHeight() {
        return 17;
    }

    // Layout values are laid out for the 240x320 screen and stay as they are.
    static int scaleSize(int v) {
        return v;
    }

    // ------------------------------------------------------------------ text

    static void setEncoding(String enc) {
        encoding = enc;
    }

    // Opens pack and makes its text entry the current text table.
    static void loadTextPack(String pack, int entry) {
        openPack(pack);
        byte[] data = readPackEntry(entry);
        if (data == null) {
            texts = null;
            return;
        }
        String all;
        try {
            all = new String(data, encoding);
        } catch (Exception e) {
            all = new String(data);
        }
        int count = 1;
        for (int i = all.indexOf('\n'); i >= 0; i = all.indexOf('\n', i + 1)) {
            count++;
        }
        String[] table = new String[count];
        int start = 0;
        for (int i = 0; i < count; i++) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            table[i] = all.substring(start, end);
            start = end + 1;
        }
        texts = table;
    }

    static String getString(int id) {
        if (texts == null || id < 0 || id >= texts.length || texts[id] == null) {
            return "";
        }
        return texts[id];
    }

    static void releaseTexts() {
        texts = null;
    }

    // Two-letter name of a language pack: 10 "EN", 11 "PL", 12 "TR".
    static String languageCode(int code) {
        switch (code) {
            case 11:
                return "PL";
            case 12:
                return "TR";
        }
        return "EN";
    }

    // ------------------------------------------------------------------ resource packs

    // Makes the pack at path (a classpath resource such as "/5") the current one; opening the
    // pack that is already open keeps it.
    static void openPack(String path) {
        if (path.equals(packPath) && packEntries != null) {
            return;
        }
        closePack();
        packPath = path;
        packEntries = new byte[0][];
        packTypes = new byte[0];
        InputStream in = GameCanvas.class.getResourceAsStream(path);
        if (in == null) {
            return;
        }
        try {
            DataInputStream data = new DataInputStream(in);
            int count = data.readUnsignedShort();
            byte[][] entries = new byte[count][];
            byte[] types = new byte[count];
            for (int i = 0; i < count; i++) {
                types[i] = data.readByte();
                entries[i] = new byte[data.readInt()];
                data.readFully(entries[i]);
            }
            packEntries = entries;
            packTypes = types;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                in.close();
            } catch (Exception e) {
            }
        }
    }

    static void closePack() {
        packPath = null;
        packEntries = null;
        packTypes = null;
        readBuffer = null;
        readPos = 0;
    }

    // Data of entry i of the current pack (null when there is none); sets lastEntryType.
    static byte[] readPackEntry(int i) {
        if (packEntries == null || i < 0 || i >= packEntries.length) {
            lastEntryType = -1;
            return null;
        }
        lastEntryType = packTypes[i];
        return packEntries[i];
    }

    // Entry i decoded as big-endian signed shorts (type 2 entries).
    static Object readResource(int i) {
        byte[] data = readPackEntry(i);
        if (data == null) {
            return null;
        }
        short[] values = new short[data.length >> 1];
        for (int j = 0; j < values.length; j++) {
            values[j] = (short) ((data[j << 1] << 8) | (data[(j << 1) + 1] & 0xFF));
        }
        return values;
    }

    static String contentType(int type) {
        return type == 4 ? "audio/x-wav" : "audio/midi";
    }

    // Starts sequential reads at the beginning of entry i.
    static void seekTo(int i) {
        readBuffer = readPackEntry(i);
        readPos = 0;
    }

    static int readByte() {
        return readBuffer[readPos++];
    }

    static int readShort() {
        int value = ((readBuffer[readPos] & 0xFF) << 8) | (readBuffer[readPos + 1] & 0xFF);
        readPos += 2;
        return value;
    }

    static int readInt() {
        return (readShort() << 16) | readShort();
    }

    static void readInto(byte[] dst, int off, int len) {
        System.arraycopy(readBuffer, readPos, dst, off, len);
        readPos += len;
    }

    static void skipBytes(int n) {
        readPos += n;
    }

    static void collectGarbage() {
        System.gc();
    }

    // ------------------------------------------------------------------ record store

    // The record of store name, or null when the store or its record is missing.
    static byte[] readRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() == 0) {
                return null;
            }
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    static void writeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (store != null) {
                try {
                    store.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
    }

    static void copyBytes(byte[] src, int srcOff, byte[] dst, int dstOff, int len) {
        System.arraycopy(src, srcOff, dst, dstOff, len);
    }

    // ------------------------------------------------------------------ maths

    static int toFixed(int x) {
        return x << 12;
    }

    static int fromFixed(int x) {
        return x >> 12;
    }

    static int mulFixed(int a, int b) {
        return (int) (((long) a * b) >> 12);
    }

    static int divFixed(int a, int b) {
        return (int) (((long) a << 12) / b);
    }

    static int addFixed(int a, int b) {
        return a + b;
    }

    static int subFixed(int a, int b) {
        return a - b;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    static int abs(int a) {
        return a < 0 ? -a : a;
    }

    // v clamped to 0..max.
    static int clampIndex(int v, int max) {
        return v < 0 ? 0 : (v > max ? max : v);
    }

    // Sine of angle a (4096 units a circle), 4096 = 1.0; any int is taken modulo the circle.
    static int sinFixed(int a) {
        return sinLut[a & 4095];
    }

    static int cosFixed(int a) {
        return sinLut[(a + 1024) & 4095];
    }

    // Tangent of angle a in fixed point.
    static int slopeFactor(int a) {
        int c = cosFixed(a);
        if (c == 0) {
            c = 1;
        }
        return (int) (((long) sinFixed(a) << 12) / c);
    }

    // Grade of slope angle a in percent.
    static int slopeValue(int a) {
        return fromFixed(slopeFactor(a) * 100);
    }

    // d degrees in angle units.
    static int degrees(int d) {
        return d * fullAngle / 360;
    }

    // Angle a in whole degrees, 0..359.
    static int angleToDegrees(int a) {
        return ((a & 4095) * 360) >> 12;
    }

    // Track curve and hill values are stored in angle units already.
    static int toTrackUnits(int v) {
        return v;
    }

    // Per-second value x as fixed point per millisecond.
    static int toFixedRate(int x) {
        return toFixed(x) / 1000;
    }

    // Distance in 1/1024 units as fixed point.
    static int toFixedDistance(int x) {
        return x << 2;
    }

    // Random number from min up to, but not including, max.
    static int randomRange(int min, int max) {
        if (max <= min) {
            return min;
        }
        return min + rng.nextInt(max - min);
    }

    static int nextRandom() {
        return rng.nextInt();
    }

    // Indices of v ordered by ascending value; equal values keep the higher index first.
    static int[] sortedIndices(int[] v) {
        int[] order = new int[v.length];
        for (int i = 0; i < order.length; i++) {
            order[i] = order.length - 1 - i;
        }
        for (int i = 1; i < order.length; i++) {
            int idx = order[i];
            int j = i - 1;
            while (j >= 0 && v[order[j]] > v[idx]) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = idx;
        }
        return order;
    }
}
