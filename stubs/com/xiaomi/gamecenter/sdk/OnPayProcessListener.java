/* Stand-in for the Xiaomi game centre SDK's payment listener: the result code (0 = paid). */
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
    void finishPayProcess(int code);
}
