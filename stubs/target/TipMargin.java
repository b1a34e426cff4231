// Working replacement for the tour/tip library (not served): the gaps, in pixels, between a tip
// and its target (and the screen edge on the far side).
package target;

public class TipMargin {

    private final int left;
    private final int top;
    private final int right;
    private final int bottom;

    public TipMargin(int left, int top, int right, int bottom) {
        this.left = left;
        this.top = top;
        this.right = right;
        this.bottom = bottom;
    }

    public int getLeft() {
        return left;
    }

    public int getTop() {
        return top;
    }

    public int getRight() {
        return right;
    }

    public int getBottom() {
        return bottom;
    }
}
