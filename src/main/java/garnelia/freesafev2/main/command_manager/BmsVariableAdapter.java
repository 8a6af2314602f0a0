/*
 * Binds a list of BmsVariable objects to editable rows in a RecyclerView, each row showing "id -
 * name", the initial value and an edit box for the current value. Text typed into a row goes
 * straight into the matching BmsVariable through a per-row TextWatcher. That watcher recolors the
 * text and sets the variable's change and invalid flags, using a range spec looked up in the
 * owning fragment. It then asks the fragment to refresh its change display. The search filter
 * narrows the rows by swapping the adapter's list reference, while the variable objects stay
 * shared between the full and filtered lists.
 */
package garnelia.freesafev2.main.command_manager;

import android.annotation.SuppressLint;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import garnelia.freesafev2.R;

import co.lanterel.android.ionbmsmanager.data.model.component.ConfigurationVariable;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class BmsVariableAdapter extends RecyclerView.Adapter<BmsVariableAdapter.BmsVariableViewHolder> implements Filterable {

    /**
     * The list currently displayed; the filter replaces this reference, so row positions index the
     * filtered view, not the full list.
     */
    private ArrayList<BmsVariable> bmsVariableList;
    private CommandManagerFragment commandManagerFragment;
    private BmsVariableFilter filter;

    //////////////////////////////// Search Filter //////////////////////////////////////
    @Override
    public Filter getFilter() {
        // Created once and bound to the list the adapter holds at that moment, which becomes the
        // full list that every later search runs against.
        if(filter == null){
            filter = new BmsVariableFilter(bmsVariableList,this);
        }
        return filter;
    }

    public class BmsVariableFilter extends Filter{
        ArrayList<BmsVariable> filterList;
        BmsVariableAdapter adapter;
        public BmsVariableFilter(ArrayList<BmsVariable> filterList,BmsVariableAdapter adapter) {
            this.adapter = adapter;
            this.filterList = filterList;
        }

        @SuppressLint("DefaultLocale")
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            // Matches case-insensitively against the same "id - name" text the rows show. Typing
            // "12" keeps variables with id 12, 112 or 120, as well as any whose name contains
            // "12".
            if(constraint != null && constraint.length() > 0){
                String filterText = constraint.toString().toUpperCase();
                ArrayList<BmsVariable> filteredBmsVariables = new ArrayList<>();
                for(int i = 0;i < filterList.size();i++){
                    BmsVariable currentBmsVariable = filterList.get(i);
                    String variableCompleteName = currentBmsVariable.getId() + " - " + currentBmsVariable.getName();
                    if(variableCompleteName.toUpperCase().contains(filterText)){
                        filteredBmsVariables.add(filterList.get(i));
                    }
                }

                results.count = filteredBmsVariables.size();
                results.values = filteredBmsVariables;
            }else{
                // An empty or null query restores the full list object itself, not a copy.
                results.count = filterList.size();
                results.values = filterList;
            }

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Swaps in the result list and triggers a full rebind, which also gives each visible
            // row's watcher its new position.
            adapter.bmsVariableList = (ArrayList<BmsVariable>) results.values;

            adapter.notifyDataSetChanged();
        }
    }

    ///////////////////////////////// View Holder//////////////////////////////////////////
    public class BmsVariableViewHolder extends RecyclerView.ViewHolder {
        public TextView tv_name;
        public TextView tv_initialValue;
        public EditText et_value;
        public CustomEditTextListener customEditTextListener;

        /**
         * The watcher is attached once here and reused for every variable this holder is later
         * bound to; onBindViewHolder only retargets it.
         */
        public BmsVariableViewHolder(View itemView, final CustomEditTextListener customEditTextListener) {
            super(itemView);
            this.tv_name = itemView.findViewById(R.id.tv_name);
            this.tv_initialValue = itemView.findViewById(R.id.tv_initialValue);
            this.et_value = itemView.findViewById(R.id.et_value);
            this.customEditTextListener = customEditTextListener;
            this.et_value.addTextChangedListener(customEditTextListener);
            this.tv_initialValue.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Copying the initial value into the edit box fires the watcher, so this acts
                    // as a reset that also clears the variable's changed flag.
                    et_value.setText(tv_initialValue.getText());
                }
            });
        }
    }

    public BmsVariableAdapter(CommandManagerFragment commandManagerFragment, ArrayList<BmsVariable> bmsVariableList){
        this.bmsVariableList = bmsVariableList;
        this.commandManagerFragment = commandManagerFragment;
    }

    @Override
    public BmsVariableViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        View view = inflater.inflate(R.layout.item_bms_variable, parent, false);
        CustomEditTextListener customEditTextListener = new CustomEditTextListener();
        return new BmsVariableViewHolder(view,customEditTextListener);
    }

    @Override
    public void onBindViewHolder(BmsVariableViewHolder holder, int position) {
        BmsVariable variable = bmsVariableList.get(position);

        holder.tv_name.setText("" + variable.getId() + " - " + variable.getName());
        holder.tv_initialValue.setText(variable.getInitialValue());

        // The watcher must point at the new position before setText below, because setText fires
        // onTextChanged. In the other order, the new row's value would be written into the
        // previously bound variable.
        holder.customEditTextListener.updatePosition(holder.getAdapterPosition());
        holder.customEditTextListener.updateEditText(holder.et_value);
        // Setting the text also runs the change and range checks for this variable, so the row's
        // color matches the stored value as soon as it is bound.
        holder.et_value.setText(variable.getValue());
        holder.et_value.setImeOptions(EditorInfo.IME_ACTION_DONE);
    }


    /**
     * One instance per view holder, retargeted on each bind. Until updateEditText has been called,
     * a text change does only the bounds check and the spec lookup.
     */
    private class CustomEditTextListener implements TextWatcher {
        private int position;
        private EditText et;
        public CustomEditTextListener() {
        }
        public void updatePosition(int position) {
            this.position = position;
        }
        public void updateEditText(EditText edittext){this.et = edittext; }
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {

        }
        @SuppressLint("ResourceAsColor")
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            // Guards against a stale position after the filter shrinks the list.
            if(bmsVariableList.size() <= this.position){
                return;
            }
            BmsVariable variable = bmsVariableList.get(this.position);

            ConfigurationVariable variableSpec = getVariableSpecFromConfigurationMap(variable.getId());
            // Highlight the value when it differs from the initial value
            if(this.et != null){
                // Same object as variable; the typed text is stored first so the checks below see
                // the new value.
                bmsVariableList.get(this.position)
                        .setValue(charSequence.toString());
                // An unparsable entry counts as unchanged here, because the helper returns false
                // on any parse error and leaves the value as typed.
                if(variableValueHasChanged(variable)){
                    this.et.setTextColor(ContextCompat.getColor(commandManagerFragment.getContext(),
                            R.color.colorFontConfChangedValue_Light));
                    variable.setFlagChange(true);
                }
                else{
                    this.et.setTextColor(ContextCompat.getColor(commandManagerFragment.getContext(),
                            R.color.colorFontDashboard_Dark));
                    variable.setFlagChange(false);
                }
                // A range error wins: red overrides the change color set above, while flagChange
                // keeps its value. A variable with no spec in the fragment is never marked
                // invalid.
                if(variableSpec != null && variableValueIsWrong(variable,variableSpec)){
                    this.et.setTextColor(ContextCompat.getColor(commandManagerFragment.getContext(),
                            R.color.red));
                    variable.setFlagInvalid(true);
                    // Lists whichever bounds the spec defines. A toast appears on every keystroke
                    // that leaves the value invalid.
                    String errorString ="Wrong value\n";
                    if(variableSpec.getMin() != null){
                        errorString += "Min: " + variableSpec.getMin() + "\n";
                    }
                    if(variableSpec.getMax() != null){
                        errorString += "Max: " + variableSpec.getMax();
                    }
                    Toast.makeText(this.et.getContext(),errorString,Toast.LENGTH_SHORT).show();
                } else {
                    variable.setFlagInvalid(false);
                }
                // Called after every edit so the fragment can update from the flags set above.
                commandManagerFragment.updateChangesDisplay();
            }

        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }

    /**
     * Installs a range filter on the field from a JSON spec's "min" and "max" strings, replacing
     * any filters already set. A missing key throws JSONException, which is printed and leaves the
     * field unfiltered. A literal "null" bound becomes 99999999, or -99999999 for the minimum.
     */
    public void setInputMinMax(EditText v,JSONObject variableSpec){
        String min_str,max_str;

        if(variableSpec != null){
            try {
                min_str = variableSpec.getString("min");
                max_str = variableSpec.getString("max");

                if(min_str.equals("null") || min_str == null){
                    min_str = "-99999999";
                }

                if(max_str.equals("null") || max_str == null){
                    max_str = "99999999";
                }

                InputFilterMinMax inputFilterMinMaxFilter = new InputFilterMinMax(min_str,max_str);
                InputFilter[] filterArray = new InputFilter[1];
                filterArray[0] = inputFilterMinMaxFilter;
                v.setFilters(filterArray);
            }catch(JSONException ex){
                ex.printStackTrace();
            }
        }

    }

    @Override
    public int getItemCount() {
        return bmsVariableList.size();
    }

    /**
     * Same comparison as BmsVariable.variableValueHasChanged, except that a parse failure only
     * returns false and leaves the typed value in place.
     */
    public boolean variableValueHasChanged(BmsVariable variable){
        boolean result = false;
        try {
            switch (variable.getType()) {
                case BmsVariable.TYPE_BOOLEAN:
                case BmsVariable.TYPE_INTEGER:
                    if (Integer.parseInt(variable.getInitialValue()) != Integer.parseInt(variable.getValue())) {
                        result = true;
                    }
                    break;
                case BmsVariable.TYPE_STRING:
                    if (!(variable.getInitialValue().equals(variable.getValue()))) {
                        result = true;
                    }
                    break;
                case BmsVariable.TYPE_LONG:
                    if (Long.parseLong(variable.getInitialValue()) != Long.parseLong(variable.getValue())) {
                        result = true;
                    }
                    break;
                case BmsVariable.TYPE_FLOAT:
                    if (Float.parseFloat(variable.getInitialValue()) != Float.parseFloat(variable.getValue())) {
                        result = true;
                    }
                    break;
                default:
                    result = false;
                    break;

            }
        }catch (Exception ex){
            result = false;
        }
        return result;
    }

    /**
     * Reduces the value to one float and checks it against each spec bound that is present.
     * Strings are measured by length, so with max 3 the value "abcd" gives 4 and is wrong. Any
     * parse failure counts as wrong, so an empty box for an integer variable is flagged, and so is
     * "1.5".
     */
    public boolean variableValueIsWrong(BmsVariable bmsVariable,ConfigurationVariable variableSpec){
        float valueToCheck;
        try {
            switch (bmsVariable.getType()) {
                case BmsVariable.TYPE_BOOLEAN:
                case BmsVariable.TYPE_INTEGER:
                    valueToCheck = (float) Integer.parseInt(bmsVariable.getValue());
                    break;
                case BmsVariable.TYPE_STRING:
                    valueToCheck = (float) bmsVariable.getValue().length();
                    break;
                case BmsVariable.TYPE_LONG:
                    valueToCheck = (float) Long.parseLong(bmsVariable.getValue());
                    break;
                case BmsVariable.TYPE_FLOAT:
                    valueToCheck = Float.parseFloat(bmsVariable.getValue());
                    break;
                default:
                    // Unknown type codes check 0 against the bounds.
                    valueToCheck = 0f;
                    break;
            }
            if(variableSpec.getMax() != null && valueToCheck > variableSpec.getMax()){
                return true;
            }
            if(variableSpec.getMin() != null && valueToCheck < variableSpec.getMin()){
                return true;
            }
        }catch (Exception e){
            return true;
        }

        return false;
    }

    /**
     * Linear search of the fragment's spec list by configuration id, returning the first match or
     * null. It runs on every keystroke.
     */
    public ConfigurationVariable getVariableSpecFromConfigurationMap(int confId){
        for(int i=0;i<commandManagerFragment.configurationVariableSpecs.size();i++){
            if(commandManagerFragment.configurationVariableSpecs.get(i).getConfId() == confId){
                return commandManagerFragment.configurationVariableSpecs.get(i);
            }
        }
        return null;
    }
}
