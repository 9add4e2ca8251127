// Stand-in for com.android.internal.util.Predicate (removed from Android 15).
package com.android.internal.util;

public interface Predicate<T> {
	boolean apply(T t);
}
