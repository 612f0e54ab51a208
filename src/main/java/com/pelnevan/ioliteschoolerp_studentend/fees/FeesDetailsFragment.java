/*
 * Lists the current student's fee receipts and lets the student view or download each one. Receipt
 * JSON is cached per student in the fees preferences under "fees-details". onStart shows the cache
 * when there is one and otherwise fetches from the server; refreshDetails always fetches and
 * rewrites the cache. loadDetailsInView turns the JSON into FeesReceipt objects for an expandable
 * list, one group per receipt with eight detail rows and two buttons. The view button opens the
 * print URL in WebViewActivity. The download button stores the chosen index in position, checks
 * the storage permission and calls downloadFeesReceipt, which opens a saved PDF or starts
 * DownloadPDF to fetch it.
 */
package com.pelnevan.ioliteschoolerp_studentend.fees;

import android.Manifest;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.pelnevan.ioliteschoolerp_studentend.R;
import com.pelnevan.ioliteschoolerp_studentend.main.NoInternetConnectionFragment;
import com.pelnevan.ioliteschoolerp_studentend.main.WebViewActivity;
import com.pelnevan.ioliteschoolerp_studentend.utility.Callback;
import com.pelnevan.ioliteschoolerp_studentend.utility.ConnectionDetector;
import com.pelnevan.ioliteschoolerp_studentend.utility.NetworkCall;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FeesDetailsFragment extends Fragment
{
    /**
     * Rebuilt by each loadDetailsInView call; its indexes match the list's group positions, which
     * the buttons and downloadFeesReceipt rely on.
     */
    ArrayList<FeesReceipt> receipts;
    View view;
    ProgressDialog progressDialog;
    /**
     * Receipts are saved here as "<refno>.pdf"; the same folder is checked first so a receipt
     * already downloaded is opened rather than fetched again.
     */
    File filepath = new File(Environment.getExternalStorageDirectory(), "Sample Campus App/Fees");
    /**
     * Request code handed to requestPermissions when write access is missing.
     */
    final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 200;
    boolean loaded=false;
    /**
     * Index in receipts of the receipt whose download button was tapped last.
     */
    int position;
    String studentID;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        view = inflater.inflate(R.layout.fragment_fees, null);
        return view;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        if (!loaded) {

            // studentID is first set here; loadDetailsFromNet, the view button and DownloadPDF all
            // append it to preference file names, so they depend on onStart having run.
            studentID = getActivity().getSharedPreferences(getString(R.string.FILE_USERS), Activity.MODE_PRIVATE).getString("currentStudentID", "");

            SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.FILE_FEES) + studentID, Activity.MODE_PRIVATE);

            // Null means nothing is cached yet for this student.
            String jsonAsString = sp.getString("fees-details", null);


            // Hidden before loading; loadDetailsInView shows it again only when the receipt list
            // comes back empty.
            getActivity().findViewById(R.id.noreceiptfound).setVisibility(View.GONE);

            if (jsonAsString == null)
                loadDetailsFromNet();

            else {
                // A cached string that fails to parse is only logged, with no network fallback,
                // and the list stays as it was.
                try {
                    JSONObject obj = new JSONObject(jsonAsString);
                    loadDetailsInView(obj);

                } catch (Exception e) {
                    e.printStackTrace();
                }

            }
            // Set whether the data came from the cache or a request was only started, so onStart
            // never loads twice.
            loaded=true;

        }
    }

    /**
     * Always fetches from the server, bypassing the cache; a successful reply replaces the cached
     * copy.
     */
    public void refreshDetails()
    {
        loadDetailsFromNet();
    }


    public void loadDetailsFromNet()
    {
        SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID, Activity.MODE_PRIVATE);
        String url = sp.getString("config-url",null) + getResources().getString(R.string.fees_url);

        progressDialog = new ProgressDialog(getActivity());
        // The request is sent without parameters.
        NetworkCall.networkCall(url, null, getActivity(), progressDialog, new Callback() {
            @Override
            public void getJSONData(String jsonAsString) {
                try
                {
                    JSONObject obj = new JSONObject(jsonAsString);

                   // The cache is written with commit, which is synchronous, before the view is
                   // filled, so the stored copy matches what is shown.
                   getActivity().getSharedPreferences(getString(R.string.FILE_FEES) + studentID, Activity.MODE_PRIVATE).edit().putString("fees-details", obj.toString()).commit();

                   loadDetailsInView(obj);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
                // Set even when the reply fails to parse.
                loaded=true;
            }
        });
    }

    /**
     * Expects {"feesdetails":{"fees":[...]}} with all eleven keys in each entry; any missing key
     * throws JSONException, and the adapter set by an earlier call stays in place.
     */
    public void loadDetailsInView(JSONObject obj)
    {
        try {
            JSONObject jsonObject = (JSONObject) obj.get("feesdetails");
            JSONArray jsonArray = (JSONArray) jsonObject.get("fees");
            // A fresh list on each call, so receipts from an earlier load never mix with new ones.
            receipts = new ArrayList<>();

            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject1 = (JSONObject) jsonArray.get(i);
                FeesReceipt fee = new FeesReceipt();
                fee.setTitle(jsonObject1.getString("slab"));
                fee.setDate(jsonObject1.getString("date"));
                fee.setAmount(jsonObject1.getString("amt"));
                fee.setBank(jsonObject1.getString("bank"));
                fee.setChequeNo(jsonObject1.getString("chequeno"));
                fee.setChequeDate(jsonObject1.getString("chequedate"));
                fee.setMode(jsonObject1.getString("mode"));
                fee.setNarration(jsonObject1.getString("narration"));
                fee.setRefNo(jsonObject1.getString("refno"));
                fee.setPrinturl(jsonObject1.getString("printurl"));
                fee.setPdfurl(jsonObject1.getString("pdfurl"));
                receipts.add(fee);
            }

            // Looked up through the activity, so the view must already be attached when this runs.
            ExpandableListView feesListView = (ExpandableListView) getActivity().findViewById(R.id.feesList);

            if (receipts.size() > 0)
            {
                getActivity().findViewById(R.id.noreceiptfound).setVisibility(View.GONE);

                FeesReceiptListAdapter fla = new FeesReceiptListAdapter(getActivity(), receipts);
                feesListView.setAdapter(fla);
            }
            else
            {
                getActivity().findViewById(R.id.noreceiptfound).setVisibility(View.VISIBLE);
            }
        }
        catch (JSONException e)
        {
            e.printStackTrace();
        }


    }



    /**
     * One group per receipt, titled with its slab, each with a fixed set of eight detail rows.
     */
    class FeesReceiptListAdapter extends BaseExpandableListAdapter
    {
        private Activity context;
        private List<FeesReceipt> receiptslist;


        public FeesReceiptListAdapter(Activity context, List<FeesReceipt> reclist) {
            this.context = context;
            this.receiptslist = reclist;
        }

        /**
         * Maps child indexes 0 to 7 to labelled lines of the receipt; any other index yields
         * "Receipt".
         */
        public Object getChild(int groupPosition, int childPosititon)
        {
            String chequeDate = "";
            FeesReceipt rec = receiptslist.get(groupPosition);
            switch(childPosititon)
            {
                case 0:
                    return "Date: "+rec.getDate();
                case 1:
                    return "Receipt No: "+rec.getRefNo();
                case 2:
                    return "Amount: Rs. "+rec.getAmount();
                case 3:
                    return "Narration: "+rec.getNarration();
                case 4:
                    return "Mode: "+rec.getMode();
                case 5:
                    return "Bank:" +rec.getBank();
                case 6:
                    return "Cheque No:"+rec.getChequeNo();
                case 7:
                    chequeDate = rec.getChequeDate();
                    // A null or empty cheque date is shown as "N/A"; any other value is shown as
                    // it came from the server.
                    if(chequeDate != null && !chequeDate.isEmpty())
                    {
                        if(chequeDate.equals("N/A"))
                            chequeDate = "N/A";
                        else
                        {
                            chequeDate.split("-");
                        }

                    }
                    else
                        chequeDate = "N/A";

                    return "Cheque Date: "+chequeDate;
            }
            return "Receipt";
        }

        public long getChildId(int groupPosition, int childPosition) {return childPosition;}

        /**
         * Must stay equal to the number of cases handled in getChild.
         */
        public int getChildrenCount(int groupPosition) {return 8;}

        public View getChildView(int groupPosition, final int childPosition,
                                 boolean isLastChild, View convertView, ViewGroup parent)
        {

            final String children = (String) getChild(groupPosition, childPosition);


            LayoutInflater inflater = context.getLayoutInflater();

            // A recycled row is reused and only its colour and text are replaced.
            if (convertView == null)
            {
                convertView = inflater.inflate(R.layout.child_item, null);
            }

            // Rows form a checkerboard: in even groups even children are blue, in odd groups odd
            // children are; so group 0 child 0 is blue and group 1 child 0 is white. The colour is
            // set on every call because a recycled row may keep the colour of its last position.
            if (groupPosition % 2 == 0)
            {
                if(childPosition % 2 == 0)
                    convertView.setBackgroundColor(getResources().getColor(R.color.row_blue));
                else
                    convertView.setBackgroundColor(Color.WHITE);
            }
            else
            {
                if(childPosition % 2 != 0)
                    convertView.setBackgroundColor(getResources().getColor(R.color.row_blue));
                else
                    convertView.setBackgroundColor(Color.WHITE);
            }

            TextView tv = (TextView) convertView.findViewById(R.id.receiptdetails);
            tv.setText(children);

            return convertView;
        }

        public Object getGroup(int groupPosition) {
            return receiptslist.get(groupPosition).getTitle();
        }

        public int getGroupCount() {
            return receiptslist.size();
        }

        public long getGroupId(int groupPosition) { return groupPosition; }

        public View getGroupView(final int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
        {
            String groupName = (String) getGroup(groupPosition);

            if (convertView == null) {
                LayoutInflater infalInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = infalInflater.inflate(R.layout.group_item, null);

            }

            if(groupPosition % 2 ==0)
                convertView.setBackgroundColor(Color.WHITE);


            TextView tv = (TextView) convertView.findViewById(R.id.receipt);
            tv.setTypeface(null, Typeface.BOLD);
            tv.setText(groupName);

            // Listeners are attached again on every call so that a recycled row acts on its
            // current groupPosition, not the one it was created for.
            ImageButton viewbutton = (ImageButton) convertView.findViewById(R.id.viewreceiptbutton);
            viewbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v)
                {
                    Intent i = new Intent(getActivity(), WebViewActivity.class);
                    // The full receipt address is the student's config-url followed by the
                    // receipt's printurl.
                    i.putExtra("url",getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID, Activity.MODE_PRIVATE).getString("config-url",null)+receiptslist.get(groupPosition).getPrinturl());
                    i.putExtra("title", "Fees Receipt");
                    startActivity(i);
                    getActivity().overridePendingTransition(R.anim.push_right_in,R.anim.push_left_out);
                }
            });

            ImageButton downloadbutton = (ImageButton) convertView.findViewById(R.id.downloadreceiptbutton);
            downloadbutton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The chosen receipt is stored in a field because downloadFeesReceipt takes no
                    // argument and reads receipts at this index.
                    position = groupPosition;

                    // Writing to external storage needs this permission; without it the download
                    // is not started here and only the permission request is made.
                    if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE)
                            == PackageManager.PERMISSION_GRANTED)
                        downloadFeesReceipt();
                    else
                        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            });
            // Focusable buttons inside a group row would take the row's clicks, so the group could
            // not be expanded or collapsed.
            viewbutton.setFocusable(false);
            downloadbutton.setFocusable(false);
            return convertView;
        }

        public boolean hasStableIds() {
            return true;
        }
        /**
         * Detail rows are shown for reading only.
         */
        public boolean isChildSelectable(int groupPosition, int childPosition) {
            return false;
        }
    }

    /**
     * Acts on receipts[position], so position must be set before the call, as the download button
     * does.
     */
    public void downloadFeesReceipt()
     {

        if (!filepath.exists())
            filepath.mkdirs();

        FeesReceipt receipt = receipts.get(position);

        String receiptno = receipt.getRefNo();

        // File name comes from the reference number: refno "R12" maps to ".../Fees/R12.pdf", so
        // receipts sharing a refno share one file.
        File pdfFile = new File(filepath,receipts.get(position).getRefNo()+".pdf");

        if(!pdfFile.exists())
        {
            if (ConnectionDetector.checkConnection(getActivity()))
                new DownloadPDF(receiptno).execute(receipt);
            else {
                // Offline with no saved copy, a dialog is shown and nothing is downloaded.
                NoInternetConnectionFragment nif = new NoInternetConnectionFragment();
                nif.show(getFragmentManager(), "No Internet");
            }
        }

        else
        {
            Uri path = Uri.fromFile(pdfFile);


            Intent pdfIntent = new Intent(Intent.ACTION_VIEW);

            // setFlags replaces the flags rather than adding to them, so on the Android N branch
            // the intent carries only the read-grant flag.
            pdfIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
            {
                pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                // From Android N a content URI from FileProvider is used instead of a file URI;
                // getUriForFile throws unless a provider with authority "<package>.provider"
                // covers this folder.
                pdfIntent.setDataAndType(FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", pdfFile), "application/pdf");
            }
            else
                pdfIntent.setDataAndType(path, "application/pdf");

            try
            {
                startActivity(pdfIntent);
            }
            catch (ActivityNotFoundException e)
            {
                // Shown when no installed app handles PDF files.
                Toast.makeText(getActivity(), "There no applications installed to open PDF", Toast.LENGTH_SHORT).show();
            }
        }
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Only the list-loading dialog is closed here; the download dialog belongs to DownloadPDF.
        if(progressDialog!=null && progressDialog.isShowing())
            progressDialog.cancel();
    }

    /**
     * Downloads one receipt PDF in the background under a blocking progress dialog, then opens it
     * in a PDF viewer.
     */
    class DownloadPDF extends AsyncTask<FeesReceipt, Integer, Void>
    {
        File f;
        String refno;
        private ProgressDialog pDialog;

        public DownloadPDF(String refno) {
            this.refno = refno;
        }
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setTitle("Downloading Fees Receipt...");
            pDialog.setMessage("No: "+refno);
            pDialog.setIndeterminate(false);
            // Not cancelable, so the user waits for the download to finish or fail.
            pDialog.setCancelable(false);
            // A horizontal bar with the default maximum of 100, matching the percent values from
            // doInBackground.
            pDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            pDialog.setCanceledOnTouchOutside(false);
            pDialog.show();

        }
        @Override
        protected Void doInBackground(FeesReceipt... receipt)
        {
            InputStream input = null;
            OutputStream output = null;
            try {


                SharedPreferences sp = getActivity().getSharedPreferences(getString(R.string.FILE_CONFIG)+studentID, Activity.MODE_PRIVATE);

                Log.v("FEEPDF", "-"+sp.getString("config-url","")+receipt[0].getPdfurl());

                // The PDF address is the student's config-url followed by the receipt's pdfurl.
                URL url = new URL(sp.getString("config-url","")+receipt[0].getPdfurl());
                // This connection is used only to read the content length; the data is read
                // through a separate openStream call.
                URLConnection connection = url.openConnection();
                connection.connect();
                int lenghtOfFile = connection.getContentLength();
                input = url.openStream();
                f = new File(filepath, receipt[0].getRefNo()+".pdf");
                output = new FileOutputStream(f);
                byte data[] = new byte[1024];
                int total = 0;
                int count;
                while ((count = input.read(data)) > 0) {
                    output.write(data, 0, count);
                    total += count;
                    // Integer percent of bytes received: 2048 of 4096 bytes gives 50.
                    publishProgress(total * 100 / lenghtOfFile);
                }
                input.close();
                output.close();
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
                // A download broken off leaves no partial receipt, so the next tap fetches it
                // again; with no file, onPostExecute says it can not open the receipt.
                if (f != null) f.delete();
                f = null;
            } finally {
                // Closes whatever streams were opened, whether the copy finished or failed.
                try {
                    if (input != null) input.close();
                    if (output != null) output.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }
        @Override
        protected void onProgressUpdate(Integer... progress)
        {
            pDialog.setProgress(progress[0]);
        }
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);
            // Dismissed before opening the viewer so the dialog does not stay over the next
            // screen.
            if(pDialog!=null && pDialog.isShowing())
                pDialog.dismiss();
            try
            {
                // f is also null when the URL is malformed, because it is assigned only after the
                // connection opens; Uri.fromFile then throws and the outer catch shows its
                // message.
                Uri path = Uri.fromFile(f);
                Intent pdfIntent = new Intent(Intent.ACTION_VIEW);

                pdfIntent.setFlags( Intent.FLAG_ACTIVITY_CLEAR_TOP );

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    pdfIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    pdfIntent.setDataAndType(FileProvider.getUriForFile(getActivity(), getActivity().getApplicationContext().getPackageName() + ".provider", f), "application/pdf");
                }

                else
                    pdfIntent.setDataAndType(path, "application/pdf");

                try {
                    // Handled separately so a missing PDF viewer gets its own message rather than
                    // the general failure one.
                    startActivity(pdfIntent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(getActivity(), "There no applications installed to open PDF", Toast.LENGTH_SHORT).show();
                }
            }

            catch (Exception e)
            {
                Toast.makeText(getActivity(), "Can not open fee receipt", Toast.LENGTH_SHORT).show();
            }
        }
    }

}
