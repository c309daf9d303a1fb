/*
 * Lets the user edit the tag rows recorded for one product, whose ID and name are read from the
 * "QRIPrefs" preferences. Rows from the tags table load into three parallel lists (tag, comment,
 * qty), with an extra blank row at index 0, and one group of form fields is built per row with
 * computed view IDs. Each edit, barcode scan or Bluetooth reading is written back into the lists
 * through recordText. Submitting replaces the product's stored tags with the valid rows and writes
 * their total quantity to audit_items.
 */
package com.lanvelix.qraudit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanvelix.bluetooth.BTListener;
import com.lanvelix.bluetooth.BTUtilities;
import com.lanvelix.common.DataBaseHelper;
import com.lanvelix.common.ShowAlert;
import com.journeyapps.barcodescanner.CaptureActivity;

import java.util.ArrayList;

/**
 * Receives scanner text through btData while registered as the Bluetooth receiver.
 */
public class Tags extends Activity implements View.OnClickListener, BTListener {
    String productID, results[];
    Button btnSubmit;
    /**
     * Number of rows built into the form; SubmitData and btData loop over exactly this many
     * entries.
     */
    int controlCounter;
    /**
     * Set in onCreate and cleared on the first focus gain, so the form is built only once per
     * instance.
     */
    boolean first_time;
    LinearLayout mainLayout;
    SharedPreferences prefs;
    /**
     * Parallel lists indexed by row number; index 0 is the blank row added in FillData.
     */
    ArrayList<String> tags, comments, qty;
    String error;
    private DataBaseHelper db;
    private static final String SCANNER = "com.google.zxing.client.android.SCAN";
    private static final String PACKAGE = "com.lanvelix.qraudit";
    private static final String SCAN_MODE = "SCAN_MODE";
    private BTUtilities btUtilities;

