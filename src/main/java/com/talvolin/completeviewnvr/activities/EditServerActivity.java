/*
 * Edits or deletes one saved video server or proxy server, loaded by the id passed in the launch
 * intent or restored from saved state. Saving cleans the form fields, then a background thread
 * connects with the entered settings. The thread stores the result in the shared field tempServer
 * and posts a message that ends up in doWorkFromHandler. That method either shows certificate
 * dialogs, which can trust the certificate and run the thread again, or reports the outcome and
 * stores the server in the database and the application's in-memory collections. Deleting removes
 * the server from those collections and the database, along with any layout cells that use it.
 */
package com.talvolin.completeviewnvr.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.enums.CVServerType;
import com.talvolin.completeviewnvr.enums.CertificateValidity;
import com.talvolin.completeviewnvr.utils.CVProxyServer;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.CertificateManager;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.ServerDataSource;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;
import com.talvolin.completeviewnvr.utils.WeakHandler;
import com.talvolin.completeviewnvr.utils.X509CertificateHelper;

import java.security.KeyStoreException;
import java.security.cert.X509Certificate;

public class EditServerActivity extends Activity {

	/**
	 * Carries the finished connection attempt from ValidateServerThread to doWorkFromHandler; the
	 * message contents are never read, only its arrival matters.
	 */
	final Handler handler = new Handler(this);
	private AlertDialog alertDialog;
	/**
	 * Result of the latest connection attempt; written by the worker thread and read by
	 * doWorkFromHandler, the certificate dialogs and the save helpers.
	 */
	private CVServer tempServer;
	private EditText serverHostAddressTextField;
	private EditText serverHostPortTextField;
	private EditText serverUsernameTextField;
	private EditText serverPasswordTextField;
	private Spinner serverTypeSpinner;
	private CheckBox secureCheckBox;
	private Button serverSaveButton;
	private Button serverDeleteButton;
	private TouchViewMobile application;
	private ProgressDialog progressDialog;
	/**
	 * Set in onPause and cleared in onResume; while true, a finishing worker thread posts no
	 * message, so the result is neither saved nor reported and the progress dialog stays up.
	 */
	private boolean isPaused = false;
	/**
	 * Starts at -1, then comes from saved state or the intent extras; it is reused as the id of
	 * the rebuilt server, so the saved entry replaces the one being edited.
	 */
	private long serverId;
	/**
	 * The stored server being edited; onCreate finishes the activity when it is null.
	 */
	private CVServer existingServer;
	
