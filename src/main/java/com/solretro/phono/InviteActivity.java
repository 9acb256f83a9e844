/*
 * Shows the user's invite link and lets them share it. The activity adds one fragment, and when
 * that fragment's view is built it looks up the app's account. It then fetches an auth token on a
 * background thread and builds a store link whose referrer is the token's text before the first
 * underscore. The share button gets its listener only once the link is ready, and sends the link
 * as plain text through a chooser. With no account or no token, the user is sent to
 * SplashScreenActivity in a fresh task.
 */
package com.solretro.phono;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.AccountManagerFuture;
import android.accounts.AuthenticatorException;
import android.accounts.OperationCanceledException;
import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import com.solretro.phono.util.Utility;

import java.io.IOException;

public class InviteActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invite);

        // Added only on first creation, because after a recreation the fragment manager restores
        // the existing fragment and adding again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction()
                    .add(R.id.container, new PlaceholderFragment())
                    .commit();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.invite, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {

        final String LOG_TAG = InviteActivity.class.getSimpleName();

        Account mPhonoAccount;
        /**
         * Taken when the view is built, as the user may leave before the token is fetched.
         */
        AccountManager mAccountManager;

        EditText mShareLinkEditText;
        Button mShareLinkButton;

        String mShareLink;

        public PlaceholderFragment() {
        }

        /**
         * Blocks on AccountManagerFuture.getResult, so it is called only from doInBackground. An
         * authenticator, I/O or cancel exception leaves the bundle null and the method returns
         * null, as does a bundle without a token.
         */
        private String getAuthToken(Account account){

            // With notifyAuthFailure false, a token that needs user input comes back as an intent
            // in the bundle instead of a token, so KEY_AUTHTOKEN is absent and null is returned.
            AccountManagerFuture<Bundle> accFut = mAccountManager.getAuthToken(mPhonoAccount, "Uno", null, false, null, null);

            Bundle authTokenBundle = null;
            try {
                authTokenBundle = accFut.getResult();

            }
            catch (AuthenticatorException e) {
                e.getMessage();

            } catch (IOException e) {
                e.getMessage();

            } catch (OperationCanceledException e) {
                e.getMessage();
            }


            if( authTokenBundle == null ) {
                Log.e(LOG_TAG, "Token Bundle Null");
                return null;
            }

            String authToken = authTokenBundle.getString(AccountManager.KEY_AUTHTOKEN);

            if ( authToken == null ) {
                Log.e(LOG_TAG, "No token");
                return null;
            }


            return authToken;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_invite, container, false);

            mShareLinkEditText = (EditText) rootView.findViewById(R.id.share_link_edit_text);
            mShareLinkButton = (Button) rootView.findViewById(R.id.share_link_button);

            mPhonoAccount = Utility.getAccount(getActivity());
            mAccountManager = AccountManager.get(getActivity());

            // Without an account the screen is replaced by SplashScreenActivity; CLEAR_TASK
            // together with NEW_TASK removes the other activities of this task.
            if ( mPhonoAccount == null ) {
                Intent intent = new Intent(getActivity(), SplashScreenActivity.class).addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intent);
            } else {

                // Until this task finishes, the share button has no listener and the link field
                // stays empty.
                new AsyncTask<Void, Void, String>() {

                    @Override
                    protected String doInBackground(Void... params) {
                        return getAuthToken(mPhonoAccount);
                    }

                    @Override
                    protected void onPostExecute(String bearerToken) {

                        super.onPostExecute(bearerToken);

                        // The user may have left the screen while the token was fetched.
                        if (getActivity() == null) {
                            return;
                        }

                        if (bearerToken == null) {

                            Intent intent = new Intent(getActivity(), SplashScreenActivity.class).addFlags(
                                    Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                            startActivity(intent);
                            return;
                        }

                        // The referrer is the text before the first underscore: a token "ab12_xyz"
                        // gives "ab12", and a token with no underscore is used whole.
                        String referrer = bearerToken.split("_")[0];

                        mShareLink = "http://play.google.com/store/apps/details?id=com.solretro.phono&referrer=" + referrer;

                        // Shown in the edit text so the user can copy it; the share message below
                        // reuses the same string.
                        mShareLinkEditText.setText(mShareLink);

                        mShareLinkButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View v) {


                                // ACTION_SEND with text/plain offers the message to any app that
                                // accepts text, and the chooser lets the user pick one each time.
                                Intent sharingIntent = new Intent(Intent.ACTION_SEND);
                                sharingIntent.setType("text/plain");
                                String shareBody = "Hello, I am using Phono. Phono is an android app which gives free mobile recharge for listening ads. #Phono Download using this link : " + mShareLink;

                                sharingIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                                startActivity(Intent.createChooser(sharingIntent, "Share Your Link"));

                            }
                        });


                    }
                }.execute();

            }

            return rootView;
        }
    }
}
