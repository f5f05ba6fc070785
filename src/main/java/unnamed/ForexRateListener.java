/*
 * Turns a SymbolTableHandler callback into one onRates call: the parsed map on success, or null
 * when parsing throws or an event arrives instead.
 */
package unnamed;

import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;

public abstract class ForexRateListener implements SymbolTableHandler {

  @Override
  public final void handle(SymbolTable rates) {
    try {
      onRates(parseRates(rates));
    }
    catch (Exception e) {
      onRates((Map) null);
    }
  }

  @Override
  public final void handleEvent(int eventId, byte serviceCode) {
    onRates((Map) null);
  }

  /**
   * Each newline-separated line splits at its first tab, or else its first space, into a key and a
   * double; "EUR\t1.1" maps EUR to 1.1, and a repeated key keeps the last value.
   */
  public static Map<String, Double> parseRates(SymbolTable rates) {
    String ratesInfo = rates.getName((short) 16121);
    StringTokenizer tknz = new StringTokenizer(ratesInfo, "\n");
    Map<String, Double> rateMap = new HashMap<String, Double>();
    while (tknz.hasMoreTokens()) {
      String line = tknz.nextToken().trim();
      int index = line.indexOf("\t");
      if (index < 0) {
        index = line.indexOf(" ");
      }
      String key = line.substring(0, index).trim();
      String value = line.substring(index).trim();
      rateMap.put(key, Double.parseDouble(value));
    }

    return rateMap;
  }

  /**
   * For "USD" this gives FOREXRATEP.CONF|USD.
   */
  public static String buildRatesKey(String currency) {
    return "FOREXRATEP.CONF" + "|" + currency;
  }

  protected abstract void onRates(Map<String, Double> rates);
}
