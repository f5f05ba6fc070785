/*
 * Describes a Fibonacci drawing line: a Fibonacci subtype, display flags, a color, and two
 * parallel lists of level values with their on/off flags. Every constructor fills those lists
 * through initCells, whose choice depends on typeFibo, so typeFibo must be set before it runs.
 * copy duplicates the lists so the copy can be edited on its own. getLabel builds a name from
 * typeFibo and the type name and caches it, and isEquivalentTo compares only class, type and
 * typeFibo.
 */
package org.achartengine.model;

import android.graphics.Color;

import com.veldefen.ui.BaseApplication;

import java.util.ArrayList;

import unnamed.R;

public class LineFibonacci extends Line {
    /**
     * Level values; cellsActive holds the matching flag at the same position, so both lists must
     * keep equal length and order.
     */
    public ArrayList<Double> cells;
    public ArrayList<Boolean> cellsActive;
    public int cellsColor;
    public boolean expandFiboLeft;
    public boolean expandFiboRight;
    public boolean showPercents;
    public boolean showValues;
    private static final long serialVersionUID = -768381884266896450L;
    public int typeFibo;

    public LineFibonacci(int typeFibo) {
        this.showValues = true;
        this.showPercents = true;
        this.cells = new ArrayList<Double>();
        this.cellsActive = new ArrayList<Boolean>();
        // A fixed ARGB color string parsed once per instance.
        this.cellsColor = Color.parseColor("#ff33b5e5");
        this.typeFibo = typeFibo;
        // Must run after typeFibo is assigned, because it picks the level set from that value.
        this.initCells();
    }

    /**
     * typeFibo stays 0 here, so initCells takes its default branch; copy builds on this
     * constructor and then overwrites every field it tracks.
     */
    public LineFibonacci() {
        this.showValues = true;
        this.showPercents = true;
        this.cells = new ArrayList<Double>();
        this.cellsActive = new ArrayList<Boolean>();
        this.cellsColor = Color.parseColor("#ff33b5e5");
        this.initCells();
    }

    public LineFibonacci(int type, int typeFibo) {
        this.showValues = true;
        this.showPercents = true;
        this.cells = new ArrayList<Double>();
        this.cellsActive = new ArrayList<Boolean>();
        this.cellsColor = Color.parseColor("#ff33b5e5");
        // type is set before initCells, but for typeFibo 10 initCells replaces it with 4.
        this.type = type;
        this.typeFibo = typeFibo;
        this.initCells();
    }

    @Override
    public Line copy() {
        // copyTo fills the inherited fields. The fresh instance already holds default cells from
        // its constructor, and these are replaced below with new lists copied from this line, so
        // changing the copy's lists leaves this line's lists unchanged.
        final LineFibonacci line = (LineFibonacci) this.copyTo(new LineFibonacci());
        line.typeFibo = this.typeFibo;
        line.expandFiboLeft = this.expandFiboLeft;
        line.expandFiboRight = this.expandFiboRight;
        line.showValues = this.showValues;
        line.showPercents = this.showPercents;
        line.cellsColor = this.cellsColor;
        line.cells = new ArrayList<Double>(this.cells);
        line.cellsActive = new ArrayList<Boolean>(this.cellsActive);
        return line;
    }

    @Override
    public String getLabel() {
        // Once cachedLabel is set, the switch is skipped, so the label reflects typeFibo and the
        // type name as they stood on the first call, until that field is cleared.
        if (this.cachedLabel != null) {
            return this.cachedLabel;
        }
        String labelFibo = "";
        switch (this.typeFibo) {
            case 9: {
                labelFibo = BaseApplication.resources.getString(R.string.fibonacciType9Name);
                break;
            }
            case 6: {
                labelFibo = BaseApplication.resources.getString(R.string.fibonacciType6Name);
                break;
            }
            case 7: {
                labelFibo = BaseApplication.resources.getString(R.string.fibonacciType7Name);
                break;
            }
            case 8: {
                labelFibo = BaseApplication.resources.getString(R.string.fibonacciType8Name);
                break;
            }
            case 10: {
                labelFibo = BaseApplication.resources.getString(R.string.fibonacciType10Name);
                break;
            }
            // Covers typeFibo 0, as left by the no-argument constructor, and any value without its
            // own case.
            default: {
                labelFibo = BaseApplication.resources.getString(R.string.fibonacciDefaultName);
                break;
            }
        }

        // Example: typeFibo 7 gives the fibonacciType7Name text followed by the type name in
        // parentheses.
        this.cachedLabel = labelFibo + " (" + this.getTypeName() + ")";
        return this.cachedLabel;
    }

    /**
     * Appends to the existing lists rather than replacing them, so a second call would duplicate
     * every level.
     */
    void initCells() {
        // Subtype 10 gets no levels at all and forces type to 4.
        if (this.typeFibo == 10) {
            this.type = 4;
            return;
        }
        // Both branches add the same twelve levels, from 23.6 to 423.6. They differ only in which
        // levels are on: six for subtype 8 (61.8, 100, 138.2, 161.8, 261.8, 423.6) and four
        // otherwise (38.2, 50, 61.8, 78.6).
        if (this.typeFibo == 8) {
            this.cells.add(23.6);
            this.cellsActive.add(false);
            this.cells.add(38.2);
            this.cellsActive.add(false);
            this.cells.add(50.0);
            this.cellsActive.add(false);
            this.cells.add(61.8);
            this.cellsActive.add(true);
            this.cells.add(78.6);
            this.cellsActive.add(false);
            this.cells.add(100.0);
            this.cellsActive.add(true);
            this.cells.add(127.2);
            this.cellsActive.add(false);
            this.cells.add(138.2);
            this.cellsActive.add(true);
            this.cells.add(161.8);
            this.cellsActive.add(true);
            this.cells.add(261.8);
            this.cellsActive.add(true);
            this.cells.add(361.8);
            this.cellsActive.add(false);
            this.cells.add(423.6);
            this.cellsActive.add(true);
        } else {
            this.cells.add(23.6);
            this.cellsActive.add(false);
            this.cells.add(38.2);
            this.cellsActive.add(true);
            this.cells.add(50.0);
            this.cellsActive.add(true);
            this.cells.add(61.8);
            this.cellsActive.add(true);
            this.cells.add(78.6);
            this.cellsActive.add(true);
            this.cells.add(100.0);
            this.cellsActive.add(false);
            this.cells.add(127.2);
            this.cellsActive.add(false);
            this.cells.add(138.2);
            this.cellsActive.add(false);
            this.cells.add(161.8);
            this.cellsActive.add(false);
            this.cells.add(261.8);
            this.cellsActive.add(false);
            this.cells.add(361.8);
            this.cellsActive.add(false);
            this.cells.add(423.6);
            this.cellsActive.add(false);
        }
    }

    @Override
    public boolean isEquivalentTo(final Line line) {
        // The class check runs before the cast, so the cast cannot fail. Null gives false, an
        // instance of a subclass is not equivalent, and levels, colors and flags are not compared.
        return line != null && this.type == line.type && line.getClass() == this.getClass() && this.typeFibo == ((LineFibonacci) line).typeFibo;
    }
}
