package com.cylelix.quiz.core.utils;

import android.graphics.Color;
import android.support.v4.util.LruCache;

import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Methods to represent colors.
 * <pre>
 * Colors can be given as:
 *
 * Predefined W3C colors:  blue, magenta or olive
 * Registered colors:  myOrangeColor, grayColorForLocalizedLabels
 * Hexadecimal colors ex: 00FF00, #ee00ff, ee00ff80 (6 & 8 characters allowed)
 *
 * The preferred method to represent an Integer color is use the function representedColor(representation)
 * It could also use directly the functions:
 *
 * webColor(String webColorName) for a built-in W3C color
 * registeredColor(String key) for a registered color
 * colorFromRGBcode(String rgbCode) to create a color from an RGB hexadecimal string (ie 8a89c6)
 * colorFromRGBAcode(String rgbaCode) to create a color from an RGBA hexadecimal string (ie. 8a89c6bf)
 *
 * The function registerColor(colorName, colorValue) allows to declare a color in the app.
 * The function registerColors(colorList) allows to register a map of colors.
 * </pre>
 **/

public class ColorUtils {

    /**
     * Keys are lowercase names, values are 6-digit RRGGBB hex. Entries are parsed only on first
     * lookup by webColor, which goes through colorFromRGBcode.
     */
    private static Map<String, String> webColors = new HashMap<String, String>();
    static {
        webColors.put("antiquewhite", "FAEBD7");
        webColors.put("aqua", "00FFFF");
        webColors.put("aquamarine", "7FFFD4");
        webColors.put("azure", "F0FFFF");
        webColors.put("beige", "F5F5DC");
        webColors.put("bisque", "FFE4C4");
        webColors.put("black", "000000");
        webColors.put("blanchedalmond", "FFEBCD");
        webColors.put("blue", "0000FF");
        webColors.put("blueviolet", "8A2BE2");
        webColors.put("brown", "A52A2A");
        webColors.put("burlywood", "DEB887");
        webColors.put("cadetblue", "5F9EA0");
        webColors.put("chartreuse", "7FFF00");
        webColors.put("chocolate", "D2691E");
        webColors.put("coral", "FF7F50");
        webColors.put("cornflowerblue", "6495ED");
        webColors.put("cornsilk", "FFF8DC");
        webColors.put("crimson", "DC143C");
        webColors.put("cyan", "00FFFF");
        webColors.put("darkblue", "00008B");
        webColors.put("darkcyan", "008B8B");
        webColors.put("darkgoldenrod", "B8860B");
        webColors.put("darkgray", "A9A9A9");
        webColors.put("darkgreen", "006400");
        webColors.put("darkkhaki", "BDB76B");
        webColors.put("darkmagenta", "8B008B");
        webColors.put("darkolivegreen", "556B2F");
        webColors.put("darkorange", "FF8C00");
        webColors.put("darkorchid", "9932CC");
        webColors.put("darkred", "8B0000");
        webColors.put("darksalmon", "E9967A");
        webColors.put("darkseagreen", "8FBC8F");
        webColors.put("darkslateblue", "483D8B");
        webColors.put("darkslategray", "2F4F4F");
        webColors.put("darkturquoise", "00CED1");
        webColors.put("darkviolet", "9400D3");
        webColors.put("deeppink", "FF1493");
        webColors.put("deepskyblue", "00BFFF");
        webColors.put("dimgray", "696969");
        webColors.put("dodgerblue", "1E90FF");
        webColors.put("firebrick", "B22222");
        webColors.put("floralwhite", "FFFAF0");
        webColors.put("forestgreen", "228B22");
        webColors.put("fuchsia", "FF00FF");
        webColors.put("gainsboro", "DCDCDC");
        webColors.put("ghostwhite", "F8F8FF");
        webColors.put("gold", "FFD700");
        webColors.put("goldenrod", "DAA520");
        webColors.put("gray", "808080");
        webColors.put("green", "008000");
        webColors.put("greenyellow", "ADFF2F");
        webColors.put("honeydew", "F0FFF0");
        webColors.put("hotpink", "FF69B4");
        webColors.put("indianred", "CD5C5C");
        webColors.put("indigo", "4B0082");
        webColors.put("ivory", "FFFFF0");
        webColors.put("khaki", "F0E68C");
        webColors.put("lavender", "E6E6FA");
        webColors.put("lavenderblush", "FFF0F5");
        webColors.put("lawngreen", "7CFC00");
        webColors.put("lemonchiffon", "FFFACD");
        webColors.put("lightblue", "ADD8E6");
        webColors.put("lightcoral", "F08080");
        webColors.put("lightcyan", "E0FFFF");
        webColors.put("lightgoldenrodyellow", "FAFAD2");
        webColors.put("lightgreen", "90EE90");
        webColors.put("lightgrey", "D3D3D3");
        webColors.put("lightpink", "FFB6C1");
        webColors.put("lightsalmon", "FFA07A");
        webColors.put("lightseagreen", "20B2AA");
        webColors.put("lightskyblue", "87CEFA");
        webColors.put("lightslategray", "778899");
        webColors.put("lightsteelblue", "B0C4DE");
        webColors.put("lightyellow", "FFFFE0");
        webColors.put("lime", "00FF00");
        webColors.put("limegreen", "32CD32");
        webColors.put("linen", "FAF0E6");
        webColors.put("magenta", "FF00FF");
        webColors.put("maroon", "800000");
        webColors.put("mediumaquamarine", "66CDAA");
        webColors.put("mediumblue", "0000CD");
        webColors.put("mediumorchid", "BA55D3");
        webColors.put("mediumpurple", "9370DB");
        webColors.put("mediumseagreen", "3CB371");
        webColors.put("mediumslateblue", "7B68EE");
        webColors.put("mediumspringgreen", "00FA9A");
        webColors.put("mediumturquoise", "48D1CC");
        webColors.put("mediumvioletred", "C71585");
        webColors.put("midnightblue", "191970");
        webColors.put("mintcream", "F5FFFA");
        webColors.put("mistyrose", "FFE4E1");
        webColors.put("moccasin", "FFE4B5");
        webColors.put("navajowhite", "FFDEAD");
        webColors.put("navy", "000080");
        webColors.put("oldlace", "FDF5E6");
        webColors.put("olive", "808000");
        webColors.put("olivedrab", "6B8E23");
        webColors.put("orange", "FFA500");
        webColors.put("orangered", "FF4500");
        webColors.put("orchid", "DA70D6");
        webColors.put("palegoldenrod", "EEE8AA");
        webColors.put("palegreen", "98FB98");
        webColors.put("paleturquoise", "AFEEEE");
        webColors.put("palevioletred", "DB7093");
        webColors.put("papayawhip", "FFEFD5");
        webColors.put("peachpuff", "FFDAB9");
        webColors.put("peru", "CD853F");
        webColors.put("pink", "FFC0CB");
        webColors.put("plum", "DDA0DD");
        webColors.put("powderblue", "B0E0E6");
        webColors.put("purple", "800080");
        webColors.put("red", "FF0000");
        webColors.put("rosybrown", "BC8F8F");
        webColors.put("royalblue", "4169E1");
        webColors.put("saddlebrown", "8B4513");
        webColors.put("salmon", "FA8072");
        webColors.put("sandybrown", "F4A460");
        webColors.put("seagreen", "2E8B57");
        webColors.put("seashell", "FFF5EE");
        webColors.put("sienna", "A0522D");
        webColors.put("silver", "C0C0C0");
        webColors.put("skyblue", "87CEEB");
        webColors.put("slateblue", "6A5ACD");
        webColors.put("slategray", "708090");
        webColors.put("snow", "FFFAFA");
        webColors.put("springgreen", "00FF7F");
        webColors.put("steelblue", "4682B4");
        webColors.put("tan", "D2B48C");
        webColors.put("teal", "008080");
        webColors.put("thistle", "D8BFD8");
        webColors.put("tomato", "FF6347");
        webColors.put("turquoise", "40E0D0");
        webColors.put("violet", "EE82EE");
        webColors.put("wheat", "F5DEB3");
        webColors.put("white", "FFFFFF");
        webColors.put("whitesmoke", "F5F5F5");
        webColors.put("yellow", "FFFF00");
        webColors.put("yellowgreen", "9ACD32");
    }

