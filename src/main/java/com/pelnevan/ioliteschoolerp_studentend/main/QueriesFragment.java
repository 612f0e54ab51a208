/*
 * Collects a query subject and body from the student, checks that both are filled in, and posts
 * them to the school server with a flag for class teacher or administrator. The server's base URL
 * comes from the current student's config preferences. onCreateView binds the views, the student
 * ID and that preferences file, and the click listeners attached in onStart rely on them, so
 * onCreateView must run first. The submit listener fills the shared queryParams map and hands it
 * to NetworkCall. The response string comes back through the callback to getMsg, which shows the
 * server's message in a dialog and clears the form on a recognised success message.
 */
package com.pelnevan.ioliteschoolerp_studentend.main;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;
import com.pelnevan.ioliteschoolerp_studentend.utility.ShowMessageAlertDialog;

import java.util.HashMap;

import org.json.JSONObject;

public class QueriesFragment extends Fragment {

    View view;

    EditText etSubject;
    EditText etQueryText;
    Button btnSubmit;
    CheckBox cbsendToCT;

    /**
     * Created once per view, so its keys persist between submissions; each submit overwrites
     * sentToCT, txtSubject and txtContent rather than starting from an empty map.
     */
    HashMap<String, String> queryParams; //hashmap containing parameters for the query request

    String studentID; //Current Student's ID
    ProgressDialog progressDialog; //For NetworkCall
    /**
     * Per-student config preferences, opened from the FILE_CONFIG name with the student ID
     * appended; its config-url value is the base of the submit URL.
     */
    SharedPreferences sp;


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_queries, container, false);

        //Initializations of views
        etSubject = (EditText) view.findViewById(R.id.et_query_subject);
        etQueryText = (EditText) view.findViewById(R.id.et_query_text);
        btnSubmit = (Button) view.findViewById(R.id.btn_query_submit);
        cbsendToCT = (CheckBox) view.findViewById(R.id.cb_send_query_to_CT);

        //Getting student's ID
        SharedPreferences spUsers = getContext().getSharedPreferences(getString(R.string.FILE_USERS), Context.MODE_PRIVATE);
        // Falls back to an empty ID when no student is stored, which makes sp open the plain
        // FILE_CONFIG file.
        studentID = spUsers.getString("currentStudentID", "");

        //Query Parameters
        queryParams = new HashMap<>();

        sp = getContext().getSharedPreferences(getString(R.string.FILE_CONFIG) + studentID, Context.MODE_PRIVATE);

        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Needed so that onCreateOptionsMenu below is called for this fragment.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();

        // Only tells the student where the query will go; the value it writes is set again from
        // the checkbox at submit time, so the request does not depend on this listener having
        // fired.
        cbsendToCT.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(cbsendToCT.isChecked()) {
                    queryParams.put("sentToCT", String.valueOf(1)); //setting to 1, means checkbox is checked and the query goes to the class teacher
                    Toast.makeText(getActivity(), " Your query will be submitted to class teacher", Toast.LENGTH_SHORT).show();
                }
                else {
                    queryParams.put("sentToCT", String.valueOf(0));
                    Toast.makeText(getActivity(), " Your query will be submitted to administrator", Toast.LENGTH_SHORT).show();
                }
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String subject, content;
                // The subject is checked before the content, so with both empty the student is
                // told only about the subject and focus moves there.
                subject = etSubject.getText().toString(); //Retrieving text of subject
                content = etQueryText.getText().toString(); //Retrieving text of query

                //Checking if query subject field is left empty
                if ((subject.equals("")) || (subject.length() == 0))
                {
                    Toast.makeText(getContext(), "Enter Query Subject!", Toast.LENGTH_SHORT).show(); //Message on needing to fill
                    etSubject.requestFocus(); //moving focus to empty subject text field
                }

                //Checking if query content field is left empty
                else if ((content.equals("")) || (content.length() == 0))
                {
                    Toast.makeText(getContext(), "Enter Query Content!", Toast.LENGTH_SHORT).show(); //Message on needing to fill
                    etQueryText.requestFocus(); //moving focus to empty content text field
                }

                else //If both text fields are filled
                {
                    //query's parameters to be sent
                    if(cbsendToCT.isChecked()) {
                        // Re-read from the checkbox at submit time so the request matches what is
                        // ticked now.
                        queryParams.put("sentToCT", String.valueOf(1)); //setting to 1, means checkbox is checked and the query goes to the class teacher
                    }
                    else {
                        queryParams.put("sentToCT", String.valueOf(0));
                        Toast.makeText(getActivity(), " Your query will be submitted to administrator", Toast.LENGTH_SHORT).show();
                    }
                    queryParams.put("txtSubject", subject);
                    queryParams.put("txtContent", content);

                    // A new dialog for each submission; the field keeps the latest one so
                    // onDestroy can cancel it if it is still showing.
                    progressDialog = new ProgressDialog(getActivity());
                    // The request URL is the stored config-url followed by the queryURL string
                    // resource; with no config-url saved it is just the resource value.
                    NetworkCall.networkCall(
                            sp.getString("config-url", "") + getResources().getString(R.string.queryURL),
                            queryParams, getActivity(), progressDialog, new Callback() {
                        @Override
                        public void getJSONData(String result) {
                            getMsg(result);
                        }
                    });
                }

            }
        });
    }

    public void getMsg(String result)
    {
        // Stays as the shown message when the response is not valid JSON or lacks errorStudentMsg,
        // because the assignment below is then skipped by the exception.
        String errorMessage = "Query could not be submitted";
        try {
            JSONObject jresult = new JSONObject(result);
            errorMessage = jresult.getString("errorStudentMsg");
            // The form is cleared only when the message equals, ignoring case, one of the two
            // success texts; any other server message leaves the entered text in place for another
            // try.
            if(errorMessage.equalsIgnoreCase("Your query has been successfully submitted to Administrator") || errorMessage.equalsIgnoreCase("Your query has been successfully submitted to Class Teacher")){
                etSubject.setText("");
                etQueryText.setText("");
            }

        }
        catch (Exception e){
            e.printStackTrace();
        } finally {
            //show message
            Bundle bundle = new Bundle();
            bundle.putString("msg", errorMessage);

            ShowMessageAlertDialog messageAlertDialog = new ShowMessageAlertDialog();
            messageAlertDialog.setArguments(bundle);

            messageAlertDialog.show(getActivity().getFragmentManager(), "show msg");  //Showing result of the query submission
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        // Removes items already in the menu before inflating main, so the menu holds only the
        // items from R.menu.main.
        menu.clear();
        inflater.inflate(R.menu.main, menu);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Cancels a progress dialog still on screen when the fragment is destroyed during a
        // request.
        if(progressDialog != null && progressDialog.isShowing())
            progressDialog.cancel();
    }
}
