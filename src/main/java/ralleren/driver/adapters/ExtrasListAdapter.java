/*
 * Shows fee extras as check rows in which only toll rows accept a price. Each row's checkbox and
 * price field write straight into its ExtrasItem. The initial checked state comes from the
 * matching fee on the current trip. Prices are shown and parsed with the handshake's currency unit
 * as a prefix.
 */
package ralleren.driver.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.text.method.DigitsKeyListener;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import ralleren.driver.R;
import ralleren.driver.classes.ExtrasItem;
import ralleren.driver.common.StaticDeclarations;
import ralleren.driver.models.Trip;

import java.util.ArrayList;

public class ExtrasListAdapter extends ArrayAdapter<ExtrasItem> {

	private ArrayList<ExtrasItem> data = null;
	private Context caller_context;
	private ExtrasItem extrasItem;
	private CheckBox checkBox;
	private Trip _currentTrip;

	public ExtrasListAdapter(Context context, Trip currentTrip, ArrayList<ExtrasItem> savedExtras) {
		super(context, R.layout.extras_check_item, savedExtras);
		caller_context = context;

		if (data != null) {
			data.clear();
		}

		data = savedExtras;
		_currentTrip = currentTrip;
	}

	public int getCount() {
		return data.size();
	}

	public long getItemId(int position) {
		return position;
	}

	/**
	 * Inflates a new row on every call without reusing convertView, and wires listeners bound to
	 * the ExtrasItem at this position.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		View v;
		LayoutInflater inflater = (LayoutInflater) caller_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		v = inflater.inflate(R.layout.extras_check_item, null);

		final TextView name = (TextView) v.findViewById(R.id.tv_name);
		final EditText price = (EditText) v.findViewById(R.id.tv_price);

		final ExtrasItem extrasItem = data.get(position);
		final CheckBox checkBox = (CheckBox) v.findViewById(R.id.checkBox);
		checkBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				extrasItem.isChecked = checkBox.isChecked();
				// Unchecking an item whose price differs from old_price marks it as added.
				if (!extrasItem.isChecked && extrasItem._price != extrasItem.old_price) {
					extrasItem.isAdded = true;
				}
			}
		});


		TextWatcher textWatcher = new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				if (extrasItem._price != extrasItem.old_price) {
					extrasItem.isAdded = false;
				}
				// Inserting the prefix changes the text again, so this method runs once more and
				// then takes the parsing branch.
				if (!editable.toString().startsWith(StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfCurrency())) {
					editable.insert(0, StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfCurrency());
				} else {
					// Text of length 1 or less is treated as "0.00", and so is a remainder that is
					// no number, such as a lone decimal point.
					String string = editable.length() > 1 ? editable.toString().substring(StaticDeclarations.handShakeResponse
									.getSDGeneralSettings().getSDUnitOfCurrency().length(), editable
									.toString().length())
							: "0.00";
					try {
						// The text after the currency prefix is parsed; for a one-character unit,
						// text such as that unit followed by 12.5 yields 12.5.
						extrasItem._price = Float.parseFloat(string);
					} catch (NumberFormatException e) {
						extrasItem._price = 0;
					}
				}
			}
		};

		price.removeTextChangedListener(textWatcher);

		name.setText(extrasItem._name);
		// Only rows whose name contains Toll become editable, accept digits, a point and the
		// currency characters, and get the watcher.
		if (extrasItem._name.contains("Toll")) {
			price.setEnabled(true);
			price.setBackgroundResource(R.drawable.new_edittext);
			price.setKeyListener(DigitsKeyListener.getInstance("0123456789." + StaticDeclarations.handShakeResponse
					.getSDGeneralSettings().getSDUnitOfCurrency()));
			price.addTextChangedListener(textWatcher);
			checkBox.setChecked(_currentTrip.tollAmount > 0);
		} else {
			price.setEnabled(false);
			price.setBackground(null);

			if (extrasItem._name.contains("Airport")) {
				checkBox.setChecked(_currentTrip.airportFee > 0);
			} else if (extrasItem._name.contains("Dispatch")) {
				checkBox.setChecked(_currentTrip.dispatchFee > 0);
			} else if (extrasItem._name.contains("Snow")) {
				checkBox.setChecked(_currentTrip.snowEmergency > 0);
			}
		}
		// On toll rows the watcher is already attached, so this setText runs afterTextChanged
		// once, which reparses the shown price.
		price.setText(StaticDeclarations.handShakeResponse.getSDGeneralSettings().getSDUnitOfCurrency() + extrasItem._price);
		return v;
	}
}
