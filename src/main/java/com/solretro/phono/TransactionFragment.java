/*
 * Shows the rows of the action table, ordered by action_time descending, through a CursorLoader
 * bound to an ActionAdapter, and lets a swipe request an immediate sync. Tapping a successful row
 * that has an impression looks up the impression's campaign and logs the tap in the logs table.
 * When the campaign has a banner action, the tap also launches the intent built for it. The
 * adapter is created in onCreateView without a cursor and gets one from onLoadFinished. COLUMNS
 * fixes the projection order that the COL_ constants index into.
 */
package com.solretro.phono;

import android.app.Fragment;
import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.solretro.phono.data.DbContract;
import com.solretro.phono.sync.SyncAdapter;
import com.solretro.phono.util.Utility;

import java.util.Date;

/**
 * Fragment to show all the transactions the user has been involved in.
 */
public class TransactionFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private static final String LOG_TAG = TransactionFragment.class.getSimpleName();

    private ActionAdapter mAdapter;
    private SwipeRefreshLayout swipeLayout;
    /**
     * Id of the only loader this fragment uses.
     */
    private final int LOADER = 0;

    // specify columns to query from the action table
    private static final String[] COLUMNS = {
            "_id",
            "is_success",
            "amount",
            "first_lable",
            "second_lable",
            "action_time",
            "impression_id"
    };

    // a separate constant for each column number.
    public static final int _ID = 0,
            COL_IS_SUCCESS = 1,
            COL_AMOUNT = 2,
            COL_FIRST_LABLE = 3,
            COL_SECOND_LABLE = 4,
            COL_ACTION_TIME = 5,
            COL_IMPRESSION_ID = 6;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses an existing loader with this id, so its last cursor is delivered again
        // instead of starting a second query.
        getLoaderManager().initLoader(LOADER, null, this);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // No selection or arguments are given, so every row of the action table is returned.
        return new CursorLoader(
                getActivity(),
                DbContract.ActionEntry.CONTENT_URI,
                COLUMNS,
                null,
                null,
                DbContract.ActionEntry.COL_ACTION_TIME + " DESC");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> cursorLoader, Cursor data) {
        // The loader owns each cursor it delivers, so the adapter only borrows it.
        mAdapter.swapCursor(data);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> cursorLoader) {
        // Called before the loader's cursor is released. Dropping it here keeps the list from
        // reading a closed cursor.
        mAdapter.swapCursor(null);
    }

    public TransactionFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_transaction, container, false);
        // The CursorAdapter will take data from our cursor and populate the ListView.
        mAdapter = new ActionAdapter(getActivity(), null, 0);
        // Get a reference to the ListView, and attach this adapter to it.
        ListView actionListView = (ListView) rootView.findViewById(R.id.transaction_list_view);
        // Follows action row, then impression, then campaign. Nothing happens for a row that is
        // unsuccessful or has no impression, or whose impression or campaign row is not found.
        actionListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                ActionAdapter actionAdapter = (ActionAdapter) parent.getAdapter();
                Cursor cursor = actionAdapter.getCursor();
                // Point the cursor at the tapped row.
                cursor.moveToPosition(position);
                // DB integer -> Boolean.
                boolean isSuccess = cursor.getInt(COL_IS_SUCCESS) > 0;
                if (isSuccess) {
                    // Check if the action has an impression attached.
                    boolean hasImpression = !cursor.isNull(COL_IMPRESSION_ID);
                    if (hasImpression) {
                        // Retrieve the campaign ID corresponding with the Impression ID.
                        long impressionID = cursor.getLong(COL_IMPRESSION_ID);
                        // The impression and campaign are queried synchronously by id. Each cursor
                        // is closed below, whether or not a row was found.
                        Cursor impressionCursor = getActivity().getContentResolver().query(
                                DbContract.ImpressionEntry.buildIdUri(impressionID),
                                null,
                                null,
                                null,
                                null
                        );
                        if (impressionCursor.moveToNext()) {
                            // getColumnIndex is needed because a null projection returns all
                            // columns, in an order this code does not fix.
                            long campaignID = impressionCursor.getLong(impressionCursor.getColumnIndex("campaign_id"));
                            Cursor campaignCursor = getActivity().getContentResolver().query(
                                    DbContract.CampaignEntry.buildIdUri(campaignID),
                                    null,
                                    null,
                                    null,
                                    null
                            );
                            if (campaignCursor.moveToNext()) {
                                // Put the tap log into the logs.
                                ContentValues cv = new ContentValues();
                                // The log row is written for every tap that reaches a campaign,
                                // even when no banner action follows. It holds the campaign id as
                                // text.
                                cv.put("tag", "LIST TAP ACTION");
                                cv.put("message", campaignID + "");
                                cv.put("time", Utility.dateFormat.format(new Date()));
                                getActivity().getContentResolver().insert(DbContract.LogsEntry.CONTENT_URI, cv);
                                // Perform the action of the banner.
                                boolean isActionPresent = !campaignCursor.isNull(campaignCursor.getColumnIndex("banner_action_type"));
                                if (isActionPresent) {
                                    // Action is attached to the banner!
                                    int actionType = campaignCursor.getInt(campaignCursor.getColumnIndex("banner_action_type"));
                                    String actionData = campaignCursor.getString(campaignCursor.getColumnIndex("banner_action_data"));
                                    // Utility.startBannerAction turns the action type and data
                                    // into an intent. A null return means nothing is launched.
                                    Intent actionIntent = Utility.startBannerAction(
                                            getActivity(),
                                            campaignID,
                                            actionType,
                                            actionData);
                                    if (actionIntent != null) {
                                        // setFlags replaces any flags already on the intent before
                                        // the two addFlags calls. NO_HISTORY keeps the launched
                                        // screen out of the back stack once the user leaves it.
                                        actionIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                        actionIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                                        actionIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                        // Finally, launch the action for the banner.
                                        startActivity(actionIntent);
                                    }
                                }
                            }
                            campaignCursor.close();
                        }
                        impressionCursor.close();
                    }
                }
            }
        });
        // The list starts empty, and rows appear once onLoadFinished hands the adapter a cursor.
        actionListView.setAdapter(mAdapter);

        // Get reference to the swipe refresh container.
        swipeLayout = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_container);
        // Define on refresh listener.
        swipeLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // The spinner is stopped as soon as syncImmediately returns, not when new rows arrive.
            // Any new data reaches the list through the loader.
            @Override
            public void onRefresh() {
                // On refresh, update local data and table.

                // Get all action information from the server
                SyncAdapter.syncImmediately(getActivity());
                // Stop the refreshing.
                swipeLayout.setRefreshing(false);
            }
        });
        // Configure the refreshing colors
        swipeLayout.setColorSchemeResources(android.R.color.holo_blue_bright,
                android.R.color.holo_green_light,
                android.R.color.holo_orange_light,
                android.R.color.holo_red_light);

        // onCreateView runs before onActivityCreated, so this call starts a fresh query each time
        // the view is built, and the later initLoader finds and reuses that loader.
        getLoaderManager().restartLoader(LOADER, null, this);
        return rootView;
    }
}
