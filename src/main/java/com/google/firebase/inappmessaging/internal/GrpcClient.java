package com.google.firebase.inappmessaging.internal;

import io.grpc.CallOptions;
import io.grpc.Channel;
import io.grpc.Deadline;
import io.grpc.MethodDescriptor;
import io.grpc.protobuf.lite.ProtoLiteUtils;
import io.grpc.stub.ClientCalls;

import java.util.concurrent.TimeUnit;

import com.google.internal.firebase.inappmessaging.v1.sdkserving.FetchEligibleCampaignsRequest;
import com.google.internal.firebase.inappmessaging.v1.sdkserving.FetchEligibleCampaignsResponse;
import com.google.internal.firebase.inappmessaging.v1.sdkserving.SdkServingMethods;
import com.google.internal.firebase.inappmessaging.v1.sdkserving.SdkServingStub;

/** Client for the in-app messaging serving GRPC methods. */
public class GrpcClient {
    private final SdkServingStub stub;

    public GrpcClient(SdkServingStub stub) {
        this.stub = stub;
    }

    /** This makes a call to FetchEligibleCampaigns GRPC. */
    public FetchEligibleCampaignsResponse fetchEligibleCampaigns(FetchEligibleCampaignsRequest request) {
        Channel channel = stub.channel;
        CallOptions callOptions = stub.callOptions;
        // 30000 ms expressed in nanoseconds
        Deadline deadline = Deadline.after(30000000000L, TimeUnit.NANOSECONDS);
        // The deadline is set on a copy of the stub's options, which is used only for this call.
        CallOptions deadlineOptions = callOptions.withDeadline(deadline);

        // The method descriptor is created lazily once and cached
        MethodDescriptor<FetchEligibleCampaignsRequest, FetchEligibleCampaignsResponse> method = SdkServingMethods.fetchEligibleCampaignsMethod;
        // The field is re-read inside the lock so that two threads racing past the first null
        // check build only one descriptor.
        if (method == null) {
            synchronized (SdkServingMethods.class) {
                method = SdkServingMethods.fetchEligibleCampaignsMethod;
                if (method == null) {
                    FetchEligibleCampaignsRequest requestPrototype = FetchEligibleCampaignsRequest.getDefaultInstance();
                    MethodDescriptor.Marshaller<FetchEligibleCampaignsRequest> requestMarshaller = ProtoLiteUtils.marshaller(requestPrototype);
                    FetchEligibleCampaignsResponse responsePrototype = FetchEligibleCampaignsResponse.getDefaultInstance();
                    MethodDescriptor.Marshaller<FetchEligibleCampaignsResponse> responseMarshaller = ProtoLiteUtils.marshaller(responsePrototype);
                    method = SdkServingMethods.fetchEligibleCampaignsMethod = MethodDescriptor.create(MethodDescriptor.MethodType.UNARY,
                            "google.internal.firebase.inappmessaging.v1.sdkserving.InAppMessagingSdkServing/FetchEligibleCampaigns",
                            requestMarshaller, responseMarshaller);
                }
            }
        }

        // Blocks on this thread until the response arrives; an interrupt or a failure cancels the call.
        return ClientCalls.blockingUnaryCall(channel, method, deadlineOptions, request);
    }
}
