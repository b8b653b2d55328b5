import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Drawing code for the background, the title button and the menu, help and options screens.
// drawPanel, drawSpriteClipped, drawOutlinedText and randomRange are declared elsewhere in the class.
public class GameCanvas extends FullCanvas
    implements Runnable
{

    /**
     * Draws an 80x18 panel centred across the screen with white text 2 px below its top; anchor 17
     * is HCENTER|TOP.
     */
    private void drawButton(Graphics g, String text, int y)
    {
        drawPanel(g, (getWidth() - 80) / 2, y, 80, 18);
        g.setFont(Font.getFont(0, 0, 8));
        g.setColor(16777215);
        g.drawString(text, getWidth() / 2, y + 2, 17);
    }

    private void drawBackground(Graphics g)
    {
        int ih = backgroundImages[1].getHeight();
        // Resets the clip to the full screen so the background is never cut by a clip left from
        // earlier drawing.
        g.setClip(0, 0, getWidth(), getHeight());
        // Fills 8 rows of 32x16 tiles upward from the bottom edge. Six columns cover 192 px,
        // whatever the screen width.
        for(int j = 0; j < 8; j++)
        {
            for(int i = 0; i < 6; i++)
                g.drawImage(effectImages[3], 0 + 32 * i, getHeight() - 16 * (j + 1), 20);
        }

        for(int i = 0; i < 6; i++)
            g.drawImage(backgroundImages[0], 0 + 32 * i, 0, 20);

        // The two halves of the sprite (83 and 84 px wide) swap sides every third frame, and each
        // gets randomRange(0, 1) of vertical jitter.
        if(animFrame % 3 == 0)
        {
            drawSpriteClipped(g, backgroundImages[1], getWidth() / 5 - 30, (getHeight() - ih) + randomRange(0, 1), 0, 0, 83, 40);
            drawSpriteClipped(g, backgroundImages[1], getWidth() * 3 / 5, (getHeight() - ih) + randomRange(0, 1), 83, 0, 84, 40);
        } else
        {
            drawSpriteClipped(g, backgroundImages[1], getWidth() / 5 - 30, (getHeight() - ih) + randomRange(0, 1), 83, 0, 84, 40);
            drawSpriteClipped(g, backgroundImages[1], getWidth() * 3 / 5, (getHeight() - ih) + randomRange(0, 1), 0, 0, 83, 40);
        }
    }

    /**
     * Draws the menu chosen by screenState. Each screen keeps its cursor in its own field, so
     * switching screens keeps each position. count must not exceed the length of the label array
     * it reads.
     */
    private void drawMenu(Graphics g)
    {
        int ys = 0;
        String sh1 = "";
        String sb = "";
        byte cursorp = 0;
        // Six visible rows, or seven when there is no header button.
        byte ctshow = 6;
        String items = "";
        int count = 0;
        switch(screenState)
        {
        default:
            break;

        case 11: // '\013'
            cursorp = attackPhase;
            count = 6;
            for(int i = 0; i < count; i++)
                items = (new StringBuffer()).append(items).append(skillNamesB[i]).append("&").toString();

            sh1 = "";
            // sb is never drawn. It only sets the panel width, so it must be at least as wide as
            // every item in its menu.
            sb = "浑元一击";
            break;

        case 100: // 'd'
            cursorp = exitCursor;
            count = 6;
            for(int i = 0; i < count; i++)
                items = (new StringBuffer()).append(items).append(continueMenuLabels[i]).append("&").toString();

            sh1 = "";
            sb = "说明";
            break;

        case 4: // '\004'
            cursorp = comboState;
            count = 6;
            for(int i = 0; i < count; i++)
                items = (new StringBuffer()).append(items).append(mainMenuItems[i]).append("&").toString();

            sh1 = "";
            sb = "说明";
            break;

        case 14: // '\016'
            cursorp = armorLevel;
            count = 5;
            for(int i = 0; i < count; i++)
                items = (new StringBuffer()).append(items).append(skillItems[i]).append("&").toString();

            sh1 = "";
            sb = "浑元一击";
            break;

        case 12: // '\f'
            cursorp = modeSelection;
            count = 2;
            for(int i = 0; i < count; i++)
                items = (new StringBuffer()).append(items).append(modeItems[i]).append("&").toString();

            sh1 = "开始";
            sb = "战役模式";
            break;
        }
        // items holds "A&B&...&", with each label ending in '&'. j sits on the previous '&', so
        // after j++ the substring runs up to the next '&'. Example: "AB&CD&" gives "AB" (0..2),
        // then "CD" (3..5). A label that contains '&' would split in two.
        int j = -1;
        drawBackground(g);
        if(!sh1.equals(""))
        {
            // Centres a 34 px header plus 22 px rows within the height minus 16. Example: height
            // 208, count 2 gives (192 - 78) / 2 + 34 = 91, with the button at 57.
            baseY2 = (getHeight() - 16 - (34 + 22 * count)) / 2 + 34;
            if(baseY2 >= 0)
            {
                drawButton(g, sh1, baseY2 - 34);
            } else
            {
                // The menu does not fit. ys turns on clipping to ctshow rows and the blinking
                // scroll arrows.
                drawButton(g, sh1, 0);
                ys = 1;
                baseY2 = 4;
            }
        } else
        {
            ctshow++;
            // Example: height 208, count 6 gives (192 - 132) / 2 + 2 = 32.
            baseY2 = (getHeight() - 16 - 22 * count) / 2 + 2;
            if(baseY2 < 0)
            {
                ys = 1;
                baseY2 = 4;
            }
        }
        byte cta = 0;
        int h1 = 18;
        int w1 = Font.getFont(0, 0, 8).stringWidth(sb) + 34;
        rowHeight = h1 + 4;
        byte pos = 0;
        // Scrolls up so the cursor row stays within the first ctshow rows. The byte cast wraps
        // once the offset exceeds 127, which is more than five 22 px rows.
        if(cursorp >= ctshow)
            pos = (byte)(rowHeight * (cursorp - ctshow + 1));
        // When ys is set, rows past ctshow * rowHeight are skipped.
        for(int i = 0; i < count && (ys == 0 || (baseY2 - pos) + rowHeight * cta <= rowHeight * ctshow); i++)
        {
            drawPanel(g, (getWidth() - w1) / 2, (baseY2 - 6) - pos + rowHeight * cta, w1, h1);
            g.setColor(16767744);
            g.setFont(Font.getFont(0, 0, 8));
            j++;
            g.drawString(items.substring(j, j = items.indexOf('&', j)), getWidth() / 2, ((baseY2 - 6) - pos + rowHeight * cta) + 2, 17);
            int skoffy = 0;
            // On two of every three frames, the selected row's markers use the tile 6 px to the
            // right, which makes them flicker.
            if(animFrame % 3 > 0 && cursorp == i)
                skoffy = 6;
            drawSpriteClipped(g, bannerImages2[0], (getWidth() - w1) / 2 + 5, (((baseY2 - 6) - pos + h1 / 2) - 3) + rowHeight * cta, 61 + skoffy, 50, 6, 6);
            drawSpriteClipped(g, bannerImages2[0], ((getWidth() - w1) / 2 + w1) - 11, (((baseY2 - 6) - pos + h1 / 2) - 3) + rowHeight * cta, 61 + skoffy, 50, 6, 6);
            if(cursorp == i)
            {
                drawSpriteClipped(g, bannerImages2[0], (getWidth() - w1) / 2 - 26, (((baseY2 - 6) - pos + h1 / 2) - 4) + rowHeight * cta, 61, 56, 25, 8);
                drawSpriteClipped(g, bannerImages2[0], ((getWidth() - w1) / 2 + w1) + 1, (((baseY2 - 6) - pos + h1 / 2) - 4) + rowHeight * cta, 61, 64, 25, 8);
            }
            if(ys != 0 && animFrame % 6 > 2)
            {
                drawSpriteClipped(g, bannerImages2[0], getWidth() - 7, baseY2 + 5, 61, 43, 11, 7);
                drawSpriteClipped(g, bannerImages2[0], getWidth() - 7, (baseY2 + rowHeight * ctshow) - 10, 61, 50, 11, 7);
            }
            cta++;
        }

    }

    private void drawHelp(Graphics g)
    {
        rowHeight = 18;
        barX = 28;
        // Centres seven 18 px text rows vertically. helpPage runs from 0 to 3.
        baseY2 = (getHeight() - rowHeight * 7) / 2;
        drawBackground(g);
        drawButton(g, "说明", 6);
        switch(helpPage)
        {
        case 0: // '\0'
            drawOutlinedText(g, "移动：方向键", barX, baseY2 + rowHeight * 0, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "/2；4；6；8", barX, baseY2 + rowHeight * 1, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "攻击/吃：5", barX, baseY2 + rowHeight * 2, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "青龙狂啸：1，3", barX, baseY2 + rowHeight * 3, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "状态：*", barX, baseY2 + rowHeight * 4, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "技能：#", barX, baseY2 + rowHeight * 5, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "呼叫菜单：左软键", barX, baseY2 + rowHeight * 6, Font.getFont(0, 0, 8), 16767744, 20);
            break;

        case 1: // '\001'
            drawOutlinedText(g, "战役模式：", barX, baseY2 + rowHeight * 0, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "必须完成每一个章节的", barX, baseY2 + rowHeight * 1, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "任务，您可以通过经验", barX, baseY2 + rowHeight * 2, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "值来提升关羽的等级。", barX, baseY2 + rowHeight * 3, Font.getFont(0, 0, 8), 16767744, 20);
            break;

        case 2: // '\002'
            drawOutlinedText(g, "技巧：", barX, baseY2 + rowHeight * 0, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "在关羽使用青龙狂啸（", barX, baseY2 + rowHeight * 1, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "数字键1，3）时气力条", barX, baseY2 + rowHeight * 2, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "会减少，您可以利用连", barX, baseY2 + rowHeight * 3, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "续快速的攻击将其重新", barX, baseY2 + rowHeight * 4, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "填满。", barX, baseY2 + rowHeight * 5, Font.getFont(0, 0, 8), 16767744, 20);
            break;

        case 3: // '\003'
            drawOutlinedText(g, "恢复：", barX, baseY2 + rowHeight * 0, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "您可以利用技能点数来", barX, baseY2 + rowHeight * 1, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "增加生命和气力的最大", barX, baseY2 + rowHeight * 2, Font.getFont(0, 0, 8), 16767744, 20);
            drawOutlinedText(g, "值。", barX, baseY2 + rowHeight * 3, Font.getFont(0, 0, 8), 16767744, 20);
            break;
        }
        // The page arrows appear only when a previous or next page exists.
        if(helpPage > 0)
            drawSpriteClipped(g, bannerImages2[0], getWidth() / 2 - 44, getHeight() - 16 - 12, 60, 0, 12, 7);
        if(helpPage < 3)
            drawSpriteClipped(g, bannerImages2[0], getWidth() / 2 + 44 - 10, getHeight() - 16 - 12, 72, 0, 12, 7);
    }

    private void drawOptions(Graphics g)
    {
        String sh2 = "开/关";
        drawBackground(g);
        int w1 = 120;
        int h1 = 20;
        rowHeight = h1 + 3;
        barX = (getWidth() - w1) / 2;
        // 94 is the 25 px header plus three 23 px rows. Example: height 208 gives (192 - 94) / 2 +
        // 25 = 74, with the button at 49.
        baseY2 = (getHeight() - 16 - 94) / 2 + 25;
        drawButton(g, "选项", baseY2 - 25);
        for(int i = 0; i < 3; i++)
        {
            drawPanel(g, barX, baseY2 + rowHeight * i, w1, h1);
            int skoffy = 0;
            if(animFrame % 3 > 0 && eventStep == i)
                skoffy = 6;
            drawSpriteClipped(g, bannerImages2[0], barX + 5, (baseY2 + h1 / 2) - 3 + rowHeight * i, 61 + skoffy, 50, 6, 6);
            drawSpriteClipped(g, bannerImages2[0], (barX + w1) - 11, (baseY2 + h1 / 2) - 3 + rowHeight * i, 61 + skoffy, 50, 6, 6);
        }

        g.setColor(16767744);
        g.drawString("速度", barX + 18, baseY2 + 2, 20);
        g.drawString("声音", barX + 18, baseY2 + rowHeight + 2, 20);
        g.drawString("重置数据", getWidth() / 2, baseY2 + rowHeight * 2 + 2, 17);
        g.setColor(36, 73, 0);
        g.drawString(sh2, (barX + w1) - 18, baseY2 + rowHeight + 2, 24);
        // Five empty 3x7 slots spaced 4 px apart. lifeCounts[0] of them are then filled green, so
        // values above 5 draw past the slots.
        for(int i = 0; i < 5; i++)
        {
            g.setColor(36, 73, 0);
            g.fillRect((((barX + w1) - 44) + (i << 2)), baseY2 + 5, 3, 7);
        }

        for(int i = 1; i <= lifeCounts[0]; i++)
        {
            g.setColor(0, 255, 0);
            g.fillRect((((barX + w1) - 44) + (i - 1 << 2)), baseY2 + 5, 3, 7);
        }

        g.setColor(16777215);
        // A minus sign left of the bar, then a plus sign right of it. The vertical stroke crosses
        // the horizontal one at its midpoint, y + 8.
        g.drawLine((barX + w1) - 51, baseY2 + 8, (barX + w1) - 51 + 4, baseY2 + 8);
        g.drawLine((barX + w1) - 23, baseY2 + 8, (barX + w1) - 23 + 4, baseY2 + 8);
        g.drawLine((barX + w1) - 21, baseY2 + 6, (barX + w1) - 21, baseY2 + 6 + 4);
        // The zero value is drawn right-aligned at the label's right edge. Otherwise the other
        // label starts where sh2 would begin.
        if(lifeCounts[1] == 0)
            g.drawString("关", (barX + w1) - 18, baseY2 + rowHeight + 2, 24);
        else
            g.drawString("开", ((barX + w1) - 18) - Font.getFont(0, 0, 8).stringWidth(sh2), baseY2 + rowHeight + 2, 20);
        drawSpriteClipped(g, bannerImages2[0], 10, getHeight() - 16 - 10, 60, 0, 12, 7);
        drawSpriteClipped(g, bannerImages2[0], getWidth() - 10 - 10, getHeight() - 16 - 10, 72, 0, 12, 7);
    }

    private static final String mainMenuItems[] = {
        "\u5F00\u59CB", "\u8BF4\u660E", "\u72B6\u6001", "\u9009\u9879", "\u5173\u4E8E", "\u9000\u51FA"
    };
    private static final String continueMenuLabels[] = {
        "\u7EE7\u7EED", "\u8BF4\u660E", "\u72B6\u6001", "\u9009\u9879", "\u5173\u4E8E", "\u9000\u51FA"
    };
    private static final String modeItems[] = {
        "\u6218\u5F79\u6A21\u5F0F", "\u8BAD\u7EC3\u6A21\u5F0F"
    };
    private static final String skillItems[] = {
        "\u9752\u9F99\u72C2\u5578", "\u6D51\u5143\u4E00\u51FB", "\u731B\u864E\u51FA\u95F8", "\u6012\u9876\u4E5D\u5929", "\u9000\u51FA"
    };
    private static final String skillNamesB[] = {
        "\u6D51\u5143\u4E00\u51FB", "\u731B\u864E\u51FA\u95F8", "\u6012\u9876\u4E5D\u5929", "\u751F\u547D+", "\u7CBE\u795E+", "\u9000\u51FA"
    };
    private Image hudImages[] = new Image[2];
    private Image bannerImages2[] = new Image[2];
    private Image bannerImages[] = new Image[2];
    private Image backgroundImages[] = new Image[2];
    private Image effectImages[] = new Image[5];
    private int screenState;
    private int barX;
    private int baseY2;
    private int rowHeight;
    private int cursor = 0;
    private int animFrame = 0;
    private byte comboState = 0;
    private byte modeSelection = 0;
    private byte armorLevel = 0;
    private byte attackPhase = 0;
    private byte eventStep = 0;
    private byte helpPage = 0;
    private byte exitCursor = 0;
    private static final byte frameTable[][] = {
        {
            4, 5, 6
        }, {
            1, 3, 5
        }, {
            1, 3, 5
        }
    };
    private int lifeCounts[] = new int[3];
    private boolean isRunning = false;

}
