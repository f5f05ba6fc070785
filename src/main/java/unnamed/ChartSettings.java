/*
 * Stores and resolves chart bundles per symbol and time scale, caching them in memory and
 * persisting them in per-user SharedPreferences. getInstance creates the instance lazily and loads
 * either the saved default bundle or the per-quote-type defaults; reset drops it so the next call
 * reads preferences again. getChart resolves a request's time scale, then looks in the cache, the
 * current preference keys and the legacy minute-based keys, multiplying legacy values by 60 and
 * deleting them. When nothing is found it falls back to getFallbackChart. Requests are updated in
 * place with the time scale that was used.
 */
package unnamed;

import android.content.SharedPreferences;

import com.veldefen.ui.BaseApplication;

import java.util.HashMap;

import org.achartengine.finchart.SerializableChartBundle;

public class ChartSettings {

	private SharedPreferences preferences = null;
	
	/**
	 * User default, set by saveDefaultChart or loaded from preferences; when non-null it takes
	 * priority over the per-quote-type defaults in getFallbackChart.
	 */
	SerializableChartBundle defaultChart;
	/**
	 * Keyed as "symbol|timeScale". A null value sends getChart on to the preference keys.
	 */
	HashMap<String,SerializableChartBundle> chartsByKey = new HashMap<String, SerializableChartBundle>();
	/**
	 * Built with ChartConfig for each quote type, with -1 as the catch-all; their timeScale is
	 * multiplied by 60 on each use, so the stored entries stay unscaled.
	 */
	HashMap<Integer,SerializableChartBundle> chartsByQuoteType = new HashMap<Integer, SerializableChartBundle>();
	private static ChartSettings instance;
	
	public static synchronized ChartSettings getInstance(){
		if(instance == null){
			instance = new ChartSettings();
			instance.loadDefaultCharts();
		}
		return instance;
	}

	
	public SharedPreferences getPreferences(){
		if(preferences == null){
			// Preferences are chosen by the data source's email value and kept for the life of
			// this instance.
			preferences = QuoteListSaver.getPreferencesFor(BaseApplication.appContext, AppContext.getInstance().getDataSource().getEmailValue());		
		}	
		
		return preferences;
	}

	
	
