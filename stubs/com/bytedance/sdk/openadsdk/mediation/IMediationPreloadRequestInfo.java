/*
 * Stand-in for the CSJ ad SDK (com.bytedance.sdk.openadsdk), which no registry serves: a preload
 * request.
 */
package com.bytedance.sdk.openadsdk.mediation;

public interface IMediationPreloadRequestInfo {
}
