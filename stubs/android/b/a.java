/*
 * Stand-in for a maker's helper (package android.b, not served) that sets a view's alpha.
 */
package android.b;

import android.view.View;

public class a {
    public static void a(View v, float alpha) {
        v.setAlpha(alpha);
    }
}
