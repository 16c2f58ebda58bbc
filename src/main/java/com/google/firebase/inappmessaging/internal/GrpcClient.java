package com.google.firebase.inappmessaging.internal;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.Deadline;
import io.grpc.MethodDescriptor;
import io.grpc.protobuf.lite.ProtoLiteUtils;
import io.grpc.stub.ClientCalls;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import unnamed.FetchEligibleCampaignsRequest;
import unnamed.FetchEligibleCampaignsResponse;
import unnamed.SdkServingMethods;
import unnamed.SdkServingStub;

/** Client for the in-app messaging serving GRPC methods. */
public class GrpcClient {
    private final SdkServingStub stub;

    public GrpcClient(SdkServingStub stub) {
        this.stub = stub;
    }

    /** This makes a call to FetchEligibleCampaigns GRPC. */
    public FetchEligibleCampaignsResponse fetchEligibleCampaigns(FetchEligibleCampaignsRequest request) {
        // The stub's channel and options are read once, so every step below works from the same
        // values.
        SdkServingStub stub = this.stub;
        TimeUnit unit = TimeUnit.MILLISECONDS;
        Channel channel = stub.channel;
        CallOptions callOptions = stub.callOptions;
        if (unit == null) {
            Objects.requireNonNull(unit, "units");
            return null;
        }
        // 30000 ms expressed in nanoseconds
        Deadline deadline = Deadline.after(30000000000L, TimeUnit.NANOSECONDS);
        // The deadline is set on a builder derived from the stub's options, and the result is used
        // only for this call. 30,000,000,000 ns is 30 s.
        CallOptions deadlineOptions = callOptions.withDeadline(deadline);

        // The method descriptor is created lazily once and cached
        MethodDescriptor method = SdkServingMethods.fetchEligibleCampaignsMethod;
        // The field is re-read inside the lock so that two threads racing past the first null
        // check build only one descriptor.
        if (method == null) {
            synchronized (SdkServingMethods.class) {
                method = SdkServingMethods.fetchEligibleCampaignsMethod;
                if (method == null) {
                    FetchEligibleCampaignsRequest requestPrototype = FetchEligibleCampaignsRequest.getDefaultInstance();
                    MethodDescriptor.Marshaller requestMarshaller = ProtoLiteUtils.marshaller(requestPrototype);
                    FetchEligibleCampaignsResponse responsePrototype = FetchEligibleCampaignsResponse.getDefaultInstance();
                    MethodDescriptor.Marshaller responseMarshaller = ProtoLiteUtils.marshaller(responsePrototype);
                    method = SdkServingMethods.fetchEligibleCampaignsMethod = MethodDescriptor.create(MethodDescriptor.MethodType.UNARY,
                            "google.internal.firebase.inappmessaging.v1.sdkserving.InAppMessagingSdkServing/FetchEligibleCampaigns",
                            requestMarshaller, responseMarshaller);
                }
            }
        }

        // Blocks on this thread until the response arrives; an interrupt or a failure cancels the call.
        return (FetchEligibleCampaignsResponse) ClientCalls.blockingUnaryCall(channel, method, deadlineOptions, request);
    }
}
