// Stand-in for RongCloud's IM enums (io.rong.imlib.IRongCoreEnum): the error codes the chat-room stand-in reports.
package io.rong.imlib;

public interface IRongCoreEnum {

    enum CoreErrorCode {
        RC_NOT_CONNECTED, RC_INVALID_PARAMETER
    }
}
