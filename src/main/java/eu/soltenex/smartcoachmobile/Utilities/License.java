/*
 * Holds a license's status, customer details, expiry date and enabled modules, and decides whether
 * the license is active and which modules it grants. Data arrives three ways: from a JSON object
 * through Load, from SharedPreferences through load, or as a fixed development license through
 * LoadAdmin. save writes the same fields back, and load reads them under the same keys. Module
 * flags are stored as a bit mask that setActiveModules turns into a list of Modules, and hasModule
 * and isActive check that list together with status and expiryDate.
 */
package eu.soltenex.smartcoachmobile.Utilities;

import android.content.SharedPreferences;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

public class License {
    /**
     * save stores the ordinal of a status and load indexes values() with it, so reordering these
     * constants changes how saved licenses read back; INEXISTENT must stay first because an
     * unloaded license is saved as 0.
     */
    public enum LicenseStatus {
        INEXISTENT,
        USED_UP,
        EXPIRED,
        LOCKED,
        DELETED,
        VALID
    }

    /**
     * Each constant owns one bit, so a mask can hold any combination of modules.
     */
    public enum Modules {
        M1(1),
        M2(2),
        D3(4),
        D4(8),
        D5(16)
        ;

        private int _id;
        Modules(int id){
            _id = id;
        }

        public int getID() { return _id; }

        /**
         * Collects every module whose bit is set in val, in declaration order; for example val 5
         * (binary 101) gives M1 and D3, and 0 gives an empty list.
         */
        public static List<Modules> getPermissions(int val){
            List<Modules> modules = new ArrayList<>();
            for (Modules module : Modules.values()) {
                if ((module.getID() & val) != 0) {
                    modules.add(module);
                }
            }
            return modules;
        }
    }

    /**
     * Sets the mask and the list together, so getActiveModules and hasModule always describe the
     * same modules.
     */
    public void setActiveModules(int bit){
        activeModulesBit = bit;
        activeModules = Modules.getPermissions(activeModulesBit);
    }

    public int getActiveModules(){
        return activeModulesBit;
    }

    public String customerName;
    public String customerMail;
    public int availableActivations;
    public LicenseStatus status;
    public List<Modules> activeModules;
    public Date expiryDate;
    private int activeModulesBit;

    private boolean loaded;

    public boolean hasModule(Modules module){
        return isActive() && activeModules.contains(module);
    }

    public boolean isLoaded(){
        return loaded;
    }

    public boolean isActive(){
        Date actualDate = new Date();
        // A null expiryDate counts as never expiring; an expiry equal to the current millisecond
        // is not active.
        return isLoaded() && status == LicenseStatus.VALID && (expiryDate == null ? true : expiryDate.getTime() > actualDate.getTime() );
    }

    public boolean isExpired(){
        Date actualDate = new Date();
        // Only a VALID license whose date has passed counts here; a license whose status is
        // EXPIRED returns false, because that state comes from status.
        return isLoaded() && status == LicenseStatus.VALID && expiryDate != null && expiryDate.getTime() < actualDate.getTime();
    }

    public void LoadAdmin(){
        loaded = true;
        status = LicenseStatus.VALID;
        customerName = "Dev";
        customerMail = "";
        availableActivations = 0;
        expiryDate = new Date(2099, 0, 1);
        // The string holds 24 ones in base 2, which sets every bit any Modules constant uses.
        setActiveModules(Integer.parseInt("111111111111111111111111", 2));
    }

    public boolean Load(JSONObject jsonLicense){
        // Cleared first so that a missing or unreadable licensestatus leaves the license unloaded
        // and returns false.
        loaded = false;

        try {
            int licensestatus = jsonLicense.getInt("licensestatus");

            // Maps codes 1 to 5 onto the statuses; any other code still counts as loaded but
            // becomes INEXISTENT.
            switch(licensestatus){
                case 1:
                    status = LicenseStatus.USED_UP;
                    break;
                case 2:
                    status = LicenseStatus.EXPIRED;
                    break;
                case 3:
                    status = LicenseStatus.LOCKED;
                    break;
                case 4:
                    status = LicenseStatus.DELETED;
                    break;
                case 5:
                    status = LicenseStatus.VALID;
                    break;
                default:
                    status = LicenseStatus.INEXISTENT;
                    break;
            }

            loaded = true;
        } catch (Exception e) {
            e.printStackTrace();
            status = LicenseStatus.INEXISTENT;
        }

        //extract info
        if (loaded){
            try{
                customerName = jsonLicense.getString("CustomerName");
                customerMail = jsonLicense.getString("CustomerMail");
                availableActivations = jsonLicense.getInt("AvailableActivations");

                // This exact date is read as no expiry and stored as null, which isActive treats
                // as unlimited.
                if (jsonLicense.getString("ExpiryDate").equals("2099-12-31")){
                    expiryDate = null;
                }else {
                    DateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH);
                    expiryDate = format.parse(jsonLicense.getString("ExpiryDate"));
                }

                // ActiveModules is a binary digit string, so "00101" parses to 5 and enables M1
                // and D3.
                setActiveModules(Integer.parseInt(jsonLicense.getString("ActiveModules"), 2));
            }catch (Exception e){
                e.printStackTrace();

                //wipe it
                customerName = "";
                customerMail = "";
                availableActivations = 0;
                expiryDate = null;
                setActiveModules(0);
            }
        }
        return loaded;
    }

    public void save(SharedPreferences.Editor editor){
        if (loaded) {
            editor.putInt("license_status", status.ordinal());
            editor.putString("license_customer_name", customerName);
            editor.putString("license_customer_mail", customerMail);
            editor.putInt("license_available_activations", availableActivations);
            // An expiry of 0 stands for a null date, and load maps 0 back to null.
            if(expiryDate == null){
                editor.putLong("license_expiry_date", 0);
            }else{
                editor.putLong("license_expiry_date", expiryDate.getTime());
            }
            editor.putInt("license_active_modules", getActiveModules());
            editor.putBoolean("license_loaded", loaded);
        }else{
            // Writes the same keys with INEXISTENT's ordinal and empty values, so a later load
            // returns an unloaded license.
            editor.putInt("license_status", 0);
            editor.putString("license_customer_name", "");
            editor.putString("license_customer_mail", "");
            editor.putInt("license_available_activations", 0);
            editor.putLong("license_expiry_date", 0);
            editor.putInt("license_active_modules", 0);
            editor.putBoolean("license_loaded", false);
        }
    }

    public void load(SharedPreferences prefs){
        status = LicenseStatus.values()[prefs.getInt("license_status", 0)];
        customerName = prefs.getString("license_customer_name","");
        customerMail = prefs.getString("license_customer_mail","");
        availableActivations = prefs.getInt("license_available_activations",0);
        if(prefs.getLong("license_expiry_date", 0) == 0){
            expiryDate = null;
        }else {
            expiryDate = new Date(prefs.getLong("license_expiry_date", 0));
        }
        setActiveModules(prefs.getInt("license_active_modules", 0));
        loaded = prefs.getBoolean("license_loaded",false);
    }
}
