// Stand-in for the QuickAction popup library's ActionPopup: a PopupWindow below its anchor that
// lists each item's icon and title. A tap calls the listener with the item's position and id,
// then closes the popup.
package quick.action.popup;

import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class ActionPopup extends PopupWindow {

    public interface OnActionItemClickListener {
        void onItemClick(ActionPopup source, int position, int actionId);
    }

    private final List<ActionItem> items = new ArrayList<ActionItem>();
    private final LinearLayout list;
    private OnActionItemClickListener listener;

    /** orientation is LinearLayout's: 0 lays the items in a row, 1 in a column. */
    public ActionPopup(Context context, int orientation) {
        super(context);
        list = new LinearLayout(context);
        list.setOrientation(orientation);
        list.setBackgroundColor(Color.WHITE);
        setContentView(list);
        setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
        setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
        setFocusable(true);
        setOutsideTouchable(true);
    }

    public void addActionItem(final ActionItem item) {
        final int position = items.size();
        items.add(item);
        TextView view = new TextView(list.getContext());
        view.setText(item.getTitle());
        view.setTextColor(Color.BLACK);
        view.setPadding(24, 16, 24, 16);
        view.setCompoundDrawablePadding(16);
        view.setCompoundDrawablesWithIntrinsicBounds(item.getIcon(), null, null, null);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onItemClick(ActionPopup.this, position, item.getActionId());
                }
                dismiss();
            }
        });
        list.addView(view);
    }

    public ActionItem getActionItem(int position) {
        return items.get(position);
    }

    public void setOnActionItemClickListener(OnActionItemClickListener listener) {
        this.listener = listener;
    }

    public void show(View anchor) {
        showAsDropDown(anchor);
    }

    /** The stand-in has one animation, the platform's default, whatever style is asked for. */
    public void setAnimStyle(int animStyle) {
    }
}
