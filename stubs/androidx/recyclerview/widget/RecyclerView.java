/*
 * Stand-in for androidx.recyclerview.widget.RecyclerView (androidx.recyclerview:recyclerview, an AAR that Maven
 * here can't serve). At layout it binds every row of its adapter, reusing the holders of the last pass by view
 * type, and lays the rows out one after another along its LinearLayoutManager's orientation (vertical without
 * one), each moved by its item decorations' offsets; a row's params are MarginLayoutParams.
 * notifyDataSetChanged rebinds at the next layout; smoothScrollToPosition scrolls until the row is in view.
 */
package androidx.recyclerview.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends ViewGroup {
    private Adapter<?> adapter;
    private LayoutManager layoutManager;
    private final List<ItemDecoration> decorations = new ArrayList<>();
    private final List<ViewHolder> rows = new ArrayList<>();
    private final State state = new State();
    private boolean rebind;
    private int pendingScrollPosition = -1;
    private int contentLength;

    public RecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public Adapter<?> getAdapter() {
        return adapter;
    }

    public void setAdapter(Adapter<?> adapter) {
        if (this.adapter != null) {
            this.adapter.recyclerView = null;
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.recyclerView = this;
        }
        rows.clear();
        removeAllViews();
        dataSetChanged();
    }

    public LayoutManager getLayoutManager() {
        return layoutManager;
    }

    public void setLayoutManager(LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
        requestLayout();
    }

    public void addItemDecoration(ItemDecoration decoration) {
        decorations.add(decoration);
        requestLayout();
    }

    public int getItemDecorationCount() {
        return decorations.size();
    }

    /**
     * The library animates this scroll; here the view jumps at once with scrollTo, and only to a
     * position that has already been bound.
     */
    public void smoothScrollToPosition(int position) {
        pendingScrollPosition = position;
        if (isLaidOut() && !isLayoutRequested()) {
            scrollToPending();
        }
    }

    void dataSetChanged() {
        rebind = true;
        requestLayout();
    }

    private boolean vertical() {
        // Without a LinearLayoutManager this stub lays rows out vertically, whereas the library's
        // RecyclerView lays out no children while no layout manager is set.
        return !(layoutManager instanceof LinearLayoutManager)
                || ((LinearLayoutManager) layoutManager).orientation == LinearLayoutManager.VERTICAL;
    }

    @SuppressWarnings({"rawtypes", "unchecked"})
    private void bindRows() {
        rebind = false;
        SparseArray<ArrayDeque<ViewHolder>> pool = new SparseArray<>();
        for (ViewHolder holder : rows) {
            if (pool.get(holder.viewType) == null) {
                pool.put(holder.viewType, new ArrayDeque<>());
            }
            pool.get(holder.viewType).add(holder);
        }
        rows.clear();
        removeAllViewsInLayout();
        int count = adapter == null ? 0 : adapter.getItemCount();
        // Every adapter position is bound and added as a child however long the list is, whereas
        // the library binds only the rows it lays out in view.
        for (int position = 0; position < count; position++) {
            int viewType = adapter.getItemViewType(position);
            ViewHolder holder = pool.get(viewType) == null ? null : pool.get(viewType).poll();
            if (holder == null) {
                holder = adapter.onCreateViewHolder(this, viewType);
                holder.viewType = viewType;
            }
            holder.position = position;
            ((Adapter) adapter).onBindViewHolder(holder, position);
            rows.add(holder);
            LayoutParams params = holder.itemView.getLayoutParams();
            addViewInLayout(holder.itemView, -1, params == null ? generateDefaultLayoutParams() : params, true);
        }
    }

    private Rect offsets(View child) {
        Rect total = new Rect();
        Rect one = new Rect();
        for (ItemDecoration decoration : decorations) {
            one.setEmpty();
            decoration.getItemOffsets(one, child, this, state);
            total.left += one.left;
            total.top += one.top;
            total.right += one.right;
            total.bottom += one.bottom;
        }
        return total;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (rebind) {
            bindRows();
        }
        boolean vertical = vertical();
        int free = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
        int length = 0;
        int breadth = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            Rect d = offsets(child);
            int horizontalUsed = getPaddingLeft() + getPaddingRight() + lp.leftMargin + lp.rightMargin + d.left + d.right;
            int verticalUsed = getPaddingTop() + getPaddingBottom() + lp.topMargin + lp.bottomMargin + d.top + d.bottom;
            child.measure(getChildMeasureSpec(vertical ? widthMeasureSpec : free, horizontalUsed, lp.width),
                    getChildMeasureSpec(vertical ? free : heightMeasureSpec, verticalUsed, lp.height));
            int along = vertical ? child.getMeasuredHeight() + verticalUsed - getPaddingTop() - getPaddingBottom()
                    : child.getMeasuredWidth() + horizontalUsed - getPaddingLeft() - getPaddingRight();
            int across = vertical ? child.getMeasuredWidth() + horizontalUsed : child.getMeasuredHeight() + verticalUsed;
            length += along;
            breadth = Math.max(breadth, across);
        }
        contentLength = length;
        int padding = vertical ? getPaddingTop() + getPaddingBottom() : getPaddingLeft() + getPaddingRight();
        setMeasuredDimension(resolveSize(vertical ? breadth : length + padding, widthMeasureSpec),
                resolveSize(vertical ? length + padding : breadth, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        boolean vertical = vertical();
        boolean reverse = layoutManager instanceof LinearLayoutManager && ((LinearLayoutManager) layoutManager).reverseLayout;
        int offset = vertical ? getPaddingTop() : getPaddingLeft();
        for (int n = 0; n < getChildCount(); n++) {
            View child = getChildAt(reverse ? getChildCount() - 1 - n : n);
            if (child.getVisibility() == GONE) {
                continue;
            }
            MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
            Rect d = offsets(child);
            int left = vertical ? getPaddingLeft() + lp.leftMargin + d.left : offset + lp.leftMargin + d.left;
            int top = vertical ? offset + lp.topMargin + d.top : getPaddingTop() + lp.topMargin + d.top;
            child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
            offset = vertical ? child.getBottom() + lp.bottomMargin + d.bottom : child.getRight() + lp.rightMargin + d.right;
        }
        scrollToPending();
    }

    private void scrollToPending() {
        int position = pendingScrollPosition;
        if (position < 0 || position >= rows.size()) {
            return;
        }
        pendingScrollPosition = -1;
        View child = rows.get(position).itemView;
        boolean vertical = vertical();
        int start = vertical ? child.getTop() - getPaddingTop() : child.getLeft() - getPaddingLeft();
        int end = vertical ? child.getBottom() - getPaddingTop() : child.getRight() - getPaddingLeft();
        int viewport = vertical ? getHeight() - getPaddingTop() - getPaddingBottom() : getWidth() - getPaddingLeft() - getPaddingRight();
        int scroll = vertical ? getScrollY() : getScrollX();
        if (start < scroll) {
            scroll = start;
        } else if (end > scroll + viewport) {
            scroll = end - viewport;
        }
        scroll = Math.max(0, Math.min(scroll, contentLength - viewport));
        // This stub has no touch scrolling, so this is the only place the class itself changes its
        // scroll offset; the library also scrolls on drag and fling.
        scrollTo(vertical ? 0 : scroll, vertical ? scroll : 0);
    }

    @Override
    public LayoutParams generateLayoutParams(AttributeSet attrs) {
        return new MarginLayoutParams(getContext(), attrs);
    }

    @Override
    protected LayoutParams generateDefaultLayoutParams() {
        return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
    }

    @Override
    protected LayoutParams generateLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
    }

    @Override
    protected boolean checkLayoutParams(LayoutParams p) {
        return p instanceof MarginLayoutParams;
    }

    public abstract static class Adapter<VH extends ViewHolder> {
        RecyclerView recyclerView;

        public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

        public abstract void onBindViewHolder(VH holder, int position);

        public abstract int getItemCount();

        public int getItemViewType(int position) {
            return 0;
        }

        public final void notifyDataSetChanged() {
            if (recyclerView != null) {
                recyclerView.dataSetChanged();
            }
        }
    }

    public abstract static class ViewHolder {
        public final View itemView;
        int viewType;
        int position = -1;

        public ViewHolder(View itemView) {
            this.itemView = itemView;
        }

        /** The row's position in the adapter at its last bind. */
        public final int getBindingAdapterPosition() {
            return position;
        }
    }

    public abstract static class LayoutManager {
    }

    public abstract static class ItemDecoration {
        public void getItemOffsets(Rect outRect, View view, RecyclerView parent, State state) {
            outRect.set(0, 0, 0, 0);
        }
    }

    public static class State {
    }
}
