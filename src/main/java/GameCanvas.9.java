import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends FullCanvas implements java.lang.Runnable {

	private byte[][] mapState = new byte[6][11]; // filled from formationGrid in initStage

	private Image[] hudImages = new Image[2];
	private Image[] bannerImages2 = new Image[2];
	private Image[] altImages = new Image[2];
	private Image[][] spriteSheets = new Image[2][7];

	private int columnCount;
	private int rowCount;
	private int baseY = 0;
	private int scrollX = 0;

	private int scrollY = 0;
	private int levelEnd = 0;
	private int focusIndex = 0;
	private int bottomLimit = 0;
	private int horizonY = 0;
	private int cursor = 0;
	private int bounceTimer = 0;
	private int chapterIndex = 0;
	private int stageIndex2 = 0;
	private int stageIndex = 0;
	private int selectedUnit = -1;
	private boolean gameOver = false;
	private boolean hasBlockA = false;
	private boolean hasBlockB = false;
	private boolean dirtyFlag = false;
	private boolean battleStarted = false;
	private static final byte[][] lookupTable = { { 4, 5, 6 }, { 1, 3, 5 }, { 1, 3, 5 } };
	private byte[] objectData = null;
	private byte[] spawnData = null;
	private int[] chapterStats = new int[2];
	private int[] lifeCounts = new int[3];
	private int[] timeCounters = new int[10];
	private int[] basePos = new int[5];
	private int[] cooldowns = new int[8];
	private int[] capacities = new int[8];
	private int[][] offsets = new int[8][2];
	private int[] columnOffsets = new int[7];
	private int[] columnTileIndex = new int[7];
	private int[] cityGarrisons = new int[6];
	private int[] cityFood = new int[6];
	private int energy;
	private int[] drawOrder = new int[60];
	private int[] unitType = new int[60];
	private int[] posX = new int[60];
	private int[] posY = new int[60];
	private int[] enemyType = new int[60];
	private int[] unitState = new int[60];
	private int[] unitTimer = new int[60];
	private int[] actorFrame = new int[60];
	private int[] actorMode = new int[60];
	private int[] unitFacing = new int[60];
	private int[] actorFlag = new int[60];
	private int[] actorCooldown = new int[60];
	private int[] actorVelocity = new int[60];
	private int[] unitHealth = new int[60];
	private int[] actorBehavior = new int[60];
	private boolean battleWon = false;
	private byte difficulty = 2;
	int[] keyBuffer = new int[80];
	int[] particleBaseX = new int[80];
	int[] particleY = new int[80];
	int[] particleSize = new int[80];

	private void drawPanel(Graphics graphics, int x, int y, int width, int height) {
		graphics.setColor(3342438);
		graphics.fillRoundRect(x, y, width, height, 8, 8);
		graphics.setColor(16750848);
		// Two outlines offset by one pixel each way thicken the side edges.
		graphics.drawRoundRect(x - 1, y, width - 1, height - 1, 8, 8);
		graphics.drawRoundRect(x + 1, y, width - 1, height - 1, 8, 8);
		// corner pieces from the banner sheet
		this.drawSpriteClipped(graphics, this.bannerImages2[0], x - 1, y - 1, 44, 60, 8, 8);
		this.drawSpriteClipped(graphics, this.bannerImages2[0], x - 1, y + height - 7, 44, 68, 8, 8);
		this.drawSpriteClipped(graphics, this.bannerImages2[0], x + width - 7, y - 1, 52, 60, 8, 8);
		this.drawSpriteClipped(graphics, this.bannerImages2[0], x + width - 7, y + height - 7, 52, 68, 8, 8);
	}

	/**
	 * Mode 0 draws normally, and any other mode draws the image mirrored.
	 */
	private void drawImageMode(Graphics graphics, Image image, int x, int y, int mode) {
		DirectGraphics directGraphics = DirectUtils.getDirectGraphics(graphics);
		if (mode == 0) {
			graphics.drawImage(image, x, y, 20);
		} else {
			// 8192 = horizontal flip
			directGraphics.drawImage(image, x, y, 20, 8192);
		}

	}

	/**
	 * The image is shifted so its (srcX, srcY) lands at (x, y), and the clip keeps only the width
	 * by height cell. The clip is then reset to the full screen, so any earlier clip is lost.
	 */
	private void drawSpriteClipped(Graphics graphics, Image image, int x, int y, int srcX, int srcY, int width, int height) {
		graphics.setClip(x, y, width, height);
		graphics.drawImage(image, x - srcX, y - srcY, 20);
		graphics.setClip(0, 0, this.getWidth(), this.getHeight());
	}

	private void drawDigit(Graphics graphics, int x, int y, int digit) {
		// Digits are 6x9 cells along the top of the sheet, so digit 3 starts at srcX 18.
		this.drawSpriteClipped(graphics, this.bannerImages2[0], x, y, digit * 6, 0, 6, 9);
	}

	private void drawOutlinedText(Graphics graphics, String text, int x, int y, Font font, int color, int anchor) {
		graphics.setFont(font);
		// Four one-pixel black copies form the outline under the coloured text.
		graphics.setColor(0);
		graphics.drawString(text, x - 1, y, anchor);
		graphics.drawString(text, x + 1, y, anchor);
		graphics.drawString(text, x, y - 1, anchor);
		graphics.drawString(text, x, y + 1, anchor);
		graphics.setColor(color);
		graphics.drawString(text, x, y, anchor);
	}

	// Lines in text are terminated by '&'
	private void drawTextLines(Graphics graphics, String text, int lineCount, int x, int y, int lineHeight, int anchor) {
		int end = -1;

		for (int line = 0; line < lineCount; ++line) {
			end = end + 1;
			// Java evaluates the begin index before the assignment, so each piece runs from just
			// past the previous '&' up to the next one. For example, "AB&CD&" with two lines draws
			// "AB" and "CD". The text needs at least lineCount '&' marks, or indexOf gives -1 and
			// substring throws.
			this.drawOutlinedText(graphics, text.substring(end, end = text.indexOf("&", end)), x, y + line * lineHeight, Font.getFont(0, 0, 8), 16777215, anchor);
		}

	}

	private void clearScreen(Graphics graphics, int color) {
		// The clip is reset first so an earlier clip cannot limit the fill. The font set here
		// stays in effect for later text.
		graphics.setClip(0, 0, this.getWidth(), this.getHeight());
		graphics.setColor(color);
		graphics.fillRect(0, 0, this.getWidth(), this.getHeight());
		graphics.setFont(Font.getFont(0, 0, 8));
	}

	private void initStage() {
		int row;
		int col;
		// Copied element by element, so later changes to mapState leave formationGrid as it is.
		for (row = 0; row < 6; ++row) {
			for (col = 0; col < 11; ++col) {
				this.mapState[row][col] = formationGrid[row][col];
			}
		}

		this.bounceTimer = 0;
		this.chapterIndex = 0;
		this.focusIndex = 0;
		this.scrollY = 10;
		// For example, a width of 176 gives 175/32+2 = 7 columns, which exactly fills
		// columnOffsets. Any width above 192 would index past its 7 entries.
		this.columnCount = (this.getWidth() - 1) / 32 + 2;

		for (row = 0; row < this.columnCount; ++row) {
			this.columnOffsets[row] = row * 32;
			this.columnTileIndex[row] = row % this.columnCount;
		}

		// A width of 176 gives 176/44+2 = 6, matching the 6-entry cityGarrisons and cityFood.
		// Widths above 219 overrun them.
		this.rowCount = (this.getWidth()) / 44 + 2;

		for (row = 0; row < this.rowCount; ++row) {
			this.cityGarrisons[row] = row * 44;
			this.cityFood[row] = row % this.rowCount;
		}

		this.hasBlockA = false;
		this.hasBlockB = false;
		this.dirtyFlag = false;
		this.gameOver = false;
		// For example, lifeCounts[0] = 3 gives (5-3)*30+20 = 80.
		this.baseY = (5 - this.lifeCounts[0]) * 30 + 20;
		this.advanceStage();
		this.unitHealth[0] = this.basePos[0];
		this.basePos[1] = this.basePos[2];
		this.cooldowns[0] = 0;
		this.selectedUnit = -1;
		// When stageIndex2 is 999 and the battle was not won, the stored stage is kept and the
		// entity, data and particle reset below is skipped.
		if (this.battleWon || this.stageIndex2 != 999) {
			this.stageIndex2 = this.chapterStats[0];
		}

		this.timeCounters[0] = 0;

		for (row = 0; row < 8; ++row) {
			for (col = 0; col < 2; ++col) {
				this.offsets[row][col] = 0;
			}
		}

		if (this.stageIndex2 != 999) {
			this.scrollX = 0;
			this.stageIndex = 0;

			// The loop starts at 1 because slot 0 keeps the health restored above.
			for (row = 1; row < 60; ++row) {
				this.clearEntity(row);
			}

			this.objectData = this.loadStageData();
			this.spawnLevelObjects();
			this.capacities[0] = 4;
			this.capacities[1] = 10;
			this.capacities[2] = 10;
			this.capacities[3] = 10;
			this.capacities[4] = 10;
			this.capacities[5] = 10;
			this.capacities[6] = 10;
			this.capacities[7] = 10;
			this.recomputeCosts();

			for (row = 0; row < 80; ++row) {
				this.particleBaseX[row] = this.randomRange(0, 256);
				this.particleY[row] = this.randomRange(0, this.getHeight());
				this.keyBuffer[row] = 0;
				this.particleSize[row] = this.randomRange(1, 3);
			}

		}
	}

	// objectData records are 5 bytes: stage, tile x, tile y, type, behavior
	private void spawnLevelObjects() {
		// Level coordinates are in 16 px tiles. cursor is the scroll position at which the right
		// screen edge meets levelEnd.
		this.levelEnd = levelBounds[this.stageIndex2][this.stageIndex + 2] * 16;
		this.cursor = this.levelEnd - this.getWidth();
		// The playfield is 106 px tall and centred vertically, with a 40 px offset. For example, a
		// height of 208 gives horizonY = scrollY + 40 + 51.
		this.horizonY = this.scrollY + 40 + (this.getHeight() - 106) / 2;
		this.bottomLimit = 40 + (this.getHeight() - 106) / 2 + 90;
		this.energy = 0;

		// Only records whose first byte equals stageIndex are used, and trailing bytes short of a
		// full record are ignored. Bytes are signed, so fields above 127 read as negative.
		for (int record = 0; record < this.objectData.length / 5; ++record) {
			if (this.objectData[record * 5 + 0] == this.stageIndex) {
				switch (this.objectData[record * 5 + 3]) {
				case 10:
					this.setupEntity(0, this.objectData[record * 5 + 3], (levelBounds[this.stageIndex2][this.stageIndex + 1] + this.objectData[record * 5 + 1]) * 16, this.horizonY + this.objectData[record * 5 + 2] * 16, this.objectData[record * 5 + 4]);
					break;
				case 20:
				case 21:
				case 22:
					// Types 20 to 22 always share slot 40, so the last such record wins, while
					// each sets its own flag.
					int slotIndex = 40;
					if (this.objectData[record * 5 + 3] == 20) {
						this.hasBlockA = true;
					} else if (this.objectData[record * 5 + 3] == 21) {
						this.hasBlockB = true;
					} else {
						this.dirtyFlag = true;
					}

					this.setupEntity(slotIndex, this.objectData[record * 5 + 3], (levelBounds[this.stageIndex2][this.stageIndex + 1] + this.objectData[record * 5 + 1]) * 16, this.horizonY + this.objectData[record * 5 + 2] * 16, this.objectData[record * 5 + 4]);
					break;
				case 31:
				case 32:
				case 33:
				case 34:
					this.setupEntity(this.findEntityIndex(0), this.objectData[record * 5 + 3], (levelBounds[this.stageIndex2][this.stageIndex + 1] + this.objectData[record * 5 + 1]) * 16, this.horizonY + this.objectData[record * 5 + 2] * 16, this.objectData[record * 5 + 4]);
					break;
				case 35:
				case 36:
				case 37:
					this.setupEntity(this.findEntityIndex(0), this.objectData[record * 5 + 3], (levelBounds[this.stageIndex2][this.stageIndex + 1] + this.objectData[record * 5 + 1]) * 16, this.horizonY + this.objectData[record * 5 + 2] * 16, this.objectData[record * 5 + 4]);
					break;
				case 40:
				case 41:
				case 42:
				case 43:
					this.setupEntity(this.findEntityIndex(0), this.objectData[record * 5 + 3], (levelBounds[this.stageIndex2][this.stageIndex + 1] + this.objectData[record * 5 + 1]) * 16, this.horizonY + this.objectData[record * 5 + 2] * 16, this.objectData[record * 5 + 4]);
					break;
				case 50:
				case 51:
					this.setupEntity(this.findEntityIndex(0), this.objectData[record * 5 + 3], (levelBounds[this.stageIndex2][this.stageIndex + 1] + this.objectData[record * 5 + 1]) * 16, this.horizonY + this.objectData[record * 5 + 2] * 16, this.objectData[record * 5 + 4]);
					break;
				case 60:
				case 61:
				case 62:
				case 63:
				case 64:
					this.setupEntity(this.findEntityIndex(0), this.objectData[record * 5 + 3], (levelBounds[this.stageIndex2][this.stageIndex + 1] + this.objectData[record * 5 + 1]) * 16, this.horizonY + this.objectData[record * 5 + 2] * 16, this.objectData[record * 5 + 4]);
					break;
				// An unknown type still consumes a slot chosen by findEntityIndex.
				default:
					this.clearEntity(this.findEntityIndex(0));
				}
			}
		}

		// Draw order is reset to slot order after every spawn pass.
		for (int slot = 0; slot < 60; ++slot) {
			this.drawOrder[slot] = slot;
		}

	}

	private void exitStage(boolean keepProgress) {
		if (keepProgress) {
			this.battleStarted = true;
			this.setState(-1, 23);
		} else {
			this.stageIndex2 = 0;
			this.stageIndex = 0;
			this.chapterStats[0] = 0;
			this.unitHealth[0] = this.basePos[0];
			this.basePos[1] = this.basePos[2];

			// Progress is zeroed before saving, so the save holds the reset values.
			this.saveGame();
			this.setState(0, 3);
		}

	}

	// spawnData records are 6 bytes: chapter, stage, type, count, side, trigger
	private void spawnTimedEntities(int trigger) {
		for (int record = 0; record < this.spawnData.length / 6; ++record) {
			if (this.stageIndex2 == this.spawnData[record * 6 + 0] && this.stageIndex == this.spawnData[record * 6 + 1] && trigger == this.spawnData[record * 6 + 5]) {
				for (int k = 0; k < this.spawnData[record * 6 + 3]; ++k) {
					int slot = this.findEntityIndex(0);
					if (this.spawnData[record * 6 + 4] == 0) {
						// Side 0 enters just past the right screen edge and side 1 just past the
						// left. Units stack two per 16 px row, so k = 0 and 1 go on row 1 and k =
						// 2 and 3 on row 2. Other side values spawn nothing.
						this.setupEntity(slot, this.spawnData[record * 6 + 2], this.scrollX + this.getWidth() + 16, this.horizonY + (1 + k / 2) * 16, 0);
					} else if (this.spawnData[record * 6 + 4] == 1) {
						this.setupEntity(slot, this.spawnData[record * 6 + 2], this.scrollX - 16, this.horizonY + (1 + k / 2) * 16, 0);
					}
				}
			}
		}

	}

	private void setupEntity(int slot, int type, int x, int y, int behavior) {
		this.unitType[slot] = type;
		this.posX[slot] = x;
		this.posY[slot] = y;
		this.unitState[slot] = 10;
		this.unitTimer[slot] = 0;
		this.actorMode[slot] = 2;
		this.actorVelocity[slot] = 0;
		this.actorFrame[slot] = 0;
		this.unitFacing[slot] = 2;
		this.actorFlag[slot] = 0;
		this.actorCooldown[slot] = 0;
		this.actorBehavior[slot] = behavior;
		switch (this.unitType[slot]) {
		case 10:
			this.enemyType[slot] = 28;
			this.actorMode[slot] = 1;
			this.unitFacing[slot] = 1;
			return;
		case 20:
		case 21:
		case 22:
			this.enemyType[slot] = 23;
			// computeEntityValue reads unitType[slot], so the type must be stored first.
			this.unitHealth[slot] = this.computeEntityValue(slot);
			return;
		case 31:
		case 32:
		case 33:
		case 34:
			this.enemyType[slot] = 22;
			this.unitHealth[slot] = this.computeEntityValue(slot);
			return;
		case 35:
		case 36:
		case 37:
			this.enemyType[slot] = 20;
			this.unitHealth[slot] = this.computeEntityValue(slot);
			return;
		case 40:
		case 41:
		case 42:
		case 43:
			this.enemyType[slot] = 18;
			this.unitHealth[slot] = this.computeEntityValue(slot);
			return;
		case 50:
		case 51:
			this.enemyType[slot] = 20;
			this.unitHealth[slot] = 1;
			this.unitTimer[slot] = -1;
			this.actorMode[slot] = -1;
			this.actorVelocity[slot] = -1;
			this.enemyType[slot] = 10;
			this.unitFacing[slot] = -1;
			this.unitHealth[slot] = 1;
			return;
		case 60:
		case 61:
		case 62:
		case 63:
		case 64:
			this.enemyType[slot] = 20;
			this.unitHealth[slot] = 1;
			return;
		default:
		}
	}

	private int computeEntityValue(int slot) {
		int value = 0;
		switch (this.unitType[slot]) {
		case 20:
		case 21:
		case 22:
			// Types 20 to 22 use priceTable entries 11 to 13 and grow by a third per
			// chapterStats[1] step. For example, 1500 * (3+3) / 3 = 3000. The multiply happens
			// before the truncating divide.
			value = priceTable[11 + this.unitType[slot] - 20] * (3 + this.chapterStats[1] * 1) / 3;
			break;
		case 31:
		case 32:
		case 33:
		case 34:
			// Other types grow by 10% per step. For example, type 31 with chapterStats[1] = 2
			// gives 150 * 120 / 100 = 180. Types not listed return 0.
			value = priceTable[0 + this.unitType[slot] - 31] * (100 + this.chapterStats[1] * 10) / 100;
			break;
		case 35:
		case 36:
		case 37:
			value = priceTable[4 + this.unitType[slot] - 35] * (100 + this.chapterStats[1] * 10) / 100;
			break;
		case 40:
		case 41:
		case 42:
		case 43:
			value = priceTable[7 + this.unitType[slot] - 40] * (100 + this.chapterStats[1] * 10) / 100;
		}

		return value;
	}

	private void setupBasicEntity(int slot, int type, int x, int y, int behavior) {
		this.unitType[slot] = type;
		this.posX[slot] = x;
		this.posY[slot] = y;
		this.unitState[slot] = 42;
		this.unitTimer[slot] = 15;
		this.actorMode[slot] = 0;
		this.actorVelocity[slot] = 10;
		this.enemyType[slot] = 1;
		this.actorFrame[slot] = 0;
		this.unitFacing[slot] = 0;
		this.actorFlag[slot] = 1;
		this.actorCooldown[slot] = 0;
		this.unitHealth[slot] = 0;
		this.actorBehavior[slot] = behavior;
	}

	private void clearEntity(int slot) {
		this.unitType[slot] = 0;
		// posX -1 is what marks the slot free for findEntityIndex. unitHealth is left as it was.
		this.posX[slot] = -1;
		this.posY[slot] = -1;
		this.unitState[slot] = -1;
		this.unitTimer[slot] = -1;
		this.actorMode[slot] = -1;
		this.actorVelocity[slot] = -1;
		this.enemyType[slot] = -1;
		this.actorFrame[slot] = -1;
		this.unitFacing[slot] = -1;
		this.actorFlag[slot] = -1;
		this.actorBehavior[slot] = -1;
		this.actorCooldown[slot] = 0;
	}

	// mode 0: slot with the smallest x among 1..40; mode 1: count of combat units
	private int findEntityIndex(int mode) {
		int result = 0;
		if (mode == 0) {
			result = 1;
		}

		for (int k = 1; k < 41; ++k) {
			if (mode != 0) {
				if (mode == 1 && this.unitType[k] >= 31 && this.unitType[k] <= 43) {
					++result;
				}
			} else if (this.posX[result] > this.posX[k]) {
				result = k;
			}
		}

		return result;
	}

	/**
	 * Indexes 0-3 are types 31-34, 4-6 are types 35-37, 7-10 are types 40-43 and 11-13 are types
	 * 20-22.
	 */
	private static final short[] priceTable = { 150, 200, 250, 300, 350, 450, 550, 300, 400, 500, 600, 1500, 2000, 2500 };

	private static final int[] palette = { 4496631, 155065, 198849, 2490481, 14538471, 10450363, 8080793, 5516388 };

}
