/*
 * Holds the 8x8 board of Cell2 tiles for one level and runs its rules on it. loadLevel builds the
 * board from the layout strings and sets the goal counters. findChain and findAnyMatch look for
 * three linked same-kind tiles, and shuffleBoard rearranges free tiles until such a chain exists.
 * Falling works as a cycle over shared per-tile flags: scheduleFalls marks tiles and reserves
 * their targets, applyFalls moves them with moveTile and clearTile, fillEmptyCells drops new tiles
 * in from above the board, and resetTileFlags clears the bookkeeping. The hasNo and noFalling
 * checks scan the board for goal completion, and GameScreen host gets a callback for each special
 * placed.
 */
package com.game.zmone.farmania;

import com.badlogic.gdx.math.MathUtils;
import com.game.zmone.farmania.gameplay.GameScreen;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;

public class BoardGrid {
    /**
     * The six kinds that count as ordinary tiles; isRegular tests membership, so fall items,
     * monsters, holes and empty cells are all outside it.
     */
    private static List regularTypes = Arrays.asList(CellKind.Type1, CellKind.Type2, CellKind.Type3, CellKind.Type4, CellKind.Type5, CellKind.Type6);
    private LevelConfig level;
    /**
     * Number of falling items on the board, counted by scheduleFalls in Fall mode; fillEmptyCells
     * spawns a new one only when this is 0, or when it is 1 and a small random chance succeeds.
     */
    private int pendingFalls;
    /**
     * tiles is allocated 8x8, and many loops and random picks use the literal 8 or 7, so columns
     * and rows must stay at 8.
     */
    public int columns = 8;
    public int rows = 8;
    /**
     * loadLevel stores the level's five bonus counts at indices 1 to 5; indices 0 and 6 are not
     * set in this class.
     */
    private int[] colorCounts = new int[7];
    /**
     * A cell is marked visited when it is enqueued or examined, so one search adds at most 64
     * cells and never reaches the capacity of 100.
     */
    Queue bfsQueue = new ArrayBlockingQueue(100);
    private Cell2[][] tiles = new Cell2[8][8];
    private GameScreen host;

    public BoardGrid(GameScreen host) {
        this.host = host;
    }

    public static boolean isRegular(CellKind cell) {
        return regularTypes.contains(cell);
    }

    /**
     * Scans upward from row - 1 to row 0. It returns false at the first overlaid cell, or at a
     * non-hole cell found above a hole, and true otherwise. Example for (4,5): rows 4..0 all
     * ordinary tiles gives true, while a Hole at row 4 with a tile at row 3 gives false. Row 0 has
     * nothing above it and gives true. scheduleFalls only slides a tile diagonally into an empty
     * cell when this returns false.
     */
    private boolean canFillFromAbove(int col, int row) {
        int holeSeen = 0;
        for (int r = row - 1; r >= 0; r--) {
            if (this.tiles[col][r].overlayState > 0) {
                return false;
            }
            if (!this.tiles[col][r].isKind(CellKind.Hole)) {
                if (holeSeen != 0) {
                    return false;
                }
                holeSeen = 0;
            } else {
                holeSeen = 1;
            }
        }
        return true;
    }

