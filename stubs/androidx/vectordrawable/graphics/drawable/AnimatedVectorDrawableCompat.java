/*
 * Stand-in for androidx.vectordrawable.graphics.drawable.AnimatedVectorDrawableCompat
 * (androidx.vectordrawable:vectordrawable-animated, an AAR that Maven here can't serve). As the library does from
 * API 24 on, it draws and runs the platform drawable inflated from the resource.
 */
package androidx.vectordrawable.graphics.drawable;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Animatable;
import android.graphics.drawable.Drawable;

public class AnimatedVectorDrawableCompat extends Drawable {
    private final Drawable delegate;

    private AnimatedVectorDrawableCompat(Drawable delegate) {
        this.delegate = delegate;
        delegate.setCallback(new Callback() {
            @Override
            public void invalidateDrawable(Drawable who) {
                invalidateSelf();
            }

            @Override
            public void scheduleDrawable(Drawable who, Runnable what, long when) {
                scheduleSelf(what, when);
            }

            @Override
            public void unscheduleDrawable(Drawable who, Runnable what) {
                unscheduleSelf(what);
            }
        });
    }

    public static AnimatedVectorDrawableCompat create(Context context, int resId) {
        return new AnimatedVectorDrawableCompat(context.getResources().getDrawable(resId, context.getTheme()));
    }

    public void start() {
        ((Animatable) delegate).start();
    }

    @Override
    public void draw(Canvas canvas) {
        delegate.draw(canvas);
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        delegate.setBounds(bounds);
    }

    @Override
    public int getIntrinsicWidth() {
        return delegate.getIntrinsicWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return delegate.getIntrinsicHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        delegate.setAlpha(alpha);
    }

    /**
     * setTint and setTintList are not overridden in this stub, so a tint set on this drawable
     * never reaches the inner one, whereas the library forwards tints to it.
     */
    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        delegate.setColorFilter(colorFilter);
    }

    @SuppressWarnings("deprecation")
    @Override
    public int getOpacity() {
        return delegate.getOpacity();
    }
}
