/*
 * Shows a form for a new bundle and, when Save is tapped, turns the typed fields into an Offer.
 * The offer is made usable at once by adding it to OfferRules.OFFERS, then stored with
 * DatabaseHelper.saveCustomOffer. Bad input only shows a toast and nothing is stored.
 */
package com.weltaren;

import android.app.AlertDialog;
import android.content.Context;
import android.text.InputType;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.Toast;

public class OfferManager {

    /**
     * Returns as soon as the dialog is shown. All checking and saving happens later in the Save
     * handler, and onOfferAdded may be null.
     */
    public static void showAddOfferDialog(Context context, DatabaseHelper db, Runnable onOfferAdded) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Add new offer");

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(50, 20, 50, 20);

        EditText nameInput = field(context, "Bundle name e.g. 1GB 24hrs");
        EditText amountInput = field(context, "Price in KES e.g. 55");
        // The price is still checked against a 1 to 9 digit pattern on Save, so this keyboard
        // setting is not the only guard.
        amountInput.setInputType(InputType.TYPE_CLASS_NUMBER);
        EditText validityInput = field(context, "Validity e.g. 24 Hours");
        EditText ussdInput = field(context, "USSD code e.g. *180#");
        EditText menuInput = field(context, "Menu option number e.g. 3");
        menuInput.setInputType(InputType.TYPE_CLASS_NUMBER);

        // The order of this array must match the spinner rows, because the chosen type is read
        // back by index into it.
        String[] types = {"DATA", "SMS", "MINUTES"};
        Spinner typeSpinner = new Spinner(context);
        ArrayAdapter<String> adapter = new ArrayAdapter<>(context, android.R.layout.simple_spinner_item, types);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        typeSpinner.setAdapter(adapter);

        layout.addView(nameInput);
        layout.addView(amountInput);
        layout.addView(validityInput);
        layout.addView(ussdInput);
        layout.addView(menuInput);
        layout.addView(typeSpinner);
        builder.setView(layout);

        builder.setPositiveButton("Save", (d, w) -> {
            String name = nameInput.getText().toString().trim();
            String amountStr = amountInput.getText().toString().trim();
            String validity = validityInput.getText().toString().trim();
            String ussd = ussdInput.getText().toString().trim();
            String menu = menuInput.getText().toString().trim();
            String type = types[typeSpinner.getSelectedItemPosition()];
            // A USSD code outside OfferPolicy counts as missing, so the offer is never saved with
            // a route that may not be dialled. So does a price too long to read as a number.
            if (name.isEmpty() || !amountStr.matches("\\d{1,9}") || !OfferPolicy.allowed(ussd)) {
                Toast.makeText(context, "Fill in name, price and USSD", Toast.LENGTH_SHORT).show();
                return;
            }
            // Nine digits at most is 999,999,999, which is below Integer.MAX_VALUE, so this parse
            // cannot overflow. A price of "0" still passes.
            int amount = Integer.parseInt(amountStr);
            // The code joins type, price and the current time in milliseconds. For example, DATA
            // at 55 gives "DATA_55_" followed by the millis.
            String code = type + "_" + amount + "_" + System.currentTimeMillis();
            // A blank validity is stored as "1 Day" and a blank menu option as "1". The menu value
            // gets no further check.
            Offer newOffer = new Offer(code, name, type, amount,
                validity.isEmpty() ? "1 Day" : validity,
                ussd, menu.isEmpty() ? "1" : menu);
            // The offer is added to the in-memory list before it is stored, so it can be matched
            // in this session right away.
            OfferRules.OFFERS.add(newOffer);
            db.saveCustomOffer(newOffer);
            Toast.makeText(context, "Offer added: " + name, Toast.LENGTH_SHORT).show();
            if (onOfferAdded != null) onOfferAdded.run();
        });
        builder.setNegativeButton("Cancel", null);
        builder.show();
    }

    /**
     * Builds a single-line, full-width input with a 16 px bottom margin to space out the stacked
     * fields.
     */
    private static EditText field(Context context, String hint) {
        EditText e = new EditText(context);
        e.setHint(hint);
        e.setSingleLine(true);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
            LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 0, 0, 16);
        e.setLayoutParams(lp);
        return e;
    }
}
