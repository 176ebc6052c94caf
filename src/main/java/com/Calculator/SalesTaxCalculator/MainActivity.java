/*
 * Runs the sales tax calculator screen: it validates a price and a tax rate given as a percentage,
 * adds each item's tax and price to running totals rounded to cents, and remembers the last rate
 * used in the "stcdata" preferences. The rate can also be looked up, either from the device's last
 * known location (location, then zip code, then rate) or from a zip code typed into
 * ZipcodeDialogFragment. A progress dialog shows during the lookup, and a pending zip code is
 * carried across recreation. A bound Play billing service handles donations chosen in
 * DonateDialogFragment, and the cached donation state decides whether the banner ad loads.
 */
package com.Calculator.SalesTaxCalculator;

import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.method.LinkMovementMethod;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

import utils.ServerCallback;
import utils.TaxRateFinder;
import utils.VolleyRequests;
import utils.ZipCodeFinder;

public class MainActivity extends AppCompatActivity implements
        GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        DonateDialogFragment.DonateDialogListener, ZipcodeDialogFragment.ZipcodeDialogListener {

    private Context mContext;
    private EditText priceET;
    private EditText taxET;
    private Button submitBtn;
    private Button clearBtn;
    private Button findRateBtn;
    private Button donateBtn;
    private TextView taxTextView;
    private TextView totalTextView;
    private TextView privacyPolicyTextView;
    private SharedPreferences preferences;
    private ProgressDialog progress;
    /**
     * Rate read from preferences once in onCreate; compareRates compares against this startup
     * value, not against the most recently saved one.
     */
    private String storedRate;
    /**
     * Request code that ties requestPermissions in getLocation to the matching branch in
     * onRequestPermissionsResult.
     */
    private static final int MY_PERMISSIONS_REQUEST_COARSE_LOCATION = 0;
    /**
     * Static guard against starting a second rate lookup while one is running; the location path
     * clears it when its lookup ends.
     */
    public static boolean isFindRateClicked;
    /**
     * Static guard against stacking donate dialogs; DonateDialogFragment clears it once its dialog
     * is created.
     */
    public static boolean isDonateClicked;
    private GoogleApiClient mGoogleApiClient;
    /**
     * Becomes true in onConnected; until then getLocation goes straight to the zip code dialog.
     */
    private boolean isLocationAvailable = false;
    /**
     * Running totals in dollars, each rounded to cents after every addition and kept across
     * recreation through the saved instance state.
     */
    private double totalTax = 0.00;
    private double totalPrice = 0.00;
    private AdView mAdView;
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    private FirebaseAnalytics mFirebaseAnalytics;
    /**
     * Zip code whose rate lookup is in flight, or empty when none is; it is saved in
     * onSaveInstanceState so the lookup restarts after the activity is recreated.
     */
    private String tempZipCodeHolder = "";
    /**
     * Chooses between the first-time and consumable product ids in purchaseDonation, and decides
     * whether ads load.
     */
    private boolean hasDonated = false;
    /**
     * Holds the cached "donated" preference: "nodata" before any check, otherwise "yesdonated" or
     * "nodonated" as written by checkPastDonations.
     */
    private String donatePreviousCheck = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The inflater comes from the action bar's themed context, so the custom bar view picks up
        // the action bar theme.
        final LayoutInflater inflater = (LayoutInflater) getSupportActionBar().getThemedContext()
                .getSystemService(LAYOUT_INFLATER_SERVICE);
        final View customActionBarView = inflater.inflate(
                R.layout.actionbar_custom, null);

        final ActionBar actionBar = getSupportActionBar();
        // Shows only the custom view and turns off the home icon and the title, which the mask
        // also covers.
        actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM,
                ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_HOME | ActionBar.DISPLAY_SHOW_TITLE);
        actionBar.setCustomView(customActionBarView, new ActionBar.LayoutParams(
                ActionBar.LayoutParams.MATCH_PARENT, ActionBar.LayoutParams.MATCH_PARENT));

        setContentView(R.layout.activity_main);
        mContext = MainActivity.this;

        mFirebaseAnalytics = FirebaseAnalytics.getInstance(this);

        if(mGoogleApiClient == null) {
            mGoogleApiClient = new GoogleApiClient.Builder(this)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .addApi(LocationServices.API)
                    .build();
        }

        // Billing calls need mService, which is set only after the asynchronous bind below
        // completes and is cleared if the service disconnects.
        mServiceConn = new ServiceConnection(){
            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service){
                mService = IInAppBillingService.Stub.asInterface(service);

                preferences = getSharedPreferences("stcdata", 0);
                donatePreviousCheck = preferences.getString("donated", "nodata");
                // Play is queried only when no donation result has ever been cached, so later
                // launches rely on the stored preference.
                if(donatePreviousCheck.equals("nodata")){
                    checkPastDonations();
                }
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Restricting the intent to the Play Store package makes the bind target that app's
        // billing service.
        serviceIntent.setPackage("com.android.vending");
        bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);

        priceET = (EditText) findViewById(R.id.itemPriceET);
        taxET = (EditText) findViewById(R.id.taxRateET);
        preferences = getSharedPreferences("stcdata", Context.MODE_PRIVATE);
        storedRate = preferences.getString("tax_rate", "");

        // Prefills the rate last saved by compareRates, or leaves the field empty on first run.
        taxET.setText(storedRate);

        taxTextView = (TextView) findViewById(R.id.taxTV);
        totalTextView = (TextView) findViewById(R.id.totalTV);

        privacyPolicyTextView = (TextView) findViewById(R.id.privacyTV);

        preferences = getSharedPreferences("stcdata", 0);
        donatePreviousCheck = preferences.getString("donated", "nodata");
        // On "nodata", hasDonated stays false until the billing check in onServiceConnected
        // updates it.
        if(donatePreviousCheck.equals("yesdonated")){
            hasDonated = true;
        }
        else if(donatePreviousCheck.equals("nodonated")){
            hasDonated = false;
        }
        // Runs with the cached flag; checkPastDonations calls it again once Play has answered.
        handleShowingAds();

        donateBtn = (Button) findViewById(R.id.donateButton);
        donateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isDonateClicked) {
                    isDonateClicked = true;
                    DonateDialogFragment dialogFragment = new DonateDialogFragment();
                    dialogFragment.show(getSupportFragmentManager(), "donate");

                    Bundle bundle = new Bundle();
                    bundle.putString("donate_clicked", "Pressed");
                    bundle.putString("hasDonated", String.valueOf(hasDonated));
                    mFirebaseAnalytics.logEvent("donationPress", bundle);
                }
            }
        });

        findRateBtn = (Button) findViewById(R.id.findRateButton);
        findRateBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The analytics event below is logged on every tap, even when a lookup is already
                // running and nothing new starts.
                if(!isFindRateClicked) {
                    isFindRateClicked = true;
                    getLocation();
                }

                Bundle bundle = new Bundle();
                bundle.putString("findrate_clicked", "Pressed");
                mFirebaseAnalytics.logEvent("ratePress", bundle);
            }
        });

        submitBtn = (Button) findViewById(R.id.submitButton);
        submitBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submit();
            }
        });

        clearBtn = (Button) findViewById(R.id.clearButton);
        clearBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clear();
            }
        });

        taxET.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Submits on a hardware Enter key or the keyboard's Done action; returning false
                // also leaves the event to default handling.
                if ((event != null && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                || actionId == EditorInfo.IME_ACTION_DONE){
                    submit();
                }
                return false;
            }
        });

        int orientation = this.getResources().getConfiguration().orientation;
        // In landscape the privacy link is hidden; in portrait, LinkMovementMethod makes the links
        // in its text tappable.
        if(orientation == Configuration.ORIENTATION_LANDSCAPE){
            privacyPolicyTextView.setVisibility(View.GONE);
        }
        else{
            privacyPolicyTextView.setMovementMethod(LinkMovementMethod.getInstance());
            privacyPolicyTextView.setVisibility(View.VISIBLE);
        }
    }

    // calculates the total
    public void submit(){

        // Every validation failure returns both entries as -999.0, so the check below skips the
        // calculation and the logging on any error.
        double retVal[] = readyToCalculate();

        if(retVal[0] != -999.0 || retVal[1] != -999.0) { //if there are no errors
            compareRates(retVal[1]);
            calculate(retVal);

            Bundle bundle = new Bundle();
            bundle.putString("added_tax", String.valueOf(retVal[1]));
            bundle.putString("added_price", String.valueOf(retVal[0]));
            bundle.putString("current_taxtotal", String.valueOf(totalTax));
            bundle.putString("current_pricetotal", String.valueOf(totalPrice));
            mFirebaseAnalytics.logEvent("calculatePress", bundle);
        }
    }

    /*
     * ensures the user cannot calculate
     * until an input value has been typed
     * into each widget
     */
    public double[] readyToCalculate(){

        // -999.0 marks a missing or unparsable value; index 0 is the price and index 1 the tax
        // rate in percent.
        double[] returnVal = {-999.0, -999.0};

        String price = priceET.getText().toString();
        String taxRate = taxET.getText().toString();

        if(price.equals("")){
            priceET.setError("Can't leave this field blank!");
            priceET.requestFocus();
            return returnVal;
        }

        else if(taxRate.equals("")){
            taxET.setError("Can't leave this field blank!");
            taxET.requestFocus();
            return returnVal;
        }

        else {
            // parsedET tracks which field is being parsed, so the error lands on the price field
            // if the first parse throws and on the tax field if the second one does.
            EditText parsedET = priceET;
            try {
                returnVal[0] = Double.parseDouble(price);
                parsedET = taxET;
                returnVal[1] = Double.parseDouble(taxRate);
            } catch (NumberFormatException e) {
                parsedET.setError("Not a valid number!");
                parsedET.requestFocus();
                // The tax entry is still -999.0 here because its parse never completed, so setting
                // the price entry makes the whole result read as an error.
                returnVal[0] = -999.0;
            }
            return returnVal;
        }
    }

    /*
     * runs at each calculation to ensure that
     * the stored tax rate is optimized to the
     * tax rate last used within the application
     */
    public void compareRates(double rateUsed){
        // The rate is compared and stored as a string of the double, so a typed "8" is saved as
        // "8.0"; when the rate is equal, nothing is written.
        if(!storedRate.equals(""+rateUsed)){

            SharedPreferences sharedPref = mContext.getSharedPreferences("stcdata", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPref.edit();

            editor.putString("tax_rate", ""+rateUsed);
            editor.apply();
        }
    }

    // adds the total tax and price
    public void calculate(double[] money){
        double price = money[0];
        double tax = money[1];

        // tax is a percentage: a price of 19.99 at rate 6 gives taxitem 1.1994 and total 21.1894.
        double taxitem = price * tax / 100;
        double total = taxitem + price;

        // Scaling by 100, adding 0.5 and truncating with the int cast rounds to cents, half up for
        // non-negative sums. Starting from zero, 21.1894 becomes 2118.94, then 2119.44, then 2119,
        // then 21.19, and the tax of 1.1994 becomes 1.20 the same way.
        totalPrice = (totalPrice + total) * 100;
        totalPrice = (double) (int) (totalPrice + 0.5) / 100;

        totalTax = (totalTax + (taxitem)) * 100;
        totalTax = (double) (int) (totalTax + 0.5) / 100;

        // Locale.US keeps a dot as the decimal separator whatever the device locale.
        String totalTaxStr = "Total Tax: $" + String.format(Locale.US, "%.2f", totalTax);
        String totalPriceStr = "Total Price: $" + String.format(Locale.US, "%.2f", totalPrice);

        taxTextView.setText(totalTaxStr);
        totalTextView.setText(totalPriceStr);

        // Only the price is cleared, so the same tax rate stays ready for the next item.
        priceET.setText("");

    }

    // clears the totals and text in the element boxes
    public void clear(){
        totalPrice = 0.00;
        totalTax = 0.00;

        // The tax rate field is left as it is; only the totals and the price reset.
        priceET.setText("");

        String totalTaxStr = "Total Tax: $" + String.format(Locale.US, "%.2f", totalTax);
        String totalPriceStr = "Total Price: $" + String.format(Locale.US, "%.2f", totalPrice);

        taxTextView.setText(totalTaxStr);
        totalTextView.setText(totalPriceStr);

        Bundle bundle = new Bundle();
        bundle.putString("cleared", "Pressed");
        mFirebaseAnalytics.logEvent("clearPress", bundle);
    }

    /**
     * This marks location as available once Google Services
     * has connected.
     */

    @Override
    public void onConnected(Bundle connectionHint) {
        isLocationAvailable = true;
    }

    /**
     * Returns null when Play services has not connected; otherwise it returns an array whose
     * entries stay null unless a last known location was found. A permission request is answered
     * asynchronously in onRequestPermissionsResult, which calls this method again after a grant.
     */
    public String[] getLocation() {
        if(!isLocationAvailable) {
            getRateNoLocation();
            return null;
        }
        String[] coords = new String[2];
        if (ActivityCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_COARSE_LOCATION);
        }
        else {
            // getLastLocation only reports a cached fix and can return null, in which case the zip
            // code dialog is used instead.
            Location mLastLocation = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);

            if (mLastLocation != null) {
                coords[0] = String.valueOf(mLastLocation.getLatitude());
                coords[1] = String.valueOf(mLastLocation.getLongitude());
                getRateFromLocation(coords);

                Bundle bundle = new Bundle();
                bundle.putString("findrate_clicked", "Pressed");
                bundle.putString("method", "Used location services.");
                mFirebaseAnalytics.logEvent("findratePressed", bundle);
            }
            else{
                getRateNoLocation();
            }
        }
        return coords;
    }

    /**
     * This creates a dialog if there is no location available.
     */

    public void getRateNoLocation(){
        FragmentManager fm = getSupportFragmentManager();
        ZipcodeDialogFragment zipcodeFragment = new ZipcodeDialogFragment();
        // commitAllowingStateLoss lets the dialog be added even after the activity state has been
        // saved, and executePendingTransactions adds it right away rather than later.
        fm.beginTransaction().add(zipcodeFragment, "zipcode").commitAllowingStateLoss();
        fm.executePendingTransactions();

        Bundle bundle = new Bundle();
        bundle.putString("findrate_clicked", "Pressed");
        bundle.putString("method", "No location services.");
        mFirebaseAnalytics.logEvent("findratePressed", bundle);
    }

    /**
     * This gets the tax rate from the rate finder API based on the latitude
     * and longitude of the user's location.
     */

    public void getRateFromLocation(String[] loc){
        // The dialog is dismissed by whichever callback finishes the lookup, or by onPause, which
        // also clears the field; that is why later code checks it for null.
        progress = new ProgressDialog(this);
        progress.setTitle("Finding Tax Rate");
        progress.setMessage("Finding your location...");
        progress.setCancelable(false);
        progress.show();
        if(loc != null) {
            ZipCodeFinder zipCodeFinder = new ZipCodeFinder(loc, mContext);
            zipCodeFinder.getZipCode(new ServerCallback() {
                @Override
                public void onSuccess(String zipCode) {
                    // An empty zip code means the lookup failed, so the guard is cleared and the
                    // user is offered the zip code dialog instead.
                    if (zipCode.equals("")) {
                        isFindRateClicked = false;
                        progress.dismiss();
                        Toast.makeText(MainActivity.this, "There was an error getting the zipcode.", Toast.LENGTH_LONG).show();
                        getRateNoLocation();
                    }
                    else {
                        // Storing the zip code lets the rate lookup be restarted through
                        // positiveZipDialogClick if the activity is recreated before it returns.
                        tempZipCodeHolder = zipCode;
                        if (progress != null && progress.isShowing()) {
                            progress.setMessage("Getting tax rate...");
                        }

                        TaxRateFinder taxRateFinder = new TaxRateFinder(zipCode, mContext);
                        taxRateFinder.getTaxRate(new ServerCallback() {
                            @Override
                            public void onSuccess(String taxRate) {
                                // An empty rate means failure; the rate field is left unchanged
                                // and the pending zip code is dropped.
                                if (taxRate.equals("")) {
                                    isFindRateClicked = false;
                                    progress.dismiss();
                                    Toast.makeText(MainActivity.this, "There was an error getting the tax rate.", Toast.LENGTH_LONG).show();
                                    tempZipCodeHolder = "";
                                } else {
                                    isFindRateClicked = false;
                                    taxET.setText(taxRate);
                                    // A found rate is shown and saved as the new default through
                                    // compareRates.
                                    compareRates(Double.parseDouble(taxRate));
                                    tempZipCodeHolder = "";
                                    if (progress != null && progress.isShowing()) {
                                        progress.dismiss();
                                    }
                                }
                            }
                        });
                    }
                }
            });
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {}

    @Override
    public void onConnectionFailed(@NonNull ConnectionResult connectionResult) {}

    @Override
    protected void onStart() {
        // The client connects on every start and disconnects in onStop, so onConnected can mark
        // location as available each time the screen becomes visible.
        mGoogleApiClient.connect();
        super.onStart();
    }

    @Override
    public void onPause(){
        super.onPause();

        if(progress != null && progress.isShowing()) {
            progress.dismiss();
        }

        // Clearing the field lets the lookup callbacks see that the dialog is gone.
        progress = null;
    }

    @Override
    protected void onStop() {
        mGoogleApiClient.disconnect();
        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if(mService != null) {
            // Unbinds only when the service has connected, pairing with the bindService call in
            // onCreate.
            unbindService(mServiceConn);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if(requestCode == MY_PERMISSIONS_REQUEST_COARSE_LOCATION) {
            // A grant retries getLocation, which now passes the permission check; a denial or an
            // empty result falls back to the zip code dialog.
            if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                getLocation();
            else{
                getRateNoLocation();
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstance){
        super.onSaveInstanceState(savedInstance);

        savedInstance.putDouble("TOTAL_TAX", totalTax);
        savedInstance.putDouble("TOTAL_PRICE", totalPrice);

        // Pending network requests are cancelled before recreation; the saved zip code is what
        // lets the rate lookup start again afterwards.
        VolleyRequests.getInstance(MainActivity.this).cancelRequest();
        savedInstance.putString("tempZipCode", tempZipCodeHolder);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstance){
        super.onRestoreInstanceState(savedInstance);
        totalTax = savedInstance.getDouble("TOTAL_TAX");
        totalPrice = savedInstance.getDouble("TOTAL_PRICE");
        // getString returns null when the key is absent, which updateResultUIOnRotation checks
        // for.
        tempZipCodeHolder = savedInstance.getString("tempZipCode");
        updateResultUIOnRotation();
    }

    /**
     * This updates the UI after orientation change and resumes a
     * pending tax rate lookup for a zip code.
     */

    public void updateResultUIOnRotation(){
        String totalTaxStr = "Total Tax: $" + String.format(Locale.US, "%.2f", totalTax);
        String totalPriceStr = "Total Price: $" + String.format(Locale.US, "%.2f", totalPrice);

        taxTextView.setText(totalTaxStr);
        totalTextView.setText(totalPriceStr);

        // A non-empty zip code means recreation cut off a lookup. It is rerun with no dialog to
        // dismiss, hence the null DialogInterface.
        if(tempZipCodeHolder != null && !tempZipCodeHolder.equals("")){
            positiveZipDialogClick(tempZipCodeHolder, null);
        }
    }

    /**
     * This goes into Android billing services to make the user's
     * purchase.
     */

    public void purchaseDonation(int type){
        // Types 1, 3 and 5 each pick a product id. The first purchase uses the plain ids and later
        // ones use the consumable variants, which onActivityResult consumes so they can be bought
        // again; any other type leaves the id empty.
        String getDonationAmount = "";
        if(!hasDonated) {
            if (type == 1) {
                getDonationAmount = "donate";
            } else if (type == 3) {
                getDonationAmount = "donate2";
            } else if (type == 5) {
                getDonationAmount = "donate3";
            }
        }
        else{
            if (type == 1) {
                getDonationAmount = "donateconsume";
            } else if (type == 3) {
                getDonationAmount = "donate2consume";
            } else if (type == 5) {
                getDonationAmount = "donate3consume";
            }
        }
        Bundle buyIntentBundle = null;
        try {
            // Asks billing API version 3 for a purchase intent for an in-app product with an empty
            // developer payload; the service must already be bound.
            buyIntentBundle = mService.getBuyIntent(3, getPackageName(), getDonationAmount, "inapp", "");
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");

        try {
            // Request code 1001 is what onActivityResult matches to recognise the purchase result.
            startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(),
                    Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
        } catch (IntentSender.SendIntentException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * This takes the user's response from the purchase dialog and
     * adjusts settings if needed.
     */

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data){
        // Nothing happens when the purchase flow is cancelled or returns no data.
        if(resultCode != RESULT_CANCELED && data != null) {
            if (requestCode == 1001) {
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                if (resultCode == RESULT_OK) {
                    try {
                        JSONObject jsonObject = new JSONObject(purchaseData);
                        // The purchase token is what consumePurchase needs to consume the item.
                        String donationKey = jsonObject.getString("purchaseToken");

                        // Consumable variants are the only ones bought once hasDonated is true, so
                        // they are the only ones consumed; a first donation stays owned and keeps
                        // appearing in checkPastDonations.
                        if(hasDonated) {
                            consumeDonation(donationKey);
                        }

                        // Rechecks owned purchases so the cached flag and the ad visibility
                        // reflect the new donation.
                        checkPastDonations();
                        Toast.makeText(this, "Thanks for your donation!!!", Toast.LENGTH_LONG).show();
                    } catch (JSONException e) {
                        // When the JSON can't be read, the user is still thanked, but nothing is
                        // consumed or rechecked.
                        Toast.makeText(this, "Thanks for your donation!!", Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    /**
     * This gets the donations for this app from Google Play.
     */

    public void checkPastDonations(){
        Bundle getItems = null;
        try {
            // Queries owned in-app items with billing API version 3 and no continuation token, so
            // only the first page of results is read.
            getItems = mService.getPurchases(3, getPackageName(), "inapp", null);
        } catch (RemoteException e) {
            e.printStackTrace();
        }
        int response = getItems.getInt("RESPONSE_CODE");
        // Response code 0 means success; on any other code, the cached flag and the ads are left
        // as they were.
        if(response == 0){
            ArrayList<String> ownedSkus = getItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
            ArrayList<String> purchaseDataList = getItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String>  signatureList = getItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            String continuationToken = getItems.getString("INAPP_CONTINUATION_TOKEN");

            // Any owned item counts as a donation and is cached as "yesdonated"; an empty list
            // caches "nodonated".
            if(purchaseDataList.size() >= 1){
                SharedPreferences sharedPref = mContext.getSharedPreferences("stcdata", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                editor.putString("donated", "yesdonated");
                editor.apply();

                hasDonated = true;
            }
            else{
                SharedPreferences sharedPref = mContext.getSharedPreferences("stcdata", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPref.edit();

                editor.putString("donated", "nodonated");
                editor.apply();

                hasDonated = false;
            }
            handleShowingAds();
        }
    }

    /**
     * This consumes the in-app products on Google Play based on the donation
     * amount the user selected.
     */

    public void consumeDonation(final String donationKey){
        // consumePurchase is a blocking call to the billing service, so it runs on a new thread
        // rather than on the UI thread.
        Thread thread = new Thread(){
            @Override
            public void run() {
                try {
                    mService.consumePurchase(3, getPackageName(), donationKey);
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
            }
        };
        thread.start();
    }

    /**
     * This initiates AdMob and reacts to the user's past donations
     * on Google Play.
     */

    public void handleShowingAds(){
        // Loads a banner only for users who have not donated; for donors, the ad view is hidden.
        mAdView = (AdView) findViewById(R.id.adView);
        if(!hasDonated) {
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        }
        else{
            if(mAdView != null){
                mAdView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void oneDollar() {
        // Each callback maps the amount of the button tapped in DonateDialogFragment to the type
        // purchaseDonation expects.
        purchaseDonation(1);
    }

    @Override
    public void threeDollar() {
        purchaseDonation(3);
    }

    @Override
    public void fiveDollar() {
        purchaseDonation(5);
    }

    @Override
    public void positiveZipDialogClick(String code, final DialogInterface dialogInterface) {
        // Recording the zip code first lets a recreated activity restart this same lookup; both
        // outcomes clear it again.
        tempZipCodeHolder = code;
        progress = new ProgressDialog(this);
        progress.setTitle("Finding Tax Rate");
        progress.setMessage("Getting tax rate...");
        progress.setCancelable(false);
        progress.show();
        TaxRateFinder taxRateFinder = new TaxRateFinder(code, mContext);
        taxRateFinder.getTaxRate(new ServerCallback() {
            @Override
            public void onSuccess(String taxRate) {
                if (taxRate.equals("")) {
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                    // dialogInterface is null when the lookup is resumed after recreation, since
                    // there is then no zip dialog to close.
                    if (dialogInterface != null) {
                        dialogInterface.dismiss();
                    }
                    tempZipCodeHolder = "";
                    Toast.makeText(MainActivity.this, "There was an error getting the tax rate.", Toast.LENGTH_LONG).show();

                } else {
                    taxET.setText(taxRate);
                    compareRates(Double.parseDouble(taxRate));
                    tempZipCodeHolder = "";
                    if (progress != null && progress.isShowing()) {
                        progress.dismiss();
                    }
                    if (dialogInterface != null) {
                        dialogInterface.dismiss();
                    }
                }
            }
        });
    }
}
