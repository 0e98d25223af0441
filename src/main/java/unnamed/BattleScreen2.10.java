package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import cylalio.game.gmm.midp10m2.GameData;
import cylalio.mobile.nokia.n60.LoopCanvas;

public final class BattleScreen2 extends BattleScreen {
	Font font;
	public int[] fontSizes = { 10, 11, 12, 14, 16, 19, 22, 25, 28, 32, 38, 42, 48 };
	public int[] cellMargins = { 3, 3, 4, 5, 6, 7, 8, 9, 10, 14, 15, 18, 24 };
	public int[] armorSteps = { 10, 13, 16, 20, 24, 28, 33, 39, 46, 53, 62, 80, 100 };
	public int[] offsets = { 0, 7, 15, 22, 30 };
	public int[] expThresholds = { 90, 220, 396, 656, 1016, 1492, 2101, 2911, 3951, 0 };
	int[][] levelTable;
	int[][][][][] eventPoints;
	short[][] animData;
	short[][][] frames;
	boolean canMoveLeft;
	boolean canMoveRight;
	Vector units;
	Hashtable cache;
	int frameCounter;
	short[] cursorFrame;
	int level;
	short[][] animationFrames;
	short[] bodyPart;
	short[] cursorSprite2;
	short[] pageItem;
	short[] backItem;
	short[] cursorData;
	short[] helpItem;
	Vector activeUnits;
	Vector enemies;
	int menuIndex;
	Vector effectQueue;
	int chapter;
	int stageId;
	int subStage;
	short[] bossData;
	short[] menuSprite;
	Vector animationFrames2;
	Vector groupList;
	Vector bagList;
	boolean hasSelection;
	int[] cursor2;
	short[] pageSprite;
	int[] leftOffsets;
	int[] cardSpacing;
	String[] itemLabels;
	String[] availableNames;
	String[] equipLabels;
	String[] objectLabels;

	private short[] createSprite(int x, int y, int type, int startFrame, int w, int h, int flagA, int flagB, int animId,
			int xOffset, int yOffset, int dir) {
		// Pixel position is tile size times the tile coordinate plus the type and startFrame
		// offsets.
		short[] unit = super.scene.newSprite(GameData.tileSize[0] * x + type, GameData.tileSize[1] * y + startFrame, animId,
				flagB, xOffset, 0, -1, 0, 44);
		unit[(int) super.opSetFlag] = (short) flagA;
		unit[(int) super.opEndTurn] = (short) dir;
		unit[(int) super.opShake] = (short) h;
		unit[(int) super.opFlash] = (short) (GameData.tileSize[0] * x + type);
		unit[(int) super.opFade] = (short) (GameData.tileSize[1] * y + startFrame);
		// Both copies start at the spawn pixel position.
		unit[(int) super.opSpeak] = (short) unit[(int) super.opFlash];
		unit[(int) super.opWait] = (short) unit[(int) super.opFade];
		unit[(int) super.opJump] = (short) x;
		unit[(int) super.opCall] = (short) y;
		unit[(int) super.opReturn] = (short) type;
		unit[(int) super.opSound] = (short) startFrame;
		unit[(int) super.opShake] = (short) h;
		unit[(int) super.opBranch] = (short) w;
		unit[(int) super.opBuff] = (short) yOffset;
		unit[(int) super.opHeroMove] = (short) flagB;
		unit[(int) super.opEnemyMove] = (short) unit[(int) super.opHeroMove];
		unit[(int) super.opDelay] = 6;
		unit[(int) super.opFormation] = 1;
		return unit;
	}

	private void initMenu2() {
		frameCounter = 31;
		menuSprite = createBox(59, 0, 1);
	}

	private void refresh2() {
		// Input is handled before the repaint so the frame shows the new cursor.
		processInput();
		((LoopCanvas) this).repaintNow();
	}

