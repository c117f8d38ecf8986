/*
 * Launches MainActivity with a launcher intent and prints its view tree to standard output, one
 * line per visible view.
 */
package app.cylanex;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The start: the host's part, then the launcher intent, then a text dump of the main screen. */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        AppRule.app();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage("app.cylanex");
        Activity activity = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        dump(activity.getWindow().getDecorView(), "");
    }

    private static void dump(View view, String indent) {
        // A view that is not VISIBLE is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) return;
        // Any TextView subclass, such as a Button or an EditText, also prints its text between «
        // and ».
        String text = view instanceof TextView ? " «" + ((TextView) view).getText() + "»" : "";
        System.out.println(indent + view.getClass().getSimpleName() + text);
        if (view instanceof ViewGroup group) {
            // Each level down adds two spaces of indent, so the printout mirrors the view
            // hierarchy.
            for (int index = 0; index < group.getChildCount(); index++) dump(group.getChildAt(index), indent + "  ");
        }
    }
}
