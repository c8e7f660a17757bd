/*
 * Pairs a preset's editable name with its fixed numeric id.
 */
package com.talvolin.completeviewnvr.utils;

public class PresetName
{
	private String presetName;
	private final int presetId;
	
	public PresetName(String presetName, int presetId)
	{
		this.presetName = presetName;
		this.presetId = presetId;
	}
	
	/**
	 * Example: id 2 and name "Gate" give "2 - Gate".
	 */
	public String getDisplayName()
	{
		return presetId+" - "+presetName;
	}
	
	public String getPresetName()
	{
		return presetName;
	}
	
	public void setPresetName(String presetName)
	{
		this.presetName = presetName;
	}
	
	public int getPresetId()
	{
		return presetId;
	}
}
