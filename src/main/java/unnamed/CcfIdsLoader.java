/*
 * Requests a field-id text file and a forex rates table from the server and loads both into the
 * shared CurrencyConverter. requestCcfIds raises pendingCounter once per request, registers one
 * handler for each request, sends both requests and closes the connection. Every handler callback
 * lowers the counter by one, whether it gets data or an event. The file handler passes the text to
 * parseFieldIds, which maps each id through the CodeMap to a short code.
 */
package unnamed;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Map;
import java.util.StringTokenizer;

import org.json.JSONException;
import org.json.JSONObject;

public final class CcfIdsLoader {

  private final CodeMap commandCodes;

  private final ServerFactory connection;

  private final String userKey;

  private UserConfigStore requestContext;

  private final BoundedCounter pendingCounter;

  private CcfFile ccfFile;

  private final CurrencyConverter rateTable;

  public CcfIdsLoader(CodeMap commandCodes, ServerFactory connection, String userKey, FileList files, UserConfigStore requestContext, CurrencyConverter rates) {
    this.commandCodes = commandCodes;
    this.connection = connection;
    this.userKey = userKey;
    pendingCounter = new BoundedCounter(0, 0);
    this.rateTable = rates;
    this.requestContext = requestContext;
    // May be null when the file list has no CCFids.txt entry; requestCcfIds then falls back to a
    // fixed default path.
    ccfFile = files.findEntryByKey("CCFids.txt");
  }

  public void requestCcfIds() throws JSONException, IOException, InterruptedException {
    JSONObject json = new JSONObject();
    String token = Long.toString(System.currentTimeMillis());
    json.put("androidIgnoredFieldsTextFile", token);
    json.put("req_type", 13);

    if (ccfFile != null) {
      json.put("file_name", ccfFile.getPath() + ".FILE");
    }
    else {
      json.put("file_name", "Common\\CCFids.txt.FILE"); // no entry in the file list, use the default
    }

    // Raised before each handler is created and lowered on every callback path, so the counter
    // tracks requests still waiting for a reply.
    pendingCounter.increment(1);
    KeyValueHandler receiver = new KeyValueHandler() {
      @Override
      public void handle(KeyValueResponse rsp) {
        try {
          String contents = rsp.getKey();
          parseFieldIds(contents);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        finally {
          pendingCounter.decrement(1);
        }
      }

      @Override
      public void handleEvent(int messageCount, byte requestId) {
        pendingCounter.decrement(1);
      }
    };

    pendingCounter.increment(1);
    SymbolTableHandler ratesReceiver = new SymbolTableHandler() {

      @Override
      public void handle(SymbolTable rates) {
        try {
          Map<String, Double> ratesMap = ForexRateListener.parseRates(rates);
          rateTable.addRates(ratesMap);
        }
        catch (Exception e) {
          e.printStackTrace();
        }
        finally {
          pendingCounter.decrement(1);
        }
      }

      @Override
      public void handleEvent(int messageCount, byte requestId) {
        pendingCounter.decrement(1);
      }
    };

    // JSONObject.toString escapes each backslash as two, so this turns them back into one; the
    // default name goes out as Common\CCFids.txt.FILE rather than Common\\CCFids.txt.FILE.
    String req = json.toString().replace("\\\\", "\\");
    req = req + "|" + userKey;

    connection.indexOfKeyWith(req, receiver);

    String key = ForexRateListener.buildRatesKey(userKey);
    connection.lookupByCode(key, -1, ratesReceiver);

    // Both requests are issued before the connection is closed.
    connection.close();

  }

  /**
   * Reads the text line by line, skips lines starting with #, and splits the rest on semicolons;
   * "12;34" adds toCode(12) and toCode(34) to the rate table. A non-numeric token throws, and
   * codes from earlier tokens stay added.
   */
  private void parseFieldIds(String contents) throws IOException {
    StringReader sreader = new StringReader(contents);
    BufferedReader reader = new BufferedReader(sreader);

    while (true) {
      String line = reader.readLine();
      if (line == null) {
        break;
      }

      if (line.startsWith("#")) {
        continue;
      }

      StringTokenizer tokenizer = new StringTokenizer(line, ";");
      while (tokenizer.hasMoreTokens()) {
        String token = tokenizer.nextToken();
        int code = Integer.parseInt(token);
        short shortCode = commandCodes.toCode(code);
        rateTable.addShortCode(shortCode);
      }
    }
  }

}
