/*
 * Builds a launcher intent limited to the app's package and resolves it to the declared activity.
 * It then drives MainActivity through start-up under Robolectric and drains the main looper.
 * Finally it walks the content view depth-first, printing each TextView's text and bracketing
 * buttons.
 */
package net.brararia.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command: launches MainActivity as Android's launcher does and prints what its
 * screen shows. Not a test; the plain test run leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class SetupScreenExample {
    @Test
    public void start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage("net.brararia.app");
        // resolveActivity asks the package manager which activity the manifest registers for
        // MAIN/LAUNCHER in this package, so the intent carries the same component a real launch
        // would.
        launcher.setComponent(launcher.resolveActivity(org.robolectric.RuntimeEnvironment.getApplication().getPackageManager()));
        // setup() runs create, start, post-create, resume and visible in turn, so the layout
        // exists before it is read.
        Activity screen = Robolectric.buildActivity(MainActivity.class, launcher).setup().get();
        // Runs work posted to the main thread during start-up, so changes it makes show up in the
        // printout.
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println("== " + screen.getTitle() + " ==");
        print(screen.getWindow().getDecorView().findViewById(android.R.id.content));
    }

    private static void print(View view) {
        // Button extends TextView, so buttons pass the first test and are told apart only by the
        // inner check.
        if (view instanceof TextView) System.out.println(view instanceof android.widget.Button ? "[ " + ((TextView) view).getText() + " ]" : ((TextView) view).getText());
        // Children are visited in index order, recursing before moving on, so output follows the
        // view tree depth first.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
