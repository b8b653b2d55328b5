import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

// Loads the game's sounds and images, counting loading progress as it goes, and reads the stage data files.
public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * The size matches soundFileNames and the loop bound of 6.
     */
    private Sound[] sounds = new Sound[6];
    // Byte length of each sound file
    private final static short[] soundDelays = { (short) 75, (short) 18, (short) 50, (short) 213, (short) 90, (short) 96 };
    private final static String[] soundFileNames = { "se_title", "se_menu", "se_game_over", "se_level_1_2",
            "se_level_3_4", "se_level_5_6" };
    private final static int[] blueColors = { 4354802, 5419762, 6476530, 7664364, 13630463 };
    private final static int[] greenColors = { 2545664, 11793408, 9043737, 14811025, 15924694 };
    private final static int[] redColors = { 14688256, 16277504, 16293888, 16312392, 16776960 };
    private final static int[] orangeColors = { 16746521, 16277504, 16293888, 16312392, 16316664 };
    private final static int[] cannonSourceColors = { 2499114, 2500226, 3163555, 7240414, 9341670, 10922726, 12503790, 16710390, 14609142 };
    private final static int[] cannonTargetColors = { 4479790, 5472806, 6923056, 10870382, 12052106, 13035174, 14085822, 16449270, 15333086 };
    private final static int[] effectRedColors = { 6291456, 7344128, 8921088 };
    private final static int[] effectGreyColors = { 5259296, 5263408, 5267520 };
    private final static int[] effectBaseColors = { 9200450, 7562066, 7566162 };
    private final static int[] backgroundSourceColors = { 1196049, 1461525, 1595936, 2193970, 2659394, 5263440, 5860450 };
    private final static int[] backgroundTargetColors = { 5373952, 6488064, 7540736, 10232064, 12398848, 5390881, 7566162 };
    private final static int[] uiGoldColors = { 6308096, 10047744, 11828736, 15438336, 16772432 };
    private final static int[] uiGreyColors = { 5394948, 7105566, 9408320, 13421693, 16777130 };
    private final static int[] uiBlueColors = { 3749214, 19838, 621978, 7384498, 16777215 };
    private Midlet midlet;
    private Image aboutImage;
    private Image[] bannerImages3 = new Image[13];
    private Image[] hudImages = new Image[2];
    private Image[] bannerImages2 = new Image[2];
    private Image[] towerImages = new Image[4];
    private Image[] cannonImages = new Image[9];
    private Image[] iconImages = new Image[5];
    private Image[] coinImages = new Image[2];
    private Image[] altImages = new Image[2];
    private Image[] bannerImages = new Image[2];
    private Image[] effectImages3 = new Image[2];
    private Image[] iconImages2 = new Image[2];
    private Image[] backgroundImages = new Image[2];
    private Image[] effectImages = new Image[5];
    private Image[] effectImages2 = new Image[16];
    private Image[] boxImages = new Image[7];
    private Image[] uiImages = new Image[10];
    private int currentStage = 0;
    /**
     * Every loaded item adds one step: 6 sounds + 16 + 7 + 45 images = 74, which stays well under
     * the byte limit of 127.
     */
    private byte loadProgress = (byte) 0;
    private final static byte[][] stageParameters = { { (byte) 4, (byte) 5, (byte) 6 }, { (byte) 1, (byte) 3, (byte) 5 },
            { (byte) 1, (byte) 3, (byte) 5 } };
    private byte[] stageAddData = null;

    private void loadResources() {
        InputStream t;
        byte[] bArr = new byte[5];
        try {
            int i = 0;
            while (i < 6) {
                t = getClass().getResourceAsStream(new StringBuffer().append("/").append(soundFileNames[i]).append(".ott").toString());
                // The buffer is sized to the exact file length listed in soundDelays.
                byte[] bArr2 = new byte[soundDelays[i]];
                t.read(bArr2, 0, soundDelays[i]);
                t.close();
                // In the Nokia Sound API, type 1 is the tone format, which matches the .ott files.
                this.sounds[i] = new Sound(bArr2, 1);
                this.loadProgress = (byte) (this.loadProgress + 1);
                // The pause and repaint let the progress display advance between items.
                Thread.sleep(30);
                repaint();
                i++;
            }
            this.aboutImage = Image.createImage("/about.png");
            // Each packed image is preceded by its length as five ASCII digits
            t = getClass().getResourceAsStream("/image_warrior.dat");
            int i2;
            byte[] bArr3;
            for (i = 0; i < this.effectImages2.length; i++) {
                t.read(bArr);
                i2 = Integer.parseInt(new String(bArr));
                bArr3 = new byte[i2];
                t.read(bArr3);
                this.effectImages2[i] = Image.createImage(bArr3, 0, i2);
                this.loadProgress = (byte) (this.loadProgress + 1);
                Thread.sleep(30);
                repaint();
            }
            t.close();
            t = getClass().getResourceAsStream("/image_pikeman.dat");
            // The count of 7 matches boxImages.length.
            for (i = 0; i < 7; i++) {
                t.read(bArr);
                i2 = Integer.parseInt(new String(bArr));
                bArr3 = new byte[i2];
                t.read(bArr3);
                this.boxImages[i] = Image.createImage(bArr3, 0, i2);
                this.loadProgress = (byte) (this.loadProgress + 1);
                Thread.sleep(30);
                repaint();
            }
            t.close();
            t = getClass().getResourceAsStream("/image_game.dat");
            i = 0;
            // The position of each entry in image_game.dat fixes its target slot, so entries
            // cannot be reordered or inserted without changing this 45 and the index mapping
            // below.
            while (i < 45) {
                t.read(bArr);
                i2 = Integer.parseInt(new String(bArr));
                bArr3 = new byte[i2];
                t.read(bArr3);
                if (i < 13) {
                    this.bannerImages3[i] = Image.createImage(bArr3, 0, i2);
                    if (i == 3) {
                        // The same bytes are decoded a second time with the two palettes. Each
                        // source and target palette pair passed in this method has equal length.
                        this.cannonImages[6] = recolorImage(bArr3, i2, blueColors, greenColors);
                    } else if (i == 4) {
                        this.cannonImages[5] = recolorImage(bArr3, i2, blueColors, greenColors);
                    } else if (i >= 7 && i <= 11) {
                        // Entries 7 to 11 fill cannonImages[0..4]; for example, entry 9 goes to
                        // slot 2.
                        this.cannonImages[i - 7] = recolorImage(bArr3, i2, cannonSourceColors, cannonTargetColors);
                    }
                } else if (i == 13) {
                    this.towerImages[0] = Image.createImage(bArr3, 0, i2);
                } else if (i < 17) {
                    // Entries 14 to 16 fill towerImages[1..3] after entry 13 took slot 0; for
                    // example, entry 16 gives (16 - 14) + 1 = 3.
                    this.towerImages[(i - 14) + 1] = Image.createImage(bArr3, 0, i2);
                    if (i == 14) {
                        this.iconImages[0] = Image.createImage(bArr3, 0, i2);
                    } else if (i == 15) {
                        this.cannonImages[7] = recolorImage(bArr3, i2, redColors, greenColors);
                    }
                } else if (i == 17) {
                    this.cannonImages[8] = Image.createImage(bArr3, 0, i2);
                    this.iconImages[1] = recolorImage(bArr3, i2, greenColors, blueColors);
                    this.iconImages[3] = recolorImage(bArr3, i2, blueColors, orangeColors);
                } else if (i == 18) {
                    this.iconImages[2] = Image.createImage(bArr3, 0, i2);
                    this.iconImages[4] = recolorImage(bArr3, i2, blueColors, orangeColors);
                } else if (i < 21) {
                    this.hudImages[i - 19] = Image.createImage(bArr3, 0, i2);
                } else if (i < 23) {
                    this.bannerImages2[i - 21] = Image.createImage(bArr3, 0, i2);
                } else if (i < 25) {
                    this.coinImages[i - 23] = Image.createImage(bArr3, 0, i2);
                } else if (i < 27) {
                    this.altImages[i - 25] = Image.createImage(bArr3, 0, i2);
                } else if (i < 29) {
                    this.bannerImages[i - 27] = Image.createImage(bArr3, 0, i2);
                } else if (i < 31) {
                    this.effectImages3[i - 29] = Image.createImage(bArr3, 0, i2);
                } else if (i < 33) {
                    this.iconImages2[i - 31] = Image.createImage(bArr3, 0, i2);
                    if (i == 31) {
                        this.backgroundImages[0] = recolorImage(bArr3, i2, backgroundSourceColors, backgroundTargetColors);
                    }
                } else if (i == 33) {
                    this.backgroundImages[1] = Image.createImage(bArr3, 0, i2);
                } else if (i == 34) {
                    this.effectImages[0] = Image.createImage(bArr3, 0, i2);
                } else if (i == 35) {
                    this.effectImages[3] = Image.createImage(bArr3, 0, i2);
                    this.effectImages[1] = recolorImage(bArr3, i2, effectBaseColors, effectRedColors);
                    this.effectImages[2] = recolorImage(bArr3, i2, effectRedColors, effectGreyColors);
                } else if (i == 36) {
                    this.effectImages[4] = Image.createImage(bArr3, 0, i2);
                } else if (i == 37) {
                    this.uiImages[0] = Image.createImage(bArr3, 0, i2);
                    this.uiImages[1] = recolorImage(bArr3, i2, uiGoldColors, uiGreyColors);
                    this.uiImages[2] = recolorImage(bArr3, i2, uiGreyColors, uiBlueColors);
                } else if (i < 47) {
                    // Only entries 38 to 44 reach here, filling uiImages[3..9] after slots 0 to 2
                    // were set from entry 37.
                    this.uiImages[i - 38 + 3] = Image.createImage(bArr3, 0, i2);
                }
                this.loadProgress = (byte) (this.loadProgress + 1);
                Thread.sleep(30);
                repaint();
                i++;
            }
            t.close();
            // The per-image byte arrays are no longer referenced, so this is a chance to reclaim
            // them before play starts.
            System.gc();
            Thread.sleep(50);
        } catch (Exception e) {
        }
        // This still runs if any step above threw, because the catch swallows the failure; every
        // sound or image slot not yet reached is left null.
        this.stageAddData = loadStageAddData();
        // This is reached whether or not loading succeeded.
        setState(-1, 3);
    }

    private byte[] loadStageData() {
        InputStream t;
        // There is one buffer size per stage, so currentStage must be 0 to 5; for example, stage 5
        // reads 545 bytes.
        byte[] bArr = new byte[new short[] { (short) 190, (short) 180, (short) 230, (short) 215, (short) 235,
                (short) 545 }[this.currentStage]];
        try {
            // File names are 1-based, so stage 0 reads StageData1.dat.
            t = getClass().getResourceAsStream(new StringBuffer().append("/StageData").append(this.currentStage + 1).append(".dat").toString());
            t.read(bArr);
            t.close();
        } catch (Exception e) {
        }
        return bArr;
    }

    private byte[] loadStageAddData() {
        InputStream t;
        // This is a fixed 138-byte block; if loading fails, it is returned unfilled.
        byte[] bArr = new byte[138];
        try {
            t = getClass().getResourceAsStream("/StageAddData.dat");
            t.read(bArr);
            t.close();
        } catch (Exception e) {
        }
        return bArr;
    }
}
