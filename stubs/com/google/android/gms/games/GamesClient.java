/* Stand-in for com.google.android.gms.games.GamesClient (play-services-games v1, an AAR that Maven here can't serve): Play Games pop-ups, which are not shown here, need no view to attach to. */
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {
    GamesClient() {
    }

    public void setViewForPopups(View view) {
    }
}