	public void loadDefaultCharts(){
				
		// A current entry that fails to deserialize skips the legacy key and falls through to the
		// per-type defaults below.
		String chartBundleDefaultStr = getPreferences().getString("CHART_BUNDLE_V5user_default_chart", null);	
		if(chartBundleDefaultStr!= null){
			
			SerializableChartBundle chartBundleDefault = (SerializableChartBundle) AppUtils.deserializeFromBase64(chartBundleDefaultStr);
			if(chartBundleDefault != null){
				defaultChart = chartBundleDefault;
				
				return;
			}
			
		}else{
			
			// legacy entry, stored with the time scale in minutes
			chartBundleDefaultStr = getPreferences().getString("CHART_BUNDLEuser_default_chart", null);	
			if(chartBundleDefaultStr!= null){
				SerializableChartBundle chartBundleDefault = (SerializableChartBundle) AppUtils.deserializeFromBase64(chartBundleDefaultStr);
				if(chartBundleDefault != null){
					// Converts the legacy minute value, for example 5 becomes 300.
					chartBundleDefault.timeScale *=60;
					defaultChart = chartBundleDefault;
					
					return;
				}
			}
		}
		
		
		// Reached only when no stored default loaded, so defaultChart stays null and fallbacks use
		// this map.
		SerializableChartBundle chartBundleDefault = ChartConfig.toBundle(AppContext.getInstance().getDisplayName());

		System.out.println("VeldefenChartSettings.initDefaultChartsFromPreferences() chartBundleDefault = " +chartBundleDefault);
		if(chartBundleDefault != null){		
			chartsByQuoteType.put(-1,chartBundleDefault);
		}
		
		
		for(Integer quoteType:AppContext.getInstance().getSymbolNames().keySet()){
			System.out.println("VeldefenChartSettings.initDefaultChartsFromPreferences() quoteType = " +quoteType + " chartBundle = " + ChartConfig.toBundle(AppContext.getInstance().getSymbolNames().get(quoteType)));
			chartsByQuoteType.put(quoteType, ChartConfig.toBundle(AppContext.getInstance().getSymbolNames().get(quoteType)));
		}	

	}

	
	public void saveChart(QuoteView request, SerializableChartBundle chartBundle){
		
		String symbolKey = request.getQuote().getSymbol();
		// The same symbol with scales 300 and 900 gives two separate keys, "X|300" and "X|900".
		String key = symbolKey + "|" + chartBundle.timeScale;
		
		// The request takes the saved scale, so a following getChart on it reads this key.
		request.setIndex(chartBundle.timeScale);
		
		SharedPreferences.Editor editor = getPreferences().edit();
		if(!AppContext.getInstance().isEnabled())
			editor.putInt("_tsv5" + symbolKey, chartBundle.timeScale);
		
		// charts matching the fallback chart are not stored
		if(!chartBundle.isDifferentFrom(getFallbackChart(null))){

			// This commit also writes the _tsv5 entry put above. With the key removed and a null
			// cached, getChart for this key goes past the cache and ends at the fallback unless a
			// legacy entry still exists.
			editor.remove("CHART_BUNDLE_V5" + key);
			chartsByKey.put(key, null);
			editor.commit();
			
			return;
		}
		
		if(!AppContext.getInstance().isEnabled()){
			editor.putString("CHART_BUNDLE_V5" + key, StringUtils.serializeToBase64(chartBundle));
			editor.commit();
		}
		
		// Cached even when preferences are not written, so the chart still applies for the rest of
		// the session.
		chartsByKey.put(key, chartBundle);
		
	}
	
	public void saveDefaultChart(SerializableChartBundle chartBundle){

		// The default is stored without lines. The field keeps its own deep copy, separate from
		// the serialized one.
		SerializableChartBundle chartBundleDefault = chartBundle.deepCopy();
		chartBundleDefault.lines = new HashMap<>();
		if(!AppContext.getInstance().isEnabled()){
			SharedPreferences.Editor editor = getPreferences().edit();
			editor.putString("CHART_BUNDLE_V5user_default_chart", StringUtils.serializeToBase64(chartBundleDefault));
			
			
			// Drops the legacy minute-based entry once a current one is written.
			editor.remove("CHART_BUNDLEuser_default_chart");
			
			editor.commit();
			
		}
		
		
		defaultChart = chartBundleDefault.deepCopy();
	}
	
	
	
