/*
 * Base for list screens: onCreateView inflates the title and the list and routes row taps to
 * onRowClick, then onViewCreated runs load and onEnable in that order. Subclasses call setRows,
 * either at once or when an answer arrives, to replace the title, the rows and the action bar
 * title together.
 */
package com.miravo.clip.library.fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.miravo.clip.library.R;
import com.miravo.library.utility.General;

import java.util.List;

/** The plain screens the feed opens: a title over a list of texts. */
abstract class PlainListFragment extends BaseWebPollingFragment {

	/**
	 * Both views stay null until onCreateView, so setRows before then would throw.
	 */
	private TextView mTitle = null;
	private ListView mList = null;

	/** Fills the screen: setRows now or when its request answers. */
	protected abstract void load();

	/** A tap on row position; nothing by default. */
	protected void onRowClick(int position) {
		try { General.Log.v(); } catch (Exception e) { }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		try { General.Log.v(); } catch (Exception e) { }
		View view = inflater.inflate(R.layout.main_list, container, false);
		mTitle = (TextView) view.findViewById(R.id.main_list_title);
		mList = (ListView) view.findViewById(R.id.main_list);
		mList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
				onRowClick(position);
			}
		});
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// load runs first, so a title it sets synchronously is already in mTitle when onEnable
		// copies it to the action bar.
		load();
		onEnable();
	}

	@Override
	public void onEnable() {
		try { General.Log.v(); } catch (Exception e) { }
		configureActionBar();
		getActionbar().setTitle(mTitle.getText());
	}

	protected void setRows(String title, List<String> rows) {
		try { General.Log.v(title); } catch (Exception e) { }
		mTitle.setText(title);
		// Each call builds a new adapter, which replaces all rows rather than appending to them.
		mList.setAdapter(new ArrayAdapter<String>(getActivity(), android.R.layout.simple_list_item_1, rows));
		getActionbar().setTitle(title);
	}
}
