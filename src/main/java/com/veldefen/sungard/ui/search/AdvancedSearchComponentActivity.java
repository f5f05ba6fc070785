package com.veldefen.sungard.ui.search;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.SparseBooleanArray;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.veldefen.sungard.fields.FieldTreeTypeDTO;
import com.veldefen.ui.BaseActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks entries of a tree (subjects, countries, currencies of the news search). It is started with
 * the tree ("treeStructure"), the title ("actionBarTitle"), whether several entries may be picked
 * ("multipleSearch") and the entries picked so far ("keys"). The leaves of the tree are listed in
 * tree order; back returns the checked ones as "searchStringList".
 */
public class AdvancedSearchComponentActivity extends BaseActivity {

	/**
	 * The key of each row, in row order.
	 */
	private final ArrayList<String> rowKeys = new ArrayList<String>();
	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final Intent intent = getIntent();
		final boolean multiple = intent.getBooleanExtra("multipleSearch", false);
		final List<String> picked = intent.getStringArrayListExtra("keys");

		final List<String> names = new ArrayList<String>();
		addLeaves((FieldTreeTypeDTO) intent.getSerializableExtra("treeStructure"), names);

		listView = new ListView(this);
		listView.setChoiceMode(multiple ? AbsListView.CHOICE_MODE_MULTIPLE : AbsListView.CHOICE_MODE_SINGLE);
		listView.setAdapter(new ArrayAdapter<String>(this, multiple ? android.R.layout.simple_list_item_multiple_choice
				: android.R.layout.simple_list_item_single_choice, names));
		for (int i = 0; i < rowKeys.size(); i++) {
			listView.setItemChecked(i, picked != null && picked.contains(rowKeys.get(i)));
		}
		setContentView(listView);
		setUpNavigation(14, intent.getStringExtra("actionBarTitle"));
	}

	private void addLeaves(FieldTreeTypeDTO node, List<String> names) {
		for (FieldTreeTypeDTO child : node.getChildren()) {
			if (child.hasChildren()) {
				addLeaves(child, names);
			} else {
				rowKeys.add(buildKey(child));
				names.add(child.getName());
			}
		}
	}

	/**
	 * "code|name", and under a named parent also "||" and the parent's name: code "ABC" and name
	 * "Foo" under "Bar" give "ABC|Foo||Bar". The callers read the code before the first "|" and the
	 * name after it.
	 */
	private static String buildKey(FieldTreeTypeDTO leaf) {
		String key = leaf.getCode() + "|" + leaf.getName();
		FieldTreeTypeDTO parent = leaf.getParent();
		if (parent != null && parent.getName() != null) {
			key = key + "||" + parent.getName();
		}
		return key;
	}

	@Override
	public void onBackPressed() {
		setResult(Activity.RESULT_OK, new Intent().putStringArrayListExtra("searchStringList", getCheckedKeys()));
		super.onBackPressed();
	}

	/**
	 * The keys of the checked rows, in row order.
	 */
	protected final ArrayList<String> getCheckedKeys() {
		final ArrayList<String> checked = new ArrayList<String>();
		final SparseBooleanArray positions = listView.getCheckedItemPositions();
		for (int i = 0; i < rowKeys.size(); i++) {
			if (positions.get(i)) {
				checked.add(rowKeys.get(i));
			}
		}
		return checked;
	}
}
