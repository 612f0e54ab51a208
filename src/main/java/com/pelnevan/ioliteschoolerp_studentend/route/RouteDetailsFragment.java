/*
 * Shows the current student's bus route as label and value rows built from a JSON object. On the
 * first onStart, the fragment reads the student id and the cached response. It renders that cache
 * if present, or calls loadDetailsFromNet otherwise. A network answer is cached under the same
 * per-student key before being rendered, so the next start skips the network. loadDetailsInView
 * rebuilds the rows from scratch each time and switches between the rows and the "no route" text.
 */
package com.pelnevan.ioliteschoolerp_studentend.route;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the current student's bus route. The server response is cached in per-student
 * preferences; refreshDetails always goes to the network.
 */
public class RouteDetailsFragment extends Fragment
{
    /**
     * JSON keys of "routedetails" and their labels, in display order.
     */
    static final String[][] FIELDS = {
            {"routename", "Route Name"},
            {"busno", "Bus No"},
            {"stopname", "Stop Name"},
            {"pickuptime", "Pickup Time"},
            {"droptime", "Drop Time"},
            {"drivername", "Driver Name"},
            {"drivercontact", "Driver Contact"},
    };

    View view;
    ProgressDialog progressDialog;
    /**
     * Set once the first load has started, so later onStart calls, such as on returning to the
     * screen, do not reload.
     */
    boolean loaded=false;
    /**
     * Set in onStart. loadDetailsFromNet builds preference file names from it, so refreshDetails
     * should only run after the first onStart.
     */
    String studentID;

    public RouteDetailsFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without a parent, so layout parameters on the layout's root element are not
        // applied.
        view = inflater.inflate(R.layout.fragment_route, null);
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // Cache or network load once per fragment instance, as in FeesDetailsFragment.
        if (!loaded) {

            // An empty id is used when no current student is stored, which makes the file names
            // below just the bare resource strings.
            studentID = getActivity().getSharedPreferences(getString(R.string.FILE_USERS), Activity.MODE_PRIVATE).getString("currentStudentID", "");

            // The file name is the route resource string plus the student id, so each student has
            // their own cached route.
            SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.FILE_ROUTE) + studentID, Activity.MODE_PRIVATE);

            String jsonAsString = sp.getString("route-details", null);

            // Hidden until a load decides between showing rows and showing this text.
            view.findViewById(R.id.txtnoroute).setVisibility(View.GONE);

            if (jsonAsString == null)
                loadDetailsFromNet();

            else {
                // A cached string that fails to parse is only logged. loaded still becomes true,
                // so this instance will not try the network unless refreshDetails is called.
                try {
                    JSONObject obj = new JSONObject(jsonAsString);
                    loadDetailsInView(obj);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            loaded=true;

        }
    }

    public void refreshDetails()
    {
        loadDetailsFromNet();
    }


    public void loadDetailsFromNet()
    {
        // The base URL comes from the per-student config file, and the route path from resources
        // is appended to it.
        SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID, Activity.MODE_PRIVATE);
        String url = sp.getString("config-url",null) + getResources().getString(R.string.route_url);

        // A new dialog is created on every call; onDestroy can only cancel the one created last.
        progressDialog = new ProgressDialog(getActivity());
        // The callback receives the response text. Its uses of getActivity() assume the fragment
        // is still attached when the callback runs.
        NetworkCall.networkCall(url, null, getActivity(), progressDialog, new Callback() {
            @Override
            public void getJSONData(String jsonAsString) {
                try
                {
                    JSONObject obj = new JSONObject(jsonAsString);

                    // Cached before it is shown, so the next start reads it without a network
                    // call.
                    getActivity().getSharedPreferences(getString(R.string.FILE_ROUTE) + studentID, Activity.MODE_PRIVATE).edit().putString("route-details", obj.toString()).commit();

                    loadDetailsInView(obj);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                    // An empty or unreadable answer shows the "no route" text, unless details
                    // from an earlier answer are already shown.
                    if (((LinearLayout) view.findViewById(R.id.route_details)).getChildCount() == 0)
                        loadDetailsInView(new JSONObject());
                }
                // Set here too, because a refresh can run before or without the first onStart load
                // having finished.
                loaded=true;
            }
        });
    }

    /**
     * Expects {"routedetails":{...}} with the keys of FIELDS. One label/value row is added per key
     * present. A missing or empty "routedetails" shows the "no route" text instead.
     */
    public void loadDetailsInView(JSONObject obj)
    {
        LinearLayout routeDetails = (LinearLayout) view.findViewById(R.id.route_details);
        TextView txtNoRoute = (TextView) view.findViewById(R.id.txtnoroute);
        // Clears rows from any earlier render so that a refresh does not stack a second copy of
        // the details.
        routeDetails.removeAllViews();

        try {
            // Throws if "routedetails" is missing or is not an object. The catch below then leaves
            // zero rows, and the "no route" text shows.
            JSONObject details = obj.getJSONObject("routedetails");

            // Rows follow FIELDS order, not JSON order:
            // {"routedetails":{"stopname":"Gate","busno":"12"}} gives a "Bus No" row, then a "Stop
            // Name" row.
            for (String[] field : FIELDS) {
                if (details.has(field[0]))
                    routeDetails.addView(createRow(field[1], details.getString(field[0])));
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }

        // An object with none of the FIELDS keys also leaves zero rows, so it is shown the same as
        // having no route.
        if (routeDetails.getChildCount() > 0)
        {
            txtNoRoute.setVisibility(View.GONE);
            routeDetails.setVisibility(View.VISIBLE);
        }
        else
        {
            routeDetails.setVisibility(View.GONE);
            txtNoRoute.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Builds a horizontal row whose two text views each have zero width and weight 1, so the label
     * and value split the row width in half.
     */
    View createRow(String label, String value)
    {
        LinearLayout row = new LinearLayout(getActivity());
        row.setOrientation(LinearLayout.HORIZONTAL);
        // setPadding takes raw pixels, so this spacing looks smaller on denser screens.
        row.setPadding(10, 10, 10, 10);

        TextView tvLabel = new TextView(getActivity());
        tvLabel.setText(label);
        tvLabel.setTypeface(null, Typeface.BOLD);
        tvLabel.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(tvLabel);

        TextView tvValue = new TextView(getActivity());
        tvValue.setText(value);
        tvValue.setLayoutParams(new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1));
        row.addView(tvValue);

        return row;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a progress dialog that is still open when the fragment is destroyed, so it does
        // not outlive its activity's window.
        if(progressDialog!=null && progressDialog.isShowing())
            progressDialog.cancel();

    }
}
