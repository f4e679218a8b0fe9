/*
 * Stand-in for androidx.constraintlayout.widget.ConstraintLayout (androidx.constraintlayout:constraintlayout, an
 * AAR that Maven here can't serve). It places each child by its start/end/top/bottom links to the parent or to a
 * sibling, with margins: centred between two links, a 0 size stretching between them. The links come from the
 * LayoutParams fields or from the layout attributes of the same names (res/values/constraintlayout_attrs.xml).
 */
package androidx.constraintlayout.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

public class ConstraintLayout extends ViewGroup {
    private static final int UNSET = -1;
    private static final int PARENT_ID = 0;
    private static final int NONE = Integer.MIN_VALUE;

    private int[][][] spans = new int[2][0][];

    public ConstraintLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int count = getChildCount();
        int contentWidth = 0;
        int contentHeight = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            if (child.getVisibility() == GONE) {
                continue;
            }
            child.measure(
                    getChildMeasureSpec(widthMeasureSpec, getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin,
                            lp.width == 0 ? LayoutParams.WRAP_CONTENT : lp.width),
                    getChildMeasureSpec(heightMeasureSpec, getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin,
                            lp.height == 0 ? LayoutParams.WRAP_CONTENT : lp.height));
            contentWidth = Math.max(contentWidth, child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin);
            contentHeight = Math.max(contentHeight, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
        }
        int width = resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        int height = resolveSize(contentHeight + getPaddingTop() + getPaddingBottom(), heightMeasureSpec);
        spans = new int[2][count][];
        boolean[][] busy = new boolean[2][count];
        for (int i = 0; i < count; i++) {
            int[] x = span(0, i, width, busy);
            int[] y = span(1, i, height, busy);
            View child = getChildAt(i);
            if (child.getVisibility() != GONE
                    && (x[1] - x[0] != child.getMeasuredWidth() || y[1] - y[0] != child.getMeasuredHeight())) {
                child.measure(MeasureSpec.makeMeasureSpec(x[1] - x[0], MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(y[1] - y[0], MeasureSpec.EXACTLY));
            }
        }
        setMeasuredDimension(width, height);
    }

    /** The child's [from, to] on one axis (0 horizontal, 1 vertical) inside a parent of the given size. */
    private int[] span(int axis, int index, int parentSize, boolean[][] busy) {
        if (spans[axis][index] != null) {
            return spans[axis][index];
        }
        View child = getChildAt(index);
        LayoutParams lp = (LayoutParams) child.getLayoutParams();
        boolean horizontal = axis == 0;
        int low = horizontal ? getPaddingLeft() : getPaddingTop();
        int high = parentSize - (horizontal ? getPaddingRight() : getPaddingBottom());
        busy[axis][index] = true;
        int a = anchor(axis, horizontal ? lp.startToStart : lp.topToTop, 0, low, high, parentSize, busy);
        if (a == NONE) {
            a = anchor(axis, horizontal ? lp.startToEnd : lp.topToBottom, 1, low, high, parentSize, busy);
        }
        int b = anchor(axis, horizontal ? lp.endToStart : lp.bottomToTop, 0, low, high, parentSize, busy);
        if (b == NONE) {
            b = anchor(axis, horizontal ? lp.endToEnd : lp.bottomToBottom, 1, low, high, parentSize, busy);
        }
        busy[axis][index] = false;
        boolean gone = child.getVisibility() == GONE;
        // Start and end are placed on the left and right edges with leftMargin and rightMargin
        // whatever the layout direction, whereas the library mirrors them in a right-to-left
        // layout.
        int marginLow = gone ? 0 : horizontal ? lp.leftMargin : lp.topMargin;
        int marginHigh = gone ? 0 : horizontal ? lp.rightMargin : lp.bottomMargin;
        int size = gone ? 0 : horizontal ? child.getMeasuredWidth() : child.getMeasuredHeight();
        if (a != NONE && b != NONE && (horizontal ? lp.width : lp.height) == 0) {
            size = Math.max(0, b - marginHigh - a - marginLow);
        }
        int from;
        if (a != NONE && b != NONE) {
            from = a + marginLow + (b - marginHigh - a - marginLow - size) / 2;
        } else if (b != NONE) {
            from = b - marginHigh - size;
        } else {
            from = (a != NONE ? a : low) + marginLow;
        }
        spans[axis][index] = new int[] {from, from + size};
        return spans[axis][index];
    }

    /** Where a link to the parent or a sibling points (edge 0 its start/top, 1 its end/bottom), or NONE. */
    private int anchor(int axis, int target, int edge, int low, int high, int parentSize, boolean[][] busy) {
        if (target == UNSET) {
            return NONE;
        }
        if (target == PARENT_ID) {
            return edge == 0 ? low : high;
        }
        for (int i = 0; i < getChildCount(); i++) {
            if (getChildAt(i).getId() == target) {
                return busy[axis][i] ? NONE : span(axis, i, parentSize, busy)[edge];
            }
        }
        return NONE;
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        for (int i = 0; i < getChildCount() && i < spans[0].length; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                child.layout(spans[0][i][0], spans[1][i][0], spans[0][i][1], spans[1][i][1]);
            }
        }
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new LayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected ViewGroup.LayoutParams generateLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof MarginLayoutParams ? new LayoutParams((MarginLayoutParams) p) : new LayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(ViewGroup.LayoutParams p) {
        return p instanceof LayoutParams;
    }

    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int startToStart = UNSET;
        public int startToEnd = UNSET;
        public int endToStart = UNSET;
        public int endToEnd = UNSET;
        public int topToTop = UNSET;
        public int topToBottom = UNSET;
        public int bottomToTop = UNSET;
        public int bottomToBottom = UNSET;

        public LayoutParams(int width, int height) {
            super(width, height);
        }

        private LayoutParams(MarginLayoutParams source) {
            super(source);
        }

        private LayoutParams(ViewGroup.LayoutParams source) {
            super(source);
        }

        /**
         * This constructor is private here, so only the layout itself can build params from
         * attributes; the library's constructor is public.
         */
        private LayoutParams(Context context, AttributeSet attrs) {
            super(context, attrs);
            for (int i = 0; i < attrs.getAttributeCount(); i++) {
                // A sibling is an id reference; "parent" is the enum value 0.
                int target = attrs.getAttributeResourceValue(i, 0);
                if (target == 0) {
                    target = attrs.getAttributeIntValue(i, UNSET);
                }
                switch (attrs.getAttributeName(i)) {
                    case "layout_constraintStart_toStartOf": startToStart = target; break;
                    case "layout_constraintStart_toEndOf": startToEnd = target; break;
                    case "layout_constraintEnd_toStartOf": endToStart = target; break;
                    case "layout_constraintEnd_toEndOf": endToEnd = target; break;
                    case "layout_constraintTop_toTopOf": topToTop = target; break;
                    case "layout_constraintTop_toBottomOf": topToBottom = target; break;
                    case "layout_constraintBottom_toTopOf": bottomToTop = target; break;
                    case "layout_constraintBottom_toBottomOf": bottomToBottom = target; break;
                    // Any other attribute, such as the left/right links, bias, chains or
                    // guidelines, is ignored in this stub, whereas the library reads and applies
                    // them; a child linked on both sides is therefore always centred.
                    default: break;
                }
            }
        }
    }
}
