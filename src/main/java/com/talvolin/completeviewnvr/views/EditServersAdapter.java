/*
 * Supplies list rows for a list of CVServer objects, showing each server's name and host address
 * with a refresh button and a status bullet. The row and its refresh button share one click
 * listener and are told apart by view tags, so the listener can tell which server was clicked and
 * which control was used.
 */
package com.talvolin.completeviewnvr.views;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.utils.CVServer;

import java.util.ArrayList;

public class EditServersAdapter extends BaseAdapter {

    private final View.OnClickListener listItemClickListener;
	private final ArrayList<CVServer> servers;
	private LayoutInflater mInflater = null;
	
	public EditServersAdapter(Context context, ArrayList<CVServer> servers, View.OnClickListener listItemClickListener) {
		super();
		this.servers = servers;
		this.listItemClickListener = listItemClickListener;
		mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	@Override
	public int getCount() {
		return servers.size();
	}

	@Override
	public Object getItem(int position) {
		return servers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is the list position; the server id is carried in the view tags instead.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View v = convertView;
		// Recycled rows are reused, so every field, tag and icon below is set again on each call.
		if(v==null) {			
			v = mInflater.inflate(R.layout.edit_server_list_item, null);
		}
		long serverId = servers.get(position).getServerId();
		CVServer server = servers.get(position);

		TextView serverNameView = (TextView)v.findViewById(R.id.serverNameLabel);
		serverNameView.setText( server.getDisplayName() );
		
		TextView serverAddressView = (TextView)v.findViewById(R.id.serverAddressLabel);
		serverAddressView.setText( server.getHostAddress() );

		// tag_view 1 marks a click on the row and 2 a click on the refresh button; both carry the
		// server id.
		v.setTag(R.string.tag_view, 1);
		v.setTag(R.string.tag_server_id, serverId);
		v.setOnClickListener(listItemClickListener);

		ImageButton refreshButton = (ImageButton) v.findViewById(R.id.refreshServerButton);
		refreshButton.setTag(R.string.tag_view, 2);
		refreshButton.setTag(R.string.tag_server_id, serverId);
		refreshButton.setOnClickListener(listItemClickListener);

		ImageButton statusButton = (ImageButton) v.findViewById(R.id.serverStatusButton);
		// A valid server shows green even if an earlier attempt failed; red means the last attempt
		// failed; yellow covers everything else.
		if (server.isValid()) {
			statusButton.setImageResource(R.drawable.bullet_green_icon);
		} else if (server.getLastConnectionAttemptFailed()) {
			statusButton.setImageResource(R.drawable.bullet_red_icon);
		} else {
			statusButton.setImageResource(R.drawable.bullet_yellow_icon);
		}
		
		return v;
	}

}
