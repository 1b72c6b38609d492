/*
 * Indexes a list of maps by each map's value under itemsKey; when two maps share a value, the
 * later one wins.
 */
package com.cylelix.quiz.core.utils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CollectionUtils {

    public static final Map listToMapUsingKey(String itemsKey, List list) {
        Map resultMap = new HashMap();
        for (Map map : (List<Map>) list) {
            resultMap.put(map.get(itemsKey), map);
        }
        return resultMap;
    }
}
