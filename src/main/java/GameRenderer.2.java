/*
 * Holds saved progress and settings in static fields, restores them from the "F1" record and loads
 * car, level, font, sprite and frame data from resource streams. loadSettings decodes big-endian
 * ints at fixed byte offsets with readInt; if the record is missing or its first byte is not 6, it
 * calls resetDefaults, which seeds defaults and saves them. The resource loaders share one
 * GameCanvas stream position, so each one seeks or opens and then reads fields in an order that
 * must match the data layout. Arrays such as angles, bestLap, bonusA and levelScores must already
 * be allocated, because these methods only write into them.
 */
import javax.microedition.lcdui.Image;

public final class GameRenderer extends GameCanvas {
    /**
     * One row per level index; loadRatios fills entries 0 to 2 of the row with interpolated
     * ratios.
     */
    static int[][] levelStats;
    static Image background;
    static int[] angles;
    static int[] jumpTable;
    static int[] kinkTable;
    static int[] bestTimes;
    static int[] bestLap;
    static int[] bestDriver;
    static byte[] flags;
    static int bossHp;
    static int bossMaxHp;
    static int gridRow;
    static int combo;
    static int[] driverOrder;
    static int chosenLevel;
    static int chosenSlot;
    static int cheatStep;
    static int currentLevelIndex;
    static int[] factors;
    static int[] multipliers;
    static Sprite[] actionWidgets;
    static short[][] fonts;
    static byte[] accentColor;
    static byte[] dataBytes;
    static int mode;
    static int selectedIndex = -1;
    static boolean paused = true;
    static boolean loaded;
    static boolean blinking;
    /**
     * resetDefaults compares its first three entries with GameCanvas.keys(), and loadSettings uses
     * its length to bound device.
     */
    static byte[] DEVICE_LABELS;
    static int timerValue;
    static int counterValue;
    static boolean toggleFlag;
    static int device;
    static int volume;
    static int posX;
    static int posY;
    static int posZ;
    static int angleValue;
    /**
     * Indexed as [level][channel][frame]: 9 levels, and channels 0 to 2 each holding 36 frames,
     * filled by loadFrames.
     */
    static int[][][] frameData;
    static boolean invertedY;
    static int[] bonusA;
    static int[] bonusB;
    static int[] bonusC;
    static int[] bonusD;
    static int[] levelScores;
    static int[] rankOrder;

