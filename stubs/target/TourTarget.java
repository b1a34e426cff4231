// Working replacement for the tour/tip library (not served): one step of a tour, a tip layout shown
// beside a view of the activity.
package target;

import shape.TipShape;

/**
 * The anchor view's id, the tip's layout, the clear shape around the anchor, the side the tip goes
 * on (0 left of, 1 right of, 2 above, 3 below the anchor) and its margins.
 */
public class TourTarget {

    private final int anchorId;
    private final int layoutId;
    private final TipShape shape;
    private final int position;
    private final TipMargin margin;

    TourTarget(Builder builder) {
        anchorId = builder.anchorId;
        layoutId = builder.layoutId;
        shape = builder.shape;
        position = builder.position;
        margin = builder.margin;
    }

    public int getAnchorId() {
        return anchorId;
    }

    public int getLayoutId() {
        return layoutId;
    }

    public TipShape getShape() {
        return shape;
    }

    public int getPosition() {
        return position;
    }

    public TipMargin getMargin() {
        return margin;
    }

    public static class Builder {
        private int anchorId;
        private int layoutId;
        private TipShape shape = new TipShape(0f, 0f, 0f);
        private int position = 3;
        private TipMargin margin = new TipMargin(0, 0, 0, 0);

        public Builder setAnchorId(int anchorId) {
            this.anchorId = anchorId;
            return this;
        }

        public Builder setLayoutId(int layoutId) {
            this.layoutId = layoutId;
            return this;
        }

        public Builder setShape(TipShape shape) {
            this.shape = shape;
            return this;
        }

        public Builder setPosition(int position) {
            this.position = position;
            return this;
        }

        public Builder setMargin(TipMargin margin) {
            this.margin = margin;
            return this;
        }

        public TourTarget build() {
            return new TourTarget(this);
        }
    }
}
