package app.common.base.util;

/**
 * The picker and camera settings shared by the screens and the Media plugin.
 */
public class PictureConfig {

    /**
     * One instance, created eagerly. A record length set by one caller is what every other caller
     * reads.
     */
    private static final PictureConfig INSTANCE = new PictureConfig();

    /** Record length handed to the camera, in seconds; the last value set stays in force. */
    private int recordSeconds = 60;

    public static PictureConfig getInstance() {
        return INSTANCE;
    }

    public int getRecordSeconds() {
        return recordSeconds;
    }

    /**
     * There is no range check, so zero or a negative value is stored as it is.
     */
    public void setRecordSeconds(int recordSeconds) {
        this.recordSeconds = recordSeconds;
    }

    /** Columns of the picker's grid. */
    public int getSpanCount() {
        return 4;
    }

    /** How many items one pick may hold. */
    public int getMaxSelect() {
        return 9;
    }

    /** PictureSelector's video quality: 1 is high. */
    public int getVideoQuality() {
        return 1;
    }
}
