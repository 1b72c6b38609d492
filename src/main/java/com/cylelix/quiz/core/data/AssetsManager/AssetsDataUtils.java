/*
 * Merges each standard asset entry with its "@2x" retina entry into one entry under the standard
 * file name, keeping the retina entry's data when it exists. Each key is paired with its
 * counterpart, and the counterpart's name is recorded, so a pair is written once whichever key the
 * map yields first. The retina entry keeps its own metadata but takes the standard entry's stored
 * file name, or a hashed name when there is no standard entry.
 */
package com.cylelix.quiz.core.data.AssetsManager;

import com.cylelix.quiz.core.utils.StringFileUtils;
import com.cylelix.quiz.core.utils.Utils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class AssetsDataUtils {

    public static final String RETINA_PATTERN = "@2x.";

    public static final String RETINA_SUFFIX = "@2x";

    public static final Map<String, Map<String, Object>> cleanAssetsData(Map<String, Map<String, Object>> assetsData) {

        Map<String, Map<String, Object>> updatedAssets = new HashMap<>();
        // Holds counterpart names already covered, so the second key of a pair is skipped.
        Set<String> addedFiles = new HashSet<>();

        for (String file : assetsData.keySet()) {
            if (!addedFiles.contains(file)) {
                String fileName = null;
                Map<String, Object> fileData = null;
                Map<String, Object> retinaFileData = null;

                if (file.contains(RETINA_PATTERN)) {
                    // Removes every "@2x" in the key to get the standard name.
                    fileName = file.replace(RETINA_SUFFIX, "");
                    fileData = assetsData.get(fileName);
                    retinaFileData = assetsData.get(file);
                    addedFiles.add(fileName);
                } else {
                    // Joins the name without extension, "@2x." and the extension, the form the
                    // retina branch above detects.
                    String retinaFileName = StringFileUtils.fileWithoutExtension(file) + RETINA_PATTERN + StringFileUtils.fileExtension(file);
                    fileName = file;
                    fileData = assetsData.get(file);
                    retinaFileData = assetsData.get(retinaFileName);
                    addedFiles.add(retinaFileName);
                }

                if (retinaFileData != null) {
                    if (fileData != null) {
                        retinaFileData.put(AssetsManager.FILE_NAME_KEY, fileData.get(AssetsManager.FILE_NAME_KEY));
                    } else {
                        // With no standard entry, the file name is derived by hashing the base
                        // name.
                        retinaFileData.put(AssetsManager.FILE_NAME_KEY, assetsFileNameFromFile(fileName));
                    }
                    updatedAssets.put(fileName, retinaFileData);
                } else {
                    updatedAssets.put(fileName, fileData);
                }
            }
        }
        return updatedAssets;
    }

    /**
     * Gives Utils.md5 of the name without its extension, then a dot and the original extension,
     * the same derivation AssetsManager falls back on.
     */
    private static final String assetsFileNameFromFile(String file) {
        String fileName = StringFileUtils.fileWithoutExtension(file);
        fileName = Utils.md5(fileName) + "." + StringFileUtils.fileExtension(file);
        return fileName;
    }
}
