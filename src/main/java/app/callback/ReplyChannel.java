/*
 * Wraps the reply proxy of one frame, so answers posted through it return to the page that sent
 * the message.
 */
package app.callback;

import org.chromium.support_lib_boundary.JsReplyProxyBoundaryInterface;

/**
 * The page's reply port for the messages of one frame.
 */
public final class ReplyChannel {
    public final JsReplyProxyBoundaryInterface proxy;

    public ReplyChannel(JsReplyProxyBoundaryInterface proxy) {
        this.proxy = proxy;
    }
}
