/*
 * Supplies the drawer's section labels as text rows, drawing the row at the selected position in
 * the green accent colour and the rest in the drawer text colour.
 */
package com.zenderen.ChopInkMerchant;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

public class NavigationDrawerAdapter extends ArrayAdapter<String> {
    private final Context context;
    /**
     * Starts at 0, so the first row is highlighted until setSelectedItem is called.
     */
    private int mSelectedItem;
    private String[] sections;

    public NavigationDrawerAdapter(final Context context, final int layoutTodisplay, final String[] sections) {
        super(context, layoutTodisplay, sections);
        this.context = context;
        this.sections = sections;
    }

    public int getSelectedItem() {
        return mSelectedItem;
    }

    public void setSelectedItem(final int selectedItem) {
        mSelectedItem = selectedItem;
    }

    /**
     * An out-of-range position yields a placeholder label instead of throwing.
     */
    private String getMenuItemTitle(final int position) {
        return ((position >= 0 && position < sections.length)) ? sections[position]
                : "Invalid section requested";
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        // Let the parent create the view view object
        final TextView view = (TextView) super.getView(position, convertView,
                parent);

        view.setText("    "+getMenuItemTitle(position));

        // Both branches set a colour because a recycled row keeps whatever colour it had before.
        if (position == mSelectedItem) {

            view.setTextColor(getContext().getResources().getColor(R.color.chopink_green));
        }
        else {

            view.setTextColor(getContext().getResources()
                    .getColor(R.color.drawerText));
        }

        // Return the view
        return view;

    }

}
