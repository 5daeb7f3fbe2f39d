package com.game.zmone.farmania;

/**
 * Picks which scale, fade and motion curve FloatingText.draw applies.
 */
public enum TextAnimation { Floating, Transition, ZoomOut, ZoomIn, ZoomFall, ZoomInOut, ZoomStar, Perfect }
