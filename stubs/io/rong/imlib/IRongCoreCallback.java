// Stand-in for RongCloud's IM callback types (io.rong.imlib.IRongCoreCallback): the operation callback only.
package io.rong.imlib;

public interface IRongCoreCallback {

    abstract class OperationCallback {
        public abstract void onSuccess();

        public abstract void onError(IRongCoreEnum.CoreErrorCode coreErrorCode);
    }
}