	private void paintMenu(Graphics graphics) {
		super.scene.drawSprite(graphics, menuSprite);
		graphics.setColor(255, 255, 255);
		// Right-aligned against x 176 and bottom-aligned at y 208; anchor 20 is Graphics.TOP |
		// Graphics.LEFT.
		graphics.drawString(super.scene.texts[0][11],
				176 - font.stringWidth(super.scene.texts[0][11]), 208 - font.getHeight(), 20);
	}

	private void processInput() {
		if (consumeCounter(12)) {
			scrollUp(cursor2);
		}
		if (consumeCounter(13)) {
			scrollDown(cursor2);
		}
		// Leaving clears the selection before returning to the menu.
		if (consumeCounter(18)) {
			hasSelection = false;
			initMenu();
		}
	}

	private void processCancel() {
		if (consumeCounter(18)) {
			initMenu();
		}
	}

	private void paintPage(Graphics graphics) {
		super.scene.drawSprite(graphics, pageSprite);
		graphics.setColor(255, 255, 255);
		graphics.drawString(super.scene.texts[0][11], 0, 208 - font.getHeight(), 20);
	}

	private void redraw() {
		((LoopCanvas) this).repaintNow();
		processCancel();
	}

	private void loadItemList(int left, int top, short[] row) {
		short[] data = (short[]) animationFrames2.elementAt(row[(int) super.opSkillList]);
		itemLabels = new String[row[(int) super.opSkillCount]];
		for (int i = 0; i < row[(int) super.opSkillCount]; i++) {
			itemLabels[i] = super.scene.texts[6][data[i]];
		}
		leftOffsets = computeTextLayout(font, itemLabels, left, top, 20);
	}

	private void loadItemListAll(int left, int top, short[] row) {
		short[] data = (short[]) animationFrames2.elementAt(row[(int) super.opSkillList]);
		// Only the first opSkillCount labels are filled; the rest of the 60 stay null.
		itemLabels = new String[60];
		for (int i = 0; i < row[(int) super.opSkillCount]; i++) {
			itemLabels[i] = super.scene.texts[6][data[i]];
		}
		leftOffsets = computeTextLayout(font, itemLabels, left, top, 20);
	}

	private void buildObjectList(int left, int top, int mode) {
		objectLabels = new String[60];
		for (int i = 0; i < bagList.size(); i++) {
			short[] entry = (short[]) bagList.elementAt(i);
			objectLabels[i] = new StringBuffer().append(super.scene.texts[9][entry[0]]).append(entry[2]).toString();
		}
		if (mode == 0) {
			cardSpacing = computeTextLayout(font, objectLabels, left, top, 20);
		} else if (mode == 2) {
			int saved = cardSpacing[11];
			cardSpacing = computeTextLayout(font, objectLabels, left, top, 20);
			cardSpacing[11] = saved;
		} else if (mode == 1) {
			int saved = cardSpacing[11];
			cardSpacing = computeTextLayout(font, objectLabels, left, top, 20);
			// Mode 1 keeps the saved cursor in slot 11 but clamps it to slot 2 and never below 0:
			// saved 7 with slot 2 at 4 gives 4, and slot 2 at -1 gives 0. Mode 2 keeps it as is;
			// mode 0 takes the fresh layout.
			if (saved > cardSpacing[2]) {
				cardSpacing[11] = cardSpacing[2] >= 0 ? cardSpacing[2] : 0;
			} else {
				cardSpacing[11] = saved;
			}
		}
	}

	private void buildItemMenu(int left, int top, short[] row, int mode) {
		Vector entries = (Vector) groupList.elementAt(row[(int) super.opEffect]);
		equipLabels = new String[entries.size()];
		for (int i = 0; i < entries.size(); i++) {
			short[] entry = (short[]) entries.elementAt(i);
			equipLabels[i] = new StringBuffer().append(super.scene.texts[9][entry[0]]).append("  ").append(entry[2]).toString();
		}
		if (mode == 0) {
			leftOffsets = computeTextLayout(font, equipLabels, left, top, 20);
		} else if (mode == 2) {
			int saved = leftOffsets[11];
			leftOffsets = computeTextLayout(font, equipLabels, left, top, 20);
			leftOffsets[11] = saved;
		} else if (mode == 1) {
			int saved = leftOffsets[11];
			leftOffsets = computeTextLayout(font, equipLabels, left, top, 20);
			// Same cursor rule as the object list: clamp the saved slot 11 to slot 2, floored at
			// 0.
			if (saved > leftOffsets[2]) {
				leftOffsets[11] = leftOffsets[2] >= 0 ? leftOffsets[2] : 0;
			} else {
				leftOffsets[11] = saved;
			}
		}
	}

