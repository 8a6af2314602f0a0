/*
 * Shows battery information from the application's shared Battery object: identifiers, firmware
 * build, chemistry, counts, and four lists of cells, temperature sensors, errors and events.
 * onCreateView binds the views, builds one adapter per list through setAdapters and installs the
 * touch handlers. After that, updateBatteryData is expected to be called with fresh data. It
 * rewrites the text fields according to two display modes that the click handlers cycle through,
 * and it re-sorts the cells by the mode the long-press handler picked. It resizes each list whose
 * row count changed and refreshes the adapters at most once per second.
 */
package garnelia.freesafev2.main.information;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import garnelia.freesafev2.IonApplication;
import garnelia.freesafev2.R;
import garnelia.freesafev2.lib.utils.PrefUtils;

import co.lanterel.android.ionbmsmanager.Battery;
import co.lanterel.android.ionbmsmanager.data.model.Cell;
import co.lanterel.android.ionbmsmanager.data.model.TemperatureSensor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;

/**
 * The fragment keeps no battery data of its own; every handler and update reads it from
 * IonApplication.getBatteryState() or from the Battery it is handed.
 */
public class InformationFragment extends Fragment {

    /**
     * Codes for which identifier textViewSerialNumber shows, stored in uniqueIdDisplay and
     * advanced by the serial-number click handler.
     */
    public static final int UNIQUE_ID_COMMUNICATION_NAME = 0;
    public static final int UNIQUE_ID_MAC_ADDRESS = 1;
    public static final int UNIQUE_ID_BATTERY_SN = 2;
    public static final int UNIQUE_ID_BMS_SN = 3;
    /**
     * Codes for the value textViewEqCycle shows, stored in statCumulDisplay.
     */
    public static final int STAT_CUMUL_EQ_CYCLE = 0;
    public static final int STAT_CUMUL_KMS = 1;
    private ListView listViewCell;
    private ListView listViewTemperature;
    private ListView listViewError;
    private ListView listViewEvents;
    private TextView textViewSerialNumberTitle, textViewSerialNumber, textViewBuildNumber, textViewChemistry, textViewCellsNumber, textViewTempSensorsNumber, textViewEqCycleTitle, textViewEqCycle, textViewTemperatureTitle;
    private CellAdapter adapterCell;
    private TemperatureAdapter adapterTemperature;
    private ErrorAdapter adapterError;
    private EventAdapter adapterEvent;
    /**
     * Row counts seen at the last setAdapters or updateBatteryData call, compared with the current
     * sizes to decide which lists need their height recomputed.
     */
    public int lastCellNumber = 0;
    public int lastTemperatureNumber = 0;
    public int lastErrorNumber = 0;
    public int lastEventNumber = 0;
    public static final int SORT_NONE = 0;
    public static final int SORT_UP = 1;
    public static final int SORT_DOWN = 2;
    /**
     * Holds one of the SORT_ constants and is read by CellComparator on every comparison.
     */
    public int sortCellNumber = 0;
    private ImageView imageViewSortCells;
    /**
     * Minimum number of milliseconds between adapter refreshes in updateBatteryData.
     */
    private static final int LISTVIEW_REFRESH_TIMER = 1000;
    private int uniqueIdDisplay = UNIQUE_ID_BATTERY_SN;
    private int statCumulDisplay = STAT_CUMUL_EQ_CYCLE;
    /**
     * Time of the last adapter refresh; starting at zero makes the first updateBatteryData call
     * always refresh.
     */
    private long timer = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_information, container, false);

        listViewCell = (ListView) view.findViewById(R.id.listViewCells);
        listViewTemperature = (ListView) view.findViewById(R.id.listViewTemperatures);
        listViewError = (ListView) view.findViewById(R.id.listViewErrors);
        listViewEvents = (ListView) view.findViewById(R.id.listViewEvents);

        textViewSerialNumberTitle = (TextView) view.findViewById(R.id.textViewSerialNumberTitle);
        textViewSerialNumber = (TextView) view.findViewById(R.id.textViewSerialNumber);
        textViewBuildNumber = (TextView) view.findViewById(R.id.textViewBuildNumber);
        textViewEqCycleTitle = (TextView) view.findViewById(R.id.textViewEqCycleTitle);
        textViewEqCycle = (TextView) view.findViewById(R.id.textViewEqCycle);
        textViewChemistry = (TextView) view.findViewById(R.id.textViewChemistry);
        textViewCellsNumber = (TextView) view.findViewById(R.id.textViewCellsNumber);
        textViewTempSensorsNumber = (TextView) view.findViewById(R.id.textViewTempSensorsNumber);
        imageViewSortCells = (ImageView) view.findViewById(R.id.imageViewSortCells);
        textViewTemperatureTitle = (TextView) view.findViewById(R.id.textViewTemperatureTitle);

        setAdapters();

        // The identifier text itself stays empty until the first updateBatteryData call fills it.
        uniqueIdDisplay = UNIQUE_ID_BATTERY_SN;
        textViewSerialNumberTitle.setText(R.string.battery_sn);

        addEventsListeners();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        String temperatureUnit = PrefUtils.getTemperatureUnit(getContext());
        // Any preferred unit containing "C" counts as Celsius; every other value is labelled
        // Fahrenheit, matching the choice TemperatureAdapter makes for its bar range.
        if (temperatureUnit.contains("C")) {
            textViewTemperatureTitle.setText("Temperatures (°C)");
        } else {
            textViewTemperatureTitle.setText("Temperatures (°F)");
        }
    }

    /**
     * Builds each adapter over the list the battery returns, remembers its size and sizes the
     * ListView to fit all its rows; it does nothing when the fragment has no activity or
     * application.
     */
    public void setAdapters() {

        Activity activity = this.getActivity();
        if (activity == null) {
            return;
        }
        IonApplication app = (IonApplication) activity.getApplication();
        if (app == null) {
            return;
        }

        //Obtain the battery reference
        Battery battery = app.getBatteryState();

        adapterCell = new CellAdapter(this.getActivity(), battery.getCells());
        listViewCell.setAdapter(adapterCell);
        listViewCell.setFocusable(false);
        lastCellNumber = battery.getCells().size();
        justifyListViewHeightBasedOnChildren(listViewCell);

        adapterTemperature = new TemperatureAdapter(this.getActivity(), battery.getTemperatureSensors());
        listViewTemperature.setAdapter(adapterTemperature);
        listViewTemperature.setFocusable(false);
        lastTemperatureNumber = battery.getTemperatureSensors().size();
        justifyListViewHeightBasedOnChildren(listViewTemperature);

        // Error and event adapters also get lookup maps read from preferences alongside the
        // battery's lists.
        adapterError = new ErrorAdapter(this.getActivity(), PrefUtils.getBmsErrorMap(getContext()), battery.getErrors());
        listViewError.setAdapter(adapterError);
        listViewError.setFocusable(false);
        lastErrorNumber = battery.getErrors().size();
        justifyListViewHeightBasedOnChildren(listViewError);

        adapterEvent = new EventAdapter(this.getActivity(), PrefUtils.getBmsEventMap(getContext()), battery.getEvents());
        listViewEvents.setAdapter(adapterEvent);
        listViewEvents.setFocusable(false);
        lastEventNumber = battery.getEvents().size();
        justifyListViewHeightBasedOnChildren(listViewEvents);

    }

    private void addEventsListeners() {

        // Long-pressing any cell row cycles the sort mode NONE, UP, DOWN and back to NONE and
        // updates the icon; the list itself is only re-sorted on the next updateBatteryData call.
        listViewCell.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                if (sortCellNumber == SORT_DOWN) {
                    sortCellNumber = SORT_NONE;
                    imageViewSortCells.setImageResource(R.drawable.sort_none);
                } else if (sortCellNumber == SORT_NONE) {
                    sortCellNumber++;
                    imageViewSortCells.setImageResource(R.drawable.sort_up);
                } else if (sortCellNumber == SORT_UP) {
                    imageViewSortCells.setImageResource(R.drawable.sort_down);
                    sortCellNumber++;
                }

                return true;
            }
        });

        // Long-pressing a sensor row marks only that sensor active by clearing the flag on all
        // sensors first; TemperatureAdapter draws the active one with a marker and a darker bar.
        listViewTemperature.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

                IonApplication app = (IonApplication) getActivity().getApplication();
                Battery battery = app.getBatteryState();

                for (TemperatureSensor t : battery.getTemperatureSensors()) {
                    t.setActive(false);
                }

                battery.getTemperatureSensors().get(position).setActive(true);

                return true;
            }
        });

        listViewError.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                //Show the information about the selected error
                BmsErrorInformationActivity.launch(getActivity(), position);
            }
        });

        textViewSerialNumber.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                IonApplication app = (IonApplication) getActivity().getApplication();
                Battery battery = app.getBatteryState();

                // Each click advances the shown identifier in the order battery serial, BLE name,
                // BMS serial, MAC address, then back to battery serial; empty serial numbers are
                // shown as a not-set string.
                if (uniqueIdDisplay == UNIQUE_ID_BMS_SN) {
                    uniqueIdDisplay = UNIQUE_ID_MAC_ADDRESS;
                    textViewSerialNumber.setText(battery.getMacAddress());
                    textViewSerialNumberTitle.setText(R.string.bms_mac_address_title);

                } else if (uniqueIdDisplay == UNIQUE_ID_MAC_ADDRESS) {
                    uniqueIdDisplay = UNIQUE_ID_BATTERY_SN;
                    if (!battery.getBatterySerialNumber().isEmpty()) {
                        textViewSerialNumber.setText(battery.getBatterySerialNumber());
                    } else {
                        textViewSerialNumber.setText(R.string.battery_sn_not_set);
                    }
                    textViewSerialNumberTitle.setText(R.string.battery_sn);

                } else if (uniqueIdDisplay == UNIQUE_ID_BATTERY_SN) {
                    uniqueIdDisplay = UNIQUE_ID_COMMUNICATION_NAME;
                    textViewSerialNumber.setText(battery.getAccessPointName());
                    textViewSerialNumberTitle.setText(R.string.ble_name);

                } else if (uniqueIdDisplay == UNIQUE_ID_COMMUNICATION_NAME) {
                    uniqueIdDisplay = UNIQUE_ID_BMS_SN;
                    textViewSerialNumber.setText(battery.getBmsSerialNumber());
                    if (!battery.getBmsSerialNumber().isEmpty()) {
                        textViewSerialNumber.setText(battery.getBmsSerialNumber());
                    } else {
                        textViewSerialNumber.setText(R.string.bms_sn_not_set);
                    }
                    textViewSerialNumberTitle.setText(R.string.bms_serial_number_title);

                }
            }
        });

        textViewEqCycle.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {

                IonApplication app = (IonApplication) getActivity().getApplication();
                Battery battery = app.getBatteryState();

                // Toggles between the equivalent-cycle count and the travelled distance, which is
                // divided by 1000 and shown with two decimals, so 12340 becomes "12.34";
                // String.format uses the default locale, so the separator may be a comma.
                if (statCumulDisplay == STAT_CUMUL_EQ_CYCLE) {
                    statCumulDisplay = STAT_CUMUL_KMS;
                    textViewEqCycle.setText(String.format("%.2f", battery.getTraveledDistance() / 1000.0));
                    textViewEqCycleTitle.setText(R.string.distance_travelled_title);
                } else if (statCumulDisplay == STAT_CUMUL_KMS) {
                    statCumulDisplay = STAT_CUMUL_EQ_CYCLE;
                    textViewEqCycle.setText(String.format("%.2f", battery.getEqCycle()));
                    textViewEqCycleTitle.setText(R.string.eq_cycle_title);
                }

            }
        });

    }

    /**
     * Update battery data on the fragment.
     *
     * @param battery the battery from which we get the data. Should be not null.
     */
    public void updateBatteryData(Battery battery) {

        // The text follows whichever mode the click handler last selected, so a user's choice
        // survives every data update.
        if (uniqueIdDisplay == UNIQUE_ID_COMMUNICATION_NAME) {
            textViewSerialNumber.setText(battery.getAccessPointName());
        } else if (uniqueIdDisplay == UNIQUE_ID_MAC_ADDRESS) {
            textViewSerialNumber.setText(battery.getMacAddress());
        } else if (uniqueIdDisplay == UNIQUE_ID_BATTERY_SN) {
            if (!battery.getBatterySerialNumber().isEmpty()) {
                textViewSerialNumber.setText(battery.getBatterySerialNumber());
            } else {
                textViewSerialNumber.setText(R.string.battery_sn_not_set);
            }
        } else if (uniqueIdDisplay == UNIQUE_ID_BMS_SN) {
            if (!battery.getBmsSerialNumber().isEmpty()) {
                textViewSerialNumber.setText(battery.getBmsSerialNumber());
            } else {
                textViewSerialNumber.setText(R.string.bms_sn_not_set);
            }
        }

        if (statCumulDisplay == STAT_CUMUL_EQ_CYCLE) {
            textViewEqCycle.setText(String.format("%.2f", battery.getEqCycle()));
            textViewEqCycleTitle.setText(R.string.eq_cycle_title);
        } else if (statCumulDisplay == STAT_CUMUL_KMS) {
            textViewEqCycle.setText(String.format("%.2f", battery.getTraveledDistance() / 1000.0));
            textViewEqCycleTitle.setText(R.string.distance_travelled_title);
        }

        // Builds a label such as "v" + build + " - " + branch name.
        textViewBuildNumber.setText("v" + battery.getBuildNumber() + " - " + battery.getGitBranchName());
        textViewChemistry.setText(battery.getChemistryName());
        textViewCellsNumber.setText(String.valueOf(battery.getCellNumber()));
        textViewTempSensorsNumber.setText(String.valueOf(battery.getTemperatureNumber()));

        // Heights are recomputed only for lists whose size changed since the previous call, since
        // measuring every row is costly.
        if (lastCellNumber != battery.getCells().size()) {
            justifyListViewHeightBasedOnChildren(listViewCell);
        }
        if (lastTemperatureNumber != battery.getTemperatureSensors().size()) {
            justifyListViewHeightBasedOnChildren(listViewTemperature);
        }
        if (lastErrorNumber != battery.getErrors().size()) {
            justifyListViewHeightBasedOnChildren(listViewError);
        }
        if (lastEventNumber != battery.getEvents().size()) {
            justifyListViewHeightBasedOnChildren(listViewEvents);
        }

        // Sorting happens in place on the battery's cell list on each update, so a new sort mode
        // or new voltages take effect here.
        Collections.sort(battery.getCells(), new CellComparator());

        // Adapters are notified at most once per LISTVIEW_REFRESH_TIMER milliseconds, so calls
        // that arrive faster update the text fields but leave the list rows as they were drawn.
        if (System.currentTimeMillis() - timer >= LISTVIEW_REFRESH_TIMER) {
            adapterCell.notifyDataSetChanged();
            adapterTemperature.notifyDataSetChanged();
            adapterError.notifyDataSetChanged();
            adapterEvent.notifyDataSetChanged();
            timer = System.currentTimeMillis();
        }

        lastCellNumber = battery.getCells().size();
        lastTemperatureNumber = battery.getTemperatureSensors().size();
        lastErrorNumber = battery.getErrors().size();
        lastEventNumber = battery.getEvents().size();
    }

    /**
     * Orders cells by sortCellNumber: SORT_DOWN places lower voltages first, SORT_UP higher
     * voltages first, and any other value sorts by index. With SORT_UP and voltages 3600 and 3500,
     * 3500 - 3600 = -100, so the 3600 cell comes first.
     */
    public class CellComparator implements Comparator<Cell> {

        public int compare(Cell first, Cell second) {
            int firstNumber = 0;
            int secondNumber = 0;

            if (sortCellNumber == SORT_DOWN) {
                firstNumber = first.getVoltage();
                secondNumber = second.getVoltage();
            } else if (sortCellNumber == SORT_UP) {
                return (second.getVoltage() - first.getVoltage());
            } else {
                firstNumber = first.getIndex();
                secondNumber = second.getIndex();
            }

            return firstNumber - secondNumber;
        }
    }

    /**
     * Fixes the ListView height to the sum of all its rows, so it shows every item instead of
     * scrolling within itself. Each row is built through the adapter and measured with unspecified
     * size constraints. Dividers are counted between rows only, so three 40-pixel rows with a
     * 2-pixel divider give 120 + 2*2 = 124. An empty list gets height 0, and no adapter means no
     * change.
     */
    public void justifyListViewHeightBasedOnChildren (ListView listView) {

        ListAdapter adapter = listView.getAdapter();

        if (adapter == null) {
            return;
        }
        ViewGroup vg = listView;
        int totalHeight = 0;
        for (int i = 0; i < adapter.getCount(); i++) {
            View listItem = adapter.getView(i, null, vg);
            listItem.measure(0, 0);
            totalHeight += listItem.getMeasuredHeight();
        }

        ViewGroup.LayoutParams par = listView.getLayoutParams();
        par.height = totalHeight + (listView.getDividerHeight() * Math.max(0, adapter.getCount() - 1));
        listView.setLayoutParams(par);
        listView.requestLayout();
    }

    /**
     * Refills the adapter with the contents of datas, then resizes the list.
     */
    public void updatedCellDataListview(ListView listview, ArrayAdapter adapter, ArrayList datas) {
        // The items are copied out first because datas may be the very list the adapter wraps, in
        // which case clear() would empty it before the refill.
        ArrayList<Object> newListDatas = new ArrayList<>();

        //Copy the list
        for (Object o : datas) {
            newListDatas.add(o);
        }
        //Then clear the actual adapter and refill it
        adapter.clear();
        for (Object o : newListDatas) {
            // Inserting at getCount() appends, keeping the original order.
            adapter.insert(o,adapter.getCount());
        }
        //Then make it refresh
        adapter.notifyDataSetChanged();
        justifyListViewHeightBasedOnChildren(listview);
    }
}
