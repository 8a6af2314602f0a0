/*
 * Runs the BMS command screen: it downloads the battery's configuration, shows it in a filterable
 * list for editing, and writes changed values back, and it also starts SD card transfers, sets the
 * BMS clock and writes the battery serial number. Each button handler checks the firmware build
 * number, disables the command buttons, sets the static actualMode, shows the loading widgets and
 * calls the Bluetooth or Wifi manager singleton, chosen by the stored default connection type.
 * Replies come back through public methods such as treatBluetoothBmsConfMessage,
 * updateOperationProgress and updateDebugText, which fill bmsVariableList, move the progress bar
 * and reset the mode. clearCommandManager returns the screen to its idle state and re-enables the
 * buttons, so handlers call it before disabling them.
 */
package garnelia.freesafev2.main.command_manager;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import garnelia.freesafev2.IonApplication;
import garnelia.freesafev2.R;
import garnelia.freesafev2.configuration.BmsConfigurationExplorerActivity;
import garnelia.freesafev2.lib.scanner.ScannerActivity;
import garnelia.freesafev2.lib.utils.PermissionUtils;
import garnelia.freesafev2.lib.utils.PrefUtils;

import co.lanterel.android.ionbmsmanager.IonApiUtils;
import co.lanterel.android.ionbmsmanager.IonBluetoothLeManager;
import co.lanterel.android.ionbmsmanager.IonWifiManager;
import co.lanterel.android.ionbmsmanager.data.model.BmsRecord;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationContent;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationFlavor;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationValue;
import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationVariable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;


/**
 * Several views and lists are public fields, so code outside this class can read and change them
 * directly.
 */
public class CommandManagerFragment extends Fragment {

    private static final String TAG = "CommandManagerFragment";

    /**
     * Values for actualMode. updateOperationProgress ignores every call while the mode is NO_MODE.
     * Only SD_TRANSFER shows the numeric counter and the stop button.
     */
    public static final int NO_MODE = 0;
    public static final int GET_CONF = 1;
    public static final int SET_CONF = 2;
    public static final int SD_TRANSFER = 3;
    public static final int SET_DATE = 4;
    /**
     * Progress bar maximum used while a configuration download runs; the get handler sets it on
     * pb_loading before sending the request.
     */
    public static final int GET_CONF_MAX_PROGRESS_BAR_BT = 1300;
    /**
     * Every command handler compares the battery's build number against this with >=, so build 39
     * is accepted and build 38 only gets the "firmware too low" toast.
     */
    public static final int MINIMUM_FIRMWARE_REQUIREMENT = 39;



    //GUI element declaration
    private TextView
            tv_loadTitle1, tv_loadTitle2, tv_userType;
    private ProgressBar pb_circleLoading;
    public ProgressBar pb_loading;
    private TextView tv_debugText;
    private Button bt_get, bt_set;
    private Button bt_stopActualProcess;
    private Button bt_sdTransfer, bt_setBmsTimestamp;
    private Button bt_browseBmsConfigurations, bt_setBatterySerialNumber;
    public RecyclerView rv_bmsVariables;
    public LinearLayout ll_confLayout;
    private TextView tv_changes;


    /**
     * Cleared and rebuilt before each write, either from the edited list or with the single
     * serial-number entry. Its size becomes the progress bar maximum, for example 3 changed values
     * give a maximum of 3.
     */
    public List<BmsVariable> bmsVariableToChange = new ArrayList<>();
    private EditText et_filter;
    /**
     * Backing list for bmsVariableAdapter. treatBluetoothBmsConfMessage replaces it with a new
     * instance rather than clearing it, which is why the adapter is rebuilt there too.
     */
    public ArrayList<BmsVariable> bmsVariableList;
    private BmsVariableAdapter bmsVariableAdapter;

    /**
     * Specs loaded from PrefUtils when the view is created and reloaded on each configuration
     * reply, so a map stored in between is picked up.
     */
    public List<ConfigurationVariable> configurationVariableSpecs;

    /**
     * Static, so one mode is shared by every instance of this fragment and survives the view being
     * recreated.
     */
    public static int actualMode;

    /**
     * Both counters are recomputed from scratch by updateChangesDisplay. clearCommandManager and a
     * new configuration reply reset changeNumber to 0.
     */
    public int changeNumber = 0;
    public int errorNumber = 0;

    /**
     * Holds one debug line per variable id from 0 to 59. It is filled lazily on the first
     * updateDebugText call and kept for the fragment's lifetime.
     */
    private List<String> debugStringList = new ArrayList<>();

    /**
     * Static holder for the XML text built by createConfFile. It keeps its previous value if
     * serialization fails.
     */
    public static String confFile = "";

