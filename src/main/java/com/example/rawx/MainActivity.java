/*
 * Drives a two-mode recording screen: the user picks Static or Stop&Go in a mode dialog, then
 * connects a device through a device dialog. Bytes handed in through appendReceivedBytes build up
 * in outputData until saveSession writes them as a .ubx file in a folder under Downloads, next to
 * a CSV built from the TimestampLogger. Static records for a duration set in a settings dialog and
 * saves on a manual stop or through completeStaticSession. Stop&Go alternates Stop countdowns and
 * Go taps, logging a Stop line and a Go line per point and advancing a point counter. The flags
 * isRecording, isStatic, isStopAndGo, hasSelectedMode, firstStop and backLocked, together with
 * countdownTimer, are the shared state each handler reads to decide what the buttons do and how
 * they look. Timers, receivers and dialogs in other packages reach the private members only
 * through the static wrappers at the end of the class.
 */
package com.example.rawx;

import app.action.ConnectAction;

import app.device.DeviceManager;

import androidx.appcompat.app.AlertDialog;

import android.Manifest;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.media.AudioAttributes;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.Vibrator;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;

import common.UsbDetachReceiver;

import app.connection.ConnectTimeoutTimer;
import app.connection.ConnectionCountdownTimer;
import app.connection.ConnectionManager;
import app.connection.CountdownListener;
import app.connection.DeviceTarget;
import app.connection.DeviceType;
import app.connection.DevicePreferenceCleaner;
import app.connection.NumberedName;
import app.connection.RecordingModeListener;
import app.connection.SavedDevice;
import app.connection.SoundPoolHolder;
import app.connection.StaticSettingsListener;
import app.connection.TimestampLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.TimeZone;

import androidx.core.app.ActivityCompat;

import androidx.core.content.ContextCompat;

// =============================================
// MAIN ACTIVITY - CLASSE PRINCIPALE DELL'APPLICAZIONE
// =============================================

/**
 * Main Activity - Schermata principale per registrazione sessioni RAWX
 *
 * Funzionalità principali:
 * - Gestione connessioni (USB, Bluetooth, TCP)
 * - Registrazione Static/Kinematic e Stop&Go
 * - Gestione audio/vibrazione feedback
 * - Rilevamento disconnessione fisica USB
 * - Countdown per lo stop nei punti Stop&Go
 * - Long press su Stop button per riaprire le impostazioni del countdown
 */