    /**
     * One cache is shared by every lookup. It is keyed by the lowercased input, so names and hex
     * codes share one key space. Any change to registeredColors must also remove that key here, or
     * the old value keeps being returned. Eviction past 256 entries only forces a recomputation.
     */
    private static LruCache<String,Integer> colorsCache = new LruCache<String, Integer>(256);


    /**
    * Registered colors
    **/
    private static Map<String, Integer> registeredColors = new HashMap<String, Integer>();

    /**
     * Registers a color
     * @param key The color name
     * @param color The color value
     */
    public static void registerColor(String key, Integer color) {
        // Names are stored lowercased, so later lookups ignore case. A null key throws.
        String lcKey = key.toLowerCase();
        registeredColors.put(lcKey, color);
        // Drops any cached value under this name, including a web or Color-constant color cached
        // earlier. The next lookup then sees the new registration.
        colorsCache.remove(lcKey);
    }

    /**
     * Registers colors
     * @param colors The colors to register (map name/color, color as Integer or string)
     */
    public static void registerColors(Map<String, Object> colors) {
        // Colors are collected first and added at the end. String values are resolved against the
        // registry as it was before this call, so a value naming another key in the same map is
        // found only if that key was already registered.
        Map<String, Integer> addedColors = new HashMap<String, Integer>();
        for(String key:colors.keySet()) {
            String lcKey = key.toLowerCase();
            Object value = colors.get(key);
            // Values that are neither Integer nor String, and strings that resolve to null, are
            // silently skipped.
            if(value instanceof Integer) {
                addedColors.put(lcKey, (Integer)value);
                colorsCache.remove(lcKey);
            } else if(value instanceof String) {
                Integer color = representedColor(((String)value));
                if(color!=null) {
                    addedColors.put(lcKey, color);
                    colorsCache.remove(lcKey);
                }
            }
        }
        registeredColors.putAll(addedColors);
    }

