/*
 * Shows one Address passed in the launching Intent, with its company as title and its formatted
 * address as subtitle. It also shows e-mail and phone rows, each hidden when its value is blank.
 * Tapping a row's button or its text hands off to the system's mail composer or phone dialer. On
 * screens whose device_size resource is "XLARGE", the activity uses a white toolbar with a close
 * icon and a window sized to 75% of the display. Other screens get the app theme.
 */
package de.seltatec.android.view.locationfinder;

import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import de.seltatec.android.core.utils.UIUtils;
import de.seltatec.android.view.BasicActivity;

import eu.toa.toaeurope.R;

import org.apache.commons.lang3.StringUtils;

public class LocationFinderDetailActivity extends BasicActivity {

    /**
     * Decided once in onCreate from the device_size string resource. It selects both the theme and
     * the window sizing.
     */
    private boolean isTablet;

    /**
     * Filled from the "address" extra in onCreate and read by every action and display method
     * below.
     */
    private Location.Address address;

    private TextView titleView,subtitleView;
    private View emailLayout;
    private ImageButton emailButton;
    private TextView emailText;
    private View phoneLayout;
    private ImageButton phoneButton;
    private TextView phoneText;

    private void dialPhone(){
        // ACTION_DIAL only opens the dialer with the number filled in, so no call is placed
        // without the user confirming. The button is reachable only when showAddress found the
        // phone non-blank.
        Intent dialIntent = new Intent(Intent.ACTION_DIAL, Uri.fromParts("tel", address.phone, null));
        startActivity(dialIntent);
    }

    private void sendEmail(){
        // ACTION_SENDTO with a bare "mailto:" URI limits the chooser to mail apps. The recipient
        // goes in EXTRA_EMAIL, which expects a String array, and the subject is left empty.
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO);
        emailIntent.setData(Uri.parse("mailto:"));
        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{ address.email});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "");
        startActivity(emailIntent);
    }

    /**
     * Hiding blank rows with GONE means sendEmail and dialPhone can only be triggered with a
     * non-blank value. GONE also removes the row's space from the layout.
     */
    private void showAddress(){
        titleView.setText(address.company);
        subtitleView.setText(address.formatAddress());

        if(StringUtils.isNotBlank(address.email)){
            emailLayout.setVisibility(View.VISIBLE);
            emailText.setText(address.email);
        } else {
            emailLayout.setVisibility(View.GONE);
        }

        if(StringUtils.isNotBlank(address.phone)){
            phoneLayout.setVisibility(View.VISIBLE);
            phoneText.setText(address.phone);
        } else {
            phoneLayout.setVisibility(View.GONE);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        isTablet = getResources().getString(R.string.device_size).equals("XLARGE");
        if(!isTablet){
            // non-tablet devices use the regular app theme
            setTheme(R.style.AppTheme);
        }
        // setTheme has to run before super.onCreate and setContentView so that the theme applies
        // to the inflated layout.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.locationfinder_detail);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        setTitle("");

        if (isTablet){
            toolbar.setBackgroundColor(Color.WHITE);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.icon_close);

            DisplayMetrics displayMetrics = UIUtils.getDisplayMetrics(getBaseContext());
            // Integer division happens before scaling, so the result is rounded down to a multiple
            // of 75. For example, a width of 1080 px gives 1080/100 = 10, and 10 * 75 = 750 px,
            // rather than 810.
            getWindow().setLayout((displayMetrics.widthPixels / 100) * 75 , (displayMetrics.heightPixels / 100) * 75  );
            getSupportActionBar().setElevation(0);
        }

        // showAddress dereferences this without a check, so the launching Intent must carry an
        // Address under the key "address".
        address = getIntent().getParcelableExtra("address");

        titleView = (TextView) findViewById(R.id.textview_locationfinder_detail_title);
        subtitleView = (TextView) findViewById(R.id.textview_locationfinder_detail_subtitle);

        emailLayout = findViewById(R.id.layout_locationfinder_email);
        emailButton = (ImageButton) findViewById(R.id.imagebutton_locationfinder_email);
        emailText = (TextView) findViewById(R.id.textview_locationfinder_email);

        phoneLayout = findViewById(R.id.layout_locationfinder_phone);
        phoneButton = (ImageButton) findViewById(R.id.imagebutton_locationfinder_phone);
        phoneText = (TextView) findViewById(R.id.textview_locationfinder_phone);

        // The button and the text of each row are wired to the same action, so either tap works.
        emailButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });

        emailText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendEmail();
            }
        });

        phoneButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialPhone();
            }
        });

        phoneText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialPhone();
            }
        });

        // Runs last because it needs every view looked up above and the address read from the
        // Intent.
        showAddress();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow, which shows the close icon on tablets, just finishes this activity and
        // returns to the caller.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }
}
