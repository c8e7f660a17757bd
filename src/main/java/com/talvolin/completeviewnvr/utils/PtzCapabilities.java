/*
 * Holds a camera's PTZ preset details as given: the preset count, the preset names, and whether
 * the PTZ is digital.
 */
package com.talvolin.completeviewnvr.utils;

public class PtzCapabilities
{
	private final int presetsCount;
	private final String[] presetNames;
	private final boolean digitalPtz;

	public PtzCapabilities(int numOfPreset, String[] presetNames, boolean isDigitalPtz)
	{
		this.presetsCount = numOfPreset;
		this.presetNames = presetNames;
		this.digitalPtz = isDigitalPtz;
	}

	public int getNumberOfPresets()
	{
		return this.presetsCount;
	}
	
	public String[] getPresetNames()
	{
		return this.presetNames;
	}

	public boolean isDigitalPtz()
	{
		return this.digitalPtz;
	}
}
