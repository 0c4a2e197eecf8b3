/*
 * Base activity that binds to FlockedupService on each resume and unbinds on each pause. It logs
 * both transitions to the server and arms a watchdog while the screen is away. A static table maps
 * IdConstants values to field names so clicks can be logged by name. Numbered dialogs are built
 * once in onCreateDialog and refreshed before every showing in onPrepareDialog. The disconnect
 * dialog shows either a reconnect button or a survey of up to five radio questions. The `service`
 * field starts as null, and onServiceReady and openCalibration use it unchecked, so both need a
 * bound service.
 */
package com.lanroto.flockedup;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.lang.reflect.Field;
import java.util.TreeMap;

public class BaseFlockedupActivity extends Activity {
    /**
     * Request code for the calibration activity. onActivityResult starts the service again for
     * this code whatever the result code is.
     */
    static final int REQUEST_CODE_CALIBRATION = 123;

    // dialog ids
    static final int ACTIVITY_SERVERMSG_ID = 1;
    static final int ACTIVITY_LOSTCONN_ID = 2;
    static final int ACTIVITY_DISCONNECT_ID = 3;
    static final int ACTIVITY_NOLOCATION_ID = 4;
    static final int ACTIVITY_PLAYSOLO_ID = 5;
    static final int ACTIVITY_REGROUP_ID = 7;

    protected FlockedupService service = null;
    /**
     * One connection object lives as long as the activity, so onPause unbinds the same instance
     * that bindFlockedupService registered.
     */
    private ServiceConnection connection = new BoundServiceConnection(this);

    /**
     * Maps each int value declared in IdConstants to its field name, filled once when this class
     * loads. If two fields share a value, the name read later replaces the earlier one.
     */
    private static TreeMap<Integer, String> resourceNames = new TreeMap<Integer, String>();
    static {
        Field[] declaredFields = IdConstants.class.getFields();
        for (Field f:declaredFields) {
            try {
                // The field is static, so the object argument is ignored. A field that is not an
                // int throws IllegalArgumentException and is skipped.
                int id = f.getInt(IdConstants.class);
                resourceNames.put(id, f.getName());
            } catch (IllegalArgumentException e) {
            } catch (IllegalAccessException e) {
            }
        }
    }
    

    String activityName;
    
    public BaseFlockedupActivity() {
        super();
        // getClass returns the runtime subclass, so a subclass named QueuedUpActivity logs its
        // pause and resume as QueuedUpActivity.
        activityName = getClass().getSimpleName();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        // Rebinds on every resume because onPause always unbinds.
        bindFlockedupService();
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        switch (requestCode) {
        case REQUEST_CODE_CALIBRATION:
            // openCalibration stopped the service before launching calibration, so it is started
            // again here for any result, including a cancel.
            startFlockedupService();
            break;
        }
    }
    
    @Override
    protected void onPause() {
        if (service != null) {
            // The pause is reported to the service before the connection is dropped, while
            // `service` can still be used.
            service.server.log("UI:activity", "pause:" + activityName);
            service.server.popState();
            service.scheduleWatchdog(300);
        }

        // unbind services when not in use
        Context context = getApplicationContext();
        // Unbinds through the application context, the same context bindFlockedupService binds
        // through. Android rejects an unbind through a context that does not hold the connection.
        context.unbindService(connection);
        super.onPause();
    }

