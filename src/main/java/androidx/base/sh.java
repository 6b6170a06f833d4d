/*
 * The picker's pick action: case 4 closes the picker and opens the picked item's detail,
 * remembering the pick for the query.
 */
package androidx.base;

import com.github.tvbox.osc.ui.activity.SimplePlayActivity;

public final class sh implements af0.OnPick {
    public final SimplePlayActivity activity;
    public final int c;

    public sh(SimplePlayActivity activity, int c) {
        this.activity = activity;
        this.c = c;
    }

    @Override
    public void onPick(af0 dialog, cf0.a item) {
        switch (c) {
            case 4:
                dialog.dismiss();
                activity.openDetail(item.sourceKey, item.item.id, item.item.name, item.item.pic,
                        item.item.year, item.item.type, true);
                break;
        }
    }
}
