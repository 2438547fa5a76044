/*
 * Collects registration details from five text fields, checks them on the UI thread, then sends
 * them to a server in a background task and reports the reply. A click reads the fields into the
 * activity's string fields only when the network is available. checkUserInput then runs its checks
 * in a fixed order and starts AsyncRegisterTask only if all of them pass. The task prepares a key
 * and credentials on the UI thread, builds a form-encoded query, retries the request in the
 * background, and maps the reply string to a toast or to a success dialog that closes the screen.
 */
package com.quaridor.assamkart.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.quaridor.assamkart.parser.AKJSONRequest;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

public class AKRegisterScreen extends Activity {
	
	EditText regNameEditText,regUnameEditText,regPassEditText1,regPassEditText2,regEmailEditText;
	Button goRegisterButton;
	/**
	 * Copies of the field text, taken on each click with network available; the checks and the
	 * task read these rather than the views, so they stay null until that first click.
	 */
	String name,uname,pass1,pass2,email;
	/**
	 * Created in onPreExecute and dismissed in the branches of onPostExecute, so it is shared
	 * across the task's phases.
	 */
	ProgressDialog progressDialog;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		setContentView(R.layout.register);
		
		regNameEditText = (EditText) findViewById(R.id.regNameEditText);
		regUnameEditText = (EditText) findViewById(R.id.regUnameEditText);
		regPassEditText1 = (EditText) findViewById(R.id.regPasswordEditText1);
		regPassEditText2 = (EditText) findViewById(R.id.regPasswordEditText2);
		regEmailEditText = (EditText) findViewById(R.id.regEmailEditText);
		goRegisterButton = (Button) findViewById(R.id.goRegisterButton);
		
		// Sizes each view to 80% of the screen width reported by AKApplication; for example, 1080
		// px gives (int)864.0 = 864 px.
		regNameEditText.getLayoutParams().width = (int)(((AKApplication)getApplication()).getScreenWidth()*0.80);
		regUnameEditText.getLayoutParams().width = (int)(((AKApplication)getApplication()).getScreenWidth()*0.80);
		regEmailEditText.getLayoutParams().width = (int)(((AKApplication)getApplication()).getScreenWidth()*0.80);
		regPassEditText1.getLayoutParams().width = (int)(((AKApplication)getApplication()).getScreenWidth()*0.80);
		regPassEditText2.getLayoutParams().width = (int)(((AKApplication)getApplication()).getScreenWidth()*0.80);
		goRegisterButton.getLayoutParams().width = (int)(((AKApplication)getApplication()).getScreenWidth()*0.80);
		
		goRegisterButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// When offline, nothing is read or checked and only a toast is shown.
				if(((AKApplication)getApplication()).isNetworkAvailable()){
					name = regNameEditText.getText().toString();
					uname = regUnameEditText.getText().toString();
					email = regEmailEditText.getText().toString();
					pass1 = regPassEditText1.getText().toString();
					pass2 = regPassEditText2.getText().toString();
					
					checkUserInput();
					
				}else{
					Toast.makeText(AKRegisterScreen.this, "Internet access is not available. Please connect to the internet", Toast.LENGTH_SHORT).show();
				}
			}
		});
		
	}
	
	
	public void checkUserInput(){
		// The order matters: emptiness is checked before whitespace, which is checked before the
		// password match and then the email format, so the first failing check decides the single
		// toast shown.
		if(!mandatoryFields()){
			Toast.makeText(AKRegisterScreen.this, "All fields are mandatory!!", Toast.LENGTH_SHORT).show();
		}else{
			if(checkTextForWhiteSpaces()){
				Toast.makeText(AKRegisterScreen.this, "Some fields have only blank spaces!!", Toast.LENGTH_SHORT).show();
			}else{

				if(checkPassword()){
					if(emailValidation()){
						new AsyncRegisterTask().execute();
					}else{
						Toast.makeText(AKRegisterScreen.this, "You have entered incorrect e-mail Id!!", Toast.LENGTH_SHORT).show();
					}
				}else {
					Toast.makeText(AKRegisterScreen.this, "Password not matching!!", Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	
	public boolean checkTextForWhiteSpaces(){
		boolean found = false;
		
		// Only the name and user name are trimmed; a name of "   " passes mandatoryFields because
		// it is not empty, but it trims to length 0, so this returns true.
		if(name.trim().length() == 0 || uname.trim().length() == 0){
			found = true;
		}
		return found;
	}
	
	public boolean checkPassword(){
		boolean match = false;
		
		// The comparison is exact and case-sensitive; two empty strings would match, but
		// mandatoryFields has already rejected those.
		if(pass1.equals(pass2)){
			match = true;
		}
		return match;
	}
	
	public boolean mandatoryFields(){		
		// "Empty" here means length zero, so a field holding only spaces counts as filled.
		return !name.equals("") && !uname.equals("") && !pass1.equals("") &&  !pass2.equals("") && !email.equals("");
	}
	
	public boolean emailValidation() {
		boolean bflag = false;
		try {
			if (email.length() != 0) {
				Pattern emailPattern = Patterns.EMAIL_ADDRESS;
				// matches() requires the whole string to fit Patterns.EMAIL_ADDRESS, so trailing
				// extra text makes the check fail.
				bflag = emailPattern.matcher(email).matches();

			}
		} catch (Exception e) {
		}
		return bflag;
		
	}
	
	private class AsyncRegisterTask extends AsyncTask<Void, Void, String>{

		/**
		 * These are set in onPreExecute on the UI thread and read later in doInBackground.
		 */
		String secKey, encUserName, encPassword;
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressDialog = ProgressDialog.show(AKRegisterScreen.this, "AssamKart", "Registering user...");
			// The same key is passed to both encryptData calls and is also sent as skey in the
			// query.
			secKey = ((AKApplication)getApplication()).randomString(24);
			encUserName = ((AKApplication)getApplication()).encryptData(uname,secKey);
			encPassword = ((AKApplication)getApplication()).encryptData(pass1, secKey);			
		}
		
		@Override
		protected String doInBackground(Void... params) {
			String result= null;
			String query = null;
			AKJSONRequest akJsonRequest = new AKJSONRequest(AKRegisterScreen.this);
			
			try {
				// Each value is URL-encoded as UTF-8 and the pairs are joined with &. Every Java
				// platform supports UTF-8, so the catch is not expected to run.
				query =  "uname" + "=" + URLEncoder.encode(encUserName, "UTF-8") + "&" + "pass" + "=" + URLEncoder.encode(encPassword, "UTF-8") + "&"+ "email" + "=" + URLEncoder.encode(email, "UTF-8") + "&"+ "name" + "=" + URLEncoder.encode(name, "UTF-8") 
						  + "&"+ "did" + "=" + URLEncoder.encode(((AKApplication)getApplication()).getDeviceID(), "UTF-8")+"&"+ "skey" + "=" + URLEncoder.encode(secKey, "UTF-8") + "&" + "version" + "=" + URLEncoder.encode(String.valueOf(2), "UTF-8");
			
			} catch (UnsupportedEncodingException e1) {
			 }
			
			// Retry up to five times until the server returns a non-empty reply
			for(int i =0; i<5; i++){
				// The third argument is the attempt number, 1 through 5. The loop returns the
				// first reply that is neither null nor empty; after five such failures it returns
				// the last reply, which may be null or "".
				result = akJsonRequest.authenticateUserWithHttpUrlConn("https://store.example/register-app", query, i+1);
				if(result!=null && !result.equals("")){
					return result;
				}
				
			}
			return result;
		}
		
		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			try {
				if (result != null) {
					// These replies are matched exactly, except device_error, which is matched by
					// prefix because it carries extra text after a colon.
					if (result.equals("uname_error")) {
						progressDialog.dismiss();
						Toast.makeText(AKRegisterScreen.this, "User name already exists..!!", Toast.LENGTH_SHORT).show();
					} else if (result.equals("email_error")) {
						progressDialog.dismiss();
						Toast.makeText(AKRegisterScreen.this, "Email Id already exists..!!", Toast.LENGTH_SHORT).show();
					} else if(result.startsWith("device_error")){
						String key = "";
						// For example, "device_error:u1" gives key "u1", while a bare
						// "device_error" splits into one element, so key stays "".
						String[] afterSplit = result.split(":");
						if(afterSplit!=null && afterSplit.length > 1){
							key = afterSplit[1];
						}
						if(key==null || key.length() <= 0){
							key = "";
						}
						progressDialog.dismiss();
						Toast.makeText(AKRegisterScreen.this, "This device is already registered for user - "+ key, Toast.LENGTH_SHORT).show();
					} else if (result.equals("failure")) {
						progressDialog.dismiss();
						Toast.makeText(AKRegisterScreen.this, "Registration failed!!", Toast.LENGTH_SHORT).show();
					} else if (result.equals("success")) {
						progressDialog.dismiss();
						acknowledgeDialog();
					} else {
						// Any other reply that is not null, including "" after all retries, ends
						// up here.
						progressDialog.dismiss();
						Toast.makeText(AKRegisterScreen.this, "Error Occured!!", Toast.LENGTH_SHORT).show();
					}
			} else {
				// A null reply means every attempt returned null.
				progressDialog.dismiss();
				Toast.makeText(AKRegisterScreen.this, "Server not responding...Please try again later!!", Toast.LENGTH_SHORT).show();
			}
		} catch (Exception e) {
			Toast.makeText(AKRegisterScreen.this, "Server not responding...Please try again later!!", Toast.LENGTH_SHORT).show();
		}
	  }
	}
	
	/**
	 * Shown only for a "success" reply; its button cancels the dialog and finishes this activity.
	 */
	void acknowledgeDialog() {

		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setCancelable(true);
		builder.setTitle("AssamKart");
		builder.setMessage("You have registered successfully..Please activate your account by clicking the activation link send to your email address!!");
		builder.setPositiveButton("Go to login",new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
						finish();
					}
				});
		AlertDialog alert = builder.create();
		alert.show();
	}
}
