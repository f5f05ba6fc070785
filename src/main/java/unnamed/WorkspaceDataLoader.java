/*
 * Reads bundled text assets into the trees and field tables the app browses. loadAll must run
 * first, and every getter returns null until it has. It builds the type tree, the subject and
 * currency code trees, a region tree of countries, and the field registry with its position index.
 * Code trees come from semicolon-separated key/value files and are then sorted by name, while the
 * type tree keeps file order. buildFieldTree is separate and static: it builds a section tree from
 * caller-supplied lines and keeps only the types whose codes pass a filter.
 */
package unnamed;

import android.content.res.AssetManager;
import android.util.SparseArray;

import com.veldefen.sungard.fields.FieldTreeTypeDTO;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class WorkspaceDataLoader {
    private ItemRegistry fieldRegistry;
    private QuoteContext fieldIndex;
    private FieldTreeTypeDTO currencyCodes;
    private FieldTreeTypeDTO countryCodes;
    private FieldTreeTypeDTO subjectCodes;
    private FieldTreeTypeDTO typeTree;

    public void loadAll(AssetManager asset, RunState state) throws IOException {
        // Orders nodes by name ignoring case, e.g. "euro" before "Yen"; it is applied to the three
        // code trees but not to the type tree.
        Comparator byName = new Comparator() {
            @Override
            public int compare(Object first, Object second) {
                return this.compareNodes(((FieldTreeTypeDTO)first), ((FieldTreeTypeDTO)second));
            }

            public int compareNodes(FieldTreeTypeDTO firstNode, FieldTreeTypeDTO secondNode) {
                return firstNode.getName().compareToIgnoreCase(secondNode.getName());
            }
        };
        // Each step can throw IOException, which leaves the fields already assigned in place and
        // the later ones unchanged.
        this.typeTree = WorkspaceDataLoader.loadTypeTree(asset, state);
        this.subjectCodes = WorkspaceDataLoader.loadCodeTree(asset, "GLOBALSubjectCodes.txt");
        this.subjectCodes.sortChildren(byName);
        this.currencyCodes = WorkspaceDataLoader.loadCodeTree(asset, "GLOBALCurrencyCodes.txt");
        this.currencyCodes.sortChildren(byName);
        this.countryCodes = WorkspaceDataLoader.loadCountryRegionTree(asset);
        this.countryCodes.sortChildren(byName);
        this.loadFieldsMapping(asset, state);
    }

    public FieldTreeTypeDTO getCurrencyCodes() {
        return this.currencyCodes;
    }

    public FieldTreeTypeDTO getCountryCodes() {
        return this.countryCodes;
    }

    public FieldTreeTypeDTO getSubjectCodes() {
        return this.subjectCodes;
    }

    public FieldTreeTypeDTO getTypeTree() {
        return this.typeTree;
    }

    public QuoteContext getFieldIndex() {
        return this.fieldIndex;
    }

    public ItemRegistry getFieldRegistry() {
        return this.fieldRegistry;
    }

    private void loadFieldsMapping(AssetManager assetManager, RunState state) throws IOException {
        InputStream is = assetManager.open("fieldsMapping.txt");
        try {
            InputStreamReader r = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(r);
            // The registry and index are replaced on every call, so a reload keeps no entries from
            // an earlier one.
            this.fieldRegistry = new ItemRegistry();
            this.fieldIndex = new QuoteContext();
            while(true) {
                String line = reader.readLine();
                if(line == null) {
                    break;
                }

                int pos = line.indexOf("#");
                // Expected line shape is id#position;code;order;name. A line with no '#' gives pos
                // -1, one starting with '#' gives 0, and both are skipped.
                if((pos <= 0)) {
                    continue;
                }

                // lines with an unparsable id or position are skipped
                short id;
                try {
                    id = Short.parseShort(line.substring(0, pos));
                }
                catch(Exception e) {
                    continue;
                }

                // StringTokenizer treats adjacent ';' as one separator, so an empty value shifts
                // the rest left; lines with fewer than four values are dropped, and values after
                // the name are ignored.
                StringTokenizer st = new StringTokenizer(line.substring(pos + 1), ";");
                if((st.hasMoreTokens())) {
                    int position;
                    try {
                        position = Integer.parseInt(st.nextToken());
                    }
                    catch(Exception e) {
                        continue;
                    }

                    if((st.hasMoreTokens())) {
                        // Unlike id and position, a bad code or order is not caught, so
                        // NumberFormatException ends the whole load; code must fit a byte, -128 to
                        // 127.
                        byte code = Byte.parseByte(st.nextToken());
                        if((st.hasMoreTokens())) {
                            int order = Integer.parseInt(st.nextToken());
                            if((st.hasMoreTokens())) {
                                String name = st.nextToken();
                                // Example: "120#3;1;7;Bid" gives id 120, position 3, code 1, order
                                // 7 and name "Bid".
                                FieldOrderEntry entry = new FieldOrderEntry(id, position, name, order, code);
                                // Entries with this id override the width of 100 set by the
                                // FieldOrderEntry constructor.
                                if((int)(id) == 16006) {
                                    entry.setWidth(50);
                                }

                                this.fieldRegistry.addItem(entry);
                                this.fieldIndex.register(id, position);
                            }
                        }
                    }
                }
            }
        } finally {
            is.close();
        }
    }

    private static FieldTreeTypeDTO loadCodeTree(AssetManager assets, String fileName) throws IOException {
        LinkedHashMap<String, String> codes = WorkspaceDataLoader.readKeyValueFile(assets, fileName);
        // The root has a null code and name; its children follow the file's order until loadAll
        // sorts them.
        FieldTreeTypeDTO root = new FieldTreeTypeDTO(null, null);
        for(Map.Entry<String, String> e : codes.entrySet()) {
            FieldTreeTypeDTO child = new FieldTreeTypeDTO(e.getKey(), e.getValue());
            root.addChild(child);
        }

        return root;
    }

    private static FieldTreeTypeDTO loadTypeTree(AssetManager assetManager, RunState state) throws IOException {
        InputStream is = assetManager.open("SGTYPES3.TXT");
        try {
            InputStreamReader r = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(r);
            FieldTreeTypeDTO root = new FieldTreeTypeDTO(null, null);
            // Holds the last node seen at each depth, so an indented line attaches to the most
            // recent node one level up.
            SparseArray<FieldTreeTypeDTO> recentNodes = new SparseArray<FieldTreeTypeDTO>();
            while(true) {
                String line = reader.readLine();
                if(line == null) {
                    break;
                }

                if((line.startsWith("\t"))) {
                    // the number of leading tabs is the nesting depth
                    int depth = 0;
                    // Example: a line starting with two tabs has depth 2 and attaches to the last
                    // depth 1 node, so an indented line needs a node at the depth just above it.
                    while(line.charAt(depth) == '\t') {
                        ++depth;
                    }

                    FieldTreeTypeDTO parent = recentNodes.get(depth - 1);
                    line = line.trim();
                    int pos = line.indexOf(",");
                    String code = line.substring(0, pos);
                    // Only the first comma splits, so "AB,Shares, common" gives code "AB" and name
                    // "Shares, common".
                    String name = line.substring(pos + 1);
                    FieldTreeTypeDTO child = new FieldTreeTypeDTO(code, name);
                    parent.addChild(child);
                    recentNodes.put(depth, child);
                } else {
                    // Text from '#' on is dropped before code and name are split, so these lines
                    // must contain '#' and then ','.
                    int pos = line.indexOf("#");
                    line = line.substring(0, pos);
                    pos = line.indexOf(",");
                    String code = line.substring(0, pos);
                    String name = line.substring(pos + 1);
                    FieldTreeTypeDTO child = new FieldTreeTypeDTO(code, name);
                    root.addChild(child);
                    // A new top-level node replaces the one at depth 0, so the indented lines that
                    // follow attach under it.
                    recentNodes.put(0, child);
                }
            }

            return root;
        } finally {
            is.close();
        }
    }

    private static FieldTreeTypeDTO loadCountryRegionTree(AssetManager assets) throws IOException {
        // Country names are read first so that region lines can list codes only.
        LinkedHashMap<String, String> countries = WorkspaceDataLoader.readKeyValueFile(assets, "GLOBALCountryCodes.txt");
        InputStream is = assets.open("GLOBALRegionCodes.txt");
        FieldTreeTypeDTO root = new FieldTreeTypeDTO(null, null);
        try {
            InputStreamReader r = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(r);
            while(true) {
                String line = reader.readLine();
                if(line == null) {
                    break;
                }

                // Each line reads codes;region, with the codes separated by commas, e.g.
                // "FR,DE;Europe".
                String[] split = line.split(";");
                String regionName = split[1];
                String[] codes = split[0].split(",");
                // Region nodes carry an empty code and are added even when none of their countries
                // are known.
                FieldTreeTypeDTO region = new FieldTreeTypeDTO("", regionName);
                root.addChild(region);
                for(int codeIndex = 0; codeIndex < codes.length; ++codeIndex) {
                    String code = codes[codeIndex];
                    String codeName = countries.get(code);
                    // Codes missing from the country file are skipped rather than added without a
                    // name.
                    if(codeName == null) {
                        continue;
                    }

                    FieldTreeTypeDTO child = new FieldTreeTypeDTO(code, codeName);
                    region.addChild(child);
                }
            }

            return root;
        } finally {
            is.close();
        }
    }

    private static LinkedHashMap<String, String> readKeyValueFile(AssetManager assetManager, String fileName) throws IOException {
        LinkedHashMap<String, String> entries = new LinkedHashMap<String, String>();
        InputStream is = assetManager.open(fileName);
        try {
            InputStreamReader r = new InputStreamReader(is);
            BufferedReader reader = new BufferedReader(r);
            while(true) {
                String line = reader.readLine();
                if(line == null) {
                    break;
                }

                // Only the first two ';' values are used; a repeated code keeps its first place in
                // the order but takes the later name.
                String[] tokens = line.split(";");
                String code = tokens[0];
                String name = tokens[1];
                entries.put(code, name);
            }
        } finally {
            is.close();
        }

        return entries;
    }

    public static FieldTreeTypeDTO buildFieldTree(List<String> subjectCodes, List<String> typeLines, SymbolFilter filter) {
        // Maps each subject line's second tab-separated column to its third, which becomes the
        // name shown on leaves.
        Map typeNames = new HashMap();
        int i = 0;
        while(i < subjectCodes.size()) {
            String[] split = subjectCodes.get(i).split("\\t");
            typeNames.put(split[1], split[2]);
            ++i;
        }

        FieldTreeTypeDTO root = new FieldTreeTypeDTO(null, null);
        i = 0;
        while(i < typeLines.size()) {
            String line = typeLines.get(i);
            // Only lines starting with "::" open sections: "::Equities::EQ" splits into "",
            // "Equities" and "EQ", giving name Equities and code EQ.
            if(!(line.startsWith("::"))) {
                ++i;
                continue;
            }

            String[] split = line.split("::");
            FieldTreeTypeDTO section = new FieldTreeTypeDTO(split[2], split[1]);
            root.addChild(section);
            int j = 0;
            // Scans every line again for ones starting with the section code;
            // "EQ::Shares::EQS::A1;B2", for example, becomes a child EQS named Shares with codes
            // A1 and B2.
            while(j < typeLines.size()) {
                String nextLine = typeLines.get(j);
                if(nextLine.startsWith(split[2])) {
                    String[] nextParts = nextLine.split("::");
                    FieldTreeTypeDTO child = new FieldTreeTypeDTO(nextParts[2], nextParts[1]);
                    String[] codes = nextParts[3].split(";");
                    // A child is kept only if at least one of its codes is a group-code value or
                    // an instrument-code key of the filter; the same test picks its leaves, so
                    // each kept child has at least one leaf.
                    boolean hasMatch = WorkspaceDataLoader.hasAnyMatch(filter, codes);
                    if(hasMatch) {
                        section.addChild(child);
                        int k = 0;
                        while(k < codes.length) {
                            boolean matches = filter.getGroupCodes().containsValue(codes[k]) || filter.getInstrumentCodes().containsKey(codes[k]);
                            if(matches) {
                                // A code absent from the subject lines yields a leaf with a null
                                // name.
                                String typeName = (String)typeNames.get(codes[k]);
                                FieldTreeTypeDTO leaf = new FieldTreeTypeDTO(codes[k], typeName);
                                child.addChild(leaf);
                            }

                            ++k;
                        }
                    }
                }

                ++j;
            }

            ++i;
        }

        // Empty sections are collected first and removed afterwards, so the index loop over the
        // children never skips an entry.
        List<FieldTreeTypeDTO> emptySections = new ArrayList<>();
        i = 0;
        while(i < root.getChildren().size()) {
            if(!root.getChildren().get(i).hasChildren()) {
                emptySections.add(root.getChildren().get(i));
            }

            ++i;
        }

        i = 0;
        while(i < emptySections.size()) {
            root.getChildren().remove(emptySections.get(i));
            ++i;
        }

        return root;
    }

    /**
     * Returns true when any code passes the same filter test used for leaves; an empty code array
     * gives false.
     */
    private static boolean hasAnyMatch(SymbolFilter filter, String[] codes) {
        boolean hasAny = false;
        int i = 0;
        while(i < codes.length) {
            boolean groupMatch = filter.getGroupCodes().containsValue(codes[i]) || filter.getInstrumentCodes().containsKey(codes[i]);
            if(groupMatch) {
                hasAny = true;
            }

            ++i;
        }

        return hasAny;
    }
}
