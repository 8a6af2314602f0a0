/*
 * Lists BMS event flags. Each item is 0 or 1 for the event at the same position in the stored
 * event list. A 0 shows "OFF" with an empty green bar, and a 1 shows "ON" with a full blue bar.
 */
package garnelia.freesafev2.main.information;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ProgressBar;
import android.widget.TextView;

import garnelia.freesafev2.R;

import co.lanterel.android.ionbmsmanager.data.model.BmsEvent;

import java.util.List;

public class EventAdapter extends ArrayAdapter<Integer> {

    /**
     * Event names in list order; row n takes its name from entry n.
     */
    List<BmsEvent> bmsEventMap;

    public EventAdapter(Context context, List<BmsEvent> bmsEventMap, List<Integer> eventList) {

        super(context, 0, eventList);
        this.bmsEventMap = bmsEventMap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Integer event = getItem(position);
        String eventName;
        String eventText;

        if(convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_event_bar, parent, false);
        }

        TextView textViewEventTitle 	= (TextView) convertView.findViewById(R.id.textViewEventTitle);
        TextView textViewEventValue = (TextView) convertView.findViewById(R.id.textViewEventValue);
        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

        LayerDrawable layerDrawable = (LayerDrawable)progressBar.getProgressDrawable();
        Drawable progressBackground = layerDrawable.getDrawable(0);
        Drawable progress = layerDrawable.getDrawable(1);

        // Each state sets both the colour and the fill, so a recycled row showing 0 or 1 keeps
        // nothing from its previous row.
        if (event == 0) {
            progress.setColorFilter(Color.rgb(0,128,0), PorterDuff.Mode.SRC_OVER);
            progressBar.setProgress(0);
        }
        else if (event == 1) {
            progress.setColorFilter(Color.rgb(0,158,223), PorterDuff.Mode.SRC_OVER);
            progressBar.setProgress(1000);
        }

        eventName = getEventNameByIndex(position);
        eventText = getEventTextByValue(event);

        textViewEventTitle.setText(eventName);
        textViewEventValue.setText(eventText);

        return convertView;
    }

    /**
     * Unlike the error list, names are taken by position directly, with no BMS index match. With 3
     * stored events, position 3 gives "Unknown".
     */
    private String getEventNameByIndex(int index) {

        String eventName = "";

        if (bmsEventMap.size()>index) {
            eventName = bmsEventMap.get(index).getName();
        }
        else
            eventName = "Unknown";


        return eventName;
    }

    /**
     * Any value other than 0 or 1, such as 2, shows "??".
     */
    private String getEventTextByValue(int eventValue) {

        String eventText;

        if (eventValue == 0)
            eventText = "OFF";
        else if  (eventValue == 1)
            eventText = "ON";
        else
            eventText = "??";

        return eventText;
    }
}
