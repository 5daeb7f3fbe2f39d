/*
 * Holds the state of one board cell: a kind plus many public counters and flags that other code
 * reads and writes directly. The constructor and setKind derive monster level and overlay state
 * from the kind, and they store locker2 as locker. typeFromId turns the numeric ids used by levels
 * into kinds. setCover and setIceAndChain decode small integer codes into the cover, ice and chain
 * fields.
 */
package com.game.zmone.farmania;

import java.util.Arrays;
import java.util.List;

public class Cell2 {
	public int row;
	private static List typeList = Arrays.asList(CellKind.Type1,CellKind.Type2, 
			CellKind.Type3,	CellKind.Type4,CellKind.Type5,
			CellKind.Type6);

	/**
	 * Only the constructor and setKind assign this field, and both store locker in place of
	 * locker2, so kind never holds locker2.
	 */
	private CellKind kind;
	
	public int fallDistance;

	public int special;
	public int age;
	public double curseTimer;
	
	public boolean moving;
	public BonusEffect bonus;
	public CellCover cover;
	
	public int coverLevel;
	
	public int overlayState;

	public int iceLevel;
	public int charge;

	public int chainLevel;

	public boolean marked;

	public int col;

	public int fallShift;

	public int hitPoints;

	public double progress;

	public double speed;

	public double curseInterval;

	public boolean locked=false;

	public SpriteEffect decor;

	public FloatingText attachment;

	public boolean reserved;

	public boolean visited;

	public int hold;

	public boolean checked;

	public boolean done;

	public int monsterLevel;

	/**
	 * row, col, fallDistance, marked, curseTimer and curseInterval are not set here and keep
	 * Java's zero or false defaults. For example, monster3 gives monsterLevel 3 and overlayState
	 * 1, while monster2 gives monsterLevel 2 with overlayState 0.
	 */
	public Cell2(CellKind kind) {
		this.age = 0;
		this.progress=0;
		// The float literal widens to double, so speed holds the float value nearest 0.2 rather
		// than the double 0.2.
		this.speed = 0.2f;
		this.charge = 0;
		this.hitPoints = 0;
		this.kind = kind;
		this.moving = false;
		this.bonus = BonusEffect.None;
		
		this.special = 1;
		this.cover = CellCover.None;
		this.coverLevel = 0;
		this.overlayState = 0;
		this.iceLevel = 0;
		this.chainLevel = 0;
		this.attachment = null;
		this.decor = null;
		this.reserved = false;
		this.fallShift = 0;
		this.visited = false;
		this.checked = false;
		this.progress = 0f;
		this.hold = 0;
		this.done = false;
		this.monsterLevel = 0;
		if (this.kind == CellKind.monster1 ||this.kind == CellKind.monster3 )
		{
			monsterLevel  = 2;
			this.overlayState = 1;
			if (kind == CellKind.monster3) monsterLevel = 3;
		}
		else if (this.kind == CellKind.monster2 )
		{
			monsterLevel = 2;
		}

		// locker2 ends up as kind locker with overlayState 2, so a cell built from id 17 reports
		// kind locker.
		if (this.kind == CellKind.locker) {
			this.overlayState = 1;
		} else if (this.kind == CellKind.locker2) {
			this.overlayState = 2;
			this.kind   = CellKind.locker;
		}
	}

	/**
	 * Ids with no case, such as 0, 11, negatives or anything above 17, fall to the default and
	 * give sqEmpty, the same result as id 16. No id returns icon_poulpe2 or Type6's neighbours
	 * beyond the listed ones.
	 */
	public static CellKind typeFromId(int id) {
		CellKind type;
		switch (id) {
		case 1:
			type = CellKind.Type1;
			break;
		case 2:
			type = CellKind.Type2;
			break;
		case 3:
			type = CellKind.Type3;
			break;
		case 4:
			type = CellKind.Type4;
			break;
		case 5:
			type = CellKind.Type5;
			break;
		case 6:
			type = CellKind.Type6;
			break;
		case 13:
			type = CellKind.Hole;
			break;
		case 14:
			type = CellKind.locker;
			break;
		case 15:
			type = CellKind.box2;
			break;
		case 16:
			type = CellKind.sqEmpty;
			break;
		case 10:
			type = CellKind.monster1;
			break;
		case 12:
			type = CellKind.monster2;
			break;
		case 9:
			type = CellKind.fall1;
			break;
		case 8:
			type = CellKind.fall2;
			break;
		case 7:
			type = CellKind.monster3;
			break;
		case 17:
			type = CellKind.locker2;
			break;
		default:
			type = CellKind.sqEmpty;

			break;
		}

		return type;
	}

