package com.talvolin.completeviewnvr.activities;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.widget.EditText;
import android.widget.Toast;

import com.amagtechnology.touchviewmobile.R;
import com.talvolin.completeviewnvr.utils.BaseAddDemoServerAsyncTask;
import com.talvolin.completeviewnvr.utils.CVServer;
import com.talvolin.completeviewnvr.utils.CustomLayoutDataSource;
import com.talvolin.completeviewnvr.utils.JSONHelper;
import com.talvolin.completeviewnvr.utils.TouchViewMobile;

import java.io.File;
import java.io.IOException;

/**
 * This activity displays the application's settings and allows the user to
 * modify the settings and save them to the phone's memory.
 */
@SuppressWarnings("deprecation")
public class SettingsActivity extends PreferenceActivity {

    /** Reference to the application for accessing common methods/properties. */
    private TouchViewMobile application;

    private Preference addDemoServerPreference;

    private Preference devOptionsPreference;

    /**
     * Request codes must stay distinct, because onActivityResult tells the launched activities
     * apart only by these values.
     */
    private final int REQ_CODE_ADD_LAYOUT = 0;

    private final int REQ_CODE_ABOUT = 1;

    private final int REQ_CODE_IMPORT = 2;

    // Handle clicks on the preference items
    private final Preference.OnPreferenceClickListener preferenceClickListener = new Preference.OnPreferenceClickListener() {

        // Handle non-standard preferences and launch new activities
        @Override
        public boolean onPreferenceClick(Preference preference) {
            if (preference.getKey().equals(getResources().getString(R.string.key_add_layout))) {
                startActivityForResult(
                        new Intent(SettingsActivity.this, AddCustomLayoutActivity.class),
                        REQ_CODE_ADD_LAYOUT);
            }
            else if (preference.getKey().equals(getResources().getString(R.string.key_clear_layout))) {
                showRemoveCameraConfirmDialog();
            }
            else if (preference.getKey().equals(getResources().getString(R.string.key_import_configuration))) {
                Intent intent = new Intent(SettingsActivity.this, ImportConfigurationActivity.class);
                startActivityForResult(intent, REQ_CODE_IMPORT);
            }
            else if (preference.getKey().equals(getResources().getString(R.string.key_export_configuration))) {
                String defaultExtension = getResources().getString(
                    R.string.config_file_extension);
                // Builds the suggested file name. For example, app name "App" and extension "ext"
                // give "App Config.ext".
                String defaultConfig = TouchViewMobile.appName
                                       + " Config." + defaultExtension;
                showFilenameDialog(defaultConfig);
            }
            else if (preference.getKey().equals(
                    getResources().getString(R.string.key_about))) {
                startActivityForResult(
                        new Intent(SettingsActivity.this, AboutActivity.class),
                        REQ_CODE_ABOUT);
            }
            else if (preference.getKey().equals(
                    getString(R.string.key_add_demo_server))) {
                CVServer demoServer = application.createDemoServer();

                // A null demo server means nothing to add, so no task is started.
                if (demoServer != null) {
                    BaseAddDemoServerAsyncTask addDemoServerTask = new AddDemoServerAsyncTask(
                            application, demoServer);
                    addDemoServerTask.execute();
                }
            }
            // Always reports the click as handled, including for keys not listed above.
            return true;
        }
    };


    /**
     * Constructor for the activity.
     */
    public SettingsActivity() {
    }                                                                   // SettingsActivity:constructor


