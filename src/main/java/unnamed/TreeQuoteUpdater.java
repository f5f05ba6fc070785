/*
 * Fills in display names for tree rows from quote server responses. registerRows sends one query
 * per row and remembers each row under its packet id. Responses arrive through handle and are
 * posted to the main looper. applyQuote then writes a usable name into the row and into the
 * visible node view tagged with that row, if there is one.
 */
package unnamed;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.TextView;

import com.veldefen.ui.views.editableTreeView.TreeViewList;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TreeQuoteUpdater implements SymbolTableListener {
    private final Map<Integer, QuoteRow> pendingItems;
    private final TreeViewList treeView;
    private final Handler uiHandler;

    public TreeQuoteUpdater(TreeViewList treeView) {
        this.treeView = treeView;
        pendingItems = new HashMap<Integer, QuoteRow>();
        uiHandler = new Handler(Looper.getMainLooper()) {
            public void handleMessage(Message message) {
                if (message.what == 1) {
                    applyQuote((SymbolTable) message.obj);
                } else {
                    super.handleMessage(message);
                }
            }
        };
    }

    private void applyQuote(SymbolTable table) {
        // Field 16000 is read as the name. Blank values and "N/A" in any letter case leave the row
        // untouched.
        String name = table.getName((short) 16000);
        if (!StringUtils.isBlank(name) && !name.equalsIgnoreCase("N/A")) {
            QuoteRow item = pendingItems.get(table.getId());
            item.setName(name);
            int firstIndex = treeView.getFirstVisiblePosition();
            int lastIndex = treeView.getLastVisiblePosition();
            // Only the visible range is searched, and the search stops at the first view tagged
            // with this row; a row out of view gets only the model update.
            for (int i = firstIndex; i <= lastIndex; i++) {
                // child views are indexed relative to the first visible position
                TextView nameView = (TextView) treeView.getChildAt(i - firstIndex).findViewById(R.id.node_name);
                if (nameView != null && (QuoteRow) nameView.getTag() == item) {
                    nameView.setText(item.getName());
                    return;
                }
            }
        }
    }

    public void registerRows(List<QuoteRow> rows) {
        ServerFactory server = ServerFactory.getInstance();
        for (int i = 0; i < rows.size(); i++) {
            QuoteRow row = rows.get(i);
            Packet packet = server.queryItem(row.getQuote().getSymbolKey(), this);
            // Keyed by packet id because applyQuote looks the row up by the response's
            // SymbolTable.getId().
            pendingItems.put(packet.getId(), row);
            server.applyConfig(packet);
        }
        server.close();
    }

    @Override
    public void handleEvent(int e1, byte e2) {
    }

    @Override
    public void handle(SymbolTable table) {
        // Posting with what = 1 moves the update onto the main thread, where the tree's views are
        // touched.
        Message msg = uiHandler.obtainMessage(1, table);
        msg.sendToTarget();
    }
}
