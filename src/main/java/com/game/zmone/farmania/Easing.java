/*
 * Easing functions map an elapsed time t within a duration d to a value that starts at b and moves
 * by c; every method is static and pure, so callers can mix them freely. The named variants for
 * scrolls, drifts, falls, rises and drops forward to the quadratic and cubic curves with the same
 * arguments. Wave, tween, pulse and bounce end back at b rather than at b + c.
 */
package com.game.zmone.farmania;

/**
 * Easing curves. Each takes the time t, the start value b, the change c and the duration d, and
 * gives the value at t; t is not clamped.
 */
public class Easing {

	/** Panel slides: cubic, slow at both ends. */
	public static float ease(double t, double b, double c, double d) {
		// Rescales t so the first half of d runs 0 to 1 and the second half 1 to 2, with each half
		// covering c / 2. Example: t = 1, d = 4 gives t = 0.5 and b + c / 16.
		t /= d / 2;
		if (t < 1) {
			return (float) (c / 2 * t * t * t + b);
		}
		// Shifts the second half to run -1 to 0, so t³ + 2 climbs from 1 to 2 and the value ends
		// at b + c when t reaches d.
		t -= 2;
		return (float) (c / 2 * (t * t * t + 2) + b);
	}

	/** Quadratic ease-in: starts slowly. */
	public static float easeIn(double t, double b, double c, double d) {
		t /= d;
		return (float) (c * t * t + b);
	}

	/** Quadratic ease-out: slows down towards the end. */
	public static float easeOut(double t, double b, double c, double d) {
		t /= d;
		return (float) (-c * t * (t - 2) + b);
	}

	/** Quadratic ease-in-out: slow at both ends. */
	public static float easeInOut(double t, double b, double c, double d) {
		t /= d / 2;
		if (t < 1) {
			return (float) (c / 2 * t * t + b);
		}
		// From the midpoint t runs 0 to 1, and -(t(t - 2) - 1) grows from 1 to 2, so the value
		// moves from b + c / 2 to b + c.
		t--;
		return (float) (-c / 2 * (t * (t - 2) - 1) + b);
	}

	/** Cubic ease-out: the board sliding in. */
	public static float interpolateIn(double t, double b, double c, double d) {
		// t runs -1 to 0 over the duration, so t³ + 1 rises fast from 0 and flattens at 1.
		// Example: halfway, t = -0.5 gives b + 0.875 c.
		t = t / d - 1;
		return (float) (c * (t * t * t + 1) + b);
	}

	/** Constant speed. */
	public static float easeLinear(double t, double b, double c, double d) {
		return (float) (c * t / d + b);
	}

	/** Goes out to b + c at d / 2 and back to b at d, along a half sine. */
	public static float easeWave(double t, double b, double c, double d) {
		return (float) (b + c * Math.sin(Math.PI * t / d));
	}

	/** Page scrolls of the level select. */
	public static float easeScroll(double t, double b, double c, double d) {
		return easeOut(t, b, c, d);
	}

	/** Sideways drift of flying pieces. */
	public static float easeHorizontal(double t, double b, double c, double d) {
		return easeOut(t, b, c, d);
	}

	/** Pieces falling from b to the end value e, faster and faster. */
	public static float easeVertical(double t, double b, double e, double d) {
		// Turns the end value into a change, so e equal to b gives no movement.
		return easeIn(t, b, e - b, d);
	}

	/** Goes out to b + c at d / 2 and back to b at d, in straight lines. */
	public static float tween(double t, double b, double c, double d) {
		// The inner term is 0 at t = d / 2, giving b + c, and 1 at t = 0 and t = d, giving b.
		return (float) (b + c * (1 - Math.abs(2 * t / d - 1)));
	}

	/** Grows past b + c and settles back onto it. */
	public static float expand(double t, double b, double c, double d) {
		double s = 1.70158;
		// Example: at 80% of d, t = -0.2 and the value is about b + 1.046 c, past the end, before
		// it settles to b + c at d.
		t = t / d - 1;
		return (float) (c * (t * t * ((s + 1) * t + s) + 1) + b);
	}

	/** Grows faster and faster, as something falling towards the viewer. */
	public static float drop(double t, double b, double c, double d) {
		return easeIn(t, b, c, d);
	}

	/** One full sine swing around b each d. */
	public static float pulse(double t, double b, double c, double d) {
		return (float) (b + c * Math.sin(2 * Math.PI * t / d));
	}

	/** Cubic rise from b to b + c. */
	public static float rise(double t, double b, double c, double d) {
		return interpolateIn(t, b, c, d);
	}

	/** count bounces of height c that die away over d, from b back to b. */
	public static float bounce(double t, double b, double c, double d, int count) {
		// The sine gives count evenly spaced peaks, and 1 - t / d shrinks them linearly. Example:
		// count = 2, t = d / 4 gives b + 0.75 c.
		return (float) (b + c * Math.abs(Math.sin(Math.PI * count * t / d)) * (1 - t / d));
	}
}
