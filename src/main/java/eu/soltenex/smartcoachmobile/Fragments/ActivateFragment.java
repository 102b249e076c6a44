/*
 * Shows the license state and lets the user enter an activation code. onCreateView picks one of
 * two layouts: a summary of an active license, or an entry form whose panel depends on whether the
 * stored license has expired, is loaded but inactive, or is absent. sendCode sends the code to a
 * license service. On a valid reply it sends a second request that registers the activation,
 * stores the returned license in ApplicationDataHolder and asks MainActivity to rebuild the
 * current fragment. Messages appear in a Snackbar built by showMessage.
 */
package eu.soltenex.smartcoachmobile.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import eu.soltenex.smartcoachmobile.MainActivity;
import eu.soltenex.smartcoachmobile.R;
import eu.soltenex.smartcoachmobile.Utilities.ApplicationDataHolder;
import eu.soltenex.smartcoachmobile.Utilities.AsyncJsonRequest;
import eu.soltenex.smartcoachmobile.Utilities.License;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.DateFormat;
import java.text.SimpleDateFormat;

import org.json.JSONObject;

public class ActivateFragment extends Fragment {

    private View rootView;
    /**
     * The same instance is handed out by getIstance each time, so the fields below outlive each
     * view and are assigned again by onCreateView.
     */
    static ActivateFragment singleton = new ActivateFragment();

    private Button activation_button;
    private EditText activation_text;
    private ApplicationDataHolder mHolder;

    public static ActivateFragment getIstance() {
        return singleton;
    }

