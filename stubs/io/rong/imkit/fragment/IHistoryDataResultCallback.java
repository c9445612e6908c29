/*
 * Stands in for io.rong.imkit.fragment.IHistoryDataResultCallback of the Rong IM kit 2.x, which
 * can't be had (not served by Maven Central, native): the answer to a list fragment's data request.
 */
package io.rong.imkit.fragment;

public interface IHistoryDataResultCallback<T> {
    void onResult(T data);

    void onError();
}
