/*
 * Decides which symbols, sources and suffixes a user's market setup allows, and maps a symbol to
 * the link name used to request it. load indexes MarketEntry codes into three key-to-code maps for
 * instruments, exchanges and regions, using the sets passed in. Those maps, with the source and
 * symbol info maps set through setters, back accepts, getAlias, isDeprecated and hasCode. The info
 * maps are read without null checks, so the setters must be called before a lookup gets that far.
 */
package unnamed;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class SymbolFilter implements ItemFilter {
	private final Set<String> keywordSet;
	private final Set<String> regionSet;
	private final Set<String> exchangeSet;
	private final Set<String> sourceSet;
	private final Set<String> instrumentSet;
    private final Map<String, String> instrumentCodes;
    private final Map<String, String> groupCodes;
    private final Map<String, String> regionCodes;
    private HashMap<String, SymbolEntry> sourceInfos;
    private HashMap<String, FieldTextHolder> symbolInfos;
    
	public SymbolFilter(Set<String> exchangeSet, Set<String> sourceSet, Set<String> instrumentSet, Set<String> keywordSet, Set<String> regionSet) {
		this.exchangeSet = exchangeSet;
		this.regionSet = regionSet;
		this.sourceSet = sourceSet;
		this.instrumentSet = instrumentSet;
		this.keywordSet = keywordSet;
        this.instrumentCodes = new HashMap<String, String>();
        this.groupCodes = new HashMap<String, String>();
        this.regionCodes = new HashMap<String, String>();
	}

	/**
	 * Can be called more than once; later entries are added to the maps, and an existing key is
	 * overwritten.
	 */
	public void load(final List<MarketEntry> codeList) {
        indexCodes(codeList);
	}
	
	public void setSourceInfos(HashMap<String, SymbolEntry> sourceInfos) {
		this.sourceInfos = sourceInfos;
	}
	
	public void setSymbolInfos(HashMap<String, FieldTextHolder> symbolInfos) {
		this.symbolInfos = symbolInfos;
	}
	
	/**
	 * A blank keyword is always allowed; any other keyword must be in the keyword set exactly.
	 */
	public boolean isAllowed(String keyword) {
		if(StringUtils.isBlank(keyword)) {
			return true;
		}
		
		if(keywordSet.contains(keyword)) {
			return true;
		}
		
		return false;
	}
	
	@Override
	public boolean isActive(String source) {
		if(sourceSet.contains(source)) {
			return true;
		}
		
		return false;
	}

	public Map<String, String> getGroupCodes() {
        return groupCodes;
    }

    public Map<String, String> getInstrumentCodes() {
        return instrumentCodes;
    }

	@Override
	public boolean isLocked(String source) {
		// A symbol is locked if it starts with '#', contains a '*' or '?', or has one of the
		// listed suffixes after its first character. For example, "ABC.TV" is locked but ".TV"
		// alone is not.
		if(source.startsWith("#")) {
			return true;
		}

		final boolean isStock = source.indexOf('*') >= 0 || source.indexOf('?') >= 0;

		if(isStock) {
			return true;
		}
		
		boolean isOption = source.indexOf(".NG") > 0
				|| source.indexOf(".NL") > 0
				|| source.indexOf(".PG") > 0
				|| source.indexOf(".PL") > 0
				|| source.indexOf(".TV") > 0;
		
		if(isOption) {
			return true;
		}

		return false;
	}

	@Override
	public boolean accepts(String value, HashMap<String, String> attributes) {
		// Only the suffix decides: "VOD.L" is checked as ".L", and a value with no '.' or '=' is
		// always accepted.
		final String sourceName = extractSuffix(value);
    	return matchesSymbol(sourceName, attributes);
	}

	private boolean matchesSymbol(String name, HashMap<String, String> attrs) {
		if(name == null) {
			return true;
		}

		// A bare '=' suffix is accepted when any FX code is in use in the filter.
		if(name.equals("=")) {
			return hasCode("FXPF") || hasCode("FXP") || hasCode("FXS");
		}

		// The checks run from cheapest to widest: instrument key, then attribute mapping, then
		// exchange key, then symbol info. The symbol info step is reached only if symbolInfos has
		// been set.
		final boolean isSource = instrumentCodes.containsKey(name);

		if(isSource) {
			return true;
		}

        final boolean isSymbol = matchesMap(name, attrs);

		if(isSymbol) {
			return true;
		}

		final boolean isGroup = groupCodes.containsKey(name);

		if(isGroup) {
			return true;
		}

		final FieldTextHolder ext = symbolInfos.get(name);
		if(ext != null) {
			final String delayKey = ext.getDelayKey();
			// A symbol counts as allowed if its delay key names a known source info.
			final SymbolEntry info = sourceInfos.get(delayKey);

			if(info != null) {
				return true;
			}
		}

		return false;
	}
	
	@Override
	public boolean acceptsWith(String value, HashMap<String, String> attributes) {
		final String name = extractSuffix(value);
		// The attributes map the suffix to an instrument key; for example, attributes {".L" ->
		// ".LX"} with ".LX" indexed accept "VOD.L".
		return matchesMap(name, attributes);
	}

	@Override
	public boolean isHidden(String value) {
		// The raw value is compared whole against the code sets, not just its suffix.
		if(instrumentSet.contains(value)) {
			return true;
		}
		
		if(exchangeSet.contains(value)) {
			return true;
		}
		
		if(regionSet.contains(value)) {
			return true;
		}

		return false;
	}

	private boolean matchesMap(String name, HashMap<String, String> attributes) {
        if(attributes != null) {
            final String key = attributes.get(name);

            if(key != null) {
                if(instrumentCodes.containsKey(key)) {
                    return true;
                }
            }
        }
        return false;
	}
	
	@Override
	public boolean isDeprecated(String value) {
		final String name = extractSuffix(value);
		return name == null || name.equals("=") || instrumentCodes.containsKey(name);
	}

	/**
	 * Return the link name for a FI source. Returns null, if no such source.
	 */
	@Override
	public final String getAlias(String value) {
        // The last '.' takes priority over '='. For example, "ABC.L" splits into the title "ABC"
        // and the suffix ".L", while "EUR=" splits into "EUR" and "=". A value with neither is
        // returned unchanged.
        int pos = value.lastIndexOf(".");
        if(pos < 0) {
            pos = value.lastIndexOf("=");

            if(pos < 0) {
                return value;
            }
        }

        String suffix = value.substring(pos);
        String title = value.substring(0, pos);
        
        // FX codes are tried in a fixed order, so "EUR=" becomes "EUR=PF" when FXPF is in use,
        // even if FXP or FXS are also in use.
        if(suffix.equals("=")) {
        	if(hasCode("FXPF")) {
        		return title + "=PF";
        	} else if(hasCode("FXP")) {
        		return title + "=P";
        	} else if(hasCode("FXS")) {
        		return title + "=S";
        	}
        	
        	return value;
        }
        
        final boolean isSource = instrumentCodes.containsKey(suffix);
        if(isSource) {
            return title + suffix;
        }

        // For the three listed suffixes, a second key is tried when the plain suffix is not
        // indexed: ".O" is tried as ".OOB", ".N" as ".ONB" and ".A" as ".OAB". For example,
        // "IBM.N" becomes "IBM.ONB" if that key is indexed.
        if(suffix.equals(".O") || suffix.equals(".N") || suffix.equals(".A")) {
            String altSuffix;
            if(suffix.equals(".O")) {
                altSuffix = ".OOB";
            } else if(suffix.equals(".N")) {
                altSuffix = ".ONB";
            } else if(suffix.equals(".A")) {
                altSuffix = ".OAB";
            } else {
                // This branch cannot be reached, because the condition above only lets the three
                // listed suffixes through.
                altSuffix = suffix;
            }

            final boolean isSource2 = instrumentCodes.containsKey(altSuffix);
            if(isSource2) {
                return title + altSuffix;
            }
        }
        
        // The prefix tells which map matched: "/" for an exchange, "//" for a region and "/2/" for
        // a symbol with source info. For example, "VOD.L" becomes "/VOD.L" when ".L" is an
        // exchange key.
        final boolean isExchange = groupCodes.containsKey(suffix);
        if(isExchange) {
            return "/" + title + suffix;
        }

        final boolean isRegion = regionCodes.containsKey(suffix);
        if(isRegion) {
            return "//" + title + suffix;
        }

		final FieldTextHolder ext = symbolInfos.get(suffix);
		if(ext != null) {
			final String delayKey = ext.getDelayKey();
			final SymbolEntry info = sourceInfos.get(delayKey);

			if(info != null) {
				return "/2/" + title + suffix;
			}
		}
        
        return null;
	}
	
	/**
	 * @return whether a code is in use by the filter.
	 */
	public boolean hasCode(String code) {
		// This checks the codes (the values), not the keys, in all three maps.
		return instrumentCodes.containsValue(code) || groupCodes.containsValue(code) || regionCodes.containsValue(code);
	}

	public boolean isSourceAllowed(String source) {
		if(sourceSet.contains(source)) {
			return true;
		}
		
		return false;
	}

    private void indexCodes(List<MarketEntry> codeList) {
        for(int i = 0; i < codeList.size(); i++) {
            final MarketEntry en = codeList.get(i);

            // One entry can fill more than one map if its code is in more than one set, and
            // entries whose code is in no set are dropped.
            if(instrumentSet.contains(en.getCode())) {
                instrumentCodes.put(en.getKey(), en.getCode());
            }
            
            if(exchangeSet.contains(en.getCode())) {
                groupCodes.put(en.getKey(), en.getCode());
            }

            if(regionSet.contains(en.getCode())) {
                regionCodes.put(en.getKey(), en.getCode());
            }
        }
	}
	
	/**
	 * Returns everything from the last '.' onward; only when there is no '.' does it take
	 * everything from the last '='. For example, "EUR=.X" gives ".X", "EUR=" gives "=" and "ABC"
	 * gives null.
	 */
	private static String extractSuffix(String source) {
        String name = null;

        final int pos = source.lastIndexOf(".");

        if(pos != -1) {
        	name = source.substring(pos);
        } else {
            final int pos2 = source.lastIndexOf("=");
            if(pos2 != -1) {
                name = source.substring(pos2);
            }
        }

        return name;
    }
}
