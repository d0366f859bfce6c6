/*
 * Shows a login dialog with two ways in: a username and password sent to a configured URL, or the
 * DocCheck login activity. onCreateView reads the login settings from app.loginProvider, wires the
 * buttons and prefills the fields from default shared preferences. performLogin checks the input,
 * fills the URL template and starts LoginTask, which logs in on a background thread, saves or
 * drops remembered credentials, then runs the callback and closes the dialog, or shows a toast.
 * The DocCheck result arrives in onActivityResult, which either logs in externally or shows an
 * error kept in errorMessage. onCreateView must run before performLogin, since it sets the
 * template, progress dialog, checkbox and preferences.
 */
package de.seltatec.android.view.login;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.doccheck.apploginsdk.DocCheckLoginActivity;

import de.seltatec.android.core.security.WebserviceAccessValidator;
import de.seltatec.android.core.utils.UIUtils;
import de.seltatec.android.core.utils.encryption.XOREncryption;
import de.seltatec.android.core.utils.network.WebUtils;
import de.seltatec.android.view.common.DefaultDialogFragment;

import eu.toa.toaeurope.R;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.json.JSONException;

import org.apache.commons.lang3.StringUtils;

public class LoginDialogFragment extends DefaultDialogFragment {

	 private CheckBox rememberCheckBox;
	 private EditText usernameField;
	 private EditText passwordField;
	 /**
	  * Static, so every instance shares it; it is assigned in each onCreateView and read by
	  * LoginTask on its background thread.
	  */
	 private static SharedPreferences preferences;
	 protected ProgressDialog progressDialog;
	 /**
	  * May be null; on success of either login path it runs before notifyLoginChanged and dismiss.
	  */
	 private Runnable loginCallback;
	 private String description = "";
	 /**
	  * Holds the placeholders [USERID], [PASSWORD], [APPID] and [APPVERSION]; stays "" until
	  * onCreateView reads the "Url" setting.
	  */
	 private String loginUrlTemplate = "";
	 private boolean showLegalLinks = false;
	 /**
	  * Last DocCheck error, kept so a recreated view shows it again; startDocCheckLogin clears it.
	  */
	 private String errorMessage = "";
	 /**
	  * Bound to the DocCheck error text (text_error_doccheck); performLogin uses a separate local
	  * view, text_error.
	  */
	 private TextView errorView;
	 
	 /**
	  * The id goes into the arguments bundle so it survives fragment recreation; nothing in this
	  * class reads it back.
	  */
	 public static LoginDialogFragment newInstance(int appComponentId) {
		 LoginDialogFragment dialog = new LoginDialogFragment();
		 Bundle args = new Bundle();
	 	 args.putInt("appComponentId", appComponentId);
	 	 dialog.setArguments(args);
	   return dialog;
	 }
	 
	 public void setLoginCallback(Runnable callback) {
		 this.loginCallback = callback;
	 }
	 
