/* Stand-in for com.google.android.gms.games.GamesClient (play-services-games v1, an AAR that Maven here can't serve): keeps the view that Play Games pop-ups attach to. */
package com.google.android.gms.games;

import android.view.View;

public class GamesClient {
    private View viewForPopups;

    GamesClient() {
    }

    public void setViewForPopups(View view) {
        viewForPopups = view;
    }
}