public class MainActivity extends AppCompatActivity
        implements RecordingModeListener, StaticSettingsListener, CountdownListener {

    // Costanti app
    private static final String TAG = "Pluto";
    /**
     * REQ_PERMS tags the runtime permission request in checkPermissions. REQ_BT_ON is matched in
     * onActivityResult so the device list opens once Bluetooth has been switched on.
     */
    private static final int REQ_PERMS = 1, REQ_BT_ON = 2, REQ_BT_P = 3;
    private static final int BT_COUNTDOWN_MS = 20_000; // Timer connessione/trigger

    // =============================================
    // VARIABILI MEMBRO - DICHIARAZIONI CAMPI CLASSE
    // =============================================

    // Gestori connessione e Bluetooth
    private BluetoothAdapter                      bluetoothAdapter;   // Bluetooth adapter
    /**
     * Created in initUI. Many handlers read connectionManager.connected directly, so initUI must
     * run before any method that updates the buttons.
     */
    private ConnectionManager                     connectionManager;  // Manager connessioni
    /**
     * Holds whichever connection timer is running, either from startBtCountdown or from
     * startConnectionCountdown. cancelBtCountdown, exitApp and onDestroy cancel it.
     */
    private CountDownTimer                        btTimer;            // Timer connessione/trigger

    // Stato UI e navigazione
    private View buttonContainer;
    /**
     * Set by the two mode-selection callbacks and cleared by backToMenu. It gates whether btnRec
     * can be enabled, and it decides whether the stop-recording dialog returns to the mode menu or
     * exits the app.
     */
    private boolean hasSelectedMode;

    // Riferimenti UI principale
    private Button btnSel, btnRec, btnStop, btnSv;

    // Variabili sessione e registrazione
    private boolean isRecording, isStatic, isStopAndGo, firstStop = true;


    // =============================================
    // METODO BACK NAVIGATION 
    // Ritorna alla schermata delle modalità di registro, preservando la connessione al dispositivo
    // e le preferenze dell'utente. Resetta solo lo stato della sessione registrazione.
    private void backToMenu() {
        // Ferma countdown attivi
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        
        // Ferma registrazione se attiva
        if (isRecording) {
            // stopRecordingWithoutSaving throws away outputData and the logger and shows a "not
            // saved" toast. The timer it would cancel has already been cleared above.
            stopRecordingWithoutSaving();
        }
        
        // Reset stato sessione ma preserva connessione
        Log.d(TAG, "Going back to mode selection - keeping device connected");
        // Clearing both mode flags makes handleRecButton do nothing until a new mode is chosen.
        // connectionManager is left alone, so an open link survives the return to the menu.
        isStopAndGo = false;
        isStatic = false;
        hasSelectedMode = false;
        // clearResiduals puts the Stop, Rec and Save buttons back to their idle labels, while the
        // device button stays enabled.
        clearResiduals();
        
        // The container is hidden before the resize. setButtonsToTallMode resizes btnStop and
        // btnSv only while they are visible, so hiding does not stop btnSel and btnRec from being
        // resized.
        buttonContainer.setVisibility(View.GONE);
        setButtonsToTallMode();
        
        // Reimposta colore pulsante device in base allo stato connessione
        if (connectionManager.connected) {
            setBtnRed(btnSel, "Disconnect");
        } else {
            setBtnGreen(btnSel, "Select Device");
        }
        
        // The mode dialog's callbacks set the flags again and call prepareModeUI, which shows the
        // container again.
        showRecordingModeDialog(); // Mostra selezione modalità
    }

    /**
     * Nulling the field matters because startBtCountdown and startConnectionCountdown overwrite
     * it, and exitApp and onDestroy test it for null before cancelling.
     */
    private void cancelBtCountdown() {
        if (btTimer != null) {
            btTimer.cancel();
            btTimer = null;
        }
    }


    // =============================================
    // PERMESSI E RILEVAMENTO DISCONNESSIONE USB
    // =============================================

    // Receiver per rilevare disconnessioni fisiche USB
    private BroadcastReceiver     usbDetachReceiver;
    /**
     * Guards unregisterReceiver, so stopUsbMonitoring can be called from handleDisconnection,
     * reportUsbDisconnect and onDestroy in any order without unregistering twice.
     */
    private boolean               isUsbMonitoringActive = false;
    /**
     * Set by connectSelectedDevice and again by startUsbMonitoring, cleared by stopUsbMonitoring,
     * and read by other packages through getCurrentConnectedDevice.
     */
    private DeviceTarget target = null; // Target corrente dispositivo


    // =============================================
    // GESTIONE FILE SESSIONI E LOGGING
    // =============================================

    private TimestampLogger            currentLogger;        // Logger timestamp per CSV

    // =============================================
    // PERMESSI E INIZIALIZZAZIONE
    // =============================================

    private void checkPermissions() {
        String[] required;
        // From API 31 Bluetooth access is split into the runtime permissions BLUETOOTH_CONNECT and
        // BLUETOOTH_SCAN. Older levels use BLUETOOTH and BLUETOOTH_ADMIN. External storage write
        // is requested in both cases, because saveSession writes under Downloads.
        if (Build.VERSION.SDK_INT >= 31) {
            required = new String[]{Manifest.permission.BLUETOOTH_CONNECT, Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        } else {
            required = new String[]{Manifest.permission.BLUETOOTH, Manifest.permission.BLUETOOTH_ADMIN, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        }
        java.util.List<String> missing = new java.util.ArrayList<>();
        for (String p : required) {
            // Only permissions not yet granted are collected, so when all of them are granted no
            // system dialog appears.
            if (ContextCompat.checkSelfPermission(this, p) != PackageManager.PERMISSION_GRANTED) missing.add(p);
        }
        if (!missing.isEmpty()) {
            ActivityCompat.requestPermissions(this, missing.toArray(new String[0]), REQ_PERMS);
        }
    }

    private void checkBluetoothStatus() {
        // A null adapter means the device has no Bluetooth, so no prompt is shown, and
        // toggleConnection goes straight to the device list in that case too.
        if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) promptEnableBluetooth();
    }


    // =============================================
    // INIZIALIZZAZIONE UI
    // =============================================

    private SoundPoolHolder soundPoolHolder;
    /**
     * Metres, as the CSV headers written by saveSession state. It is copied into each new
     * TimestampLogger and reset to 0.0 by resetCountdownParams.
     */
    private double instrumentHeight = 0.0;

    private void initUI() {
        // getDefaultAdapter returns null on hardware without Bluetooth, and the later null checks
        // on bluetoothAdapter rely on that.
        bluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

        // Istanza condivisa del SoundPool per il suono di feedback
        SoundPoolHolder holder;
        // Locking on the class lets every activity instance share one SoundPoolHolder. A new pool
        // is built when none exists or when an earlier onDestroy or exitApp released it and set
        // soundPool to null.
        synchronized (SoundPoolHolder.class) {
            if (SoundPoolHolder.instance == null || SoundPoolHolder.instance.soundPool == null) {
                SoundPoolHolder created = new SoundPoolHolder();
                AudioAttributes attributes = new AudioAttributes.Builder()
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .setUsage(AudioAttributes.USAGE_NOTIFICATION_EVENT)
                        .build();
                // With one stream, a new feedback sound takes the place of one still playing
                // instead of overlapping it.
                created.soundPool = new SoundPool.Builder().setMaxStreams(1).setAudioAttributes(attributes).build();
                // SoundPool loads asynchronously. The id is usable at once, but a play call made
                // before loading completes produces no sound.
                created.soundId = created.soundPool.load(this, R.raw.feedback, 1);
                SoundPoolHolder.instance = created;
            }
            holder = SoundPoolHolder.instance;
        }
        soundPoolHolder = holder;
        // The manager is built before any button helper runs, because updateConnectionUI and
        // clearResiduals dereference it.
        connectionManager = new ConnectionManager(this, new DevicePreferenceCleaner(this));

        buttonContainer = findViewById(R.id.buttonContainer);
        btnSel = findViewById(R.id.btnConnect);
        btnRec = findViewById(R.id.btnPnt);
        btnStop = findViewById(R.id.btnStop);
        btnSv = findViewById(R.id.btnSv);

        // The Bluetooth-off prompt is built first, then the permission request is issued, so both
        // can appear on the first launch.
        checkBluetoothStatus();
        checkPermissions();

        // Brings btnSel and btnRec into line with the current connection state. Without a selected
        // mode, btnRec is disabled here.
        updateConnectionUI(connectionManager.connected);
        if (!connectionManager.connected) {
            setBtnGreen(btnSel, "Select Device");
        }

        btnSel.setOnClickListener(this::toggleConnection);
        btnRec.setOnClickListener(this::handleRecButton);
        btnStop.setOnClickListener(this::handleStopTap);
        // Returning true consumes the long press, so the click listener (handleStopTap) does not
        // also fire. Outside Stop&Go, the long press does nothing.
        btnStop.setOnLongClickListener(v -> {
            // Long press: riapre le impostazioni del countdown Stop&Go
            if (isStopAndGo) {
                showCountdownDialog();
            }
            return true;
        });
        btnSv.setOnClickListener(this::stopAndSaveSession);

        // Gestione del tasto back
        getOnBackPressedDispatcher().addCallback(this, new BackNavigationCallback(this));

        // The button container is still hidden at this point, so only btnSel and btnRec get the
        // tall size until a mode is chosen.
        setButtonsToTallMode();
    }


    // =============================================
    // HANDLER EVENTI PRINCIPALI
    // =============================================

    private void toggleConnection(View v) {
        // disconnect closes the link, and handleDisconnection then tidies up: it cancels the
        // connection timer, stops USB monitoring, discards any recording in progress and resets
        // the device button.
        if (connectionManager.connected) {
            connectionManager.disconnect();
            handleDisconnection();
        } else {
            // With Bluetooth switched off, the enable prompt comes first. A "Yes" that succeeds
            // leads to the device list through onActivityResult.
            if (bluetoothAdapter != null && !bluetoothAdapter.isEnabled()) {
                promptEnableBluetooth();
            } else {
                showDeviceListDialog();
            }
        }
    }

    /**
     * In Static, a tap while idle opens the settings dialog, and its onStaticSettingsSet callback
     * starts the recording. A tap while recording stops and saves. In Stop&Go, a tap starts a
     * recording or discards the running one. With no mode selected, the tap does nothing.
     */
    private void handleRecButton(View v) {
        if (isStatic) {
            if (!isRecording) showStaticSettingsDialog();
            else stopStaticRecordingAndSave();
        } else if (isStopAndGo) {
            if (!isRecording) {
                startRecording();
                // startRecording already sets backLocked in its Stop&Go branch. This repeats it
                // after the call returns.
                backLocked = true;
            } else stopRecordingWithoutSaving();
        }
    }

    private void handleStopTap(View v) {
        handleStopButton();
    }

    /**
     * stopRecording stamps sessionEnd before saveSession computes the duration. If recording had
     * already stopped, the earlier sessionEnd and buffer are saved.
     */
    private void stopAndSaveSession(View v) {
        if (isRecording) stopRecording();
        saveSession();
    }

    /**
     * The dialog cannot be cancelled, so the user has to answer either Yes, which opens the system
     * enable request, or No, which shows a toast.
     */
    private void promptEnableBluetooth() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Bluetooth is off");
        builder.setMessage("Enable Bluetooth?");
        builder.setPositiveButton("Yes", this::requestBluetoothEnable);
        builder.setNegativeButton("No", this::showBluetoothRequiredToast);
        builder.setCancelable(false);
        builder.create().show();
    }

    private void requestBluetoothEnable(DialogInterface dialog, int which) {
        // The result comes back to onActivityResult under REQ_BT_ON.
        startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), REQ_BT_ON);
    }

    private void showBluetoothRequiredToast(DialogInterface dialog, int which) {
        Toast.makeText(this, "Bluetooth required", Toast.LENGTH_SHORT).show();
    }

    /**
     * The title view is optional. When the layout has no textView2, no About dialog is wired.
     */
    private void setupTitleClick() {
        TextView title = findViewById(R.id.textView2);
        if (title != null) {
            title.setOnClickListener(this::showAboutDialog);
        }
    }

    private void showAboutDialog(View v) {
        FragmentManager fm = getSupportFragmentManager();
        String tag = "AboutDialog";
        // Looking up the tag first stops repeated taps from stacking several About dialogs.
        if (fm.findFragmentByTag(tag) == null) {
            new AboutDialogFragment().show(fm, tag);
        }
    }


    /**
     * Handles three cases: a connection attempt in progress (the choice is ignored), an existing
     * connection (disconnect, then reconnect shortly after), and no connection (connect at once).
     */
    private void connectSelectedDevice(DeviceTarget target) {
        Log.d(TAG, "Selected device: " + target.toString());
        this.target = target; // Salva target per monitoring USB
        ConnectionManager manager = connectionManager;
        Log.d("ConnectionManager", "ConnectionManager.connect() called for: " + target.toString());
        if (manager.connecting) {
            Log.w("ConnectionManager", "Connection already in progress, ignoring");
        } else if (manager.connected) {
            // Disconnette il dispositivo attuale e riconnette dopo una breve pausa
            Log.d("ConnectionManager", "Already connected, disconnecting first");
            manager.disconnect();
            // The new connection is posted 200 ms later on the manager's handler, so disconnect
            // finishes before ConnectAction starts the next attempt.
            manager.handler.postDelayed(new ConnectAction(manager, 3, target), 200L);
        } else {
            manager.connectInternal(target);
        }
    }


    /**
     * Clears stored device data in three passes: unified list, legacy entries, then all
     * preferences. An exception in one pass skips the passes after it, but the success toast is
     * still shown.
     */
    private void performDeviceCleanup() {
        Log.d(TAG, "Performing device cleanup...");
        DevicePreferenceCleaner cleaner = new DevicePreferenceCleaner(this);
        Log.d("DeviceCleanup", "=== STARTING FULL DEVICE CLEANUP ===");
        try {
            cleaner.clearUnifiedDevices();
            cleaner.clearLegacyDevices();
            cleaner.clearAllPreferences();
            Log.d("DeviceCleanup", "Full cleanup completed successfully");
        } catch (Exception e) {
            Log.e("DeviceCleanup", "Error during full cleanup", e);
        }
        Log.d("DeviceCleanup", "=== END FULL DEVICE CLEANUP ===");
        Toast.makeText(this, "Device storage cleaned", Toast.LENGTH_LONG).show();
    }

    /**
     * Static hides Stop and Save, because its Rec button both starts and stops. Stop&Go shows them
     * disabled until startRecording enables Stop.
     */
    private void prepareModeUI() {
        clearResiduals();

        if (isStatic) {
            btnStop.setVisibility(View.GONE);
            btnSv.setVisibility(View.GONE);
        } else {
            btnStop.setVisibility(View.VISIBLE);
            btnSv.setVisibility(View.VISIBLE);
            setBtnDisabled(btnStop);
            setBtnDisabled(btnSv);
        }

        // btnRec becomes enabled only when a device is connected, since hasSelectedMode is already
        // true by the time this runs.
        updateStartButtonForRecordingState();
        buttonContainer.setVisibility(View.VISIBLE);
    }

    /**
     * Cancels any Stop or Static countdown and returns the buttons to their idle labels.
     * setBtnGreen enables btnStop, so prepareModeUI disables it again afterwards for Stop&Go.
     */
    private void clearResiduals() {
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        setBtnGreen(btnStop, "Stop/Go");
        setBtnGreen(btnRec, "Start Recording");
        // setBtnDisabled also sets enabled to false. The explicit call before it leaves the same
        // end state.
        btnSv.setEnabled(false);
        setBtnDisabled(btnSv);
        btnSel.setEnabled(true);
        if (!connectionManager.connected) {
            setBtnGreen(btnSel, "Select Device");
        }
    }


    /**
     * Keys in the "CountdownPrefs" file. PREF_START holds the trimmed point pattern string written
     * by onCountdownSet, PREF_SEC the Stop duration, and PREF_HEIGHT the height as a string.
     * resetCountdownParams removes all three.
     */
    private static final String PREF_START = "session_start_number", PREF_SEC = "countdown_seconds", PREF_HEIGHT = "instrument_height";
    /**
     * startPoint is copied into pointNumber by startRecording. pointNumber is the number used in
     * the next Stop's name. countdownSeconds is the length of each Stop countdown.
     */
    private int  startPoint, pointNumber, countdownSeconds;

    /**
     * Begins one Stop: it logs a Stop line for the current point and starts the timed countdown.
     * finishStopCountdown ends it, either from a Stop tap while the timer runs or through
     * completeStopCountdown.
     */
    private void startStopCountdown() {
        if (firstStop) firstStop = false;
        // For example, countdownSeconds 30 shows "Stop (30s)". setBtnRed also enables the button,
        // so a tap can end the Stop early through handleStopButton.
        setBtnRed(btnStop, "Stop (" + countdownSeconds + "s)");
        setBtnDisabled(btnSv);
        // Rec, Save and device selection are all disabled while a Stop runs, which leaves btnStop
        // as the only active button.
        btnRec.setText("Recording...");
        btnRec.setEnabled(false);
        setBtnDisabled(btnRec);
        
        // Disable device selection during stop countdown
        btnSel.setEnabled(false);
        setBtnDisabled(btnSel);

        // The default name uses the current counter, for example pointNumber 3 gives "Point3". A
        // pattern, when set, takes precedence.
        String currentPointName = "Point" + pointNumber;
        if (numberedName != null) {
            currentPointName = numberedName.build();
        }

        // Relies on startRecording (or restoreState) having created currentLogger.
        currentLogger.logEntry(currentPointName, "Stop");

        // The multiplication is done in long arithmetic, for example 30 s gives 30,000 ms. Keeping
        // the timer in countdownTimer is what lets handleStopButton tell whether a Stop is in
        // progress.
        countdownTimer = new ConnectionCountdownTimer(this, countdownSeconds * 1000L, 1).start();
    }

    /**
     * Turns the Stop button back into "Go to Point" and enables Save, so the session can be saved
     * between points. Rec stays disabled because the recording is still running.
     */
    private void finishStopCountdown() {
        setBtnGreen(btnStop, "Go to Point");
        btnSv.setEnabled(true);
        setBtnGreen(btnSv, "Save Session");
        btnRec.setText("Recording...");
        btnRec.setEnabled(false);
        setBtnDisabled(btnRec);

        // Sound and vibration follow the choices made in the countdown dialog.
        feedback();

        String pointName;
        // The Go is logged under the current name, and then the number moves on, so the next Stop
        // builds the next point's name. pointNumber mirrors numberedName.number so both counters
        // stay equal.
        if (numberedName != null) {
            pointName = numberedName.build();
            currentLogger.logEntry(pointName, "Go");

            // incrementa numero e aggiorna UI/variabili
            numberedName.number++;
            pointName = numberedName.build();
            pointNumber = numberedName.number;
        } else {
            pointName = "Point" + pointNumber;
            currentLogger.logEntry(pointName, "Go");
            // For example, pointNumber 3 logs the Go as "Point3", and the next Stop is named
            // "Point4".
            pointNumber++;
        }

    }

    /**
     * Example: 60 seconds gives 60,000 ms. The long multiplication keeps large durations from
     * overflowing int. The timer is stored in countdownTimer, so a manual stop can cancel it.
     */
    private void startStaticTimer() {
        countdownTimer = new ConnectionCountdownTimer(this, staticDurationSeconds * 1000L, 0).start();
    }

    /**
     * Set by onStaticSettingsSet, shown on the Rec button label and used by startStaticTimer.
     * restoreState defaults it to 60.
     */
    private int staticDurationSeconds = 0;

    /**
     * The pool is null after onDestroy or exitApp released it, and in that case the sound is
     * skipped. Vibration lasts 500 ms and only runs on hardware that reports a vibrator.
     */
    private void feedback() { // Audio e vibrazione feedback trigger
        if (enableSoundFeedback) {
            SoundPoolHolder holder = soundPoolHolder;
            SoundPool pool = holder.soundPool;
            if (pool != null) {
                pool.play(holder.soundId, 1.0f, 1.0f, 0, 0, 1.0f);
            }
        }
        if (enableVibration) {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            if (vibrator != null && vibrator.hasVibrator()) {
                vibrator.vibrate(500L);
            }
        }
    }

    /**
     * Defaults until a countdown or static settings dialog overwrites them. Both values are
     * carried across recreation by onSaveInstanceState.
     */
    private boolean enableSoundFeedback = true;
    private boolean enableVibration = false;


    private void saveSession() {
        // An empty buffer returns before any file is written and before any UI reset, so the mode
        // flags and buttons stay as they were.
        if (outputData.length == 0) {
            Toast.makeText(this, "No data to save", Toast.LENGTH_SHORT).show();
            return;
        }

        // Root directory for downloads
        File downloadsDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        // sessionFileName is the yyyyMMddHHmmss stamp plus ".ubx", so baseName is the bare stamp.
        // It names the folder and the CSV, and the .ubx keeps the full name.
        String baseName = sessionFileName.replace(".ubx", "");
        File sessionDir = new File(downloadsDir, baseName);

        if (!sessionDir.exists()) {
            // A folder that cannot be created stops the save with a toast. The recording data
            // stays in memory, so Save can be tried again.
            boolean created = sessionDir.mkdirs();
            if (!created) {
                Log.e(TAG, "Cannot create dir: " + sessionDir.getAbsolutePath());
                Toast.makeText(this, "Save error (directory)", Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Salva file UBX
        File ubxFile = new File(sessionDir, sessionFileName);
        // try-with-resources closes the stream even when write fails. A UBX failure returns before
        // the CSV is written and before the UI reset.
        try (OutputStream os = new FileOutputStream(ubxFile)) {
            os.write(outputData);
        } catch (IOException e) {
            Log.e(TAG, "UBX save error", e);
            Toast.makeText(this, "Save error (UBX)", Toast.LENGTH_SHORT).show();
            return;
        }

        // Salva CSV con i dati del logger
        TimestampLogger logger = currentLogger;
        Date endTime = sessionEnd;
        // Checks the folder again before the CSV. When it cannot be created, only a log line
        // results, and the share dialog and reset still follow.
        if (!sessionDir.exists() && !sessionDir.mkdirs()) {
            Log.e("TimestampLogger", "Cannot create directory: " + sessionDir.getAbsolutePath());
        } else {
            File csvFile = new File(sessionDir, baseName + ".csv");
            // Timestamps in the header are written in UTC with millisecond precision, whatever the
            // device's time zone.
            DateFormat format = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.getDefault());
            format.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date startTime = logger.startTime;
            // Integer division drops partial seconds, so 90,500 ms between start and end gives 90.
            // Math.max turns a negative difference into 0.
            long durationSeconds = Math.max(0L, (endTime.getTime() - startTime.getTime()) / 1000L);
            try (Writer writer = new FileWriter(csvFile)) {
                writer.write(String.format("# Sessione: %s.ubx%n", baseName));
                // The mode recorded in the logger, not the activity flags, chooses the layout.
                // Stop&Go writes a column header and one row per logged Stop or Go entry. Static
                // writes the point or trajectory name and height as comment lines only.
                boolean stopAndGo = logger.stopAndGo;
                String mode = stopAndGo ? "Stop&Go" : "Static/Kinematic";
                writer.write(String.format("# Modalit\u00e0: %s%n", mode));
                if (stopAndGo) {
                    writer.write(String.format("# Start (UTC): %s%n", format.format(startTime)));
                    writer.write(String.format("# End (UTC): %s%n", format.format(endTime)));
                    writer.write(String.format("# Durata: %ds%n", durationSeconds));
                    writer.write("Point,Timestamp(UTC),Action,Height(m)\n");
                    for (String entry : logger.entries) {
                        writer.write(entry);
                        writer.write('\n');
                    }
                } else {
                    writer.write(String.format("# Start (UTC): %s%n", format.format(startTime)));
                    writer.write(String.format("# End (UTC): %s%n", format.format(endTime)));
                    writer.write(String.format("# Durata: %ds%n", durationSeconds));
                    writer.write(String.format("# Nome punto o traiettoria: %s%n", logger.pointName));
                    // Locale.US forces a dot as the decimal separator with two decimals, so 1.5 is
                    // written as "1.50" on any device locale.
                    writer.write(String.format(Locale.US, "# Altezza strumentale (m): %.2f%n", logger.instrumentHeight));
                }
                writer.flush();
                Log.d("TimestampLogger", "CSV saved to " + csvFile.getAbsolutePath());
            } catch (IOException e) {
                // A CSV failure is only logged. The UBX file is already on disk, and the share
                // dialog still opens.
                Log.e("TimestampLogger", "Failed to save CSV", e);
            }
        }

        Log.d(TAG, "Session saved - showing share dialog");

        // Mostra la finestra di condivisione dopo che tutti i file sono stati salvati
        // Passa il percorso della directory della sessione
        showShareDialog(sessionDir.getAbsolutePath(), baseName);

        // Resetta la UI in base alla modalità
        if (isStopAndGo) {
            // Stop&Go clears backLocked, the counters and the stored countdown preferences.
            // firstStop goes back to true, so the next session asks for countdown settings again.
            backLocked = false;
            resetCountdownParams();
            resetUIAfterSession();
        } else if (isStatic) {
            // Static keeps its settings fields. Only the recording state, buffer and logger are
            // dropped.
            resetUIAfterStaticSession();
        }
        // Save can finish while btnSel was disabled during recording, so it is re-enabled and
        // recoloured for the connection state.
        btnSel.setEnabled(true);
        if (connectionManager.connected) setBtnRed(btnSel, "Disconnect");
        else setBtnGreen(btnSel, "Select Device");
    }

    private void showShareDialog(String dirPath, String sessionName) {
        // Passa i dati della sessione alla finestra di condivisione
        Bundle args = new Bundle();
        // These argument keys have to match the names ShareSessionDialogFragment reads.
        args.putString("session_dir", dirPath);
        args.putString("session_name", sessionName);
        
        ShareSessionDialogFragment dialog = new ShareSessionDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "ShareDialog");
    }

    /**
     * Returns every Stop&Go parameter to zero, sets firstStop to true and deletes the three stored
     * keys. apply() writes them to disk asynchronously.
     */
    private void resetCountdownParams() {
        startPoint = 0;
        pointNumber = 0;
        countdownSeconds = 0;
        instrumentHeight = 0.0;
        firstStop = true;
        SharedPreferences prefs = getSharedPreferences(PREFS, MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove(PREF_START);
        editor.remove(PREF_SEC);
        editor.remove(PREF_HEIGHT);
        editor.apply();
    }

    /**
     * Used after a Stop&Go save. setBtnGreen enables btnStop, so it is disabled straight
     * afterwards until the next recording starts.
     */
    private void resetUIAfterSession() {
        isRecording = false;
        // An empty array, not null, so appendBuffer and the length check in saveSession keep
        // working.
        outputData = new byte[0];
        if (currentLogger != null) {
            currentLogger.entries.clear();
            currentLogger = null;
        }
        if (isStopAndGo) {
            setBtnGreen(btnStop, "Go to Point");
            btnStop.setEnabled(false);
        }
        setBtnDisabled(btnSv);
        updateStartButtonForRecordingState();
        btnSel.setEnabled(true);
        if (connectionManager.connected) {
            setBtnRed(btnSel, "Disconnect");
        } else {
            setBtnGreen(btnSel, "Select Device");
        }
        Log.d(TAG, "UI reset completed after session save");
    }

    /**
     * Static reset: recording state, buffer and logger are cleared. Stop and Save stay hidden, so
     * they need no change.
     */
    private void resetUIAfterStaticSession() {
        isRecording = false;
        outputData = new byte[0];
        if (currentLogger != null) {
            currentLogger.entries.clear();
            currentLogger = null;
        }
        updateStartButtonForRecordingState();
        Log.d(TAG, "UI reset completed after Static session save");
    }

    /**
     * Grows by copying in appendBuffer and is never null. It is emptied by startRecording, the two
     * reset methods and stopRecordingWithoutSaving.
     */
    private byte[] outputData = new byte[0];

    private static final String PREFS = "CountdownPrefs";
    /**
     * sessionStart is set by startRecording, and sessionEnd by each stop path before a save. Both
     * are saved as epoch milliseconds in onSaveInstanceState.
     */
    private Date sessionStart, sessionEnd;

    private void updateConnectionUI(boolean isConnected) {
        if (isConnected) setBtnRed(btnSel, "Disconnect");
        else setBtnGreen(btnSel, "Select Device");
        // Without a chosen mode, btnRec stays disabled whatever the connection state.
        if (hasSelectedMode) updateStartButtonForRecordingState();
        else btnRec.setEnabled(false);
        if (!isConnected) {
            // On disconnect, Stop and Save are disabled too, because there is no live stream to
            // record.
            setBtnDisabled(btnStop);
            setBtnDisabled(btnSv);
        }
    }

    /**
     * Needs the button to have layout params from its parent layout. The height is in pixels and
     * the text size in scaled pixels.
     */
    private void setButtonHeight(Button button, int heightInPixels, float textSizeInSp) {
        ViewGroup.LayoutParams  lp = button.getLayoutParams();
        lp.height = heightInPixels;
        button.setLayoutParams(lp);
        button.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSizeInSp);
    }
    
    /**
     * Helper metodi per configurare altezza pulsanti - riduce ridondanza setButtonHeight()
     */
    private void setButtonsToOptionMode() {
        int buttonHeight = (int) getResources().getDimension(R.dimen.option_mode_button_height);
        // getDimension returns pixels, and dividing by scaledDensity turns the value back into sp
        // for setButtonHeight. For example, 54 px at a scaledDensity of 3 gives 18 sp.
        float optionTextSize = getResources().getDimension(R.dimen.option_mode_text_size) / getResources().getDisplayMetrics().scaledDensity;
        setButtonHeight(btnSel, buttonHeight, optionTextSize);
        setButtonHeight(btnRec, buttonHeight, optionTextSize);
        // Hidden Stop and Save buttons keep their current size.
        if (btnStop.getVisibility() == View.VISIBLE) setButtonHeight(btnStop, buttonHeight, optionTextSize);
        if (btnSv.getVisibility() == View.VISIBLE) setButtonHeight(btnSv, buttonHeight, optionTextSize);
    }

    private void setButtonsToTallMode() {
        // Same conversion as the option mode, using the recording-mode dimensions.
        int buttonHeight = (int) getResources().getDimension(R.dimen.recording_mode_button_height);
        float recordingTextSize = getResources().getDimension(R.dimen.recording_mode_text_size) / getResources().getDisplayMetrics().scaledDensity;
        setButtonHeight(btnSel, buttonHeight, recordingTextSize);
        setButtonHeight(btnRec, buttonHeight, recordingTextSize);
        if (btnStop.getVisibility() == View.VISIBLE) setButtonHeight(btnStop, buttonHeight, recordingTextSize);
        if (btnSv.getVisibility() == View.VISIBLE) setButtonHeight(btnSv, buttonHeight, recordingTextSize);
    }

    /**
     * Each colour helper resets the text style, background and label, and enables the button.
     * Callers that want it disabled change that afterwards.
     */
    private void setBtnRed(Button btn, String txt) {
        btn.setTextAppearance(this, R.style.ButtonLabelStyle);
        btn.setBackgroundResource(R.drawable.button_square_red);
        btn.setText(txt);
        btn.setEnabled(true);
    }

    /**
     * Uses the same style and red drawable as setBtnRed.
     */
    private void setBtnSoftRed(Button btn, String txt) {
        btn.setTextAppearance(this, R.style.ButtonLabelStyle);
        btn.setBackgroundResource(R.drawable.button_square_red);
        btn.setText(txt);
        btn.setEnabled(true);
    }

    private void setBtnGreen(Button btn, String txt) {
        btn.setTextAppearance(this, R.style.ButtonLabelStyle);
        btn.setBackgroundResource(R.drawable.button_square_green);
        btn.setText(txt);
        btn.setEnabled(true);
    }

    private void setBtnHardRed(Button btn, String txt) {
        btn.setTextAppearance(this, R.style.ButtonLabelStyle);
        btn.setBackgroundResource(R.drawable.button_square_hard_red);
        btn.setText(txt);
        btn.setEnabled(true);
    }

    private void setBtnCyan(Button btn, String txt) {
        btn.setTextAppearance(this, R.style.ButtonLabelStyle);
        btn.setBackgroundResource(R.drawable.button_square_cyan);
        btn.setText(txt);
        btn.setEnabled(true);
    }

    /**
     * Keeps the current label. Only the style, background and enabled state change.
     */
    private void setBtnDisabled(Button btn) {
        btn.setTextAppearance(this, R.style.ButtonLabelStyle);
        btn.setBackgroundResource(R.drawable.button_square_disabled);
        btn.setEnabled(false);
    }

    // =============================================
    // GESTIONE RICEZIONE DATI UBX
    // =============================================

    private void appendBuffer(byte[] data) {
        // Each call allocates a new array of the combined size and copies both parts, so 100
        // buffered bytes plus 20 new ones gives a 120-byte array. The cost grows with the total
        // recorded so far.
        byte[] newBuffer = new byte[outputData.length + data.length];
        System.arraycopy(outputData, 0, newBuffer, 0, outputData.length);
        System.arraycopy(data, 0, newBuffer, outputData.length, data.length);
        outputData = newBuffer;
        
        Log.d(TAG, "Data received: " + data.length + " bytes, total buffer: " + outputData.length + " bytes");
    }

    /**
     * Shared by the Stop&Go countdown and the Static duration timer. handleStopButton treats a
     * non-null value as a Stop in progress. clearCountDownTimer nulls it without cancelling.
     */
    private CountDownTimer countdownTimer;


    // =============================================
    // DEVICE DIAGNOSTIC METHODS
    // =============================================

    /**
     * Mostra diagnostica completa dei dispositivi salvati
     */
    private void showDeviceDiagnostic() {
        // Writes the report to the log only. The toast tells the user to look there.
        Log.d(TAG, "Showing device diagnostic...");
        DevicePreferenceCleaner cleaner = new DevicePreferenceCleaner(this);
        Log.d("DeviceCleanup", "=== DIAGNOSTIC REPORT ===");
        try {
            Log.d("DeviceCleanup", "--- UNIFIED DEVICE MANAGER ---");
            DeviceManager manager = new DeviceManager(this, 18);
            ArrayList<SavedDevice> devices = manager.getDevices();
            Log.d("DeviceCleanup", "Total unified devices: " + devices.size());
            for (int i = 0; i < devices.size(); i++) {
                Log.d("DeviceCleanup", "Unified device " + i + ": " + devices.get(i).describe());
            }
            Log.d("DeviceCleanup", "Device statistics: " + manager.getStatistics().toString());
            Log.d("DeviceCleanup", "--- LEGACY SYSTEMS ---");
            cleaner.logLegacyDevices();
            Log.d("DeviceCleanup", "--- ALL SHARED PREFERENCES ---");
            cleaner.logAllPreferences();
        } catch (Exception e) {
            Log.e("DeviceCleanup", "Error in diagnostic report", e);
        }
        Log.d("DeviceCleanup", "=== END DIAGNOSTIC REPORT ===");
        Toast.makeText(this, "Check logs for device diagnostic", Toast.LENGTH_LONG).show();
    }
    
    /**
     * Rimuove dispositivo specifico per nome
     */
    private void removeSpecificDevice(String deviceName) {
        // Every unified entry whose name matches, or TCP entry whose host matches, is removed.
        // Legacy storage is searched only when none matched, and raw preferences only when legacy
        // storage also found nothing.
        Log.d(TAG, "Removing specific device: " + deviceName);
        DevicePreferenceCleaner cleaner = new DevicePreferenceCleaner(this);
        Log.d("DeviceCleanup", "=== REMOVING DEVICE BY NAME: " + deviceName + " ===");
        boolean removed;
        try {
            DeviceManager manager = new DeviceManager(this, 18);
            Iterator<SavedDevice> iterator = manager.getDevices().iterator();
            removed = false;
            while (iterator.hasNext()) {
                SavedDevice device = iterator.next();
                // The loop keeps going after a match, so several entries with the same name are
                // all removed.
                if (device.name.equals(deviceName)
                        || (device.type == DeviceType.TCP && device.getHost().equals(deviceName))) {
                    Log.d("DeviceCleanup", "Found device in unified system: " + device.describe());
                    Log.d("DeviceCleanup", "Removal result: " + manager.removeDevice(device));
                    removed = true;
                }
            }
            // Cerca anche nei sistemi di salvataggio precedenti
            if (!removed) {
                removed = cleaner.removeLegacyDeviceByName(deviceName);
            }
            if (!removed) {
                removed = cleaner.removePreferenceByName(deviceName);
            }
            Log.d("DeviceCleanup", "Device '" + deviceName + "' removal result: " + removed);
        } catch (Exception e) {
            Log.e("DeviceCleanup", "Error removing device by name", e);
            // An exception counts as not found, so the shorter "not found" toast is shown.
            removed = false;
        }
        
        if (removed) {
            Toast.makeText(this, "Device '" + deviceName + "' removed", Toast.LENGTH_LONG).show();
        } else {
            Toast.makeText(this, "Device '" + deviceName + "' not found", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Rimuove i dispositivi TCP duplicati (stesso host e porta), tenendo il più recente
     */
    private void cleanTcpDuplicates() {
        // Compares each TCP entry with each later one and removes the one with the smaller
        // lastUsed when host and port match. When both lastUsed values are equal, the later entry
        // in the list is removed.
        Log.d(TAG, "Cleaning TCP duplicates...");
        Log.d("DeviceCleanup", "=== CLEANING TCP DUPLICATES ===");
        try {
            DeviceManager manager = new DeviceManager(this, 18);
            ArrayList<SavedDevice> devices = manager.getDevices();
            for (int i = 0; i < devices.size(); i++) {
                SavedDevice device = devices.get(i);
                if (device.type == DeviceType.TCP) {
                    for (int j = i + 1; j < devices.size(); j++) {
                        SavedDevice other = devices.get(j);
                        if (other.type == DeviceType.TCP && device.getHost().equals(other.getHost())
                                && device.getPort() == other.getPort()) {
                            // Example: A with lastUsed 5 and B with lastUsed 9, on the same host
                            // and port, gives older = A.
                            SavedDevice older = device.lastUsed < other.lastUsed ? device : other;
                            Log.d("DeviceCleanup", "Removing duplicate TCP device: " + older.describe());
                            manager.removeDevice(older);
                            devices.remove(older);
                            // When the outer entry is removed, i-- together with the loop's i++
                            // revisits index i, which now holds the next entry, and break stops
                            // comparing the removed entry. When the inner entry is removed, j--
                            // keeps the entry that slid into j from being skipped.
                            if (older == device) {
                                i--;
                                break;
                            } else {
                                j--;
                            }
                        }
                    }
                }
            }
        } catch (Exception e) {
            Log.e("DeviceCleanup", "Error cleaning duplicates", e);
        }
        Log.d("DeviceCleanup", "=== END CLEANING TCP DUPLICATES ===");
        Toast.makeText(this, "TCP duplicates cleaned", Toast.LENGTH_SHORT).show();
    }

    /**
     * Only logs. Device discovery happens in the device dialog.
     */
    private void listPairedDevices() {
        Log.d(TAG, "listPairedDevices() called - using DeviceScanner instead");
    }

    /**
     * Set by startRecording and by restoreState. saveSession uses it to name the folder and both
     * files.
     */
    private String sessionFileName;

    private void showDeviceListDialog() {
        // Mostra direttamente il dialog dispositivi unificato
        UnifiedDeviceDialogFragment dialog = new UnifiedDeviceDialogFragment();
        // Every dialog field is set explicitly before show, so each opening starts from an idle
        // state.
        dialog.connecting = false;
        dialog.pendingDevice = null;
        dialog.connectButton = null;
        dialog.handler = new Handler(Looper.getMainLooper());
        dialog.connectStarted = false;
        dialog.scanning = false;
        dialog.permissionRequested = false;
        dialog.ubxAccepted = false;
        dialog.nmeaOnly = false;
        dialog.refreshing = false;
        dialog.autoSaveDisabled = false;
        dialog.closing = false;
        dialog.buttonDeviceMap = new HashMap<>();
        // The chosen device comes back through connectSelectedDevice, which applies the
        // connecting/connected rules.
        dialog.onDeviceChosen = this::connectSelectedDevice;
        // Kept so other packages can reach the open dialog through getCurrentDeviceDialog.
        // onDestroy clears it.
        currentDeviceDialog = dialog;
        dialog.show(getSupportFragmentManager(), "UnifiedDevices");
    }


    // =============================================
    // STOP BUTTON & COUNTDOWN METHODS
    // =============================================

    private void handleStopButton() {
        // Tapping Stop without a running recording only shows a toast.
        if (!isRecording) {
            Toast.makeText(this, "Start recording first", Toast.LENGTH_SHORT).show();
            return;
        }

        // The first Stop opens the settings dialog, and onCountdownSet starts the countdown once
        // the settings are confirmed.
        if (firstStop) {
            // FIRST Stop&Go: Show settings dialog
            showCountdownDialog();
        } else {
            // SUBSEQUENT Stop&Go: Use EXISTING countdown with preserved settings
            if (countdownTimer != null) {
                // A tap during a running countdown cancels it and records the Go at once, without
                // waiting for the timer to end.
                countdownTimer.cancel();
                countdownTimer = null;
                // Complete the stop and recording
                finishStopCountdown();
            } else {
                // 1) Attiva stop
                startStopCountdown();
            }
        }
    }

    // =============================================
    // DIALOG METHODS
    // =============================================

    private void showCountdownDialog() {
        // Pre-fills the dialog with the next name the pattern would build, or else the raw
        // pattern, or else empty for plain PointN naming.
        String startP = this.numberedName != null ? this.numberedName.build() : (!this.currentPointPattern.isEmpty() ? this.currentPointPattern : "");
        Bundle args = new Bundle();
        // These argument keys must match what CountdownDialogFragment reads. Its answer comes back
        // through onCountdownSet.
        args.putInt("sec", countdownSeconds);
        args.putString("startP", startP);
        args.putBoolean("snd", enableSoundFeedback);
        args.putBoolean("vib", enableVibration);
        args.putDouble("height", instrumentHeight);
        CountdownDialogFragment dialog = new CountdownDialogFragment();
        dialog.setArguments(args);
        dialog.show(getSupportFragmentManager(), "CountdownDialog");
    }

    private void showStopRecordingDialog() {
        // The layout is inflated without a parent and its two buttons are relabelled, so it acts
        // as a confirm/cancel dialog.
        View dialogView = LayoutInflater.from(this).inflate(R.layout.size_window, null);
        TextView messageText = dialogView.findViewById(R.id.message_text);
        String recordingType = isStatic ? "Static" : "Stop&Go";
        // Outside Static, the text says Stop&Go even when no mode has been picked.
        messageText.setText("Stop Recording?\n\n" + recordingType + " recording is active.\n\nDo you want to stop the recording and go back?");
        Button stopBackButton = dialogView.findViewById(R.id.ok_button);
        Button continueButton = dialogView.findViewById(R.id.cancel_button);
        stopBackButton.setText("STOP & BACK");
        continueButton.setText("CONTINUE");
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(dialogView);
        // Not cancellable, so the user has to choose STOP & BACK or CONTINUE.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        // getWindow can be null before the dialog is shown. A transparent window leaves only the
        // inflated layout's own background visible.
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        // The lambda captures the dialog so stopAndGoBack can dismiss it.
        stopBackButton.setOnClickListener(v -> stopAndGoBack(dialog, v));
        continueButton.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    /**
     * Static stops and saves, while any other state discards the recording. Then the app returns
     * to the mode menu when a mode was chosen and exits otherwise.
     */
    private void stopAndGoBack(AlertDialog dialog, View v) {
        if (isStatic) {
            stopStaticRecordingAndSave();
        } else {
            stopRecordingWithoutSaving();
        }
        dialog.dismiss();
        if (hasSelectedMode) {
            backToMenu();
        } else {
            exitApp();
        }
    }

    /**
     * Tears down in order: timers, the running recording (discarded), the connection, the
     * manager's resources and the shared sound pool, then finishes the activity.
     */
    private void exitApp() {
        Log.d(TAG, "Exiting app - performing cleanup");
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        if (btTimer != null) {
            btTimer.cancel();
            btTimer = null;
        }
        if (isRecording) {
            stopRecordingWithoutSaving();
        }
        if (connectionManager.connected) {
            Log.d(TAG, "Disconnecting on app exit");
            connectionManager.disconnect();
        }
        if (connectionManager != null) {
            connectionManager.release();
        }
        SoundPoolHolder holder = soundPoolHolder;
        if (holder != null) {
            SoundPool pool = holder.soundPool;
            if (pool != null) {
                pool.release();
                // The holder is the shared static instance, so setting its pool to null makes the
                // next initUI build a fresh one.
                holder.soundPool = null;
            }
        }
        finish();
        System.exit(0);
    }

    // =============================================
    // REGISTRAZIONE SESSIONE
    // =============================================

    private void startRecording() {
        // A second start while recording only shows a toast and keeps the running session.
        if (isRecording) {
            Toast.makeText(this, "Already recording", Toast.LENGTH_SHORT).show();
            return;
        }
        sessionStart = new Date();
        outputData = new byte[0];
        // The counter starts from startPoint, which is 0 after resetCountdownParams and 1 by
        // default after restoreState. onCountdownSet overwrites it on the first Stop.
        pointNumber = startPoint;

        // Prepara nome file
        String sessionId = new SimpleDateFormat("yyyyMMddHHmmss", Locale.getDefault()).format(sessionStart);
        // The second-resolution stamp names the session, so two recordings started within the same
        // second get the same file name.
        sessionFileName = sessionId + ".ubx";

        // Inizializza logger
        currentLogger = new TimestampLogger(sessionFileName, isStopAndGo, instrumentHeight, staticName, sessionStart);

        // btnSel is disabled for the whole recording, so the device cannot be changed mid-session.
        isRecording = true;
        btnSel.setEnabled(false);
        setBtnDisabled(btnSel);
        // This sets the "Stop Recording" label, and the Static branch then replaces it with the
        // duration label.
        updateStartButtonForRecordingState();

        // Static starts its fixed-duration timer at once. Stop&Go arms firstStop so that the first
        // Stop tap opens the settings dialog before any countdown.
        if (isStatic) {
            // For example, staticDurationSeconds 120 shows "Static rec (120s)". The button stays
            // enabled, so a tap stops and saves early.
            setBtnRed(btnRec, "Static rec (" + staticDurationSeconds + "s)");
            startStaticTimer();
        } else {
            // Stop&Go blocks back navigation and enables Stop as "Go to Point". Save stays
            // disabled until the first Go.
            backLocked = true;
            firstStop = true;
            setBtnGreen(btnStop, "Go to Point");
            btnStop.setEnabled(true);
            setBtnDisabled(btnSv);
        }
    }

    /**
     * The label follows isRecording. The enabled state is set afterwards and overrides what
     * setBtnRed or setBtnGreen did.
     */
    private void updateStartButtonForRecordingState() {
        if (isRecording) {
            setBtnRed(btnRec, "Stop Recording");
        } else {
            setBtnGreen(btnRec, "Start Recording");
        }
        // Enabled only when a device is connected and a mode is selected.
        btnRec.setEnabled(connectionManager.connected && hasSelectedMode);
    }

    private void stopStaticRecordingAndSave() {
        // Does nothing unless a Static recording is running, so a tap or timer that arrives after
        // the session ended is ignored.
        if (!isRecording || !isStatic) return;
        Log.d(TAG, "Stopping Static recording manually - will save session");

        // Cancella timer se presente
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }

        // Stop recording con salvataggio automatico
        isRecording = false;
        // sessionEnd is set before saveSession, which uses it for the End line and the duration.
        sessionEnd = new Date();

        // Feedback
        feedback();

        // Salva la sessione automaticamente
        saveSession();

        Log.d(TAG, "Static session stopped manually and saved");
    }

    /**
     * Marks the end and stamps sessionEnd but keeps outputData and the logger, so saveSession can
     * still write them. Only Stop&Go gets UI changes here.
     */
    private void stopRecording() {
        if (!isRecording) return;
        Log.d(TAG, "stopRecording called - isStaticSession: " + isStatic);
        isRecording = false;
        sessionEnd = new Date();
        if (isStopAndGo) {
            btnSv.setEnabled(true);
            setBtnGreen(btnStop, "Go to Point");
            // setBtnGreen enables Stop, so it is disabled again. After the recording ends, only
            // Save and Rec can be used.
            btnStop.setEnabled(false);
            // In Stop&Go, quando la registrazione termina normalmente,
            // il bottone di registrazione deve tornare allo stato iniziale.
            // Usiamo la utility per mantenere il comportamento consistente.
            updateStartButtonForRecordingState();

            // Riabilita il tasto connect quando la registrazione è stopped
            btnSel.setEnabled(true);
            if (connectionManager.connected) {
                setBtnRed(btnSel, "Disconnect");
            } else {
                setBtnGreen(btnSel, "Select Device");
            }
        }
    }

    /**
     * Discards everything recorded: the timer, buffer and logger. Then it resets the buttons for
     * the active mode and re-enables device selection.
     */
    private void stopRecordingWithoutSaving() {
        if (!isRecording) return;
        Log.d(TAG, "Stopping recording without saving");
        
        // Cancella qualsiasi timer attivo
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
        
        // Reset completo senza salvare
        isRecording = false;
        sessionEnd = new Date();
        // Replacing the buffer makes any later saveSession stop at its "No data" check.
        outputData = new byte[0]; // Scarta i dati
        if (currentLogger != null) {
            currentLogger.entries.clear();
            currentLogger = null; // Scarta il logger
        }
        
        // Reset UI
        if (isStatic) {
            updateStartButtonForRecordingState();
        } else if (isStopAndGo) {
            setBtnGreen(btnStop, "Go to Point");
            btnStop.setEnabled(false);
            setBtnDisabled(btnSv);
            updateStartButtonForRecordingState();
            // Unlocks back navigation that startRecording locked.
            backLocked = false;
        }
        
        // Riabilita pulsante connessione
        btnSel.setEnabled(true);
        if (connectionManager.connected) {
            setBtnRed(btnSel, "Disconnect");
        } else {
            setBtnGreen(btnSel, "Select Device");
        }
        
        Toast.makeText(this, "Recording stopped (not saved)", Toast.LENGTH_SHORT).show();
    }

    /**
     * Finisce la registrazione Static automaticamente dopo il timer e salva la sessione
     */
    private void completeStaticSession() {
        // Checks the same conditions as the manual stop. A call after the session has already
        // ended only logs a warning.
        if (!isStatic || !isRecording) {
            Log.w(TAG, "completeStaticSession called but not in Static recording mode");
            return;
        }

        Log.d(TAG, "Completing Static session automatically after timer");

        // Ferma la registrazione
        isRecording = false;
        sessionEnd = new Date();

        // Feedback (solo suono/vibrazione)
        feedback();

        // Salva automaticamente la sessione
        saveSession();

        Log.d(TAG, "Static session completed and saved");
    }

    private void startUsbMonitoring(DeviceTarget target) {
        // Targets without a USB link are ignored, so Bluetooth and TCP devices are never
        // registered.
        if (target == null || !target.hasUsb()) return;

        this.target = target;

        // One receiver is created per activity and reused for later registrations.
        if (usbDetachReceiver == null) {
            usbDetachReceiver = new UsbDetachReceiver(1, this);
        }

        IntentFilter filter = new IntentFilter();
        filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);

        // Listens for ACTION_USB_DEVICE_DETACHED, which the system broadcasts when any USB device
        // is unplugged.
        registerReceiver(usbDetachReceiver, filter);
        
        isUsbMonitoringActive = true;
        Log.d(TAG, "USB monitoring started for device: " + target.toString());
    }
    
    /**
     * Ferma il monitoring USB e rimuove il BroadcastReceiver
     */
    private void stopUsbMonitoring() {
        // Unregisters only when registered. Any IllegalArgumentException is logged, and monitoring
        // is marked inactive either way.
        if (isUsbMonitoringActive && usbDetachReceiver != null) {
            try {
                unregisterReceiver(usbDetachReceiver);
                Log.d(TAG, "USB monitoring stopped");
            } catch (IllegalArgumentException e) {
                // Receiver was not registered
                Log.w(TAG, "USB receiver was not registered");
            }
            isUsbMonitoringActive = false;
        }
        // The target is cleared even when monitoring was not active.
        target = null;
    }
    
    /**
     * Gestisce la disconnessione fisica USB sul thread UI
     */
    private void handleUsbPhysicalDisconnection(UsbDevice device) {
        // runOnUiThread runs the report immediately when already on the UI thread and posts it
        // otherwise, so button and toast updates happen on the main thread.
        runOnUiThread(() -> reportUsbDisconnect(device));
    }
    
    /**
     * Segnala disconnessione fisica USB
     */
    private void reportUsbDisconnect(UsbDevice device) {
        // A missing product name falls back to the vendor and product ids as four-digit uppercase
        // hex, so a vendor id of 255 prints as 00FF.
        String deviceName = device.getProductName() != null ?
            device.getProductName() :
            String.format("USB Device (VID:PID %04X:%04X)", device.getVendorId(), device.getProductId());
        
        Log.w(TAG, "Physical USB disconnection detected: " + deviceName);

        // Se stiamo registrando, ferma la registrazione
        if (isRecording) {
            // The recording is discarded before the disconnect, so no partial session is kept
            // after the cable is pulled.
            Log.w(TAG, "Stopping recording due to USB disconnection");
            stopRecordingWithoutSaving();
        }

        // Forza la disconnessione
        if (connectionManager.connected) {
            // The connection is closed only when the manager still reports it as connected.
            Log.d(TAG, "Forcing disconnection due to USB device removal");
            connectionManager.disconnect();
        }

        // Aggiorna UI
        updateConnectionUI(false);

        // Mostra messaggio
        Toast.makeText(this, "USB device disconnected: " + deviceName, Toast.LENGTH_LONG).show();
        
        // Ferma monitoring
        stopUsbMonitoring();
    }
    
    /**
     * Gestisce la disconnessione del dispositivo
     */
    private void handleDisconnection() {
        // Cancella countdown attivo
        cancelBtCountdown();

        // Ferma USB monitoring
        stopUsbMonitoring();

        // Ferma la registrazione senza salvare
        if (isRecording) {
            // Data from an interrupted recording is discarded rather than saved. The timer and USB
            // monitoring are stopped first, so no callback from them arrives during the reset.
            stopRecordingWithoutSaving();
        }

        // Aggiorna UI
        updateConnectionUI(false);

        // Aggiorna pulsante selezione dispositivo
        setBtnGreen(btnSel, "Select Device");
    }

    /**
     * Disables device selection while the timer runs. cancelBtCountdown stops it.
     */
    private void startBtCountdown() {
        setBtnDisabled(btnSel);
        btTimer = new ConnectionCountdownTimer(2, this).start();
    }

    private void startConnectionCountdown(DeviceTarget device) {
        // Resolves a display name from whichever transport the target has, checking Bluetooth,
        // then USB, then TCP, and passes it to the timeout timer.
        setBtnDisabled(btnSel);
        String deviceName;
        if (device.hasBluetooth()) {
            deviceName = "Bluetooth Device";
            // From API 31, getName throws SecurityException without BLUETOOTH_CONNECT, and the
            // generic label is kept.
            try {
                deviceName = device.bluetoothDevice.getName();
            } catch (SecurityException e) {
                // Permesso Bluetooth mancante: resta il nome generico
            }
        } else if (device.hasUsb()) {
            // USB devices can report no product name, so the generic label is used instead.
            deviceName = device.usbDevice.getProductName();
            if (deviceName == null) {
                deviceName = "USB Device";
            }
        } else if (device.hasTcp()) {
            deviceName = device.tcpEndpoint.name;
        } else {
            // A target with no transport gets an empty name.
            deviceName = "";
        }
        btTimer = new ConnectTimeoutTimer(this, deviceName).start();
    }

    /**
     * Exposed through getCurrentDeviceDialog and cleared in onDestroy.
     */
    private UnifiedDeviceDialogFragment currentDeviceDialog = null;

    // =============================================
    // COUNTDOWNLISTENER IMPLEMENTATION
    // =============================================

    private String currentPointPattern = ""; // Memorizza il pattern corrente

    /**
     * When null, Stop&Go names fall back to "Point" plus pointNumber. When set, it builds every
     * name and finishStopCountdown advances its number.
     */
    private NumberedName numberedName; // Nome punto con numerazione automatica

    private void showRecordingModeDialog() {
        RecordingModeDialogFragment dialog = new RecordingModeDialogFragment(0);
        // The listener receives onStaticRecordingSelected or onStopAndGoRecordingSelected.
        dialog.hostListener = this;
        dialog.show(getSupportFragmentManager(), "ModeDialog");
    }

    private void showStaticSettingsDialog() {
        StaticSettingsDialogFragment dialog = new StaticSettingsDialogFragment(0);
        dialog.offsets = new ArrayList<>();
        dialog.ignoreNextSelection = false;
        // Confirmation returns to onStaticSettingsSet, which starts the recording at once.
        dialog.listener = this;
        dialog.show(getSupportFragmentManager(), "StaticDialog");
    }

    @Override
    public void onCountdownSet(int seconds, String pointPattern, boolean soundOn, boolean vibrationOn, double height) {
        // These values apply to every later Stop. They are also the values the long-press dialog
        // shows again.
        countdownSeconds = seconds;
        enableSoundFeedback = soundOn;
        enableVibration = vibrationOn;
        instrumentHeight = height;
        
        // A blank or whitespace-only pattern falls back to plain "PointN" names, starting at 1 on
        // the session's first Stop and going on from the counter when reopened later. A
        // non-empty pattern is trimmed and numbering continues from the number NumberedName holds.
        if (pointPattern == null || pointPattern.trim().isEmpty()) {
            // Reset numberedName se nessun nome punto fornito
            currentPointPattern = "";
            numberedName = null;
            // A blank pattern resets the counter to 1 only on the session's first Stop. Reopening
            // the dialog later keeps the current count.
            if (firstStop) pointNumber = 1;
        } else {
            currentPointPattern = pointPattern.trim();
            numberedName = new NumberedName(currentPointPattern);
            // Important: Use auto-incremented number as pointNumber
            pointNumber = numberedName.number;
        }

        if (currentLogger != null) {
            // A recording already running picks up the new height, so the saved CSV carries it.
            currentLogger.instrumentHeight = instrumentHeight;
        }

        // Salva valori per Shared Preferences
        SharedPreferences.Editor editor = getSharedPreferences(PREFS, MODE_PRIVATE).edit();
        editor.putInt(PREF_SEC, seconds);
        editor.putString(PREF_START, currentPointPattern);
        // The height is stored as a string, matching how onSaveInstanceState stores it.
        editor.putString(PREF_HEIGHT, Double.toString(instrumentHeight));
        editor.apply();

        // Avvia subito il primo countdown
        if (firstStop) {
            // firstStop is cleared before startStopCountdown, and it is cleared again after the if, so
            // later calls from a long press only change the settings and never start a countdown.
            firstStop = false;
            startStopCountdown();
        }

        // Reached after every confirmation, so later dialog openings only change settings.
        firstStop = false;
    }

    @Override
    public void onStaticSettingsSet(String sessionName, int durationSeconds, boolean soundFeedback, boolean vibrationFeedback, double instrumentHeight) {
        // The name is stored before startRecording, because the logger takes staticName when it is
        // created.
        this.staticName = sessionName;
        this.staticDurationSeconds = durationSeconds;
        this.enableSoundFeedback = soundFeedback;
        this.enableVibration = vibrationFeedback;
        this.instrumentHeight = instrumentHeight;
        
        // Static mode is expected to be selected here. With isStatic false, startRecording takes
        // its Stop&Go branch.
        startRecording();
    }

    @Override
    public void onStaticRecordingSelected() {
        // Marks the mode, resizes the buttons and reveals Rec alone, since Static needs no Stop or
        // Save.
        hasSelectedMode = true;
        isStatic = true;
        isStopAndGo = false;
        setButtonsToTallMode();
        prepareModeUI();
    }

    @Override
    public void onStopAndGoRecordingSelected() {
        // Marks Stop&Go and reveals Rec, Stop and Save, with the last two disabled until recording
        // starts.
        hasSelectedMode = true;
        isStatic = false;
        isStopAndGo = true;
        setButtonsToTallMode();
        prepareModeUI();
    }

    // =============================================
    // LIFECYCLE METHODS
    // =============================================

    public void disconnectDevice() {
        // Only closes the link. Buttons and recording state are not updated here.
        if (connectionManager != null) {
            connectionManager.disconnect();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a successful Bluetooth enable request opens the device list. Other results are
        // ignored.
        if (requestCode == REQ_BT_ON && resultCode == RESULT_OK) {
            showDeviceListDialog();
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        getWindow().setStatusBarColor(ContextCompat.getColor(this, android.R.color.black));
        // initUI has to come before restoreState, because restoring updates buttons through the
        // views and connectionManager it creates.
        initUI();
        setupTitleClick();
        if (savedInstanceState != null) {
            restoreState(savedInstanceState);
        }
        // The mode dialog is shown only on a fresh start. After recreation the restored flags
        // decide the screen.
        if (savedInstanceState == null && !hasSelectedMode) {
            showRecordingModeDialog();
        }
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "MainActivity onDestroy - performing cleanup");
        stopUsbMonitoring();
        currentDeviceDialog = null;
        if (countdownTimer != null) {
            // Timers are cancelled without nulling the fields, since the activity is being
            // destroyed.
            countdownTimer.cancel();
        }
        if (btTimer != null) {
            btTimer.cancel();
        }
        if (connectionManager != null) {
            connectionManager.release();
        }
        SoundPoolHolder holder = soundPoolHolder;
        if (holder != null) {
            SoundPool pool = holder.soundPool;
            if (pool != null) {
                pool.release();
                // Releasing the shared pool and nulling it makes the next initUI create a new one.
                holder.soundPool = null;
            }
        }
        super.onDestroy();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("hasSelectedMode", hasSelectedMode);
        outState.putBoolean("isStaticSession", isStatic);
        outState.putBoolean("isStopAndGoSession", isStopAndGo);
        outState.putBoolean("isRecording", isRecording);
        outState.putString("sessionFileName", sessionFileName);
        outState.putInt("countdownSeconds", countdownSeconds);
        outState.putInt("startPoint", startPoint);
        outState.putInt("staticSeconds", staticDurationSeconds);
        // pointNumber is saved under the key "sessionCount", and restoreState reads it back from
        // the same key.
        outState.putInt("sessionCount", pointNumber);
        outState.putBoolean("enableSound", enableSoundFeedback);
        outState.putBoolean("enableVibration", enableVibration);
        // The height travels as a string and is parsed back with Double.parseDouble.
        outState.putString("instrumentHeight", Double.toString(instrumentHeight));
        outState.putString("staticName", staticName);
        outState.putString("currentPointPattern", currentPointPattern);
        // The dates are written only when set. restoreState treats a missing or 0 value as unset.
        if (sessionStart != null) {
            outState.putLong("sessionStartTime", sessionStart.getTime());
        }
        if (sessionEnd != null) {
            outState.putLong("sessionEndTime", sessionEnd.getTime());
        }
    }

    // Blocca il tasto back durante la registrazione
    private boolean backLocked;

    private void restoreState(Bundle savedInstanceState) {
        hasSelectedMode = savedInstanceState.getBoolean("hasSelectedMode");
        isStatic = savedInstanceState.getBoolean("isStaticSession");
        isStopAndGo = savedInstanceState.getBoolean("isStopAndGoSession");
        isRecording = savedInstanceState.getBoolean("isRecording");
        sessionFileName = savedInstanceState.getString("sessionFileName");
        // The fallbacks apply when a key is absent: 30 s for the countdown, point 1 as the start,
        // and 60 s for Static.
        countdownSeconds = savedInstanceState.getInt("countdownSeconds", 30);
        startPoint = savedInstanceState.getInt("startPoint", 1);
        staticDurationSeconds = savedInstanceState.getInt("staticSeconds", 60);
        pointNumber = savedInstanceState.getInt("sessionCount", 1);
        enableSoundFeedback = savedInstanceState.getBoolean("enableSound", true);
        enableVibration = savedInstanceState.getBoolean("enableVibration", false);
        
        // Restore double
        String heightStr = savedInstanceState.getString("instrumentHeight", "0.0");
        // The default "0.0" keeps parseDouble from seeing a missing value.
        instrumentHeight = Double.parseDouble(heightStr);

        // Restore String
        staticName = savedInstanceState.getString("staticName", "");
        currentPointPattern = savedInstanceState.getString("currentPointPattern", "");
        if (!currentPointPattern.isEmpty()) {
            numberedName = new NumberedName(currentPointPattern);
            // Important: Sincronizza il numero se già avviato
            if (pointNumber > 1) {
                numberedName.number = pointNumber;
            }
        }

        // Restore Date objects
        long sessionStartTime = savedInstanceState.getLong("sessionStartTime", 0);
        long sessionEndTime = savedInstanceState.getLong("sessionEndTime", 0);
        // Zero means the time was not saved, so the field keeps its current value.
        if (sessionStartTime > 0) sessionStart = new Date(sessionStartTime);
        if (sessionEndTime > 0) sessionEnd = new Date(sessionEndTime);
        // The log lines are not in the bundle, so the log starts again from the restored fields;
        // Stop and Save then keep what is recorded after the recreation.
        if (isRecording) {
            currentLogger = new TimestampLogger(sessionFileName, isStopAndGo, instrumentHeight, staticName, sessionStart);
        }
        
        // If a mode was selected, restore the recording UI
        if (hasSelectedMode) {
            // Both branches set the tall size. Only a selected mode also refreshes the Rec button
            // from the restored recording state.
            setButtonsToTallMode();
            updateStartButtonForRecordingState();
        } else {
            setButtonsToTallMode();
        }
    }

    // Static entry points for the listeners, timers and tasks of other packages.
    public static ConnectionManager getConnectionManager(MainActivity activity) { return activity.connectionManager; }
    /**
     * Each wrapper forwards to the private member with the same meaning, letting code outside the
     * class act on this instance.
     */
    public static void refreshConnectionUi(MainActivity activity, boolean isConnected) { activity.updateConnectionUI(isConnected); }
    public static void setButtonRed(MainActivity activity, Button btn, String txt) { activity.setBtnRed(btn, txt); }
    public static Button getSelectDeviceButton(MainActivity activity) { return activity.btnSel; }
    public static void setSelectDeviceGreen(MainActivity activity, Button btn) { activity.setBtnGreen(btn, "Select Device"); }
    /**
     * Drops the reference without cancelling, for a timer that has already finished, so
     * handleStopButton then starts a new Stop.
     */
    public static void clearCountDownTimer(MainActivity activity) { activity.countdownTimer = null; }
    /**
     * Runs the automatic Static stop-and-save, which returns early if that recording is no longer
     * running.
     */
    public static void finishStaticSession(MainActivity activity) { activity.completeStaticSession(); }
    /**
     * Ends a Stop&Go Stop as a manual tap would: it logs the Go and advances the point number.
     */
    public static void completeStopCountdown(MainActivity activity) { activity.finishStopCountdown(); }
    public static Button getStartButton(MainActivity activity) { return activity.btnRec; }
    public static Button getStopButton(MainActivity activity) { return activity.btnStop; }
    public static void handleDisconnectEvent(MainActivity activity) { activity.handleDisconnection(); }
    public static void stopBtCountdown(MainActivity activity) { activity.cancelBtCountdown(); }
    public static DeviceTarget getCurrentConnectedDevice(MainActivity activity) { return activity.target; }
    public static void beginUsbMonitoring(MainActivity activity, DeviceTarget target) { activity.startUsbMonitoring(target); }
    public static UnifiedDeviceDialogFragment getCurrentDeviceDialog(MainActivity activity) { return activity.currentDeviceDialog; }
    public static boolean isRecording(MainActivity activity) { return activity.isRecording; }
    public static boolean hasSelectedMode(MainActivity activity) { return activity.hasSelectedMode; }
    /**
     * Every received chunk goes into outputData, even when no recording is running. Recording
     * start and the discard paths clear the buffer.
     */
    public static void appendReceivedBytes(MainActivity activity, byte[] data) { activity.appendBuffer(data); }
    public static void showAboutDialog(MainActivity activity, View v) { activity.showAboutDialog(v); }
    public static void toggleConnection(MainActivity activity, View v) { activity.toggleConnection(v); }
    public static void handleStartButton(MainActivity activity, View v) { activity.handleRecButton(v); }
    public static void handleStopTap(MainActivity activity, View v) { activity.handleStopTap(v); }
    public static void stopAndSaveSession(MainActivity activity, View v) { activity.stopAndSaveSession(v); }
    public static void showBluetoothRequiredToast(MainActivity activity, DialogInterface dialog, int which) { activity.showBluetoothRequiredToast(dialog, which); }
    public static void requestBluetoothEnable(MainActivity activity, DialogInterface dialog, int which) { activity.requestBluetoothEnable(dialog, which); }
    public static void stopAndGoBack(MainActivity activity, AlertDialog dialog, View v) { activity.stopAndGoBack(dialog, v); }
    /**
     * Uses neither the activity nor the view. It only dismisses the given dialog.
     */
    public static void dismissDialog(AlertDialog dialog, View v) { dialog.dismiss(); }
    public static void showStopRecordingDialog(MainActivity activity) { activity.showStopRecordingDialog(); }
    public static void backToMenu(MainActivity activity) { activity.backToMenu(); }
    /**
     * Entry point for the USB detach receiver. The report then runs on the UI thread.
     */
    public static void handleUsbPhysicalDisconnection(MainActivity activity, UsbDevice device) { activity.handleUsbPhysicalDisconnection(device); }

    /**
     * The Static point or trajectory name. It is passed to each TimestampLogger and written to the
     * Static CSV header.
     */
    private String staticName = "";
}
