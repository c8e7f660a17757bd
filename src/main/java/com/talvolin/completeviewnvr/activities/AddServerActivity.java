/*
 * Collects a server's host, port, credentials, type and secure flag, connects to it on a
 * background thread, and on success stores it and can create automatic camera layouts for it. A
 * tap on the save button cleans and checks the fields, rejects blanks and duplicates, shows a
 * progress dialog and starts AddServerThread. That thread builds a CVServer or CVProxyServer,
 * connects it, keeps it in newServer and posts an empty message. The Handler passes the message to
 * doWorkFromHandler, or, while the activity is paused, sets resultWaiting so that onResume posts
 * it again. Certificate problems lead to a chain of dialogs, and trusting a certificate stores it
 * and reruns the connection thread.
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
import android.util.Pair;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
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

public class AddServerActivity extends Activity
{
	/**
	 * Created once per activity and used from two sides: the worker thread posts its result to it,
	 * and onResume posts again a result that was held back while paused.
	 */
	private final Handler handler        = new Handler(this);
	private TouchViewMobile application;
	private ProgressDialog progressDialog;
	
	private AlertDialog alertDialog;
	
	
	/**
	 * Set in onPause and cleared in onResume; the Handler reads it to decide whether a result can
	 * be shown now.
	 */
	private boolean isPaused             = false;
	/**
	 * Set by the Handler when a result arrives while paused, so the result is kept rather than
	 * shown; onResume clears it and posts a fresh message.
	 */
	private boolean resultWaiting        = false;
	
	private EditText serverHostAddressTextField;

	private EditText serverHostPortTextField;

	private EditText serverUsernameTextField;

	private EditText serverPasswordTextField;

	private Spinner serverTypeSpinner;
	
	private CheckBox secureCheckBox;
	
	private CheckBox autoLayoutCheckBox;
	
	// default to 4x4
	private int selectedSizeIndex        = 4;
	
	/**
	 * Written by AddServerThread just before it posts its message, then read on the main thread by
	 * doWorkFromHandler and the certificate dialogs; it stays null until the first connection
	 * attempt finishes.
	 */
	private CVServer newServer;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.add_server);
		
		application = (TouchViewMobile) this.getApplication();

		Button sb = (Button) findViewById(R.id.serverSaveButton);
		sb.setOnClickListener(buttonClickListener);
		
		alertDialog = new AlertDialog.Builder(this).create();
		alertDialog.setIcon(R.drawable.ic_menu_about);

		serverHostAddressTextField = (EditText) findViewById(R.id.serverHostAddressTextField);
		serverHostPortTextField = (EditText) findViewById(R.id.serverHostPortTextField);
		// Default port for the first server type; serverTypeSelectedListener overwrites this field
		// whenever the type selection changes.
		serverHostPortTextField.setText("8080");
		serverUsernameTextField = (EditText) findViewById(R.id.serverUsernameTextField);
		serverPasswordTextField = (EditText) findViewById(R.id.serverPasswordTextField);
		serverTypeSpinner = (Spinner) findViewById(R.id.serverTypeSpinner);
		secureCheckBox = (CheckBox) findViewById(R.id.secureCheckbox);
		
		autoLayoutCheckBox = (CheckBox) findViewById(R.id.autoLayoutCheckbox);
		autoLayoutCheckBox.setOnCheckedChangeListener(createAutoLayoutsValueChanged);
		
		serverTypeSpinner.setOnItemSelectedListener(serverTypeSelectedListener);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				this, R.array.server_types,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		serverTypeSpinner.setAdapter(adapter);
		
		Spinner layoutSizes = (Spinner) findViewById(R.id.maxLayoutSizeSpinner);
		adapter = ArrayAdapter.createFromResource(
				this, R.array.layout_sizes,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		layoutSizes.setAdapter(adapter);
		
		// Index 4 is the last case in getLayoutSizeByIndex, giving a 4 by 4 maximum until the user
		// picks another size.
		layoutSizes.setSelection(selectedSizeIndex);		
		layoutSizes.setOnItemSelectedListener(sizeSelectSpinnerListener);
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		
		isPaused = false;
		
		// A connection result that arrived while paused is handled now.
		if (resultWaiting)
		{
			resultWaiting = false;
			handler.sendEmptyMessage(0);
		}
		
		application = (TouchViewMobile) this.getApplication();
		
		// An invalid application state sends the user back to SplashActivity and closes this
		// screen; a result posted just above is only queued at that point, not yet handled.
		if (!application.isValid())
		{
			startActivity(new Intent(this, SplashActivity.class));
			finish();
		}
	}
	
	@Override
	public void onPause()
	{
		super.onPause();

		isPaused = true;
	}
	
	public void doWorkFromHandler(Message msg)
	{
		// progressDialog is created right before each thread start, both on the save button and on
		// the trust dialog's Yes, so it is set whenever a result arrives here.
		progressDialog.dismiss();
		
		if (alertDialog == null)
		{
			alertDialog = new AlertDialog.Builder(this).create();
			alertDialog.setIcon(R.drawable.ic_menu_about);
		}
		
		// Certificate problems are checked first: an Untrusted certificate can be accepted by the
		// user, while any other failing validity is only reported, and neither path saves the
		// server.
		if(newServer.hasCertificateError())
		{
			// Notify user about the certificate issue.
			if (newServer.getCertificateValidity() == CertificateValidity.Untrusted)
			{
				// Certificate is untrusted; prompt for trust decision.
				showCertificateTrustDialog();
			}
			else
			{
				// Certificate is invalid, do not trust it. Notify user.
				showCertificateErrorDialog();
			}
		}
		else
		{
			// Stays null for a direct server; a non-null proxy selects the proxy storage path and
			// the extra error checks below.
			CVProxyServer proxy = null;
	
			if(newServer instanceof CVProxyServer)
			{
				proxy = (CVProxyServer) newServer;
			}
			
			// Kept apart from isValid so the error branch can tell a version failure from a failed
			// connection.
			boolean minVersion = newServer.meetsMinimumTouchViewRequirements();
	
			if (newServer.isValid() && minVersion)
			{
				// The shared alertDialog is reused; setting the positive button replaces any
				// listener left from an earlier error, and here OK closes the activity.
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						finish();
					}
				});
				alertDialog.setTitle("Notice");
				alertDialog.setMessage(newServer.getName() + " added successfully!");
				if (proxy != null)
				{
					String message = "";
					String messageDetails = "";
					boolean error = false;
					
					// A proxy with no connected child servers, or with a license or authentication
					// error, is still saved, but the success text is replaced by the error text.
					// Example: with both errors and no custom text the message is errors_occurred,
					// then ":\n", then " - " plus auth_error, a newline, and " - " plus
					// license_error.
					if (proxy.servers.size() == 0)
					{
						error = true;
						message = getResources().getString(R.string.no_servers_connected);
					}
					else if (proxy.hasLicenseError() || proxy.hasAuthenticationError())
					{
						error = true;
						message = getResources().getString(R.string.errors_occurred);
	
						message += ":\n";
						
						String authErrorMessage = getResources().getString(R.string.auth_error);
						String licenseErrorMessage = getResources().getString(R.string.license_error);
						
						//If a user is defined use their custom auth error, if there is one to use
						if(proxy.getUser() != null)
						{
							// A user's custom authentication message replaces the stock auth_error
							// text only when it is non-empty.
							String customAuthErrorMessage = proxy.getUser().getCustomAuthErrorMessage();
							if(!TextUtils.isEmpty(customAuthErrorMessage))
								authErrorMessage = customAuthErrorMessage;
						}
				
						if(proxy.hasAuthenticationError())
						{
							if(!TextUtils.isEmpty(messageDetails))
							{
								messageDetails += "\n";
							}
							messageDetails += " - " + authErrorMessage;
						}
				
						if(proxy.hasLicenseError())
						{
							// When the authentication line was already added, a newline separates
							// it from the license line.
							if(!TextUtils.isEmpty(messageDetails))
							{
								messageDetails += "\n";
							}
							messageDetails += " - " + licenseErrorMessage;
						}
					}
							
					// Without the error flag the "added successfully" text set above is kept.
					if(error)
					{
						alertDialog.setMessage(message + messageDetails);
					}
				
					// The proxy is saved under CVServerType.Proxy, given auto layouts if the box
					// is checked, and registered in the application's proxyServers map by its
					// server id.
					ServerDataSource serverDataSource = ServerDataSource.getInstance();
					serverDataSource.addServer(proxy, CVServerType.Proxy);
					
					createAutoLayouts(proxy);
	
					application.proxyServers.put(proxy.getServerId(), proxy);
				}
				else
				{
					ServerDataSource serverDataSource = ServerDataSource.getInstance();
					serverDataSource.addServer(newServer, CVServerType.Server);
					
					createAutoLayouts(newServer);
					
					// Direct servers go into application.servers, the map keyed by server id that
					// sits beside proxyServers.
					application.servers.put(newServer.getServerId(), newServer);
				}
	
				alertDialog.show();
			}
			else
			{
				// Here OK does nothing, so the activity stays open and the user can edit the
				// fields and save again.
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						
					}
				});
				alertDialog.setTitle("Error");
				// A valid server that fails the version check gets the version text; an invalid
				// server gets the connection error whatever its version.
				if(newServer.isValid() && !minVersion)
					alertDialog.setMessage("The server's version does not meet the minimum requirement of 3.8.1.0.");
				else
					alertDialog.setMessage("Could not connect to server.");
				alertDialog.show();
			}
		}
	}
	
	private void showCertificateErrorDialog()
	{
		String title = getResources().getString(R.string.error);
		String positive = getResources().getString(R.string.ok);
		String neutral = getResources().getString(R.string.certificate_info);
		
		// The text comes from the validity value; this dialog is reached only for validities other
		// than Untrusted, which go to the trust dialog instead.
		CertificateValidity validity = newServer.getCertificateValidity();
		
		String message = X509CertificateHelper.getCertificateValidityErrorString(getResources(), validity);

		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setIcon(R.drawable.ic_menu_cancel);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, positive, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{				
				dialog.cancel();
			}
		});

		// Opens the certificate details; that dialog's OK brings this error dialog back.
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutral, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				showCertificateInfoDialog(newServer.getFailedCertificate());
			}
		});
		
		dialog.show();		
	}
	
	private void showCertificateTrustDialog() 
	{		
		String title = getResources().getString(R.string.warning);
		String message = getResources().getString(R.string.certificate_error);
		String positive = getResources().getString(R.string.yes);
		String negative = getResources().getString(R.string.no);
		String neutral = getResources().getString(R.string.certificate_info);

		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setIcon(R.drawable.ic_menu_about);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, positive, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				// Yes: the failed certificate is added to the shared trusted store under the
				// server's alias and the store is saved; a KeyStoreException leaves saved false.
				X509Certificate cert = newServer.getFailedCertificate();
				boolean saved = false;
				
				try
				{
					String entryAlias = newServer.getCertificateAlias();
					
					CVServer.trustedCertificateStore.setCertificateEntry(entryAlias, cert);
					
					saved = CertificateManager.getInstance().saveTrustedCertificateStore(CVServer.trustedCertificateStore);
				}
				catch(KeyStoreException ex)
				{
					//Do nothing, saved will be false
				}

				// Only a successful save reruns the connection; the new attempt rebuilds newServer
				// from the current field values and posts its result through the same Handler.
				if(!saved)
				{
					showCertificateImportFailedDialog();
				}
				else
				{
					progressDialog = new ProgressDialog(AddServerActivity.this);
					progressDialog.setMessage("Connecting to server. Please wait.");
					progressDialog.setTitle("");
					progressDialog.setIndeterminate(true);
					progressDialog.show();

					AddServerThread addServerThread = new AddServerThread();
					addServerThread.start();
				}
			}
		});

		dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negative, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				dialog.dismiss();
				// Declining leaves newServer unsaved and keeps the user on the form.
				Toast.makeText(AddServerActivity.this, R.string.certificate_not_trusted, Toast.LENGTH_SHORT).show();
			}			
		});
		
		dialog.setButton(AlertDialog.BUTTON_NEUTRAL, neutral, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which) 
			{
				showCertificateInfoDialog(newServer.getFailedCertificate());
			}
		});
				
		dialog.show();
	}
	
	private void showCertificateImportFailedDialog() 
	{
		String title = getResources().getString(R.string.warning);
		String message = getResources().getString(R.string.certificate_import_failed);
		String positive = getResources().getString(R.string.ok);
		
		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setIcon(R.drawable.ic_menu_about);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, positive, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Shows subject, issuer, validity period and signature algorithm as "label: value" lines
	 * separated by blank lines.
	 */
	private void showCertificateInfoDialog(X509Certificate certificate)
	{
		String title = getResources().getString(R.string.certificate_info);
		String positive = getResources().getString(R.string.ok);
		
		String subjectPrefix = getResources().getString(R.string.subject);
		String issuerPrefix = getResources().getString(R.string.issuer);
		String validFromPrefix = getResources().getString(R.string.valid_from);
		String validToPrefix = getResources().getString(R.string.valid_to);
		String signatureAlgorithmPrefix = getResources().getString(R.string.signature_algorithm);
		
		String message = subjectPrefix + ": " + certificate.getSubjectX500Principal().getName();
		message += "\n\n" + issuerPrefix + ": " + certificate.getIssuerX500Principal().getName();
		message += "\n\n" + validFromPrefix + ": " + certificate.getNotBefore();
		message += "\n\n" + validToPrefix + ": " + certificate.getNotAfter();
		message += "\n\n" +  signatureAlgorithmPrefix + ": " + certificate.getSigAlgName();

		AlertDialog dialog = new AlertDialog.Builder(this).create();
		dialog.setIcon(R.drawable.ic_menu_about);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setButton(AlertDialog.BUTTON_POSITIVE, positive, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				dialog.dismiss();
				
				// Closing the details reopens whichever dialog led here, chosen again from
				// newServer's validity.
				if(newServer.getCertificateValidity() == CertificateValidity.Untrusted)
				{
					showCertificateTrustDialog();
				}
				else
				{
					showCertificateErrorDialog();
				}
			}
		});
		
		dialog.show();
	}
	
	/**
	 * Does nothing unless the auto layout box is checked; otherwise passes the chosen maximum rows
	 * and columns to CustomLayoutDataSource for this server.
	 */
	private void createAutoLayouts(CVServer server)
	{		
		if(autoLayoutCheckBox.isChecked())
		{
			Pair<Integer, Integer> maxLayoutSize = getLayoutSizeByIndex(selectedSizeIndex);
			
			int maxRows = maxLayoutSize.first;
			int maxCols = maxLayoutSize.second;
			
			CustomLayoutDataSource layoutDataSource = CustomLayoutDataSource.getInstance();
			layoutDataSource.createAutoLayouts(server, maxRows, maxCols);
		}
	}
	
	/**
	 * Maps the size spinner's position to rows and columns, so index 2 gives 2 rows by 3 columns
	 * and index 0 gives 1 by 2.
	 */
	private Pair<Integer, Integer> getLayoutSizeByIndex(int selectedIndex)
	{
		int rows = 0;
		int cols = 0;
	
		switch(selectedIndex)
		{
		case 0:
			rows = 1;
			cols = 2;
			break;
			
		case 1:
			rows = 2;
			cols = 2;
			break;
			
		case 2:
			rows = 2;
			cols = 3;
			break;
			
		case 3:
			rows = 3;
			cols = 3;
			break;
			
		case 4:
			rows = 4;
			cols = 4;
			break;
			
		// Any other index leaves both values at 0.
		default:
			break;		
		}
		
		return new Pair<Integer, Integer>(rows, cols);
	}
	
	private final AdapterView.OnItemSelectedListener sizeSelectSpinnerListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// Only the index is stored; it becomes rows and columns when layouts are created after
			// a successful connection.
			selectedSizeIndex = position;
		}
		
		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{
			
		}
	};

	private final AdapterView.OnItemSelectedListener serverTypeSelectedListener = new AdapterView.OnItemSelectedListener()
	{
		@Override
		public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
		{
			// Position 0 sets port 8080 and position 1 sets 4260, replacing any port typed
			// earlier; any other position leaves the port as it is.
			if(position == 0)
				serverHostPortTextField.setText("8080");
			else if(position == 1)
				serverHostPortTextField.setText("4260");
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent)
		{			
		}
	};
	
	private final CompoundButton.OnCheckedChangeListener createAutoLayoutsValueChanged = new CompoundButton.OnCheckedChangeListener()
	{
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
		{
			// GONE hides the size spinner and its label and takes them out of the layout while the
			// box is unchecked.
			int visibility = isChecked ? View.VISIBLE : View.GONE;
			
			Spinner maxLayout = (Spinner) findViewById(R.id.maxLayoutSizeSpinner);
			TextView maxLayoutText = (TextView) findViewById(R.id.maxLyoutSizeTextView);
			
			maxLayout.setVisibility(visibility);
			maxLayoutText.setVisibility(visibility);
					
		}
	};

	private final View.OnClickListener buttonClickListener = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// All whitespace is removed from host and port, while username and password lose only
			// leading and trailing whitespace; the cleaned text is written back so the thread
			// later reads the same values.
			serverHostAddressTextField.setText(serverHostAddressTextField.getText().toString().replaceAll("\\s", ""));
			serverHostPortTextField.setText(serverHostPortTextField.getText().toString().replaceAll("\\s", ""));
			serverUsernameTextField.setText(serverUsernameTextField.getText().toString().trim());
			serverPasswordTextField.setText(serverPasswordTextField.getText().toString().trim());

			// The password may be empty; only host, port and username are required.
			if (serverHostAddressTextField.getText().toString().length() == 0 || serverHostPortTextField.getText().toString().length() == 0 || serverUsernameTextField.getText().toString().length() == 0)
			{
				if (alertDialog == null)
				{
					alertDialog = new AlertDialog.Builder(AddServerActivity.this).create();
					alertDialog.setIcon(R.drawable.ic_menu_about);
				}
				alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
				{
					public void onClick(DialogInterface dialog, int which)
					{
						
					}
				});
				alertDialog.setTitle("Error");
				alertDialog.setMessage("Host name / host port / username must not be blank.");
				alertDialog.show();
			}
			else
			{
				String serverHost = serverHostAddressTextField.getText().toString();
				String serverPort = serverHostPortTextField.getText().toString();
				String serverUsername = serverUsernameTextField.getText().toString();
				CVServerType serverType = CVServerType.Server;
				
				// The spinner position is compared with the enum's value, so the order of
				// R.array.server_types must match the CVServerType values.
				if(serverTypeSpinner.getSelectedItemPosition() == CVServerType.Proxy.getValue())
				{
					serverType = CVServerType.Proxy;
				}
				
				// Duplicates are judged on host, port, username and type together, before any
				// network work starts.
				if(application.containsServer(serverHost, serverPort, serverUsername, serverType))
				{
					if (alertDialog == null)
					{
						alertDialog = new AlertDialog.Builder(AddServerActivity.this).create();
						alertDialog.setIcon(R.drawable.ic_menu_about);
					}
					alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "OK", new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int which)
						{
							
						}
					});
					alertDialog.setTitle("Error");
					alertDialog.setMessage("You cannot add duplicate servers.");
					alertDialog.show();
				}
				else
				{
					progressDialog = new ProgressDialog(AddServerActivity.this);
					progressDialog.setMessage(getString(R.string.connecting_to_server));
					progressDialog.setTitle("");
					progressDialog.setIndeterminate(true);
					progressDialog.show();
	
					AddServerThread addServerThread = new AddServerThread();
					addServerThread.start();
				}
			}
		}
	};

	private class AddServerThread extends Thread
	{
		public void run()
		{
			// Values are read from the widgets when the thread runs, so the rerun after trusting a
			// certificate uses whatever the fields hold at that moment.
			String serverHost = serverHostAddressTextField.getText().toString();
			String serverPort = serverHostPortTextField.getText().toString();
			String serverUsername = serverUsernameTextField.getText().toString();
			String serverPassword = serverPasswordTextField.getText().toString();
			boolean useSecureConnection = secureCheckBox.isChecked();
			
			CVServerType serverType = CVServerType.Server;
			
			if(serverTypeSpinner.getSelectedItemPosition() == CVServerType.Proxy.getValue())
			{
				serverType = CVServerType.Proxy;
			}
			
			// A direct server only connects; a proxy also connects to its child servers, whose
			// outcome doWorkFromHandler inspects through proxy.servers and the error flags.
			if(serverType.equals(CVServerType.Server))
			{
				CVServer server = new CVServer(serverHost, serverPort, serverUsername, serverPassword, useSecureConnection);
				server.connect();
				
				newServer = server;
			}
			else
			{
				CVProxyServer proxyServer = new CVProxyServer(serverHost, serverPort, serverUsername, serverPassword, useSecureConnection);
				proxyServer.connect();
				proxyServer.connectToChildServers();
				
				newServer = proxyServer;
			}
			
			// The result is always posted; the handler keeps it for onResume if the activity is
			// paused when it arrives.
			AddServerActivity.this.handler.sendEmptyMessage(0);
		}
	}
	
	/**
	 * Passes the connection result from the worker thread back to the activity.
	 */
	private static class Handler extends WeakHandler<AddServerActivity>
	{
		public Handler(AddServerActivity ref)
		{
			super(ref);
		}

		@Override
		public void handleMessage(AddServerActivity ref, Message msg)
		{
			// While paused the result is only flagged, not shown; onResume then posts a new
			// message, which reaches doWorkFromHandler once the activity is running.
			if (ref.isPaused)
				ref.resultWaiting = true;
			else
				ref.doWorkFromHandler(msg);
		}
	}
}