    /**
     * Removes a registered color
     * @param key The color name to unregister
     */
    public static void clearRegisteredColor(String key) {
        // Once the registration and its cache entry are gone, a web color of the same name becomes
        // visible again.
        String lcKey = key.toLowerCase();
        registeredColors.remove(lcKey);
        colorsCache.remove(lcKey);
    }

    /**
     * Returns an Integer color from a registered name
     *
     * @param key The registered color name.
     * @return Return the Integer color registered (or null if not color registered with this name).
     */
    public static Integer registeredColor(String key) {
        // A null key throws here, unlike webColor. The shared cache is read only for a registered
        // name, so a name cached by another lookup (e.g. "red" from webColor) is not returned.
        String lcKey = key.toLowerCase();
        Integer color = registeredColors.containsKey(lcKey) ? colorsCache.get(lcKey) : null;
        if(color==null) {
            color = registeredColors.get(lcKey);
            if(color!=null) {
                // Only hits are cached. A miss reads the map again on every call.
                colorsCache.put(lcKey, color);
            }
        }

        return color;
    }

    /**
     * Returns a built-in W3C color from a color name
     * @param webColorName The w3c color name: black, white, etc.
     * @return Return the w3c Integer color asked or null if not found
     */
    public static Integer webColor(String webColorName) {
        if(webColorName==null) {
            return null;
        }
        String key = webColorName.toLowerCase();
        Integer color = colorsCache.get(key);
        if(color==null) {
            String colorCode = webColors.get(key);
            if(colorCode!=null) {
                // colorFromRGBcode also caches the hex code, so the color ends up cached under
                // both the name and the code. A registered name keeps the key for its own color.
                color = colorFromRGBcode(colorCode);
                if(!registeredColors.containsKey(key)) {
                    colorsCache.put(key, color);
                }
            }
        }
        return color;
    }