	public SerializableChartBundle getChart(QuoteView request){
		// With no request there is nothing to sync, so the fallback keeps its own scale.
		if(request == null){
			SerializableChartBundle c = getFallbackChart(request);
			return c;
		}
		
		QuoteSymbol quoteSymbol = request.getQuote();
		String symbolKey = quoteSymbol.getSymbol();
		
		int timeScale = request.getIndex();

		// -1 means unset. The code first tries the last scale saved for the symbol, then the
		// legacy minute value, which is converted (15 becomes 900), written to the request and
		// deleted.
		if(timeScale == -1){
			timeScale = getPreferences().getInt("_tsv5" + symbolKey, -1);
			if(timeScale != -1){
				request.setIndex(timeScale);
			}			
		}

		// legacy time scale, stored in minutes
		if(timeScale == -1){
			timeScale = getPreferences().getInt("_ts" + symbolKey, -1);
			
			if(timeScale != -1){
				
				SharedPreferences.Editor editor = getPreferences().edit();
				editor.remove("_ts" + symbolKey);				
				editor.commit();
							
				
				timeScale *= 60;
				request.setIndex(timeScale);
			}			
		}
			
		
		SerializableChartBundle result = null;
		
		if(timeScale == -1){
			// With still no scale, an image-request string stored under the symbol key is parsed
			// by ChartConfig, and its minute scale is converted and copied to the request.
			String imgRequest = getPreferences().getString("CHART_IMG_REQUEST" + quoteSymbol.getSymbolKey(), null);
			
			if(imgRequest != null){
									
				result = ChartConfig.toBundle(imgRequest);
								
				if(result != null){
					result.timeScale *= 60;
					request.setIndex(result.timeScale);
				}
				
			}
			
		}else{
			String key = symbolKey + "|" + timeScale;
			// The cache is checked first, then the current key, then the legacy key at
			// timeScale/60 (900 looks up "X|15"). The legacy entry is deleted after it is read,
			// and preference hits are not added to the cache here.
			result = chartsByKey.get(key);
			
			
			if(result == null){
				

				String chartBundleStr = getPreferences().getString("CHART_BUNDLE_V5" + key, null);
				if(chartBundleStr != null){
					result = (SerializableChartBundle) AppUtils.deserializeFromBase64(chartBundleStr);
				}else{
					
					String key2 = symbolKey + "|" + timeScale/60;
					chartBundleStr = getPreferences().getString("CHART_BUNDLE" + key2, null);
					if(chartBundleStr != null){
						result = (SerializableChartBundle) AppUtils.deserializeFromBase64(chartBundleStr);		
						if(result != null){
							result.timeScale *= 60;
						}
						
						
						
						SharedPreferences.Editor editor = getPreferences().edit();
						editor.remove("CHART_BUNDLE" + key2);
						
						editor.commit();							
						

					}
				}				

			}
			
		}
				
		if(result != null){
			return result;
		}
		
		SerializableChartBundle c = getFallbackChart(request);
		
		return c;
	}
	
	

	/**
	 * Tries, in order: a copy of the user default, the quote type's default, then the catch-all
	 * (-1); it returns null when none exists.
	 */
	private SerializableChartBundle getFallbackChart(QuoteView request){
		if(defaultChart != null){
			
			SerializableChartBundle result = defaultChart.deepCopy();
			// An unset request index (-1) takes the bundle's scale; otherwise the bundle takes the
			// request's. For example, index 3600 replaces the default's scale.
			if(request != null){
				if(request.getIndex() == -1){
					request.setIndex(result.timeScale);
				}else{
					result.timeScale = request.getIndex();
				}
			}
			
			return result;
		}
		
		if(request != null){
			
			QuoteSymbol quoteSymbol = request.getQuote();
			int quoteType = quoteSymbol.getSortGroup();	
			// Sort group 0 with a legacy name other than "FX" uses the type-3 defaults.
			if(quoteType == 0 && quoteSymbol.getLegacyName() != null && !"FX".equalsIgnoreCase(quoteSymbol.getLegacyName())){
				quoteType = 3;
			}
		
			SerializableChartBundle result = chartsByQuoteType.get(quoteType);
			if(result != null){
				// The entry is copied before scaling so the map entry is never multiplied twice.
				result = result.deepCopy();
				result.timeScale *= 60;
				
				if(request.getIndex() == -1){
					request.setIndex(result.timeScale);
				}else{
					result.timeScale = request.getIndex();
				}
				
				return result;
			}
		}

		SerializableChartBundle result = chartsByQuoteType.get(-1);
		
		if(result != null){
									
			result = result.deepCopy();
			result.timeScale *= 60;
			
			if(request != null){
				if(request.getIndex() == -1){
					request.setIndex(result.timeScale);
				}else{
					result.timeScale = request.getIndex();
				}
			}
			
			return result;
			
		}else{
			return null;
		}
		
	}
	
	/**
	 * The next getInstance builds a fresh instance, which fetches preferences again and reloads
	 * the defaults.
	 */
	public static synchronized void reset() {
		instance = null;
	}

}
