package unnamed;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The text of an alert condition (the ALERT_CONDITION field after "SHOW|"): a JSON object with the
 * record, its instrument and the threshold or trailing values. parseCondition reads what
 * serializeCondition writes.
 */
public final class ConditionParser {

	private ConditionParser() {
	}

	/**
	 * Returns null when the record cannot be written (a value that is not a number).
	 */
	public static String serializeCondition(AlertRecord record) {
		try {
			JSONObject json = new JSONObject();
			json.put("created", record.getTimestamp());
			json.put("id", record.getId());
			json.put("message", record.getMessage());
			AbstractCopyable condition = record.getCondition();
			if (condition instanceof PriceOffsetCondition) {
				PriceOffsetCondition offset = (PriceOffsetCondition) condition;
				Instrument instrument = offset.getInstrument();
				json.put("field", instrument.getId());
				json.put("symbol", instrument.getSymbol());
				json.put("market", instrument.getMarket());
				json.put("name", instrument.getDisplayName());
				json.put("offsetType", offset.getType());
				json.put("offsetValue", (double) offset.getValue());
				json.put("offsetSign", offset.getSign());
			}
			if (condition instanceof ThresholdCondition) {
				ThresholdCondition threshold = (ThresholdCondition) condition;
				json.put("kind", "threshold");
				json.put("label", threshold.getLabel());
				json.put("threshold", threshold.getThreshold());
			} else if (condition instanceof TrailingCondition) {
				TrailingCondition trailing = (TrailingCondition) condition;
				json.put("kind", "trailing");
				json.put("label", trailing.getLabel());
				json.put("reference", trailing.getReferenceValue());
				json.put("limit", trailing.getLimitValue());
				json.put("upper", trailing.getUpperBound());
				json.put("direction", trailing.getDirection());
			}
			return json.toString();
		} catch (JSONException e) {
			return null;
		}
	}

	/**
	 * Returns null for text that serializeCondition did not write.
	 */
	public static AlertRecord parseCondition(String text) {
		try {
			JSONObject json = new JSONObject(text);
			AlertRecord record = new AlertRecord();
			record.setTimestamp(json.getDouble("created"));
			record.setId(json.getInt("id"));
			record.setMessage(json.optString("message", ""));
			String kind = json.optString("kind", "");
			PriceOffsetCondition offset = null;
			if ("threshold".equals(kind)) {
				ThresholdCondition threshold = new ThresholdCondition();
				threshold.setLabel(json.optString("label", null));
				threshold.setThreshold(json.getDouble("threshold"));
				offset = threshold;
			} else if ("trailing".equals(kind)) {
				TrailingCondition trailing = new TrailingCondition();
				trailing.setLabel(json.optString("label", ""));
				trailing.setValues(json.getDouble("reference"), json.getDouble("limit"), json.getDouble("upper"));
				trailing.setDirection(json.getInt("direction"));
				offset = trailing;
			}
			if (offset != null) {
				Instrument instrument = new Instrument();
				instrument.setId(json.getInt("field"));
				instrument.setSymbol(json.getString("symbol"));
				instrument.setMarket(json.getString("market"));
				instrument.setDisplayName(json.getString("name"));
				offset.setInstrument(instrument);
				offset.setType(json.getInt("offsetType"));
				offset.setValue((float) json.getDouble("offsetValue"));
				offset.setSign(json.getString("offsetSign"));
				record.setCondition(offset);
			}
			return record;
		} catch (JSONException e) {
			return null;
		}
	}
}