    /**
     * Returns an Integer color from a RGB hexa code (ie. '8a2116')
     * @param rgbCode The RGB hexadecimal code to convert to a Integer color (ie. '8a2116').
     * @return Return the Integer color corresponding to the hexa code passed or null if the code is not a valid RGB code.
     */
    public static Integer colorFromRGBcode(String rgbCode) {
        if(rgbCode==null) {
            return null;
        }
        String key = rgbCode.toLowerCase();
        Integer color = colorsCache.get(key);
        if(color==null) {
            try {
                // Example: "8a2116" gives 0x8A2116, so red 0x8A=138, green 0x21=33, blue 0x16=22.
                // Length is not checked and red is not masked. "fff" parses as 0x000FFF, giving
                // red 0, green 15, blue 255.
                int colorRGBhexaCode = Integer.parseInt(key, 16);
                int redColor = colorRGBhexaCode >> 16;
                int greenColor = (colorRGBhexaCode >> 8) & 0xFF;
                int blueColor = colorRGBhexaCode & 0xFF;
                color = Color.rgb(redColor, greenColor, blueColor);
                colorsCache.put(key, color);
            } catch(Exception ignore) {
                // Non-hex input returns null and is not cached, so the same bad input is parsed
                // again on every call.
                color = null;
            }
        }
        return color;
    }

    /**
     * Returns an Integer color from a RGBA hexa code (ie. 'ae12559a')
     * @param rgbaCode The RGBA hexadecimal code to convert to a Integer color (ie. 'ae12559a').
     * @return Return the Integer color corresponding to the hexa code passed or null if the code is not a valid RGBA code.
     */
    public static Integer colorFromRGBAcode(String rgbaCode) {
        if(rgbaCode==null) {
            return null;
        }
        String key = rgbaCode.toLowerCase();
        Integer color = colorsCache.get(key);
        if(color==null) {
            try {
                // Parsed as a long because 8 hex digits can exceed Integer.MAX_VALUE ("ffffffff").
                // The input order is RRGGBBAA. Example: "ae12559a" gives red 174, green 18, blue
                // 85, alpha 154. Color.argb then moves alpha to the front.
                Long colorRGBAhexaCode = Long.parseLong(key, 16);
                int redColor = (int)(colorRGBAhexaCode >> 24);
                int greenColor = ((int)(colorRGBAhexaCode >> 16)&0xFF);
                int blueColor = ((int)(colorRGBAhexaCode >> 8) & 0xFF);
                int alphaColor = (int)(colorRGBAhexaCode & 0xFF);
                color = Color.argb(alphaColor, redColor, greenColor, blueColor);
                colorsCache.put(key, color);
            } catch(Exception ignore) {
                color = null;
            }
        }
        return color;
    }

    /**
     * Returns an Integer color from a color name: a registered color, a W3C color
     * or a constant of android.graphics.Color (ie. 'BLACK').
     *
     * @param colorName The color name.
     * @return Return the Integer color if it exists or null else.
     */
    public static Integer colorFromName(String colorName) {
        // A null name throws. Lookup order is cache, registered color, web color, then a static
        // field of android.graphics.Color.
        String key = colorName.toLowerCase();
        Integer color = colorsCache.get(key);
        if(color==null) {
            color = registeredColor(key);
            if(color==null) {
                color = webColor(key);
                if(color==null) {
                    try {
                        // Reflection uses the original colorName, not the lowercased key, so the
                        // field name must match its case exactly (e.g. "BLACK"). A field that is
                        // missing or not an int ends in null.
                        Field field = Color.class.getDeclaredField(colorName);
                        color = field.getInt(Color.class);
                        // The reflected value is cached under the lowercased key, so later lookups
                        // of "Black" or "black" hit the cache.
                        colorsCache.put(key, color);
                    } catch (Exception ignored) {
                        color = null;
                    }
                }
            }
        }
        return color;
    }

