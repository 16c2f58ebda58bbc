// Stand-in for the in-app messaging server, which can't be had here: serves FetchEligibleCampaigns
// under the method name that GrpcClient builds, answering from the campaigns that it is given.
package com.google.internal.firebase.inappmessaging.v1.sdkserving;

import io.grpc.BindableService;
import io.grpc.MethodDescriptor;
import io.grpc.ServerServiceDefinition;
import io.grpc.protobuf.lite.ProtoLiteUtils;
import io.grpc.stub.ServerCalls;

import java.util.List;

/**
 * Answers FetchEligibleCampaigns as a unary gRPC call under SERVICE_NAME, returning each given
 * campaign whose project number equals the request's and whose id is not among the request's
 * already-seen ids, in list order.
 */
public final class InAppMessagingServer implements BindableService {
    public static final String SERVICE_NAME = "google.internal.firebase.inappmessaging.v1.sdkserving.InAppMessagingSdkServing";

    private final List<Campaign> campaigns;

    public InAppMessagingServer(List<Campaign> campaigns) {
        this.campaigns = campaigns;
    }

    /**
     * The campaigns of the request's project that it has not seen yet.
     */
    public FetchEligibleCampaignsResponse fetchEligibleCampaigns(FetchEligibleCampaignsRequest request) {
        FetchEligibleCampaignsResponse.Builder response = FetchEligibleCampaignsResponse.newBuilder();
        for (Campaign campaign : campaigns) {
            if (campaign.getProjectNumber().equals(request.getProjectNumber())
                    && !request.getAlreadySeenCampaignIdsList().contains(campaign.getCampaignId())) {
                response.addMessages(campaign);
            }
        }
        return response.build();
    }

    @Override
    public ServerServiceDefinition bindService() {
        MethodDescriptor<FetchEligibleCampaignsRequest, FetchEligibleCampaignsResponse> method =
                MethodDescriptor.<FetchEligibleCampaignsRequest, FetchEligibleCampaignsResponse>newBuilder()
                        .setType(MethodDescriptor.MethodType.UNARY)
                        .setFullMethodName(MethodDescriptor.generateFullMethodName(SERVICE_NAME, "FetchEligibleCampaigns"))
                        .setRequestMarshaller(ProtoLiteUtils.marshaller(FetchEligibleCampaignsRequest.getDefaultInstance()))
                        .setResponseMarshaller(ProtoLiteUtils.marshaller(FetchEligibleCampaignsResponse.getDefaultInstance()))
                        .build();
        return ServerServiceDefinition.builder(SERVICE_NAME)
                .addMethod(method, ServerCalls.asyncUnaryCall((request, responseObserver) -> {
                    responseObserver.onNext(fetchEligibleCampaigns(request));
                    responseObserver.onCompleted();
                }))
                .build();
    }
}
