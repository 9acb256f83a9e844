/*
 * Turns rows of the transaction cursor into list rows: newView inflates a row layout and bindView
 * fills it from the cursor's current row. A successful row with an impression and an amount takes
 * its second label from the banner message of that impression's campaign. That message is found by
 * two further content-resolver queries, impression first and then campaign. Other rows take the
 * label from the row itself or, when no amount is recorded yet, from a pending note. The amount is
 * coloured by its sign, and the action time is parsed and reformatted for display.
 */
package com.solretro.phono;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.solretro.phono.data.DbContract;
import com.solretro.phono.util.Utility;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Adapter to adapt the action info to view
 */
public class ActionAdapter extends CursorAdapter {

    /**
     * Tag for the log line written when an action time fails to parse.
     */
    private static final String LOG_TAG = ActionAdapter.class.getSimpleName();

    public ActionAdapter(Context context, Cursor c, int flags) {
        super(context, c, flags);
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Passing false leaves attaching to the list itself; the same row is later handed back to
        // bindView for reuse.
        return LayoutInflater.from(context).inflate(R.layout.list_item_transaction, parent, false);
    }

    /**
     * Fills a new or reused row from the cursor's current position. Columns are read by the
     * indexes that TransactionFragment gives its projection.
     * Every view is cleared first so a reused row keeps nothing from its previous item.
     */
    @Override
    public void bindView(View view, Context context, Cursor cursor) {

        TextView firstLabelView = (TextView) view.findViewById(R.id.list_item_first_label);
        TextView secondLabelView = (TextView) view.findViewById(R.id.list_item_second_label);
        ImageView iconView = (ImageView) view.findViewById(R.id.list_item_icon);
        TextView timeView = (TextView) view.findViewById(R.id.list_item_timestamp);
        TextView amountTextView = (TextView) view.findViewById(R.id.amount_text_view);
        ImageView pendingImageView = (ImageView) view.findViewById(R.id.wait_image_view);

        // Reset viewGroup
        firstLabelView.setText("");
        secondLabelView.setText("");
        iconView.setImageBitmap(null);
        timeView.setText("");
        amountTextView.setText("");
        pendingImageView.setImageBitmap(null);


        // check for success or not
        boolean isSuccessful =  cursor.getInt(TransactionFragment.COL_IS_SUCCESS) > 0;
        // check for impression
        boolean is_impression = !cursor.isNull(TransactionFragment.COL_IMPRESSION_ID);
        // check for amount
        boolean is_amount = !cursor.isNull(TransactionFragment.COL_AMOUNT);

        // Three flags decide the row: success, a linked impression and a recorded amount. A NULL
        // amount on a successful row means the credit is still pending.
        if (isSuccessful) {

            if (is_impression) {

                iconView.setImageResource(R.drawable.ic_correct);

                if (is_amount) {
                    // The impression row gives the campaign id, and the campaign row gives the
                    // banner action type, whose message becomes the second label. If either lookup
                    // finds no row, or the campaign has no banner type, the label stays empty from
                    // the reset above.
                    long impression_id = cursor.getLong(TransactionFragment.COL_IMPRESSION_ID);

                    Cursor impressionCursor = context.getContentResolver().query(
                            DbContract.ImpressionEntry.buildIdUri(impression_id),null,null,null,null);

                    if ( impressionCursor.moveToNext() ) {
                        long campaign_id = impressionCursor.getLong(impressionCursor.getColumnIndex("campaign_id"));

                        Cursor campaignCursor = context.getContentResolver().query(
                                DbContract.CampaignEntry.buildIdUri(campaign_id),null,null,null,null
                        );

                        if ( campaignCursor.moveToNext()) {

                            boolean isBanner = !campaignCursor.isNull(campaignCursor.getColumnIndex("banner_action_type"));

                            if ( isBanner ) {
                                int banner_action_type = campaignCursor.getInt(
                                        campaignCursor.getColumnIndex("banner_action_type"));
                                secondLabelView.setText(Utility.getBannerMsg(banner_action_type));
                            }

                        }

                        // Each cursor is closed inside the branch that opened it, so the campaign
                        // cursor exists and is closed only when the impression row was found.
                        campaignCursor.close();

                    }

                    impressionCursor.close();
                }

            } else {
                // Without an impression the row's own second label is shown, though the pending
                // note below replaces it when the amount is NULL.
                secondLabelView.setText(cursor.getString(TransactionFragment.COL_SECOND_LABLE));
            }

            if (is_amount) {
                double amount = cursor.getDouble(TransactionFragment.COL_AMOUNT);

                // Zero counts as a credit. A negative amount is shown by its magnitude after a
                // minus sign: -10.0 gives "-₹10.0" in red, and 25.0 gives "+₹25.0" in green.
                if (amount >= 0) {
                    amountTextView.setTextColor(context.getResources().getColor(android.R.color.holo_green_light));
                    amountTextView.setText("+₹" + amount);
                } else {
                    amountTextView.setTextColor(context.getResources().getColor(android.R.color.holo_red_light));
                    amountTextView.setText("-₹" + (-1 * amount));
                }
            } else {
                // amount is NULL

                pendingImageView.setImageResource(android.R.drawable.ic_lock_idle_alarm);
                // The banner lookup above runs only when an amount exists, so on this path the
                // second label is either empty or the stored label, and this note replaces it.
                secondLabelView.setText("Your credit for this call is pending.");
            }

        } else {
            // Failed actions show the wrong icon and the stored second label.
            iconView.setImageResource(R.drawable.ic_wrong);
            secondLabelView.setText(cursor.getString(TransactionFragment.COL_SECOND_LABLE));
        }


        firstLabelView.setText(cursor.getString(TransactionFragment.COL_FIRST_LABLE));

        // If the action time does not parse with Utility.dateFormat, the timestamp shows "ERROR"
        // instead.
        Date ts = null;
        String dateString = cursor.getString(TransactionFragment.COL_ACTION_TIME);
        try {
            ts = Utility.dateFormat.parse(dateString);
        } catch (ParseException e) {
            Log.e(LOG_TAG, "Parse Exception", e);
        }

        // The pattern does not pad hours or minutes, so 9:05 PM on 3 March shows as "9:5 PM, 3
        // Mar".
        SimpleDateFormat df = new SimpleDateFormat("h:m a, d MMM");

        if ( ts != null ) {
            timeView.setText(df.format(ts));
        } else {
            timeView.setText("ERROR");
        }

    }

    /**
     * The constructor looks up four row views and stores them in static fields, so all instances
     * share whichever row was passed last; bindView above finds its views directly.
     */
    public static class ActionViewHolder {

        public static TextView firstLabelView;
        public static TextView secondLabelView;
        public static ImageView iconView;
        public static TextView timeView;

        public ActionViewHolder(View view) {

            firstLabelView = (TextView) view.findViewById(R.id.list_item_first_label);
            secondLabelView = (TextView) view.findViewById(R.id.list_item_second_label);
            iconView = (ImageView) view.findViewById(R.id.list_item_icon);
            timeView = (TextView) view.findViewById(R.id.list_item_timestamp);

        }
    }
}
