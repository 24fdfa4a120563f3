package androidx.tracing;

import android.view.accessibility.AccessibilityNodeInfo;
import android.view.inputmethod.EditorInfo;

import dalvik.system.DelegateLastClassLoader;

import java.util.Map;

/** Static helpers that wrap calls to newer platform APIs. */
public final class TraceApiModelOutline {
	/**
	 * TouchDelegateInfo needs API 29.
	 */
	public static AccessibilityNodeInfo.TouchDelegateInfo createTouchDelegateInfo(Map map) {
		AccessibilityNodeInfo.TouchDelegateInfo touchDelegateInfo;
		touchDelegateInfo = new AccessibilityNodeInfo.TouchDelegateInfo(map);
		return touchDelegateInfo;
	}

	/**
	 * DelegateLastClassLoader needs API 27; it looks in classPath before asking the parent loader.
	 */
	public static DelegateLastClassLoader createDelegateLastClassLoader(String classPath, ClassLoader classLoader) {
		DelegateLastClassLoader delegateLastClassLoader;
		delegateLastClassLoader = new DelegateLastClassLoader(classPath, classLoader);
		return delegateLastClassLoader;
	}

	public static void noOp() {
	}

	public static void noOp2() {
	}

	/**
	 * The field exists only from API 25, so callers must check the SDK level first.
	 */
	public static void setContentMimeTypes(EditorInfo editorInfo, String[] contentMimeTypes) {
		editorInfo.contentMimeTypes = contentMimeTypes;
	}
}
