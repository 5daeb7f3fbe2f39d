/*
 * Declares the selectable easing modes as constants, with no curve math here.
 */
package com.game.zmone.farmania;

public enum Easing2 {
	EaseInQuad, EaseOutQuad, EaseInOutQuad, EaseInCubic, EaseOutCubic, EaseInOutCubic, EaseInQuart, EaseOutQuart, EaseInOutQuart, EaseOutBack, Linear
}
