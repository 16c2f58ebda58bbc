// Stand-in for the in-app messaging service's generated stub, which no registry serves: the channel
// and call options that GrpcClient reads.
package com.google.internal.firebase.inappmessaging.v1.sdkserving;

import io.grpc.CallOptions;
import io.grpc.Channel;

public final class SdkServingStub {
    public final Channel channel;
    public final CallOptions callOptions;

    public SdkServingStub(Channel channel) {
        this.channel = channel;
        this.callOptions = CallOptions.DEFAULT;
    }
}