	public String kindName() {
		return kind.toString();
	}

	/**
	 * Compares kinds by identity. Because locker2 is folded into locker, a cell built from locker2
	 * matches one built from locker.
	 */
	public boolean sameKindAs(Cell2 c) {
		return c.kind == kind;
	}

	public boolean isKind(CellKind type) {
		return (type == kind);
	}

	public CellKind getKind() {
		return kind;
	}
	
	/**
	 * A positive value sets overlayState to 1. Zero or a negative value stores the charge and
	 * leaves overlayState as it was.
	 */
	public void setCharge(int value)
	{
		this.charge = value;
		if (charge>0)
		{
			this.overlayState = 1;
		}
	}
	/**
	 * Applies the same monster and locker rules as the constructor. It also clears overlay,
	 * ice and chain levels, done, special, hitPoints and curseTimer. cover, bonus, charge, and
	 * monsterLevel for non-monster kinds keep their old values.
	 */
	public void setKind(CellKind kind) {
		this.kind = kind;
		this.overlayState = 0;
		this.chainLevel = 0;
		this.iceLevel = 0;
		this.done = false;
		// For monster1, monster3 and locker (including locker2), the overlayState reset above is
		// overridden here.
		if (this.kind == CellKind.monster1 ||this.kind == CellKind.monster3 )
		{
			monsterLevel  = 2;
			this.overlayState = 1;
			if (kind == CellKind.monster3) monsterLevel = 3;
		}
		else if (this.kind == CellKind.monster2 )
		{
			monsterLevel = 2;
		}

		if (this.kind == CellKind.locker) {
			this.overlayState = 1;
		} else if (this.kind == CellKind.locker2) {
			this.overlayState = 2;
			this.kind   = CellKind.locker;
		}
		
		this.special = 1;
		this.hitPoints = 0;
		this.curseTimer = 0;
		
	}
	
	/**
	 * Only levels 0, 1 and 2 have a case; any other level leaves cover and coverLevel unchanged.
	 * icon_ice is the only cover this method sets.
	 */
	public void setCover(int level) {
		switch (level) {
		case 0:
			cover = CellCover.None;
			coverLevel = 0;
			break;
		case 1:
			cover = CellCover.icon_ice;
			coverLevel = 1;
			break;
		case 2:
			cover = CellCover.icon_ice;
			coverLevel = 2;
			break;
		default:
			break;
		}
	}

	public boolean isEmpty() {
		return (kind == CellKind.sqEmpty);
	}


	/**
	 * Values 3 to 5 set iceLevel to 1 and values 6 to 8 set it to 2. Within each group of
	 * three, the first leaves chainLevel unchanged and the next two set it to 1 or 2; for example,
	 * 7 gives iceLevel 2 and chainLevel 1. 1 and 2 set only the chain level, 0 clears only
	 * overlayState, and fields a case does not name keep their values.
	 */
	public void setIceAndChain(int val)
	{
		// Values below 0 or above 8 match no case and change nothing.
		switch (val)
		{
		case 0:
			overlayState = 0;
			break;
		case 1:
			overlayState = 1;
			chainLevel = 1;
			break;
		case 2:
			overlayState = 1;
			chainLevel = 2;
			break;
		case 3:
			overlayState = 1;
			iceLevel = 1;
			break;
		case 4:
			overlayState = 1;
			iceLevel = 1;
			chainLevel = 1;
			break;
		case 5:
			overlayState = 1;
			iceLevel = 1;
			chainLevel = 2;
			break;
		case 6:
			overlayState = 1;
			iceLevel = 2;
			break;
		case 7:
			overlayState = 1;
			iceLevel = 2;
			chainLevel = 1;
			break;
		case 8:
			overlayState = 1;
			iceLevel = 2;
			chainLevel = 2;
			break;
			
		}
	}

	public boolean isFalling() {
		return  kind==CellKind.fall1 ||  kind==CellKind.fall2;
	}
}
