// Working replacement for the tour/tip library (not served): shows each target's tip in turn over
// a dimmed activity, with a clear window around the target view; a tap anywhere dismisses the tip.
package tour;

import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

import shape.TipShape;
import target.TipMargin;
import target.TourTarget;

public class Tour {

    private static final int LEFT = 0;
    private static final int RIGHT = 1;
    private static final int ABOVE = 2;
    private static final int DIM_COLOR = 0x99000000;

    private final Activity activity;
    private final List<TourTarget> targets = new ArrayList<>();
    private int next;

    private Tour(Activity activity) {
        this.activity = activity;
    }

    public static Tour with(Activity activity) {
        return new Tour(activity);
    }

    public Tour addTarget(TourTarget target) {
        targets.add(target);
        return this;
    }

    /** Shows the first tip; each dismissal shows the next one. */
    public void start() {
        next = 0;
        showNext();
    }

    private void showNext() {
        if (activity.isFinishing() || next >= targets.size()) {
            return;
        }
        final TourTarget target = targets.get(next++);
        final View anchor = activity.findViewById(target.getAnchorId());
        if (anchor == null || anchor.getVisibility() != View.VISIBLE) {
            showNext();
            return;
        }
        if (anchor.getWidth() > 0 && anchor.getHeight() > 0) {
            show(target, anchor);
        } else {
            anchor.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    anchor.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                    show(target, anchor);
                }
            });
        }
    }

    private void show(TourTarget target, View anchor) {
        final ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int[] decorAt = new int[2];
        int[] anchorAt = new int[2];
        decor.getLocationInWindow(decorAt);
        anchor.getLocationInWindow(anchorAt);
        TipShape shape = target.getShape();
        RectF hole = new RectF(
                anchorAt[0] - decorAt[0] - shape.getPaddingX(),
                anchorAt[1] - decorAt[1] - shape.getPaddingY(),
                anchorAt[0] - decorAt[0] + anchor.getWidth() + shape.getPaddingX(),
                anchorAt[1] - decorAt[1] + anchor.getHeight() + shape.getPaddingY());

        final Overlay overlay = new Overlay(activity, hole, shape.getCornerRadius());
        View tip = LayoutInflater.from(activity).inflate(target.getLayoutId(), overlay, false);
        placeTip(tip, target.getPosition(), target.getMargin(), hole, decor.getWidth(), decor.getHeight());
        overlay.addView(tip);
        overlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                decor.removeView(overlay);
                showNext();
            }
        });
        decor.addView(overlay, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** Puts the tip on the chosen side of the hole, kept inside the screen. */
    private static void placeTip(View tip, int position, TipMargin margin, RectF hole, int width, int height) {
        int maxWidth;
        if (position == LEFT) {
            maxWidth = (int) hole.left - margin.getRight() - margin.getLeft();
        } else if (position == RIGHT) {
            maxWidth = width - (int) hole.right - margin.getLeft() - margin.getRight();
        } else {
            maxWidth = width - (int) hole.left - margin.getLeft() - margin.getRight();
        }
        maxWidth = Math.max(maxWidth, width / 3);
        tip.measure(View.MeasureSpec.makeMeasureSpec(maxWidth, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        int tipWidth = tip.getMeasuredWidth();
        int tipHeight = tip.getMeasuredHeight();

        int x;
        int y;
        if (position == LEFT) {
            x = (int) hole.left - margin.getRight() - tipWidth;
            y = (int) hole.top + margin.getTop();
        } else if (position == RIGHT) {
            x = (int) hole.right + margin.getLeft();
            y = (int) hole.top + margin.getTop();
        } else if (position == ABOVE) {
            x = (int) hole.left + margin.getLeft();
            y = (int) hole.top - margin.getBottom() - tipHeight;
        } else {
            x = (int) hole.left + margin.getLeft();
            y = (int) hole.bottom + margin.getTop();
        }
        x = Math.max(0, Math.min(x, width - margin.getRight() - tipWidth));
        y = Math.max(0, Math.min(y, height - tipHeight));

        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(tipWidth, tipHeight);
        params.leftMargin = x;
        params.topMargin = y;
        tip.setLayoutParams(params);
    }

    /** Dims everything but a rounded window around the target and holds the tip. */
    private static class Overlay extends FrameLayout {
        private final Path dim = new Path();
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF hole;
        private final float radius;

        Overlay(Context context, RectF hole, float radius) {
            super(context);
            this.hole = hole;
            this.radius = radius;
            paint.setColor(DIM_COLOR);
            setClickable(true);
        }

        @Override
        protected void dispatchDraw(Canvas canvas) {
            dim.reset();
            dim.setFillType(Path.FillType.EVEN_ODD);
            dim.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
            dim.addRoundRect(hole, radius, radius, Path.Direction.CW);
            canvas.drawPath(dim, paint);
            super.dispatchDraw(canvas);
        }
    }
}