    /**
     * Restores the saved state from the "F1" record, falling back to defaults
     * when the record is missing or has another format version.
     */
    private static void loadSettings() throws Exception {
        byte[] record;
        if ((record = GameCanvas.readRecord("F1")) == null) {
            resetDefaults();
            return;
        }
        // Byte 0 is the format version and only 6 is accepted; any other value resets everything
        // to defaults, and that reset also saves.
        if (record[0] != 6) {
            resetDefaults();
            return;
        }
        device = record[1];
        // A device byte above the last label index falls back to 0.
        if (device > DEVICE_LABELS.length - 1) {
            device = 0;
        }
        loaded = record[2] == 1;
        blinking = record[3] == 1;
        // inverted-Y is set by any nonzero byte, while loaded, blinking and paused need exactly 1.
        invertedY = record[818] != 0;
        volume = record[817];
        paused = record[819] == 1;
        // One 4-byte scratch buffer is reused for every int field; each copy overwrites it before
        // readInt decodes it.
        byte[] word = new byte[4];
        for (int row = 0; row < 9; ++row) {
            GameCanvas.copyBytes(record, 436 + row * 4, word, 0, 4);
            bestLap[row] = readInt(word);
            GameCanvas.copyBytes(record, 472 + row * 4, word, 0, 4);
            bestDriver[row] = readInt(word);
            flags[row] = record[874 + row];
            // The 27 slots (9 rows by 3 columns) give four tables of 108 bytes each, at 4, 112,
            // 220 and 328; for example row 2, column 1 is slot 7, so angles[7] comes from bytes 32
            // to 35.
            for (int col = 0; col < 3; ++col) {
                int slot = row * 3 + col;
                GameCanvas.copyBytes(record, 4 + slot * 4, word, 0, 4);
                angles[slot] = readInt(word);
                GameCanvas.copyBytes(record, 112 + slot * 4, word, 0, 4);
                jumpTable[slot] = readInt(word);
                GameCanvas.copyBytes(record, 220 + slot * 4, word, 0, 4);
                kinkTable[slot] = readInt(word);
                GameCanvas.copyBytes(record, 328 + slot * 4, word, 0, 4);
                bestTimes[slot] = readInt(word);
            }
        }
        mode = record[883];
        // Four blocks of three ints, 12 bytes each, at 820, 832, 844 and 856; bonusA is read from
        // the last block even though it is assigned first.
        for (int row = 0; row < 3; ++row) {
            GameCanvas.copyBytes(record, 856 + row * 4, word, 0, 4);
            bonusA[row] = readInt(word);
            GameCanvas.copyBytes(record, 820 + row * 4, word, 0, 4);
            bonusB[row] = readInt(word);
            GameCanvas.copyBytes(record, 832 + row * 4, word, 0, 4);
            bonusC[row] = readInt(word);
            GameCanvas.copyBytes(record, 844 + row * 4, word, 0, 4);
            bonusD[row] = readInt(word);
        }
        GameCanvas.copyBytes(record, 508, word, 0, 4);
        chosenLevel = readInt(word);
        GameCanvas.copyBytes(record, 512, word, 0, 4);
        chosenSlot = readInt(word);
        GameCanvas.copyBytes(record, 884, word, 0, 4);
        bossHp = readInt(word);
        GameCanvas.copyBytes(record, 888, word, 0, 4);
        bossMaxHp = readInt(word);
        GameCanvas.copyBytes(record, 892, word, 0, 4);
        gridRow = readInt(word);
        GameCanvas.copyBytes(record, 896, word, 0, 4);
        combo = readInt(word);
        // Three blocks of 22 ints, 88 bytes each, start at 520, 608 and 696, and the last block
        // ends just before cheatStep at 784.
        for (int i = 0; i < 22; ++i) {
            GameCanvas.copyBytes(record, 520 + i * 4, word, 0, 4);
            levelScores[i] = readInt(word);
            GameCanvas.copyBytes(record, 608 + i * 4, word, 0, 4);
            driverOrder[i] = readInt(word);
            GameCanvas.copyBytes(record, 696 + i * 4, word, 0, 4);
            rankOrder[i] = readInt(word);
        }
        GameCanvas.copyBytes(record, 784, word, 0, 4);
        cheatStep = readInt(word);
        GameCanvas.copyBytes(record, 788, word, 0, 4);
        currentLevelIndex = readInt(word);
        // factors and multipliers are allocated again on every load, unlike the other arrays,
        // which are filled in place.
        factors = new int[3];
        GameCanvas.copyBytes(record, 792, word, 0, 4);
        factors[0] = readInt(word);
        GameCanvas.copyBytes(record, 796, word, 0, 4);
        factors[1] = readInt(word);
        GameCanvas.copyBytes(record, 800, word, 0, 4);
        factors[2] = readInt(word);
        // These two fields are three raw bytes each, not ints, so accentColor and dataBytes must
        // hold at least 3 bytes; the highest offset read is 899, so the record needs at least 900
        // bytes.
        GameCanvas.copyBytes(record, 868, accentColor, 0, 3);
        GameCanvas.copyBytes(record, 871, dataBytes, 0, 3);
        multipliers = new int[3];
        GameCanvas.copyBytes(record, 804, word, 0, 4);
        multipliers[0] = readInt(word);
        GameCanvas.copyBytes(record, 808, word, 0, 4);
        multipliers[1] = readInt(word);
        GameCanvas.copyBytes(record, 812, word, 0, 4);
        multipliers[2] = readInt(word);
    }

