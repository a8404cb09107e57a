/*
 * Lets the user invite phone contacts to the app by SMS. onCreate wires the views and then asks
 * for READ_CONTACTS. Once that is granted, the getcontact task loads mobile contacts into a list,
 * and its onPostExecute hands that list to a ContactAdapter. As the search text changes, filter
 * narrows the shown list from a full copy, and the buttons select, clear or send to entries
 * through the adapter's list, or send to one typed number. Every send goes through sendSMS, and
 * both permission helpers park their callbacks under serial request codes that
 * onRequestPermissionsResult resolves.
 */
package ir.draralia.magic.ghab;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.multidex.MultiDex;
import android.support.v7.app.AppCompatActivity;
import android.telephony.SmsManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import ir.draralia.magic.ghab.components.contact.ContactAdapter;
import ir.draralia.magic.ghab.components.contact.contact_filde;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class InvateFirend extends AppCompatActivity {

    private ListView listView;
    private Button btn_sendmsg , btn_sendallmsg;
    private EditText namefamily,phonenumber;
    private  FrameLayout alarm_box;
    private ProgressBar morebar ;
    /**
     * contactModelArrayList is the list given to the adapter and shown.
     * contactModelArrayListsearch keeps every loaded contact, so filter can rebuild the shown list
     * after any query, and an empty query restores them all.
     */
    private ArrayList<contact_filde> contactModelArrayList,contactModelArrayListsearch;
    private ContactAdapter customAdapter;
    private ContentResolver resolver;

    /**
     * Pending permission callbacks keyed by request code; each entry lives from its request until
     * its result arrives in onRequestPermissionsResult.
     */
    private HashMap<Integer, PermissionCallback> permissionCallbacks = new HashMap<>();
    /**
     * Next request code to hand out. It starts at 0 and rises by one per dialog, so the first
     * request uses 0 and the next uses 1, which keeps overlapping requests apart.
     */
    private int permissionRequestCodeSerial = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invate_firend);
        listView = (ListView) findViewById(R.id.postslist_recycler_view);
        btn_sendmsg = (Button) findViewById(R.id.btn_sendmsg);
        btn_sendallmsg = (Button) findViewById(R.id.btn_sendallmsg);
        namefamily = (EditText) findViewById(R.id.msg);
        phonenumber = (EditText) findViewById(R.id.phonenumber);
        resolver = getContentResolver();
        morebar=(ProgressBar)findViewById(R.id.progressBarmoreload);
        alarm_box = (FrameLayout)findViewById(R.id.alarm_box);
        contactModelArrayList = new ArrayList<>();
        contactModelArrayListsearch = new ArrayList<>();

        // Contacts are loaded only after READ_CONTACTS is granted; on denial a toast is shown and
        // the activity finishes.
        requestReadContactPermission(new PermissionCallback() {
            @Override
            public void onSuccess() {
                new getcontact().execute();
            }

            @Override
            public void onFailure() {
                Toast.makeText(InvateFirend.this,"اجازه دسترسی به مخاطبین داده نشد.",Toast.LENGTH_SHORT).show();
                finish();
            }
        });

        // Sends the invite to the number typed in the phonenumber field, with the typed name after
        // the greeting; sendSMS asks for SEND_SMS itself.
        btn_sendmsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = "سلام "+namefamily.getText().toString()+" عزیز از شما دعوت میکنم با نصب اپلیکیشن قاب مهربانی در این کار خیر سهیم باشید. \n" +
                        "لینک نصب:\n" +
                        "\n" +
                        " http://www.invite-link.example/app";

                sendSMS(phonenumber.getText().toString(),text);

            }
        });

        btn_sendallmsg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Asks for SEND_SMS once, then sends one toast and one SMS for each entry in the
                // adapter's list marked selected.
                if (customAdapter != null && contactModelArrayList.size()>0) {
                    requestSMSPermission(new PermissionCallback() {
                        @Override
                        public void onSuccess() {
                            // Each sendSMS call asks for SEND_SMS again, but it is granted by now,
                            // so each send runs at once inside this loop.
                            for (int i=0;i<customAdapter.contactModelArrayList.size();i++){
                                if (customAdapter.contactModelArrayList.get(i).isSelected){
                                    Toast.makeText(InvateFirend.this, "ارسال پیام به : "+customAdapter.contactModelArrayList.get(i).name, Toast.LENGTH_SHORT).show();
                                    sendSMS(customAdapter.contactModelArrayList.get(i).number,"سلام از شما دعوت میکنم با نصب اپلیکیشن قاب مهربانی در این کار خیر سهیم باشید. \n" +
                                            "لینک نصب:\n" +
                                            "\n" +
                                            " http://www.invite-link.example/app");
                                }
                            }
                        }

                        @Override
                        public void onFailure() {
                            Toast.makeText(InvateFirend.this,"اجازه دسترسی به پیام داده نشد.",Toast.LENGTH_SHORT).show();
                            finish();
                        }
                    });
                }
            }
        });

        Button btnselectall = (Button) findViewById(R.id.selectall);
        btnselectall.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("size", String.valueOf(contactModelArrayList.size()));

                // The guard leaves the button inert until the loader has built the adapter and
                // found at least one contact.
                if (customAdapter != null && contactModelArrayList.size()>0) {

                    // Sets the flag on every entry in the adapter's list; notifyDataSetChanged
                    // then redraws the rows so they show the new flags.
                    for (int i=0;i<customAdapter.contactModelArrayList.size();i++){
                        customAdapter.contactModelArrayList.get(i).isSelected=true;
                    }
                    customAdapter.notifyDataSetChanged();
                }
            }

        });

        Button btndeselectall = (Button) findViewById(R.id.deselectall);
        btndeselectall .setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Same guard as select-all; here every flag is cleared instead.
                if (customAdapter != null && contactModelArrayList.size()>0) {

                    for (int i=0;i<customAdapter.contactModelArrayList.size();i++){
                        customAdapter.contactModelArrayList.get(i).isSelected=false;
                    }
                    customAdapter.notifyDataSetChanged();
                }
            }

        });

        Button btnexit = (Button) findViewById(R.id.btnexit);
        btnexit.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        //********** search
        final EditText etSearch = (EditText)findViewById(R.id.search);
        // Filters on every keystroke rather than on submit. Before the contacts load, filter
        // returns early and onPostExecute applies the text later.
        etSearch.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence s, int i, int i1, int i2) {
                filter(s.toString());
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        etSearch.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // The search key only hides the keyboard, since filtering already happened as the
                // text changed; returning false lets the default action run too.
                if(actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                }
                return false;
            }
        });

    }

    public void filter(String charText) {
        // Until the loader has finished and made the adapter, the lists are the loader's alone.
        if (customAdapter == null) {
            return;
        }
        // Lowercasing with the default locale makes the query and the names compare without regard
        // to case.
        charText = charText.toLowerCase(Locale.getDefault());
        // The shown list is rebuilt from the full copy on each call, so both narrowing and
        // widening a query work.
        contactModelArrayList.clear();
        if (charText.length() == 0) {
            contactModelArrayList.addAll(contactModelArrayListsearch);
        }
        else
        {
            for (contact_filde wp : contactModelArrayListsearch)
            {
                // A name matches only where the query starts it or starts a word after a space.
                // For "Ali Reza", "re" matches through " re" and "al" through startsWith, but "li"
                // fails both and is dropped.
                if (wp.name.toLowerCase(Locale.getDefault()).contains(charText) &&
                        ( wp.name.toLowerCase(Locale.getDefault()).contains(" "+charText)
                                || wp.name.toLowerCase(Locale.getDefault()).startsWith(charText)                            )
                        )
                {
                    Log.i("MainActivity", wp.name+"ok");
                    
                    contactModelArrayList.add(wp);
                }
            }
        }
        customAdapter.notifyDataSetChanged();
    }

    /**
     * Sends msg to phoneNo once SEND_SMS is granted; on denial it shows a toast and finishes the
     * activity.
     */
    public void sendSMS(final String phoneNo, final String msg) {
        // The try covers only work done before requestSMSPermission returns. When permission is
        // already granted, onSuccess runs inline and its exceptions land here, but a send made
        // later from onRequestPermissionsResult runs outside it.
        try {
            requestSMSPermission(new PermissionCallback() {
                @Override
                public void onSuccess() {
                    SmsManager smsManager = SmsManager.getDefault();
                    // divideMessage splits text that does not fit one SMS. Persian text is sent as
                    // UCS-2, which holds 70 characters in a single message, so this invite goes as
                    // several parts.
                    ArrayList<String> parts = smsManager.divideMessage(msg);
                    int messageCount = parts.size();

                    // A single part uses the plain send; several parts go through the multipart
                    // call, which sends them as one linked message.
                    if (messageCount == 1) {
                        String smsMessageStr = parts.get(0);
                        smsManager.sendTextMessage(phoneNo, null, smsMessageStr,null, null);
                    } else {
                        smsManager.sendMultipartTextMessage(phoneNo, null, parts, null, null);
                    }
                }

                @Override
                public void onFailure() {
                    Toast.makeText(InvateFirend.this,"اجازه دسترسی به پیام داده نشد.",Toast.LENGTH_SHORT).show();
                    finish();
                }
            });
        } catch (Exception e) {
            Toast.makeText(getApplicationContext(), e.getMessage().toString(), Toast.LENGTH_LONG).show();
            e.printStackTrace();
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so inflated views can use its fonts; MultiDex.install
        // then makes classes in the extra dex files loadable.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
        MultiDex.install(this);
    }


    /**
     * Below Android M, permissions are granted at install, so the callback succeeds at once. On M
     * and up it succeeds at once only if the permission is already held; otherwise a dialog is
     * shown and the callback waits in the map under a fresh code.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestReadContactPermission(PermissionCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.READ_CONTACTS) !=  PackageManager.PERMISSION_GRANTED) {
                int requestCode = permissionRequestCodeSerial;
                permissionRequestCodeSerial++;
                permissionCallbacks.put(requestCode, callback);
                requestPermissions( new String[] {Manifest.permission.READ_CONTACTS}, requestCode);
            } else {
                callback.onSuccess();
            }
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Same flow as requestReadContactPermission, for SEND_SMS. Both draw codes from the one
     * counter, so their results never share a code.
     */
    @TargetApi(Build.VERSION_CODES.M)
    private void requestSMSPermission(PermissionCallback callback) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(Manifest.permission.SEND_SMS) !=  PackageManager.PERMISSION_GRANTED) {
                int requestCode = permissionRequestCodeSerial;
                permissionRequestCodeSerial++;
                permissionCallbacks.put(requestCode, callback);
                requestPermissions( new String[] {Manifest.permission.SEND_SMS}, requestCode);
            } else {
                callback.onSuccess();
            }
        } else {
            callback.onSuccess();
        }
    }

    /**
     * Unknown request codes are ignored. The callback is removed before it runs, so a code is
     * handled at most once. onSuccess runs only if results came and none was denied.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (permissionCallbacks.containsKey(requestCode)) {
            PermissionCallback callback = permissionCallbacks.get(requestCode);
            permissionCallbacks.remove(requestCode);

            boolean hasFailure = false;
            // Each denied result calls onFailure; since each request here asks for a single
            // permission, that is at most one call.
            for (int r: grantResults) {
                if (r != PackageManager.PERMISSION_GRANTED) {
                    hasFailure = true;
                    callback.onFailure();
                }
            }

            // A cancelled request gives no results; that is no grant.
            if (grantResults.length == 0) {
                callback.onFailure();
            } else if (!hasFailure) {
                callback.onSuccess();
            }
        }
    }

    /**
     * Loads phone contacts off the UI thread; onPostExecute then shows them.
     */
    private class getcontact extends AsyncTask<String,String,String> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected String doInBackground(String... arg0) {

            try
            {
                ContentResolver cr = getContentResolver();
                // Queries every phone row sorted by display name, so the list comes out
                // alphabetical; a contact with two numbers yields two rows.
                Cursor phones = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI ,null,null,null,ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME  + " ASC");
                while (phones.moveToNext())
                {
                    String name=phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME));
                    String phoneNumber = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                    String thumbImg = phones.getString(phones.getColumnIndex(ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI));
                    Bitmap Image = null ;


                    // Keeps only numbers written as +989… or 09…, so "0912…" and "+98912…" pass
                    // while "021…" is skipped.
                    if(phoneNumber.startsWith("+989") || phoneNumber.startsWith("09")  ) {

                        boolean check=false;

                        // Linear scan for the same number text. The comparison is exact, so
                        // "0912…" and "+98912…" for one person are both kept, while a second row
                        // with identical text is dropped.
                        for (int i=0;contactModelArrayList.size() > i ;i++){

                            if (contactModelArrayList.get(i).number.equals(phoneNumber))
                                check=true;
                        }

                        if(check==false) {
                            try {
                                if (thumbImg != null) {
                                    // Decodes the thumbnail to a Bitmap through MediaStore; with
                                    // no thumbnail URI or on IOException, Image stays null.
                                    Image = MediaStore.Images.Media.getBitmap(resolver, Uri.parse(thumbImg));
                                } else {
                                    Log.e("No Image Thumb", "--------------");
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            contact_filde contact = new contact_filde();
                            contact.name = name;
                            contact.number = phoneNumber;
                            contact.Image = Image;
                            contactModelArrayList.add(contact);
                            Log.d("name>>", name + "  " + phoneNumber);
                        }
                    }
                }

                // The search copy is refilled only after loading ends, and filter runs only once
                // the adapter exists, so filter sees the finished list.
                contactModelArrayListsearch.clear();
                contactModelArrayListsearch.addAll(contactModelArrayList);
                phones.close();
                return "successful";
            }catch (final Exception E)
            {
                // a toast can only be shown from the UI thread
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(InvateFirend.this,E.toString(),Toast.LENGTH_LONG).show();
                    }
                });
                // This result string makes onPostExecute show the alarm box instead of building
                // the adapter.
                return "unsuccessful";
            }
        }

        /**
         * Runs on the UI thread. Only on success is the adapter created and attached, and the
         * search text typed meanwhile applied; otherwise the list gets no adapter and the alarm
         * box is shown.
         */
        @Override
        protected void onPostExecute(String result) {
            Log.i("MainActivity", result);
            // The progress bar is hidden whatever the result.
            morebar.setVisibility(View.GONE);
            if (!result.equals("unsuccessful")) {
                customAdapter = new ContactAdapter(InvateFirend.this, contactModelArrayList);
                listView.setAdapter(customAdapter);
                filter(((EditText) findViewById(R.id.search)).getText().toString());
            } else {
                alarm_box.setVisibility(View.VISIBLE);
            }

        }
    }

    /**
     * Result hook for the permission helpers: onSuccess runs when the permission is held or
     * granted, onFailure when it is denied or the dialog is cancelled.
     */
    private interface PermissionCallback {
        void onSuccess();
        void onFailure();
    }
}
