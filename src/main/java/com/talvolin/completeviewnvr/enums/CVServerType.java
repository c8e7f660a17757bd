/*
 * Server kinds, each paired with a fixed integer code read through getValue.
 */
package com.talvolin.completeviewnvr.enums;

public enum CVServerType { Server(0), Proxy(1), ChildServer(2);
    private final int value;
    CVServerType(int value) { this.value = value; }
	public int getValue() { return value; }
}