    /**
     * Registers the event handler and logs the resume once the service is available.
     */
    protected void onServiceReady() {
        service.server.refresh(new FlockEventHandler(this));
        service.server.log("UI:activity", "resume:" + activityName);
        // Cancels the watchdog that onPause scheduled.
        service.cancelWatchdog();

        // Each time the service becomes ready with a group session still set, the user is asked
        // whether to regroup.
        if (service.groupSession != null) {
            showDialog(ACTIVITY_REGROUP_ID);
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Ids not handled below return null, so no dialog is created for them.
        Dialog dialog = null;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        switch(id) {
        case ACTIVITY_SERVERMSG_ID:
            // Placeholder text only: onPrepareDialog replaces it with the service's current
            // message before each showing.
            builder.setMessage("<Server message>");
            builder.setPositiveButton("Ok", new ServerMessageClickListener(this));
            dialog = builder.create();
            break;
        case ACTIVITY_LOSTCONN_ID:
        case ACTIVITY_DISCONNECT_ID:
            // Lost-connection and disconnect share one translucent layout. onPrepareDialog decides
            // which of its views show for each id.
            dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
            dialog.setContentView(R.layout.disconnect_dialog);
            dialog.setTitle("Disconnected");
            // Not cancelable, so the back key cannot close it.
            dialog.setCancelable(false);
            break;
        case ACTIVITY_NOLOCATION_ID:
            builder.setMessage(R.string.nolocation_msg);
            builder.setPositiveButton(R.string.nolocation_ok, new NoLocationCancelListener(this));
            builder.setNeutralButton(R.string.nolocation_settings, new NoLocationSettingsListener(this));
            dialog = builder.create();
            break;
        case ACTIVITY_PLAYSOLO_ID:
            builder.setMessage(R.string.playsolo);
            builder.setPositiveButton("Dismiss", new PlaySoloClickListener(this));
            dialog = builder.create();
            break;
        case ACTIVITY_REGROUP_ID:
            builder.setMessage(R.string.regroup);
            builder.setPositiveButton("Yes", new RegroupClickListener(this));
            builder.setNegativeButton("No", new RegroupCancelClickListener(this));
            dialog = builder.create();
            break;
        }

        return dialog;
    }
    
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // Runs before every showing of a dialog that onCreateDialog built once. Visibility set
        // here therefore persists between showings and must be set again each time.
        super.onPrepareDialog(id, dialog);
        
        switch (id) {
        // Reads the message from the bound service at each showing.
        case ACTIVITY_SERVERMSG_ID:
            ((AlertDialog)dialog).setMessage(service.getServerMessage());
            break;
        case ACTIVITY_LOSTCONN_ID:
            ImageView iv = (ImageView) dialog.findViewById(R.id.dialog_geese);
            iv.setVisibility(View.VISIBLE);
            Button b = (Button) dialog.findViewById(R.id.dialog_msg);
            b.setVisibility(View.VISIBLE);
            b.setOnClickListener(new LostConnectionClickListener(this));
            break;
        case ACTIVITY_DISCONNECT_ID:
            iv = (ImageView) dialog.findViewById(R.id.dialog_geese);
            b = (Button) dialog.findViewById(R.id.dialog_reconnect);
            // The listener gets the button and the image so it can change them when clicked.
            b.setOnClickListener(new DisconnectClickListener(this, b, iv));
            String[] questions = null;
            // Questions are fetched only when a service is bound and its static running flag is
            // set. Otherwise questions stays null.
            if (service != null && FlockedupService.running) {
                questions = service.getSurveyQuestions();
            }
            // With no questions the service is stopped, the reconnect button and image are shown,
            // and the survey is hidden.
            if (questions == null) {
                stopFlockedupService();
                b.setVisibility(View.VISIBLE);
                iv.setVisibility(View.VISIBLE);
                dialog.findViewById(R.id.survey).setVisibility(View.GONE);
            } else {
                // show the survey; the reconnect button is hidden
                b.setVisibility(View.GONE);
                iv.setVisibility(View.GONE);
                // Maps question index to radio button id. Its length of five caps how many
                // questions can show.
                final int[] radioMap = new int[] {
                        R.id.survey0,
                        R.id.survey1,
                        R.id.survey2,
                        R.id.survey3,
                        R.id.survey4,
                };
                LinearLayout ll = (LinearLayout) dialog.findViewById(R.id.survey);
                ll.setVisibility(View.VISIBLE);
                int maxQuestions = questions.length;
                // For example, 7 questions log a notice and only the first 5 are shown.
                if (questions.length > radioMap.length) {
                    service.server.log("survey", "got " + questions.length + " questions, will only show " + radioMap.length);
                    maxQuestions = radioMap.length;
                }
                RadioGroup rg = (RadioGroup) dialog.findViewById(R.id.surveyquestions);
                // The listener is removed while buttons are reset, so setChecked(false) cannot
                // fire it, and added back after the loop.
                rg.setOnCheckedChangeListener(null);
                for (int q = 0; q < maxQuestions; q++) {
                    RadioButton rb = (RadioButton) dialog.findViewById(radioMap[q]);
                    rb.setText(questions[q]);
                    rb.setVisibility(View.VISIBLE);
                    rb.setChecked(false);
                }
                // Buttons left from an earlier, longer survey are hidden.
                for (int q = maxQuestions; q < radioMap.length; q++)
                    dialog.findViewById(radioMap[q]).setVisibility(View.GONE);
                rg.setOnCheckedChangeListener(new SurveyCheckedListener(this, dialog, b, iv, ll));
            }
            break;
        }
    }
    
    /**
     * Starts the service before binding, because bindFlockedupService binds with flag 0 and would
     * not create it.
     */
    public void startFlockedupService() {
        Context context = getApplicationContext();
        Intent intent = new Intent(context, FlockedupService.class);
        startService(intent);
        bindFlockedupService();
    }

    protected void openCalibration() {
        // Clears the event handler and stops the service before calibration. onActivityResult
        // restarts the service when calibration returns.
        service.server.refresh(null);
        stopFlockedupService();
        startActivityForResult(new Intent(this, CalibrationActivity.class), REQUEST_CODE_CALIBRATION);
    }

    protected void bindFlockedupService() {
        // Establish a connection with the service. but don't start it.
        Context context = getApplicationContext();
        Intent intent = new Intent(context, FlockedupService.class);
        // Flag 0 omits BIND_AUTO_CREATE, so the connection only succeeds while the service exists.
        context.bindService(intent, connection, 0);
    }

    protected void stopFlockedupService() {
        Context appCtx = getApplicationContext();
        Intent intent = new Intent(appCtx, FlockedupService.class);
        appCtx.stopService(intent);
    }
    
    /**
     * Public with a single View parameter, so a layout's onClick attribute can name it. It logs
     * the view's id with no label.
     */
    public void logButton(View v) {
        logButton(v.getId(), null);
    }

    /**
     * Logs the raw id number with the given type, not a name from resourceNames.
     */
    protected void logNamedClick(String type, int id) {
        if (service != null) {
            service.server.log("UI:click", type + ":" + id);
        }
    }
    
    protected void logButton(int id, String label) {
        // An id listed in IdConstants logs by its name. For example, bt_connect with label "Go"
        // gives "bt_connect (Go)". An unlisted id logs as its decimal number.
        String buttonName = resourceNames.get(id);
        if (buttonName == null) {
            buttonName = String.valueOf(id);
        }
        if (label != null) {
            buttonName += " (" + label + ")";
        }
        // The name is built even when no service is bound, but then nothing is logged.
        if (service != null) {
            service.server.log("UI:click", activityName + ":" + buttonName);
        }
    }
}
