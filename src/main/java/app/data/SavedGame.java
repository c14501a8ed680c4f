/*
 * Keeps one puzzle run's progress and level parameters and stores them as a JSON file passed
 * through AccountHelper.encrypt. start begins a fresh run, while load restores one and marks it so
 * the next prepareLevel keeps the loaded board. nextLevel advances currentLevel and recomputes
 * board size, shape, distortion, rotation, style and time allowance through setupLevel, which
 * picks a level table by game type and mode. addScore turns solve time and tips into points using
 * the same estimates that set the time allowance. save writes under a file name fixed on its first
 * call and reused after that.
 */
package app.data;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.RandomAccessFile;
import java.util.Random;

import app.device.HashUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SavedGame {
    public int slotIndex;
    /**
     * Set by load when puzzle data was read; tells the next prepareLevel to keep the loaded board
     * instead of generating a level.
     */
    public boolean needsInit;
    public long timeStamp;
    public String filePath;
    public AlbumInfo albumInfo;
    public int totalScore;
    public int totalTime;
    public int game;
    public int gameMode;
    public int currentLevel;
    public int rows;
    public int cols;
    public int tileSize;
    public int lastScore;
    public int background;
    /**
     * Time allowance for the level; 0 means untimed, and computeScore then adds no time bonus.
     */
    public int levelTime;
    /**
     * Number of levels in the run, used as the 100 percent mark when the level tables compute
     * progress.
     */
    public int levelCount;
    public int style;
    public int shape;
    public int distortion;
    public int rotation;
    /**
     * Piece state from the loaded PuzzleData, kept as parsed; save does not write this field back
     * but takes puzzle state from its argument.
     */
    public JSONArray pieces;
    public CustomSettings customSettings;
    private Random random;
    /**
     * Shape sequence for game 5: each level takes the entry after the previous shape, wrapping
     * from 30 back to 0.
     */
    private static final int[] shapeSteps = {0, 1, 2, 3, 5, 7, 10, 15, 17, 20, 21, 30};
    private Context context;

    public SavedGame(Context appContext) {
        context = appContext;
        random = new Random();
    }

    /**
     * Unlike JSONObject.optInt, this also falls back to defValue when the object itself is null,
     * and it prints the exception when the key is missing or not convertible.
     */
    private int optInt(JSONObject jsonObject, String name, int defValue) {
        if (jsonObject != null) {
            try {
                defValue = jsonObject.getInt(name);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return defValue;
    }

    // Fills pts with base score, tip bonus and time estimate; returns the game multiplier
    private float fillScoreEstimates(int[] pts) {
        float mult;
        float f = 1f;
        int colCount, rowCount, i, n;

        // Too short an array gets the neutral multiplier 1 and no estimates.
        if (pts == null || pts.length < 3) {
            return f;
        }
        // Each game type has a base multiplier; 0, 3 and any unlisted type use 1.
        switch (game) {
            case 1:
            case 7:
                mult = 1.2f;
                break;

            case 5:
                mult = 1.5f;
                break;

            case 6:
                mult = 1.3f;
                break;

            case 4:
                mult = 1.15f;
                break;

            case 2:
                mult = 2f;
                break;

            case 8:
                mult = 1.7f;
                break;

            default:
                mult = 1f;
                break;
        }

        // Distortion above 2 and rotation each raise the multiplier, so harder settings give
        // larger scores and longer time allowances.
        if (distortion > 2) {
            mult += 0.15f;
        }

        if (rotation == 1) {
            mult += 0.315f;
        }

        rowCount = rows;
        colCount = cols;
        n = rowCount * colCount;
        // Example: game 1, 3 rows by 4 columns, no distortion or rotation: mult 1.2, n 12, i = (7
        // / 2) * 12 = 36 after integer division, so pts[0] = 36, pts[1] = 45 and pts[2] = 142 + 7
        // = 149.
        i = ((rowCount + colCount) / 2) * n;
        pts[0] = (int) (i * mult - (rowCount + colCount));
        // n / 9 is integer division, so boards under 9 pieces get a tip allowance of 0, and a 6 by
        // 6 board gets a factor of 4.
        pts[1] = (int) (Math.PI * n * mult * (n / 9));
        pts[2] = ((int) (n * Math.PI * Math.PI * mult)) + (rowCount + colCount);
        return mult;
    }

    /**
     * An unknown step gives position 0, so the first step after any unlisted value is 0.
     */
    private int nextStep(int step) {
        int i, pos;

        pos = -1;
        for (i = 0; i < shapeSteps.length; i++) {
            if (shapeSteps[i] == step) {
                pos = i;
                break;
            }
        }
        // Example: 5 is at position 4, so the next step is 7; 30 is last, so the position wraps
        // and the result is 0.
        ++pos;
        if (pos >= shapeSteps.length) {
            pos = 0;
        }
        return shapeSteps[pos];
    }

    private int computeScore(int t, int m) {
        int total, lim;
        float sc;
        int[] pts = new int[3];

        sc = fillScoreEstimates(pts);
        lim = pts[0];
        // t is solve time and m the tips used. Example with the 3 by 4 estimates (36, 45, 149,
        // mult 1.2), t 100 and m 10: 36 + (int)((45 - 8.33) * 0.5) = 18 + (int)(49 * 1.2 * 0.315 *
        // 0.5) = 9 gives 63.
        total = lim + (int) ((pts[1] - (m / sc)) * 0.5f) + (int) ((pts[2] - t) * sc * 0.315f * 0.5f);
        // pts[0] is a floor for the estimate part, so a slow solve or many tips cannot push it
        // lower; the levelTime term after it can still subtract when the time exceeds the
        // allowance (149 allowed, 100 taken adds 49, giving 112).
        if (total < lim) {
            total = lim;
        }
        if (levelTime > 0) {
            total += levelTime - t;
        }
        return total;
    }

    /**
     * Games 1 and 6 use the basic table, 2, 3, 4, 7 and 8 the standard one and 5 the casual one;
     * any other game value, including load's default 0, leaves the level fields untouched.
     */
    private void setupLevel(int game, int mode, int lvl, int maxLvl) {
        switch (game) {
            case 1:
            case 6:
                setupBasicLevel(mode, lvl, maxLvl);
                break;

            case 2:
            case 3:
            case 4:
            case 7:
            case 8:
                setupStandardLevel(mode, lvl, maxLvl);
                break;

            case 5:
                setupCasualLevel(mode, lvl, maxLvl);
                break;
        }
    }

    private void setupBasicLevel(int mode, int lvl, int maxLvl) {
        int[] pts;
        float progress;

        // Progress is the level's percentage of maxLvl in float math; a maxLvl of 0 yields
        // infinity or NaN, which fails every comparison below and lands in the last branch.
        progress = 100f * ((float) lvl / (float) maxLvl);
        rotation = 0;
        style = 2;
        tileSize = 24;
        switch (mode) {
            case 1:
                if (progress <= 30) {
                    rows = 3;
                    cols = 3;
                } else if (progress <= 50) {
                    rows = 3;
                    cols = 4;
                } else if (progress <= 70) {
                    rows = 4;
                    cols = 4;
                } else if (progress <= 90) {
                    rows = 4;
                    cols = 5;
                } else {
                    rows = 5;
                    cols = 5;
                }
                // This override runs after the progress table, so the first four levels stay small
                // whatever maxLvl is: levels 1 and 2 get 2 by 2, levels 3 and 4 get 2 by 3.
                if (lvl < 3) {
                    rows = 2;
                    cols = 2;
                } else if (lvl < 5) {
                    rows = 2;
                    cols = 3;
                }
                distortion = 0;
                levelTime = 0;
                rotation = 0;
                tileSize = 32;
                // Shape follows the level number; past level 40 it wraps to lvl % 40 and
                // distortion is set to 1.
                shape = lvl;
                if (lvl > 40) {
                    shape = lvl % 40;
                    int i = 0 + 1;
                    distortion = i;
                    if (i > 8) {
                        distortion = random.nextInt(8);
                        shape = random.nextInt(40);
                    }
                }
                break;

            case 2:
                levelTime = 0;
                // customSettings must have been set through start or by load in mode 2, or this
                // read throws; a negative custom shape means a random one of 40, redrawn at each
                // level setup.
                shape = customSettings.shape;
                if (shape < 0) {
                    shape = random.nextInt(40);
                }
                rotation = customSettings.rotation;
                style = customSettings.style;
                rows = customSettings.rows;
                cols = customSettings.cols;
                distortion = customSettings.distortion;
                break;

            case 0:
                // Example: level 6 of 20 is 30 percent and gets 4 by 5; only past 90 percent does
                // the board reach 8 by 8, with rotation on.
                if (progress <= 5) {
                    rows = 3;
                    cols = 3;
                } else if (progress <= 10) {
                    rows = 3;
                    cols = 4;
                } else if (progress <= 20) {
                    rows = 4;
                    cols = 4;
                } else if (progress <= 30) {
                    rows = 4;
                    cols = 5;
                } else if (progress <= 40) {
                    rows = 5;
                    cols = 5;
                } else if (progress <= 50) {
                    rows = 5;
                    cols = 6;
                } else if (progress <= 60) {
                    rows = 6;
                    cols = 6;
                } else if (progress <= 70) {
                    rows = 6;
                    cols = 7;
                } else if (progress <= 80) {
                    rows = 7;
                    cols = 7;
                } else if (progress <= 90) {
                    rows = 7;
                    cols = 8;
                } else {
                    rows = 8;
                    cols = 8;
                    rotation = 1;
                }
                shape = lvl;
                // distortion is a field kept between levels, so past level 40 each level raises it
                // by one; once it reaches 8, rotation turns on and distortion becomes random from
                // 0 to 7 and shape from 0 to 39.
                if (lvl <= 40) {
                    distortion = 1;
                } else {
                    shape = lvl % 40;
                    if (++distortion >= 8) {
                        rotation = 1;
                        distortion = random.nextInt(8);
                        shape = random.nextInt(40);
                    }
                }
                // Estimates run only after rows, columns, distortion and rotation are final,
                // because fillScoreEstimates reads them; pts[2] becomes the time allowance.
                pts = new int[3];
                fillScoreEstimates(pts);
                levelTime = pts[2];
                break;
        }
    }

    private void setupStandardLevel(int mode, int lvl, int maxLvl) {
        int[] pts;
        float progress;

        // These resets run every level, so custom mode here takes only style, rows and columns
        // from customSettings, and the 8 by 8 stage stays unrotated.
        rotation = 0;
        style = 2;
        shape = 0;
        distortion = 0;
        progress = 100f * ((float) lvl / (float) maxLvl);
        switch (mode) {
            case 1:
                levelTime = 0;
                if (progress <= 30) {
                    rows = 3;
                    cols = 3;
                } else if (progress <= 50) {
                    rows = 3;
                    cols = 4;
                } else if (progress <= 70) {
                    rows = 4;
                    cols = 4;
                } else if (progress <= 90) {
                    rows = 4;
                    cols = 5;
                } else {
                    rows = 5;
                    cols = 5;
                }
                if (lvl < 3) {
                    rows = 2;
                    cols = 2;
                } else if (lvl < 5) {
                    rows = 2;
                    cols = 3;
                }
                break;

            case 2:
                levelTime = 0;
                style = customSettings.style;
                rows = customSettings.rows;
                cols = customSettings.cols;
                break;

            case 0:
                if (progress <= 5) {
                    rows = 3;
                    cols = 3;
                } else if (progress <= 10) {
                    rows = 3;
                    cols = 4;
                } else if (progress <= 20) {
                    rows = 4;
                    cols = 4;
                } else if (progress <= 30) {
                    rows = 4;
                    cols = 5;
                } else if (progress <= 40) {
                    rows = 5;
                    cols = 5;
                } else if (progress <= 50) {
                    rows = 5;
                    cols = 6;
                } else if (progress <= 60) {
                    rows = 6;
                    cols = 6;
                } else if (progress <= 70) {
                    rows = 6;
                    cols = 7;
                } else if (progress <= 80) {
                    rows = 7;
                    cols = 7;
                } else if (progress <= 90) {
                    rows = 7;
                    cols = 8;
                } else {
                    rows = 8;
                    cols = 8;
                }
                pts = new int[3];
                fillScoreEstimates(pts);
                levelTime = pts[2];
                break;
        }
    }

    private void setupCasualLevel(int mode, int lvl, int maxLvl) {
        int[] pts;
        float progress;

        progress = 100f * ((float) lvl / (float) maxLvl);
        // The shape advances from the previous level's value before the mode switch, so it carries
        // across levels; only mode 0 resets it, and only on level 1 when that level is within the
        // first 5 percent, that is with maxLvl of 20 or more.
        shape = nextStep(shape);
        distortion = 0;
        style = 2;
        rotation = 0;
        switch (mode) {
            case 1:
                levelTime = 0;
                // Casual boards stay smaller than the other tables: this mode tops out at 4 by 4
                // and mode 0 at 6 by 6.
                if (progress <= 70) {
                    rows = 3;
                    cols = 3;
                } else if (progress <= 90) {
                    rows = 3;
                    cols = 4;
                } else {
                    rows = 4;
                    cols = 4;
                }
                if (lvl < 3) {
                    rows = 2;
                    cols = 2;
                } else if (lvl < 5) {
                    rows = 2;
                    cols = 3;
                }
                break;

            case 2:
                levelTime = 0;
                style = customSettings.style;
                rows = customSettings.rows;
                cols = customSettings.cols;
                break;

            case 0:
                if (progress <= 5) {
                    rows = 3;
                    cols = 3;
                    if (lvl == 1) {
                        shape = 0;
                    }
                } else if (progress <= 10) {
                    rows = 3;
                    cols = 4;
                } else if (progress <= 20) {
                    rows = 4;
                    cols = 4;
                } else if (progress <= 40) {
                    rows = 4;
                    cols = 5;
                } else if (progress <= 65) {
                    rows = 5;
                    cols = 5;
                } else if (progress <= 90) {
                    rows = 5;
                    cols = 6;
                } else {
                    rows = 6;
                    cols = 6;
                }
                pts = new int[3];
                fillScoreEstimates(pts);
                levelTime = pts[2];
                break;
        }
    }

    public boolean deleteSaveFile(String path) {
        File f;

        // The thumbnail name comes from the current filePath field, not from path, and its delete
        // result is ignored; the return value reports only whether the save file itself was
        // removed.
        if (path == null) {
            return false;
        }
        f = new File(getThumbnailPattern());
        f.delete();
        f = new File(path);
        return f.delete();
    }

    public boolean deleteCurrentSave() {
        return deleteSaveFile(filePath);
    }

    public String getThumbnailPattern() {
        return filePath + "*.png";
    }

    public void prepareLevel() {
        // A freshly loaded game keeps the board read from the file and only needs its tile size,
        // 32 in mode 1 and 24 otherwise; clearing the flag makes the next call generate levels
        // normally.
        if (needsInit) {
            tileSize = gameMode == 1 ? 32 : 24;
            needsInit = false;
        } else {
            setupLevel(game, gameMode, currentLevel, levelCount);
        }
    }

    public boolean load(String path) {
        File f;
        RandomAccessFile raf;
        JSONObject root, data, sub;
        String json, fileData;
        byte[] buffer;

        f = new File(path);
        // Returns false when the file is missing or empty, when decrypt returns null or when the
        // text is not JSON; filePath is set first, so even a failed load points later saves and
        // deletes at path.
        if (!f.exists()) {
            return false;
        }
        filePath = path;
        root = null;
        try {
            raf = new RandomAccessFile(f, "r");
            // The whole file is read into one buffer sized from its length.
            buffer = new byte[(int) raf.length()];
            raf.readFully(buffer);
            raf.close();
            fileData = new String(buffer);
            if (fileData.length() == 0) {
                return false;
            }
            json = AccountHelper.decrypt(fileData);
            if (json == null) {
                return false;
            }
            root = new JSONObject(json);
            // root is assigned before this read, so a missing TimeStamp is only printed and
            // loading goes on.
            timeStamp = root.getLong("TimeStamp");
        } catch (Exception e) {
            e.printStackTrace();
        }

        if (root == null) {
            return false;
        }

        // A missing key ends this block early: albumInfo keeps its previous value if AlbumInfo is
        // absent, and without complete PuzzleData needsInit is not set, so the next prepareLevel
        // builds a new level.
        try {
            sub = root.getJSONObject("AlbumInfo");
            albumInfo = new AlbumInfo();
            albumInfo.sourceType = optInt(sub, "source", 0);
            albumInfo.albumId = sub.getString("id");
            albumInfo.albumTitle = sub.getString("title");
            albumInfo.fileCount = optInt(sub, "files", 0);

            data = root.getJSONObject("PuzzleData");
            if (data != null) {
                shape = data.getInt("Shape");
                style = data.getInt("Style");
                rows = data.getInt("Rows");
                cols = data.getInt("Cols");
                distortion = data.getInt("Distortion");
                rotation = data.getInt("Rotation");
                data.getInt("Cut");
                pieces = data.getJSONArray("Pieces");
                needsInit = true;
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Top-level counters are read even if the block above failed; missing keys fall back to
        // defaults, with the level starting at 1.
        totalScore = optInt(root, "TotalScore", 0);
        totalTime = optInt(root, "TotalTime", 0);
        game = optInt(root, "Game", 0);
        gameMode = optInt(root, "GameMode", 0);
        currentLevel = optInt(root, "CurrentLevel", 1);
        levelTime = optInt(root, "LevelTime", 0);
        background = optInt(root, "Background", 0);

        // Read only in mode 2, matching what save writes.
        if (gameMode == 2) {
            try {
                sub = root.getJSONObject("CustomSettings");
                customSettings = new CustomSettings();
                customSettings.shape = optInt(sub, "shape", 0);
                customSettings.rows = optInt(sub, "rows", 0);
                customSettings.cols = optInt(sub, "cols", 0);
                customSettings.rotation = optInt(sub, "rotation", 0);
                customSettings.style = optInt(sub, "style", 0);
                customSettings.distortion = optInt(sub, "distortion", 0);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // Once the JSON parsed, the result is true even when sections were missing.
        return true;
    }

    public void start(int gameType, int gameMode, int slotIndex, AlbumInfo albumInfo, CustomSettings customSettings) {
        // Resets score, time and level for a new run; filePath, needsInit and the level fields are
        // left as they are, so the first board comes from a later prepareLevel call.
        this.albumInfo = albumInfo;
        this.customSettings = customSettings;
        this.gameMode = gameMode;
        game = gameType;
        this.slotIndex = slotIndex;
        totalScore = 0;
        totalTime = 0;
        currentLevel = 1;
    }

    public int save(JSONObject st) {
        JSONObject root, json;
        FileOutputStream fos;
        String fileData, sign;

        if (filePath == null) {
            // The name is built from game, mode, album and a random number and hashed by
            // HashUtils.md5 on the first save only; later saves overwrite the same file. albumInfo
            // must be non-null here, outside the try.
            filePath = String.format("game_%d_%d_%d_%s_%f.yo", game, gameMode, albumInfo.sourceType, albumInfo.albumId, Math.random());
            sign = HashUtils.md5(filePath);
            filePath = sign + ".yo";
            filePath = context.getFilesDir().getAbsolutePath() + File.separator + filePath;
        }

        try {
            root = new JSONObject();
            json = new JSONObject();
            json.put("source", albumInfo.sourceType);
            json.put("id", albumInfo.albumId);
            json.put("title", albumInfo.albumTitle);
            json.put("files", albumInfo.fileCount);
            root.put("AlbumInfo", json);

            root.put("Background", background);
            root.put("TotalScore", totalScore);
            root.put("TotalTime", totalTime);
            root.put("Game", game);
            root.put("GameMode", gameMode);
            root.put("CurrentLevel", currentLevel);
            root.put("LevelTime", levelTime);

            if (gameMode == 2) {
                json = new JSONObject();
                json.put("shape", customSettings.shape);
                json.put("rows", customSettings.rows);
                json.put("cols", customSettings.cols);
                json.put("rotation", customSettings.rotation);
                json.put("style", customSettings.style);
                json.put("distortion", customSettings.distortion);
                root.put("CustomSettings", json);
            }
            timeStamp = System.currentTimeMillis();
            root.put("TimeStamp", timeStamp);
            // Without puzzle state the file has no PuzzleData, so loading it later starts a new
            // level instead of restoring the board.
            if (st != null) {
                root.put("PuzzleData", st);
            }
            fileData = root.toString();
            sign = AccountHelper.encrypt(fileData);
            fos = new FileOutputStream(filePath);
            try {
                fos.write(sign.getBytes());
            } finally {
                fos.close();
            }
            // Returns 0 once the file is written; an exception inside the try, such as a write
            // error, is printed and gives -1.
            return 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return -1;
    }

    public void nextLevel() {
        // The level number rises before prepareLevel, so setupLevel sees the new level; right
        // after a load it only applies the loaded board's tile size.
        ++currentLevel;
        prepareLevel();
    }
    public void addScore(int time, int numTips) {
        int score;

        // time and numTips become computeScore's t and m; lastScore keeps this level's points
        // while the totals accumulate.
        score = computeScore(time, numTips);
        lastScore = score;
        totalScore += score;
        totalTime += time;
    }
}
