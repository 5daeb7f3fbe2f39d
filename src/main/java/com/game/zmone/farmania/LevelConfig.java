/*
 * Loads one level's settings from an XML file bundled as stages/stageN.bin into public fields that
 * other game code reads and updates. loadLevel first parses the required elements and copies the
 * totals into running counters. It then splits the eight board rows and zeroes the progress
 * counters. For some levels it finally adds tutorial data: shape groups of cells, with matching
 * hint text, tip positions and sprite names. loadLevelNames separately reads the list of level
 * names from stages/stage.cfg.
 */
package com.game.zmone.farmania;

import com.badlogic.gdx.Gdx;
import com.badlogic.gdx.utils.Array;
import com.badlogic.gdx.utils.GdxRuntimeException;
import com.badlogic.gdx.utils.SerializationException;
import com.badlogic.gdx.utils.XmlReader;
import com.badlogic.gdx.utils.XmlReader.Element;

import java.util.ArrayList;

public class LevelConfig {
    /**
     * loadLevel sets this from the file's Level element, not from its level argument.
     */
    public int level = 0;
    public GoalMode goalMode;
    public int monster2Count;
    public int monsterTime;
    public int moveLimit;
    public int boatTotal;
    public int monster2Total;
    public int boatCount;
    public int keyTotal;
    public int levelType;
    public int timeLimit;
	public int maxMonster2 = 0;
	public int maxItem = 0; //max item

    public int keyCount;
    public int brewTarget;
    public int monsterTarget, fall1Collected, blockTarget;

    public int star1Score;
    public int star2Score;
    public int star3Score;
    public int timeBonus;
    public int boomBonus;
    public int thunderVBonus;
    public int thunderHBonus;

    public int gapCount;
    public int objectiveLeft;
	/**
	 * Starts as eight rows of eight nulls. loadLevel replaces each row with a split result, so a
	 * row's length follows the file's comma count rather than 8.
	 */
	public String layout[][] = new String[8][8];

    /**
     * In the code shown, this holds MatchList objects, one per tutorial step, each listing Cell
     * positions.
     */
    public MatchGroupList shapeGroups;

    /**
     * A list of lists of strings: one inner list of text lines per tutorial step, in step order.
     */
    public ArrayList hintLines;
    public ArrayList tipPositions;

    public int tipStep;
    public int cellTypeTarget;
    public int brewCollected;
    public int blocksCleared;
    public int cellTypesCleared;
    public int monstersKilled;
    public int fall2Collected;

    public ArrayList spriteNames;

    /**
     * Every case in loadLevel's switch sets this to true, so it is true exactly for levels 1, 2,
     * 5, 7, 8, 11, 13 and 15.
     */
    public boolean hasSpecial;
    /**
     * Defaults to 1. Levels 2, 5, 7, 8, 11, 13 and 15 set it to a value from 0.7 to 0.9.
     */
    public float tipTextScale;
    /**
     * Only levels 7, 13 and 15 set this to true; every other load leaves it false.
     */
    public boolean tapToContinue;

    /**
     * Returns the text of every Level element in stages/stage.cfg, in file order. If reading
     * fails, the trace is printed and an empty list is returned.
     */
    public static ArrayList loadLevelNames() {
        ArrayList names = new ArrayList<String>();
        try {
            XmlReader reader = new XmlReader();
            XmlReader.Element root = reader.parse(Gdx.files.internal("stages/stage.cfg"));
            // Only direct children of the root named Level are collected.
            Array<Element> list = root.getChildrenByName("Level");
            for (Element item : list) {
                names.add(item.getText());
            }
        } catch (SerializationException io) {
            io.printStackTrace();
        }
        return names;
    }