    private static final int QR_SCAN = 3;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tags);
        prefs = getSharedPreferences("QRIPrefs", MODE_PRIVATE);

        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        mainLayout = (LinearLayout) findViewById(R.id.mainLayout4);
        btnSubmit = (Button) findViewById(R.id.btnSubmit4);
        btnSubmit.setOnClickListener(this);
        Button b = (Button) findViewById(R.id.btnCancel4);
        b.setOnClickListener(this);

        productID = prefs.getString("productID", "");
        TextView t;
        t = (TextView) findViewById(R.id.itemID4);
        t.setText(productID);
        t = (TextView) findViewById(R.id.itemName4);
        t.setText(prefs.getString("productName", ""));
        db = new DataBaseHelper(this);
        db.openDatabase();
        first_time = true;
        btUtilities=BTUtilities.getInstance();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // The form is built here rather than in onCreate, and the flag stops a second set of rows
        // from being appended whenever focus returns.
        if (hasFocus && first_time) {
            first_time = false;
            FillData();
            getDetails();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // onCreate already opened the database, so this check only reopens it after onStop has
        // closed it and set it to null.
        if (db == null) {
            db = new DataBaseHelper(this);
            db.openDatabase();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        if (db != null) {
            db.closeDatabase();
            db = null;
        }
    }

    @Override
    public void onPause(){
        super.onPause();
        if(btUtilities.btStatus.equals("Connected")){
            btUtilities.StopListening();
        }
    }
    @Override
    public void onResume(){
        super.onResume();
        // Registering this activity means btData is called with incoming scanner text while the
        // screen is in front.
        if(btUtilities.btStatus.equals("Connected")){
            btUtilities.setReceiver(this);
        }
    }

    private void FillData() {

        tags = new ArrayList<String>();
        comments = new ArrayList<String>();
        qty = new ArrayList<String>();

        // we start with one for a blank entry
        tags.add("");
        comments.add("");
        qty.add("0");

        try {
            // The product ID goes through sqlString, which doubles single quotes, so it stays
            // inside one SQL string literal.
            String query = "select tag_id, comments, qty from tags where product_id=" + sqlString(productID) + " order by tag_id";
            db.doSearch(query);
            String[] results;
            while ((results = db.getResult()) != null) {
                tags.add(results[0]);
                // A null comment becomes "" so that later string operations on comments do not
                // meet null.
                if ((results[1] != null)) {
                    comments.add(results[1]);
                } else {
                    comments.add("");
                }
                qty.add(results[2]);
            }
        } catch (Exception ex) {
            new ShowAlert().alert("Database error 1: " + ex.getMessage(), this,
                    btnSubmit);
            return;
        }
    }

    private void getDetails() {

        // Fixes the row count to the list size at build time.
        controlCounter = tags.size();
        for (int i = 0; i < controlCounter; i++) {
            createForm(i);
        }
    }

    /**
     * Builds the label and field widgets for row n. View IDs follow a fixed scheme that recordText
     * decodes: tag n*3+1, comment n*3+2, qty n*3+3, scan/clear icon 500+n*3+1. For example, row 2
     * gets 7, 8, 9 and icon 507.
     */
    private void createForm(int n) {
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        params.setMargins(dip(this, 1), dip(this, 1), dip(this, 1), dip(
                this, 2));

        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        lparams.setMargins(dip(this, 1), dip(this, 1), dip(this, 1), dip(this, 20));

        // Zero width with weight 1 lets the tag field take all the row width left over after the
        // 27dp icon.
        LinearLayout.LayoutParams fparams = new LinearLayout.LayoutParams(0, dip(this, 40), 1.0f);
        fparams.setMargins(dip(this, 0), dip(this, 1), dip(this, 2), dip(this, 20));

        LinearLayout.LayoutParams imgParams = new LinearLayout.LayoutParams(dip(this, 27), dip(this, 27));
        imgParams.setMargins(dip(this, 2), dip(this, 9), dip(this, 2), dip(this, 3));

        LinearLayout.LayoutParams sparams = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, dip(this, 40));
        sparams.setMargins(dip(this, 1), dip(this, 1), dip(this, 2), dip(this, 20));

        LinearLayout.LayoutParams ssparams = new LinearLayout.LayoutParams(dip(this, 150), dip(this, 40));
        ssparams.setMargins(dip(this, 1), dip(this, 1), dip(this, 2), dip(this, 20));

        String tag = tags.get(n);
        String comment = comments.get(n);
        String qt = qty.get(n);

        TextView t;
        t = new TextView(this);
        t.setText("Tag Number:");
        t.setPadding(1, 1, 1, 1);
        t.setTextAppearance(this, R.style.FormLabel);
        t.setLayoutParams(params);
        mainLayout.addView(t);

        EditText et;

        et = new EditText(this);
        et.setId((n * 3) + 1);
        et.setTextAppearance(this, R.style.FormEdit);
        et.setBackgroundResource(R.drawable.textfield_bg);
        et.setText(tag);
        et.addTextChangedListener(editorListener);

        LinearLayout ll = new LinearLayout(this);
        ll.setOrientation(LinearLayout.HORIZONTAL);
        ll.setLayoutParams(lparams);

        et.setLayoutParams(fparams);
        ll.addView(et);

        ImageView iv = new ImageView(this);
        iv.setLayoutParams(imgParams);

        // When connected, the icon is a trash can that clears the tag; otherwise it is a QR icon
        // that launches the camera scanner. The icon is chosen once, at build time.
        if (btUtilities.btStatus.equals("Connected")) {
            iv.setImageResource(R.drawable.btn_trashcan);
        }
        else {
            iv.setImageResource(R.drawable.btn_qr);
        }
        iv.setScaleType(ScaleType.CENTER);
        iv.setId(500 + (n * 3 + 1));
        iv.setOnClickListener(qrlistener);
        ll.addView(iv);

        mainLayout.addView(ll);

        t = new TextView(this);
        t.setText("Comments:");
        t.setPadding(1, 1, 1, 1);
        t.setTextAppearance(this, R.style.FormLabel);
        t.setLayoutParams(params);
        mainLayout.addView(t);

        et = new EditText(this);
        et.setId((n * 3) + 2);
        et.setTextAppearance(this, R.style.FormEdit);
        et.setBackgroundResource(R.drawable.textfield_bg);
        et.setText(comment);
        et.addTextChangedListener(editorListener);
        et.setLayoutParams(sparams);
        mainLayout.addView(et);

        t = new TextView(this);
        t.setText("Qty:");
        t.setPadding(1, 1, 1, 1);
        t.setTextAppearance(this, R.style.FormLabel);
        t.setLayoutParams(params);
        mainLayout.addView(t);

        et = new EditText(this);
        et.setId((n * 3) + 3);
        et.setTextAppearance(this, R.style.FormEdit);
        et.setBackgroundResource(R.drawable.textfield_bg);
        et.setText(qt);
        et.addTextChangedListener(editorListener);
        et.setLayoutParams(ssparams);
        mainLayout.addView(et);

    }

    /**
     * Wraps a value as an SQL string literal, doubling single quotes: O'Neil becomes 'O''Neil'.
     */
    private static String sqlString(String value) {
        return "'" + value.replace("'", "''") + "'";
    }

    /**
     * Converts dp to pixels with rounding: 40dp at density 1.5 gives 40*1.5+0.5 = 60.5, truncated
     * to 60.
     */
    private int dip(Context context, int pixel) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pixel * scale + 0.5f);
    }

    public void onClick(View v) {
        if (v.getId() == R.id.btnSubmit4) {
            SubmitData();
        } else if (v.getId() == R.id.btnCancel4) {
            finish();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (db != null) {
            db.closeDatabase();
            db = null;
        }
    }

    /**
     * Decodes the view ID back to a list and row. For example, ID 8 gives 8%3=2, so comments, row
     * (8-2)/3=2. ID 9 gives 0, so qty, row (9-3)/3=2. ID 7 gives 1, so tags, row 2.
     */
    private void recordText(TextView t) {
        String txt = t.getText().toString();
        int i = t.getId();
        ArrayList<String> a;

        int j = i % 3;
        if (j == 2) {
            a = comments;
            i = (i - 2) / 3;
        } else if (j == 1) {
            a = tags;
            i = (i - 1) / 3;
        } else {
            a = qty;
            i = (i - 3) / 3;
        }

        // A negative index raises an alert instead of changing a list.
        if (i < 0 || i > a.size()) {
            new ShowAlert().alert("Invalid control number", this, btnSubmit);
        } else {
            a.set(i, txt);
        }

    }

    TextWatcher editorListener = new TextWatcher() {
        public void afterTextChanged(Editable s) {
            // The text is taken from the focused EditText, not from the Editable, so text set on a
            // field that has no focus is not recorded here. That is why the scan and Bluetooth
            // paths call recordText themselves after setText.
            View v = getCurrentFocus();
            if (v != null && v instanceof EditText) {
                EditText t = (EditText) v;
                recordText(t);
            }
        }

        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };

    private void SubmitData() {

        float quantity, total;

        try {
            // All existing rows for the product are deleted first and then rebuilt from the lists.
            // The return on failure keeps the screen open without writing anything.
            String sql = "delete from tags where product_id=" + sqlString(productID);
            db.doUpdate(sql);
        } catch (Exception e) {
            new ShowAlert().alert("Database error 2: " + e.getMessage(), this,
                    btnSubmit);
            return;
        }
        String tag, comment, qt;
        total = 0;

        for (int i = 0; i < controlCounter; i++) {
            quantity = 0;
            // Strips double quote, single quote, <, >, & and backslash from the tag and comment
            // before they are inserted.
            tag = tags.get(i).replaceAll("[\"'<>&\\\\]", "");
            comment = comments.get(i).replaceAll("[\"'<>&\\\\]", "");
            qt = qty.get(i);
            try {
                // A quantity that is not a number counts as 0, and that row is then skipped.
                quantity = Float.parseFloat(qt);
            } catch (Exception ex) {
                quantity = 0;
            }
            // Rows need a non-empty tag and a positive quantity. This drops the untouched blank
            // row, whose qty is "0".
            if (quantity <= 0 || tag.length() == 0)
                continue;

            try {
                String sql = "insert into tags (tag_id, product_id, comments, qty) values ("
                        + sqlString(tag)
                        + ","
                        + sqlString(productID)
                        + ","
                        + sqlString(comment)
                        + ","
                        + sqlString(String.valueOf(quantity))
                        + ")";
                db.doUpdate(sql);
            } catch (Exception e) {
                new ShowAlert().alert("Got database exception "+e.getMessage(),
                        this, btnSubmit);
                return;
            }

            // Only inserted rows count toward the total. For example, rows with quantities 2 and
            // 1.5 give 3.5 for audit_items.
            total += quantity;
        }

        try {
            String sql = "update audit_items set qty=" + total
                    + " where product_id=" + sqlString(productID);
            db.doUpdate(sql);
        } catch (Exception e) {
            new ShowAlert().alert("Got database exception A "+e.getMessage(),
                    this, btnSubmit);
            return;
        }

        // The activity closes only after every statement has succeeded; an error alert returns
        // earlier and leaves the user on the form.
        finish();

    }

    private View.OnClickListener qrlistener = new View.OnClickListener() {
        public void onClick(View v) {
            int vid = v.getId();
            // Only IDs from 500 to 999 are handled, which fits the icon IDs of rows 0 to 166.
            if ((v.getId() < 500) || (v.getId() >= 1000)) {
                return;
            }

            if(btUtilities.btStatus.equals("Connected")) {
                // Focus is cleared so that a previously focused field is not left as the target of
                // the next write.
                View focus = getCurrentFocus();
                if (focus != null && focus instanceof EditText) {
                    focus.clearFocus();
                }
                // Subtracting 500 turns the icon ID into its row's tag-field ID, for example 507
                // into 7.
                vid = v.getId() - 500;
                if (vid < 1)
                    return;
                TextView t = (TextView) findViewById(vid);
                if (t != null) {
                    t.setText("");
                    // recordText is called directly because the text watcher only records the
                    // focused field.
                    recordText(t);
                }
            }
            else {
                SharedPreferences.Editor editor = prefs.edit();
                // The icon ID is saved to preferences because onActivityResult needs it after the
                // scanner activity returns.
                editor.putInt("ScanTag", vid);
                editor.commit();
                doScan();
            }

        }
    };

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == QR_SCAN) {
            if (resultCode == RESULT_OK) {
                String contents = intent.getStringExtra("SCAN_RESULT");
                int controlID = prefs.getInt("ScanTag", 0);
                // The stored ID defaults to 0 when none was saved, which fails this check, so the
                // result is then ignored.
                if (controlID >= 500) {
                    int tagFieldId = controlID - 500;
                    TextView t = (TextView) findViewById(tagFieldId);

                    if (t != null) {
                        t.setText(contents);
                        recordText(t);
                    }
                }
            }
        } else if (resultCode == RESULT_CANCELED) {

        }
    }

    private void doScan() {
        // Starts the bundled capture activity with an explicit class. The requested scan area is
        // converted from dp, so it is passed in pixels.
        Intent intent = new Intent(getApplicationContext(),
                CaptureActivity.class);
        intent.setAction(SCANNER);
        intent.setPackage(PACKAGE);
        intent.putExtra(SCAN_MODE, SCAN_MODE);
        intent.putExtra("SCAN_WIDTH", dip(this, 400));
        intent.putExtra("SCAN_HEIGHT", dip(this, 300));
        startActivityForResult(intent, QR_SCAN);
    }

    @Override
    public void btData(String data) {
        int i, tagFieldId;
        EditText t;

        // Data goes into whichever EditText has focus, whatever its kind (tag, comment or qty),
        // and is recorded at once.
        View focus = getCurrentFocus();
        if (focus != null && focus instanceof EditText) {
            EditText ed = (EditText) focus;
            ed.clearFocus();
            ed.setText(data);
            recordText(ed);
            return;
        }
        // With no field focused, the data fills the first row whose tag is empty, usually the
        // blank row 0. If every tag is filled, the data is dropped. For example, with tags ["",
        // "A1"] it goes to field 1.
        for (i = 0; i < controlCounter; i++) {
            if (tags.get(i).length() == 0) {
                tagFieldId = (i * 3) + 1;
                t = (EditText) findViewById(tagFieldId);
                if (t != null) {
                    focus = getCurrentFocus();
                    if (focus != null && focus instanceof EditText) {
                        focus.clearFocus();
                    }
                    t.setText(data);
                    recordText(t);
                    return;
                }
            }
        }

    }
}