	private void buildAvailableMenu(int left, int top, short[] row, int mode) {
		Vector entries = (Vector) groupList.elementAt(row[(int) super.opEffect]);
		availableNames = new String[entries.size()];
		for (int i = 0; i < entries.size(); i++) {
			short[] entry = (short[]) entries.elementAt(i);
			// Entries with a nonzero second field stay null, so each name keeps the same index as
			// its entry.
			if (entry[1] == 0) {
				availableNames[i] = new StringBuffer().append(super.scene.texts[9][entry[0]]).append("  ").append(entry[2]).toString();
			}
		}
		if (mode == 0) {
			leftOffsets = computeTextLayout(font, availableNames, left, top, 20);
		} else if (mode == 2) {
			int saved = leftOffsets[11];
			leftOffsets = computeTextLayout(font, availableNames, left, top, 20);
			leftOffsets[11] = saved;
		} else if (mode == 1) {
			int saved = leftOffsets[11];
			leftOffsets = computeTextLayout(font, availableNames, left, top, 20);
			if (saved > leftOffsets[2]) {
				leftOffsets[11] = leftOffsets[2] >= 0 ? leftOffsets[2] : 0;
			} else {
				leftOffsets[11] = saved;
			}
		}
	}

	private void syncHeroTable() {
		for (int i = 0; i < units.size(); i++) {
			short[] unit = (short[]) units.elementAt(i);
			if (unit[(int) super.opBuff] == 0) {
				short[] stored = (short[]) cache.get(new StringBuffer().append("").append(unit[(int) super.opSetFlag]).toString());
				// Every live unit with opBuff 0 needs a cache entry, or this copy fails.
				for (int k = 0; k < 60; k++) {
					stored[k] = unit[k];
				}
			}
		}
	}

	private void refreshHeroes() {
		for (int i = 0; i < units.size(); i++) {
			short[] unit = (short[]) units.elementAt(i);
			if (unit[(int) super.opBuff] == 0 && unit[(int) super.opSetFlag] != 17) {
				Object stored = cache.get(new StringBuffer().append("").append(unit[(int) super.opSetFlag]).toString());
				if (stored != null) {
					short[] saved = (short[]) stored;
					// Only slots from opEnemySpawn up are restored, so the live unit keeps its
					// lower slots. Id 17 is never restored here.
					for (int k = (int) super.opEnemySpawn; k < 60; k++) {
						unit[k] = saved[k];
					}
					buildSkillList(unit);
				}
			}
		}
	}