	/**
	 * Shared by the save and delete buttons; it tells them apart by comparing the clicked view.
	 */
	private final View.OnClickListener buttonClickListener = new View.OnClickListener() {
		
		public void onClick(View v) {
			
			if (v.equals(serverSaveButton)) {
			
				//Remove all whitespace from the host address and port; trim the username and password.
				serverHostAddressTextField.setText(serverHostAddressTextField.getText().toString().replaceAll("\\s", ""));
				serverHostPortTextField.setText(serverHostPortTextField.getText().toString().replaceAll("\\s", ""));
				serverUsernameTextField.setText(serverUsernameTextField.getText().toString().trim());
				serverPasswordTextField.setText(serverPasswordTextField.getText().toString().trim());				
				
				// Only host, port and username are required, so an empty password passes. For
				// example, a port typed as "80 80" has already become "8080" here, while a port of
				// only spaces becomes "" and triggers this error.
				if ((serverHostAddressTextField.getText().toString().length() == 0) || (serverHostPortTextField.getText().toString()).length() == 0 || (serverUsernameTextField.getText().toString().length()) == 0) {
					// The dialog is reused between clicks and results; setButton replaces whatever
					// listener an earlier use attached to the OK button.
					if (alertDialog == null) {
						alertDialog = new AlertDialog.Builder(EditServerActivity.this).create();
						alertDialog.setIcon(R.drawable.ic_menu_about);		
					}		    		
					
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {}});			    
	    	    	alertDialog.setTitle("Error");
	    	    	alertDialog.setMessage("Host name / host port / username must not be blank.");
	    	    	alertDialog.show();
	    	    	
				} else {
					
					// Stays visible until doWorkFromHandler dismisses it after the thread posts
					// its result.
					progressDialog = new ProgressDialog(EditServerActivity.this);
					progressDialog.setMessage("Connecting to server. Please wait.");
					progressDialog.setTitle("");
			    	progressDialog.setIndeterminate(true);
			    	progressDialog.show();
			    	
					// The connect calls run off the click handler; the outcome comes back through
					// handler.
					ValidateServerThread validateServerThread = new ValidateServerThread();
					validateServerThread.start();
					
				}
			} else if (v.equals(serverDeleteButton)) {
				// existingServer cannot be null here, because onCreate only attaches this listener
				// after finding the server.
				if (existingServer.getServerType().equals(CVServerType.Server)) {
					application.servers.remove(serverId);
				} else {
					application.proxyServers.remove(serverId);
				}					
				
				ServerDataSource serverDataSource = ServerDataSource.getInstance();
				serverDataSource.deleteServerByServerId(serverId);				
				
				// Layout cells that point at the deleted server are dropped, and the current
				// layout is reloaded by its id so the in-memory copy no longer references it;
				// layoutDirty flags the layout as changed.
				CustomLayoutDataSource db = CustomLayoutDataSource.getInstance();
				db.removeAllCameraCellsWithServer(serverId);
				application.currentLayout = db.getLayoutByLayoutId(application.currentLayout.getLayoutId(), true);
				application.layoutDirty = true;
				
				Toast toast = Toast.makeText(EditServerActivity.this, "Server deleted successfully", Toast.LENGTH_SHORT);
 	 	    	toast.show();
				EditServerActivity.this.finish();
			}
		}
		
	};
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_server);
        
        application = (TouchViewMobile) getApplication();
      
        // Null when the activity was started without extras.
        Bundle params = this.getIntent().getExtras();
        
    	//Check for the server ID in the intent (ie.. if the user clicked Edit)
        serverId = -1;
        
        // Saved state wins over the intent, so after recreation the id comes from
        // onSaveInstanceState.
        if (savedInstanceState != null){
			params = savedInstanceState;
        }

        if (params != null) {
        	// Bundle.getLong returns 0 when the key is missing, so a bundle without "serverId"
        	// looks up server 0, not -1.
        	serverId = params.getLong("serverId");
        }      
     
        serverTypeSpinner = (Spinner)findViewById(R.id.serverTypeSpinner);  
        // The type cannot be changed while editing; the spinner only shows the stored type, and
        // ValidateServerThread reads it back to choose the class to build.
        serverTypeSpinner.setEnabled(false);
        
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(this, R.array.server_types, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        serverTypeSpinner.setAdapter(adapter);
		
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setIcon(R.drawable.ic_menu_about);
		
		// Unknown ids, including the default -1, give null and close the screen with a toast.
		existingServer = application.getServer(serverId);
		
		if (existingServer == null) {
			Toast toast = Toast.makeText(this, "Invalid server", Toast.LENGTH_SHORT);
 	    	toast.show();			
			this.finish();
		} else {
	    	// The spinner position is taken from the enum's getValue, so the order of the
	    	// server_types array must match those values.
	    	if (existingServer.getServerType().equals(CVServerType.Server))
				serverTypeSpinner.setSelection(CVServerType.Server.getValue(), true);
			else
				serverTypeSpinner.setSelection(CVServerType.Proxy.getValue(), true);
			
			serverSaveButton = (Button)findViewById(R.id.serverSaveButton);
			serverSaveButton.setText(R.string.button_save);
			serverSaveButton.setOnClickListener(buttonClickListener);
			
			serverDeleteButton = (Button)findViewById(R.id.serverDeleteButton);
			serverDeleteButton.setText(R.string.delete);
			serverDeleteButton.setOnClickListener(buttonClickListener);
			
			serverHostAddressTextField = (EditText)findViewById(R.id.serverHostAddressTextField);
			serverHostPortTextField = (EditText)findViewById(R.id.serverHostPortTextField);
			serverUsernameTextField = (EditText)findViewById(R.id.serverUsernameTextField);
			serverPasswordTextField = (EditText)findViewById(R.id.serverPasswordTextField);
			secureCheckBox = (CheckBox)findViewById(R.id.secureCheckbox);
					
			serverHostAddressTextField.setText(existingServer.getHostAddress());
			serverHostPortTextField.setText(existingServer.getHostPort());
			serverUsernameTextField.setText(existingServer.getUsername());
			serverPasswordTextField.setText(existingServer.getPassword());
			secureCheckBox.setChecked(existingServer.getSecure());
		}
    }
    
    @Override
    protected void onResume() {
        
        super.onResume();
        isPaused = false;
        
        application = (TouchViewMobile)getApplication();
        
        // When the application state is not valid, for example after the process was recreated,
        // the user goes back through SplashActivity and this screen closes.
        if(! application.isValid()) {
        	startActivity(new Intent(this, SplashActivity.class));
        	finish();        	
        }
        
    }
    
    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
    	
    	super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreate, where saved state takes precedence over the intent.
        savedInstanceState.putLong("serverId", serverId);
        
    }
    
    @Override
    protected void onPause() {
    	
        super.onPause();
        // Checked by ValidateServerThread before it posts its result.
        isPaused = true;
        
    }  
    
    /**
     * Reads the form, builds a fresh server object of the selected type with the current serverId,
     * connects, and stores it in tempServer before notifying handler.
     */
    private class ValidateServerThread extends Thread {

        public void run() {
        	
        	String hostAddress = serverHostAddressTextField.getText().toString();
        	String hostPort = serverHostPortTextField.getText().toString();
        	String username = serverUsernameTextField.getText().toString();
        	String password = serverPasswordTextField.getText().toString();
        	boolean secure = secureCheckBox.isChecked();
        	// Defaults to a plain server; only a spinner position equal to Proxy's value selects a
        	// proxy.
        	CVServerType serverType = CVServerType.Server;
        	
        	if (serverTypeSpinner.getSelectedItemPosition() == CVServerType.Proxy.getValue())
        		serverType = CVServerType.Proxy;
        	
        	if (serverType.equals(CVServerType.Server)) {
        		// Passing serverId keeps the id of the entry being edited, so saveServerOrProxy
        		// puts it back under the same key.
        		CVServer server = new CVServer(hostAddress, hostPort, username, password, secure, serverId);
        		server.connect();
        		tempServer = server;        		
        	} else {
        		CVProxyServer proxyServer = new CVProxyServer(hostAddress, hostPort, username, password, secure, serverId);
        		proxyServer.connect();
        		// Child servers reached here end up in proxyServer.servers, which
        		// doWorkFromHandler checks for an empty list.
        		proxyServer.connectToChildServers();
        		tempServer = proxyServer;
        	}
            
			// No message is sent while paused, so doWorkFromHandler does not run for this attempt.
			if( ! isPaused )
		        handler.sendEmptyMessage(0);
        
        }
        
    }
    
    // Static because this uses WeakReference to avoid memory leaks
	private static class Handler extends WeakHandler<EditServerActivity> {
		public Handler(EditServerActivity activity) {
			super(activity);
		}
		
		@Override
		public void handleMessage(EditServerActivity activity, Message msg) {
			// Forwards to the activity's method, passing the activity as the first parameter.
			activity.doWorkFromHandler(msg);	
		}
	}
	
	/**
	 * Handles a finished connection attempt: certificate problems are checked first, then validity
	 * and minimum version, and only a valid server that meets the version is saved.
	 */
	public void doWorkFromHandler(Message msg) {
		// The dialog is dismissed on every path, including the certificate paths that may start
		// another attempt with a new dialog.
		progressDialog.dismiss();
		
		if (alertDialog == null) {
			alertDialog = new AlertDialog.Builder(EditServerActivity.this).create();
			alertDialog.setIcon(R.drawable.ic_menu_about);		
		}
		
		// An untrusted certificate can be accepted by the user; any other validity failure only
		// shows an error with certificate details.
		if (tempServer.hasCertificateError()) {
			// Handle certificate error
			if (tempServer.getCertificateValidity() == CertificateValidity.Untrusted) {
				// If untrusted, show dialog asking user for decision
				showCertificateTrustDialog();
			} else {
				// Otherwise, show certain error
				showCertificateErrorDialog();
			}
		
		} else {
		
			CVProxyServer tempProxy = null;
		
			if (tempServer instanceof CVProxyServer)
				tempProxy = (CVProxyServer)tempServer;
			
			// A reachable server that fails this check falls to the error branch with the version
			// message.
			boolean minVersion = tempServer.meetsMinimumTouchViewRequirements();
			
			if (tempServer.isValid() && minVersion) {
				
				// On a clean save, OK closes the screen; the proxy branches below may replace this
				// listener or the message.
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						EditServerActivity.this.finish();
					}});	
				
				alertDialog.setTitle("Notice");
				alertDialog.setMessage(tempServer.getName() + " saved successfully!");	
				
				if (tempProxy != null) {
					
					//If there's a problem authenticating with the proxy server or connecting to any child servers, alert the user.
					boolean error = false;
						
					String alertMessage = "";
						
					// An empty child list still counts as a save, but the message warns that no
					// servers connected.
					if (tempProxy.servers.size() == 0) {
						error = true;	    	  
						String saved = getResources().getString(R.string.saved);
						String noServersConnectedWarning = getResources().getString(R.string.no_servers_connected);
						alertMessage = String.format(noServersConnectedWarning, saved);			    	  				    	  
							
						// Replaces the finishing listener, so the user stays on this screen after
						// the warning.
						alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
						  	public void onClick(DialogInterface dialog, int which) {
						  	  alertDialog.dismiss();
						  	}});
	
					} else if (tempProxy.hasLicenseError() || tempProxy.hasAuthenticationError()) {
						// Here the OK listener set above is kept, so the screen still closes after
						// the error list.
						error = true;
						alertMessage = getResources().getString(R.string.errors_occurred);
						alertMessage += ":\n";
						String authErrorMessage = getResources().getString(R.string.auth_error);
						String licenseErrorMessage = getResources().getString(R.string.license_error);
							
						// A non-empty custom message from the proxy's user replaces the standard
						// authentication text.
						if (tempProxy.getUser() != null) {
							//Try to use custom error message.
							String customAuthErrorMsg = tempProxy.getUser().getCustomAuthErrorMessage();
							if(!TextUtils.isEmpty(customAuthErrorMsg))
								authErrorMessage = customAuthErrorMsg;
						}
						
						// With both errors the message reads the errors_occurred text, ":\n", " -
						// " plus the auth text, a newline, then " - " plus the license text; with
						// one error only its own line follows.
						if (tempProxy.hasAuthenticationError() && tempProxy.hasLicenseError()) {
							alertMessage += " - " + authErrorMessage + "\n";
							alertMessage += " - " + licenseErrorMessage;
							
						} else if (tempProxy.hasAuthenticationError()) {
							alertMessage += " - " + authErrorMessage;
							
						} else if (tempProxy.hasLicenseError()) {
							alertMessage += " - " + licenseErrorMessage;
						}
					}
						
					// Only the message changes; the title stays "Notice" and the proxy is still
					// saved below.
					if (error) {
						alertDialog.setMessage(alertMessage);	
					}
						
					// The proxy is stored even when its children failed or it reported license or
					// authentication errors.
					saveProxy(tempProxy);
				} else {
					saveServer();
				}				
				
				alertDialog.show();
				
			} else {
				
				//There was a problem connecting to the server.
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {}});			    
		    	alertDialog.setTitle("Error");
		    	// A valid server that fails the version check gets the version message; anything
		    	// else is reported as a connection failure.
		    	if (tempServer.isValid() && !minVersion) {
		    		alertDialog.setMessage("The server's version of CompleteView does not meet the minimum requirement of 3.8.1.0.");
		    	} else {
		    		alertDialog.setMessage("Could not connect to server.");
		    	}
		    	alertDialog.show();
			}
	
		}
	}
	
	/**
	 * Displays a dialog showing the certificate errors and options
	 * when warning occurs on connection attempt.
	 */
	private void showCertificateErrorDialog() {
		// Shown for certificate failures other than Untrusted; there is no option to trust the
		// certificate here.
		String title = getResources().getString(R.string.error);
		String okButton = getResources().getString(R.string.ok);
		String infoButton = getResources().getString(R.string.certificate_info);		
		CertificateValidity certificateValidity = tempServer.getCertificateValidity();
		String message = X509CertificateHelper.getCertificateValidityErrorString(getResources(), certificateValidity);;
		
		AlertDialog dialog = new AlertDialog.Builder(EditServerActivity.this).create();		

		dialog.setIcon(R.drawable.ic_menu_cancel);		
    	dialog.setTitle(title);
    	dialog.setMessage(message);    	
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, okButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});
		// Opens the details dialog, whose OK button returns to this dialog while the validity
		// stays the same.
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, infoButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showCertificateInfoDialog(tempServer.getFailedCertificate());
			}
		});

		dialog.show();
	}	
	
	/**
	 * Displays a dialog showing the certificate errors, certificate information,
	 * and options that the user can take when an untrusted certificate is encountered.
	 */
	private void showCertificateTrustDialog() {
		
		String title = getResources().getString(R.string.warning);
		String message = getResources().getString(R.string.certificate_error);
		String importButton = getResources().getString(R.string.yes);		
		String hideButton = getResources().getString(R.string.no);
		String infoButton = getResources().getString(R.string.certificate_info);
		
		AlertDialog dialog = new AlertDialog.Builder(EditServerActivity.this).create();		
		dialog.setIcon(R.drawable.ic_menu_about);
    	dialog.setTitle(title);
    	dialog.setMessage(message);
    	
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, importButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Stays false unless the keystore entry is added and the store is saved; a
				// KeyStoreException also leaves it false.
				boolean success = false;
				X509Certificate certificate = tempServer.getFailedCertificate();
				try{
					String alias = tempServer.getCertificateAlias();
					// The failed certificate is added to the shared in-memory trust store under
					// the server's alias, then the whole store is saved through
					// CertificateManager.
					CVServer.trustedCertificateStore.setCertificateEntry(alias, certificate);
					CertificateManager certMgmt = CertificateManager.getInstance();
					if (certMgmt.saveTrustedCertificateStore(CVServer.trustedCertificateStore)) {
						success = true;
					}
				} catch(KeyStoreException ke) {
					success = false;
				}
				if (!success) {
					showCertificateImportFailedDialog();
				} else {
					// After a successful import the same connection attempt runs again, this time
					// with the certificate trusted.
					progressDialog = new ProgressDialog(EditServerActivity.this);
					progressDialog.setMessage("Connecting to server. Please wait.");
					progressDialog.setTitle("");
			    	progressDialog.setIndeterminate(true);
			    	progressDialog.show();
			    	
					ValidateServerThread validateServerThread = new ValidateServerThread();
					validateServerThread.start();
				}
			}
		});
		
		// Declining only closes the dialog and shows a toast; nothing is saved and the form stays
		// open.
		dialog.setButton(DialogInterface.BUTTON_NEGATIVE, hideButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				Toast toast = Toast.makeText(EditServerActivity.this, R.string.certificate_not_trusted, Toast.LENGTH_SHORT);
				toast.show();
			}
		});
		
		dialog.setButton(DialogInterface.BUTTON_NEUTRAL, infoButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				showCertificateInfoDialog(tempServer.getFailedCertificate());
			}
		});		
		
		dialog.show();
	}	

	/**
	 * A helper function called when the server certificate was not successfully trusted.
	 */
	private void showCertificateImportFailedDialog() {

		String title = getResources().getString(R.string.warning);
		String message = getResources().getString(R.string.certificate_import_failed);
		String okButton = getResources().getString(R.string.ok);
		
		AlertDialog dialog = new AlertDialog.Builder(EditServerActivity.this).create();		
		dialog.setIcon(R.drawable.ic_menu_about);
    	dialog.setTitle(title);
    	dialog.setMessage(message);
    	
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, okButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}	

	/**
	 * Displays a dialog with information about the server's certificate.
	 * 
	 * @param certificate The certificate that failed validation
	 */
	private void showCertificateInfoDialog(X509Certificate certificate) {
		
		String title = getResources().getString(R.string.certificate_info);
		String okButton = getResources().getString(R.string.ok);
		String subject = getResources().getString(R.string.subject);
		String issuer = getResources().getString(R.string.issuer);
		String validFrom = getResources().getString(R.string.valid_from);
		String validTo = getResources().getString(R.string.valid_to);
		String signatureAlgorithm = getResources().getString(R.string.signature_algorithm);
		
		// Each field is a label from resources followed by a value from the certificate, separated
		// by blank lines.
		String message = subject + ": " + certificate.getSubjectX500Principal().getName();
		message += "\n\n" + issuer + ": " + certificate.getIssuerX500Principal().getName();
		message += "\n\n" + validFrom + ": " + certificate.getNotBefore();
		message += "\n\n" + validTo + ": " + certificate.getNotAfter();
		message += "\n\n" + signatureAlgorithm + ": " + certificate.getSigAlgName();
		
		AlertDialog dialog = new AlertDialog.Builder(EditServerActivity.this).create();		
    	dialog.setIcon(R.drawable.ic_menu_about);
    	dialog.setTitle(title);
    	dialog.setMessage(message);		
		dialog.setButton(DialogInterface.BUTTON_POSITIVE, okButton, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				
				// Returns to the dialog that opened the details, chosen again from the current
				// validity of tempServer.
				if (tempServer.getCertificateValidity() == CertificateValidity.Untrusted)
					showCertificateTrustDialog();
				else
					showCertificateErrorDialog();
			}
		});
		
		dialog.show();
	}	
	
	private void saveServer() {
		saveServerOrProxy(null);
	}
	
	private void saveProxy(CVProxyServer tempProxy) {
		saveServerOrProxy(tempProxy);
	}
	
	/**
	 * A null argument means a plain server: tempServer is saved and put into application.servers;
	 * otherwise the proxy is saved and put into application.proxyServers, in each case under its
	 * server id.
	 */
	private void saveServerOrProxy(CVProxyServer tempProxy) {

		ServerDataSource serverDataSource = ServerDataSource.getInstance();
		if(tempProxy == null) {
			serverDataSource.saveServer(tempServer);
			application.servers.put(tempServer.getServerId(), tempServer);
			
		} else {
			
			serverDataSource.saveServer(tempProxy);
			application.proxyServers.put(tempProxy.getServerId(), tempProxy);
			
		}
		
	}
	
}
