public final class DisplayMetrics {

    public static final int offsetWidth = 320-GameCanvas.selectedItem;

}