    /**
     * Android re-creates fragments through this no-argument constructor, so it must stay public
     * and take no arguments.
     */
    public CommandManagerFragment() {
        // Required empty public constructor
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        //Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_command_manager, container, false);

        tv_loadTitle1 = (TextView) view.findViewById(R.id.tv_loadTitle1);
        tv_loadTitle2 = (TextView) view.findViewById(R.id.tv_loadTitle2);
        tv_userType = (TextView) view.findViewById(R.id.tv_userType);
        pb_circleLoading = (ProgressBar) view.findViewById(R.id.pb_circleLoading);
        pb_loading = (ProgressBar) view.findViewById(R.id.pb_loading);
        tv_debugText = (TextView) view.findViewById(R.id.tv_debugText);

        bt_stopActualProcess = (Button) view.findViewById(R.id.bt_stopActualProcess);
        bt_sdTransfer = (Button) view.findViewById(R.id.bt_sdTransfer);
        bt_setBmsTimestamp = (Button) view.findViewById(R.id.bt_setBmsTimestamp);
        bt_browseBmsConfigurations = (Button) view.findViewById(R.id.bt_browseBmsConfigurations);
        bt_setBatterySerialNumber = (Button) view.findViewById(R.id.bt_setBatterySerialNumber);

        ll_confLayout = (LinearLayout) view.findViewById(R.id.ll_confLayout);
        rv_bmsVariables = (RecyclerView) view.findViewById(R.id.rv_bmsVariables);

        bt_get = (Button) view.findViewById(R.id.bt_get);
        bt_set = (Button) view.findViewById(R.id.bt_set);
        // Stays disabled until updateChangesDisplay finds no invalid values, or finds the user has
        // super-admin rights.
        bt_set.setEnabled(false);

        tv_changes = (TextView) view.findViewById(R.id.textViewChanges);
        et_filter = (EditText) view.findViewById(R.id.et_filter);

        bmsVariableList = new ArrayList<BmsVariable>();
        // May be empty or stale at this point. treatBluetoothBmsConfMessage reloads it when
        // configuration data arrives.
        configurationVariableSpecs = PrefUtils.getConfigurationMap(getContext());
        bmsVariableAdapter = new BmsVariableAdapter(this, bmsVariableList);
        rv_bmsVariables.setLayoutManager(new LinearLayoutManager(getActivity()));
        // The adapter and every view must be bound before addListener and clearCommandManager run
        // below, because both dereference these fields without null checks.
        rv_bmsVariables.setAdapter(bmsVariableAdapter);

        //Add listeners
        addListener();

        //Clear all previous data before running it
        clearCommandManager();

        return view;
    }

    @Override
    public void onResume() {
        // The connection type is read on every resume so a change in settings takes effect. Only
        // "Wifi" hides SD transfer; Bluetooth or the "nothing" default shows it.
        super.onResume();

        //Get connection type
        if (PreferenceManager.getDefaultSharedPreferences(getActivity()).getString("default_connection_type", "nothing").equals("Wifi"))
            bt_sdTransfer.setVisibility(View.GONE);
        else
            bt_sdTransfer.setVisibility(View.VISIBLE);

        displayUserType();

    }

    private void displayUserType() {
        // Any user that is not an admin is labelled OPERATOR, whether or not isOperator would be
        // true.
        tv_userType.setText(getString(R.string.user_type_label, (IonApiUtils.getCachedUser(getActivity()).isAdmin()) ? "ADMIN" : "OPERATOR"));
    }