    // Breadth-first search for same-kind neighbours; returns as soon as three are linked, otherwise an empty list.
    public MatchList findChain(Cell start) {
        MatchList chain = new MatchList();
        for (int x = 0; x < this.columns; x++) {
            for (int y = 0; y < this.rows; y++) {
                // Resets visited on the whole board. applyFalls reads the same flag, so searches
                // belong outside a fall pass.
                this.tiles[x][y].visited = false;
            }
        }
        this.bfsQueue.clear();
        this.bfsQueue.add(start);
        chain.add(start);
        this.tiles[start.col][start.row].visited = true;
        while (!this.bfsQueue.isEmpty()) {
            Cell current = (Cell) this.bfsQueue.poll();
            // Examines the current cell's row and the row below it, across three columns. The
            // chain can therefore grow sideways, downward and diagonally downward, but never
            // upward.
            for (int x = current.col - 1; x <= current.col + 1; x++) {
                if (x >= 0) {
                    if (x < this.columns) {
                        for (int y = current.row; y <= current.row + 1; y++) {
                            if (y >= 0) {
                                if (y < this.rows) {
                                    if (!this.tiles[x][y].visited) {
                                        if (isMatchable(x, y)) {
                                            // Each candidate is compared with the start tile's
                                            // kind, not with the kind of the cell it was reached
                                            // from.
                                            if (this.tiles[start.col][start.row].isKind(this.tiles[x][y].getKind())) {
                                                Cell next = new Cell(x, y);
                                                this.bfsQueue.add(next);
                                                chain.add(next);
                                                if (chain.size() >= 3) {
                                                    return chain;
                                                }
                                            }
                                        }
                                        // Cells that fail the kind test are marked visited too, so
                                        // each cell is examined at most once per search.
                                        this.tiles[x][y].visited = true;
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        chain.clear();
        return chain;
    }

    public void applyFalls() {
        for (int col = 0; col < 8; col++) {
            // Rows are scanned from the bottom up, so a tile leaves its cell before a tile from
            // higher up lands there. A top-down scan would overwrite tiles that have not moved
            // yet.
            for (int row = 7; row >= 0; row--) {
                // moveTile sets visited on every destination. This check stops a tile that slid
                // into the next column (fallShift 1) from moving again when that column is scanned.
                if (this.tiles[col][row].moving && this.tiles[col][row].fallDistance > 0 && this.tiles[col][row].overlayState == 0 && !this.tiles[col][row].visited) {
                    int distance = this.tiles[col][row].fallDistance;
                    // The target is column col + fallShift, row row + fallDistance. (3,2) with
                    // fallDistance 2 and fallShift 0 lands on (3,4); with 1 and -1 it lands on (2,3).
                    moveTile(this.tiles[col][row].fallShift + col, distance + row, col, row);
                    // The source is emptied after the copy; a tile landing here later in the same
                    // pass simply overwrites the empty cell.
                    clearTile(col, row);
                }
            }
        }
    }

    public void updateTimers(double delta) {
        for (int x = 0; x < this.columns; x++) {
            for (int y = 0; y < this.rows; y++) {
                // Unlocked cells add delta to speed until it reaches 0.2, so speed can end up to
                // one delta above that. Locked cells keep adding delta and are unlocked on the
                // first update where speed is already 0.6 or more. The unlock does not reset
                // speed.
                if (!this.tiles[x][y].locked) {
                    if (this.tiles[x][y].speed < 0.2f) {
                        this.tiles[x][y].speed += delta;
                    }
                } else if (this.tiles[x][y].speed >= 0.6f) {
                    this.tiles[x][y].locked = false;
                } else {
                    this.tiles[x][y].speed += delta;
                }
            }
        }
    }

    /**
     * Fills boomCount tiles with special 4 first, then thunderHCount with 2, then thunderVCount
     * with 3. Each placement goes to host.setCellEffect, which gives it its badge. Only failed
     * picks count toward the 100-try limit, so fewer tiles may be placed. Counts of zero or less
     * return at once.
     */
    public void placeSpecials(int boomCount, int thunderHCount, int thunderVCount) {
        Cell pos = new Cell();
        int attempts = 0;
        while (true) {
            if (boomCount <= 0 && thunderHCount <= 0 && thunderVCount <= 0) {
                return;
            }
            // MathUtils.random(0, 7) includes both ends, so any of the 64 cells can be picked.
            pos.col = MathUtils.random(0, 7);
            pos.row = MathUtils.random(0, 7);
            // A placed tile's special goes above 1, so the same cell is never picked twice.
            if (isRegular(this.tiles[pos.col][pos.row].getKind()) && this.tiles[pos.col][pos.row].overlayState == 0 && this.tiles[pos.col][pos.row].special <= 1) {
                if (boomCount <= 0) {
                    if (thunderHCount <= 0) {
                        if (thunderVCount > 0) {
                            this.tiles[pos.col][pos.row].special = 3;
                            this.tiles[pos.col][pos.row].done = true;
                            thunderVCount--;
                        }
                    } else {
                        this.tiles[pos.col][pos.row].special = 2;
                        this.tiles[pos.col][pos.row].done = true;
                        thunderHCount--;
                    }
                } else {
                    this.tiles[pos.col][pos.row].special = 4;
                    this.tiles[pos.col][pos.row].done = true;
                    boomCount--;
                }
                this.host.setCellEffect(pos.col, pos.row);
            } else {
                attempts++;
                if (attempts >= 100) {
                    return;
                }
            }
        }
    }

    /**
     * decor, attachment, monsterLevel and done are taken off the source. The other copied fields
     * stay on it until clearTile runs. overlayState, charge, cover, ice and chain stay with the
     * cell.
     */
    public void moveTile(int dstCol, int dstRow, int srcCol, int srcRow) {
        this.tiles[dstCol][dstRow].setKind(this.tiles[srcCol][srcRow].getKind());
        this.tiles[dstCol][dstRow].special = this.tiles[srcCol][srcRow].special;
        this.tiles[dstCol][dstRow].bonus = this.tiles[srcCol][srcRow].bonus;
        this.tiles[dstCol][dstRow].decor = this.tiles[srcCol][srcRow].decor;
        this.tiles[srcCol][srcRow].decor = null;
        this.tiles[dstCol][dstRow].attachment = this.tiles[srcCol][srcRow].attachment;
        this.tiles[srcCol][srcRow].attachment = null;
        this.tiles[dstCol][dstRow].curseTimer = this.tiles[srcCol][srcRow].curseTimer;
        // row and col carry the source's recorded start position, set by scheduleFalls, rather
        // than the destination's indices; resetTileFlags later puts them back to the cell's own
        // position.
        this.tiles[dstCol][dstRow].row = this.tiles[srcCol][srcRow].row;
        this.tiles[dstCol][dstRow].col = this.tiles[srcCol][srcRow].col;
        this.tiles[dstCol][dstRow].fallDistance = this.tiles[srcCol][srcRow].fallDistance;
        this.tiles[dstCol][dstRow].fallShift = this.tiles[srcCol][srcRow].fallShift;
        this.tiles[dstCol][dstRow].moving = this.tiles[srcCol][srcRow].moving;
        this.tiles[dstCol][dstRow].visited = true;
        this.tiles[dstCol][dstRow].monsterLevel = this.tiles[srcCol][srcRow].monsterLevel;
        this.tiles[srcCol][srcRow].monsterLevel = 0;
        this.tiles[dstCol][dstRow].done = this.tiles[srcCol][srcRow].done;
        this.tiles[srcCol][srcRow].done = false;
    }

    /**
     * Layout is indexed [row][col], and each entry needs at least six digits: 0–1 kind id (00
     * gives a random kind 1..cellType), 2 cover, 3 ice and chain (0 leaves them unset), 4–5 charge.
     * A non-digit throws NumberFormatException.
     */
    public void loadLevel(LevelConfig level) {
        this.level = level;
        this.colorCounts[1] = level.timeBonus;
        this.colorCounts[2] = level.gapCount;
        this.colorCounts[3] = level.thunderHBonus;
        this.colorCounts[4] = level.thunderVBonus;
        this.colorCounts[5] = level.boomBonus;
        // Regenerate the board until at least one match is available.
        int boats = level.boatTotal, keys = level.keyTotal;
        do {
            // Goal counters are zeroed, and fall items given back, on every attempt because the
            // whole board is rebuilt.
            level.boatTotal = boats;
            level.keyTotal = keys;
            level.cellTypesCleared = 0;
            level.cellTypeTarget = 0;
            level.blocksCleared = 0;
            level.blockTarget = 0;
            level.monstersKilled = 0;
            level.monsterTarget = 0;
            level.brewCollected = 0;
            level.brewTarget = 0;
            // flag stays 0 while a fall-item cell is still being chosen. Once it is 1, no further
            // start is taken, so at most one fall item is placed per attempt.
            int flag = 0;
            Cell start = null;
            for (int y = 0; y < this.rows; y++) {
                for (int x = 0; x < this.columns; x++) {
                    int parseInt = Integer.parseInt(this.level.layout[y][x].substring(0, 2));
                    if (parseInt == 0) {
                        parseInt = MathUtils.random(1, this.level.maxItem);
                    }
                    this.tiles[x][y] = new Cell2(Cell2.typeFromId(parseInt));
                    // In Fall mode each matchable cell replaces start until a 1-in-6 draw
                    // (random(5) returns 0 to 5) freezes the choice. The pick is placed when its
                    // row ends.
                    if (this.level.goalMode == GoalMode.Fall && flag == 0 && isMatchable(x, y)) {
                        start = new Cell(x, y);
                        if (MathUtils.random(5) == 2) {
                            flag = 1;
                        }
                    }
                    // curseInterval lies between monsterTime - 1 and monsterTime + 4. With
                    // monsterTime 10, a roll of 1 gives 9 and a roll of 6 gives 14.
                    this.tiles[x][y].curseInterval = (this.level.monsterTime + MathUtils.random(1, 6)) - 2;
                    if (this.level.goalMode == GoalMode.Kill && isMonster(x, y)) {
                        level.monsterTarget++;
                    }
                    this.tiles[x][y].setCover(Integer.parseInt(String.valueOf(this.level.layout[y][x].charAt(2))));
                    // icon_ice covers count toward cellTypeTarget whatever the goal mode.
                    if (this.tiles[x][y].cover == CellCover.icon_ice) {
                        level.cellTypeTarget++;
                    }
                    if (this.level.layout[y][x].charAt(3) != '0') {
                        this.tiles[x][y].setIceAndChain(Integer.parseInt(String.valueOf(this.level.layout[y][x].charAt(3))));
                    }
                    this.tiles[x][y].setCharge(Integer.parseInt(this.level.layout[y][x].substring(4, 6)));
                    if (this.level.goalMode == GoalMode.Brew && this.tiles[x][y].charge > 0) {
                        level.brewTarget++;
                    }
                    if (this.tiles[x][y].chainLevel > 0 && this.level.goalMode == GoalMode.Block && isRegular(this.tiles[x][y].getKind())) {
                        level.blockTarget++;
                    }
                }
                // Level 13 never receives the fall item. A boat (fall2) is used while boatTotal is
                // above 0, then a key (fall1). With neither left, the tile keeps its kind, but
                // flag still becomes 1.
                if (start != null && this.level.level != 13) {
                    if (this.level.boatTotal <= 0) {
                        if (this.level.keyTotal > 0) {
                            this.level.keyTotal--;
                            this.tiles[start.col][start.row].setKind(CellKind.fall1);
                        }
                    } else {
                        this.level.boatTotal--;
                        this.tiles[start.col][start.row].setKind(CellKind.fall2);
                    }
                    start = null;
                    flag = 1;
                }
            }
        } while (findAnyMatch().isEmpty());
        if (this.level.goalMode == GoalMode.Kill) {
            // monster2Count is added once, after the loop, so the per-attempt reset of
            // monsterTarget does not remove it.
            level.monsterTarget += level.monster2Count;
        }
    }

    public boolean isMatchable(int x, int y) {
        // A tile under an overlay still matches when it carries a nonzero charge.
        return isRegular(this.tiles[x][y].getKind()) && (this.tiles[x][y].overlayState <= 0 || this.tiles[x][y].charge != 0);
    }

    /**
     * Exchanges the tile content: kind, special, bonus, decor, attachment, monsterLevel and done.
     * overlayState, cover, ice, chain, charge, curseTimer and the fall fields stay with their
     * cells.
     */
    public void swapTiles(int col1, int row1, int col2, int row2) {
        CellKind tempKind = this.tiles[col1][row1].getKind();
        int tempScale = this.tiles[col1][row1].special;
        BonusEffect tempBonus = this.tiles[col1][row1].bonus;
        SpriteEffect tempDecor = this.tiles[col1][row1].decor;
        FloatingText tempAttachment = this.tiles[col1][row1].attachment;
        int tempMonsterLevel = this.tiles[col1][row1].monsterLevel;
        boolean tempDone = this.tiles[col1][row1].done;
        this.tiles[col1][row1].setKind(this.tiles[col2][row2].getKind());
        this.tiles[col1][row1].special = this.tiles[col2][row2].special;
        this.tiles[col1][row1].bonus = this.tiles[col2][row2].bonus;
        this.tiles[col1][row1].decor = this.tiles[col2][row2].decor;
        this.tiles[col1][row1].attachment = this.tiles[col2][row2].attachment;
        this.tiles[col1][row1].monsterLevel = this.tiles[col2][row2].monsterLevel;
        this.tiles[col1][row1].done = this.tiles[col2][row2].done;
        this.tiles[col2][row2].setKind(tempKind);
        this.tiles[col2][row2].special = tempScale;
        this.tiles[col2][row2].bonus = tempBonus;
        this.tiles[col2][row2].decor = tempDecor;
        this.tiles[col2][row2].attachment = tempAttachment;
        this.tiles[col2][row2].monsterLevel = tempMonsterLevel;
        this.tiles[col2][row2].done = tempDone;
    }

    /**
     * Marks tiles to fall and returns true if any were marked. Each marked tile gets moving,
     * fallDistance = rows to drop and fallShift = column offset (-1, 0 or 1). Its target cell is set
     * reserved. resetTileFlags must clear this state before the next call.
     */
    public boolean scheduleFalls() {
        this.pendingFalls = 0;
        boolean[] columnDone = new boolean[8];
        boolean scheduled = false;
        int col = 0;
        while (col < 8) {
            int gap = 0;
            // gap counts the empty cells met so far below the current row in this column, and each
            // tile above gets fallDistance gap. Example: rows 7 and 6 empty and a tile at row 5;
            // that tile falls 2 to row 7, which is reserved, and a tile at row 4 falls 2 to row 6.
            for (int row = 7; row >= 0; row--) {
                if (this.tiles[col][row].isKind(CellKind.sqEmpty)) {
                    gap++;
                } else {
                    // gap is reset before the move test, so an overlaid tile or a Hole stays put
                    // and tiles above it cannot fall past it.
                    if (this.tiles[col][row].overlayState > 0 || this.tiles[col][row].isKind(CellKind.Hole)) {
                        gap = 0;
                    }
                    if (gap > 0) {
                        this.tiles[col][row].moving = true;
                        this.tiles[col][row].row = row;
                        this.tiles[col][row].col = col;
                        this.tiles[col][row].fallDistance = gap;
                        this.tiles[col][row].fallShift = 0;
                        this.tiles[col][row + gap].reserved = true;
                        scheduled = true;
                    }
                }
                if (this.level.goalMode == GoalMode.Fall && this.tiles[col][row].isFalling()) {
                    this.pendingFalls++;
                }
            }
            columnDone[col] = scheduled;
            col++;
        }
        // Diagonal slides into empty cells of neighbouring columns.
        col = 0;
        while (col < this.columns) {
            if (!columnDone[col]) {
                int moved = 0;
                // The scan starts at row 6 because the target is row + 1. moved allows one
                // diagonal slide per column per call, and the left neighbour is tried before the
                // right one.
                for (int row = 6; row >= 0 && moved == 0; row--) {
                    if (isMovable(col, row)) {
                        // A slide needs a target that is empty and not yet reserved, with no
                        // movable tile directly above it in the neighbour column and
                        // canFillFromAbove false.
                        if (col > 0 && this.tiles[col - 1][row + 1].isKind(CellKind.sqEmpty) && !this.tiles[col - 1][row + 1].reserved && !isMovable(col - 1, row) && !canFillFromAbove(col - 1, row + 1)) {
                            this.tiles[col][row].moving = true;
                            this.tiles[col][row].col = col;
                            this.tiles[col][row].row = row;
                            this.tiles[col][row].fallDistance = 1;
                            this.tiles[col][row].fallShift = -1;
                            this.tiles[col - 1][row + 1].reserved = true;
                            moved = 1;
                            scheduled = true;
                        } else if (col < 7 && this.tiles[col + 1][row + 1].isKind(CellKind.sqEmpty) && !this.tiles[col + 1][row + 1].reserved && !isMovable(col + 1, row) && !canFillFromAbove(col + 1, row + 1)) {
                            this.tiles[col][row].moving = true;
                            this.tiles[col][row].col = col;
                            this.tiles[col][row].row = row;
                            this.tiles[col][row].fallDistance = 1;
                            this.tiles[col][row].fallShift = 1;
                            this.tiles[col + 1][row + 1].reserved = true;
                            moved = 1;
                            scheduled = true;
                        }
                    }
                }
            }
            col++;
        }
        return scheduled;
    }

    public boolean isMovable(int x, int y) {
        // Like isMatchable, except that a charge does not free an overlaid tile.
        return isRegular(this.tiles[x][y].getKind()) && this.tiles[x][y].overlayState <= 0;
    }

    /**
     * Also resets overlay, ice, chain, charge and hitPoints. cover, reserved, visited, bonus and
     * monsterLevel are left unchanged.
     */
    public void clearTile(int col, int row) {
        // special 1 is the plain value; placeSpecials and findRandomIdleCell both accept 1 as a
        // tile without a special.
        this.tiles[col][row].setKind(CellKind.sqEmpty);
        this.tiles[col][row].moving = false;
        this.tiles[col][row].special = 1;
        this.tiles[col][row].fallDistance = 0;
        this.tiles[col][row].row = row;
        this.tiles[col][row].fallShift = 0;
        this.tiles[col][row].col = col;
        this.tiles[col][row].overlayState = 0;
        this.tiles[col][row].chainLevel = 0;
        this.tiles[col][row].iceLevel = 0;
        this.tiles[col][row].charge = 0;
        this.tiles[col][row].hitPoints = 0;
        this.tiles[col][row].done = false;
        this.tiles[col][row].decor = null;
        this.tiles[col][row].attachment = null;
    }

    /**
     * True when no regular tile has chainLevel above 0. These are the tiles loadLevel counts in
     * blockTarget for Block mode.
     */
    public boolean hasNoChains() {
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                if (isRegular(this.tiles[x][y].getKind()) && this.tiles[x][y].chainLevel > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Returns null outside columns and rows 0..7 instead of throwing; the other accessors index
     * tiles without a range check.
     */
    public Cell2 tileAt(int x, int y) {
        return (x < 0 || x > 7 || y < 0 || y > 7) ? null : this.tiles[x][y];
    }

    public boolean hasNoMonsters() {
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                if (isMonster(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }

    // True when no regular tile still carries a charge.
    public boolean hasNoBrews() {
        for (int x = 0; x < this.columns; x++) {
            for (int y = 0; y < this.rows; y++) {
                if (isRegular(this.tiles[x][y].getKind()) && this.tiles[x][y].charge > 0) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean hasChain(int x, int y) {
        return this.tiles[x][y].chainLevel > 0;
    }

    public boolean hasNoCovers() {
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // Any cover other than None counts, not only the icon_ice covers that loadLevel
                // tallies.
                if (this.tiles[x][y].cover != CellCover.None) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isMonster(int x, int y) {
        // These are the four kinds loadLevel counts in monsterTarget in Kill mode.
        return this.tiles[x][y].isKind(CellKind.monster3) || this.tiles[x][y].isKind(CellKind.monster2) || this.tiles[x][y].isKind(CellKind.monster1) || this.tiles[x][y].isKind(CellKind.icon_poulpe2);
    }

    public boolean noFallingTiles() {
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                // fall1 and fall2 are the key and boat items that loadLevel and fillEmptyCells
                // place.
                if (this.tiles[x][y].isKind(CellKind.fall2) || this.tiles[x][y].isKind(CellKind.fall1)) {
                    return false;
                }
            }
        }
        return true;
    }

    public boolean isObstacle(int x, int y) {
        // Ice of any level makes a tile an obstacle, whatever its kind.
        return this.tiles[x][y].isKind(CellKind.locker) || this.tiles[x][y].isKind(CellKind.box2) || this.tiles[x][y].iceLevel > 0;
    }

    /**
     * Restores per-pass bookkeeping, putting row and col back to the cell's own position.
     */
    public void resetTileFlags() {
        for (int x = 0; x < 8; x++) {
            for (int y = 0; y < 8; y++) {
                this.tiles[x][y].moving = false;
                this.tiles[x][y].row = y;
                this.tiles[x][y].col = x;
                this.tiles[x][y].fallDistance = 0;
                this.tiles[x][y].fallShift = 0;
                this.tiles[x][y].reserved = false;
                this.tiles[x][y].visited = false;
                this.tiles[x][y].marked = false;
            }
        }
    }

    public boolean fillEmptyCells() {
        // round is four times moveLimit and sets the odds below; with moveLimit 20 it is 80.
        int round = Math.round(this.level.moveLimit * 4);
        Cell fallCell = null;
        int fallFlag = 0;
        boolean changed = false;
        for (int x = 0; x < this.columns; x++) {
            // holeSeen lets a Hole run be stepped over only once, and only while no empty cell has
            // been counted yet.
            int holeSeen = 0;
            int gap = 0;
            int y = 0;
            // Count the empty cells at the top of the column, also across a run of holes.
            while (y < this.rows) {
                if (this.tiles[x][y].isKind(CellKind.sqEmpty)) {
                    gap++;
                } else if (!this.tiles[x][y].isKind(CellKind.Hole) || holeSeen != 0 || gap != 0) {
                    break;
                } else if (y + 1 < this.rows) {
                    y++;
                    int run = 1;
                    while (y < this.rows) {
                        if (this.tiles[x][y].isKind(CellKind.sqEmpty)) {
                            run++;
                            gap += run;
                            holeSeen = 1;
                            break;
                        } else if (!this.tiles[x][y].isKind(CellKind.Hole)) {
                            break;
                        } else {
                            run++;
                            y++;
                        }
                    }
                }
                y++;
            }
            // Each empty cell from the top gets a new tile placed at row y - gap, so it falls gap
            // rows back to y. In the example above, rows 1 and 2 start at -2 and -1.
            y = 0;
            while (y < this.rows) {
                if (this.tiles[x][y].isKind(CellKind.sqEmpty)) {
                    // In Fall mode a fall item is considered only when none are on the board, or
                    // when one is and a 1-in-round draw succeeds. Each empty cell replaces
                    // fallCell until a 1-in-6 draw freezes it, as in loadLevel.
                    if (this.level.goalMode == GoalMode.Fall && fallFlag == 0 && (this.pendingFalls == 0 || (this.pendingFalls == 1 && MathUtils.random(1, round) == 1))) {
                        if (this.level.boatTotal > 0 || this.level.keyTotal > 0) {
                            fallCell = new Cell(x, y);
                            if (MathUtils.random(5) == 2) {
                                fallFlag = 1;
                            }
                        }
                    } else if (this.level.goalMode == GoalMode.Kill && this.level.monster2Total > 0 && (this.host.movesLeft < this.level.moveLimit / 3 || MathUtils.random(1, round / this.level.monster2Total) == 1)) {
                        this.tiles[x][y].setKind(CellKind.monster2);
                        this.level.monster2Total--;
                    }
                    // Every cell not turned into a monster gets a random regular kind. The chosen
                    // fall cell gets one too and is overwritten after the loop.
                    if (this.tiles[x][y].isKind(CellKind.sqEmpty)) {
                        this.tiles[x][y].setKind(Cell2.typeFromId(MathUtils.random(1, this.level.maxItem)));
                    }
                    this.tiles[x][y].special = 1;
                    this.tiles[x][y].moving = true;
                    this.tiles[x][y].row = y - gap;
                    this.tiles[x][y].fallDistance = gap;
                    this.tiles[x][y].col = x;
                    this.tiles[x][y].fallShift = 0;
                    changed = true;
                } else if (y >= gap) {
                    break;
                }
                y++;
            }
        }
        // At most one fall item is placed per call: a key (fall1) while keyTotal is above 0,
        // otherwise a boat (fall2). The cell keeps the fall fields set above.
        if (!(fallCell == null || this.level.goalMode != GoalMode.Fall)) {
            CellKind fallKind;
            if (this.level.keyTotal <= 0) {
                this.level.boatTotal--;
                fallKind = CellKind.fall2;
            } else {
                fallKind = CellKind.fall1;
                this.level.keyTotal--;
            }
            this.tiles[fallCell.col][fallCell.row].setKind(fallKind);
        }
        return changed;
    }

    public Cell2[][] getTiles() {
        return this.tiles;
    }

    /**
     * True when a tile could fall straight into an empty cell, or a movable tile has an empty
     * diagonal cell with no movable tile above it. Empty cells with only empties above them up to
     * row 0 do not count. Unlike scheduleFalls, this ignores reserved cells and canFillFromAbove.
     */
    public boolean hasPossibleFall() {
        for (int x = 0; x < this.columns; x++) {
            int open = 0;
            for (int y = 0; y < this.rows; y++) {
                if (this.tiles[x][y].isKind(CellKind.sqEmpty)) {
                    if (open != 0) {
                        return true;
                    }
                    for (int scan = y - 1; scan >= 0 && this.tiles[x][scan].overlayState <= 0 && !this.tiles[x][scan].isKind(CellKind.Hole); scan--) {
                        if (!this.tiles[x][scan].isKind(CellKind.sqEmpty)) {
                            return true;
                        }
                    }
                    continue;
                }
                // open is 1 only when the nearest non-empty cell above is a free tile, so an empty
                // cell below it means a straight fall.
                open = (this.tiles[x][y].overlayState > 0 || this.tiles[x][y].isKind(CellKind.Hole)) ? 0 : 1;
            }
            for (int y = 6; y >= 0; y--) {
                if (isMovable(x, y) && ((x > 0 && this.tiles[x - 1][y + 1].isKind(CellKind.sqEmpty) && !isMovable(x - 1, y)) || (x < this.columns - 1 && this.tiles[x + 1][y + 1].isKind(CellKind.sqEmpty) && !isMovable(x + 1, y)))) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Copies each positive charge into hitPoints; restoreCharges copies hitPoints back into charge
     * for the tiles still charged.
     */
    public void saveCharges() {
        for (int x = 0; x < this.columns; x++) {
            for (int y = 0; y < this.rows; y++) {
                if (this.tiles[x][y].charge > 0) {
                    this.tiles[x][y].hitPoints = this.tiles[x][y].charge;
                }
            }
        }
    }

    /**
     * Tries up to 80 random picks and returns null if none fits. Unlike findRandomCell, it
     * requires special 1.
     */
    public Cell findRandomIdleCell() {
        // A new Cell is created on each call and reused across tries, so each caller gets its own
        // object.
        Cell pos = new Cell();
        int tries = 0;
        do {
            pos.col = MathUtils.random(0, 7);
            pos.row = MathUtils.random(0, 7);
            if (isRegular(this.tiles[pos.col][pos.row].getKind()) && this.tiles[pos.col][pos.row].special == 1 && this.tiles[pos.col][pos.row].overlayState == 0) {
                return pos;
            }
            tries++;
        } while (tries < 80);
        return null;
    }

    /**
     * Returns a random regular, non-overlaid tile position, or null after 80 failed picks; unlike
     * findRandomIdleCell, special is not checked.
     */
    public Cell findRandomCell() {
        Cell pos = new Cell();
        int tries = 0;
        do {
            pos.col = MathUtils.random(0, 7);
            pos.row = MathUtils.random(0, 7);
            if (isRegular(this.tiles[pos.col][pos.row].getKind()) && this.tiles[pos.col][pos.row].overlayState == 0) {
                return pos;
            }
            tries++;
        } while (tries < 80);
        return null;
    }

    public boolean shuffleBoard() {
        ArrayList<Integer> list = new ArrayList<Integer>();
        for (int x = 0; x < this.columns; x++) {
            for (int y = 0; y < this.rows; y++) {
                if (isRegular(this.tiles[x][y].getKind()) && this.tiles[x][y].overlayState == 0) {
                    // Encodes the cell as rows * x + y. With 8 rows, (2,5) becomes 21, and 21 / 8
                    // and 21 % 8 give 2 and 5 back.
                    list.add((this.rows * x) + y);
                }
            }
        }
        int tries = 0;
        // Shuffle until a match exists, giving up after 15 rounds.
        do {
            // Shuffles at least once, even if a match already exists. After 15 rounds it keeps the
            // last arrangement and reports whether that one has a match.
            int size = list.size();
            // Each listed position is swapped with a random listed one. swapTiles moves only the
            // content, so covers, ice, chains and charges stay in place.
            for (int k = 0; k < size; k++) {
                int random = MathUtils.random(0, size - 1);
                if (k != random) {
                    swapTiles(list.get(k) / this.rows, list.get(k) % this.rows, list.get(random) / this.rows, list.get(random) % this.rows);
                }
            }
            tries++;
            if (tries == 15) {
                return !findAnyMatch().isEmpty();
            }
        } while (findAnyMatch().isEmpty());
        return true;
    }

    public MatchList findAnyMatch() {
        MatchList match = new MatchList();
        for (int x = 0; x < this.columns; x++) {
            for (int y = 0; y < this.rows; y++) {
                Cell pos = new Cell(x, y);
                if (isMatchable(x, y)) {
                    MatchList chain = findChain(pos);
                    if (chain.size() >= 3) {
                        match = chain;
                        // Each chain found replaces the previous one and ends the scan with chance
                        // 1 in 4, so the result is a random chain rather than always the first. If
                        // no draw stops the scan, the last chain found is returned, or an empty
                        // list when there is none.
                        if (MathUtils.random(1, 4) == 1) {
                            return match;
                        }
                    }
                }
            }
        }
        return match;
    }

    /**
     * Tiles still charged get their saved value back. A saved value of 0 or less releases the
     * overlay and adds to brewCollected.
     */
    public void restoreCharges() {
        for (int x = 0; x < this.columns; x++) {
            for (int y = 0; y < this.rows; y++) {
                if (this.tiles[x][y].charge > 0) {
                    // Example: a charge of 3 saved as hitPoints 3 that has dropped to 0 sets
                    // charge 0, clears the overlay and adds 1 to brewCollected.
                    this.tiles[x][y].charge = this.tiles[x][y].hitPoints;
                    if (this.tiles[x][y].charge <= 0) {
                        this.tiles[x][y].overlayState = 0;
                        this.level.brewCollected++;
                    }
                }
            }
        }
    }
}