	private void recalcStats() {
		int levelSpread = 0;
		int heroCount = 0;
		for (int i = 0; i < units.size(); i++) {
			short[] unit = (short[]) units.elementAt(i);
			Vector items = (Vector) groupList.elementAt(unit[(int) super.opEffect]);
			for (int j = 0; j < items.size(); j++) {
				short[] item = (short[]) items.elementAt(j);
				if (item[1] != 0) {
					// Equipped items add effect[2] times their count onto the current stat slot,
					// so those slots must hold base values before each call or the bonus stacks.
					unit[(int) super.opSaveState + GameData.itemEffects[item[0]][1]] += GameData.itemEffects[item[0]][2] * item[2];
				}
			}
			if (unit[(int) super.opBuff] == 0 && unit[(int) super.opSetFlag] != 17 && unit[(int) super.opBranch] != 19) {
				levelSpread += unit[(int) super.opEndTurn];
				heroCount++;
			}
		}
		// Integer division turns the summed hero levels into their average, rounded toward zero;
		// levels 2, 3 and 5 give 10 / 3 = 3. At least one unit must pass the filter above, or this
		// divides by zero.
		levelSpread /= heroCount;
		for (int i = 0; i < units.size(); i++) {
			short[] unit = (short[]) units.elementAt(i);
			// units 6, 7, 13 and 14 scale with the average hero level
			if (unit[(int) super.opSetFlag] == 6 || unit[(int) super.opSetFlag] == 7 || unit[(int) super.opSetFlag] == 13
					|| unit[(int) super.opSetFlag] == 14) {
				unit[(int) super.opEndTurn] += levelSpread;
				// opEndTurn is the first index into GameData.unitStats, so it is clamped to 0..9;
				// a level of 2 plus an average of 8 becomes 9.
				if (unit[(int) super.opEndTurn] < 0) {
					unit[(int) super.opEndTurn] = 0;
				}
				if (unit[(int) super.opEndTurn] > 9) {
					unit[(int) super.opEndTurn] = 9;
				}
				unit[(int) super.opEnemySpawn] = GameData.unitStats[unit[(int) super.opEndTurn]][unit[(int) super.opSetFlag]][2];
				unit[(int) super.opCutscene] = GameData.unitStats[unit[(int) super.opEndTurn]][unit[(int) super.opSetFlag]][3];
			} else {
				unit[(int) super.opEnemySpawn] = GameData.unitStats[unit[(int) super.opEndTurn]][unit[(int) super.opSetFlag]][2];
				unit[(int) super.opCutscene] = GameData.unitStats[unit[(int) super.opEndTurn]][unit[(int) super.opSetFlag]][3];
				if (unit[(int) super.opGiveItem] > 0) {
					unit[(int) super.opEnemySpawn] += unit[(int) super.opGiveItem];
				}
				if (unit[(int) super.opEndScene] > 0) {
					unit[(int) super.opCutscene] += unit[(int) super.opEndScene];
				}
			}
		}
	}

	private void reloadHeroes() {
		for (int i = 0; i < units.size(); i++) {
			short[] unit = (short[]) units.elementAt(i);
			if (unit[(int) super.opBuff] == 0) {
				Object stored = cache.get(new StringBuffer().append("").append(unit[(int) super.opSetFlag]).toString());
				if (stored != null) {
					short[] saved = (short[]) stored;
					for (int k = 0; k < 60; k++) {
						unit[k] = saved[k];
					}
					buildSkillList(unit);
				}
			}
		}
	}

	private short[] loadSaveInfo() {
		short[] saveData = null;
		saveData = loadRecord("SAVEPOSINFO");
		if (saveData == null) {
			// Writing the default means the next call finds a record instead of creating it again.
			saveRecord("SAVEPOSINFO", new short[] { -1, -1, -1, -1 });
			return new short[] { -1, -1, -1, -1 };
		}
		return saveData;
	}

	private void loadStage(int stage) {
		bagList = new Vector();
		groupList = new Vector();
		short[] raw = loadRecord(new StringBuffer().append("COMMONOBJ").append(stage).toString());
		if (raw != null) {
			int count = raw.length / 3;
			for (int i = 0; i < count; i++) {
				short[] entry = new short[3];
				for (int j = 0; j < 3; j++) {
					entry[j] = raw[i * 3 + j];
				}
				bagList.addElement(entry);
			}
		}
		short[] raw2 = loadRecord(new StringBuffer().append("HERO").append(stage).toString());
		// HERO and SPOBJ records must exist for this stage, and each hero must already be in the
		// cache under its decimal id string. Only COMMONOBJ may be missing.
		int heroCount = raw2.length / 60;
		for (int i = 0; i < heroCount; i++) {
			short[] unit = (short[]) cache.get(new StringBuffer().append("").append(raw2[60 * i + (int) super.opSetFlag]).toString());
			for (int j = 0; j < 60; j++) {
				unit[j] = raw2[60 * i + j];
			}
			short[] spRaw = loadRecord(new StringBuffer().append("SPOBJ").append(unit[(int) super.opSetFlag]).append(stage).toString());
			int spCount = spRaw.length / 3;
			Vector items = new Vector();
			for (int j = 0; j < spCount; j++) {
				short[] entry = new short[3];
				for (int k = 0; k < 3; k++) {
					entry[k] = spRaw[j * 3 + k];
				}
				items.addElement(entry);
			}
			groupList.addElement(items);
			// The stored opEffect is replaced with this session's index into groupList, which the
			// item menus and saving rely on.
			unit[(int) super.opEffect] = (short) (groupList.size() - 1);
		}
	}

