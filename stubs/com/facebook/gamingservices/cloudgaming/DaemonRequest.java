/* Stand-in for com.facebook.gamingservices.cloudgaming.DaemonRequest (Facebook gaming services): the answer callback of cloud game calls. */
package com.facebook.gamingservices.cloudgaming;

import com.facebook.GraphResponse;

public class DaemonRequest {
    public interface Callback {
        void onCompleted(GraphResponse response);
    }
}