	 private void performLogin() {
		 // This local shadows the errorView field and targets the password form's own error text.
		 TextView errorView = (TextView) getDialog().findViewById(R.id.text_error); 
		 errorView.setVisibility(View.INVISIBLE);
		 
		 EditText userNumberEdit = (EditText) getDialog().findViewById(R.id.edit_usernumber); 
	     String userNumber = userNumberEdit.getText().toString();
	     EditText passwordEdit = (EditText) getDialog().findViewById(R.id.edit_password);
	     String password = passwordEdit.getText().toString();
	     
	     String errorMessage = "Bitte füllen Sie alle Felder aus!";
	     
	     // isEmpty accepts whitespace, so "  " passes this check.
	     if (StringUtils.isEmpty(userNumber) || StringUtils.isEmpty(password)) {
			 errorView.setText(errorMessage);
			 errorView.setVisibility(View.VISIBLE);
			 return;
	     }
	     
		// login needs an internet connection
		if (WebUtils.isNetworkAvailable(getActivity()) == false) {
			errorMessage = getResources().getString(R.string.lvb_common_error_no_internet_connection);
			 errorView.setText(errorMessage);
			 errorView.setVisibility(View.VISIBLE);
			 return;
		} else {
			try {
				// Each value is URL-encoded as UTF-8. URLEncoder turns a space into '+', so the
				// password also maps '+' to "%20": "a b+c" becomes "a+b%2Bc" and then "a%20b%2Bc".
				// A literal '+' is already "%2B" and is not hit. The username keeps its '+'.
				String httpUrl = loginUrlTemplate
						.replace("[USERID]", URLEncoder.encode(userNumber, "UTF-8"))
						.replace("[PASSWORD]", URLEncoder.encode(password, "UTF-8").replace("+", "%20"))
						.replace("[APPID]", URLEncoder.encode(app.getPackageName(), "UTF-8"))
						.replace("[APPVERSION]", URLEncoder.encode(app.getVersionName(), "UTF-8"));
				
				// A URL that already has a query string passes null as the third argument; one
				// without passes the names "username" and "password".
				if (httpUrl.contains("?")) {
					httpUrl = WebserviceAccessValidator.createValidatedUrl(httpUrl,
						app.configuration.getWebserviceKey(), null);
				} else {
					httpUrl = WebserviceAccessValidator.createValidatedUrl(httpUrl,
							app.configuration.getWebserviceKey(), new ArrayList<String>(Arrays.asList("username", "password")));
				}
				// execute gets no arguments; the task uses the values given to its constructor.
				new LoginTask(httpUrl, userNumber, password).execute();
				return;
			} catch (UnsupportedEncodingException e) {
				Log.e("READERAPP", "could not create login url: "+ Log.getStackTraceString(e));
				
			} 
		}
	 }
	 
	 private class LoginTask  extends AsyncTask<String, Void, Void> {
		 
			/**
			 * Written in doInBackground and read in onPostExecute on the UI thread; null means the
			 * login succeeded.
			 */
			private Exception error;
			private String url;
			private String username;
			private String password;
			
			public LoginTask(String url, String username, String password) {
				this.url = url;
				this.username = username;
				this.password = password;
			}
		 	
		 	@Override
			protected void onPreExecute() {
				progressDialog.setMessage("Onlinezugriff läuft...");
				progressDialog.setIndeterminate(true);
		        // Not cancelable, so the user cannot act on the dialog until onPostExecute
		        // dismisses it.
		        progressDialog.setCancelable(false);
		        progressDialog.show();
		 	}
		 	
		 	@Override
			protected Void doInBackground(String... input) {
				try { 
					 HashMap<String, Object> loginData = new HashMap<String, Object>();
					 loginData.put("url", url);
					 loginData.put("username", username);
					 loginData.put("password", password);
					 
					 // Any exception thrown here or while writing preferences is caught below, so
					 // nothing gets saved after a failed login.
					 app.loginProvider.login(loginData);
					 this.error = null;
					 
					 // on successful login, remember the credentials
					 SharedPreferences.Editor editor = preferences.edit();
					 // The stored username is the one getCurrentUser reports, not the typed text.
					 // The password is stored XOR-encoded only when the setting SavePassword is
					 // true. Unchecking removes only login_username; onCreateView prefills a
					 // password only when a username is stored.
					 if (rememberCheckBox.isChecked()) {
						 editor.putString("login_username", app.loginProvider.getCurrentUser().getUserName());
						 if (app.loginProvider.getLoginSettings().optBoolean("SavePassword", false)) {
							 editor.putString("login_password", XOREncryption.xorString(password));
						 }
					 } else {
						 editor.remove("login_username");
					 }
					 // commit writes synchronously, which is acceptable here because this runs off
					 // the UI thread.
					 editor.commit();
				} catch (Exception error) {
					this.error = error;
				}
				
				return null;
			}
			
