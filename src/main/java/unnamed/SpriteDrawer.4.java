package unnamed;

import game.Main;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class SpriteDrawer extends Canvas implements Runnable {
	public static Font smallFont = Font.getFont(0, 0, 8);
	public static Font textFont;
	public static final int fontHeight;
	public static final int lineHeight;

	public Main game;

	public boolean loadRequested;
	public boolean active;
	public boolean paused2;

	public static int currentSlot;
	public static int currentScreen;
	public static GameMenu battleView;
	public static int[] savedMp;
	public static int[] flagTable3;
	public static int elapsedFrames;
	public int cursor;
	public Monster activePanel;
	public int cursorX;
	public int cursorY2;
	public static String[] menuLabels2;
	public int counter;
	/**
	 * Runs at construction, so menuLabels2 must already be set or this throws.
	 */
	public int stringCount = menuLabels2.length;
	public static int[][] levelGrid;
	public static int levelMode;
	public static int levelId;
	public static int[] extraArgs;
	public static boolean flagToggle;
	public static boolean confirmSave;
	public static String[] fontNames;
	public static int listIndex;
	/**
	 * Same for fontNames, which sets the row count of the main menu list.
	 */
	public int itemCount = fontNames.length;
	public static int listRows;
	public static int panelX;
	public static int panelY;
	public static int scrollOffset;
	public static boolean confirmPending;
	public static String[] menuItems;
	public static int[] portraitIndexes;
	public static Hero[] heroes;
	public static int activeHero;
	public static final int[][] palette;
	public static int selectedSlot;
	public static String lastMessage;
	public static boolean hasPendingMessage;
	public static final short[] codeTable;
	public static boolean actionPending;
	public static int stateTimer;
	public static final int textY;
	public static boolean drawOverlay;
	public static int busyIndex;
	// x position of the scrolling description text
	public static int lastAction;
	// start x of the scrolling description text
	public static int battleY;
	public static ItemBag inventory;
	public static ItemBag boss;
	public static boolean debugMode;
	public static Monster[] actors;
	public static Monster[] effects;
	public static int effectCount;
	public static int actorCount;
	public static int freeSpriteIndex;
	public static int pendingSpawns;
	public static boolean minimapOn;
	public static int currentSound;
	public static int currentLoops;
	public static int[] flagTable2;
	public static final String[] menuLabels;
	public Dialog dialog;

	private void drawBackground(Graphics g) {
		// Each event dialog fires only while its flagTable2 entry is 0, and at most one branch
		// runs per frame.
		if (currentSlot == 2 && codeTable[159] == codeTable[1] && flagTable2[5] == 0) {
			if (dialog.prepare(8, menuLabels[7], 2, 0, 8, true, true)) {
				dialog.open(dialog);
			}
		} else if (currentSlot == 64 && codeTable[160] == codeTable[1] && flagTable2[6] == 0) {
			if (dialog.prepare(9, menuLabels[8], 1, 0, 9, true, true)) {
				dialog.open(dialog);
			}
		} else if (currentSlot == 1 && codeTable[163] == codeTable[1] && flagTable2[9] == 0) {
			if (dialog.prepare(11, menuLabels[10], 1, 0, 11, true, true)) {
				dialog.open(dialog);
			}
		} else if (currentSlot == 4 && codeTable[164] == codeTable[1] && flagTable2[10] == 0) {
			if (dialog.prepare(12, menuLabels[11], 1, 0, 12, true, true)) {
				dialog.open(dialog);
			}
		}
		if (drawOverlay) {
			paintWipe(g);
		}
		// Spawns queued during the last frame join the active list here, before any update, so new
		// actors are updated and drawn in the frame they appear.
		if (pendingSpawns > 0) {
			for (int i = 0; i < pendingSpawns; i++) {
				// actorCount is raised only after the loop, so the new actors fill slots
				// actorCount .. actorCount+pendingSpawns-1 in order.
				int idx = i + actorCount;
				swapSprites(actors, idx, freeSpriteIndex);
				// The index is rewritten after the swap so it matches the actor's new slot, which
				// removeSprite later relies on.
				actors[idx].index = idx;
				actors[freeSpriteIndex].reset();
				collectVisibleSprite(idx);
				freeSpriteIndex++;
			}
			actorCount += pendingSpawns;
			pendingSpawns = 0;
		}
		// Actors with moveMode 2 and speed 2 get an extra update() here and another in the loop
		// below, so they advance twice per frame.
		for (int i2 = 0; i2 < actorCount; i2++) {
			if (actors[i2].moveMode == 2 && actors[i2].getSpeed() == 2) {
				actors[i2].update();
			}
		}
		for (int i3 = 0; i3 < actorCount; i3++) {
			actors[i3].update();
		}
		// Removal of actors flagged 64 waits until every actor has updated, so no update in this
		// frame sees a half-pruned list.
		for (int i4 = 0; i4 < actorCount; i4++) {
			Monster monster;
			if ((monster = actors[i4]).hasFlag(64)) {
				removeSprite(monster.index);
			}
		}
		// Effects are sorted before painting so that later, nearer ones are drawn over earlier
		// ones.
		sortByDepth(effects, effectCount);
		updateCamera(false);
		drawMap(g);
		for (int i6 = 0; i6 < effectCount; i6++) {
			effects[i6].paint(g);
		}
		drawOverlayLayer(g);
		if (hasPendingMessage) {
			g.drawImage(getImage(53), 74, 306, 20);
		}
	}

	private void updateScreen() {
		// Key checks run in priority order, and the first match returns.
		if (!debugMode && !actionPending) {
			if (isPressed(64)) {
				resetMenu();
				endFrame();
				return;
			}
			if (!actionPending) {
				if (isPressed(32)) {
					enterMainMenu();
					endFrame();
					return;
				}
				// Saving needs a pending message and busyIndex other than -1.
				if (hasPendingMessage && isPressed(1048576) && busyIndex != -1) {
					enterSave();
					return;
				}
				// The speed toggle only works while flagTable2[4] is 1.
				if (!isPressed(65536) || flagTable2[4] != 1) {
					return;
				}
				// Each press alternates -8 and +8, so two presses bring the player back to the
				// original speed.
				flagToggle = !flagToggle;
				if (flagToggle) {
					Monster.player.setSpeed(Monster.player.getSpeed() - 8, true);
					return;
				} else {
					Monster.player.setSpeed(Monster.player.getSpeed() + 8, true);
					return;
				}
			}
			return;
		}
	}

	/**
	 * Loads image 33, which drawEffects draws. closeSaveMenu frees it again.
	 */
	private static void openSaveMenu() {
		getImage(33);
		confirmSave = true;
	}

	private static void closeSaveMenu() {
		clearImage(33);
		confirmSave = false;
	}

	private void drawEffects(Graphics g) {
		g.drawImage(getImage(33), 0, 143, 20);
		g.setColor(3355443);
		// Centered on the 240 px screen: a 60 px string lands at x = 90.
		g.drawString("是否保存?", (240 - g.getFont().stringWidth("是否保存?")) >> 1, textY, 0);
		drawSoftKeyLeft(g, 0, 320);
		drawSoftKeyBack(g, 240, 320);
	}

	private void handleSaveConfirmInput() {
		// The save happens before the menu closes, and the toast is shown only on this path.
		if (isPressed(176)) {
			saveProgress();
			closeSaveMenu();
			showToast("保存成功");
		} else if (isPressed(64)) {
			closeSaveMenu();
		}
	}

	private void openItemMenu() {
		startScene(31, 4, null);
	}

	private void openStatusMenu() {
		startScene(12, 4, null);
	}

	private void paintMainMenu(Graphics g) {
		drawBackground(g);
		g.drawImage(getImage(0), panelX, panelY, 20);
		// primary selection bar
		for (int i = 0; i < menuItems.length; i++) {
			// highlight selected dock
			if (i == scrollOffset) {
				// Rows sit 22 px apart, so row 2 starts at panelY+57.
				drawTile(g, 0, getImage(3), panelX+4, panelY + 13 + i * 22, 0, 20, 43, 21);
			} else {
				drawTile(g, 1, getImage(3), panelX+4, panelY + 13 + i * 22, 0, 20, 43, 21);
			}
				drawTile(g, i, getImage(4), panelX + 13, panelY + 17 + i * 22, 0, 20, 25, 13);
		}
		g.drawImage(getImage(38), panelX + 50, panelY + 15, 20);
		int listX = panelX + 80;
		int listY = panelY + 45;
		for (int i = 0; i < itemCount; i++) {
			// Tile height is 39/itemCount with integer division, for example 3 items give 13. With
			// no items the loop body never runs, so there is no division by zero.
			drawTile(g, i, getImage(32), listX, listY + i * 30, 0, 20, 61, 39 / itemCount);
		}
		drawTile(g, minimapOn ? 0 : 1, getImage(31), listX + 61 - 25, listY + 30, 0, 20, 13, 12);
		drawTile(g, 0, getImage(75), listX - 22, listY + (listIndex * 30) - 4, 0, 20, 18, 18);

		drawDigits(g, getImage(23), zeroPadNumber(elapsedFrames), panelX + 65, panelY + 192, 7, 1);
		drawSoftKeyCenter(g, panelX+2, panelY + 208-2);
		drawSoftKeyRight(g, panelX + 176-2, panelY + 208-2);
	}

	private void handleMenuInput() {
		// The main list clamps at both ends instead of wrapping, unlike the skill slots.
		if (isPressed(260)) {
			if (listIndex > 0) {
				 listIndex--;
			}
		} else if (isPressed(2056)) {
			if (listIndex < itemCount - 1) {
				 listIndex++;
			}
		} else if (isPressed(176)) {
			// leaveMenu frees the menu images and restarts the stored sound before option 2
			// switches scenes and resets.
			switch (listIndex) {
				case 0:
					leaveMenu();
					break;
				case 1:
					minimapOn = !minimapOn;
					break;
				case 2:
					leaveMenu();
					startScene(4, 7, null);
					resetAll();
					break;
				default:
					break;
			}
		} else if (isPressed(64)) {
			openStatusMenu();
		}
		// endFrame runs on every path, including when no key matched.
		endFrame();
	}

	/**
	 * Preloads the menu images. leaveMenu must clear exactly the same set, so the two lists have
	 * to stay in step.
	 */
	private void enterMainMenu() {
		// enter mainmenu
		getImage(0);
		getImage(2);
		getImage(3);
		getImage(4);
		getImage(9);
		getImage(10);
		getImage(77);
		getImage(78);
		getImage(79);
		getImage(8);
		getImage(13);
			getImage(17);
			getImage(12);
			getImage(27);
			getImage(25);
			getImage(11);
			getImage(34);
			getImage(36);
			getImage(16);
			getImage(37);
			getImage(35);
			getImage(15);
			getImage(18);
			getImage(21);
			getImage(22);
			getImage(20);
			getImage(14);
			getImage(29);
			getImage(32);
			getImage(31);
			getImage(38);
			getImage(30);
		// paintSubmenu draws nothing unless this is set.
		confirmPending = true;
		scrollOffset = 0;
		startScene(12, 12, null);
	}

	private void leaveMenu() {
		clearImage(0);
		clearImage(2);
		clearImage(3);
		clearImage(4);
		clearImage(9);
		clearImage(10);
		clearImage(77);
		clearImage(78);
		clearImage(79);
		clearImage(8);
		clearImage(13);
			clearImage(17);
			clearImage(12);
			clearImage(27);
			clearImage(25);
			clearImage(11);
			clearImage(34);
			clearImage(36);
			clearImage(16);
			clearImage(37);
			clearImage(35);
			clearImage(15);
			clearImage(18);
			clearImage(21);
			clearImage(22);
			clearImage(20);
			clearImage(14);
			clearImage(29);
			clearImage(32);
			clearImage(31);
			clearImage(38);
			clearImage(30);
		confirmPending = false;
		// Restart the sound that was playing before the menu opened.
		playSound(currentSound, currentLoops);

		startScene(10, 2, null);
	}

	private void handleSubmenuInput() {
		if (isPressed(260)) {
			if (scrollOffset > 0) {
				scrollOffset--;
				return;
			}
		} else if (isPressed(2056)) {
			// scrollOffset stays within 0..listRows-1, and only confirm and back end the frame
			// here.
			if (scrollOffset < listRows - 1) {
				scrollOffset++;
				return;
			}
		} else if (isPressed(176)) {
			switch (scrollOffset) {
				case 0:
					openHeroMenu();
					break;
				case 1:
					openSkillDetail();
					break;
				case 2:
					showStatus();
					break;
				case 3:
					showTitle();
					break;
				case 4:
					openItemMenu();
					break;
				default:
					break;
			}
			endFrame();
			return;
		} else if (isPressed(64)) {
			leaveMenu();
			endFrame();
		}
	}

	private void paintSubmenu(Graphics g) {
		if (confirmPending) {
			drawBackground(g);
			g.drawImage(getImage(0), panelX, panelY, 20);
			for (int i = 0; i < menuItems.length; i++) {
				// highlight selected dock
				if (i == scrollOffset) {
					drawTile(g, 0, getImage(3), panelX + 4, panelY + 13 + i * 22, 0, 20, 43, 21);
				} else {
					drawTile(g, 1, getImage(3), panelX + 4, panelY + 13 + i * 22, 0, 20, 43, 21);
				}
				drawTile(g, i, getImage(4), panelX + 13, panelY + 17 + i * 22, 0, 20, 25, 13);
			}
			for (int i = 0; i < heroes.length; i++) {
				if (heroes[i].inParty) {
					// Cards are placed by hero index, not by party position, so a hero who is not
					// in the party leaves a 58 px gap.
					paintHeroCard(g, i, panelX + 50, panelY + 13 + i * 58);
				}
			}
			drawDigits(g, getImage(23), zeroPadNumber(elapsedFrames), panelX + 65, panelY + 192, 7, 1);
			drawSoftKeyCenter(g, panelX + 2, panelY + 208 - 2);
			drawSoftKeyBack(g, panelX + 176 - 2, panelY + 208 - 2);
			return;
		}
	}

	private void paintHeroCard(Graphics g, int idx, int xBase, int yBase) {
		g.drawImage(getImage(2), xBase, yBase, 20);
		g.drawImage(getImage(portraitIndexes[idx]), xBase + 3, yBase + 3, 20);
		drawTile(g, 1, getImage(6), xBase + 63, yBase + 8, 0, 20, 50, 9);
		drawTile(g, 3, getImage(7), xBase + 53, yBase + 3, 0, 20, 27, 15);
		drawDigits(g, getImage(23), new StringBuffer().append(heroes[idx].level).toString(), xBase + 84, yBase + 8, 7, 0);
		drawDigitsRightAligned(g, getImage(26), new StringBuffer(String.valueOf(heroes[idx].hp)).append("/").append(heroes[idx].maxHp).toString(), xBase + 119, yBase + 20, 7, 0);
		drawTile(g, 0, getImage(19), xBase + 68, yBase + 29, 0, 20, 51, 6);
		g.setColor(3738624);
		// The dark rect covers the missing share of a 51 px HP bar. With maxHp 100 and hp 60,
		// missing = 51*40/100 = 20, so x = xBase+69+31 and width = 18. At full HP the width is -2,
		// which MIDP fillRect draws as nothing. maxHp must be above 0 or the division throws.
		g.fillRect((xBase + 69) + (51 - ((51 * (heroes[idx].maxHp - heroes[idx].hp)) / heroes[idx].maxHp)), yBase +30 , ((51 * (heroes[idx].maxHp - heroes[idx].hp)) / heroes[idx].maxHp) - 2, 4);
		drawDigitsRightAligned(g, getImage(26), new StringBuffer(String.valueOf(heroes[idx].mp)).append("/").append(heroes[idx].maxMp).toString(), xBase + 119, yBase + 37, 7, 0);
		drawTile(g, 1, getImage(19), xBase + 68, yBase + 46, 0, 20, 51, 6);
		g.setColor(3738624);
		// Same bar layout as HP, 17 px lower, using mp/maxMp; maxMp must be above 0.
		g.fillRect((xBase + 69) + (51 - ((51 * (heroes[idx].maxMp - heroes[idx].mp)) / heroes[idx].maxMp)), yBase + 47, ((51 * (heroes[idx].maxMp - heroes[idx].mp)) / heroes[idx].maxMp) - 2, 4);

	}

	private static void setHeroSelected(int idx, boolean on) {
		heroes[idx].inParty = on;
		heroes[idx].updateStats();
		heroes[idx].recover();
	}

	/**
	 * Two passes: first count, then fill. The result is in ascending hero index order and is empty
	 * when nobody is in the party.
	 */
	private static int[] getSelectedIndexes() {
		int count = 0;
		for (int i = 0; i < heroes.length; i++) {
			if (heroes[i].inParty) {
				count++;
			}
		}
		int[] indices = new int[count];
		int j = 0;
		for (int i2 = 0; i2 < heroes.length; i2++) {
			if (heroes[i2].inParty) {
				indices[j] = i2;
				j++;
			}
		}
		return indices;
	}

	private void openHeroMenu() {
		startScene(16, 4, null);
	}

	private void openHeroDetail() {
		startScene(12, 4, null);
	}

	private void paintHeroDetail(Graphics g) {
		drawBackground(g);
		int xBase = panelX;
		int yBase = panelY;
		g.drawImage(getImage(0), xBase, yBase, 20);
		g.drawImage(getImage(9), xBase + 4, yBase + 13, 20);
		g.drawImage(getImage(portraitIndexes[activeHero]), xBase + 30, yBase + 16, 20);
		drawTile(g, 0, getImage(10), xBase + 7, yBase + 16, 0, 20, 11, 12);
		drawTile(g, 1, getImage(10), xBase + 158, yBase + 16, 0, 20, 11, 12);
		drawTile(g, 0, getImage(6), xBase + 93, yBase + 22, 0, 20, 50, 9);
		drawTile(g, activeHero, getImage(7), xBase + 83, yBase + 17, 0, 20, 27, 15);
		drawTile(g, 1, getImage(6), xBase + 93, yBase + 38, 0, 20, 50, 9);
		drawTile(g, 3, getImage(7), xBase + 83, yBase + 33, 0, 20, 27, 15);
		drawDigits(g, getImage(23), new StringBuffer().append(heroes[activeHero].level).toString(), xBase + 114, yBase + 37, 7, 0);
		drawTile(g, 2, getImage(6), xBase + 103, yBase + 55, 0, 20, 50, 9);
		drawTile(g, 4, getImage(7), xBase + 83, yBase + 50, 0, 20, 27, 15);
		drawDigits(g, getImage(23), new StringBuffer().append(heroes[activeHero].nextExp - heroes[activeHero].exp).toString(), xBase + 114, yBase + 54, 7, 0);
		for (int i = 0; i < 6; i++) {
			g.drawImage(getImage(13), xBase + 18, yBase + 73 + (i * 19), 20);
			drawTile(g, 3 + i, getImage(6), xBase + 35, yBase + 78 + (i * 19), 0, 20, 50, 9);
			drawTile(g, i, getImage(8), xBase + 19, yBase + 75 + (i * 19), 0, 20, 12, 13);
			drawTile(g, i, getImage(17), xBase + 38, yBase + 74 + (i * 19), 0, 20, 25, 13);
		}
		drawDigits(g, getImage(23), new StringBuffer().append(heroes[activeHero].maxHp).toString(), xBase + 74, yBase + 76, 7, 1);
		drawDigits(g, getImage(23), new StringBuffer().append(heroes[activeHero].maxMp).toString(), xBase + 74, yBase + 76 + 19, 7, 1);
		drawDigits(g, getImage(23), new StringBuffer().append(heroes[activeHero].attack).toString(), xBase + 74, yBase + 76 + 38, 7, 1);
		drawDigits(g, getImage(23), new StringBuffer().append(heroes[activeHero].defense).toString(), xBase + 74, yBase + 76 + 57, 7, 1);
		drawDigits(g, getImage(23), new StringBuffer().append(heroes[activeHero].critRate).append("%").toString(), xBase + 74, yBase + 76 + 76, 7, 1);
		drawDigits(g, getImage(23), new StringBuffer().append(heroes[activeHero].dodgeRate).append("%").toString(), xBase + 74, yBase + 76 + 95, 7, 1);
		drawDigits(g, getImage(23), zeroPadNumber(elapsedFrames), xBase + 65, yBase + 192, 7, 1);
		drawSoftKeyCenter(g, xBase + 2, yBase + 208 - 2);
		drawSoftKeyRight(g, xBase + 176 - 2, yBase + 208 - 2);
	}

	private void handleHeroInput() {
		// 513 steps to the previous party member and 1026 to the next.
		if (isPressed(513)) {
			activeHero = nextSelectableHero(1, activeHero);
		} else if (isPressed(1026)) {
			activeHero = nextSelectableHero(0, activeHero);
		} else if (isPressed(176)) {
			openSkillDetail();
		} else if (isPressed(64)) {
			openHeroDetail();
			endFrame();
		}
	}

	/**
	 * dir 0 steps forward and any other value steps back, wrapping at both ends. At least one hero
	 * must be inParty or this never returns. If cur is the only party member, the full cycle
	 * returns cur itself.
	 */
	private static int nextSelectableHero(int dir, int cur) {
		boolean found = false;
		while (!found) {
			if (dir == 0) {
				cur++;
				if (cur >= heroes.length) {
					cur = 0;
				}
			} else {
				cur--;
				if (cur < 0) {
					cur = heroes.length - 1;
				}
			}
			if (heroes[cur].inParty) {
				found = true;
			}
		}
		return cur;
	}

	private void openSkillDetail() {
		lastAction = battleY;
		selectedSlot = 0;
		activeHero = 0;
		startScene(17, 4, null);
	}

	private void closeSkillDetail() {
		startScene(12, 4, null);
	}

	private void paintSkillDetail(Graphics g) {
		drawBackground(g);
		int xBase = panelX;
		int yBase = panelY;
		g.drawImage(getImage(0), xBase, yBase, 20);
		g.drawImage(getImage(9), xBase + 4, yBase + 13, 20);
		g.drawImage(getImage(portraitIndexes[activeHero]), xBase + 30, yBase + 16, 20);
		g.drawImage(getImage(36), xBase + 4, yBase + 70, 20);
		g.drawImage(getImage(16), xBase + 6, yBase + 162, 20);
		drawTile(g, 0, getImage(10), xBase + 7, yBase + 16, 0, 20, 11, 12);
		drawTile(g, 1, getImage(10), xBase + 158, yBase + 16, 0, 20, 11, 12);
		for (int i = 0; i < 3; i++) {
			for (int k = 0; k < 2; k++) {
				drawTile(g, (i * 2) + k, getImage(8), xBase + 83 + (k * 38), yBase + 18 + (i * 14), 0, 20, 12, 13);
				g.drawImage(getImage(25), xBase + 95 + (k * 38), yBase + 26 + (i * 14), 20);
			}
		}
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].maxHp).toString(), xBase + 96, yBase + 22, 6, 1);
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].maxMp).toString(), xBase + 134, yBase + 22, 6, 1);
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].attack).toString(), xBase + 96, yBase + 37, 6, 1);
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].defense).toString(), xBase + 134, yBase + 37, 6, 1);
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].critRate).append("+").toString(), xBase + 96, yBase + 51, 6, 1);
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].dodgeRate).append("+").toString(), xBase + 134, yBase + 51, 6, 1);
		int cnt = heroes[activeHero].skills.count;
		g.setColor(16777215);
		for (int i = 0; i < cnt; i++) {
			g.drawImage(getImage(34), xBase + 45, yBase + 74 + (i * 22), 20);
			g.drawImage(getImage(11), xBase + 23, yBase + 74 + (i * 22), 20);
			drawTile(g, 2 + i, getImage(12), xBase + 25, yBase + 76 + (i * 22), 0, 20, 16, 16);
			g.setColor(3355443);
			Item it;
			// Null slots, and slots whose id is -1, are drawn as empty rows without a name.
			if ((it = heroes[activeHero].skills.items[i]) != null && it.id != -1) {
				g.drawString(it.name, xBase + 47, yBase + 76 + (i * 22), 20);
			}
		}
		// scroll the description of the selected skill
		Item p;
		// Only the selected slot's description scrolls, 3 px per paint, clipped to the 164 px text
		// area. Once its right end passes the left edge it restarts at battleY.
		if ((p = heroes[activeHero].skills.items[selectedSlot]) != null && p.id != -1) {
			lastAction -= 3;
			g.setClip(xBase + 6, 0, 164, 320);
			g.drawString(p.description, lastAction, yBase + 163, 20);
			// Restore the full 240x320 clip so later drawing is not cut.
			g.setClip(0, 0, 240, 320);
			if (lastAction + textFont.stringWidth(p.description) < xBase + 6) {
				lastAction = battleY;
			}
		}
		drawTile(g, 0, getImage(75), xBase + 5, yBase + 75 + (selectedSlot * 22), 0, 20, 18, 18);
		drawDigits(g, getImage(23), zeroPadNumber(elapsedFrames), xBase + 65, yBase + 192, 7, 1);
		drawSoftKeyCenter(g, xBase + 2, yBase + 208 - 2);
		drawSoftKeyRight(g, xBase + 176 - 2, yBase + 208 - 2);
	}

	private void handleSkillInput() {
		if (isPressed(64)) {
			closeSkillDetail();
			endFrame();
		} else if (isPressed(260)) {
			// Slots wrap through 0..3, so skills.items must hold at least 4 entries, and each
			// palette row at least 4 columns.
			selectedSlot--;
			if (selectedSlot < 0) {
				selectedSlot = 3;
			}
			lastAction = battleY;
		} else if (isPressed(2056)) {
			selectedSlot++;
			if (selectedSlot > 3) {
				selectedSlot = 0;
			}
			lastAction = battleY;
		} else if (isPressed(513)) {
			activeHero = nextSelectableHero(1, activeHero);
			lastAction = battleY;
		} else if (isPressed(1026)) {
			activeHero = nextSelectableHero(0, activeHero);
			lastAction = battleY;
		} else if (isPressed(176)) {
			equipSkill();
		}
	}

	private void equipSkill() {
		// The bag is filtered to the single item type that palette gives for this hero and slot.
		setShopList(inventory.filter(new int[] {palette[activeHero][selectedSlot]}), 3, 25);
		startScene(18, 4, null);
	}

	private void applyHeroSkill() {
		// setup is rerun with the hero's own type and level so its stats are recomputed after a
		// change.
		heroes[activeHero].setup(heroes[activeHero].typeId, heroes[activeHero].level);
		startScene(17, 4, null);
	}

	private void paintItemList(Graphics g) {
		drawBackground(g);
		int xBase = panelX;
		int yBase = panelY;
		g.drawImage(getImage(0), xBase, yBase, 20);
		g.drawImage(getImage(9), xBase + 4, yBase + 13, 20);
		g.drawImage(getImage(portraitIndexes[activeHero]), xBase + 30, yBase + 16, 20);
		g.drawImage(getImage(36), xBase + 4, yBase + 70, 20);
		g.drawImage(getImage(16), xBase + 6, yBase + 162, 20);
		for (int i = 0; i < 3; i++) {
			for (int k = 0; k < 2; k++) {
				drawTile(g, (i * 2) + k, getImage(8), xBase + 83 + (k * 38), yBase + 18 + (i * 14), 0, 20, 12, 13);
				g.drawImage(getImage(25), xBase + 95 + (k * 38), yBase + 26 + (i * 14), 20);
			}
		}
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].maxHp).toString(), xBase + 96, yBase + 22, 6, 1);
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].maxMp).toString(), xBase + 134, yBase + 22, 6, 1);
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].attack).toString(), xBase + 96, yBase + 37, 6, 1);
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].defense).toString(), xBase + 134, yBase + 37, 6, 1);
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].critRate).append("+").toString(), xBase + 96, yBase + 51, 6, 1);
		drawDigits(g, getImage(24), new StringBuffer().append(heroes[activeHero].dodgeRate).append("+").toString(), xBase + 134, yBase + 51, 6, 1);
		g.drawImage(getImage(37), xBase + 22, yBase + 75, 20);
		ItemBag m = boss;
		Item[] items = m.items;
		int scroll = m.scroll;
		int count = m.count;
		int maxShow = m.visibleRows;
		int selected = m.selected;
		g.setColor(3355443);
		// With visibleRows 0 neither the list nor the arrows are drawn.
		if (maxShow > 0) {
			for (int s = 0; s < maxShow; s++) {
				// Shows rows scroll .. scroll+visibleRows-1 and stops early at count.
				int i = scroll + s;
				if (i >= count) {
					break;
				}
				int y = yBase + 97 + (s * 22);
				// Vertical text offset in a 22 px row, for example lineHeight 15 gives (22-15+3)/4
				// = 2.
				int ty = y + ((22 - lineHeight + 3) / 4);
				g.drawImage(getImage(11), xBase + 22, y, 20);
				g.drawImage(getImage(35), xBase + 44, y, 20);
				g.drawImage(getImage(15), xBase + 123, y, 20);
				items[i].drawIcon(g, xBase + 24, y);
				g.drawString(items[i].name, xBase + 46, ty, 20);
				drawDigitsRightAligned(g, getImage(23), new StringBuffer().append(items[i].count).toString(), xBase + 149, y + 5, 7, 0);
				// The description scrolls only while the selected item is among the visible rows.
				if (selected == i) {
					drawTile(g, 0, getImage(75), xBase + 5, y, 0, 20, 18, 18);
					g.setClip(xBase + 6, 0, 164, 320);
					g.drawString(lastMessage, lastAction,  yBase + 163, 20);
					g.setClip(0, 0, 240, 320);
					lastAction -= 3;
					if (lastAction + textFont.stringWidth(lastMessage) < xBase+6) {
						lastAction = battleY;
					}
				}
			}
			// scroll arrows
			if (count > maxShow) {
				if (boss.scroll > 0) {
					drawTile(g, 0, getImage(18), xBase + 162, yBase + 96, 0, 20, 7, 6);
				}
				if (boss.scroll + boss.visibleRows < boss.count) {
					drawTile(g, 1, getImage(18), xBase + 162, yBase + 154, 0, 20, 7, 6);
				}
			}
		}
		drawDigits(g, getImage(23), zeroPadNumber(elapsedFrames), xBase + 65, yBase + 192, 7, 1);
		drawSoftKeyCenter(g, xBase + 2, yBase + 208 - 2);
		drawSoftKeyRight(g, xBase + 176 - 2, yBase + 208 - 2);

	}

}
