/* Stand-in for the vivo union SDK's pay callback: the result code and the order. */
package com.vivo.unionsdk.open;

public interface VivoPayCallback {
    void onVivoPayResult(int resultCode, OrderResultInfo orderResultInfo);
}
