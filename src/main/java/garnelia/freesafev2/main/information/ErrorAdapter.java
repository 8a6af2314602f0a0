/*
 * Lists BMS error states. Each item is an integer state for the error whose BMS index equals the
 * row position. The row title comes from searching the stored error list for that index, while the
 * state sets the text and bar colour. Every bar is drawn full, so only the colour and text show
 * the state.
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

import co.lanterel.android.ionbmsmanager.data.model.BmsError;

import java.util.List;

public class ErrorAdapter extends ArrayAdapter<Integer> {

    /**
     * These are the known errors, searched by getBmsIndex when each row's title is resolved.
     */
    List<BmsError> bmsErrorMap;

    public ErrorAdapter(Context context, List<BmsError> bmsErrorMap, List<Integer> errorList) {

        super(context, 0, errorList);
        this.bmsErrorMap = bmsErrorMap;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Integer error = getItem(position);

        if(convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_error_bar, parent, false);
        }

        TextView textViewErrorTitle 	= (TextView) convertView.findViewById(R.id.textViewErrorTitle);
        TextView textViewErrorValue = (TextView) convertView.findViewById(R.id.textViewErrorValue);
        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

        LayerDrawable layerDrawable = (LayerDrawable)progressBar.getProgressDrawable();
        Drawable progressBackground = layerDrawable.getDrawable(0);
        Drawable progress = layerDrawable.getDrawable(1);

        // colour the bar by error state
        if (error == 0) {
            progress.setColorFilter(Color.rgb(0,128,0), PorterDuff.Mode.SRC_OVER);
        } else if (error == 1) {
            // States 1 and 2 share the same red, 3 is yellow and 0 is green; no other value sets a
            // filter.
            progress.setColorFilter(Color.rgb(255,57,57), PorterDuff.Mode.SRC_OVER);
        } else if (error == 2) {
            progress.setColorFilter(Color.rgb(255,57,57), PorterDuff.Mode.SRC_OVER);
        } else if (error == 3) {
            progress.setColorFilter(Color.rgb(255,222,0), PorterDuff.Mode.SRC_OVER);
        }

        textViewErrorTitle.setText(getErrorNameByIndex(position));
        textViewErrorValue.setText(getErrorTextByValue(error));
        // The bar is always full, so the colour alone shows the state.
        progressBar.setProgress(1000);

        return convertView;
    }

    /**
     * A position is treated as a BMS index. With 4 stored errors, position 4 gives "Unknown", and
     * position 2 with no entry whose index is 2 gives an empty string. If several entries match,
     * the last one wins.
     */
    private String getErrorNameByIndex(int index) {

        String resultString  = "";

        if (bmsErrorMap.size() > index) {

            resultString = "";

            for (int i = 0; i < bmsErrorMap.size(); i++) {

                if (bmsErrorMap.get(i).getBmsIndex() == index) {

                    resultString = bmsErrorMap.get(i).getName();
                }
            }
        }
        else
            resultString  = "Unknown";


        return resultString;
    }

    private String getErrorTextByValue(int errorValue) {

        // The starting value is always replaced below: 0 gives "Clear", 1 to 3 give "Error", and
        // anything else gives an empty string.
        String resultString  = "Error";

        if (errorValue == 0){
            resultString = "Clear";
        } else if (errorValue == 1) {
            resultString = "Error";
        } else if (errorValue == 2) {
            resultString = "Error";
        } else if (errorValue == 3) {
            resultString = "Error";
        } else {
            resultString = "";
        }

        return resultString;
    }
}
