/*
 * Wraps platform constructors and a field write in static methods, so callers reach newer Android
 * APIs through this one class; two methods have empty bodies.
 */
package androidx.tracing;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import dalvik.system.DelegateLastClassLoader;

import java.util.Map;

/** Static helpers that wrap calls to newer platform APIs. */
public final class TraceApiModelOutline {
	public static AccessibilityNodeInfo.TouchDelegateInfo createTouchDelegateInfo(Map map) {
		return new AccessibilityNodeInfo.TouchDelegateInfo(map);
	}

	/**
	 * Loads classes from classPath first, then falls back to the given parent.
	 */
	public static DelegateLastClassLoader createDelegateLastClassLoader(String classPath, ClassLoader classLoader) {
		return new DelegateLastClassLoader(classPath, classLoader);
	}

	public static void noOp() {
	}

	public static void noOp2() {
	}

	/**
	 * Assigns the array reference itself, so later edits to the array show through editorInfo.
	 */
	public static void setContentMimeTypes(EditorInfo editorInfo, String[] contentMimeTypes) {
		editorInfo.contentMimeTypes = contentMimeTypes;
	}
}
