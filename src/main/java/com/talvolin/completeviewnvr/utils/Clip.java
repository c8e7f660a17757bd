/*
 * Immutable record of one recorded clip, holding begin, end, size and type as received;
 * Camera.getClips builds one from each JSON entry.
 */
package com.talvolin.completeviewnvr.utils;

public class Clip {
	/*** MEMBER FIELDS ***/
	private final String begin;
	private final String end;
	final int size;
	private final String type;
	
	
	/*** CONSTRUCTORS ***/
	public Clip(String begin, String end, int size, String type) {
		this.begin = begin;
		this.end = end;
		this.size = size;
		this.type = type;
	}
	
	
	/*** PUBLIC ACCESSOR METHODS ***/
	public String getBegin() {
		return begin;
	}
	public String getEnd() {
		return end;
	}
	public int getSize() {
		return size;
	}
	public String getType() {
		return type;
	}
}
