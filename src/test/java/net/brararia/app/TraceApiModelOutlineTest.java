/*
 * Checks under Robolectric, which supplies the Android framework classes, that three
 * TraceApiModelOutline helpers build or fill platform objects from their arguments. These are a
 * touch-delegate info from a region-to-view map, a class loader with a given parent, and an
 * editor's accepted content MIME types.
 */
package net.brararia.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import android.graphics.Region;
import android.view.View;
import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import androidx.tracing.TraceApiModelOutline;

import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class TraceApiModelOutlineTest {
    @Test
    public void helpersBuildPlatformObjectsFromTheirArguments() {
        Region region = new Region(0, 0, 10, 10);
        // A one-entry map must give exactly one region, equal to the one passed in. The View needs
        // the Robolectric application as its context.
        AccessibilityNodeInfo.TouchDelegateInfo info = TraceApiModelOutline.createTouchDelegateInfo(
            Collections.singletonMap(region, new View(RuntimeEnvironment.getApplication())));
        assertEquals(1, info.getRegionCount());
        assertEquals(region, info.getRegionAt(0));
        ClassLoader parent = getClass().getClassLoader();
        // The path names no real file, yet the loader is built and reports the given parent.
        assertSame(parent, TraceApiModelOutline.createDelegateLastClassLoader("/none.apk", parent).getParent());
        EditorInfo editor = new EditorInfo();
        TraceApiModelOutline.setContentMimeTypes(editor, new String[] {"image/png"});
        // assertArrayEquals compares contents, so this holds whether the helper stores the array
        // itself or a copy.
        assertArrayEquals(new String[] {"image/png"}, editor.contentMimeTypes);
    }
}
