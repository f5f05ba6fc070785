/*
 * Backs a list of Friend rows, adding a first-letter index for fast scrolling and a name filter.
 * The constructor and refresh() build sectionIndex and sections from friends, and
 * getPositionForSection then reads them. The filter searches a full snapshot taken on its first
 * pass. publishResults swaps the matches into the adapter, tells the change listener, then calls
 * refresh() to sort and re-index.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.SectionIndexer;
import android.widget.TextView;

import com.veldefen.api.share.facebook.Friend;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class FriendAdapter extends ArrayAdapter<Friend> implements Filterable, SectionIndexer {
    public interface OnChangeListener {
        void onChanged();

    }
    /**
     * Unfiltered copy of friends, taken on the first filtering pass and used for every later
     * query; null until then.
     */
    private ArrayList<Friend> originalList;
    /**
     * Starts as the constructor's list. Each published filter result replaces it, and getSize and
     * refresh read whichever list was published last.
     */
    public List<Friend> friends;
    private OnChangeListener changeListener;
    private final Object lock = new Object();
    private Filter filter;
    /**
     * True once a non-empty query is filtered, false after an empty one restores everything.
     */
    boolean filtering;
    /**
     * Maps the uppercased first character of toString() to the first position carrying it. With
     * [Adam, Alice, Bob], A maps to 0 and B to 2.
     */
    HashMap<String, Integer> sectionIndex;
    /**
     * Distinct first letters in ascending order; a section number passed in is an index into this
     * array.
     */
    String[] sections;

    public void setChangeListener(OnChangeListener changeListener) {
        this.changeListener = changeListener;
    }

    public FriendAdapter(Context context, int resource, List<Friend> list) {
        super(context, resource, list);
        friends = list;
        sectionIndex = new HashMap<String, Integer>();
        // Indexes the list as given, without sorting: for [Bob, Amy, Ann] B maps to 0 and A to 1.
        // Every friend needs a non-empty toString(), because substring(0, 1) of an empty string
        // throws.
        for (int i = 0, size = list.size(); i < size; i++) {
            String section = list.get(i).toString().substring(0, 1).toUpperCase();
            if (!sectionIndex.containsKey(section)) sectionIndex.put(section, Integer.valueOf(i));
        }
        Set<String> sectionLetters = sectionIndex.keySet();
        ArrayList sectionList = new ArrayList(sectionLetters);
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);

    }

    public int getSize() {
        return friends.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view1 = super.getView(position, convertView, parent);
        // The row resource must inflate to a TextView. The colour is set on every bind so recycled
        // rows get it too.
        TextView tv = (TextView) view1;
        tv.setTextColor(AppNavigator.getQuoteCache().padding());
        return view1;
    }

    public void refresh() {
        // Sorting needs Friend to be Comparable and makes each letter's entries contiguous, so the
        // first position recorded for a letter starts its run.
        Collections.sort(friends);
        sectionIndex.clear();
        for (int i = 0, size = friends.size(); i < size; i++) {
            String section = friends.get(i).toString().substring(0, 1).toUpperCase();
            if (!sectionIndex.containsKey(section)) sectionIndex.put(section, Integer.valueOf(i));
        }
        Set<String> sectionLetters = sectionIndex.keySet();
        ArrayList sectionList = new ArrayList(sectionLetters);
        Collections.sort(sectionList);
        sections = new String[sectionList.size()];
        sectionList.toArray(sections);

        notifyDataSetChanged();
    }

    @Override
    public int getPositionForSection(int sectionIndex) {
        // Maps a section number to a letter, then to that letter's first position: with sections
        // [A, B] and index {A=0, B=2}, section 1 gives 2. A number outside sections throws.
        return this.sectionIndex.get(sections[sectionIndex]).intValue();
    }

    @Override
    public int getSectionForPosition(int position) {
        return 1;
    }


    @Override
    public Object[] getSections() {
        return sections;
    }

    @Override
    public Filter getFilter() {
        if (filter != null)
            return filter;
        filter = new Filter() {

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence prefix, FilterResults results) {
                clear();
                friends = (List<Friend>) results.values;
                for (Friend friend : friends) {
                    add(friend);
                }
                notifyDataSetChanged();

                // The listener runs before refresh(), so at that moment friends is still in match
                // order and the section data still describe the previous contents.
                if (changeListener != null) changeListener.onChanged();
                refresh();
            }

            @Override
            protected FilterResults performFiltering(CharSequence query) {
                FilterResults newFriendsList = new FilterResults();
                // Taken only once, while friends is still unfiltered; later queries filter this
                // copy, not the previous result.
                if (originalList == null) {
                    synchronized (lock) {
                        originalList = new ArrayList(friends);
                    }
                }
                // A null or empty query returns a copy of the whole snapshot.
                if (query == null || query.length() == 0) {
                    ArrayList list;
                    synchronized (lock) {
                        list = new ArrayList(originalList);
                        newFriendsList.values = list;
                        newFriendsList.count = list.size();
                        filtering = false;
                    }
                } else {
                    filtering = true;
                    String keyword = query.toString().toLowerCase();

                    ArrayList<Friend> result, contains;
                    ArrayList<Friend> listCopy = originalList;
                    int length = listCopy.size();
                    result = new ArrayList<Friend>(length);
                    contains = new ArrayList<Friend>(length);

                    // Matching ignores case. Names starting with the keyword come first, then
                    // names containing it elsewhere: keyword an over [Bob, Dan, Andy] gives [Andy,
                    // Dan], and Bob is dropped.
                    for (int index = 0; index < length; index++) {
                        Friend friend = listCopy.get(index);
                        if (friend.name.toString().toLowerCase().startsWith(keyword)) {
                            result.add(friend);
                        } else {
                            contains.add(friend);
                        }
                    }
                    int containsSize = contains.size();
                    for (int i = 0; i < containsSize; i++) {
                        Friend friend = contains.get(i);
                        if (friend.name.toString().toLowerCase().contains(keyword)) {
                            result.add(friend);
                        }
                    }
                    newFriendsList.values = result;
                    newFriendsList.count = result.size();

                }
                return newFriendsList;
            }


        };
        return filter;
    }
}