    /** Reads a big-endian int from the first four bytes. */
    private static int readInt(byte b[]) {
        int unused = 0;
        int value;
        // Masking each byte with 0xFF stops sign extension; for example bytes 0x00 0x00 0x01 0x02
        // give 258, and 0xFF 0xFF 0xFF 0xFF gives -1.
        return value = (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | b[3] & 0xFF;
    }

    /** Writes a big-endian int into the first four bytes. */
    private static void writeInt(byte b[], int value) {
        // A null buffer is ignored; otherwise the bytes are written in the order readInt reads
        // them back.
        if (b == null) return;
        b[0] = (byte) (0xFF & value >> 24);
        b[1] = (byte) (0xFF & value >> 16);
        b[2] = (byte) (0xFF & value >> 8);
        b[3] = (byte) (0xFF & value);
    }

    /**
     * Rebuilds default settings and best-lap values, then persists them with saveState; the
     * per-slot tables (angles, jumpTable and so on) are left as they were.
     */
    private static void resetDefaults() throws Exception {
        resetFlags(false);
        device = 0;
        int keys = GameCanvas.keys();
        // device becomes the index of the first of three DEVICE_LABELS entries equal to keys(), or
        // stays 0 if none match.
        for (int idx = 0; idx < 3; ++idx) {
            if (keys != DEVICE_LABELS[idx]) continue;
            device = idx;
            break;
        }
        invertedY = false;
        volume = 0;
        paused = true;
        bossHp = 0;
        bossMaxHp = 0;
        gridRow = 0;
        combo = 0;
        // multipliers and factors restart as new arrays with every entry set to 1.
        multipliers = new int[3];
        multipliers[2] = 1;
        multipliers[0] = 1;
        multipliers[1] = 1;
        cheatStep = 0;
        chosenLevel = -1;
        chosenSlot = -1;
        factors = new int[3];
        factors[2] = 1;
        factors[0] = 1;
        factors[1] = 1;
        // driverOrder becomes 0 to 21 in order, and rankOrder becomes the same values reversed,
        // from 21 down to 0.
        for (int idx = 0; idx < 22; ++idx) {
            driverOrder[idx] = idx;
            rankOrder[idx] = 21 - idx;
        }
        for (int idx = 0; idx < 9; ++idx) {
            // Addition binds tighter than the shift, so entries 6 and 7 of the nine-wide unitStats
            // row are combined and then shifted left by 12; for example 1 and 5 give (60 + 5) <<
            // 12 = 266240.
            bestLap[idx] = Config.unitStats[idx * 9 + 6] * 60 + Config.unitStats[idx * 9 + 7] << 12;
            // Entry 8 is scaled by tickMs/1000 and 1 is added; with entry 8 = 500 and tickMs = 50,
            // that adds 25 + 1 = 26.
            bestLap[idx] += Config.unitStats[idx * 9 + 8] * GameCanvas.tickMs / 1000 + 1;
            bestDriver[idx] = Config.unitStats[idx * 9 + 5];
        }
        loaded = true;
        blinking = false;
        saveState();
    }

    /**
     * Clears progress tables and counters but keeps device, volume, invertedY, paused, factors and
     * multipliers; it ends with GameCanvas.refresh instead of a save.
     */
    private static void clearState() {
        // Counting down from 26 covers all 27 slots of the four per-slot tables.
        for (int idx = 26; idx >= 0; --idx) {
            angles[idx] = 0;
            jumpTable[idx] = 0;
            kinkTable[idx] = 0;
            bestTimes[idx] = 0;
        }
        for (int idx = 0; idx < 3; ++idx) {
            bonusB[idx] = 0;
            bonusC[idx] = 0;
            bonusD[idx] = 0;
            bonusA[idx] = 0;
        }
        resetFlags(false);
        for (int idx = 0; idx < 22; ++idx) {
            driverOrder[idx] = idx;
            levelScores[idx] = 0;
        }
        bossHp = 0;
        bossMaxHp = 0;
        gridRow = 0;
        combo = 0;
        chosenLevel = -1;
        chosenSlot = -1;
        cheatStep = 0;
        // rankOrder is replaced by GameCanvas.reversedCopy of the levelScores just zeroed, not set
        // to the 21-to-0 order that resetDefaults writes.
        rankOrder = GameCanvas.reversedCopy(levelScores);
        for (int idx = 0; idx < 9; ++idx) {
            bestLap[idx] = Config.unitStats[idx * 9 + 6] * 60 + Config.unitStats[idx * 9 + 7] << 12;
            bestLap[idx] += Config.unitStats[idx * 9 + 8] * GameCanvas.tickMs / 1000 + 1;
            bestDriver[idx] = Config.unitStats[idx * 9 + 5];
        }
        GameCanvas.refresh();
    }

    /**
     * Seeks to carIndex, skips a 3-byte header and reads the racer's fields in fixed stream order;
     * any exception ends the load quietly and can leave the racer only partly filled.
     */
    static final void loadCarData(int carIndex, Racer racer) {
        try {
            GameCanvas.seekTo(carIndex);
            GameCanvas.skipBytes(3);
            racer.baseGrip = GameCanvas.scaleValue(GameCanvas.readWord());
            racer.baseSpeed = toFixedPoint(GameCanvas.readWord(), 8);
            racer.engine = GameCanvas.readScaled(GameCanvas.readByte() & 0xFF);
            racer.topSpeed = fixedToDegrees(GameCanvas.readWord());
            // An unsigned count byte, so from 0 to 255 speed limits follow.
            int count = GameCanvas.readByte() & 0xFF;
            racer.speedLimits = new int[count];
            for (int idx = 0; idx < count; ++idx) {
                int raw = GameCanvas.readWord();
                racer.speedLimits[idx] = fixedToDegrees(raw);
            }
            racer.bounds = new int[12];
            racer.bounds[0] = GameCanvas.readByte() & 0xFF;
            racer.bounds[1] = GameCanvas.readByte() & 0xFF;
            racer.bounds[2] = GameCanvas.readByte() & 0xFF;
            racer.bounds[3] = GameCanvas.readByte() & 0xFF;
            racer.bounds[4] = GameCanvas.readByte() & 0xFF;
            racer.bounds[5] = GameCanvas.readByte() & 0xFF;
            racer.bounds[6] = GameCanvas.readByte() & 0xFF;
            racer.bounds[7] = GameCanvas.readByte() & 0xFF;
            racer.bounds[8] = GameCanvas.readByte() & 0xFF;
            racer.bounds[9] = GameCanvas.readByte() & 0xFF;
            racer.bounds[10] = GameCanvas.readByte() & 0xFF;
            // Only the last bound is multiplied by ten, giving a range of 0 to 2550.
            racer.bounds[11] = (GameCanvas.readByte() & 0xFF) * 10;
            // Only entity type 0 rebuilds the static exhaustPattern table: 11 entries, each with a
            // length byte followed by length*3 bytes.
            if (racer.entityType == 0) {
                Racer.exhaustPattern = new byte[11][];
                for (int idx = 0; idx < 11; ++idx) {
                    int len = GameCanvas.readByte() & 0xFF;
                    Racer.exhaustPattern[idx] = new byte[len * 3];
                    if (len > 0) {
                        GameCanvas.readInto(Racer.exhaustPattern[idx], 0, len * 3);
                    }
                }
            } else {
                // Other entity types share the pattern table, so their copy is skipped.
                for (int idx = 0; idx < 11; ++idx) {
                    int len;
                    GameCanvas.skipBytes((len = GameCanvas.readByte() & 0xFF) * 3);
                }
            }
            // Called with all-zero arguments once every field has been read.
            racer.updatePhysics(0, 0, 0, 0, 0);
            return;
        } catch (Exception ex) {
            StringBuffer stringBuffer = new StringBuffer();
            String string = ": Load_carData(";
            stringBuffer.append(ex).append(string).append(carIndex).append(")");
            return;
        }
    }

    /**
     * Seeks to the first of this level's six tileOffsets entries and reads three unsigned bytes.
     * Each byte is scaled and passed to interpolate together with scaled 100, and a fourth byte is
     * read and discarded; levelStats[index] must hold at least three entries.
     */
    private static final void loadRatios(int index) throws Exception {
        GameCanvas.seekTo(Config.tileOffsets[index * 6 + 0]);
        int rawA;
        int valueA = GameCanvas.interpolate(GameCanvas.scaleValue(rawA = GameCanvas.readByte() & 0xFF), GameCanvas.scaleValue(100));
        levelStats[index][0] = valueA;
        int rawB;
        int valueB = GameCanvas.interpolate(GameCanvas.scaleValue(rawB = GameCanvas.readByte() & 0xFF), GameCanvas.scaleValue(100));
        levelStats[index][1] = valueB;
        int rawC;
        int valueC = GameCanvas.interpolate(GameCanvas.scaleValue(rawC = GameCanvas.readByte() & 0xFF), GameCanvas.scaleValue(100));
        levelStats[index][2] = valueC;
        GameCanvas.readByte();
    }

    /**
     * Reads resources 0 to 2 from "/4" into fonts; if one fails, the later fonts stay null. The
     * finally block closes the stream whether or not an error occurs.
     */
    private static void loadFonts() {
        fonts = new short[3][];
        GameCanvas.openResource("/4");
        int font = 0;
        try {
            for (; font < 3; ++font) {
                fonts[font] = (short[]) GameCanvas.readResource(0 + font);
            }
        } catch (Exception ex) {
            new StringBuffer().append("Error LoadFonts: ").append(ex);
            return;
        } finally {
            GameCanvas.closeStream();
        }
    }

    /**
     * slot indexes both actionWidgets and fonts, so only slots 0 to 2 work, and loadFonts must
     * have run first.
     */
    private static void loadSprite(int resource, int slot) throws Exception {
        actionWidgets[slot] = new Sprite();
        actionWidgets[slot].loadData(GameCanvas.readBlock(resource), 0);
        actionWidgets[slot].sheet.setFontData(fonts[slot]);
    }

    private static final void loadFrames(int index) {
        // The scale is computed before the resource is opened and is applied to both offset
        // channels.
        int scale = GameCanvas.interpolate(ScreenLayout.halfHeight, ScreenLayout.labelX);
        GameCanvas.openResource("/3");
        // Entry 3 of the level's nine-wide unitStats row holds the stream position of its frame
        // table.
        GameCanvas.seekTo(Config.unitStats[index * 9 + 3]);
        // The 9-by-3 table is created once; later calls replace only the arrays for this index.
        if (frameData == null) {
            frameData = new int[9][3][];
        }
        frameData[index][0] = new int[36];
        frameData[index][1] = new int[36];
        frameData[index][2] = new int[36];
        // Each frame is stored interleaved: a word for channel 0, then two signed bytes that are
        // scaled into channels 1 and 2.
        for (int frame = 0; frame < 36; ++frame) {
            frameData[index][0][frame] = GameCanvas.readWord();
            int rawX;
            int valueX = GameCanvas.scaleFixed(GameCanvas.scaleValue(rawX = readSignedByte()), scale);
            frameData[index][1][frame] = valueX;
            int rawY;
            int valueY = GameCanvas.scaleFixed(GameCanvas.scaleValue(rawY = readSignedByte()), scale);
            frameData[index][2][frame] = valueY;
        }
        GameCanvas.closeStream();
    }

}
