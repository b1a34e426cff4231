// Working replacement for the tour/tip library (not served): the shape of the clear window that a
// tip cuts in the dimmed screen around its target view.
package shape;

/**
 * A rounded rectangle around the target: the target's bounds grown by paddingX / paddingY pixels,
 * with corners of cornerRadius pixels.
 */
public class TipShape {

    private final float paddingX;
    private final float paddingY;
    private final float cornerRadius;

    public TipShape(float paddingX, float paddingY, float cornerRadius) {
        this.paddingX = paddingX;
        this.paddingY = paddingY;
        this.cornerRadius = cornerRadius;
    }

    public float getPaddingX() {
        return paddingX;
    }

    public float getPaddingY() {
        return paddingY;
    }

    public float getCornerRadius() {
        return cornerRadius;
    }
}
