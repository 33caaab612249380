/*
 * The list is built once, each time the fragment's view is created. Every message row is read into
 * a map keyed "m" and "t", and a two-line item shows "m" on the first line and "t" on the second.
 */
package com.seldetor.instameter2;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Second page listing the account's messages, oldest first.
 */
public class SecondActivityMessagesFragment extends Fragment {

	public static SecondActivityMessagesFragment newInstance() {
		return new SecondActivityMessagesFragment();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// This assumes the host is MainActivity; any other activity throws a ClassCastException
		// here.
		Helper helper = ((MainActivity) getActivity()).gethelper();
		List<Map<String, String>> rows = new ArrayList<Map<String, String>>();
		Cursor curs = helper.db.getMessages(helper.id);
		// moveToNext from the cursor's start position visits every row in turn; an empty cursor
		// leaves rows empty and the list blank.
		while (curs.moveToNext()) {
			Map<String, String> row = new HashMap<String, String>();
			row.put("m", curs.getString(curs.getColumnIndex("m")));
			row.put("t", curs.getString(curs.getColumnIndex("t")));
			rows.add(row);
		}
		curs.close();
		ListView list = new ListView(getActivity());
		list.setBackgroundColor(getResources().getColor(R.color.list_bg));
		list.setAdapter(new SimpleAdapter(getActivity(), rows, android.R.layout.simple_list_item_2,
				new String[] {"m", "t"}, new int[] {android.R.id.text1, android.R.id.text2}));
		return list;
	}
}
