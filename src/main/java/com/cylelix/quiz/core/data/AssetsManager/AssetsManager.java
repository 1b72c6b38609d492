/*
 * Keeps a process-wide index of app assets and resolves each asset name to either a replacement
 * file in the app's private "assets" folder or the copy packaged with the app. On first run the
 * index is read from the packaged assets_data.json, merged by AssetsDataUtils.cleanAssetsData and
 * written into that folder; later loads read the written copy. Size, md5, stored-name and update
 * lookups read the in-memory JSON, and stream, drawable and thumbnail access use the stored name
 * to find files on disk. initAssetsManager must run before sharedInstance returns an instance.
 */
package com.cylelix.quiz.core.data.AssetsManager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.cylelix.quiz.core.utils.FileUtils;
import com.cylelix.quiz.core.utils.JSONUtils;
import com.cylelix.quiz.core.utils.StringFileUtils;
import com.cylelix.quiz.core.utils.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class AssetsManager {

    /**
     * Null until initAssetsManager runs; later calls to initAssetsManager keep the first instance
     * and its Context.
     */
    private static AssetsManager sharedInstance;

    /**
     * Maps each asset name to a definition object holding keys such as file, size and md5;
     * reloadAssetsData replaces it as a whole.
     */
    private JSONObject assetsData;
    private File currentAssetsDataFolder;

    private Context context;

    public static final String ASSETS_FOLDER_NAME = "assets";

    public static final String ASSETS_TYPE_IMAGE = "image";
    public static final String ASSETS_TYPE_SOUND = "sound";
    public static final String ASSETS_TYPE_VIDEO = "video";
    public static final String ASSETS_TYPE_DATA = "data";
    public static final String ASSETS_DATA_FILE_NAME = "assets_data.json";

    public static final String FILE_NAME_KEY = "file";
    public static final String TYPE_KEY = "type";
    public static final String SIZE_KEY = "size";
    public static final String MD5_KEY = "md5";

    public static AssetsManager sharedInstance() {
        return sharedInstance;
    }

    public static void initAssetsManager(Context context) {
        if (sharedInstance == null) {
            sharedInstance = new AssetsManager(context);
        }
    }

    /**
     * Points at the "assets" folder under the app's internal files directory and loads the index
     * at once.
     */
    private AssetsManager(Context context) {
        this.context = context;
        String folderPath = context.getFilesDir().getPath() + File.separator + ASSETS_FOLDER_NAME;
        currentAssetsDataFolder = new File(folderPath);
        reloadAssetsData();
    }

    /**
     * Reads the index from the folder copy if it exists, or builds and writes it from the packaged
     * file otherwise. Any failure, such as unreadable JSON, leaves an empty index, so later
     * lookups return their defaults and streams come from the packaged assets.
     */
    public void reloadAssetsData() {
        try {
            if (!currentAssetsDataFolder.exists()) {
                currentAssetsDataFolder.mkdir();
            }
            File currentAssetsFile = assetsDataFile();
            if (!currentAssetsFile.exists()) {
                assetsData = generateAssetsDataFile(currentAssetsFile);
            } else {
                assetsData = new JSONObject(FileUtils.stringContent(currentAssetsFile));
            }
        } catch (Exception e) {
            e.printStackTrace();
            assetsData = new JSONObject();
        }
    }

    /**
     * Runs the packaged index through map form, the retina merge and back to JSON, then writes it
     * to assetsFile, so the next reload reads that file instead.
     */
    private JSONObject generateAssetsDataFile(File assetsFile) throws Exception {
        JSONObject json = new JSONObject(FileUtils.stringContent(context.getAssets().open(ASSETS_DATA_FILE_NAME)));
        Map<String, Map<String, Object>> tmpAssetsData = JSONUtils.jsonObjectToMap(json);
        Map<String, Map<String, Object>> updatedAssets = AssetsDataUtils.cleanAssetsData(tmpAssetsData);
        JSONObject jsonAssets = JSONUtils.javaMapToJSONObject(updatedAssets);
        FileUtils.writeString(jsonAssets.toString(), assetsFile);
        return jsonAssets;
    }

    /**
     * Returns 0 when the asset is unlisted or has no size.
     */
    public long sizeForFile(String file) {
        long size = 0;
        JSONObject fileDefinition = assetsData.optJSONObject(file);
        if (fileDefinition != null) {
            size = fileDefinition.optLong(SIZE_KEY, 0);
        }
        return size;
    }

    /**
     * Returns an empty string when the asset is unlisted or has no md5.
     */
    public String md5ForFile(String file) {
        String md5 = "";
        JSONObject fileDefinition = assetsData.optJSONObject(file);
        if (fileDefinition != null) {
            md5 = fileDefinition.optString(MD5_KEY, "");
        }
        return md5;
    }

    public boolean fileExists(String file) {
        return assetsData.has(file);
    }

    /**
     * A replacement file on disk takes precedence over the packaged asset. Returns null if opening
     * fails, and the caller must close the returned stream.
     */
    public InputStream inputStreamForFile(String file) {
        InputStream stream = null;
        try {
            if (fileWasUpdated(file)) {
                stream = new FileInputStream(currentAssetsDataFolder.getPath() + File.separator + assetsFileNameFromFile(file));
            } else {
                stream = context.getAssets().open(file);
            }
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        return stream;
    }

    public Drawable drawableForFile(String file) {
        InputStream is = inputStreamForFile(file);
        if (is == null) {
            return null;
        }
        Bitmap bitmap = BitmapFactory.decodeStream(is);
        try {
            is.close();
        } catch (Exception ignored) {
            ignored.printStackTrace();
        }
        // Marks the bitmap as 320 dpi, so the drawable's intrinsic size is scaled from that
        // density to the screen's.
        bitmap.setDensity(320);
        return new BitmapDrawable(context.getResources(), bitmap);
    }

    /**
     * For a listed asset this uses the definition's file value; org.json's optString gives an
     * empty string rather than null for a missing key, so the md5 fallback below applies only to
     * unlisted assets.
     */
    public String assetsFileNameFromFile(String file) {
        String fileName = null;
        JSONObject fileDefinition = assetsData.optJSONObject(file);
        if (fileDefinition != null) {
            fileName = fileDefinition.optString(FILE_NAME_KEY);
        }
        if (fileName == null) {
            fileName = StringFileUtils.fileWithoutExtension(file);
            fileName = Utils.md5(fileName) + "." + StringFileUtils.fileExtension(file);
        }
        return fileName;
    }

    /**
     * Only listed assets can count as updated; for those it checks whether a file with the stored
     * name exists in the assets folder.
     */
    public boolean fileWasUpdated(String file) {
        if (!assetsData.has(file)) {
            return false;
        }
        String path = currentAssetsDataFolder + File.separator + assetsFileNameFromFile(file);
        File fileUpdated = new File(path);
        return fileUpdated.exists();
    }

    /**
     * Collects files in the assets folder whose names end with "-" and the asset's stored name:
     * with stored name "x.png", "small-x.png" matches but "x.png" itself does not.
     */
    public List<File> thumbnailsForFile(String file) {
        List<File> files = new ArrayList<>();
        String endStr = "-" + assetsFileNameFromFile(file);
        for (String filePath : currentAssetsDataFolder.list()) {
            if (filePath.endsWith(endStr)) {
                files.add(new File(currentAssetsDataFolder + File.separator + filePath));
            }
        }
        return files;
    }

    /**
     * The parent of the assets folder, the app's internal files directory.
     */
    public String assetsRootPath() {
        return context.getFilesDir().getPath();
    }

    public String assetsFolderPath() {
        return currentAssetsDataFolder.getPath();
    }

    public File assetsDataFile() {
        return new File(currentAssetsDataFolder.getPath() + File.separator + ASSETS_DATA_FILE_NAME);
    }
}
