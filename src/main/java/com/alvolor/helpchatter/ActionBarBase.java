/*
 * Defines what an action bar implementation must supply: display options, a themed context, menu
 * visibility and invalidation, the home button, the title, shortcut keys and show-hide animation.
 * The remaining methods are defaults that return false or null, or do nothing, until a subclass
 * overrides them. Nested types add a visibility callback, a tab description and layout params that
 * carry a gravity.
 */
package com.alvolor.helpchatter;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

public abstract class ActionBarBase {

    public abstract int getDisplayOptions();

    public abstract Context getThemedContext();

    public abstract void dispatchMenuVisibilityChanged(boolean visible);

    public abstract void invalidateMenu();

    public abstract void setHomeButtonEnabled(boolean enabled);

    public boolean onKeyShortcut(KeyEvent event) {

        return false;
    }

    public boolean collapseActionView() {

        return false;
    }

    public abstract boolean isTitleTruncated();

    public void onConfigurationChanged(Configuration config) {
    }

    public void onDestroy() {
    }

    public abstract void setWindowTitle(CharSequence title);

    public boolean isShowing() {

        return false;
    }

    public boolean hasExpandedActionView() {

        return false;
    }

    public abstract boolean onKeyDownShortcut(final int keyCode, final KeyEvent event);

    public abstract void setShowHideAnimationEnabled(boolean enabled);

    /**
     * The default returns null, so no action mode starts unless a subclass overrides this.
     */
    public ActionMode startActionMode(final ActionMode.Callback callback) {

        return null;
    }

    /**
     * Callback for the bar being shown or hidden; isVisible is the new state.
     */
    public interface VisibilityListener {
        void onVisibilityChanged(boolean isVisible);
    }

    @Deprecated
    public abstract static class Tab {
        public abstract View getCustomView();

        public abstract CharSequence getContentDescription();

        public abstract Drawable getIcon();

        public abstract CharSequence getText();

        public abstract void select();
    }

    /**
     * Margin layout params plus a gravity value for children placed in the bar.
     */
    public static class LayoutParams extends ViewGroup.MarginLayoutParams {
        public int gravity;

        /**
         * Reads layout_gravity from the ActionBarLayout styleable, giving 0 when it is unset, and
         * recycles the TypedArray so it can be reused.
         */
        public LayoutParams(@NonNull final Context c, final AttributeSet attrs) {
            super(c, attrs);
            this.gravity = 0;

            final TypedArray a = c.obtainStyledAttributes(attrs, Styleable.ActionBarLayout);
            this.gravity = a.getInt(Styleable.ActionBarLayout_android_layout_gravity, 0);
            a.recycle();
        }

        /**
         * Params built in code get a fixed nonzero default gravity, while the other constructors
         * start at 0.
         */
        public LayoutParams(final int width, final int height) {
            super(width, height);
            this.gravity = 8388627;
        }

        /**
         * Copies size, margins and gravity from another bar's params.
         */
        public LayoutParams(final LayoutParams source) {
            super(source);
            this.gravity = 0;
            this.gravity = source.gravity;
        }

        /**
         * A plain ViewGroup.LayoutParams carries only width and height, so margins and gravity
         * start at 0.
         */
        public LayoutParams(final ViewGroup.LayoutParams source) {
            super(source);
            this.gravity = 0;
        }
    }
}
