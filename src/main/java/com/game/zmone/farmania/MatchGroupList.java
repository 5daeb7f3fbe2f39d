/*
 * An untyped ArrayList that LevelConfig fills with MatchList shape groups.
 */
package com.game.zmone.farmania;

import java.util.ArrayList;

public class MatchGroupList extends ArrayList {
}
