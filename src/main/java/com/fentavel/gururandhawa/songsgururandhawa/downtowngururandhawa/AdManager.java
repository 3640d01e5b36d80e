package com.fentavel.gururandhawa.songsgururandhawa.downtowngururandhawa;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

/**
 * Plain stand-in for the ad service: no ad network is contacted and no ads are shown. A banner
 * slot handed to loadBanner is emptied and hidden, so the screen's layout closes over it; the same
 * slot is left alone afterwards until resetAdState.
 */
public final class AdManager {
    private static WeakReference<LinearLayout> bannerSlot;

    private AdManager() {
    }

    public static void loadBanner(Activity activity, LinearLayout slot) {
        if (slot != null && (bannerSlot == null || bannerSlot.get() != slot)) {
            slot.removeAllViews();
            slot.setVisibility(View.GONE);
            bannerSlot = new WeakReference<>(slot);
        }
    }

    /** Forgets the banner slot last handled, so the next loadBanner handles it again. */
    public static void resetAdState() {
        bannerSlot = null;
    }
}
