/*
 * The picker's pick action: case 4 closes the picker and opens the picked item's detail,
 * remembering the pick for the query.
 */
package androidx.base;

import com.github.tvbox.osc.ui.activity.SimplePlayActivity;

public final class PickListener implements SourcePickerDialog.OnPick {
    public final SimplePlayActivity activity;
    public final int action;

    public PickListener(SimplePlayActivity activity, int action) {
        this.activity = activity;
        this.action = action;
    }

    @Override
    public void onPick(SourcePickerDialog dialog, MatchState.Item item) {
        switch (action) {
            case 4:
                dialog.dismiss();
                activity.openDetail(item.sourceKey, item.item.id, item.item.name, item.item.pic,
                        item.item.year, item.item.type, true);
                break;
        }
    }
}
