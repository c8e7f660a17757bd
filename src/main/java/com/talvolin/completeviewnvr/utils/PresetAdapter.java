/*
 * Feeds a preset list into rows that show "id - name" with a set button and an edit button. Each
 * button carries its preset as a tag, and one shared click listener forwards the tag to the
 * hosting activity. The context must be a PTZPresetsActivity, since both the listener and getView
 * cast it.
 */
package com.talvolin.completeviewnvr.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.activities.PTZPresetsActivity;

import java.util.List;

public class PresetAdapter extends BaseAdapter
{
	private final Context context;
	private final List<PresetName> presetsList;
	
	/**
	 * Sends a row button's preset to the activity method that matches the button's id; clicks from
	 * other ids do nothing.
	 */
	private final View.OnClickListener buttonClickListener = new View.OnClickListener() 
	{
        public void onClick(View v)
        {
            switch(v.getId())
            {
				case R.id.setPresetButton:
					((PTZPresetsActivity)context).setPreset((PresetName)v.getTag());
					break;
				case R.id.editPresetButton:
					((PTZPresetsActivity)context).showEditPresetDialog((PresetName)v.getTag());
					break;
            }
        }
	};
	
	public PresetAdapter(Context context, List<PresetName> presetsList)
	{
		this.context = context;
		this.presetsList = presetsList;

	}
	
	@Override
	public int getCount()
	{
		return presetsList.size();
	}
	
	@Override
	public Object getItem(int pos)
	{
		return presetsList.get(pos);
	}
	
	@Override
	public long getItemId(int pos)
	{
		return pos;
	}
	
	@Override
	public View getView(int pos, View convertView, ViewGroup viewGroup)
	{
		PresetName preset = presetsList.get(pos);
		View retVal = convertView;
		// A recycled row is reused as it is, so every field below is set again on each bind.
		if(convertView == null)
		{
			LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			retVal = inflater.inflate(R.layout.presets_row, null);
		}
		TextView presetLabel = (TextView)retVal.findViewById(R.id.presetLabel);
		
		Button setPresetButton = (Button)retVal.findViewById(R.id.setPresetButton);
		Button editPresetButton = (Button)retVal.findViewById(R.id.editPresetButton);

		// Both enabled states are read from the activity on every bind, so rows shown after a
		// state change reflect it.
		editPresetButton.setEnabled(((PTZPresetsActivity)context).isPresetEditable());

		setPresetButton.setEnabled(!((PTZPresetsActivity)context).isDigitalPtz());
		
		presetLabel.setText(preset.getDisplayName());
		
		// Resetting the tags on each bind makes a recycled row's buttons act on the preset now
		// shown, not the one it showed before.
		setPresetButton.setTag(preset);
		editPresetButton.setTag(preset);
		
		setPresetButton.setOnClickListener(buttonClickListener);
		editPresetButton.setOnClickListener(buttonClickListener);
		return retVal;
	}

}
