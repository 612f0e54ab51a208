package com.pelnevan.ioliteschoolerp_studentend;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;
import android.widget.Spinner;

import com.google.gson.JsonObject;


import java.util.ArrayList;
import java.util.List;


/** What the academics job tests share: the server, the way to the Academics grid, and a few user steps. */
public abstract class AcademicsJobBase extends ServerJobBase {
    protected JsonObject seed() {
        return server.state().object("academics");
    }

    /** Launcher, configuration, login as aarav.mehta, the drawer's Academics row; returns NavActivity. */
    protected Activity academics() {
        app.configure(server);
        Activity nav = app.login("aarav.mehta", "Aarav@2024");
        app.idle(500);
        app.choose("Academics");
        return nav;
    }

    /** The titles of the Academics grid's buttons, in order. */
    protected List<String> grid() {
        RecyclerView grid = app.current().findViewById(R.id.recyclerview);
        RecyclerView.Adapter adapter = grid.getAdapter();
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            RecyclerView.ViewHolder holder = adapter.createViewHolder(grid, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            titles.add(((TextView) holder.itemView).getText().toString());
        }
        return titles;
    }

    /** Presses the grid button with that title (scrolled into view); returns the screen it opens, loaded. */
    protected Activity open(String button) {
        RecyclerView grid = app.current().findViewById(R.id.recyclerview);
        grid.scrollToPosition(grid().indexOf(button));
        app.idle(100);
        app.press(button);
        return next();
    }

    /** The screen the app opens next, once its requests are answered. */
    protected Activity next() {
        Activity next = app.awaitNext();
        app.settle();
        return next;
    }

    /** A push notification for student 101 tapped; returns the module screen it opens, loaded. */
    protected Activity push(int type, int id) {
        app.launch(new Intent().putExtra("notsid", "101").putExtra("nottype", type).putExtra("id", id));
        app.idle(2000);
        app.follow();
        app.awaitNext();
        app.awaitNext();
        return next();
    }

    /** Chooses the spinner's entry that shows this text. */
    protected void choose(int spinner, String text) {
        Spinner s = app.view(spinner);
        for (int i = 0; i < s.getCount(); i++)
            if (s.getItemAtPosition(i).toString().equals(text))
                s.setSelection(i);
        app.idle(100);
    }
}
