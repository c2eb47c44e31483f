/*
 * Strips references from a view tree so its views can be released: each view loses its listeners,
 * touch delegate, drawable callbacks, background, animation, description and tag, image views lose
 * their drawable and web views are destroyed. The public methods clear the root, then walk every
 * nested ViewGroup depth first, removing a group's children once they are all cleared. Exceptions
 * are caught and ignored.
 */
package garbedor.myeongseomarket;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;

public class ViewUnbindHelper {

    /**
     * Clears listeners, drawables and other references held by the view and its children.
     *
     * @param view The view to unbind.
     */
    public static void unbindReferences(View view) {

        // A null view is skipped; an exception partway through ends the walk, leaving later views
        // uncleared.
        if (view != null) {
            try {
                unbindViewReferences(view);
                if (view instanceof ViewGroup) {
                    unbindViewGroupReferences((ViewGroup)view);
                }
            } catch (Exception e) {

            }
        }


    }

    public static void unbindReferences(Activity activity, int res) {
        try {
            // findViewById returns null for an id not in the layout, which is then skipped; a null
            // activity throws inside the try and is ignored.
            View view = activity.findViewById(res);
            if (view != null) {
                unbindViewReferences(view);
                if (view instanceof ViewGroup) {
                    unbindViewGroupReferences((ViewGroup)view);
                }
            }
        } catch (Exception e) {

        }
    }

    private static void unbindViewGroupReferences(ViewGroup vg) {
        // The child count is read once and children are removed only after the loop, so every
        // index stays valid while iterating.
        int nChildCount = vg.getChildCount();
        for (int i = 0; i < nChildCount; i++) {
            View view = vg.getChildAt(i);
            // Each child is cleared before its own children, so the walk goes parent first, depth
            // first.
            unbindViewReferences(view);
            if (view instanceof ViewGroup)
                unbindViewGroupReferences((ViewGroup)view);
        }
        try {
            // Removal comes last, after every child of this group has had its references cleared.
            vg.removeAllViews();
        } catch (Exception e) {

        }
    }

    private static void unbindViewReferences(View view) {
        //Clear all listeners.

        try {
            // Each setter has its own try so one failure does not skip the remaining clears.
            view.setOnClickListener(null);
        } catch (Exception e) {
        }
        try {
            view.setOnCreateContextMenuListener(null);
        } catch (Exception e) {
        }
        try {
            view.setOnFocusChangeListener(null);
        } catch (Exception e) {
        }
        try {
            view.setOnKeyListener(null);
        } catch (Exception e) {
        }
        try {
            view.setOnLongClickListener(null);
        } catch (Exception e) {
        }
        try {
            view.setOnClickListener(null);
        } catch (Exception e) {
        }
        try {
            view.setTouchDelegate(null);
        } catch (Exception e) {
        }



        //Detach drawable callbacks.
        Drawable d = view.getBackground();
        if (d != null) {
            try{
                // Detaching the callback stops the background drawable from holding a reference
                // back to this view.
                d.setCallback(null);
            } catch (Exception e) {
            }
        }

        // This branch is outside any local try, so a failure here propagates to the caller's catch
        // and ends that walk.
        if (view instanceof ImageView) {
            ImageView imageView = (ImageView)view;
            Drawable drawable = imageView.getDrawable();
            if (drawable != null) {
                drawable.setCallback(null);
            }
            imageView.setImageDrawable(null);
        } else if (view instanceof WebView) {
            // A destroyed WebView cannot be used again, so this helper suits only views being
            // discarded.
            view.destroyDrawingCache();
            ((WebView) view).destroy();
        }



        //Clear the remaining references.

        try {
            // The background is removed only after its callback was detached above.
            view.setBackgroundDrawable(null);
        } catch (Exception e) {
        }
        try {
            view.setAnimation(null);
        } catch (Exception e) {
        }
        try {
            view.setContentDescription(null);
        } catch (Exception e) {
        }
        try {
            // This clears only the untagged tag; tags set with a key remain.
            view.setTag(null);
        } catch (Exception e) {
        }
    }
}
