/*
 * Shows one student's log sheets as a paged list fetched from a server, with an optional
 * date-range filter. onCreateView reads the student id, then that student's settings (including
 * the server URL), and the "id" argument. onStart binds the views and makes the first request
 * through loadLogsheets, which sends the page number and dates with NetworkCall. NetworkCall
 * answers through getJSONData, which refills logsheetArrayList, the list the inner adapter reads.
 * Paging buttons, a typed page number and the date search each change pageno or the date fields
 * and call loadLogsheets again.
 */
package com.pelnevan.ioliteschoolerp_studentend.main;

import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements Callback so NetworkCall hands its response to getJSONData. One onClick serves every
 * button, and one onDateSet serves both date pickers.
 */
public class LogSheetListFragment extends Fragment implements Callback,View.OnClickListener,DatePickerDialog.OnDateSetListener {
    ProgressDialog progressDialog;
    RecyclerView recyclerView;
    LogsheetListAdapter adapter;
    View view;
    ArrayList<Logsheet> logsheetArrayList;
    String username,password,url,studentID;
    /**
     * pageno starts at 1 and is overwritten by the server's "pageno" in each response. totalPages
     * stays 0 until the first response, so next-page and typed pages do nothing before then. id
     * names a log sheet to open after loading, and -1 means none.
     */
    int pageno = 1,totalPages,id;
    Button btnGo;
    ImageButton btnPrevious,btnNext,btnGetLogsheet;
    EditText etPageNo;
    TextView tvNoLogSheet,tvTotalPages;
    Button btnFromDate,btnToDate;
    /**
     * Both dates are held as yyyy-MM-dd and are set only by searchLogsheets. While either is
     * empty, requests carry no date filter.
     */
    String fromDate = "",toDate ="";
    LinearLayout llPaging,blankfocus;
    /**
     * Becomes true once a non-empty page has been shown, so a later onStart keeps the list instead
     * of fetching again. Paging and changePageNo set it back to false.
     */
    boolean loaded = false;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The config file name is FILE_CONFIG followed by the student id, which gives each student
        // separate username, password and URL entries. getArguments() must not be null here.
        // Bundle.getInt gives 0 for a missing "id", and only -1 suppresses opening a detail
        // screen.
        view = inflater.inflate(R.layout.fragment_logsheet_list,container,false);
        logsheetArrayList = new ArrayList<>();
        studentID = getActivity().getSharedPreferences(getString(R.string.FILE_USERS), Context.MODE_PRIVATE).getString("currentStudentID", "");
        SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID, Context.MODE_PRIVATE);
        username = sp.getString("username",null);
        password = sp.getString("password",null);
        url = sp.getString("config-url",null);
        id =getArguments().getInt("id");
        return view;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this call onCreateOptionsMenu below is never invoked.
        setHasOptionsMenu(true);
    }

    @Override
    public void onStart() {
        super.onStart();
        // Views are looked up and a fresh adapter is attached on every start. The rows survive
        // because they live in logsheetArrayList, not in the adapter.
        btnFromDate = (Button) view.findViewById(R.id.btn_fromdate);
        btnToDate  = (Button) view.findViewById(R.id.btn_todate);
        btnGetLogsheet = (ImageButton) view.findViewById(R.id.btn_get_logsheet);
        btnPrevious = (ImageButton) view.findViewById(R.id.btn_previousPage);
        btnNext = (ImageButton) view.findViewById(R.id.btn_nextPage);
        etPageNo = (EditText) view.findViewById(R.id.et_pageno);
        tvNoLogSheet = (TextView) view.findViewById(R.id.tv_no_logsheet_msg);
        tvTotalPages = (TextView)view.findViewById(R.id.tv_totalpage);
        recyclerView = (RecyclerView) view.findViewById(R.id.recyclerview);
        llPaging = (LinearLayout)view.findViewById(R.id.paging_layout);
        btnGo = (Button)view.findViewById(R.id.btn_search);
        blankfocus = (LinearLayout)view.findViewById(R.id.blankfocus);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(mLayoutManager);
        adapter = new LogsheetListAdapter();
        recyclerView.setAdapter(adapter);

        btnGo.setOnClickListener(this);
        btnPrevious.setOnClickListener(this);
        btnNext.setOnClickListener(this);
        btnGetLogsheet.setOnClickListener(this);
        btnFromDate.setOnClickListener(this);
        btnToDate.setOnClickListener(this);

        // Only the first start, or a start after a paging action cleared loaded, triggers a
        // request here.
        if(!loaded)
        loadLogsheets();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops any items already in the menu, so the main menu's items are not
        // added twice.
        menu.clear();
        inflater.inflate(R.menu.main,menu);
        super.onCreateOptionsMenu(menu, inflater);
    }
    /**
     * Both dates are sent only when both are set. With no filter on page 3 the parameters are just
     * pageno=3. A new ProgressDialog per request is kept in the field so onDestroy can cancel the
     * latest one.
     */
    void loadLogsheets(){
        HashMap<String,String> params = new HashMap<>();

        if(!fromDate.equals("") && !toDate.equals("")){
            params.put("fromDate", fromDate);
            params.put("toDate",toDate);
        }

        params.put("pageno",String.valueOf(pageno));
        progressDialog = new ProgressDialog(getActivity());
        NetworkCall.networkCall(url+getString(R.string.logsheetlistURL),params,getActivity(),progressDialog,this);
    }

    /**
     * The button labels stay "From Date" and "To Date" until onDateSet replaces them, so a
     * placeholder label means no date was picked yet. The locals shadow the fields, which is why
     * the results are assigned through this.
     */
    void searchLogsheets(){
        String fromDate = btnFromDate.getText().toString();
        String toDate = btnToDate.getText().toString();
        if (fromDate.equals("From Date")){
            Toast.makeText(getActivity(), "Please select from date", Toast.LENGTH_SHORT).show();
        }else if(toDate.equals("To Date")){
            Toast.makeText(getActivity(), "Please select to date", Toast.LENGTH_SHORT).show();
        }else{
            // onDateSet writes unpadded text such as 5-3-year, which the dd-MM-yyyy parse still
            // reads. It is then re-sent as year-03-05.
            SimpleDateFormat format = new SimpleDateFormat("dd-MM-yyyy");
            Date from,to;
            try {
                from = format.parse(fromDate);
                to = format.parse(toDate);
                // before() is strict, so a one-day range with equal dates passes.
                if (to.before(from)) {
                    Toast.makeText(getActivity(), "To Date should be equal to or greater than selected From Date", Toast.LENGTH_SHORT).show();
                }else{
                    SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd");
                    this.fromDate = format2.format(from);
                    this.toDate = format2.format(to);
                    // A new filter restarts at page 1, because the old page number may exceed the
                    // filtered page count.
                    this.pageno = 1;
                    loadLogsheets();
                }
            }catch (Exception e){
                // Reached when a label cannot be parsed as a date.
                Toast.makeText(getActivity(), "Please select proper date", Toast.LENGTH_SHORT).show();
            }
        }
    }

    @Override
    public void getJSONData(String jsonData) {
        // The old rows are dropped before parsing, so a failed response leaves the list empty
        // rather than stale.
        logsheetArrayList.clear();
        try {
            JSONObject object = new JSONObject(jsonData);
            // Page numbers come from the server's reply rather than from the request, so the field
            // and the "/ n" label show what was actually returned.
            pageno = object.getInt("pageno");
            totalPages = object.getInt("totalpageno");
            etPageNo.setText(String.valueOf(pageno));
            tvTotalPages.setText("/ "+totalPages);
            JSONArray array = object.getJSONArray("logsheetlist");

            // An empty page hides the list and paging controls and shows the message. loaded stays
            // false, so the next onStart asks again.
            if(array.length() == 0){
                recyclerView.setVisibility(View.GONE);
                tvNoLogSheet.setVisibility(View.VISIBLE);
                llPaging.setVisibility(View.GONE);
            }else {
                recyclerView.setVisibility(View.VISIBLE);
                tvNoLogSheet.setVisibility(View.GONE);
                llPaging.setVisibility(View.VISIBLE);

                for (int i = 0; i < array.length(); i++) {
                    JSONObject jsonObject = array.getJSONObject(i);
                    String logsheetid = jsonObject.getString("id");
                    String title = jsonObject.getString("title");
                    String date = jsonObject.getString("logsheetdate");
                    Logsheet logsheet = new Logsheet(logsheetid, title, date);
                    logsheetArrayList.add(logsheet);
                }
                adapter.notifyDataSetChanged();
                // The detail screen for the id passed in opens once, after the first non-empty
                // page and with an empty title. Resetting id to -1 keeps later pages from opening
                // it again.
                if(id != -1){
                    Log.d("notification id",String.valueOf(id));
                    Intent mIntent = new Intent(getActivity(), LogsheetDetailActivity.class);
                    mIntent.putExtra("id", String.valueOf(id));
                    mIntent.putExtra("title", "");
                    startActivity(mIntent);
                    id = -1;
                }
                loaded = true;
            }
        }catch (Exception e){
            e.printStackTrace();
            // The rows were cleared above: the list is told so, and the user why.
            adapter.notifyDataSetChanged();
            Toast.makeText(getActivity(), "Log sheets could not be loaded", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // This local id shadows the field id, which is the pending log sheet.
        int id = v.getId();
        Log.d("Logsheet", "Button clicked" + id);
        Calendar c;
        int mYear,mMonth,mDay;
        switch (id){
            case R.id.btn_get_logsheet :
                searchLogsheets();
                break;
            case R.id.btn_fromdate :
                Log.d("Logsheet", "opening date picker");
                c = Calendar.getInstance();
                mMonth = c.get(Calendar.MONTH);
                mYear = c.get(Calendar.YEAR);
                mDay = c.get(Calendar.DAY_OF_MONTH);
                // Calendar.MONTH is 0-based, matching what DatePickerDialog expects.
                DatePickerDialog fromDatePickerDialog = new DatePickerDialog(getActivity(),this, mYear, mMonth, mDay);
                // Tagging the picker with R.id.fromdate lets the shared onDateSet tell which
                // button to fill.
                fromDatePickerDialog.getDatePicker().setId(R.id.fromdate);
                // Capping at now prevents future dates.
                fromDatePickerDialog.getDatePicker().setMaxDate(c.getTimeInMillis());
                fromDatePickerDialog.getDatePicker().setCalendarViewShown(true);
                fromDatePickerDialog.getDatePicker().setSpinnersShown(false);
                fromDatePickerDialog.setTitle("Pick From Date");
                fromDatePickerDialog.show();
                break;
            case R.id.btn_todate :
                c = Calendar.getInstance();
                mMonth = c.get(Calendar.MONTH);
                mYear = c.get(Calendar.YEAR);
                mDay = c.get(Calendar.DAY_OF_MONTH);
                DatePickerDialog toDatePickerDialog = new DatePickerDialog(getActivity(),this, mYear, mMonth, mDay);
                // R.id.todate marks this picker as the To Date one for onDateSet.
                toDatePickerDialog.getDatePicker().setId(R.id.todate);
                toDatePickerDialog.getDatePicker().setMaxDate(c.getTimeInMillis());
                toDatePickerDialog.getDatePicker().setCalendarViewShown(true);
                toDatePickerDialog.getDatePicker().setSpinnersShown(false);
                toDatePickerDialog.setTitle("Pick To Date");
                toDatePickerDialog.show();
                break;
            case R.id.btn_nextPage :
                // On the last page, for example page 3 of 3, nothing is requested. loaded is still
                // cleared.
                loaded = false;
                if(pageno<totalPages) {
                    pageno += 1;
                    loadLogsheets();
                    // Moving focus to this layout takes it away from the page-number field.
                    blankfocus.requestFocus();
                }
                break;
            case R.id.btn_previousPage:
                loaded = false;
                if(pageno>1) {
                    pageno -= 1;
                    loadLogsheets();
                    blankfocus.requestFocus();
                }
                break;
            // btn_search is the Go button beside the page-number field.
            case R.id.btn_search :
                changePageNo();
                break;

        }
    }

    @Override
    public void onDateSet(DatePicker view, int year, int month, int dayOfMonth) {
        int id = view.getId();
        switch (id){
            case R.id.fromdate :
                btnFromDate.setText(dayOfMonth + "-" + (month +1) + "-" + year);
                break;
            case R.id.todate :
                btnToDate.setText(dayOfMonth + "-" + (month + 1) + "-" + year);
                break;
        }
    }

    public void changePageNo(){
        loaded = false;
        hideKeyboard();
       // Empty input is rejected, and the field is reset to the current page.
       if(!etPageNo.getText().toString().equals("")) {
            int page;
            try {
                page = Integer.parseInt(etPageNo.getText().toString());
            } catch (NumberFormatException e) {
                // A number too long for an int is no valid page either.
                page = 0;
            }
            // Only 1 to totalPages is accepted. With 4 pages, a typed 7 or 0 shows a toast and
            // puts the current page back. Before any response totalPages is 0, so every entry is
            // rejected.
            if(page<=totalPages && page>=1){
                pageno = page;
                loadLogsheets();
            }else{
                Toast.makeText(getContext(), "Invalid Page Number", Toast.LENGTH_SHORT).show();
                etPageNo.setText(String.valueOf(pageno));
            }
        }else{
           etPageNo.setText(String.valueOf(pageno));
           Toast.makeText(getContext(), "Invalid Page Number", Toast.LENGTH_SHORT).show();
       }
        // Focus leaves the field whichever branch ran.
        blankfocus.requestFocus();
    }

    private void hideKeyboard(){
        // The keyboard is hidden via the page field's window token, since that field is where
        // typing happens.
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(etPageNo.getWindowToken(), 0);
    }

    private void showKeyboard(View view) {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT asks for the keyboard as a non-explicit request for the given view.
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog still showing is cancelled, so it does not stay on screen after the fragment is
        // destroyed.
        if(progressDialog != null && progressDialog.isShowing()){
            progressDialog.cancel();
        }
    }

    /**
     * Reads the outer logsheetArrayList directly. Every change to that list must be followed by
     * notifyDataSetChanged.
     */
    class LogsheetListAdapter extends RecyclerView.Adapter<LogsheetListAdapter.ObjectHolder>{

        @Override
        public ObjectHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.cardview_logsheet_list, parent, false);
            LogsheetListAdapter.ObjectHolder objectHolder = new LogsheetListAdapter.ObjectHolder(v);
            return objectHolder;
        }

        @Override
        public void onBindViewHolder(ObjectHolder holder, int position) {
            final Logsheet logsheet = logsheetArrayList.get(position);
            holder.tvTitle.setText(logsheet.getTitle());
            holder.tvDate.setText(logsheet.getDate());
            // The icon cycles every four rows: position 5 gives 5 % 4 = 1, so ic_sheet2.
            switch (position%4){
                case 0:
                    holder.ivLogsheet.setImageResource(R.drawable.ic_sheet1);
                    break;
                case 1:
                    holder.ivLogsheet.setImageResource(R.drawable.ic_sheet2);
                    break;
                case 2:
                    holder.ivLogsheet.setImageResource(R.drawable.ic_sheet3);
                    break;
                case 3:
                    holder.ivLogsheet.setImageResource(R.drawable.ic_sheet4);
                    break;
            }
            // The listener is replaced on each bind. It captures the row's Logsheet, so a click
            // opens that log sheet's detail with its id and title.
            holder.itemView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Intent mIntent = new Intent(getActivity(), LogsheetDetailActivity.class);
                    mIntent.putExtra("id",logsheet.getLogsheetid());
                    mIntent.putExtra("title",logsheet.getTitle());
                    startActivity(mIntent);
                }
            });
        }

        @Override
        public int getItemCount() {
            return logsheetArrayList.size();
        }

        /**
         * Looks up the row's views once when the holder is created, so binding only sets their
         * content.
         */
        class ObjectHolder extends RecyclerView.ViewHolder{
            TextView tvTitle,tvDate;
            ImageView ivLogsheet;

            public ObjectHolder(View itemView) {
                super(itemView);
                tvTitle = (TextView)itemView.findViewById(R.id.tv_logsheet_title);
                tvDate = (TextView)itemView.findViewById(R.id.tv_logsheet_date);
                ivLogsheet = (ImageView)itemView.findViewById(R.id.iv_logsheet);
            }
        }
    }

    /**
     * Holds the three strings of one "logsheetlist" entry as received. logsheetid is sent as the
     * "id" extra to LogsheetDetailActivity.
     */
    class Logsheet{
        String title,date,logsheetid;

        /**
         * The parameter order is id, title, date, which differs from the field declaration order.
         */
        public Logsheet(String logsheetid, String title, String date) {
            this.logsheetid = logsheetid;
            this.title = title;
            this.date = date;
        }

        public String getLogsheetid() {
            return logsheetid;
        }

        public void setLogsheetid(String logsheetid) {
            this.logsheetid = logsheetid;
        }

        public String getTitle() {
            return title;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public String getDate() {
            return date;
        }

        public void setDate(String date) {
            this.date = date;
        }
    }
}
