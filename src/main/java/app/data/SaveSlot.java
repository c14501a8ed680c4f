package app.data;

/**
 * An empty slot starts at index 0 and start level 1 with no album or settings.
 */
public class SaveSlot {
    public int slotIndex;
    public int startLevel;
    public AlbumInfo albumInfo;
    public CustomSettings customSettings;

    public SaveSlot() {
        albumInfo = null;
        customSettings = null;
        slotIndex = 0;
        startLevel = 1;
    }
}