    /**
     * Same pattern as HEXADECIMAL_COLOR_STRING_REGEX. It accepts 6 to 8 digits, so a 7-digit
     * string also counts as hex.
     */
    private static Pattern regex = Pattern.compile("[0-9A-Fa-f]{6,8}");
    public static final String HEXADECIMAL_PREFIX = "#";
    public static final String HEXADECIMAL_COLOR_STRING_REGEX = "[0-9A-Fa-f]{6,8}";

    /**
     * Returns an Integer color representation from:
     *   - a color name (as defined in the colorFromName(String) function)
     *   - an RGB color (as defined in the colorFromRGBcode(String) function)
     *   - an RGBA color (as defined in the colorFromRGBAcode(String) function)
     * If needs another color format, see the colorFromRGBcode(String) or colorFromRGBAcode(String) functions.
     *
     * ex: red, blue, ffffff, #123ad3, ff9c23e6
     *
     * @param string The String representing the color to convert (as W3C or RGB(A) hexadecimal string)
     * @return Return the Integer color if found or null if not found.
     */
    public static Integer representedColor(String string) {
        if(string==null) {
            return null;
        }
        // This method never writes to the cache itself. "#123ad3" is cached only as "123ad3", so
        // the lookup below always misses for '#' inputs and they are dispatched again.
        String key = string.toLowerCase();
        Integer color = colorsCache.get(key);
        if(color==null) {
            if(string.startsWith(HEXADECIMAL_PREFIX)) {
                // Only exactly 7 characters counts as "#RRGGBB" and 9 as "#RRGGBBAA". Any other
                // length, such as "#fff", is no color.
                if(string.length()==7) {
                    color = colorFromRGBcode(string.substring(1));
                } else if(string.length()==9) {
                    color = colorFromRGBAcode(string.substring(1));
                }
            } else {
                Matcher matcher = regex.matcher(string);
                // find() alone could match inside the string, so the start and end checks make
                // this a full match. A registered name made only of hex letters, 6 to 8 long (e.g.
                // "decade"), is parsed as a color and never reaches the registry.
                if(matcher.find() && matcher.start()==0 && matcher.end()==string.length()) {
                    // Length 8 goes to the RGBA parser; 7 digits are no color.
                    if(string.length()==6) {
                        color = colorFromRGBcode(string);
                    } else if(string.length()==8) {
                        color = colorFromRGBAcode(string);
                    }
                } else {
                    color = colorFromName(string);
                }
            }
        }
        return color;
    }

    /**
     * Returns an Integer color representation from a string representing a color:
     *   - as a color name (as defined in the colorFromName(String) function)
     *   - an RGB color (as defined in the colorFromRGBcode(String) function)
     *   - an RGBA color (as defined in the colorFromRGBAcode(String) function)
     * If needs another color format, see the colorFromRGBcode(String) or colorFromRGBAcode(String) functions.
     *
     * ex: red, blue, ffffff, #123ad3, ff9c23e6
     *
     * @param string The String representing the color to convert (as W3C or RGB(A) hexadecimal string)
     * @param defaultColor : the default color if not defined correctly.
     * @return Return the color if found or the default color if not found or not correctly defined.
     */
    public static int representedColorWithDefault(String string, int defaultColor) {
        // Null, empty and unresolvable strings all give defaultColor.
        Integer color = representedColor(string);
        return color!=null ? color : defaultColor;
    }

    /**
     * Returns an Integer color representation from a string representing a color:
     *   - a registered color (see the registerColor(String,Integer) function)
     *   - a W3C color (within the W3C built-in colors)
     *   - an RGB color (as defined in the colorFromRGBcode(String) function)
     *   - an RGBA color (as defined in the colorFromRGBAcode(String) function)
     * If needs another color format, see the colorFromRGBcode(String) or colorFromRGBAcode(String) functions.
     *
     * ex: red, blue, ffffff, #123ad3, ff9c23e6
     *
     * @param string : The String representing the color to convert (as W3C or RGB(A) hexadecimal string)
     * @return Return the int color if found or black color if not found.
     */
    public static int representedColorProtected(String string) {
        // Falls back to opaque black.
        return representedColorWithDefault(string, Color.BLACK);
    }

}
