package app.ui;

/**
 * Represents an item in a spinner.
 */
public final class SpinnerItem {

    /**
     * The title of this element.
     */
    public String title;

    /**
     * Resource id of the image for this item.
     */
    public int iconResId;

    /**
     * The value of this element.
     */
    public int value;

    /**
     * The title stays null here, so toString returns null until it is set.
     */
    public SpinnerItem() {
    }

    /**
     * Ctor.
     *
     */
    public SpinnerItem(int iconResId, int value, String title) {
        this.iconResId = iconResId;
        this.title = title;
        this.value = value;
    }

    /**
     * Ctor.
     *
     */
    public SpinnerItem(int value, String title) {
        // No icon is given, so iconResId stays 0.
        this.title = title;
        this.value = value;
    }

    @Override
    public final String toString() {
        return title;
    }
}
