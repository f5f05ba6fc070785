/*
 * Mutable header record with index, level, title, subtitle and label, plus an annotation
 * collection that starts empty and grows through addAnnotation.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collection;

public class ReportHeader {
    /**
     * index and level default to 0, and the strings to null.
     */
    private int index;
    private int level;
    private String title;
    private String subtitle;
    private String label;
    /**
     * An ArrayList, so insertion order and duplicates are kept; getAnnotations returns it live.
     */
    private Collection<Annotation> annotations = new ArrayList<Annotation>();

    public void addAnnotation(Annotation annotation) {
        annotations.add(annotation);
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public int getLevel() {
        return level;
    }

    public void setLevel(int level) {
        this.level = level;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public String getLabel() {
        return label;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public Collection<Annotation> getAnnotations() {
        return annotations;
    }
}
