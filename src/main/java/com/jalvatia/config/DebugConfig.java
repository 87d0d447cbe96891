/*
 * Process-wide mutable debug switch, off unless some code sets it.
 */
package com.jalvatia.config;

public class DebugConfig {

	public static boolean debug=false;
}
