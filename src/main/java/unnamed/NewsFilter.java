/*
 * Describes a news filter (headline or story match, provider, source, required and excluded
 * phrases) and serialises it with toFilterString. Each phrase list is a Vector of Vectors with one
 * inner Vector per phrase group, which is why the single-phrase add methods wrap their word in a
 * one-element group. notAll selects whether the excluded list is labelled NOTALL or NOTANY.
 */
package unnamed;

import java.util.Vector;

public class NewsFilter extends AbstractCopyable
{
	boolean headline = true;
	
	String provider = null;
    String source = null;
    
    Vector phrases = new Vector();
    Vector notPhrases = new Vector();
    boolean notAll = true;
    
	public void setHeadline(boolean value) 
	{
		headline = value;
	}

	public void setPhrases(Vector vec) {
		phrases = vec;
	}
	
	/**
	 * Empty groups are dropped, so groups added here always have the element 0 that formatPhrases
	 * reads for single-word output; setPhrases does no such check.
	 */
	public void addPhraseGroup(Vector vec)
	{
		if (vec.size() > 0)
			phrases.add(vec);
	}
	
	public void addPhrase(String phrase)
	{
		Vector buf = new Vector();
		buf.add(phrase);
		phrases.add(buf);
	}
	
	public void addNotPhrase(String phrase)
	{
		Vector buf = new Vector();
		buf.add(phrase);
		notPhrases.add(buf);
	}
	
	public void addNotPhraseGroup(Vector vec)
	{
		if (vec.size() > 0)
			notPhrases.add(vec);
	}
	
	public void setNotPhrases(Vector vec)
	{
		notPhrases = vec;
	}
	
	public void setProvider(String provider) 
	{
		this.provider = provider;
	}

	public void setSource(String source) 
	{
		this.source = source;
	}
	
	public void setNotAll(boolean value)
	{
		notAll = value;
	}

	@Override
	public String toString()
	{
		StringBuffer buf = new StringBuffer();
		buf.append("[");
		
		buf.append("isHeadline=" + headline + ", ");
		
		buf.append("provider=" + provider + ", ");
		buf.append("source=" + source + ", ");
		
		buf.append("phrases=" + phrases + ", ");
		if (notAll)
			buf.append("NOTALL=" + notPhrases);
		else buf.append("NOTANY=" + notPhrases);
		buf.append(']');
		return buf.toString();
	}
	
	/**
	 * Writes each group followed by a space: multi-word groups are joined by spaces inside double
	 * quotes, single-word groups are written bare. Example: [[oil], [crude, price]] gives oil
	 * "crude price" with a trailing space.
	 */
	public String formatPhrases(Vector phrases)
	{
		StringBuffer buf = new StringBuffer();
		int phraseCount = phrases.size();		
		for (int i = 0; i < phraseCount; i++)
		{						
			Vector curPhrase = (Vector) phrases.get(i);
			int wordCount = curPhrase.size();
			String buf2;
			if (wordCount > 1)
			{
				buf2 = "\"";
				for (int j = 0; j < wordCount; j++)
				{
					buf2 += curPhrase.get(j);
					if (j < wordCount - 1)
						buf2 += " ";
				}		
				buf2 += "\"";
			}			
			else
				buf2 = "" + curPhrase.get(0);						

			buf.append(buf2 + " ");
		}
		return buf.toString();
	}
	
    public String toFilterString()
    {
    	StringBuffer buf = new StringBuffer();
    	// Example: a headline filter with provider P, source S and phrases [[oil]] yields
    	// "H|P|S|oil "; a null provider or source is written as "null".
    	if (headline)
    		buf.append("H|");
    	else
    		buf.append("S|");
    	buf.append(provider + "|");
    	buf.append(source + "|");
    	buf.append(formatPhrases(phrases));
    	// The exclusion section, ~NOTALL or ~NOTANY followed by its phrases, is added only when
    	// there are excluded phrases.
    	if (notPhrases.size() > 0)
    	{
    		buf.append((notAll ? "~NOTALL" : "~NOTANY") + " " + formatPhrases(notPhrases));
    	}
    	
    	return buf.toString();
    }
    
	@Override
    public Object clone()
	{
    	NewsFilter nf = new NewsFilter();
    	nf.setProvider(provider);
    	nf.setSource(source);
    	nf.setHeadline(headline);
    	// Vector.clone copies only the outer list, so the inner phrase groups are shared with the
    	// original.
    	nf.setPhrases((Vector) phrases.clone());
    	nf.setNotAll(notAll);
    	nf.setNotPhrases((Vector) notPhrases.clone());    		
    	
    	return nf;
	}
}
