package com.google.firebase.inappmessaging.internal;

import java.util.concurrent.TimeUnit;
import java.util.logging.Logger;

import unnamed.BlockingCalls;
import unnamed.CallerThreadExecutor;
import unnamed.FetchEligibleCampaignsRequest;
import unnamed.FetchEligibleCampaignsResponse;
import unnamed.NullChecks;
import unnamed.ProtoExtensionRegistry;
import unnamed.ProtoMarshaller;
import unnamed.ProtoMarshallers;
import unnamed.RpcCall;
import unnamed.RpcCallOptions;
import unnamed.RpcCallOptionsBuilder;
import unnamed.RpcChannel;
import unnamed.RpcDeadline;
import unnamed.RpcMethodDescriptor;
import unnamed.SdkServingMethods;
import unnamed.SdkServingStub;
import unnamed.StubKind;
import unnamed.UnaryCallFuture;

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
        RpcChannel channel = stub.channel;
        RpcCallOptions callOptions = stub.callOptions;
        if (unit == null) {
            NullChecks.throwForNull("units");
            return null;
        }
        // 30000 ms expressed in nanoseconds
        RpcDeadline deadline = new RpcDeadline(30000000000L);
        // The deadline is set on a builder derived from the stub's options, and the result is used
        // only for this call. 30,000,000,000 ns is 30 s.
        RpcCallOptionsBuilder deadlineBuilder = RpcCallOptions.toBuilder(callOptions);
        deadlineBuilder.deadline = deadline;
        RpcCallOptions deadlineOptions = new RpcCallOptions(deadlineBuilder);

        // The method descriptor is created lazily once and cached
        RpcMethodDescriptor method = SdkServingMethods.fetchEligibleCampaignsMethod;
        // The field is re-read inside the lock so that two threads racing past the first null
        // check build only one descriptor.
        if (method == null) {
            synchronized (SdkServingMethods.class) {
                method = SdkServingMethods.fetchEligibleCampaignsMethod;
                if (method == null) {
                    FetchEligibleCampaignsRequest requestPrototype = FetchEligibleCampaignsRequest.getDefaultInstance();
                    ProtoExtensionRegistry extensionRegistry = ProtoMarshallers.extensionRegistry;
                    ProtoMarshaller requestMarshaller = new ProtoMarshaller(requestPrototype);
                    FetchEligibleCampaignsResponse responsePrototype = FetchEligibleCampaignsResponse.getDefaultInstance();
                    ProtoMarshaller responseMarshaller = new ProtoMarshaller(responsePrototype);
                    method = SdkServingMethods.fetchEligibleCampaignsMethod = new RpcMethodDescriptor(
                            "google.internal.firebase.inappmessaging.v1.sdkserving.InAppMessagingSdkServing/FetchEligibleCampaigns",
                            requestMarshaller, responseMarshaller);
                }
            }
        }

        Logger logger = BlockingCalls.logger;
        // Responses are delivered through this executor, which waitAndDrain runs on the calling
        // thread, so this method blocks until the call completes.
        CallerThreadExecutor executor = new CallerThreadExecutor();
        RpcCallOptionsBuilder blockingBuilder = RpcCallOptions.toBuilder(
                deadlineOptions.withOption(BlockingCalls.stubTypeOption, StubKind.BLOCKING));
        blockingBuilder.executor = executor;
        RpcCall call = channel.newCall(method, new RpcCallOptions(blockingBuilder));
        boolean interrupted = false;
        try {
            UnaryCallFuture future = BlockingCalls.futureUnaryCall(call, request);
            // Run the call's work on this thread until the response arrives
            while (!future.isDone()) {
                try {
                    executor.waitAndDrain();
                } catch (InterruptedException e) {
                    // An interrupt does not end the wait. It cancels the call, and the loop keeps
                    // draining until the future reports done.
                    interrupted = true;
                    call.cancel("Thread interrupted", e);
                }
            }
            executor.shutdown();
            return (FetchEligibleCampaignsResponse) BlockingCalls.getUnchecked(future);
        } catch (RuntimeException | Error e) {
            // Any runtime failure or Error cancels the call before it propagates.
            BlockingCalls.cancelThrow(call, e);
            // cancelThrow never returns normally
            throw null;
        } finally {
            // Restores the interrupt flag cleared by the wait, so the caller can still see that
            // the thread was interrupted.
            if (interrupted) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
