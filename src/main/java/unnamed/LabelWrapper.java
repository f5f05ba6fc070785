/*
 * Presents a KeyValueResponse as a NewsRequest, giving the key as text and the value as code.
 */
package unnamed;

public class LabelWrapper implements NewsRequest  {
	private KeyValueResponse labelWrapped;
	
	public LabelWrapper(KeyValueResponse lables) {
		this.labelWrapped=lables;
	}
	@Override
	public String getText() {		
		return labelWrapped.getKey();
	}

	@Override
	public int getCode() {
		return labelWrapped.getValue();
	}

}
