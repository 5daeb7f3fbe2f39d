/*
 * Unit tests of BoardGrid with no running game: each test builds a LevelConfig by hand, loads it
 * into a board created with a null Game, and calls the board's steps directly. The background
 * layout never puts two pets of one kind next to each other, so the only chains are the cells a
 * test writes over it. The fall test calls the steps in play order: clearTile, resetTileFlags,
 * scheduleFalls, applyFalls, fillEmptyCells.
 */
package com.game.zmone.farmania;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.Test;

/** The board rules that play rests on: chain search, falls, refill and shuffle. */
public class BoardGridTest {

	/**
	 * A level whose pets 1 to 4 alternate so that no two of a kind touch, with the cells given
	 * as (col, row, cell text) put over it.
	 */
	static LevelConfig level(GoalMode mode, Object... cells) {
		LevelConfig level = new LevelConfig();
		level.goalMode = mode;
		level.maxItem = 5;
		level.moveLimit = 20;
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				// The kind is 1 to 4 from the parities of row and column. Orthogonal neighbours
				// differ in one parity and diagonal ones in both, so no neighbour shares a kind.
				// Example: (0,0) gives "010000" and (1,1) gives "040000".
				level.layout[row][col] = "0" + (row % 2 * 2 + col % 2 + 1) + "0000";
			}
		}
		for (int i = 0; i < cells.length; i += 3) {
			// The layout is indexed [row][col], the reverse of the (col, row) order of the
			// arguments.
			level.layout[(Integer) cells[i + 1]][(Integer) cells[i]] = (String) cells[i + 2];
		}
		return level;
	}

	/** Three pets of kind 5 in a row at the top left: the one chain of the board. */
	static final Object[] CHAIN = { 0, 0, "050000", 1, 0, "050000", 2, 0, "050000" };

	static BoardGrid board(LevelConfig level) {
		// A null Game shows that loading and the board rules work without rendering.
		BoardGrid board = new BoardGrid(null);
		board.loadLevel(level);
		return board;
	}

	@Test
	public void chainSearchLinksThreePetsOfOneKindOnly() {
		BoardGrid board = board(level(GoalMode.Score, CHAIN));
		MatchList chain = board.findChain(new Cell(0, 0));
		assertEquals(3, chain.size());
		assertTrue(chain.contains(new Cell(2, 0)));
		assertTrue(board.findChain(new Cell(4, 4)).isEmpty());
		assertEquals(3, board.findAnyMatch().size());

		// a diagonal link counts, a gap does not
		board = board(level(GoalMode.Score, 0, 0, "050000", 1, 1, "050000", 2, 2, "050000", 4, 4, "050000"));
		assertEquals(3, board.findChain(new Cell(0, 0)).size());
		assertTrue(board.findChain(new Cell(4, 4)).isEmpty());
	}

	@Test
	public void clearedCellsAreFilledByFallsAndNewPets() {
		BoardGrid board = board(level(GoalMode.Score, CHAIN));
		Cell2[][] tiles = board.getTiles();
		// getTiles is indexed [col][row], so this is the pet in column 3, row 4, just above the
		// three cells cleared below it.
		CellKind above = tiles[3][4].getKind();
		for (int row = 5; row < 8; row++) {
			board.clearTile(3, row);
		}
		board.resetTileFlags();
		assertTrue(board.scheduleFalls());
		// Three empty cells below it give a fall of 3.
		assertEquals(3, tiles[3][4].fallDistance);
		board.applyFalls();
		assertTrue(board.fillEmptyCells());
		assertEquals(above, tiles[3][7].getKind());
		for (int row = 0; row < 3; row++) {
			// The three cells left empty at the top are filled with new regular pets, each counted
			// as falling 3 from above the board.
			assertTrue(BoardGrid.isRegular(tiles[3][row].getKind()));
			assertEquals(3, tiles[3][row].fallDistance);
		}
		board.resetTileFlags();
		assertFalse(board.hasPossibleFall());
	}

	@Test
	public void lockersHoldWhatIsAboveThem() {
		BoardGrid board = board(level(GoalMode.Score, 0, 0, "050000", 1, 0, "050000", 2, 0, "050000", 3, 5, "140000"));
		Cell2[][] tiles = board.getTiles();
		// The locker sits in row 5 of column 3 ("140000"), so clearing rows 6 and 7 leaves row 4
		// held above it.
		CellKind held = tiles[3][4].getKind();
		board.clearTile(3, 6);
		board.clearTile(3, 7);
		board.resetTileFlags();
		board.scheduleFalls();
		board.applyFalls();
		assertEquals(held, tiles[3][4].getKind());
		assertTrue(tiles[3][5].isKind(CellKind.locker));
	}

	@Test
	public void shuffleKeepsThePetsAndLeavesAChain() {
		BoardGrid board = board(level(GoalMode.Score, 0, 0, "050000", 1, 0, "050000", 2, 0, "050000", 5, 5, "140000"));
		// Sorted kinds, so the comparison checks the same multiset of pets in any arrangement.
		List<CellKind> before = kinds(board);
		assertTrue(board.shuffleBoard());
		assertEquals(before, kinds(board));
		assertTrue(board.getTiles()[5][5].isKind(CellKind.locker));
		assertFalse(board.findAnyMatch().isEmpty());
	}

	private static List<CellKind> kinds(BoardGrid board) {
		List<CellKind> kinds = new ArrayList<>();
		for (Cell2[] column : board.getTiles()) {
			for (Cell2 tile : column) {
				kinds.add(tile.getKind());
			}
		}
		Collections.sort(kinds);
		return kinds;
	}

	@Test
	public void loadingCountsEachGoalsTargets() {
		LevelConfig cellType = level(GoalMode.CellType, 0, 0, "050000", 1, 0, "050000", 2, 0, "050000", 4, 4, "012000", 5, 5, "021000");
		board(cellType);
		// Only two of the cells written over the background count towards this goal.
		assertEquals(2, cellType.cellTypeTarget);

		LevelConfig block = level(GoalMode.Block, 0, 0, "050000", 1, 0, "050000", 2, 0, "050000", 4, 4, "010100", 5, 5, "010200", 6, 6, "010300");
		BoardGrid board = board(block);
		assertEquals(2, block.blockTarget);
		assertFalse(board.hasNoChains());

		LevelConfig brew = level(GoalMode.Brew, 0, 0, "050000", 1, 0, "050000", 2, 0, "050000", 4, 4, "010005");
		board = board(brew);
		assertEquals(1, brew.brewTarget);
		assertFalse(board.hasNoBrews());

		LevelConfig kill = level(GoalMode.Kill, 0, 0, "050000", 1, 0, "050000", 2, 0, "050000", 4, 4, "100000", 6, 6, "070000");
		// Set before loading, because the target that loadLevel computes includes it.
		kill.monster2Count = 2;
		board = board(kill);
		assertEquals(4, kill.monsterTarget);
		assertFalse(board.hasNoMonsters());
	}
}