    /**
     * A read or parse failure becomes a GdxRuntimeException that names the file. Every element
     * read below must be present, and all but Mode must hold integer text, or Integer.parseInt
     * throws NumberFormatException. The game argument is not read.
     */
    public void loadLevel(Game game, int level) {

        XmlReader.Element root = null;
        XmlReader reader = new XmlReader();

        // an empty inline source falls back to the bundled stage file
        if (!"".equals("")) {
            root = reader.parse("");
        } else {
            try {
                // The file keeps a .bin name but is parsed as XML; for example, level 12 reads
                // stages/stage12.bin.
                root = reader.parse(Gdx.files.internal("stages/stage" + level + ".bin"));
            } catch (Exception e) {
                throw new GdxRuntimeException("Cannot read stages/stage" + level + ".bin", e);
            }
        }

        // The switch below keys on this value from the file. A file whose Level element differs
        // from the requested number therefore gets the tutorial data of the level it names.
        this.level = Integer.parseInt(root.getChildByName("Level").getText());
        // valueOf needs an exact, case-sensitive constant name such as Score or Brew, and throws
        // IllegalArgumentException for any other text.
        this.goalMode = com.game.zmone.farmania.GoalMode.valueOf(root.getChildByName("Mode").getText());
        levelType = Integer.parseInt(root.getChildByName("Type").getText());
        moveLimit = Integer.parseInt(root.getChildByName("Move").getText());
        timeLimit = Integer.parseInt(root.getChildByName("Time").getText());
        boatTotal = Integer.parseInt(root.getChildByName("Boat").getText());
        keyTotal = Integer.parseInt(root.getChildByName("Key").getText());
        monster2Total = Integer.parseInt(root.getChildByName("Monster2").getText());
        monsterTime = Integer.parseInt(root.getChildByName("MonsterTime").getText());

		maxItem = Integer.parseInt(root.getChildByName("MaxItem").getText());

        // Each running counter starts equal to its total. For example, a Boat element of 3 makes
        // both boatTotal and boatCount 3.
        boatCount = boatTotal;
        keyCount = keyTotal;
        monster2Count = monster2Total;
        star1Score = Integer.parseInt(root.getChildByName("Star1").getText());
        star2Score = Integer.parseInt(root.getChildByName("Star2").getText());
        star3Score = Integer.parseInt(root.getChildByName("Star3").getText());
        timeBonus = Integer.parseInt(root.getChildByName("BTime").getText());
        boomBonus = Integer.parseInt(root.getChildByName("BBoom").getText());
        thunderVBonus = Integer.parseInt(root.getChildByName("BThunderV").getText());
        thunderHBonus = Integer.parseInt(root.getChildByName("BThunderH").getText());

        // Reads Row0 through Row7 in order. String.split drops trailing empty strings, so a row
        // text of "1,2,," yields only two entries.
        for (int i = 0; i < 8; i++) {
            Element child = root.getChildByName("Row" + i);
            layout[i] = child.getText().split(",");
        }

        // Progress counters and targets are zeroed so that a reused instance does not carry values
        // over from the previous level.
        cellTypeTarget = 0;
        tipStep = 0;
        cellTypesCleared = 0;

        fall1Collected = 0;

        blocksCleared = 0;

        monsterTarget = 0;
        monstersKilled = 0;
        blockTarget = 0;
        brewCollected = 0;
        brewTarget = 0;
        fall2Collected = 0;

        // These three defaults hold for levels with no case below. shapeGroups, hintLines, tipPositions
        // and spriteNames are assigned only inside the cases, so other levels keep whatever an
        // earlier load on this instance set.
        hasSpecial = false;
        tipTextScale = 1;
        tapToContinue = false;
        // tutorial shapes, hints and goals for selected levels
        switch (this.level) {

            // In every case hintLines, tipPositions and spriteNames end up with the same number of
            // entries; keep them the same length when editing a case.
            case 1: {
                // Besides the three lists named above, shapeGroups also has one group per hint
                // block in every case; here there are two of each.
                hasSpecial = true;
                shapeGroups = new MatchGroupList();
                MatchList l = new MatchList();
                l.add(new Cell(1, 2));
                l.add(new Cell(1, 3));
                l.add(new Cell(1, 4));
                shapeGroups.add(l);
                MatchList t = new MatchList();
                t.add(new Cell(3, 1));
                t.add(new Cell(4, 1));
                t.add(new Cell(5, 2));
                t.add(new Cell(5, 3));
                t.add(new Cell(4, 4));
                shapeGroups.add(t);
                // list1 is reassigned to a new list rather than cleared, so the text of steps
                // already added stays intact.
                hintLines = new ArrayList();
                ArrayList list1 = new ArrayList();
                list1.add("Drag on a line pets");
                list1.add("to rescue them!");
                hintLines.add(list1);
                list1 = new ArrayList();
                list1.add("a longer line scores higher!");
                hintLines.add(list1);

                tipPositions = new ArrayList();
                tipPositions.add(new Cell(10, 540));
                tipPositions.add(new Cell(10, 550));

                spriteNames = new ArrayList();
                spriteNames.add("Type4_open");
                spriteNames.add("Type2_open");
            }
            break;

            case 2: {
                // Overrides the default tipTextScale of 1 for this level only.
                tipTextScale = 0.75f;
                hasSpecial = true;
                // The three groups hold 7, 4 and 13 cells. The first has seven cells, matching its
                // hint about linking seven.
                shapeGroups = new MatchGroupList();
                MatchList t = new MatchList();
                t.add(new Cell(1, 0));
                t.add(new Cell(2, 0));
                t.add(new Cell(3, 0));
                t.add(new Cell(4, 1));
                t.add(new Cell(3, 2));
                t.add(new Cell(2, 2));
                t.add(new Cell(1, 2));
                shapeGroups.add(t);
                // t is reassigned to a fresh list before each group is built, so groups already
                // added to shapeGroups are not changed.
                t = new MatchList();
                t.add(new Cell(6, 0));
                t.add(new Cell(5, 1));
                t.add(new Cell(5, 2));
                t.add(new Cell(6, 3));
                shapeGroups.add(t);
                t = new MatchList();
                t.add(new Cell(0, 4));
                t.add(new Cell(0, 5));
                t.add(new Cell(0, 6));
                t.add(new Cell(1, 7));
                t.add(new Cell(2, 7));
                t.add(new Cell(3, 7));
                t.add(new Cell(4, 7));
                t.add(new Cell(5, 7));
                t.add(new Cell(6, 7));
                t.add(new Cell(7, 6));
                t.add(new Cell(6, 5));
                t.add(new Cell(5, 5));
                t.add(new Cell(4, 5));
                shapeGroups.add(t);
                hintLines = new ArrayList();
                ArrayList list1 = new ArrayList();
                list1.add("Link 7 pets to make Super Pet");
                hintLines.add(list1);
                list1 = new ArrayList();
                list1.add("This is Super Pet!");
                list1.add("His power clears");
                list1.add("the last row you touch");
                hintLines.add(list1);
                list1 = new ArrayList();
                list1.add("The longer line,");
                list1.add("the more Super Pet is created!");
                hintLines.add(list1);

                tipPositions = new ArrayList();
                tipPositions.add(new Cell(10, 440));
                tipPositions.add(new Cell(10, 500));
                tipPositions.add(new Cell(10, 100));

                spriteNames = new ArrayList();
                spriteNames.add("Type3_open");
                spriteNames.add("Type22");
                spriteNames.add("Type5_open");
            }
            break;
            case 5: {
                // This level has a single step, so each of the four lists gets one entry.
                tipTextScale = 0.9f;
                hasSpecial = true;
                shapeGroups = new MatchGroupList();
                MatchList t = new MatchList();
                t.add(new Cell(2, 3));
                t.add(new Cell(2, 4));
                t.add(new Cell(2, 5));
                t.add(new Cell(1, 6));
                shapeGroups.add(t);
                hintLines = new ArrayList();
                ArrayList list1 = new ArrayList();
                list1.add("The land is contaminated");
                list1.add("by the enemy.");
                list1.add("Link the pets on this land ");
                list1.add("to clear it.");
                hintLines.add(list1);
                tipPositions = new ArrayList();
                tipPositions.add(new Cell(10, 50));
                spriteNames = new ArrayList();
                spriteNames.add("celltype1");
            }
            break;
            case 7: {
                tipTextScale = 0.7f;
                hasSpecial = true;
                tapToContinue = true;

                shapeGroups = new MatchGroupList();
                MatchList t = new MatchList();

                // The six cells form a two-by-three block.
                t.add(new Cell(3, 3));
                t.add(new Cell(4, 3));
                t.add(new Cell(3, 4));
                t.add(new Cell(4, 4));
                t.add(new Cell(3, 5));
                t.add(new Cell(4, 5));

                shapeGroups.add(t);
                hintLines = new ArrayList();
                ArrayList list1 = new ArrayList();
                list1.add("The enemy use");
                list1.add("poisonous mushroom to ");
                list1.add("prevent you rescue your Pets.");
                list1.add("Let's destroy them now!");
                hintLines.add(list1);
                tipPositions = new ArrayList();
                tipPositions.add(new Cell(10, 50));
                spriteNames = new ArrayList();
                spriteNames.add("locker1");
            }
            break;

            case 8: {
                tipTextScale = 0.75f;
                hasSpecial = true;
                shapeGroups = new MatchGroupList();
                MatchList t = new MatchList();

                t.add(new Cell(5, 3));
                t.add(new Cell(5, 4));
                t.add(new Cell(5, 5));
                t.add(new Cell(5, 6));
                t.add(new Cell(6, 7));
                t.add(new Cell(7, 6));
                t.add(new Cell(7, 5));
                shapeGroups.add(t);
                t = new MatchList();
                t.add(new Cell(0, 4));
                t.add(new Cell(1, 4));
                t.add(new Cell(2, 4));
                shapeGroups.add(t);
                hintLines = new ArrayList();
                ArrayList list1 = new ArrayList();
                list1.add("The enemy locked the");
                list1.add("pets in the cages.");
                list1.add("Create Super Pets to");
                list1.add("release your pets");
                hintLines.add(list1);
                list1 = new ArrayList();
                list1.add("Use power of Super");
                list1.add("Pets to destroy cages.");
                hintLines.add(list1);

                tipPositions = new ArrayList();
                // Both steps use the same tip position.
                tipPositions.add(new Cell(10, 100));
                tipPositions.add(new Cell(10, 100));

                spriteNames = new ArrayList();
                spriteNames.add("Type1_block");
                spriteNames.add("Type42");
            }
            break;

            case 11: {
                tipTextScale = 0.75f;
                hasSpecial = true;
                shapeGroups = new MatchGroupList();
                MatchList t = new MatchList();

                t.add(new Cell(1, 1));
                t.add(new Cell(2, 1));
                t.add(new Cell(3, 2));
                t.add(new Cell(3, 3));
                shapeGroups.add(t);
                hintLines = new ArrayList();
                ArrayList list1 = new ArrayList();
                list1.add("Link the pets through the brew");
                list1.add("to release them.");


                hintLines.add(list1);

                tipPositions = new ArrayList();
                tipPositions.add(new Cell(10, 450));

                spriteNames = new ArrayList();
                spriteNames.add("Type4_open");
            }
            break;

            case 13: {
                // keyCount was already copied from keyTotal above, so this decrement leaves
                // keyCount one higher than keyTotal for this level.
                keyTotal--;
                tipTextScale = 0.7f;
                hasSpecial = true;
                tapToContinue = true;
                shapeGroups = new MatchGroupList();
                MatchList t = new MatchList();
                // The group holds a single cell, as in level 15.
                t.add(new Cell(3, 0));

                shapeGroups.add(t);
                hintLines = new ArrayList();
                ArrayList list1 = new ArrayList();
                list1.add("Make them fall to the bottom to collect.");
                hintLines.add(list1);
                tipPositions = new ArrayList();
                tipPositions.add(new Cell(10, 150));

                spriteNames = new ArrayList();
                spriteNames.add("fall1");
            }
            break;

            case 15: {
                tipTextScale = 0.75f;
                hasSpecial = true;
                tapToContinue = true;
                shapeGroups = new MatchGroupList();
                MatchList t = new MatchList();
                t.add(new Cell(2, 3));

                shapeGroups.add(t);
                hintLines = new ArrayList();
                ArrayList list1 = new ArrayList();
                list1.add("Create Super Pets and use their power");
                list1.add("to drive off the enemy.");
                hintLines.add(list1);

                tipPositions = new ArrayList();
                tipPositions.add(new Cell(10, 50));

                spriteNames = new ArrayList();
                spriteNames.add("monster1");
            }
            break;

        }
    }

}
