import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements Runnable {
    /**
     * Maps attackPhase 0..4 to a cooldowns index. Phases 3 and 4 map to 1 and 2, so their pip
     * count and their two-digit number read the same slot.
     */
    private static final byte cooldownSlot2[] = {3, 4, 5, 1, 2};
    private Image aboutImage;
    private Image[] hudImages = new Image[2];
    private Image[] bannerImages2 = new Image[2];
    private Image[] bannerImages = new Image[2];
    private int returnTarget;
    private int baseY2;
    private int rowHeight;
    private int bottomLimit = 0;
    private int cooldownSlot = 0;
    private int animFrameIndex = 0;
    private int stageIndex2 = 0;
    private byte armorLevel = 0;
    private byte attackPhase = 0;
    private byte introTextIndex = 0;
    private byte creditLineCount = 0;
    private byte actionType = 0;
    private static final byte frameTable[][] = {{4, 5, 6}, {1, 3, 5}, {1, 3, 5}};
    private int chapterStats[] = new int[2];
    private int counters[] = new int[4];
    private int timeCounters[] = new int[10];
    private int basePos[] = new int[5];
    private int scratch[] = new int[13];
    private int cooldowns[] = new int[8];
    private int costs[] = new int[11];
    private int deathCounts[] = new int[12];
    private int actorFrame[] = new int[60];
    private int unitFacing[] = new int[60];
    private int RestTable[] = new int[60];
    private String storyText = "";
    private String creditsText = "";
    private byte difficulty = 2;

    private void drawStatsPanel(Graphics g) {
        int offset = 0;
        drawBackground(g);
        // The 133 px tall content block is centred in the height minus 16, then moved down 25 px
        // to leave room for the title button.
        baseY2 = (((Canvas) this).getHeight() - 16 - 133) / 2 + 25;
        if (returnTarget != 23) {
            int titleWidth = Font.getFont(0, 0, 8).stringWidth("\u72B6\u6001") + 40;
            drawButton(g, "\u72B6\u6001", baseY2 - 25);
        } else {
            int titleWidth = Font.getFont(0, 0, 8).stringWidth("\u72B6\u6001") + 40;
            drawButton(g, "\u72B6\u6001", baseY2 - 25);
        }
        // Graphics translation is cumulative, so this shift to centre a 120 px wide panel is
        // undone at the end of the method.
        g.translate((((Canvas) this).getWidth() - 120) / 2, 0);
        int innerWidth = ((Canvas) this).getWidth() - 12;
        int cellHeight = 18;
        rowHeight = cellHeight + 2;
        drawPanel(g, 1 - offset / 2, baseY2, 40 + offset, cellHeight);
        drawPanel(g, 40 + offset / 2, baseY2, 81, cellHeight);
        drawPanel(g, 1 - offset / 2, baseY2 + rowHeight, 120 + offset, cellHeight);
        drawPanel(g, 1 - offset / 2, baseY2 + (rowHeight << 1), 120 + offset, cellHeight);
        drawPanel(g, 1 - offset / 2, baseY2 + rowHeight * 3, 120 + offset, 22);
        drawPanel(g, 1 - offset / 2, baseY2 + rowHeight * 3 + 24, 120 + offset, 22);
        g.setColor(16767744);
        // Anchor 20 is TOP|LEFT.
        g.drawString("\u7B49\u7EA7", 10 - offset / 2 - 6, baseY2 + 2, 20);
        g.drawString("\u7ECF\u9A8C", 44 + offset / 2, baseY2 + 2, 20);
        g.drawString("\u6700\u5927\u8FDE\u51FB", 10 - offset / 2, baseY2 + rowHeight + 2, 20);
        g.drawString("\u6B7C\u706D", 10 - offset / 2, baseY2 + (rowHeight << 1) + 2, 20);
        g.drawString("\u751F\u547D", 10 - offset / 2, baseY2 + rowHeight * 3 + 2 + 2, 20);
        g.drawString("\u7CBE\u795E", 10 - offset / 2, baseY2 + rowHeight * 3 + 24 + 2 + 2, 20);
        // Two-digit field, e.g. 37 -> 3,7. Only 0..99 fits.
        scratch[9] = counters[0] / 10;
        scratch[10] = counters[0] % 10;
        int k = 0;
        int l = 0;
        do {
            if (k >= 2) break;
            drawDigit(g, 26 + k * 5 + offset / 2, baseY2 + 4, scratch[9 + k]);
            k++;
        } while (true);
        // Four-digit field split into thousands, hundreds, tens and ones, e.g. 1234 -> 1,2,3,4.
        // Only 0..9999 gives four single digits, because the leading term has no % 10.
        scratch[9] = counters[1] / 1000;
        scratch[10] = counters[1] / 100 % 10;
        scratch[11] = counters[1] / 10 % 10;
        scratch[12] = counters[1] % 10;
        for (k = l; k < 4; k++)
            drawDigit(g, 66 + k * 5 + offset / 2 + 2, baseY2 + 4, scratch[9 + k]);

        drawSpriteClipped(g, bannerImages2[0], 87 + offset / 2 + 2, baseY2 + 5, 83, 32, 7, 7);
        scratch[9] = counters[2] / 1000;
        scratch[10] = counters[2] / 100 % 10;
        scratch[11] = counters[2] / 10 % 10;
        scratch[12] = counters[2] % 10;
        for (k = l; k < 4; k++) {
            drawDigit(g, 92 + k * 5 + offset / 2 + 2, baseY2 + 4, scratch[9 + k]);
        }

        scratch[9] = actionType / 100;
        scratch[10] = actionType / 10 % 10;
        scratch[11] = actionType % 10;
        for (k = l; k < 3; k++)
            drawDigit(g, 90 + k * 7 + offset / 2, baseY2 + rowHeight + 5, scratch[9 + k]);

        // Each deathCounts slot from 4 to 11 is drawn as a single digit, so every slot must hold
        // 0..9.
        for (k = 4; k < 12; k++)
            drawDigit(g, 27 + k * 7 + offset / 2, baseY2 + (rowHeight << 1) + 5, deathCounts[k]);

        // 生命栏：RestTable[0] 为当前值，basePos[0] 为上限
        scratch[9] = RestTable[0] / 1000;
        scratch[10] = RestTable[0] / 100 % 10;
        scratch[11] = RestTable[0] / 10 % 10;
        scratch[12] = RestTable[0] % 10;
        for (k = l; k < 4; k++)
            drawDigit(g, 31 + k * 5 + offset / 2 + 20, baseY2 + rowHeight * 3 + 2, scratch[9 + k]);

        drawSpriteClipped(g, bannerImages2[0], 55 + offset / 2 + 20, baseY2 + rowHeight * 3 + 3, 83, 32, 7, 7);
        scratch[9] = basePos[0] / 1000;
        scratch[10] = basePos[0] / 100 % 10;
        scratch[11] = basePos[0] / 10 % 10;
        scratch[12] = basePos[0] % 10;
        for (k = l; k < 4; k++)
            drawDigit(g, 61 + k * 5 + offset / 2 + 20, baseY2 + rowHeight * 3 + 2, scratch[9 + k]);

        // Bar width is value*2/300, so each full pixel is 150 points. With a maximum of 1500 the
        // backing is 10+2 = 12 px. It starts 1 px further left than the fill, so a full 10 px fill
        // leaves a 1 px edge on each side.
        scratch[9] = (RestTable[0] << 1) / 300;
        scratch[10] = (basePos[0] << 1) / 300 + 2;
        g.setColor(146, 0, 0);
        g.fillRect(((Canvas) this).getWidth() / 2 - 59 + 5 + offset / 2 + 20 + 11, baseY2 + rowHeight * 3 + 10, scratch[10], 8);
        if (scratch[9] > 0) {
            g.setColor(255, 36, 85);
            g.fillRect(((Canvas) this).getWidth() / 2 - 58 + 5 + offset / 2 + 20 + 11, baseY2 + rowHeight * 3 + 12, scratch[9], 4);
        }
        // 精神栏：basePos[1] 为当前值，basePos[2] 为上限
        scratch[9] = basePos[1] / 1000;
        scratch[10] = basePos[1] / 100 % 10;
        scratch[11] = basePos[1] / 10 % 10;
        scratch[12] = basePos[1] % 10;
        for (k = l; k < 4; k++)
            drawDigit(g, 31 + k * 5 + offset / 2 + 20, baseY2 + rowHeight * 3 + 24 + 2, scratch[9 + k]);

        drawSpriteClipped(g, bannerImages2[0], 55 + offset / 2 + 20, baseY2 + rowHeight * 3 + 24 + 3, 83, 32, 7, 7);
        scratch[9] = basePos[2] / 1000;
        scratch[10] = basePos[2] / 100 % 10;
        scratch[11] = basePos[2] / 10 % 10;
        scratch[12] = basePos[2] % 10;
        for (k = l; k < 4; k++) {
            drawDigit(g, 61 + k * 5 + offset / 2 + 20, baseY2 + rowHeight * 3 + 24 + 2, scratch[9 + k]);
        }

        // Same scale as the upper bar: 150 points per pixel, with 2 px of backing margin.
        scratch[9] = (basePos[1] << 1) / 300;
        scratch[10] = (basePos[2] << 1) / 300 + 2;
        g.setColor(146, 0, 0);
        g.fillRect(((Canvas) this).getWidth() / 2 - 59 + 5 + offset / 2 + 20 + 11, baseY2 + rowHeight * 3 + 24 + 10, scratch[10], 8);
        if (scratch[9] > 0) {
            g.setColor(255, 36, 85);
            g.fillRect(((Canvas) this).getWidth() / 2 - 58 + 5 + offset / 2 + 20 + 11, baseY2 + rowHeight * 3 + 24 + 12, scratch[9], 4);
        }
        g.translate(0 - (((Canvas) this).getWidth() - 120) / 2, 0);
    }

    private void drawAbout(Graphics g) {
        drawBackground(g);
        drawButton(g, "\u5173\u4E8E", 6);
        // Anchor 17 is HCENTER|TOP, so the image is centred horizontally and vertically centred in
        // the height minus 16.
        g.drawImage(aboutImage, ((Canvas) this).getWidth() / 2, (((Canvas) this).getHeight() - 16 - aboutImage.getHeight()) / 2, 17);
    }

    private void drawSkillInfo(Graphics g) {
        String skillName = "";
        String keyHint = "";
        // armorLevel outside 0..3 leaves both strings empty.
        switch (armorLevel) {
            case 0:
                skillName = "\u9752\u9F99\u72C2\u5578";
                keyHint = "1 \u6216 3";
                break;

            case 1:
                skillName = "\u6D51\u5143\u4E00\u51FB";
                keyHint = "\u51FB\u6253+\u51FB\u6253+\u4E0B";
                break;

            case 2:
                skillName = "\u731B\u864E\u51FA\u95F8";
                // The key hint follows facing: 1 shows the right-arrow sequence, any other value
                // the left.
                if (unitFacing[0] == 1) keyHint = "->(6)+->(6)+\u51FB\u6253";
                else keyHint = "<-(4)+<-(4)+\u51FB\u6253";
                break;

            case 3:
                skillName = "\u6012\u9876\u4E5D\u5929";
                keyHint = "\u51FB\u6253+\u51FB\u6253+\u4E0A";
                break;
        }
        drawBackground(g);
        baseY2 = (((Canvas) this).getHeight() - 16 - 115) / 2 + 18;
        g.translate((((Canvas) this).getWidth() - 120) / 2, 0);
        drawPanel(g, 4, baseY2 - 22, 112, 20);
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(36, 73, 85);
        g.fillRect(8, baseY2 + 1, 104, 63);
        g.setColor(146, 146, 171);
        g.drawRect(7, baseY2, 105, 64);
        drawPanel(g, 4, baseY2 + 67, 112, 28);
        g.setColor(16767744);
        // The translation is undone before the strings because they are centred on the full canvas
        // width.
        g.translate(0 - (((Canvas) this).getWidth() - 120) / 2, 0);
        g.drawString(keyHint, ((Canvas) this).getWidth() / 2, baseY2 + 68 + 7 + 2 - 2, 17);
        g.setColor(0xffffff);
        g.drawString(skillName, ((Canvas) this).getWidth() / 2, baseY2 - 20 + 2, 17);
        drawEntities(g);
    }

    private void drawSkillPanel(Graphics g) {
        drawBackground(g);
        baseY2 = (((Canvas) this).getHeight() - 16 - 115) / 2 + 18;
        g.setFont(Font.getFont(0, 0, 8));
        g.translate((((Canvas) this).getWidth() - 120) / 2, 0);
        drawPanel(g, 4, baseY2 - 22, 112, 20);
        g.setColor(36, 73, 85);
        g.fillRect(8, baseY2 + 1, 104, 63);
        g.setColor(146, 146, 171);
        g.drawRect(7, baseY2, 105, 64);
        drawPanel(g, 4, baseY2 + 67, 112, 30);
        g.setColor(36, 73, 0);
        int k = 0;
        do {
            if (k >= 10) break;
            g.fillRect(28 + k * 5, baseY2 + 67 + 19, 3, 7);
            k++;
        } while (true);
        g.setColor(65280);
        k = 0;
        do {
            // Ten dim pips are drawn first, then the lit ones over them. A count above 10 draws
            // lit pips past the backing row.
            if (k >= cooldowns[cooldownSlot2[attackPhase]]) break;
            g.fillRect(28 + k * 5, baseY2 + 67 + 19, 3, 7);
            k++;
        } while (true);

        g.setColor(146, 0, 0);
        g.fillRect(78, baseY2 + 67 + 19, 14, 7);
        g.drawLine(78, baseY2 + 67 + 18, 91, baseY2 + 67 + 18);
        g.drawLine(78, baseY2 + 67 + 18 + 8, 91, baseY2 + 67 + 18 + 8);
        g.drawLine(77, baseY2 + 67 + 19, 77, baseY2 + 67 + 19 + 6);
        g.drawLine(92, baseY2 + 67 + 19, 92, baseY2 + 67 + 19 + 6);
        g.setColor(16767744);

        g.drawLine(78, baseY2 + 67 + 22, 80, baseY2 + 67 + 22);
        g.drawLine(79, baseY2 + 67 + 21, 79, baseY2 + 67 + 21 + 2);

        // Phases 0..2 show the cost's hundreds and tens digits from costs[3..5], e.g. 250 -> 2,5.
        // Phases 3 and 4 show cooldowns[1] or [2] as two digits.
        if (attackPhase < 3) {
            drawDigit(g, 81, baseY2 + 67 + 18, costs[3 + attackPhase] / 100);
            drawDigit(g, 86, baseY2 + 67 + 18, costs[3 + attackPhase] / 10 % 10);
        } else {
            drawDigit(g, 81, baseY2 + 67 + 18, cooldowns[attackPhase - 2] / 10);
            drawDigit(g, 86, baseY2 + 67 + 18, cooldowns[attackPhase - 2] % 10);
        }

        drawSpriteClipped(g, bannerImages2[0], 12, baseY2 + 67 + 5 + 2, 67, 50, 6, 6);
        drawSpriteClipped(g, bannerImages2[0], 102, baseY2 + 67 + 5 + 2, 67, 50, 6, 6);

        g.translate(0 - (((Canvas) this).getWidth() - 120) / 2, 0);

        g.setColor(0xffffff);
        // counters[3] is shown as two digits, so only 0..99 reads correctly.
        g.drawString("\u6280\u80FD\u70B9\u6570" + counters[3] / 10 + "" + counters[3] % 10, ((Canvas) this).getWidth() / 2, baseY2 - 20 + 2, 17);

        g.setColor(16767744);

        switch (attackPhase) {
            case 0:
                g.drawString("\u6D51\u5143\u4E00\u51FB", ((Canvas) this).getWidth() / 2, baseY2 + 68 + 2 + 2 - 2, 17);
                // actorFrame[0] is set during painting and must be set before drawEntities, which
                // draws with it.
                actorFrame[0] = 8;
                break;
            case 1:
                g.drawString("\u731B\u864E\u51FA\u95F8", ((Canvas) this).getWidth() / 2, baseY2 + 68 + 2 + 2 - 2, 17);
                actorFrame[0] = 7;
                break;
            case 2:
                g.drawString("\u6012\u9876\u4E5D\u5929", ((Canvas) this).getWidth() / 2, baseY2 + 68 + 2 + 2 - 2, 17);
                actorFrame[0] = 12;
                break;
            case 3:
                // The label changes once the level exceeds 9, the point where all ten pips are
                // lit.
                if (cooldowns[cooldownSlot2[attackPhase]] > 9) {
                    g.drawString("\u751F\u547D\u6700\u5927", ((Canvas) this).getWidth() / 2, baseY2 + 68 + 2 + 2 - 2, 17);
                } else {
                    g.drawString("\u751F\u547D+", ((Canvas) this).getWidth() / 2, baseY2 + 68 + 2 + 2 - 2, 17);
                }
                actorFrame[0] = 0;
                break;
            case 4:
                if (cooldowns[cooldownSlot2[attackPhase]] > 9) {
                    g.drawString("\u6C14\u529B\u6700\u5927", ((Canvas) this).getWidth() / 2, baseY2 + 68 + 2 + 2 - 2, 17);
                } else {
                    g.drawString("\u7CBE\u795E+", ((Canvas) this).getWidth() / 2, baseY2 + 68 + 2 + 2 - 2, 17);
                }
                actorFrame[0] = 0;
                break;
        }
        drawEntities(g);
    }

    private void drawStory(Graphics g) {
        int i = -1;
        String s = null;
        drawBackground(g);
        scratch[2] = 0;
        // 文本各行以 & 分隔，向上滚动
        do {
            // storyText must contain at least introTextIndex '&' terminators. Otherwise indexOf
            // returns -1 and the substring bounds become invalid.
            if (scratch[2] >= introTextIndex) break;
            // Each line is 15 px tall. scratch[1] is the top of the text and moves up 2 px per
            // frame.
            scratch[3] = scratch[1] + scratch[2] * 15;
            if (scratch[3] > -15) {
                s = storyText;
                i++;
                // Arguments are evaluated left to right, so the start index is the old i and i
                // then becomes the index of this line's '&'. i starts at -1, so the first line
                // begins at 0.
                drawOutlinedText(g, s.substring(i, i = storyText.indexOf("&", i)), 28, scratch[3] + 2, Font.getFont(0, 0, 8), 16767744, 20);
            } else {
                // Lines already above the top are not drawn, but i must still advance past their
                // '&' so later lines start at the right index.
                i = storyText.indexOf("&", ++i);
            }
            scratch[2]++;
        } while (true);
        scratch[1] -= 2;
        // scratch[3] holds the y of the last line here. Once that line is fully off the top, the
        // story ends. If introTextIndex is 0 the loop never runs and scratch[3] keeps its earlier
        // value.
        if (scratch[3] < -15) {
            scratch[4] = 26;
            setState(1, 20);
        }
    }

    private void drawChapterOrCredits(Graphics g) {
        int i = 0;
        int j;
        rowHeight = 18;
        int k = -1;
        String s = null;
        drawBackground(g);
        g.setFont(Font.getFont(0, 0, 8));
        switch (stageIndex2) {
            case 0:
                s = "\u96EA\u539F\u8E0F\u8DEF";
                break;

            case 1:
                s = "\u8840\u6218\u5C71\u5773";
                break;

            case 2:
                s = "\u654C\u8425\u7A81\u56F4";
                break;

            case 3:
                s = "\u5F3A\u653B\u57CE\u4E0B";
                break;

            case 4:
                s = "\u673A\u5173\u91CD\u91CD";
                break;

            case 5:
                s = "\u6700\u540E\u4E00\u7AD9";
                break;
            default:
                s = "\u5C3E\u58F0";
                break;
        }
        // 999 selects the credits roll, whose title comes from the default case. Every other value
        // draws a chapter card, including values above 5, which get the default text.
        if (stageIndex2 != 999) {
            drawButton(g, "\u7B2C" + (stageIndex2 + 1) + "\u7AE0", 16);
            // The panel is 34 px wider than the title and centred on both axes.
            j = Font.getFont(0, 0, 8).stringWidth(s) + 34;
            drawPanel(g, (((Canvas) this).getWidth() - j) / 2, (((Canvas) this).getHeight() - 20) / 2, j, 20);
            g.setColor(16767744);
            g.drawString(s, ((Canvas) this).getWidth() / 2, (((Canvas) this).getHeight() - 20) / 2 + 2, 17);
            return;
        }
        // 999 表示片尾字幕
        j = 0;
        drawButton(g, s, 8);
        // The credits scroll up 4 px per frame. They stop once the top reaches height/2 - 233, and
        // then the closing text is drawn.
        scratch[6] -= 4;
        if (scratch[6] < ((Canvas) this).getHeight() / 2 - 233) {
            scratch[6] = ((Canvas) this).getHeight() / 2 - 233;
            scratch[4] = 0;
            drawOutlinedText(g, "-\u6545\u4E8B\u7ED3\u675F-", ((Canvas) this).getWidth() / 2, ((Canvas) this).getHeight() / 2, Font.getFont(0, 0, 8), 0xffffff, 17);
        }
        for (int line = 0; line < creditLineCount; line++) {
            scratch[3] = (scratch[6] - 10) + line * rowHeight + j;
            // Lines are drawn only below height/2 - 30. Lines above it are skipped but their '&'
            // is still consumed, so the index stays in step.
            if (scratch[3] > (((Canvas) this).getHeight() / 2 - 30) + j) {
                s = creditsText;
                k++;
                drawOutlinedText(g, s.substring(k, k = creditsText.indexOf("&", k)), ((Canvas) this).getWidth() / 2, scratch[3] + 2, Font.getFont(0, 0, 8), 0xffffff, 17);
            } else {
                k = creditsText.indexOf("&", ++k);
            }
        }
        // The stats rows follow the last credit line at rowHeight spacing, starting two rows below
        // it. Each row uses the same visibility cut as the credit lines.
        i = 2;
        if (scratch[3] + i * rowHeight > (((Canvas) this).getHeight() / 2 - 30) + j) {
            drawOutlinedText(g, "\u7B49\u7EA7", ((Canvas) this).getWidth() / 2 - 52, scratch[3] + i * rowHeight, Font.getFont(0, 0, 8), 0xffffff, 20);
            for (k = 0; k < 2; k++)
                drawDigit(g, ((Canvas) this).getWidth() / 2 + 52 - 14 + k * 7, scratch[3] + i * rowHeight + 3, scratch[9 + k]);
        }
        i++;
        if (scratch[3] + i * rowHeight > (((Canvas) this).getHeight() / 2 - 30) + j) {
            drawOutlinedText(g, "\u95EF\u5173\u6B21\u6570", ((Canvas) this).getWidth() / 2 - 52, scratch[3] + i * rowHeight, Font.getFont(0, 0, 8), 0xffffff, 20);
            k = chapterStats[1];
            drawDigit(g, ((Canvas) this).getWidth() / 2 + 52 - 28, scratch[3] + i * rowHeight + 3, k / 1000);
            drawDigit(g, ((Canvas) this).getWidth() / 2 + 52 - 21, scratch[3] + i * rowHeight + 3, k / 100 % 10);
            drawDigit(g, ((Canvas) this).getWidth() / 2 + 52 - 14, scratch[3] + i * rowHeight + 3, k % 100 / 10);
            drawDigit(g, ((Canvas) this).getWidth() / 2 + 52 - 7, scratch[3] + i * rowHeight + 3, k % 10);
        }
        i++;
        if (scratch[3] + i * rowHeight > (((Canvas) this).getHeight() / 2 - 30) + j) {
            drawOutlinedText(g, "\u6B7C\u706D", ((Canvas) this).getWidth() / 2 - 52, scratch[3] + i * rowHeight, Font.getFont(0, 0, 8), 0xffffff, 20);
            // deathCounts slots 3 to 11 are drawn as one digit each, as in the stats panel, with
            // one more leading slot.
            for (k = 3; k < 12; k++)
                drawDigit(g, ((Canvas) this).getWidth() / 2 + 52 - 84 + k * 7, scratch[3] + i * rowHeight + 3, deathCounts[k]);
        }
        i++;
        if (scratch[3] + i * rowHeight > (((Canvas) this).getHeight() / 2 - 30) + j) {
            k = scratch[3] + i * rowHeight + 3;
            drawOutlinedText(g, "\u65F6\u95F4", ((Canvas) this).getWidth() / 2 - 52, k - 3, Font.getFont(0, 0, 8), 0xffffff, 20);
            drawDigit(g, ((Canvas) this).getWidth() / 2 + 52 - 56, k, timeCounters[3]);
            drawDigit(g, ((Canvas) this).getWidth() / 2 + 52 - 49, k, timeCounters[4]);
            drawDigit(g, ((Canvas) this).getWidth() / 2 + 52 - 35, k, timeCounters[5]);
            drawDigit(g, ((Canvas) this).getWidth() / 2 + 52 - 28, k, timeCounters[6]);
            drawDigit(g, ((Canvas) this).getWidth() / 2 + 52 - 14, k, timeCounters[1]);
            drawDigit(g, ((Canvas) this).getWidth() / 2 + 52 - 7, k, timeCounters[2]);
            drawSpriteClipped(g, bannerImages2[0], ((Canvas) this).getWidth() / 2 + 52 - 42, k, 84, 0, 3, 7);
            drawSpriteClipped(g, bannerImages2[0], ((Canvas) this).getWidth() / 2 + 52 - 21, k, 84, 0, 3, 7);
        }
        i++;
        if (scratch[3] + i * rowHeight > (((Canvas) this).getHeight() / 2 - 30) + j) {
            drawOutlinedText(g, "\u6392\u884C", ((Canvas) this).getWidth() / 2 - 52, scratch[3] + i * rowHeight, Font.getFont(0, 0, 8), 0xffffff, 20);
            for (k = 0; k < 5; k++) {
                // timeCounters[9] of the five icons use the first sprite and the rest use the
                // second. Values above 5 still show five.
                if (timeCounters[9] > k)
                    drawSpriteClipped(g, bannerImages2[0], ((Canvas) this).getWidth() / 2 + 52 - 55 + k * 11, scratch[3] + i * rowHeight, 61, 32, 11, 11);
                else
                    drawSpriteClipped(g, bannerImages2[0], ((Canvas) this).getWidth() / 2 + 52 - 55 + k * 11, scratch[3] + i * rowHeight, 72, 32, 11, 11);
            }
        }
        i++;
        if (scratch[3] + i * rowHeight > (((Canvas) this).getHeight() / 2 - 30) + j) {
            drawOutlinedText(g, "\u6280\u80FD\u70B9\u6570", ((Canvas) this).getWidth() / 2 - 52, scratch[3] + i * rowHeight, Font.getFont(0, 0, 8), 0xffffff, 20);
            drawDigit(g, ((Canvas) this).getWidth() / 2 + 52 - 14, scratch[3] + i * rowHeight + 3, 0);
            drawDigit(g, ((Canvas) this).getWidth() / 2 + 52 - 7, scratch[3] + i * rowHeight + 3, timeCounters[9] % 10);
        }
        i++;
        if (scratch[3] + i * rowHeight > (((Canvas) this).getHeight() / 2 - 30) + j)
            drawOutlinedText(g, "\u661F\u6CB3\u5DE5\u4F5C\u5BA4", ((Canvas) this).getWidth() / 2, scratch[3] + i * rowHeight + 10, Font.getFont(0, 0, 8), 16767744, 17);
    }

}
