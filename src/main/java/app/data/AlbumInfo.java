/*
 * Holds one album's id, title, file count, source type and image searcher; SavedGame's save and
 * load carry every field except the searcher, which is not written to the file.
 */
package app.data;

import com.melmetro.android.game.yopuzzle.ImageSearcher;

public class AlbumInfo {
    public String albumId;
    public String albumTitle;
    public int fileCount;
    public int sourceType;
    public ImageSearcher searcher;

    public AlbumInfo() {
    }

    public AlbumInfo(String id, String title, int files, int type, ImageSearcher imageSearcher) {
        albumId = id;
        albumTitle = title;
        fileCount = files;
        sourceType = type;
        searcher = imageSearcher;
    }
}
