/*
 * Models a horizontal chart line whose display name depends on its numeric type; it adds no state
 * beyond what Line holds.
 */
package org.achartengine.model;

import com.veldefen.ui.BaseApplication;

import unnamed.R;

public class LineHorizontal extends Line {
    private static final long serialVersionUID = 8444314507377751409L;

    public LineHorizontal(int type) {
        this.type = type;
    }

    public LineHorizontal() {
    }

    @Override
    public String getTypeName() {
        // Types 0 and 1 give the horizontal line name with a type suffix in parentheses, and types
        // 3, 4 and 11 give a name of their own. Any other type returns an empty string.
        String label = "";
        switch (this.type) {
            case 0: {
                label = label + BaseApplication.resources.getString(R.string.horizontalLineName) + " (" + BaseApplication.resources.getString(R.string.horizontalType0Suffix) + ")";
                break;
            }
            case 1: {
                label = label + BaseApplication.resources.getString(R.string.horizontalLineName) + " (" + BaseApplication.resources.getString(R.string.horizontalType1Suffix) + ")";
                break;
            }
            case 3: {
                label += BaseApplication.resources.getString(R.string.lineType3Name);
                break;
            }
            case 4: {
                label += BaseApplication.resources.getString(R.string.lineType4Name);
                break;
            }
            case 11: {
                label += BaseApplication.resources.getString(R.string.lineType11Name);
                break;
            }
        }
        return label;
    }

    @Override
    public Line copy() {
        // No fields are added here, so copyTo on a fresh instance is the whole copy.
        return this.copyTo(new LineHorizontal());
    }

    @Override
    public boolean isHorizontal() {
        return true;
    }
}