			@Override
			protected void onPostExecute(Void result) {
				progressDialog.dismiss();
				
				// On success: callback, then notifyLoginChanged, then dismiss. On failure the
				// exception message is shown as a toast and the dialog stays open for another try.
				if (this.error == null) {
					if (loginCallback != null) {
						loginCallback.run();
					}
					app.loginProvider.notifyLoginChanged();
					dismiss();
				} else {
					Log.e("READERAPP", "error during login: "+ error.getMessage());
					app.showToast(error.getMessage(), Toast.LENGTH_SHORT);
				}
			}
		 }
	 
	 /**
	  * Clears the old error in both the field and the view, so a recreated view does not show it
	  * again.
	  */
	 private void startDocCheckLogin() {
		 errorView.setVisibility(View.GONE);
		 errorMessage = "";
		 String loginID = "YOUR_DOCCHECK_LOGIN_ID";
		 String locale = "de";
		 Intent intent = new Intent( getActivity(),  DocCheckLoginActivity.class);
		 intent.putExtra("loginId",loginID);
		 intent.putExtra("language",locale);
		  
		 // 2208 must match the case in onActivityResult, or the result is ignored.
		 startActivityForResult(intent, 2208);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	  super.onActivityResult(requestCode, resultCode, data);
	  
	  switch (requestCode) {
	  	case 2208:
		  // make sure the request was successful
		  boolean loginResult = data.getBooleanExtra("LOGIN_RESULT", false);
		  
		  String profession = "";
		  // The country defaults to "Deutsch"; only "Schweiz" or "Oesterreich" replace it, and any
		  // other value is ignored.
		  String country = "Deutsch";
		  String errorMessage;
		  if (resultCode == Activity.RESULT_OK && loginResult == true)
		  {
		    
		    // on result ok read the url params
		    HashMap<String, List<String>> urlparams = (HashMap<String, List<String> >)data.getSerializableExtra("URLPARAMS");
		    
		    //find profession
		    Map<String,String> eventValues = new HashMap<String, String>();
		    // Only the first value of each key is used. For example {profession:[X],
		    // country:[Schweiz]} yields eventValues {X:"1", Schweiz:"1"}, which is passed to
		    // loginExternal.
		    Set<Entry<String, List<String>>> paramSet =  urlparams.entrySet();
		     for (Entry<String, List<String>> entry : paramSet) {
			    String podGuid =  entry.getKey();
			    List<String> params = entry.getValue();
			    
			    if (podGuid.equals("profession") && params.size()>0) {
			    	profession = params.get(0);
			    	eventValues.put(profession, "1");
			    } else if (podGuid.equals("country") && params.size()>0) {
			    	if (params.get(0).equals("Schweiz") || params.get(0).equals("Oesterreich")) {
			    		country = params.get(0);
			    	}
			    }
		     }
		     eventValues.put(country, "1");
			 // Trace: without a profession param, profession is "" and country is "Deutsch". The
			 // first check picks the combined message; the country check then replaces it with the
			 // profession-only message, and that one is shown.
			 if ( StringUtils.isEmpty(profession) || StringUtils.isEmpty(country)) {
				 // not allowed -> show error
				 Log.d("READERAPP","-----> login error, resulting profession: " + profession + ", country: " + country);
				 if (StringUtils.isNotEmpty(profession)) {
					 errorMessage = "Leider sind die Inhalte der Exemplum-App für Angehörige Ihres Landes nicht zugänglich.";
				 } else {
					 errorMessage = "Leider sind die Inhalte der Exemplum-App für Angehörige Ihrer Berufsgruppe und Ihres Landes nicht zugänglich.";
				 }
				 if (StringUtils.isNotEmpty(country)) {
					 errorMessage = "Leider sind die Inhalte der Exemplum-App für Angehörige Ihrer Berufsgruppe nicht zugänglich.";
				 }
			 } else {
				 // everything ok
				 app.loginProvider.loginExternal("DocCheck-Nutzer", "", "-1", eventValues);
				 // Same order as the password path; the return skips showing an error.
				 if(this.loginCallback != null) {
					 this.loginCallback.run();
				 }
			 	 app.loginProvider.notifyLoginChanged();
				 dismiss();
				 return;
			 }
		  } else {
			 // Reached when the activity was not RESULT_OK or LOGIN_RESULT was false or missing.
			 errorMessage = "Fehler beim Login.";
		  }
		
		  // Stored so onCreateView shows the message again if the view is rebuilt.
		  this.errorMessage = errorMessage;
		  
		  errorView.setText(errorMessage);
		  errorView.setVisibility(View.VISIBLE);
		  break;
	  	default:
	  		break;
	  }
	}
	 
