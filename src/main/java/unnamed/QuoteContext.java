/*
 * Supplies a CodeMap with fixed field codes in the 16000 range: the default and extra column
 * lists, the codes for symbol, name, decimals, type, visibility, fields and delay, and bid and ask
 * ids derived through toCode. Its two load hooks do nothing, so this class adds map entries
 * through register.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class QuoteContext extends CodeMap {

  @Override
  public List<Integer> getDefaultIndexes() {
    // Each call builds a new list, so a caller may change it without affecting later calls.
    List<Integer> defaultFields = new ArrayList<Integer>();
    Integer[] fields = { 16003, 16496, 16497, 16501, 16502, 16503, 16506 };
    defaultFields.addAll(Arrays.asList(fields));
    return defaultFields;
  }

  @Override
  public List<Integer> getExtraIndexes() {
    List<Integer> extraFields = new ArrayList<Integer>();
    Integer[] extras = { 16034, 16475, 16479, 16487, 16491, 16282 };
    extraFields.addAll(Arrays.asList(extras));
    return extraFields;
  }

  @Override
  public short getBaseCode() {
    return 16000;
  }

  @Override
  public short getSymbolCode() {
    return 16001;
  }

  @Override
  public short getNameCode() {
    return 16002;
  }

  @Override
  public short getDecimalsCode() {
    return 16015;
  }

  @Override
  public short getTypeCode() {
    return 16013;
  }

  @Override
  public short getVisibleCode() {
    return 16003;
  }

  @Override
  public short getFieldsCode() {
    return 16034;
  }

  @Override
  public short getDelayCode() {
    return 16463;
  }

  /**
   * Field ids 3 and 6 are the bid and ask columns of a new quote list (AddQuoteListTask).
   */
  public short getBidFieldId() {
    return toCode(3);
  }

  public short getAskFieldId() {
    return toCode(6);
  }

  /**
   * The bid cell is the one that shows bid and ask together, e.g. "1.2345/50".
   */
  public short getBidAskFieldId() {
    return getBidFieldId();
  }

  /**
   * Writes both directions, keeping the code-to-index and index-to-code lookups in step.
   */
  public void register(short code, int index) {
    codeToIndex.put(code, index);
    indexToCode.put(index, code);
  }

  @Override
  protected void loadIndexMap() {

  }

  @Override
  protected void loadCodeMap() {

  }

}
