/*
 * Holds one string fixed at construction; getText returns it unchanged, null included.
 */
package unnamed;

public class TextToken {

    private final String text;

    public TextToken(final String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }
}