    /**
     * Registers all click, long-click and text listeners. It must run after the view fields are
     * assigned in onCreateView.
     */
    public void addListener() {

        /**
         * Display or hide debug screen by pressing long touch into loading text
         */
        tv_loadTitle1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                if (tv_debugText.getVisibility() == View.GONE)
                    tv_debugText.setVisibility(View.VISIBLE);
                else
                    tv_debugText.setVisibility(View.GONE);
                // Returning true consumes the long press so no ordinary click is delivered
                // afterwards.
                return true;
            }
        });


        bt_get.setOnClickListener(new View.OnClickListener() {
            /**
             * Starts the configuration file download
             */
            @Override
            public void onClick(View v) {

                if (((IonApplication) getActivity().getApplication()).getBatteryState().getBuildNumber() >= MINIMUM_FIRMWARE_REQUIREMENT) {

                    // clearCommandManager re-enables every command button, so it has to run before
                    // enableCommandButtons(false); in the opposite order the buttons would stay
                    // clickable during the download.
                    clearCommandManager();

                    enableCommandButtons(false);

                    //Show progress bar
                    changeLoadingProgressVisibility(View.VISIBLE);
                    tv_loadTitle1.setText(getString(R.string.downloading_file));
                    tv_loadTitle2.setText("");

                    //Set actual mode to get config
                    actualMode = GET_CONF;

                    //Change max mode for BT communication
                    pb_loading.setMax(GET_CONF_MAX_PROGRESS_BAR_BT);

                    //Start configuration file request
                    if (PrefUtils.getDefaultConnectionType(getActivity()).equals("Bluetooth"))
                        IonBluetoothLeManager.getInstance().getConfigurationFile();

                        //Start configuration file request by Wifi
                    else if (PrefUtils.getDefaultConnectionType(getActivity()).equals("Wifi"))
                        IonWifiManager.getInstance().getConfigurationFile();

                } else {
                    Toast.makeText(getContext(), getString(R.string.bms_firmware_too_low), Toast.LENGTH_LONG).show();
                }
            }
        });

        bt_set.setOnClickListener(new View.OnClickListener() {
            /**
             * Starts setConfiguration Bluetooth connection process
             */
            @Override
            public void onClick(View v) {
                Log.d(TAG, "Corwin: 1");

                // The privilege check comes before the firmware check and returns before any
                // button is disabled, so a refused user leaves the screen unchanged.
                if (!IonApiUtils.getCachedUser(getActivity()).isOperator()) {
                    Toast.makeText(getContext(), R.string.operator_priviledge_required, Toast.LENGTH_LONG).show();
                    return;
                }

                if (((IonApplication) getActivity().getApplication()).getBatteryState().getBuildNumber() >= MINIMUM_FIRMWARE_REQUIREMENT) {
                    Log.d(TAG, "Corwin: 2");
                    //disable Set Configuration button
                    enableCommandButtons(false);

                    //create changed param list
                    addChangedParameterToList();

                    //Set actual mode to set conf
                    actualMode = SET_CONF;

                    //Set progress bar max to the number of changes
                    pb_loading.setMax(bmsVariableToChange.size());

                    //Create configuration var list to send with wifi and bluetooth
                    List<ConfigurationValue> configurationValueList = new ArrayList<ConfigurationValue>();

                    //Build configuration var list to send with wifi and bluetooth
                    for (int i = 0; i < bmsVariableToChange.size(); i++) {
                        // Only the conf id and the new value are copied into the outgoing entry;
                        // name and type of the variable are not set.
                        ConfigurationVariable configurationVariable = new ConfigurationVariable();
                        ConfigurationValue configurationValue = new ConfigurationValue();

                        configurationVariable.setConfId(bmsVariableToChange.get(i).getId());
                        configurationValue.setValue(bmsVariableToChange.get(i).getValue());
                        configurationValue.setConfigurationVariable(configurationVariable);

                        configurationValueList.add(configurationValue);
                    }

                    if (PrefUtils.getDefaultConnectionType(getActivity()).equals("Bluetooth")) {
                        Log.d(TAG, "Corwin: 3");
                        IonBluetoothLeManager.getInstance().setConfigurationFile(configurationValueList);
                    }
                    //Send configuration by Wifi
                    else if (PrefUtils.getDefaultConnectionType(getActivity()).equals("Wifi")) {

                        Log.d(TAG, "Corwin: 4");
                        IonWifiManager.getInstance().setConfigurationFile(configurationValueList);

                    }
                } else {
                    Toast.makeText(getContext(), getString(R.string.bms_firmware_too_low), Toast.LENGTH_LONG).show();
                }
            }
        });

        bt_sdTransfer.setOnClickListener(new View.OnClickListener() {
            /**
             * Starts the SD card uploading process
             */
            @Override
            public void onClick(View v) {

                if (((IonApplication) getActivity().getApplication()).getBatteryState().getBuildNumber() >= MINIMUM_FIRMWARE_REQUIREMENT) {
                    // Same clear-then-disable order as the get handler. The SD transfer also shows
                    // the stop button, which is the only way to leave this mode from the UI.
                    clearCommandManager();

                    enableCommandButtons(false);

                    changeLoadingProgressVisibility(View.VISIBLE);
                    tv_loadTitle1.setText(getString(R.string.sd_transfer_loading));
                    tv_loadTitle2.setText("");

                    //Set actual mode to SD transfer
                    actualMode = SD_TRANSFER;

                    //Enable stop Process
                    bt_stopActualProcess.setVisibility(View.VISIBLE);

                    //Start SD card upload by BT
                    if (PrefUtils.getDefaultConnectionType(getActivity()).equals("Bluetooth"))
                        IonBluetoothLeManager.getInstance().startSdCardUploadingProcess();

                        //Start SD card upload by Wifi
                    else if (PrefUtils.getDefaultConnectionType(getActivity()).equals("Wifi"))
                        IonWifiManager.getInstance().startSdCardUploadingProcess();

                } else {
                    Toast.makeText(getContext(), getString(R.string.bms_firmware_too_low), Toast.LENGTH_LONG).show();
                }
            }
        });

        // Over Bluetooth only authentication is started here, matching the "authenticating" title;
        // over Wifi the current time is sent in one call.
        bt_setBmsTimestamp.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (((IonApplication) getActivity().getApplication()).getBatteryState().getBuildNumber() >= MINIMUM_FIRMWARE_REQUIREMENT) {
                    clearCommandManager();

                    enableCommandButtons(false);

                    changeLoadingProgressVisibility(View.VISIBLE);
                    tv_loadTitle1.setText(R.string.authenticating_bms);
                    tv_loadTitle2.setText("");

                    //Set actual mode to set timestamp
                    actualMode = SET_DATE;

                    // Current device time in the default time zone. Only the Wifi branch uses it.
                    Calendar cal = Calendar.getInstance();

                    Date today = cal.getTime();

                    //Authenticate the BMS by BT
                    if (PrefUtils.getDefaultConnectionType(getActivity()).equals("Bluetooth")) {

                        String username = PrefUtils.getEdisonUsername(getActivity());
                        String password = PrefUtils.getEdisonPassword(getActivity());

                        IonBluetoothLeManager.getInstance().authenticateBms(username, password);
                    }

                        //Update battery timestamp by Wifi
                    else if (PrefUtils.getDefaultConnectionType(getActivity()).equals("Wifi"))
                        IonWifiManager.getInstance().updateBatteryTimestamp(today);

                } else {
                    Toast.makeText(getContext(), getString(R.string.bms_firmware_too_low), Toast.LENGTH_LONG).show();
                }
            }
        });

        bt_setBatterySerialNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (!IonApiUtils.getCachedUser(getActivity()).isOperator()) {
                    Toast.makeText(getContext(), R.string.operator_priviledge_required, Toast.LENGTH_LONG).show();
                    return;
                }

                if (((IonApplication) getActivity().getApplication()).getBatteryState().getBuildNumber() >= MINIMUM_FIRMWARE_REQUIREMENT) {
                    // Buttons stay disabled while the dialog is open. Set, Cancel, or a cancelled
                    // scan in onActivityResult re-enable them.
                    enableCommandButtons(false);

                    //Battery ID alert dialog
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(R.string.command_set_battery_id);
                    LayoutInflater inflater = getActivity().getLayoutInflater();
                    View dialogView = inflater.inflate(R.layout.popup_batteryid, null);
                    builder.setView(dialogView);

                    // Declared final so the positive-button listener below can read it.
                    final EditText et_battery_id = (EditText) dialogView.findViewById(R.id.et_battery_id);

                    builder.setPositiveButton("Set", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            // An empty entry is refused with a toast and nothing is sent. Buttons
                            // are re-enabled either way, because the dialog closes on any button.
                            if(et_battery_id.getText().toString().length() > 0) {
                                setBatteryId(et_battery_id.getText().toString());
                            } else {
                                Toast.makeText(getActivity(), "Invalid Battery ID", Toast.LENGTH_SHORT).show();
                            }

                            enableCommandButtons(true);
                        }
                    });

                    builder.setNeutralButton("Scan QR code", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            //310: BMS QR code request
                            Intent i = new Intent(getActivity(), ScannerActivity.class);
                            i.putExtra("INTENT_REQUEST_CODE", 310);
                            // Started from the fragment so the scan result arrives in this
                            // fragment's onActivityResult with the same request code.
                            startActivityForResult(i, 310);
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            enableCommandButtons(true);
                        }
                    });

                    builder.show();
                } else {
                    Toast.makeText(getContext(), getString(R.string.bms_firmware_too_low), Toast.LENGTH_LONG).show();
                }
            }
        });

        bt_stopActualProcess.setOnClickListener(new View.OnClickListener() {
            /**
             * Restore to Initial comunication mode
             */
            @Override
            public void onClick(View v) {
                //Hide loading progress, and display old data
                changeLoadingProgressVisibility(View.INVISIBLE);

                // actualMode is tested before clearCommandManager runs, because clearing resets it
                // to NO_MODE.
                if (actualMode == SD_TRANSFER)
                    IonBluetoothLeManager.getInstance().restoreToInitialCommunicationMode();

                // Also empties the variable list and hides the configuration layout, so the
                // downloaded values are no longer shown after stopping.
                clearCommandManager();

            }
        });

        bt_browseBmsConfigurations.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //only operator privilege can enter this
                if (!IonApiUtils.getCachedUser(getActivity()).isOperator()) {
                    Toast.makeText(getContext(), R.string.operator_priviledge_required, Toast.LENGTH_LONG).show();
                    return;
                }
                if (((IonApplication) getActivity().getApplication()).getBatteryState().getBuildNumber() >= MINIMUM_FIRMWARE_REQUIREMENT) {
                    // The configuration explorer is offered over Bluetooth only; Wifi gets an
                    // error toast, and other connection types do nothing.
                    if (PrefUtils.getDefaultConnectionType(getActivity()).equals("Bluetooth")) {
                        BmsConfigurationExplorerActivity.launchForResult(getActivity(), 400);
                    } else if (PrefUtils.getDefaultConnectionType(getActivity()).equals("Wifi")) {
                        Toast.makeText(getContext(), R.string.bms_configuration_explorer_wifi_error, Toast.LENGTH_LONG).show();
                    }

                } else {
                    Toast.makeText(getContext(), getString(R.string.bms_firmware_too_low), Toast.LENGTH_LONG).show();
                }

            }
        });

        et_filter.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                //Filter benchmark list
                bmsVariableAdapter.getFilter().filter(charSequence);
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the scanner request is handled. A successful scan sends the scanned text as the
        // serial number, and any other result code re-enables the buttons.
        if (requestCode == 310) {
            if (resultCode == Activity.RESULT_OK) {
                setBatteryId(data.getStringExtra(ScannerActivity.EXTRA_SCANNER_BARCODE_CONTENT));
            } else {
                enableCommandButtons(true);
            }
        }

    }

    /**
     * Sends a single write containing only the serial-number parameter, independent of the edited
     * list. Privilege and firmware checks are left to the callers. The loading UI is not shown and
     * the buttons are not re-enabled here.
     */
    private void setBatteryId(String strBatteryId) {

        //create changed param list
        bmsVariableToChange.clear();
        // Arguments follow the same order as in treatBluetoothBmsConfMessage: id, name, type,
        // value, category, here with an empty name, type 0 and an empty category.
        BmsVariable variableBatteryId = new BmsVariable(BmsVariable.PARAM_ID_BATTERY_SERIAL_NUMBER, "", 0, strBatteryId, "");
        bmsVariableToChange.add(variableBatteryId);

        //Set actual mode to set conf
        actualMode = SET_CONF;

        //Set progress bar max to the number of changes
        pb_loading.setMax(bmsVariableToChange.size());

        //Create configuration var list to send with wifi and bluetooth
        List<ConfigurationValue> configurationValueList = new ArrayList<ConfigurationValue>();

        //Build configuration var list to send with wifi and bluetooth
        for (int i = 0; i < bmsVariableToChange.size(); i++) {
            ConfigurationVariable configurationVariable = new ConfigurationVariable();
            ConfigurationValue configurationValue = new ConfigurationValue();

            configurationVariable.setConfId(bmsVariableToChange.get(i).getId());
            configurationValue.setValue(bmsVariableToChange.get(i).getValue());
            configurationValue.setConfigurationVariable(configurationVariable);

            configurationValueList.add(configurationValue);
        }

        if (PrefUtils.getDefaultConnectionType(getActivity()).equals("Bluetooth")) {
            IonBluetoothLeManager.getInstance().setConfigurationFile(configurationValueList);
        }
        //Send configuration by Wifi
        else if (PrefUtils.getDefaultConnectionType(getActivity()).equals("Wifi")) {
            IonWifiManager.getInstance().setConfigurationFile(configurationValueList);
        }
    }

    /**
     * Keeps a fixed 60-line table indexed by variable id, overwrites the lines present in this
     * record and shows the whole table, so ids missing from a record keep their last line or
     * placeholder.
     */
    public void updateDebugText(BmsRecord bmsRecord) {
        if (bmsRecord == null)
            return;

        String sDebugText = "";

        // Placeholders make the table 60 entries long, so set(id, ...) below is valid for ids 0 to
        // 59.
        if (debugStringList.isEmpty()) {
            for (int i = 0; i < 60; i++) {
                debugStringList.add("ID : " + i);
            }
        }

        //Add line line in the string list

        for (int i = 0; i < bmsRecord.getVariables().size(); i++) {
            co.lanterel.android.ionbmsmanager.data.model.BmsVariable bmsVariable = bmsRecord.getVariables().get(i);
            // For example value 12, name "X" and id 5 produce "12 - <values list> - X - ID : 5",
            // stored at index 5.
            String debugLine = bmsVariable.getValue() + " - " + bmsVariable.getValues().toString() + " - " + bmsVariable.getName() + " - ID : " + bmsVariable.getId();
            // Ids of 60 or above are skipped, because the table has only 60 slots.
            if (bmsVariable.getId() < 60)
                debugStringList.set(bmsVariable.getId(), debugLine);
        }

        //Append all line in one string
        for (int j = 0; j < debugStringList.size(); j++) {
            sDebugText += debugStringList.get(j) + '\n';
        }

        //Change text value
        if (tv_debugText != null)
            tv_debugText.setText(sDebugText);
    }

    /**
     * Enable or disable all commands buttons
     *
     * @param enabled
     */
    private void enableCommandButtons(boolean enabled) {
        // The stop and browse-configurations buttons are not touched here; their state is managed
        // separately.
        bt_get.setEnabled(enabled);
        bt_set.setEnabled(enabled);
        bt_sdTransfer.setEnabled(enabled);
        bt_setBmsTimestamp.setEnabled(enabled);
        bt_setBatterySerialNumber.setEnabled(enabled);
    }

    /**
     * Used to hide or make visible every operation displayable data
     *
     * @param visibility
     */
    private void changeLoadingProgressVisibility(int visibility) {
        //Set Texte visibility
        tv_loadTitle1.setVisibility(visibility);
        // pb_loading is not included, so the bar itself stays visible and only the titles and
        // spinner change.
        tv_loadTitle2.setVisibility(visibility);

        //Set progress bar visibility
        pb_circleLoading.setVisibility(visibility);
        // The stop button follows the other widgets only during SD transfer; in every other mode
        // its visibility is left as it was.
        if (actualMode == SD_TRANSFER)
            bt_stopActualProcess.setVisibility(visibility);

    }

    /**
     * Clear all Command manager data
     */
    public void clearCommandManager() {
        //Clean adapter values
        bmsVariableList.clear();

        //Reset number of changed values
        changeNumber = 0;

        //If we navigate,pb_loading will be null
        if (pb_loading == null)
            return;

        //Reset progress bar
        pb_loading.setProgress(0);

        //Reset Mode
        actualMode = NO_MODE;

        //Disable set button
        bt_set.setEnabled(false);
        // The list and changeNumber are reset on every call, but when pb_loading is null (no view)
        // the method returns before this point, leaving actualMode and every view as they were.
        bt_get.setEnabled(true);
        bt_sdTransfer.setEnabled(true);
        bt_setBmsTimestamp.setEnabled(true);
        bt_setBatterySerialNumber.setEnabled(true);

        //Set info textes
        tv_loadTitle1.setVisibility(View.VISIBLE);
        tv_loadTitle2.setVisibility(View.INVISIBLE);
        bt_stopActualProcess.setVisibility(View.INVISIBLE);
        pb_circleLoading.setVisibility(View.INVISIBLE);

        //Set confLayout invisible
        ll_confLayout.setVisibility(View.GONE);

        //Reset all textes
        tv_loadTitle1.setText(getString(R.string.no_operation));
        tv_changes.setText("");
        // Resolved from a theme attribute rather than a fixed colour, so it follows the active
        // theme.
        tv_changes.setTextColor(getColorFromResource(R.attr.colorFontDashboard));
    }

    /**
     * Used to display operation progression
     *
     * @param opeProgression
     */
    public void updateOperationProgress(int opeProgression) {
        // Progress that arrives after a stop, a clear or a finished download is ignored, because
        // each of those sets NO_MODE.
        if (actualMode != NO_MODE) {
            //Update progress bar
            pb_loading.setProgress(opeProgression);

            if (actualMode == SD_TRANSFER) {

                // Shows the raw count against the bar's current maximum, for example progress 5
                // with maximum 20 shows "5/20".
                tv_loadTitle2.setText(opeProgression + "/" + pb_loading.getMax());
            }

        }
    }

    /**
     * Build the .conf XML content from bmsVariableList and keep it in confFile
     */
    private void createConfFile() {
        // Each distinct category becomes a child element of BMSparam, in first-seen order. Every
        // variable becomes a variable element with id, type, value and name attributes under its
        // category. Category strings must be valid XML element names, because they are used
        // directly as tag names.
        try {
            //Create a list with all different categories
            ArrayList<String> categories = new ArrayList<String>();

            for (int i = 0; i < bmsVariableList.size(); i++) {
                // contains makes the category list duplicate-free, so each category gets exactly
                // one element.
                if (!categories.contains(bmsVariableList.get(i).getCategory())) {
                    categories.add(bmsVariableList.get(i).getCategory());

                }

            }

            //CRATE XML INTEGRATOR
            DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
            DocumentBuilder docBuilder = docFactory.newDocumentBuilder();

            Document doc = docBuilder.newDocument();
            Element rootElement = doc.createElement("BMSparam");
            doc.appendChild(rootElement);


            //Fill categories
            List<Element> categoriesElement = new ArrayList<Element>();
            for (String category : categories) {
                Element element = doc.createElement(category);
                rootElement.appendChild(element);
                //Put element in a list for a futur comaprision
                categoriesElement.add(element);
            }
            //Add lines in "variable" categorie
            for (int i = 0; i < bmsVariableList.size(); i++) {
                Element variable = doc.createElement("variable");
                variable.setAttribute("id", "" + bmsVariableList.get(i).getId());
                variable.setAttribute("type", "" + bmsVariableList.get(i).getType());
                // The empty-string concatenation turns each value into text; a null value becomes
                // the text "null".
                variable.setAttribute("value", "" + bmsVariableList.get(i).getValue());
                variable.setAttribute("name", "" + bmsVariableList.get(i).getName());


                Element categoryToFill = null;
                for (int j = 0; j < categoriesElement.size(); j++) {
                    // Always finds a match, because every variable's category was added to
                    // categoriesElement above.
                    if (bmsVariableList.get(i).getCategory().equals(categoriesElement.get(j).getTagName())) {

                        categoryToFill = categoriesElement.get(j);
                        break;
                    }
                }

                categoryToFill.appendChild(variable);
            }

            //SERIALIZE DOCUMENT
            TransformerFactory transformerFactory = TransformerFactory.newInstance();
            Transformer transformer = transformerFactory.newTransformer();
            Properties outFormat = new Properties();
            outFormat.setProperty(OutputKeys.INDENT, "yes");
            outFormat.setProperty(OutputKeys.METHOD, "xml");
            outFormat.setProperty(OutputKeys.OMIT_XML_DECLARATION, "no");
            outFormat.setProperty(OutputKeys.VERSION, "1.0");
            outFormat.setProperty(OutputKeys.ENCODING, "UTF-8");
            transformer.setOutputProperties(outFormat);
            // The root element is passed as the source, and the XML declaration is still written
            // because OMIT_XML_DECLARATION is "no".
            DOMSource domSource = new DOMSource(doc.getDocumentElement());

            ByteArrayOutputStream out = new ByteArrayOutputStream();
            StreamResult result = new StreamResult(out);


            transformer.transform(domSource, result);

            // Only reached when serialization succeeds. A caught exception is printed and leaves
            // the earlier confFile in place.
            confFile = out.toString();

        } catch (ParserConfigurationException pce) {
            pce.printStackTrace();

        } catch (TransformerConfigurationException tfe) {
            tfe.printStackTrace();

        } catch (TransformerException tfe) {
            tfe.printStackTrace();
        }
    }

    /**
     * Build the list of variables whose value has changed
     */
    private void addChangedParameterToList() {

        // Rebuilt from the current list on each Set press, so values changed earlier and then
        // reverted are not sent.
        bmsVariableToChange.clear();

        for (int i = 0; i < bmsVariableList.size(); i++) {
            if (bmsVariableList.get(i).variableValueHasChanged()) {
                bmsVariableToChange.add(bmsVariableList.get(i));
            }
        }

    }

    /**
     * Update interface after we get confFile from bluetooth
     *
     * @param configurationValues
     */
    public void treatBluetoothBmsConfMessage(ArrayList<ConfigurationValue> configurationValues) {
        // Turns the reply into BmsVariable rows, swaps in a new adapter and list, hides the
        // loading widgets and shows the editable layout. Any exception on the way shows a
        // "corrupted" toast and resets the screen with clearCommandManager.
        try {

            bmsVariableList = new ArrayList<BmsVariable>();
            configurationVariableSpecs = PrefUtils.getConfigurationMap(getContext()); // downloaded since the tab was built

            //Fill bmsVariableList object with request answer
            for (ConfigurationValue configurationValue : configurationValues) {
                BmsVariable bmsVariable = new BmsVariable(configurationValue.getConfigurationVariable().getConfId(),
                        configurationValue.getConfigurationVariable().getName(),
                        configurationValue.getConfigurationVariable().getType(),
                        configurationValue.getValue(),
                        "Unknown");
                bmsVariableList.add(bmsVariable);
            }

            //Execute comparision between old config file contained in Map and the new one
            bmsVariableAdapter = new BmsVariableAdapter(this, bmsVariableList);
            // A new adapter is needed because bmsVariableList now points to a new list that the
            // old adapter does not hold.
            rv_bmsVariables.setAdapter(bmsVariableAdapter);
            bmsVariableAdapter.notifyDataSetChanged();

            //Stop progress bar
            pb_loading.setProgress(0);

            //Stop loading bar
            changeLoadingProgressVisibility(View.INVISIBLE);

            ll_confLayout.setVisibility(View.VISIBLE);

            enableCommandButtons(true);

            //Initiate changes textView
            tv_changes.setText(getString(R.string.bms_conf_no_change));
            // Starts at zero changes with the mode reset to NO_MODE, so late progress updates for
            // this download are ignored.
            changeNumber = 0;
            actualMode = NO_MODE;

        } catch (Exception e) {

            e.printStackTrace();

            Toast.makeText(getContext(), getString(R.string.conf_file_corrupted), Toast.LENGTH_SHORT).show();

            clearCommandManager();

        }

    }

    /**
     * Recounts changed and invalid values over the whole list and updates the label, its colour
     * and the Set button. A value counts as invalid only when a spec exists for its id. For
     * example 2 changes and 0 errors show "2 changes" in the changed colour with Set enabled.
     */
    public void updateChangesDisplay() {
        changeNumber = 0;
        errorNumber = 0;

        for (int i = 0; i < bmsVariableList.size(); i++) {
            ConfigurationVariable specRegister = bmsVariableAdapter.getVariableSpecFromConfigurationMap(bmsVariableList.get(i).getId());
            if (bmsVariableAdapter.variableValueHasChanged(bmsVariableList.get(i))) {
                changeNumber++;
            }
            if (specRegister != null && bmsVariableAdapter.variableValueIsWrong(bmsVariableList.get(i), specRegister)) {
                errorNumber++;
            }
        }

        // Zero and one both use the singular, so the label reads "0 change" or "1 change".
        if (changeNumber > 1)
            tv_changes.setText(changeNumber + " changes");
        else
            tv_changes.setText(changeNumber + " change");

        if (changeNumber > 0)
            tv_changes.setTextColor(getColorFromResource(R.attr.colorFontConfChangedValue));
        else
            tv_changes.setTextColor(getColorFromResource(R.attr.colorFontDashboard));

        // Red replaces whichever colour was chosen above. Errors disable Set unless the user has
        // super-admin rights; with no errors Set is enabled even when nothing has changed.
        if (errorNumber > 0) {
            tv_changes.setTextColor(ContextCompat.getColor(getContext(), R.color.red));
            if (!PermissionUtils.hasSuperAdminPrivilege(getActivity()))
                bt_set.setEnabled(false);
        } else {
            bt_set.setEnabled(true);
        }

    }

    /**
     * Resolves a theme attribute and returns its data field. With resolveRefs true a referenced
     * colour is followed, so the result is the colour value itself.
     */
    public int getColorFromResource(int resourceId) {
        TypedValue typedValue = new TypedValue();
        getContext().getTheme().resolveAttribute(resourceId, typedValue, true);
        return typedValue.data;
    }

    /**
     * Sets the ListView height to the sum of all row heights plus one divider between each pair of
     * rows. For example 3 rows of 40 px with 2 px dividers give 120 + 2 × 2 = 124 px.
     */
    public void justifyListViewHeightBasedOnChildren(ListView listView) {
        ListAdapter adapter = listView.getAdapter();


        if (adapter == null) {
            return;
        }
        ViewGroup vg = listView;
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, vg);
            // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height
            // without a width limit.
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams par = listView.getLayoutParams();
        par.height = totalHeight + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
        listView.setLayoutParams(par);
        listView.requestLayout();
    }


    /**
     * Copies values from the flavor's last configuration content onto rows whose ids match, then
     * refreshes the list. Ids that match no row are ignored. An empty content list makes
     * get(size() - 1) throw. updateChangesDisplay is not called here.
     */
    public void loadComponentModelConfigurationFlavor(ConfigurationFlavor configurationFlavor) {

        List<ConfigurationContent> configurationContentList =configurationFlavor.getConfigurationContents();
        List<ConfigurationValue> configurationValueList = configurationContentList.get(configurationContentList.size()-1).getConfigurationValues();

        for(int i=0; i<bmsVariableList.size(); i++){
            for(int j=0; j<configurationValueList.size(); j++) {
                // If several entries share an id, the last one in the list wins, because later
                // matches overwrite earlier ones.
                if (configurationValueList.get(j).getConfigurationVariable().getConfId()==bmsVariableList.get(i).getId()){
                    bmsVariableList.get(i).setValue(configurationValueList.get(j).getValue());
                }
            }
        }

        bmsVariableAdapter.notifyDataSetChanged();

    }

    /**
     * Reads the whole configurationMap.json asset as UTF-8 text. The buffer is sized from
     * available() and filled with one read call. Returns null when opening or reading throws
     * IOException.
     */
    private String loadConfJsonFromAsset() {
        String json = null;
        try {
            InputStream is = getContext().getAssets().open("configurationMap.json");

            int size = is.available();

            byte[] buffer = new byte[size];

            is.read(buffer);

            is.close();

            json = new String(buffer, "UTF-8");


        } catch (IOException ex) {
            ex.printStackTrace();
            return null;
        }
        return json;
    }
}
