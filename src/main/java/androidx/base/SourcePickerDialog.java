/*
 * The picker dialog over the items recorded for a source: one button each (name, year, type and
 * source), a pick handing the item to the pick action, and a "next source" button when a next
 * action is given.
 */
package androidx.base;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.List;

public final class SourcePickerDialog extends Dialog {
    /** What a pick does with the chosen item. */
    public interface OnPick {
        void onPick(SourcePickerDialog dialog, MatchState.Item item);
    }

    public final List<MatchState.Item> items;
    public final LinearLayout list;

    public SourcePickerDialog(Context context, List<MatchState.Item> items, OnPick pick, Runnable next) {
        super(context);
        this.items = items;
        setTitle("选择播放源");
        list = new LinearLayout(context);
        list.setOrientation(LinearLayout.VERTICAL);
        for (MatchState.Item item : items) {
            Button button = new Button(context);
            button.setText(item.item.name + " " + (item.item.year > 0 ? item.item.year : "")
                    + " " + item.item.type + " [" + item.sourceKey + "]");
            button.setOnClickListener(v -> pick.onPick(this, item));
            list.addView(button);
        }
        if (next != null) {
            Button button = new Button(context);
            button.setText("换下一个源");
            button.setOnClickListener(v -> {
                dismiss();
                next.run();
            });
            list.addView(button);
        }
        ScrollView scroll = new ScrollView(context);
        scroll.addView(list);
        setContentView(scroll);
    }
}