	private void saveStage(int stage) {
		saveCommonObjects(stage);
		saveHeroes(stage);
		// Layout of STAGEINFO: stageId, subStage, level, chapter.
		short[] info = new short[4];
		info[0] = (short) stageId;
		info[1] = (short) subStage;
		info[2] = (short) level;
		info[3] = (short) chapter;
		saveRecord(new StringBuffer().append("STAGEINFO").append(stage).toString(), info);
	}

	private void saveCommonObjects(int stage) {
		short[] data = new short[bagList.size() * 3];
		for (int i = 0; i < bagList.size(); i++) {
			short[] entry = (short[]) bagList.elementAt(i);
			for (int j = 0; j < 3; j++) {
				data[i * 3 + j] = entry[j];
			}
		}
		saveRecord(new StringBuffer().append("COMMONOBJ").append(stage).toString(), data);
	}

	private void saveObjectList(int stage, int groupId, int heroId) {
		Vector items = (Vector) groupList.elementAt(groupId);
		short[] data = new short[items.size() * 3];
		for (int i = 0; i < items.size(); i++) {
			short[] entry = (short[]) items.elementAt(i);
			for (int j = 0; j < 3; j++) {
				data[i * 3 + j] = entry[j];
			}
		}
		saveRecord(new StringBuffer().append("SPOBJ").append(heroId).append(stage).toString(), data);
	}

	private void saveHeroes(int stage) {
		Enumeration keys = cache.keys();
		short[] data = new short[cache.size() * 60];
		int index = 0;
		while (keys.hasMoreElements()) {
			// Hashtable order is arbitrary; loading looks heroes up by id, so the order of the
			// saved blocks does not matter.
			short[] unit = (short[]) cache.get(keys.nextElement());
			for (int i = 0; i < 60; i++) {
				data[index * 60 + i] = unit[i];
			}
			saveObjectList(stage, unit[(int) super.opEffect], unit[(int) super.opSetFlag]);
			index++;
		}
		saveRecord(new StringBuffer().append("HERO").append(stage).toString(), data);
	}

	private static void saveRecord(String id, short[] data) {
		RecordStore store = null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		DataOutputStream dos = new DataOutputStream(baos);
		try {
			for (int i = 0; i < data.length; i++) {
				dos.writeShort(data[i]);
			}
			byte[] bytes = baos.toByteArray();
			// A new store gets record id 1 from its first addRecord, so later saves overwrite that
			// one record. Any exception leaves the store unchanged.
			store = RecordStore.openRecordStore(id, true);
			if (store.getNumRecords() == 0) {
				store.addRecord(bytes, 0, bytes.length);
			} else {
				store.setRecord(1, bytes, 0, bytes.length);
			}
			store.closeRecordStore();
		} catch (Exception e) {
		} finally {
			try { dos.close(); } catch (Exception ignore) {}
			if (store != null) {
				try { store.closeRecordStore(); } catch (Exception ignore) {}
			}
		}
	}

