/*
 * Helpers that put non-breaking spaces around punctuation, return text unchanged, or double quotes
 * for SQL literals.
 */
package com.cylelix.quiz.core.utils;

import java.util.HashMap;
import java.util.Map;

public class StringUtils {
	
	static Map<String,String> nbspReplacementRules;
	
	
	static {
		nbspReplacementRules = new HashMap<String,String>();
		// Each rule swaps one ordinary space before ? ! : ; or inside guillemets for U+00A0, so
		// the mark cannot wrap onto a line by itself.
		nbspReplacementRules.put(" ?", "\u00A0?");
		nbspReplacementRules.put(" !", "\u00A0!");
		nbspReplacementRules.put(" :", "\u00A0:");
		nbspReplacementRules.put("\u00AB ", "\u00AB\u00A0");
		nbspReplacementRules.put(" \u00BB", "\u00A0\u00BB");
		nbspReplacementRules.put(" ;", "\u00A0;");
	}

	
	public static final String stringByAddingNonBreakingSpaceCharacters(String orig){
		String res = orig;
		for (String key : nbspReplacementRules.keySet()) {
			// For example, "Oui !" becomes "Oui" followed by U+00A0 and "!".
			res = res.replace(key, nbspReplacementRules.get(key));
		}
		return res;
	}
	
	
	
	public static final String stringByCleaningHTMLEntities(String orig){
		return orig;
	}
	
	public static final String sqlCleanedString(String str){
		// Each single quote is doubled, so it's becomes it''s. str must not be null.
		return str.replaceAll("'", "''");
	}
	
	
	
}
