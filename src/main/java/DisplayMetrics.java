/**
 * Gives the height from GameCanvas.viewTop down to a fixed 320 pixels.
 */
public final class DisplayMetrics {

    public static final int visibleHeight = 320-GameCanvas.viewTop;

}