	private static short[] loadRecord(String id) {
		RecordStore store = null;
		ByteArrayInputStream bais = null;
		DataInputStream dis = null;
		byte[] bytes = null;
		short[] result = null;
		try {
			// Opening with create set means an absent store comes back empty, so the caller gets
			// null.
			store = RecordStore.openRecordStore(id, true);
			if (store.getNumRecords() == 0) {
				return null;
			}
			bytes = store.getRecord(1);
			if (bytes != null) {
				bais = new ByteArrayInputStream(bytes);
				dis = new DataInputStream(bais);
				// Two bytes per short; an odd trailing byte is dropped.
				result = new short[bytes.length >> 1];
				for (int i = 0; i < bytes.length >> 1; i++) {
					result[i] = dis.readShort();
				}
			}
		} catch (Exception e) {
			System.out.println(e);
		} finally {
			try { if (dis != null) dis.close(); } catch (Exception ignore) {}
			if (store != null) {
				try { store.closeRecordStore(); } catch (Exception ignore) {}
			}
		}
		return result;
	}

	private boolean needsHeal(short[] unit) {
		// Ids 6 and 7 never need healing; others do when opEnemySpawn is below column 5 of their
		// level row.
		if (unit[(int) super.opSetFlag] == 6 || unit[(int) super.opSetFlag] == 7) {
			return false;
		}
		if (unit[(int) super.opEnemySpawn] < GameData.unitStats[unit[(int) super.opEndTurn]][unit[(int) super.opSetFlag]][5]) {
			return true;
		}
		return false;
	}

	private void applyEventBonus(short[] unit) {
		if (eventPoints[chapter][stageId][0] != null) {
			for (int i = 0; i < eventPoints[chapter][stageId][0].length; i++) {
				if (unit[(int) super.opJump] == eventPoints[chapter][stageId][0][i][0]
						&& unit[(int) super.opCall] == eventPoints[chapter][stageId][0][i][1]) {
					short[] effect = createBoxAt(55, 0, 1, unit, 0, -20, 2);
					// Bonus is 5 per level step for list 0 and 3 for list 1; at level 2 that is 15
					// and 9. Each is capped at stat columns 2 and 3, and effect[17] records which
					// list applied.
					effect[16] = (short) (5 * (unit[(int) super.opEndTurn] + 1));
					effect[17] = 0;
					effectQueue.addElement(effect);
					unit[(int) super.opEnemySpawn] += effect[16];
					if (unit[(int) super.opEnemySpawn] > GameData.unitStats[unit[(int) super.opEndTurn]][unit[(int) super.opSetFlag]][2]) {
						unit[(int) super.opEnemySpawn] = GameData.unitStats[unit[(int) super.opEndTurn]][unit[(int) super.opSetFlag]][2];
					}
				}
			}
		}
		if (eventPoints[chapter][stageId][1] != null) {
			for (int i = 0; i < eventPoints[chapter][stageId][1].length; i++) {
				if (unit[(int) super.opJump] == eventPoints[chapter][stageId][1][i][0]
						&& unit[(int) super.opCall] == eventPoints[chapter][stageId][1][i][1]) {
					short[] effect = createBoxAt(55, 0, 1, unit, 0, -20, 2);
					effect[16] = (short) (3 * (unit[(int) super.opEndTurn] + 1));
					effect[17] = 1;
					effectQueue.addElement(effect);
					unit[(int) super.opCutscene] += effect[16];
					if (unit[(int) super.opCutscene] > GameData.unitStats[unit[(int) super.opEndTurn]][unit[(int) super.opSetFlag]][3]) {
						unit[(int) super.opCutscene] = GameData.unitStats[unit[(int) super.opEndTurn]][unit[(int) super.opSetFlag]][3];
					}
				}
			}
		}
	}

	private int findNearestPoint(short[] unit, int type) {
		// Starting bound for the squared distance; the first point closer than it replaces it.
		// Returns -1 when the list is empty, and a tie keeps the earlier point.
		int nearest = 134217727;
		int index = -1;
		for (int i = 0; i < eventPoints[chapter][stageId][type].length; i++) {
			int dist = squaredDistance(unit[(int) super.opJump], unit[(int) super.opCall],
					eventPoints[chapter][stageId][type][i][0], eventPoints[chapter][stageId][type][i][1]);
			if (nearest > dist) {
				nearest = dist;
				index = i;
			}
		}
		return index;
	}
}
