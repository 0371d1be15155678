package com.jalvabex.odin;

import android.view.MenuItem;
import android.widget.PopupMenu;

/**
 * Popup-menu listener holding three doubles fixed at construction. Each click forwards them and
 * the chosen item to MainActivity, and its boolean result tells PopupMenu whether the click was
 * handled.
 */
public final class MainActivity$$ExternalSyntheticLambda63 implements PopupMenu.OnMenuItemClickListener {
    public final MainActivity f$0;
    public final double f$1;
    public final double f$2;
    public final double f$3;

    public MainActivity$$ExternalSyntheticLambda63(MainActivity mainActivity, double d, double d2, double d3) {
        this.f$0 = mainActivity;
        this.f$1 = d;
        this.f$2 = d2;
        this.f$3 = d3;
    }

    @Override
    public final boolean onMenuItemClick(MenuItem menuItem) {
        return this.f$0._lambda$showMapActionPopup$82$com_jalvabex_odin_MainActivity(this.f$1, this.f$2, this.f$3, menuItem);
    }
}