    /**
     * Called when the activity is first created; responsible for initializing
     * the activity.
     * 
     * @param savedInstanceState Saved activity state information
     * 
     * @see Activity#onCreate(Bundle)
     */
    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Grab the application reference
        application = (TouchViewMobile)getApplication();
        // Without valid application state, the splash screen is shown and this activity closes
        // before any preference is set up, so the preference fields stay null.
        if (application.isValid() == false) {
            // Launch the splash activity
            startActivity(new Intent(this, SplashActivity.class));
            this.finish();
        }
        else {
            // Get the preference manager
            PreferenceManager prefMgr = getPreferenceManager();

            // Modify the settings XML file to store data in a different file
            prefMgr.setSharedPreferencesName("cv_cameras");
            addPreferencesFromResource(R.xml.settings);

            // Handle displaying the add/remove demo server based on the
            // presence of a demo server
            PreferenceCategory serversCategory = (PreferenceCategory) this.findPreference(this.getResources().getString(R.string.key_servers));
            this.addDemoServerPreference = findPreference(getString(R.string.key_add_demo_server));
            addDemoServerPreference.setOnPreferenceClickListener(preferenceClickListener);
            // When no demo server can be created, the preference is removed and the field is
            // nulled. onResume checks for null, and the click listener, and with it the add task,
            // is only attached when the preference is kept.
            if (application.createDemoServer() != null) {
                // Enable the button or nothing based on existing demo servers
                addDemoServerPreference.setEnabled(!application.demoServerIsAdded());
            }
            else {
                // Remove the demo server button/preference
                serversCategory.removePreference(addDemoServerPreference);
                addDemoServerPreference = null;
            }

            // Set the button click handler
            Preference pref = findPreference(getResources().getString(R.string.key_add_layout));
            pref.setOnPreferenceClickListener(preferenceClickListener);
            pref = findPreference(getResources().getString(R.string.key_clear_layout));
            pref.setOnPreferenceClickListener(preferenceClickListener);

            // Handle displaying the Import Configuration option
            pref = findPreference(getResources().getString(R.string.key_import_configuration));
            pref.setOnPreferenceClickListener(preferenceClickListener);
            pref = findPreference(getResources().getString(R.string.key_export_configuration));
            pref.setOnPreferenceClickListener(preferenceClickListener);

            pref = findPreference(getResources().getString(R.string.key_about));
            pref.setOnPreferenceClickListener(preferenceClickListener);

            // Setup the PTZ speed list entries
            ListPreference ptz = (ListPreference) findPreference("ptz_speed");
            // Entry order must match the value order below. Reordering one array without the other
            // changes what each label saves.
            String[] ptzEntries = { getString(R.string.option_ptz_speed_slow),
                    getString(R.string.option_ptz_speed_medium),
                    getString(R.string.option_ptz_speed_fast),
                    getString(R.string.option_ptz_speed_full) };
            ptz.setEntries(ptzEntries);
            // Values pair with the entries above by index, so "Slow" is stored as "10" and "Full"
            // as "1000". They are strings because ListPreference stores string values.
            String[] ptzValues = { "10", "100", "500", "1000" };
            ptz.setEntryValues(ptzValues);

            // Setup the camera quality list entries
            ListPreference quality = (ListPreference) findPreference("quality");
            String[] qualityEntries = { getString(R.string.option_camera_quality_low),
                    getString(R.string.option_camera_quality_medium),
                    getString(R.string.option_camera_quality_high) };
            quality.setEntries(qualityEntries);
            // Index-paired with the quality entries, so "Medium" is stored as "45".
            String[] qualityValues = { "10", "45", "75" };
            quality.setEntryValues(qualityValues);

            // Setup the camera frame rate list entries
            ListPreference frameRate = (ListPreference) findPreference("frame_rate");
            String[] frameRateEntries = { getString(R.string.option_camera_frame_rate_slow),
                    getString(R.string.option_camera_frame_rate_medium),
                    getString(R.string.option_camera_frame_rate_fast),
                    getString(R.string.option_camera_frame_rate_full) };
            frameRate.setEntries(frameRateEntries);
            // Index-paired with the frame rate entries, so "Fast" is stored as "10".
            String[] frameRateValues = { "2", "5", "10", "15" };
            frameRate.setEntryValues(frameRateValues);


            // Handle the showing of Developer Options
            PreferenceCategory support = (PreferenceCategory) this.findPreference(this.getResources().getString(R.string.key_support));
            // The reference is kept even after the preference is removed below, so the About
            // result can add the same object back later.
            this.devOptionsPreference = findPreference
                                            (getResources().getString(R.string.key_dev_options));
            if (application.settings.getShowDeveloperOptions() == false) {
                // Remove the preference
                support.removePreference(this.devOptionsPreference);
            }
        }
    }                                                                               // onCreate


    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        switch (requestCode) {

            case REQ_CODE_ADD_LAYOUT:
                // Close the current activity
                if (resultCode == RESULT_OK) {
                    // A layout was added, so settings closes and the user returns to the previous
                    // screen.
                    finish();
                }
                break;

            case REQ_CODE_ABOUT:
                // Show/hide the developer options
                if (resultCode == RESULT_OK) {
                    // Unhide the developer options
                    PreferenceCategory support = (PreferenceCategory) this.findPreference(this.getResources().getString(R.string.key_support));
                    // findPreference returns null for a missing key, so both references are
                    // checked before re-adding.
                    if (this.devOptionsPreference != null && support != null) {
                        support.addPreference(this.devOptionsPreference);
                    }

                    // Notify the user that he/she is a developer
                    Toast.makeText(this, "Developer options enabled.", Toast.LENGTH_SHORT).show();

                }
                break;
            case REQ_CODE_IMPORT:
                // Close the current activity after a successful import
                if (resultCode == 1) {
                    finish();
                }
                break;
            default:
                break;
        }
    }                                                                       // Activity::onActivityResult


    /**
     * Called when the activity is resumed; responsible for refreshing the
     * developer options and demo server preferences.
     * 
     * @see Activity#onResume()
     */
    @Override
    protected void onResume() {
        super.onResume();

        // Grab the application reference
        application = (TouchViewMobile)getApplication();
        // The same check as onCreate, since the activity can resume after the application state
        // has been lost.
        if (application.isValid() == false) {
            // Launch the splash activity
            startActivity(new Intent(this, SplashActivity.class));
            this.finish();
        }
        else {

            // Handle hiding the developer options
            PreferenceCategory support = (PreferenceCategory) this.findPreference(this.getResources().getString(R.string.key_support));
            // This runs on every resume. Removing a preference that is not in the category has no
            // effect, so a repeated removal is harmless.
            if (this.devOptionsPreference != null && support != null) {
                if (application.settings.getShowDeveloperOptions() == false) {
                    // Remove the preference
                    support.removePreference(this.devOptionsPreference);
                }
            }

            // Enable/disable the demo server button/preference
            if (this.addDemoServerPreference != null) {
                // Enable the button or not based on existing demo servers
                this.addDemoServerPreference.setEnabled(!application.demoServerIsAdded());
            }
        }
    }                                                                               // onResume


    /**
     * This method removes all cameras in the current layout.
     */
    private void clearCurrentLayout() {
        // The loop is bounded by the layout's camera positions, and every index is also used in
        // cameraSecurityViews. Each view is stopped before its slot is cleared so it is not left
        // running unreferenced.
        for (int i = 0; i < application.currentLayout.cameraPositions.length; i++) {
            if (application.cameraSecurityViews[i] != null) {
                application.cameraSecurityViews[i].stop();  
            }
            application.currentLayout.cameraPositions[i] = null;
            application.cameraSecurityViews[i] = null;
        }
        // The layout is marked dirty before it is saved so other screens rebuild from the
        // now-empty layout.
        application.layoutDirty = true;
        CustomLayoutDataSource db = CustomLayoutDataSource
                .getInstance();
        db.saveLayout(application.currentLayout);
        // Closes settings right away, so the user returns to the cleared layout.
        finish();
    }

    private void showRemoveCameraConfirmDialog() {
        // The dialog is not cancelable, so only Yes or No dismisses it, and only Yes clears the
        // layout.
        AlertDialog.Builder alt_bld = new AlertDialog.Builder(this);
        alt_bld.setMessage("Are you sure you want to remove all cameras from your current layout?")
                .setCancelable(false)
                .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Action for 'Yes' Button
                        clearCurrentLayout();
                    }
                })
                .setNegativeButton("No", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        // Action for 'NO' Button
                        dialog.cancel();
                    }
                });
        AlertDialog alert = alt_bld.create();
        // Title for AlertDialog
        alert.setTitle("Remove All Cameras");
        // Icon for AlertDialog
        alert.setIcon(R.drawable.ic_menu_cancel);
        alert.show();
    }
    
    private void showConfigPasswordDialog(final String fileName) {
        final EditText input = new EditText(this);
        // Sets the password input type
        input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // Sets up the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(R.string.config_password)
            .setCancelable(true)
            .setView(input)
            .setTitle(R.string.export_config)
            .setIcon(R.drawable.ic_menu_cancel)
            .setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.cancel();
                }
            })
            // Sets up the Export button
            .setPositiveButton(R.string.export, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // An empty password is passed through unchanged, and the export runs with it.
                    final String password = input.getText().toString();
                    // A password has been input
                    // Start async task to export the settings
                    new ExportConfigAsyncTask(fileName, password).execute();
                }
            });
        builder.create().show();
        
    }

    private void showFilenameDialog(String fileName) {
        final EditText input = new EditText(this);
        if ((fileName != null) || (fileName.length() > 0)) {
            input.setText(fileName);
        }
        // Sets the filename input type
        input.setInputType(InputType.TYPE_TEXT_VARIATION_URI);
        // Sets up the alert dialog
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(R.string.export_filename)
            .setCancelable(true)
            .setView(input)
            .setTitle(R.string.export_config)
            .setIcon(R.drawable.ic_menu_cancel)
            .setNegativeButton(R.string.menu_cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.cancel();
                }
            })
            // Sets up the Export button
            .setPositiveButton(R.string.export, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // The name is trimmed, so leading or trailing spaces never reach the file
                    // name.
                    final String fileName = input.getText().toString().trim();
                    // Ask again if the filename cannot be created
                    if ( !isValidFileName(TouchViewMobile.getStorageDirectory(), fileName)) {
                        Toast.makeText(SettingsActivity.this, R.string.export_filename_invalid, Toast.LENGTH_LONG).show();
                        // The dialog reopens with what the user typed, so the name can be
                        // corrected rather than retyped.
                        showFilenameDialog(fileName);
                    }
                    else {
                        // Check if the file exists
                        File file = new File(TouchViewMobile.getStorageDirectory() + fileName);
                        if (file.exists()) {
                            // The filename dialog is closed before asking about overwrite, so only
                            // one dialog is visible.
                            dialog.cancel();
                            showConfirmFileOverwriteDialog(fileName);
                        }
                        else {
                            // Get the password
                            showConfigPasswordDialog(fileName);
                        }
                    }
                }
            });
        builder.create().show();
        
    }

    private void showConfirmFileOverwriteDialog(final String fileName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this)
            .setMessage(R.string.file_overwrite_warning)
            .setTitle(R.string.export_config)
            .setIcon(R.drawable.ic_menu_cancel)
            .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    dialog.cancel();
                    // Declining the overwrite goes back to the filename prompt with the same name
                    // filled in.
                    showFilenameDialog(fileName);
                }
            })
            .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // Overwrite is confirmed here, but the file itself is only written by the
                    // export task.
                    showConfigPasswordDialog(fileName);
                }
            });
        builder.create().show();
        
    }

    /**
     * Probes the name by actually creating the file, after making sure the directory exists. The
     * file is deleted only if this probe created it, so an existing file of that name survives. An
     * existing file still counts as valid, and only an IOException marks the name invalid.
     */
    private boolean isValidFileName(String directory, String filename) {
        // Check the filename for validity
        File path = new File(directory);
        path.mkdirs();
        File file = new File(path, filename);
    
        boolean isValid = true;
        try {
            if (file.createNewFile()) {
                // createNewFile returns false for an existing file, which keeps this branch from
                // deleting the user's data.
                file.delete();
            }
        }
        catch (IOException e) {
            isValid = false;
        }
        return isValid;
    }

    private class AddDemoServerAsyncTask extends BaseAddDemoServerAsyncTask {
        public AddDemoServerAsyncTask(TouchViewMobile application,
                                      CVServer demoServer) {
            super(application, demoServer);
        }


        /**
         * Responsible for initializing this task. (See Android documentation
         * for more details.)
         */
        @Override
        protected void onPreExecute() {
            // The base class runs its own setup before the progress dialog is created.
            super.onPreExecute();

            // Create the progress dialog
            m_progressDialog = new ProgressDialog(SettingsActivity.this);
            m_progressDialog.setMessage(SettingsActivity.this
                    .getString(R.string.connecting_to_server));
            m_progressDialog.setIndeterminate(true);
            m_progressDialog.show();
        }


        /**
         * Responsible for closing this task. (See Android documentation for
         * more information.)
         * 
         * @param demoServer The demo server that was added, or null
         */
        @Override
        protected void onPostExecute(CVServer demoServer) {
            super.onPostExecute(demoServer);

            // Close the progress dialog
            m_progressDialog.dismiss();

            // Update the menu buttons
            addDemoServerPreference.setEnabled(!application.demoServerIsAdded());

            // Notify the user of whether the demo server was loaded
            int messageId = (demoServer != null && demoServer.isValid()) ?
                R.string.demo_server_added : R.string.demo_server_failed;
            Toast.makeText(SettingsActivity.this, messageId, Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * This is the class which handles the exporting of settings in a background task. 
     *
     */
    public class ExportConfigAsyncTask extends AsyncTask<String, Boolean, String> {
        //
        // ATTRIBUTES
        //

        /** The dialog used to show that settings are being exported. */
        private ProgressDialog progressDialog;
        
        private final String fileName;
        private final String password;

        //
        // METHODS
        //
        
        /** Constructor
         * 
         * @param fileName the name of the file
         * @param password the password for encrypting the file
         */
        public ExportConfigAsyncTask(String fileName, final String password) {
            this.fileName = fileName;
            this.password = password;
        }
        
        @Override
        protected String doInBackground(final String... params) {
            // Runs off the UI thread. The returned string decides the message shown in
            // onPostExecute.
            return JSONHelper.exportSettings(application, fileName, password);
        }

        @Override
        protected void onPreExecute() {
            // Created here because onPreExecute runs on the UI thread, before doInBackground.
            progressDialog = new ProgressDialog(SettingsActivity.this);
            progressDialog.setMessage(getResources().
                    getString(R.string.exporting));
            progressDialog.setTitle("");
            progressDialog.setIndeterminate(true);
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(final String result) {
            progressDialog.dismiss();
            int resId = R.string.export_failure;
            // An empty result string from exportSettings means success. Any other text is treated
            // as a failure.
            if (result.length() == 0) {
                // Notify the media scanner the new file was created
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE,
                    Uri.fromFile(JSONHelper.getConfigurationFile(fileName))));
                resId = R.string.export_success;
            }
            Toast.makeText(SettingsActivity.this, resId, Toast.LENGTH_SHORT).show();
        }
    }

}
