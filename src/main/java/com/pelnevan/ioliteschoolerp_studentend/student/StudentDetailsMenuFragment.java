/*
 * Builds the student details screen: a two-column grid of buttons, one for each details section
 * the current student's config allows, each opening that section's activity. onCreateView reads
 * the fragment arguments and may open an achievement at once. It then reads two preference files
 * to choose the buttons, and wires a click listener that maps the tapped button's title to an
 * activity. The same menuItems list feeds both the adapter and the listener, so positions reported
 * by the adapter index straight into it. The fragment also replaces the host's options menu with
 * its own.
 */
package com.pelnevan.ioliteschoolerp_studentend.student;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.MenuAdapter;
import com.pelnevan.ioliteschoolerp_studentend.utility.MenuButtonListener;
import com.pelnevan.ioliteschoolerp_studentend.utility.MenuItem;

import java.util.ArrayList;
import java.util.List;

public class StudentDetailsMenuFragment extends Fragment {

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_student_menu,null);
        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.recyclerview);
        // Two columns, so six visible sections lay out as three rows in the order they are added
        // below.
        RecyclerView.LayoutManager layoutManager = new GridLayoutManager(getActivity(),2);
        recyclerView.setLayoutManager(layoutManager);

        final List<MenuItem> menuItems = new ArrayList<>();
        Intent intent;
        Bundle bundle = getArguments();
        // Both stay -1 when there are no arguments or the keys are absent, so a null bundle can
        // never reach the type 6 branch below.
        int nottype = -1;
        int id = -1;
        if (bundle != null){
            nottype = bundle.getInt("nottype", -1);
            id = bundle.getInt("id", -1);
        }
        // Type 6 opens AchievementActivity straight away, which opens the achievement with this
        // id. The menu below is still built and returned, so it sits underneath. The type is then
        // dropped from the arguments, so a rebuilt view does not open it again.
        if (nottype == 6) {//achievements
            bundle.remove("nottype");
            intent = new Intent(getActivity(), AchievementActivity.class);
            intent.putExtra("id", id);
            getActivity().startActivity(intent);
            getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
        }

        // The current student id from the users file selects a per-student config file named
        // FILE_CONFIG followed by that id; with no stored id the empty default gives the bare
        // FILE_CONFIG name.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences(getActivity().getString(R.string.FILE_USERS), Context.MODE_PRIVATE);
        String studentid = sharedPreferences.getString("currentStudentID", "");
        SharedPreferences config = getActivity().getSharedPreferences(getActivity().getString(R.string.FILE_CONFIG) + studentid, Context.MODE_PRIVATE);
        // Each flag defaults to true, so a section is shown unless its key is stored as false.
        if (config.getBoolean("personaldetails", true)) {
            menuItems.add(new MenuItem("Personal Details", R.drawable.personal_icon));
        }
        if (config.getBoolean("familydetails", true)) {
            menuItems.add(new MenuItem("Family Details", R.drawable.family_icon));
        }
        if (config.getBoolean("academicdetails", true)) {
            menuItems.add(new MenuItem("Academic Details", R.drawable.academic_icon));
        }
        if (config.getBoolean("achievements", true)) {
            menuItems.add(new MenuItem("Achievements", R.drawable.achievement_icon));
        }
        if (config.getBoolean("otherdetails", true)) {
            menuItems.add(new MenuItem("Other Details", R.drawable.otherdetails_icon));
        }
        if (config.getBoolean("medicalreport", true)) {
            menuItems.add(new MenuItem("Medical Reports", R.drawable.icon_medical_report));
        }

        // Taps are resolved by title, not by position, so these case strings must match the titles
        // added above exactly; a title with no case leaves intent null and the tap does nothing.
        // Achievements opened from here carry no id extra, unlike the jump above.
        MenuButtonListener listener = new MenuButtonListener() {
            @Override
            public void onMenuButtonClick(int pos) {
                Intent intent = null;
                switch (menuItems.get(pos).getTitle()){
                    case "Personal Details":
                        intent = new Intent(getActivity(), PersonalDetailsActivity.class);
                        break;
                    case "Family Details":
                        intent = new Intent(getActivity(), FamilyDetailsActivity.class);
                        break;
                    case "Academic Details":
                        intent = new Intent(getActivity(), AcademicDetailsActivity.class);
                        break;
                    case "Achievements":
                        intent = new Intent(getActivity(), AchievementActivity.class);
                        break;
                    case "Other Details":
                        intent = new Intent(getActivity(), OtherDetailsActivity.class);
                        break;
                    case "Medical Reports":
                        intent = new Intent(getActivity(), MedicalReportListActivity.class);
                        break;
                }
                if (intent != null) {
                    getActivity().startActivity(intent);
                    getActivity().overridePendingTransition(R.anim.push_right_in, R.anim.push_left_out);
                }
            }
        };

        // The adapter gets this same list, which is final so the anonymous listener can read it.
        RecyclerView.Adapter adapter = new MenuAdapter(menuItems, getActivity(), listener);
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call, onCreateOptionsMenu below is never called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so only the main menu resource shows
        // while this fragment is present.
        menu.clear();
        inflater.inflate(R.menu.main, menu);

        super.onCreateOptionsMenu(menu, inflater);
    }
}
