/*
 * Stands in for io.rong.imlib.IRongCallback of the Rong IM SDK 2.x, which can't be had (not
 * served, native, a cloud service): the send callbacks.
 */
package io.rong.imlib;

import io.rong.imlib.model.Message;

public interface IRongCallback {

    interface ISendMessageCallback {
        void onAttached(Message message);

        void onSuccess(Message message);

        void onError(Message message, RongIMClient.ErrorCode errorCode);
    }
}
