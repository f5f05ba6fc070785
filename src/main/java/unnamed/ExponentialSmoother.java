/*
 * Computes an exponential moving average of input from index lookback up to endBar, seeded with a
 * simple average of sma values.
 */
package unnamed;

public class ExponentialSmoother {
  static double scale = 100;
  public static double[] smooth(double input[], int lookback, int endBar,
      double fraction, int sma, double output[]) {
    // An output array shorter than endBar is replaced by a copy sized to input, so callers must
    // use the returned array.
    if (null == output) {
      output = new double[input.length];
    } else if (output.length < endBar) {
      double ar[] = new double[input.length];
      System.arraycopy(output, 0, ar, 0, output.length);
      output = ar;
    }
    if (lookback >= endBar) {
      return output;
    }
    int i;
    // With lookback 0, sma 3 and input 1,2,3,4, output gets 2 at indexes 0 to 2 and then
    // (1-fraction)*2+fraction*4.
    if (lookback < sma) {
      i = lookback + sma - 1;  // The first double EMA.
      double ave = 0;
      int stop = lookback + sma;
      for (int n = lookback; n < stop && n < endBar; n++) {
        ave += input[n];
      }
      if (i < endBar) {
        output[i] = ave / sma;
      } else {
        i = endBar - 1;
      }
      for (int n = 0; n < i && n < endBar; n++) {
        output[n] = output[i];
      }
      lookback = i + 1;
    }
    while (lookback < endBar) {
      output[lookback] = (1 - fraction) * output[lookback-1] + fraction * input[lookback];
      lookback++;
    }
    return output;
  }
 
}
