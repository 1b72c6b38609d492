/*
 * Normalizes strings taken from data: cleanMapStrings rewrites each String value of a map in place
 * through cleanedString and returns that same map, while isNumber first runs cleanedNumber and
 * then checks the result against NUMBER_REGEX.
 */
package com.cylelix.quiz.core.utils;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DataUtils {

    public final static Map<String, Object> cleanMapStrings(Map<String, Object> map) {
        // Loops over a copy of the keys, so writing new values into the map cannot disturb the key
        // view being iterated; values of other types are left as they are.
        Set<String> keySet = new HashSet<>(map.keySet());
        for(String key:keySet) {
            Object tmp = map.get(key);
            if(tmp instanceof String) map.put(key, cleanedString((String)tmp));
        }
        return map;
    }


    public static final String NBSP_STR = "&nbsp;";
    public static final String NBSP_CHAR = "\u00A0";

    public final static String cleanedString(String string) {
        // Null becomes "". The steps run in order: trim, add non-breaking spaces, then turn
        // "&nbsp;" entities into U+00A0.
        return string==null?"":StringUtils.stringByAddingNonBreakingSpaceCharacters(string.trim()).replace(NBSP_STR, NBSP_CHAR);
    }

    public final static String cleanedNumber(String string) {
        // Example: "1 234,5 %" becomes "1234.5". A null input throws.
        return string.replaceAll(" ", "").replaceAll(",", ".").replaceAll("%","");
    }

    public static final String NUMBER_REGEX = "[-+]?[0-9]+(\\.[0-9]+|[0-9]*)";
    private static Pattern numberRegex = Pattern.compile(NUMBER_REGEX);

    public final static boolean isNumber(String string) {
        String cleanedStringNumber = cleanedNumber(string);
        Matcher matcher = numberRegex.matcher(cleanedStringNumber);

        // The match must cover the whole cleaned string, so "-12.5" is a number but "1.2.3" is
        // not: the regex finds "1.2", and its length 3 differs from 5. An empty string finds no
        // match and gives false.
        return matcher.find()  && (matcher.group().length()==cleanedStringNumber.length());
    }
}
