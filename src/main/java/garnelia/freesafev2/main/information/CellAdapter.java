/*
 * Builds one list row per Cell, showing its title, its voltage as text, and a bar whose fill is
 * the voltage minus 2500. The bar is green while the cell is balancing and blue otherwise.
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

import co.lanterel.android.ionbmsmanager.data.model.Cell;

import java.util.List;

public class CellAdapter extends ArrayAdapter<Cell> {

    public CellAdapter(Context context, List<Cell> cellList) {

        // The resource id is 0 because getView inflates its own row layout.
        super(context, 0, cellList);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Cell cell = getItem(position);

        // Recycled rows are reused as they are, and a new row is inflated only when none is
        // offered.
        if(convertView == null) {

            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_cell_voltage_bar, parent, false);
        }

        TextView textViewCellTitle = (TextView) convertView.findViewById(R.id.textViewCellTitle);
        TextView textViewCellValue = (TextView) convertView.findViewById(R.id.textViewCellValue);
        ProgressBar progressBar = (ProgressBar) convertView.findViewById(R.id.progressBar);

        // The cast requires the bar's progress drawable to be a layer list; only layer 1, the
        // fill, is tinted.
        LayerDrawable layerDrawable = (LayerDrawable)progressBar.getProgressDrawable();

        Drawable progressBackground = layerDrawable.getDrawable(0);
        Drawable progress = layerDrawable.getDrawable(1);

        textViewCellTitle.setText(cell.getTitle());
        textViewCellValue.setText(cell.getVoltage()+"");

        // Both branches set a filter, so a recycled row never keeps the colour of the cell it
        // showed before.
        if (cell.isBalancing()) {
            progress.setColorFilter(Color.rgb(0,128,0), PorterDuff.Mode.SRC_OVER);
        }
        else {
            progress.setColorFilter(Color.rgb(0,158,223), PorterDuff.Mode.SRC_OVER);
        }

        // For example, a voltage of 3700 gives progress 1200, and a value below 2500 gives a
        // negative number that ProgressBar clamps to its minimum.
        progressBar.setProgress(cell.getVoltage() - 2500);

        return convertView;
    }
}