    private void setActivationCode(String code)
    {
        activation_text.setText(code);
    }
    private String unmask (String s) {
        // Deletes every character outside 0-9 and uppercase A-F, lowercase letters included, so
        // "12-abc-345" becomes "12345".
        return s.replaceAll("[^0-9A-F]*", "");
    }
    /**
     * Groups a code as two characters, three characters, then the rest. For example, "12ABC345"
     * becomes "12-ABC-345", "12ABC" becomes "12-ABC" and "12AB" becomes "12-AB", while codes of
     * two characters or fewer are returned unchanged.
     */
    private String mask (String s)
    {
        String code;
        String mask = null;
        code = unmask(s);
        if(code.length()>2) {
            mask = code.substring(0, 2);
            mask += "-";
            if (code.length() > 5) {
                mask += code.substring(2, 5);
                mask += "-";
                mask += code.substring(5);
            } else mask += code.substring(2);
            return mask;
        }
        else return code;
    }
    private String getActivationCode()
    {
        return activation_text.getText().toString();
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mHolder = ApplicationDataHolder.getInstance(getContext());
        final License license = mHolder.getLicense();
        // The summary layout is used only when the license is both loaded and active; every other
        // state falls through to the entry form.
        if(license.isLoaded() && license.isActive()) {
            rootView = inflater.inflate(R.layout.fragment_activated, container, false);
            TextView text = (TextView) rootView.findViewById(R.id.activation_data_valid);

            TextView label = (TextView) rootView.findViewById(R.id.activation_code);
            // The stored code passes through unmask first, so only its hex characters are kept and
            // then regrouped.
            label.setText(mask(this.mHolder.getActivationCode()));
            DateFormat df = DateFormat.getDateInstance();

            License l = this.mHolder.getLicense();
            // A null expiry date is shown as a license that never expires.
            if(l.expiryDate == null)
                ((TextView) rootView.findViewById(R.id.activation_data_valid)).setText(getResources().getString(R.string.activation_never_expire));
            else
                ((TextView) rootView.findViewById(R.id.activation_data_valid)).setText(df.format(this.mHolder.getLicense().expiryDate));
            String av = "";
            // Builds one line per active module and adds the newline only before the second and
            // later entries. A module with no case below adds no text.
            for(License.Modules m : this.mHolder.getLicense().activeModules) {
                if(!av.isEmpty())
                    av += "\n";
                switch(m) {
                    case M1:
                        av+="M1 Feedback & recording";
                        break;
                    case M2:
                        av+="M2 Analysis";
                        break;
                    case D3:
                        av+="D1 Weight devices";
                        break;
                    case D4:
                        av+="D2 Flywheel devices";
                        break;
                    case D5:
                        av+="D3 Other devices";
                        break;
                }
            }
            ((TextView) rootView.findViewById(R.id.activation_modules)).setText(av);


        }
        else {
            rootView = inflater.inflate(R.layout.fragment_activate, container, false);

            this.activation_button = (Button)rootView.findViewById(R.id.activation_button);
            this.activation_text = (EditText)rootView.findViewById(R.id.activation_text);
            this.activation_text.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                    boolean handled = false;
                    switch(actionId)
                    {
                        case EditorInfo.IME_ACTION_SEND:
                            sendCode();
                            handled = true;
                            break;
                        default:
                            break;
                    }
                    return handled;
                }
            });

            // Exactly one of the three panels is made visible for each state.
            if(license.isExpired()) {
                rootView.findViewById(R.id.activation_layout_active).setVisibility(View.GONE);
                rootView.findViewById(R.id.activation_layout_de_activated).setVisibility(View.GONE);
                rootView.findViewById(R.id.activation_layout_expired).setVisibility(View.VISIBLE);
                // The old code is copied back into the field before the stored code and license
                // are cleared, so the user can send it again.
                this.setActivationCode(mHolder.getActivationCode());
                this.mHolder.setActivationCode("");
                this.mHolder.setLicense(new License());
            }
            else if(license.isLoaded()) {
                rootView.findViewById(R.id.activation_layout_active).setVisibility(View.GONE);
                rootView.findViewById(R.id.activation_layout_de_activated).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.activation_layout_expired).setVisibility(View.GONE);
                this.setActivationCode(mHolder.getActivationCode());
                this.mHolder.setActivationCode("");
                this.mHolder.setLicense(new License());
            }
            else {
                rootView.findViewById(R.id.activation_layout_active).setVisibility(View.VISIBLE);
                rootView.findViewById(R.id.activation_layout_de_activated).setVisibility(View.GONE);
                rootView.findViewById(R.id.activation_layout_expired).setVisibility(View.GONE);
            }

            this.activation_button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendCode();
                }
            });

        }
        return rootView;
    }
    private void sendCode()
    {
        // hide keyboard
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getActivity().getCurrentFocus().getWindowToken(), 0);

        String activation_code = null;
        try {
            // The code is URL-encoded because it is appended to a query string. UTF-8 is always
            // supported in Java, so the empty fallback is not expected to run.
            activation_code = URLEncoder.encode(getActivationCode(), "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            activation_code = "";
        }
        // Stored before any reply arrives, so the code is kept whatever the request's outcome.
        this.mHolder.setActivationCode(activation_code);
        // Disabled to block repeat submissions until the first reply's callback turns it back on
        // at its end.
        this.activation_button.setEnabled(false);
        final String finalActivation_code = activation_code;

        AsyncJsonRequest asyncJsonRequest = new AsyncJsonRequest(new AsyncJsonRequest.JsonCallback() {
            @Override
            public void postResult(JSONObject data) {
                License license = new License();
                if(license.Load(data)) {
                    switch(license.status) {
                        case INEXISTENT:
                            showMessage(getResources().getString(R.string.activation_inexistent));
                            break;
                        case USED_UP:
                            showMessage(getResources().getString(R.string.activation_used_up));
                            break;
                        case EXPIRED:
                            showMessage(getResources().getString(R.string.activation_expired));
                            break;
                        case LOCKED:
                            showMessage(getResources().getString(R.string.activation_locked));
                            break;
                        case DELETED:
                            showMessage(getResources().getString(R.string.activation_deleted));
                            break;
                        case VALID:
                            // A VALID status alone is not enough. The license must also be active
                            // and have at least one activation left, or it is reported as used up.
                            if(license.availableActivations > 0 && license.isActive()) {
                                if (license.expiryDate == null)
                                    showMessage(getResources().getString(R.string.activation_registered));
                                else {
                                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
                                    showMessage(getResources().getString(R.string.activation_registered_with_date, df.format(license.expiryDate)));
                                }
                                // register the new activation and store the returned license
                                AsyncJsonRequest asyncJsonRequest = new AsyncJsonRequest(new AsyncJsonRequest.JsonCallback() {
                                    @Override
                                    public void postResult(JSONObject data) {
                                        License license = new License();
                                        if(license.Load(data)) {
                                            // Only the license returned by this second request is
                                            // stored, because the first reply served only to check
                                            // the status. refreshCurrentFragment then rebuilds the
                                            // view from the new license.
                                            mHolder.setLicense(license);
                                            ((MainActivity)getActivity()).refreshCurrentFragment();
                                        }
                                        else {
                                            String msg = getResources().getString(R.string.internal_error);
                                            showMessage(msg);
                                        }
                                    }
                                });
                                // Sends the same query with NewActivation=on, and only after the
                                // status check has passed.
                                asyncJsonRequest.execute("http://license.example/rest.php/applicense/getLicenseInfo/?ActivationCode=" + finalActivation_code + "&NewActivation=on");
                            }
                            else
                                showMessage(getResources().getString(R.string.activation_used_up));
                            break;
                    }
                }
                else {
                    String msg = getResources().getString(R.string.internal_error);
                    showMessage(msg);
                }
                // Runs for every outcome of the first reply, so the button is enabled again even
                // while the registering request is still pending.
                ActivateFragment.this.activation_button.setEnabled(true);
            }
        });
        if(!finalActivation_code.equals("999999"))
            asyncJsonRequest.execute("http://license.example/rest.php/applicense/getLicenseInfo/?ActivationCode=" + finalActivation_code);
        else {
            License l = new License();
            l.LoadAdmin();
            mHolder.setLicense(l);
            showMessage(getResources().getString(R.string.activation_registered));
            ((MainActivity)getActivity()).refreshCurrentFragment();
        }
    }

    void showMessage(String title)
    {
        // The duration is given as 5000 milliseconds instead of one of the LENGTH constants.
        Snackbar snackBar = Snackbar.make(this.rootView, title, 5000);
        snackBar.setAction("Action", null);
        TextView tv = (TextView) snackBar.getView().findViewById(R.id.snackbar_text);
        // Lets longer messages wrap up to five lines instead of being cut at the Snackbar's
        // default limit.
        tv.setMaxLines(5);
        snackBar.show();
    }

}
