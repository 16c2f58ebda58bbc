// Stand-in for the in-app messaging service's generated method holder, which no registry serves:
// GrpcClient caches its FetchEligibleCampaigns descriptor here.
package com.google.internal.firebase.inappmessaging.v1.sdkserving;

import io.grpc.MethodDescriptor;

public final class SdkServingMethods {
    public static volatile MethodDescriptor<FetchEligibleCampaignsRequest, FetchEligibleCampaignsResponse> fetchEligibleCampaignsMethod;

    private SdkServingMethods() {
    }
}
