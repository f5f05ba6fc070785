/*
 * Serialises an instrument search into the JSON body the server expects. The paging and keyword
 * values are passed up to SearchRequest and read back from its inherited fields. The market,
 * instrument type and search type are kept here and added only when present.
 */
package unnamed;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InstrumentSearchRequest extends SearchRequest {
    private String[] markets;
    private String instrumentType;
    private String searchType;

    public InstrumentSearchRequest(int start, int count, FilterItem options, String keyword, String[] markets, String instrumentType, String searchType) {
        // The instrument request takes no extra ids or dates, so those super arguments are 0 or
        // null; start and count become the inherited offset and limit read in toJson.
        super(0, options, keyword, null, null, start, count, null);
        this.markets = markets;
        this.instrumentType = instrumentType;
        this.searchType = searchType;
    }
    
    @Override
    public JSONObject toJson() throws JSONException {
     JSONObject instr = new JSONObject();
     instr.put("req_type", pageSize);
     instr.put("directory", options.getCategory());

     // A blank type is left out of the body rather than sent as an empty string.
     if(!StringUtils.isBlank(instrumentType)) {
    	 instr.put("instrument_type", instrumentType);
     }
     
     if(!StringUtils.isBlank(searchType)) {
    	 instr.put("search_type", searchType);
     }
     
     instr.put("index", offset);
     instr.put("count", limit);
     instr.put("search", keyword);
     
     // Market needs to be array
     if(markets != null && markets.length > 0 && markets[0] != null) {
    	 // Only the first market is sent, wrapped in a one-element array; for example {"US","GB"}
    	 // becomes ["US"]. If building it throws, the error is printed and "markets" is left out
    	 // of the body.
    	 try{
    		 JSONArray ar = new JSONArray();
    		 ar.put(markets[0]);
    		 instr.put("markets", ar);
    	 } catch(Exception e) {
    		 System.out.println("CopyOfSungardInstrumentSearchSymbolRequest.buildJSONObject() e = " + e.getMessage());
    	 }
     } else {
    	 // When the first market is null or there are no markets, an empty array is still sent, so
    	 // the key is always present unless the branch above failed.
    	 instr.put("markets", new JSONArray());
     }

     return instr;
    }
}
