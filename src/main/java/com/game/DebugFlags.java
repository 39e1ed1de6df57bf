/*
 * Single static debug switch, false until some code sets it.
 */
package com.game;

public final class DebugFlags {
	public static boolean enabled = false;
}
