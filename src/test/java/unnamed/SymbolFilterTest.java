/*
 * Checks isLocked on a filter whose five sets are all empty, so only the symbol's own shape
 * decides.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import org.junit.Test;

/** The locked symbols, whose quote-list rows open a constituents list instead of a full quote. */
public class SymbolFilterTest {

    private final SymbolFilter filter = new SymbolFilter(new HashSet<String>(), new HashSet<String>(),
            new HashSet<String>(), new HashSet<String>(), new HashSet<String>());

    @Test
    public void chainsWildcardsAndOptionListsAreLocked() {
        assertTrue(filter.isLocked("#.FTSE"));
        assertTrue(filter.isLocked("VOD*.L"));
        assertTrue(filter.isLocked("BP?"));
        assertTrue(filter.isLocked("ABC.NG"));
        // The .NG suffix alone is not locked; it needs a code before it, as in ABC.NG.
        assertFalse(filter.isLocked(".NG"));
        assertFalse(filter.isLocked("VOD.L"));
        assertFalse(filter.isLocked("EUR="));
    }
}
