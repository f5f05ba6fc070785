/*
 * Converts amounts between currency codes by way of USD, using a rate table merged in through
 * addRates, and separately answers whether a short code was registered. convert divides by the
 * source rate, or multiplies for the codes isInverseQuoted names, to reach USD, then does the
 * reverse with the target rate. USD and any code missing from the table count as rate 1.0.
 */
package unnamed;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class CurrencyConverter implements ValueConverter {

    private final Set<Short> shortCodes = new HashSet<Short>();
    private final Map<String, Double> rates = new HashMap<String, Double>();

    public CurrencyConverter() {}

    /**
     * A null or empty map is ignored, and a code already present is overwritten. Each value must
     * be non-null because it is unboxed to double.
     */
    public void addRates(Map<String, Double> exchangeRates) {
        if (exchangeRates != null && exchangeRates.size() > 0) {
            for (Map.Entry<String, Double> entry : exchangeRates.entrySet()) {
                String code = entry.getKey();
                double rate = entry.getValue();
                rates.put(code, rate);
            }
        }
    }

    public void addShortCode(short shortCode) {
        shortCodes.add(shortCode);
    }

    public Set<String> getCurrencies() {
        return rates.keySet();
    }

    @Override
    public boolean isSupported(short shortCode) {
        return shortCodes.contains(shortCode);
    }

    @Override
    public double convert(String allCurrenciesFrom, String to, double value) {
        if ("Default".equalsIgnoreCase(to) || "All currencies".equalsIgnoreCase(to)) {
            return value;
        }

        double rateFrom = 1.0;
        if (!allCurrenciesFrom.equalsIgnoreCase("USD") && rates.get(allCurrenciesFrom) != null) {
            rateFrom = rates.get(allCurrenciesFrom);
        }

        double rateTo = to.equalsIgnoreCase("USD") || rates.get(to) == null ? 1.0 : rates.get(to);

        // Example: 300 from a code rated 150 gives 300 / 150 = 2 USD, and to EUR rated 1.25 that
        // becomes 2 / 1.25 = 1.6.
        double a = isInverseQuoted(allCurrenciesFrom) ? value * rateFrom : value / rateFrom;
        double b = isInverseQuoted(to) ? a / rateTo : a * rateTo;

        return b;
    }

    private static boolean isInverseQuoted(String code) {
        return code.equals("EUR") || // Euro
               code.equals("GBP") || // British pound
               code.equals("GBX") || // British pence
               code.equals("AUD") || // Australian dollar
               code.equals("NZD"); // New Zealand dollar
    }
}
