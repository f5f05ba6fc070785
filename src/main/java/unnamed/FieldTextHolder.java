/*
 * Holds one base string fixed at construction and twenty-four text slots, each written by its own
 * setter; of the slots, only the tenth is read back, through getDelayKey.
 */
package unnamed;

public class FieldTextHolder {
    /**
     * Set only by the constructor, and no setter exists for it, so it stays as given, null
     * included.
     */
    private String baseText;
    private String text1;
    /**
     * Read by getDelayKey; like every slot, it starts as null.
     */
    private String text10;
    private String text11;
    private String text12;
    private String text13;
    private String text14;
    private String text15;
    private String text16;
    private String text17;
    private String text18;
    private String text19;
    private String text2;
    private String text20;
    private String text21;
    private String text22;
    private String text23;
    private String text24;
    private String text3;
    private String text4;
    private String text5;
    private String text6;
    private String text7;
    private String text8;
    private String text9;

    public FieldTextHolder(String baseText) {
        super();
        this.baseText = baseText;
    }

    /**
     * Setters overwrite without checks, so empty strings and null are stored as given.
     */
    public void setText1(String s) {
        this.text1 = s;
    }

    public void setText2(String s) {
        this.text2 = s;
    }

    public void setText3(String s) {
        this.text3 = s;
    }

    public void setText4(String s) {
        this.text4 = s;
    }

    public void setText5(String s) {
        this.text5 = s;
    }

    public void setText6(String s) {
        this.text6 = s;
    }

    public void setText7(String s) {
        this.text7 = s;
    }

    public void setText8(String s) {
        this.text8 = s;
    }

    public void setText9(String s) {
        this.text9 = s;
    }

    /**
     * Returns the tenth slot, or null until setText10 has been called with a value.
     */
    public String getDelayKey() {
        return this.text10;
    }

    /**
     * Each call replaces the previous value, so getDelayKey returns the latest one; passing null
     * clears it.
     */
    public void setText10(String s) {
        this.text10 = s;
    }

    public void setText11(String s) {
        this.text11 = s;
    }

    public void setText12(String s) {
        this.text12 = s;
    }

    public void setText13(String s) {
        this.text13 = s;
    }

    public void setText14(String s) {
        this.text14 = s;
    }

    public void setText15(String s) {
        this.text15 = s;
    }

    public void setText16(String s) {
        this.text16 = s;
    }

    public void setText17(String s) {
        this.text17 = s;
    }

    public void setText18(String s) {
        this.text18 = s;
    }

    public void setText19(String s) {
        this.text19 = s;
    }

    public void setText20(String s) {
        this.text20 = s;
    }

    public void setText21(String s) {
        this.text21 = s;
    }

    public void setText22(String s) {
        this.text22 = s;
    }

    public void setText23(String s) {
        this.text23 = s;
    }

    public void setText24(String s) {
        this.text24 = s;
    }
}