	 @Override
	 public void onCreate(Bundle savedInstanceState) {
	     super.onCreate(savedInstanceState);
	     
	     // Fullscreen without a title unless the device_size resource is "XLARGE" and login is
	     // optional; onCreateDialog repeats the same test.
	     if(getResources().getString(R.string.device_size).equals("XLARGE")==false||app.loginProvider.isLoginMandatory()){
		     setStyle(STYLE_NORMAL, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
	     }
	 }
	 
	 @Override
	 public Dialog onCreateDialog(Bundle savedInstanceState) {
	     Dialog dialog = super.onCreateDialog(savedInstanceState);
	     if(getResources().getString(R.string.device_size).equals("XLARGE")==false||app.loginProvider.isLoginMandatory()){
		     // Android requires requestFeature before content is set, which holds here because
		     // onCreateDialog runs before the view from onCreateView is attached.
		     dialog.getWindow().requestFeature(Window.FEATURE_NO_TITLE);
		     dialog.getWindow().setFlags(LayoutParams.FLAG_FULLSCREEN, LayoutParams.FLAG_FULLSCREEN);
	     }
	     return dialog;
	 }
	 
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		 
		 try {
			// getString throws when a key is missing; if "Url" is missing, "Description" is not
			// read either, and both keep their earlier values ("" at first).
			this.showLegalLinks = app.loginProvider.isLoginMandatory();
			this.loginUrlTemplate = app.loginProvider.getLoginSettings().getString("Url");
			this.description = app.loginProvider.getLoginSettings().getString("Description");
		} catch (JSONException e) {
			Log.e("READERAPP","failed to read login settings text from configuration: "+ Log.getStackTraceString(e));
		}
		 
		View root = inflateDialogView(inflater, container, savedInstanceState, R.layout.login_dialog, "Anmeldung");
		
		LinearLayout loginLinks = (LinearLayout) root.findViewById(R.id.footer_login);
		
		TextView intro = (TextView) root.findViewById(R.id.text_intro);
		intro.setText(description);
		
		Button loginButton = (Button) root.findViewById(R.id.login_button_save);
		loginButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				LoginDialogFragment.this.performLogin();
			}
		});
		
		// doccheck
		TextView doccheckIntro = (TextView) root.findViewById(R.id.login_textview_doccheck);
		Button doccheckLoginButton = (Button) root.findViewById(R.id.login_button_doccheck);
		doccheckLoginButton.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				LoginDialogFragment.this.startDocCheckLogin();
			}
		});
		// Shows an error kept from an earlier DocCheck result, or hides the view.
		this.errorView = (TextView) root.findViewById(R.id.text_error_doccheck);
		if (StringUtils.isNotEmpty(this.errorMessage)) {
			errorView.setText(this.errorMessage);
			errorView.setVisibility(View.VISIBLE);
		} else {
			errorView.setVisibility(View.GONE);
		}
		
		this.rememberCheckBox = (CheckBox) root.findViewById(R.id.checkbox_login_remember);
		// A new progress dialog for each view; LoginTask depends on it being set.
		this.progressDialog = new ProgressDialog(getActivity());
 		this.rememberCheckBox = (CheckBox) root.findViewById(R.id.checkbox_login_remember);
		this.usernameField = (EditText) root.findViewById(R.id.edit_usernumber);
	    this.passwordField = (EditText) root.findViewById(R.id.edit_password);
	    
	    // initialize with stored preferences
	    LoginDialogFragment.preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
	    String storedUserName = LoginDialogFragment.preferences.getString("login_username", null);
	    String storedPassword = LoginDialogFragment.preferences.getString("login_password", null);
        // Prefills only when a username is stored; the password is decoded with the same xorString
        // call used to store it.
        if (StringUtils.isNotEmpty(storedUserName)) {
        	this.usernameField.setText(storedUserName);
	        // get stored password
	        this.passwordField.setText(StringUtils.isNotEmpty(storedPassword) ? XOREncryption.xorString(storedPassword) : "");
	        this.rememberCheckBox.setChecked(true);
        } else {
	        this.usernameField.setText("");
	        this.passwordField.setText("");
	        this.rememberCheckBox.setChecked(false);
        }
		
        UIUtils.styleCheckBox(this.rememberCheckBox, getActivity());
        
        // When login is mandatory, the toolbar is hidden and the imprint and terms buttons open
        // their URLs. The URLs are read at click time and default to "". Otherwise the legal
        // footer and the DocCheck controls are hidden.
        if(showLegalLinks) {
        	setToolbarVisibility(root, View.INVISIBLE);
        	
        	Button imprintButton = (Button) root.findViewById(R.id.login_button_imprint);
        	imprintButton.setOnClickListener(new OnClickListener() {
    	 		public void onClick(View v) {
    	 			String imprintUrl = app.loginProvider.getLoginSettings().optString("UrlImprint", "");
    	 			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(imprintUrl));
    	 			startActivity(intent);
    	 		}
    	 	});
        	Button termsButton = (Button) root.findViewById(R.id.login_button_terms);
        	termsButton.setOnClickListener(new OnClickListener() {
    	 		public void onClick(View v) {
    	 			String termsUrl = app.loginProvider.getLoginSettings().optString("UrlTerms", "");
    	 			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(termsUrl));
    	 			startActivity(intent);
    	 		}
    	 	});
     } else {
    	loginLinks.setVisibility(View.GONE);
    	
    	// hide doccheck
    	doccheckIntro.setVisibility(View.GONE);
    	doccheckLoginButton.setVisibility(View.GONE);
     }
	        
     // register button
     Button registerButton = (Button) root.findViewById(R.id.login_button_register);
     // A non-blank UrlRegister wins. Otherwise a non-blank UrlInfo relabels the button. Otherwise
     // the button is hidden; blank values count as missing.
     final String registerUrl = app.loginProvider.getLoginSettings().optString("UrlRegister", null);
     final String infoUrl = app.loginProvider.getLoginSettings().optString("UrlInfo", null);
     if (StringUtils.isNotBlank(registerUrl)) {
    	 registerButton.setOnClickListener(new OnClickListener() {
	 		public void onClick(View v) {
	 			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(registerUrl));
	 			startActivity(intent);
	 		}
	 	});
     } else if (StringUtils.isNotBlank(infoUrl)){
    	 // rename to show link to more information about how to get access
    	 registerButton.setText("Weitere Infos zur Anmeldung");
    	 registerButton.setOnClickListener(new OnClickListener() {
	 		public void onClick(View v) {
	 			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(infoUrl));
	 			startActivity(intent);
	 		}
	 	});
     } else {
    	 registerButton.setVisibility(View.GONE);
     }
     
     // reset password button
     Button resetPasswordButton = (Button) root.findViewById(R.id.login_button_reset_password);
     // The button stays visible only for a non-blank UrlResetPassword, which opens in the browser.
     final String resetPasswordUrl = app.loginProvider.getLoginSettings().optString("UrlResetPassword", null);
     if (StringUtils.isNotBlank(resetPasswordUrl)) {
    	 resetPasswordButton.setOnClickListener(new OnClickListener() {
    		 public void onClick(View v) {
    			 Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(resetPasswordUrl));
    			 startActivity(intent);
     		}
     	});
     } else {
    	 resetPasswordButton.setVisibility(View.GONE);
     }
     
        
		return root;
		
	}

}
