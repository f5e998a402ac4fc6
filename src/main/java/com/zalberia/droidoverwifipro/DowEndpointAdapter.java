/*
 * List adapter for browsers seen by the server, one row per distinct address showing its
 * User-Agent and address; addEndpoints merges snapshots without adding repeats.
 */
package com.zalberia.droidoverwifipro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class DowEndpointAdapter extends ArrayAdapter<DowEndpoint> {

	public DowEndpointAdapter(Context context) {
		super(context, R.layout.listview_endpoint_row);
	}

	/**
	 * Adds the endpoints whose address is not listed yet.
	 */
	public void addEndpoints(List<DowEndpoint> endpoints) {
		// Each candidate is checked by a linear scan. Because add makes a new row visible to
		// getCount at once, repeats within the same incoming list also collapse.
		for (DowEndpoint endpoint : endpoints) {
			boolean listed = false;
			for (int i = 0; i < getCount(); i++)
				listed |= getItem(i).address.equals(endpoint.address);
			if (!listed)
				add(endpoint);
		}
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Reuses the recycled row when the list passes one in.
		View row = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(R.layout.listview_endpoint_row, parent, false);
		((TextView) row.findViewById(R.id.name)).setText(getItem(position).name);
		((TextView) row.findViewById(R.id.address)).setText(getItem(position).address);
		return row;
	}
}
