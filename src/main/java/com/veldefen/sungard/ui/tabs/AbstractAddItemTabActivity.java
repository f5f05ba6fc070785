/*
 * Adds the workspace passed in through the launching Intent as an extra tab candidate in the tab
 * editor. buildLeftItems reads that workspace into currentItem and puts it at the top of the left
 * list, and buildRightItems drops the right-hand entry with the same key, so buildLeftItems must
 * run before the other overrides. Subclasses supply how the workspace is read, keyed and prepared.
 * When the workspace's key is kept on the left, it counts as an unsaved change, and saving
 * prepares it first and then stores its position among the visible tabs.
 */
package com.veldefen.sungard.ui.tabs;

import android.content.Intent;
import android.content.SharedPreferences;

import com.veldefen.ui.quotelist.EditWorkspacesActivity;
import com.veldefen.ui.views.editableTabs.TabItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import unnamed.AppNavigator;
import unnamed.TreeItem;
import unnamed.UserAccount;
import unnamed.QuoteListSaver;
import unnamed.WorkspaceBase;

public abstract class AbstractAddItemTabActivity extends EditWorkspacesActivity {

	/**
	 * Set by buildLeftItems and read by buildRightItems, hasUnsavedChanges and saveTabs, which all
	 * call getKey on it and so rely on buildLeftItems having run first.
	 */
	private WorkspaceBase currentItem;
	
	protected AbstractAddItemTabActivity() {
		
	}
	
	protected abstract WorkspaceBase getItemFromIntent(Intent intent);

	/**
	 * Called by saveTabs just before the tab list is saved, and only when the workspace's key is
	 * among the left keys.
	 */
	protected abstract void prepareItem(Intent intent, WorkspaceBase workspace)
			throws ClassNotFoundException, IllegalArgumentException,
			IllegalStateException, IOException;
	
	@Override
	public final ArrayList<TreeItem> buildLeftItems(List<TabItem> currentTabs) {
		// Index 0 puts the incoming workspace above every entry the parent built, with the
		// account's ISO country code attached.
		ArrayList<TreeItem> result = super.buildLeftItems(currentTabs);
		currentItem = getItemFromIntent(getIntent());
		String id = getKey(currentItem);
		String lbl = getLabel(currentItem);
		
		UserAccount settings =  getAppInstance().getConnectionChecker().getConnectionSettings();
		result.add(0, new TreeItem(1, id, lbl, null, 0L, settings.getIsoCountryCode()));
		return result;
	}

	/**
	 * Default label is the workspace id; subclasses may override it to show something else in the
	 * left list.
	 */
	protected String getLabel(WorkspaceBase workspace) {
		return workspace.getWorkspaceId();
	}
	
	@Override
	public final ArrayList<TreeItem> buildRightItems(List<TabItem> currentTabs) {
		ArrayList<TreeItem> result = super.buildRightItems(currentTabs);
		String id = getKey(currentItem);
		
		// Only the first entry with a matching key is removed, so the workspace never appears both
		// on the left and on the right.
		int ix = 0;
		for (ix = 0; ix < result.size(); ix++) {
			TreeItem item = result.get(ix);
			if (item.nodeId.equals(id)) {
				result.remove(ix);
				break;
			}
		}
		
		return result;
	}
	
	protected abstract String getKey(WorkspaceBase workspace);
	
	@Override
	public final boolean hasUnsavedChanges() {
		// Even with no other edits, having the incoming workspace's key among the left keys
		// reports a change, so the addition itself is something to save.
		boolean changed = super.hasUnsavedChanges();
		if (!changed) {
			List<String> leftKeys = getLeftKeys();
			String id = getKey(currentItem);
			for (int ix = 0; ix < leftKeys.size(); ix++) {
				if (leftKeys.get(ix).equals(id)) {
					changed = true; 
					break;
				}
			}
		}
		return changed;
	}

	@Override
	public final List<TabItem> saveTabs(List<String> leftKeys,
			List<String> rightKeys) throws IOException, ClassNotFoundException {

		String currentKey = getKey(currentItem);
		int ix;
		for (ix = 0; ix < leftKeys.size(); ix++) {
			String key = leftKeys.get(ix);
			if (key.equals(currentKey)) {
				prepareItem(getIntent(), currentItem);
				break;
			}
		}
		
		List<TabItem> items = super.saveTabs(leftKeys, rightKeys);

		// Counts only visible tabs up to and including the current one: for tabs A visible, B
		// hidden, C visible and current, visibleIx ends at 1.
		int visibleIx = -1;
		for (ix = 0; ix < items.size(); ix++) {
			TabItem item = items.get(ix);
			if (item.isVisible()) {
				visibleIx++;
				if (currentKey.equals(item.getId())) {
					break;
				}
			}
		}

		// ix reaches items.size() when no visible tab has the current key; the stored index is
		// then left as it was.
		if (ix < items.size()) {
			// remember the position of the current item among the visible tabs
			UserAccount settings = 
					getAppInstance().getConnectionChecker().getConnectionSettings();
			AppNavigator.selectedIndex = visibleIx;
			SharedPreferences prefs = QuoteListSaver.getPreferencesFor(this, settings.getEmailValue());
			// commit writes synchronously, so the index is on disk before the method returns; it
			// is kept in the logged-in account's preferences.
			prefs.edit().putInt("last_tab_index", AppNavigator.selectedIndex).commit();
		}
		return items;
	}
	
}
