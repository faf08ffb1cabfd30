// Stand-in for the WeChat SDK (not served by any registry here): WeChat's answer to a request,
// of a type (5 answers a pay request) and with an error code (0 paid, -1 failed, -2 cancelled).
package com.tencent.mm.sdk.modelbase;

public class BaseResp {
    public int errCode;
    private final int type;

    /**
     * Concrete with this constructor. The SDK's BaseResp is abstract.
     */
    public BaseResp(int type, int errCode) {
        this.type = type;
        this.errCode = errCode;
    }

    public int getType() {
        return type;
    }
}
