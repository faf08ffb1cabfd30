// Stand-in for the WeChat SDK (not served by any registry here): the base of a request to WeChat.
package com.tencent.mm.sdk.modelbase;

/**
 * Empty here. The SDK's request also carries a transaction.
 */
public abstract class BaseReq {
}
