import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public class GameCanvas extends FullCanvas implements Runnable {
    // Screen state
    static final byte _loadProgress = 22;

    // Sound IDs
    static final int _soundMainMenu = 3;
    static final int _soundMenu2 = 4;
    static final int _stageMusic = 5;

    // Image set categories
    static final int _pikeman = 0;
    static final int _hammerman = 1;
    static final int _knifeman = 2;

    static final byte _player = 0;
    private Sound[] sounds = new Sound[6];

    static final byte _makeSound = 0;

    private static final byte skillCosts[][] = {
            {4, 8, 10, 5, 8},
            {4, 6, 6, 10, 4},
            {5, 10, 8, 5, 5, 12},
            {5, 10, 10, 8, 0, 4},
            {6, 7, 8, 0, 12, 3, 0, 15},
            {3, 8, 4, 6, 8, 4, 7, 5, 5, 5, 6},
    };
    private static final short expTable[] = {3, 5, 10, 15, 15, 20, 25, 15, 20, 25, 30, 50, 100, 150};
    private static final int palette[] = new int[]{//original palette
            4496631,
            155065,
            198849,
            2490481,
            14538471,
            10450363,
            8080793,
            5516388,
    };
    private static final int pikemanPaletteA[] = {
            4496631,
            155065,
            198849,
            2490481,
            16710128,
            15128942,
            12559902,
            7102722
    };
    private static final int pikemanPaletteB[] = {
            16777215,
            13356761,
            9147833,
            4476264,
            14538471,
            10450363,
            8080793,
            5516388
    };
    private static final int pikemanPaletteC[] = {
            16753514,
            15883520,
            11348225,
            8598016,
            16777215,
            12107734,
            9013679,
            4214896
    };
    private static final int hammermanPaletteA[] = new int[]{//original palette
            14064730,
            11363138,
            15718053,
            7566294,
            5395092,
    };
    private static final int hammermanPaletteB[] = {
            14064730,
            11363138,
            15718053,
            15676982,
            6684929
    };
    private static final int hammermanPaletteC[] = {
            13207141,
            9064245,
            15905921,
            5749859,
            2318350
    };
    private static final int knifemanPaletteA[] = {
            16609808,
            12333312,
            5177344,
            12961221,
            10066329,
            7237230,
            5263440
    };
    private static final int knifemanPaletteB[] = {
            5084156,
            1529805,
            10063,
            12961221,
            10066329,
            7237230,
            5263440
    };
    private static final int knifemanPaletteC[] = {
            16609808,
            12333312,
            5177344,
            13619708,
            8886998,
            7500480,
            4606357
    };
    private static final int knifemanPaletteD[] = {
            13990881,
            9976984,
            4991052,
            13619708,
            8886998,
            7500480,
            4606357
    };

    private Midlet midlet;
    private Random random = new Random(System.currentTimeMillis());
    private Image infoImage;
    private Image hudImages[] = new Image[2];
    private int currentFrame = 0;
    private Image commanderImages[] = new Image[7];
    private Image spriteSheets[][] = new Image[2][7];
    private Image bushImages[] = new Image[9];
    private int screenState;
    private int stageIndex2 = 0;
    private int stageIndex = 0;
    private byte comboState = 0;
    private byte attackPhase = 0;
    private byte loadProgress = 0;
    private byte actionType = 0;
    private byte currentSoundIndex = -1;
    private static final byte actionTable[][] = {{4, 5, 6},
            {1, 3, 5},
            {1, 3, 5}};
    private int chapterStats[] = new int[2];
    private int lifeCounts[] = new int[3];
    private int counters[] = new int[4];
    private int timeCounters[] = new int[10];
    private int basePos[] = new int[5];
    private int cooldowns[] = new int[8];
    private int energy;
    private int deathCounts[] = new int[12];
    private int charWidths[] = new int[32];     // values stored in the save record
    private int unitHealth[] = new int[60];
    private long[] crcTable = new long[256];
    private boolean firstVisit = true;
    private boolean canSave = true;
    private boolean allowContinue = true;
    private String blankText = "";
    protected long lastFrameTime = 0;

    /**
     * The "dynastywarrior" store holds record 1: 32 big-endian ints, 128 bytes. If the store is
     * missing, it is created with an all-zero record and resetGame then overwrites it with
     * defaults. Any other store error loads nothing and leaves fields as they are.
     */
    private void loadGame() {
        RecordStore saveStore = null;
        boolean isMyRecord = false;
        byte recordData[] = new byte[128];
        try {
            saveStore = RecordStore.openRecordStore("dynastywarrior", false);
            isMyRecord = true;
        } catch (RecordStoreNotFoundException e) {
            try {
                // no save yet: create one with every value set to zero
                saveStore = RecordStore.openRecordStore("dynastywarrior", true);
                for (int j = 0; j < 32; j++) writeInt(j * 4, recordData, 0);
                saveStore.addRecord(recordData, 0, recordData.length);
                saveStore.closeRecordStore();
            } catch (RecordStoreException e2) {
            }
            // In a new store the first added record gets ID 1, which is the ID saveGame writes to.
            resetGame();
        } catch (RecordStoreException ex) {
        }
        if (isMyRecord) {
            try {
                // If reading fails, recordData stays the zero-filled 128-byte buffer and every
                // field loads as 0.
                recordData = saveStore.getRecord(1);
            } catch (Exception ex1) {
            }
            // Slots 8, 18, 19 and 23 are neither read into fields nor set by saveGame. This slot
            // mapping must stay identical to the one in saveGame.
            for (int j = 0; j < 32; j++) charWidths[j] = readInt(j << 2, recordData);
            basePos[1] = charWidths[1];
            counters[0] = charWidths[2];
            counters[3] = charWidths[7];
            chapterStats[0] = charWidths[3];
            deathCounts[0] = charWidths[4];
            deathCounts[1] = charWidths[5];
            deathCounts[2] = charWidths[6];
            for (int j = 11; j < 18; j++) cooldowns[j - 11] = charWidths[j];
            timeCounters[0] = charWidths[20];
            counters[1] = charWidths[21];
            energy = charWidths[22];
            lifeCounts[0] = charWidths[9];
            lifeCounts[1] = charWidths[10];
            lifeCounts[2] = charWidths[31];
            unitHealth[0] = charWidths[0];
            timeCounters[7] = charWidths[24];
            timeCounters[8] = charWidths[25];
            chapterStats[1] = charWidths[26];
            firstVisit = false;
            // Flags are stored as 1 or 0; any value other than 1 reads as false.
            if (charWidths[27] == 1) firstVisit = true;
            canSave = false;
            if (charWidths[28] == 1) canSave = true;
            allowContinue = false;
            if (charWidths[29] == 1) allowContinue = true;
            // Stored as an int but cut back to a byte.
            actionType = (byte) charWidths[30];
            try {
                saveStore.closeRecordStore();
            } catch (Exception ex2) {
            }
        }
    }

    /**
     * Sets new-game defaults, then writes them to record 1.
     */
    private void resetGame() {
        unitHealth[_player] = 1000;
        basePos[0] = 1000;
        basePos[1] = 1000;
        basePos[2] = 1000;
        counters[0] = 1;
        chapterStats[0] = 0;
        chapterStats[1] = 0;
        stageIndex2 = 0;
        stageIndex = 0;
        deathCounts[0] = 0;
        deathCounts[1] = 0;
        deathCounts[2] = 0;
        for (int i = 11; i < 18; i++) cooldowns[i - 11] = 0;
        timeCounters[0] = 0;
        counters[1] = 0;
        counters[3] = 0;
        // Must run after stageIndex2, stageIndex and chapterStats[1] are zeroed. The formula is
        // skillCosts[stage2][stage] plus twice chapterStats[1], capped at 10. After a reset that
        // is 4 + 0 = 4.
        energy = (skillCosts[stageIndex2][stageIndex] + ((chapterStats[1] << 1) > 10 ? 10 : (chapterStats[1] << 1)));
        lifeCounts[0] = 2;
        lifeCounts[1] = 1;
        lifeCounts[2] = 1;
        timeCounters[7] = 0;
        timeCounters[8] = 0;
        attackPhase = 0;
        comboState = 0;
        actionType = 0;
        firstVisit = true;
        canSave = true;
        allowContinue = true;
        saveGame();
    }

    /**
     * Opens without creating, so nothing is saved until loadGame has created the store. Failures
     * are ignored.
     */
    private void saveGame() {
        byte recordStoreData[] = new byte[128];
        charWidths[0] = unitHealth[_player];
        charWidths[1] = basePos[1];
        charWidths[2] = counters[0];
        charWidths[3] = chapterStats[0];
        charWidths[4] = deathCounts[0];
        charWidths[5] = deathCounts[1];
        charWidths[6] = deathCounts[2];
        charWidths[7] = counters[3];
        charWidths[9] = lifeCounts[0];
        charWidths[10] = lifeCounts[1];
        for (int i = 11; i < 18; i++) charWidths[i] = cooldowns[i - 11];
        charWidths[20] = timeCounters[0];
        charWidths[21] = counters[1];
        // A negative energy is clamped to 0 in the field itself, not just in the record.
        if (energy < 0) energy = 0;
        charWidths[22] = energy;
        charWidths[24] = timeCounters[7];
        charWidths[25] = timeCounters[8];
        charWidths[26] = chapterStats[1];
        charWidths[27] = 0;
        if (firstVisit) charWidths[27] = 1;
        charWidths[28] = 0;
        if (canSave) charWidths[28] = 1;
        charWidths[29] = 0;
        if (allowContinue) charWidths[29] = 1;
        charWidths[30] = actionType;
        charWidths[31] = lifeCounts[2];
        for (int i = 0; i < 32; i++) writeInt(i * 4, recordStoreData, charWidths[i]);
        try {
            RecordStore saveStore = RecordStore.openRecordStore("dynastywarrior", false);
            saveStore.setRecord(1, recordStoreData, 0, recordStoreData.length);
            saveStore.closeRecordStore();
        } catch (Exception _ex) {
        }
    }

    private void stopSound() {
        try {
            // -1 means no sound has been started yet.
            if (currentSoundIndex != -1 && sounds[currentSoundIndex] != null)
                sounds[currentSoundIndex].stop();
        } catch (Exception ex) {
        }
    }

    private void playSound(int soundIndex) {
        // Nothing plays while lifeCounts[1] is 0. soundIndex must be below 6, the size of sounds.
        if (lifeCounts[1] != 0 && soundIndex >= 0 && sounds[soundIndex] != null && _makeSound == 0) {
            stopSound();
            currentSoundIndex = (byte) soundIndex;
            try {
                if (soundIndex == _soundMainMenu || soundIndex == _soundMenu2 || soundIndex == _stageMusic) {
                    // Menu and stage music repeat 200 times; every other sound plays once.
                    sounds[soundIndex].play(200);
                } else sounds[soundIndex].play(1);
            } catch (Exception _ex) {
            }
        }
    }

    /**
     * Splits text into lines that fit maxWidth and stores them in blankText, each line ended by
     * '&'. It pads with " &" entries so the line count fills out a page of charsPerLine lines. The
     * text must end with the word "&", because that is the only way the scan stops. Returns the
     * number of non-empty lines.
     */
    private byte wrapText(String inputText, boolean wrapFlag, int maxWidth) {
        byte lineCount = 0;
        int startIndex = -1;
        int lineWidth = maxWidth;
        int charsPerLine = 7;
        boolean finished = false;
        // State 22 is _loadProgress; that screen fits 5 lines instead of 7.
        if (screenState == 22) charsPerLine = 5;
        // The added trailing space lets indexOf find the end of the last word.
        String paddedText = new StringBuffer().append(inputText).append(" ").toString();
        blankText = "";
        do {
            for (int line = 0; line < charsPerLine; line++) {
                String lineText = "";
                do {
                    int oldStart = startIndex;
                    startIndex++;
                    String word;
                    word = paddedText.substring(startIndex, startIndex = paddedText.indexOf(' ', startIndex));
                    if (word.equals("&")) {
                        finished = true;
                        break;
                    }
                    // Font.getFont(0, 0, 8) is the system face, plain style, small size. Width is
                    // measured without the trailing space that will follow the word.
                    if (Font.getFont(0, 0, 8).stringWidth(new StringBuffer().append(lineText).append(word).toString()) > lineWidth) {
                        // The word does not fit, so the start index is rewound and the word begins
                        // the next line.
                        startIndex = oldStart;
                        break;
                    }
                    lineText = new StringBuffer().append(lineText).append(word).append(" ").toString();
                } while (true);
                if (!lineText.equals("")) lineCount++;
                blankText = new StringBuffer().append(blankText).append(lineText).append("&").toString();
                if (!finished) continue;
                // Pads up to the next multiple of charsPerLine. With 7 lines per page and 3 lines
                // of text, 4 padding entries are added. With exactly 7 lines, a full extra page of
                // 7 is added.
                for (int k = 0; k < charsPerLine - lineCount % charsPerLine; k++) {
                    blankText = new StringBuffer().append(blankText).append(" &").toString();
                }
                return lineCount;
            }
        } while (!finished);
        return lineCount;
    }

    private int randomRange(int min, int max) {
        // Returns a value from min up to max - 1; randomRange(2, 5) gives 2, 3 or 4. max must
        // differ from min, or the modulo divides by zero.
        return Math.abs(random.nextInt()) % (max - min) + min;
    }

    /**
     * Big-endian; offset must leave 4 bytes in data. Bytes 00 00 01 02 give 258.
     */
    private int readInt(int offset, byte data[]) {
        return (data[0 + offset] & 0xFF) << 24 | (data[1 + offset] & 0xFF) << 16 | (data[2 + offset] & 0xFF) << 8 | (data[3 + offset] & 0xFF) << 0;
    }

    private void writeInt(int offset, byte buffer[], int int_data) {
        buffer[0 + offset] = (byte) (int_data >> 24 & 0xFF);
        buffer[1 + offset] = (byte) (int_data >> 16 & 0xFF);
        buffer[2 + offset] = (byte) (int_data >> 8 & 0xFF);
        buffer[3 + offset] = (byte) (int_data >> 0 & 0xFF);
    }

    /**
     * Pulls one 8-bit channel from a 0xRRGGBB colour. Unknown indexes give 0.
     */
    private byte channelByte(int rgb, int index) {
        switch (index) {
            case 0: // red
                return (byte) ((rgb & 0xFF0000) >> 16);
            case 1: // green
                return (byte) ((rgb & 0xFF00) >> 8);
            case 2: // blue
                return (byte) ((rgb) & 0xFF);
            default:
        }
        return 0;
    }

    private Image recolorImage(byte indexedImgData[], int len, int oldPalette[], int newPalette[]) {
        int paletteIndex = 0;
        // Byte 25 of a PNG is the IHDR colour type, after the 8-byte signature, the chunk length,
        // "IHDR", width, height and bit depth. Only type 3 (indexed colour) has a PLTE chunk to
        // rewrite. Any other image returns null, and that null is what gets stored in the image
        // slot.
        if (indexedImgData[25] != 3) return null;
        int paletteBlockSize;
        for (int i = 25; i < indexedImgData.length; i++) {
            // find palatte tag "PLTE"
            if (indexedImgData[i] == 80 && indexedImgData[i + 1] == 76 && indexedImgData[i + 2] == 84 && indexedImgData[i + 3] == 69) {//PLTE
                paletteIndex = i;
                break;
            }
        }
        // Only the single byte just before the "PLTE" tag is read as the chunk length. The block
        // copies the 4 tag bytes plus the data, because a PNG chunk CRC covers type and data but
        // not the length. With 8 palette entries the length is 24, so the block is 28 bytes.
        byte paletteBlockData[] = new byte[paletteBlockSize = 4 + indexedImgData[paletteIndex - 1]];
        for (int j = 0; j < paletteBlockData.length; j++) paletteBlockData[j] = indexedImgData[paletteIndex + j];
        // Entries are 3 bytes (R, G, B) and start right after the 4 tag bytes.
        for (int k = paletteIndex + 4; k < paletteIndex + paletteBlockSize; k += 3) {
            // loop through palette entries
            for (int l = 0; l < oldPalette.length; l++) {
                // channelByte returns signed bytes, so channels of 128 and above compare equal to
                // the raw image bytes. Each old colour is matched index for index with the new
                // palette, so the new palette must be at least as long as the old one.
                if (indexedImgData[k] == channelByte(oldPalette[l], 0)
                        && indexedImgData[k + 1] == channelByte(oldPalette[l], 1)
                        && indexedImgData[k + 2] == channelByte(oldPalette[l], 2)) {
                    // found match for an entry
                    int byteOffset = k - paletteIndex;
                    // Channel 0, 1 and 2 of the new colour are written in that order. That is
                    // PNG's R, G, B entry order, whatever the local names say.
                    byte blue = channelByte(newPalette[l], 0);
                    byte green = channelByte(newPalette[l], 1);
                    byte red = channelByte(newPalette[l], 2);
                    // The copy feeds the CRC and the image bytes get the new colour, so both must
                    // change together.
                    paletteBlockData[byteOffset] = blue;
                    indexedImgData[paletteIndex + byteOffset] = blue;
                    paletteBlockData[byteOffset + 1] = green;
                    indexedImgData[paletteIndex + byteOffset + 1] = green;
                    paletteBlockData[byteOffset + 2] = red;
                    indexedImgData[paletteIndex + byteOffset + 2] = red;
                    // Stops at the first matching old colour, so each entry is recoloured at most
                    // once.
                    l = oldPalette.length + 1;
                }
            }
        }
        // update CRC after palette modification
        int crcIndex = paletteIndex + paletteBlockSize;
        long crc = crc32(paletteBlockData, paletteBlockData.length);
        indexedImgData[crcIndex] = (byte) ((crc & 0xFF000000) >> 24);
        indexedImgData[crcIndex + 1] = (byte) ((crc & 0xFF0000) >> 16);
        indexedImgData[crcIndex + 2] = (byte) ((crc & 0xFF00) >> 8);
        indexedImgData[crcIndex + 3] = (byte) ((crc & 0xFF));
        sleepMillis(50);
        return Image.createImage(indexedImgData, 0, len);
    }

    /**
     * This is the standard reflected CRC-32 used by PNG: polynomial 0xEDB88320, start value all
     * ones, final complement. The 256-entry table is rebuilt on every call.
     */
    private long crc32(byte buffer[], int len) {
        for (int i = 0; i < 256; i++) {
            long v = i;
            for (int j = 0; j < 8; j++) {
                if ((1L & v) != 0) {
                    v = 0xEDB88320L ^ (v >> 1);
                } else {
                    v = v >> 1;
                }
            }
            crcTable[i] = v;
        }
        long crc = 0xFFFFFFFFL;
        // Calculate CRC for each byte in the buffer
        for (int i = 0; i < len; i++) {
            byte b = buffer[i];
            // b is sign-extended, but only the low 8 bits of crc ^ b select the table entry, so
            // the sign has no effect. crc stays within 32 bits because it is never negative and
            // the table values fit in 32 bits.
            crc = (crc >> 8) ^ crcTable[(int) ((crc ^ b) & 0xFF)];
        }
        // Final complement for CRC
        return crc ^ 0xFFFFFFFFL;
    }

    protected void resetTimer() {
        lastFrameTime = System.currentTimeMillis();
    }

    protected long getElapsedTime() {
        return System.currentTimeMillis() - lastFrameTime;
    }

    private void sleepMillis(int ms) {
        try {
            Thread.sleep(ms);
        } catch (Exception _ex) {
        }
    }

    /**
     * References are dropped before gc, and the pause gives collection time before the next set is
     * loaded. hudImages are kept.
     */
    private void releaseImages() {
        infoImage = null;
        for (int i = 0; i < 7; i++) commanderImages[i] = null;
        for (int j = 0; j < 9; j++) bushImages[j] = null;
        for (int k = 0; k < 2; k++) {
            for (int l = 0; l < 7; l++) spriteSheets[k][l] = null;
        }
        System.gc();
        sleepMillis(100);
    }

    /**
     * Always frees the current images first. Set 0 loads only the title image. Set 1 loads two
     * image sets chosen by stageIndex2 and then switches to the loading-progress state.
     */
    private void loadImageSet(int imageSetIndex) {
        releaseImages();
        try {
            switch (imageSetIndex) {
                case 0:
                    infoImage = Image.createImage("/title.png");
                    break;
                case 1:
                    currentFrame = 14;
                    switch (stageIndex2) {
                        case 0:
                            // Only pikeman uses the third argument; stage 0 fills both pikeman
                            // sheets with two colourings.
                            loadImageSequence(0, 0, 0);
                            loadImageSequence(0, 2, 1);
                            break;
                        case 1:
                            loadImageSequence(0, 1, 0);
                            loadImageSequence(1, 0, 0);
                            break;
                        case 2:
                            loadImageSequence(0, 2, 1);
                            loadImageSequence(2, 0, 0);
                            break;
                        case 3:
                            loadImageSequence(1, 1, 0);
                            loadImageSequence(2, 1, 0);
                            break;
                        case 4:
                            loadImageSequence(0, 3, 0);
                            loadImageSequence(2, 2, 0);
                            break;
                        case 5:
                            loadImageSequence(1, 2, 0);
                            loadImageSequence(2, 3, 0);
                            break;
                    }
                    System.gc();
                    sleepMillis(50);
                    setState(-1, _loadProgress);
                    break;
            }
        } catch (Exception _ex) {
        }
    }

    /**
     * A .dat file is a run of records, each a 5-digit ASCII length followed by that many bytes of
     * PNG. A header of "01234" means 1234 bytes follow. There are 7 records for pikeman and
     * hammerman and 9 for knifeman, matching the array sizes.
     */
    private void loadImageSequence(int category, int variant, int sheetIndex) {
        InputStream imageFileStream = null;
        byte headerBuffer[] = new byte[5];
        try {
            switch (category) {
                case _pikeman:
                    imageFileStream = getClass().getResourceAsStream("/image_pikeman.dat");
                    for (int i = 0; i < 7; i++) {
                        imageFileStream.read(headerBuffer);
                        int size;
                        byte imgData[] = new byte[size = Integer.parseInt(new String(headerBuffer))];
                        imageFileStream.read(imgData);
                        if (variant == 0)
                            spriteSheets[sheetIndex][i] = recolorImage(imgData, size, palette, pikemanPaletteA);
                        else if (variant == 1)
                            spriteSheets[sheetIndex][i] = Image.createImage(imgData, 0, size);
                        else if (variant == 2)
                            spriteSheets[sheetIndex][i] = recolorImage(imgData, size, palette, pikemanPaletteB);
                        else if (variant == 3)
                            spriteSheets[sheetIndex][i] = recolorImage(imgData, size, palette, pikemanPaletteC);
                        // Each image loaded advances loadProgress and repaints, which drives the
                        // loading screen.
                        loadProgress++;
                        Thread.sleep(50);
                        repaint();
                    }
                    break;
                case _hammerman:
                    imageFileStream = getClass().getResourceAsStream("/image_hammerman.dat");
                    for (int j = 0; j < 7; j++) {
                        imageFileStream.read(headerBuffer);
                        int size;
                        byte imgData[] = new byte[size = Integer.parseInt(new String(headerBuffer))];
                        imageFileStream.read(imgData);
                        if (variant == 0)
                            commanderImages[j] = Image.createImage(imgData, 0, size);//original
                        else if (variant == 1)
                            commanderImages[j] = recolorImage(imgData, size, hammermanPaletteA, hammermanPaletteC);
                        else if (variant == 2)
                            commanderImages[j] = recolorImage(imgData, size, hammermanPaletteA, hammermanPaletteB);
                        loadProgress++;
                        Thread.sleep(50);
                        repaint();
                    }
                    break;
                case _knifeman:
                    imageFileStream = getClass().getResourceAsStream("/image_knifeman.dat");
                    for (int k = 0; k < 9; k++) {
                        imageFileStream.read(headerBuffer);
                        int size;
                        byte imgData[] = new byte[size = Integer.parseInt(new String(headerBuffer))];
                        imageFileStream.read(imgData);
                        if (variant == 0)
                            bushImages[k] = Image.createImage(imgData, 0, size);//original
                        else if (variant == 1)
                            bushImages[k] = recolorImage(imgData, size, knifemanPaletteA, knifemanPaletteB);
                        else if (variant == 2)
                            bushImages[k] = recolorImage(imgData, size, knifemanPaletteA, knifemanPaletteC);
                        else if (variant == 3)
                            bushImages[k] = recolorImage(imgData, size, knifemanPaletteA, knifemanPaletteD);
                        loadProgress++;
                        Thread.sleep(50);
                        repaint();
                    }
                    break;
            }
            imageFileStream.close();
            System.gc();
        } catch (Exception _ex) {
        }
    }
}
