/*
 * Binds a list of MenuItem titles and icons to button views in a RecyclerView and reports taps by
 * position. Each view holder registers itself as its button's click listener once, when created,
 * and forwards the tapped row's adapter position to the shared MenuButtonListener, which looks the
 * item up in the same list.
 */
package com.pelnevan.ioliteschoolerp_studentend.utility;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.pelnevan.ioliteschoolerp_studentend.R;

import java.util.List;

public class MenuAdapter extends RecyclerView.Adapter<MenuAdapter.MenuViewHolder> {

    /**
     * Held by reference, so the caller's list and this adapter share contents; a change shows only
     * after a notify call.
     */
    List<MenuItem> menuItems;
    MenuButtonListener listener;
    Context context;

    public MenuAdapter(List<MenuItem> items, Context context, MenuButtonListener listener) {
        this.menuItems = items;
        this.context = context;
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return menuItems.size();
    }

    @Override
    public MenuViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        View view = LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.menu_item, viewGroup, false);
        return new MenuViewHolder(view);
    }

    @Override
    public void onBindViewHolder(MenuViewHolder menuViewHolder, int i) {
        menuViewHolder.menuButton.setText(menuItems.get(i).getTitle());
        // Puts the icon above the title, at its intrinsic size.
        menuViewHolder.menuButton.setCompoundDrawablesWithIntrinsicBounds(null, context.getResources().getDrawable(menuItems.get(i).getIcon()), null, null);
    }

    class MenuViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {

        Button menuButton;

        MenuViewHolder(View view) {
            super(view);
            menuButton = (Button) view.findViewById(R.id.btn_menu);
            // Set once per holder, so rebinding to another item adds no listeners; the position is
            // read at click time.
            menuButton.setOnClickListener(this);
        }

        @Override
        public void onClick(View view) {
            // getAdapterPosition gives the item's current position, not the one at bind time.
            listener.onMenuButtonClick(getAdapterPosition());
        }
    }
}
