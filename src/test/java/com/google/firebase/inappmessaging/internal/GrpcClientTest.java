/*
 * Calls GrpcClient.fetchEligibleCampaigns through SdkServingStub over an in-process gRPC channel.
 * It checks which campaigns come back and how a server error surfaces. Each test starts its own
 * server under the name the channel points to. directExecutor runs calls on the calling thread,
 * and shutDown stops the channel and server after each test.
 */
package com.google.firebase.inappmessaging.internal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import io.grpc.ManagedChannel;
import io.grpc.Server;
import io.grpc.Status;
import io.grpc.StatusRuntimeException;
import io.grpc.inprocess.InProcessChannelBuilder;
import io.grpc.inprocess.InProcessServerBuilder;

import java.util.Arrays;
import java.util.Collections;

import org.junit.After;
import org.junit.Test;

import com.google.internal.firebase.inappmessaging.v1.sdkserving.Campaign;
import com.google.internal.firebase.inappmessaging.v1.sdkserving.FetchEligibleCampaignsRequest;
import com.google.internal.firebase.inappmessaging.v1.sdkserving.InAppMessagingServer;
import com.google.internal.firebase.inappmessaging.v1.sdkserving.SdkServingStub;

/** GrpcClient against the stand-in in-app messaging server on an in-process channel. */
public class GrpcClientTest {
    /**
     * generateName gives each test instance its own in-process address, so servers from different
     * tests never meet.
     */
    private final String name = InProcessServerBuilder.generateName();
    private final ManagedChannel channel = InProcessChannelBuilder.forName(name).directExecutor().build();
    private Server server;

    @After
    public void shutDown() {
        channel.shutdownNow();
        server.shutdownNow();
    }

    /**
     * Campaign messages compare by field values, so assertEquals can match the expected list
     * without sharing instances.
     */
    private static Campaign campaign(String id, String project) {
        return Campaign.newBuilder().setCampaignId(id).setProjectNumber(project).build();
    }

    @Test
    public void fetchesTheCampaignsThatTheServerPicksForTheRequest() throws Exception {
        // Three campaigns: "seen" and "new" in project 42, and "other" in project 7.
        server = InProcessServerBuilder.forName(name).directExecutor()
                .addService(new InAppMessagingServer(Arrays.asList(campaign("seen", "42"), campaign("new", "42"), campaign("other", "7"))))
                .build().start();

        FetchEligibleCampaignsRequest request = FetchEligibleCampaignsRequest.newBuilder()
                .setProjectNumber("42").addAlreadySeenCampaignIds("seen").build();
        // Only "new" is expected: project 42 excludes "other", and the already-seen list excludes
        // "seen".
        assertEquals(Collections.singletonList(campaign("new", "42")),
                new GrpcClient(new SdkServingStub(channel)).fetchEligibleCampaigns(request).getMessagesList());
    }

    @Test
    public void failingServerCallComesBackAsStatusRuntimeException() throws Exception {
        // A server with no services answers any call with UNIMPLEMENTED, which reaches the caller
        // as a StatusRuntimeException.
        server = InProcessServerBuilder.forName(name).directExecutor().build().start();

        StatusRuntimeException failure = assertThrows(StatusRuntimeException.class, () -> new GrpcClient(new SdkServingStub(channel))
                .fetchEligibleCampaigns(FetchEligibleCampaignsRequest.getDefaultInstance()));
        assertEquals(Status.Code.UNIMPLEMENTED, failure.getStatus().getCode());
    }
}
