package cloud.ixmerio.sdk.network;

import cloud.ixmerio.sdk.common.IxmeRioCommonError;
import cloud.ixmerio.sdk.network.request.IxmeRioEventRequest;
import cloud.ixmerio.sdk.network.request.IxmeRioPlayerEventTraceRequest;
import cloud.ixmerio.sdk.network.request.IxmeRioShortformEventTraceRequest;

import kotlin.Unit;
import kotlin.coroutines.Continuation;

/**
 * Each call takes a Continuation and returns an Object, the Kotlin suspend convention; a Unit
 * result means the call carries no data back.
 */
public interface IxmeRioEventService {
    public Object conversion(IxmeRioEventRequest ixmeRioEventRequest, Continuation<? super Unit> callback) throws IxmeRioCommonError;
    public Object sendPlayerEventTrace(IxmeRioPlayerEventTraceRequest ixmeRioPlayerEventTraceRequest, Continuation<? super Unit> callback) throws IxmeRioCommonError;
    public Object sendShortformEventTrace(IxmeRioShortformEventTraceRequest ixmeRioShortformEventTraceRequest, Continuation<? super Unit> callback) throws IxmeRioCommonError;
}
