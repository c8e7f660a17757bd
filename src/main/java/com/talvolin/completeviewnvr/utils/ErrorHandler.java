/*
 * Prints an error's file, line and message to standard output.
 */
package com.talvolin.completeviewnvr.utils;

public class ErrorHandler {
	public static void handleError(int errorType, Exception e, String file, int line) {
		System.out.println("ENCOUNTERED AN ERROR in " + file + " at line " + line + ": " + e.getMessage());
	}
}
