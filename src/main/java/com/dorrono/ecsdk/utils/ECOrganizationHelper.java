package com.dorrono.ecsdk.utils;

import android.content.Context;

import com.dorrono.ecsdk.ECSDK;
import com.dorrono.ecsdk.api.ECAPIListener;
import com.dorrono.ecsdk.api.model.ECClientData;
import com.dorrono.ecsdk.api.model.ECError;
import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;
import com.dorrono.ecsdk.api.model.organization.ECTopicData;
import com.dorrono.ecsdk.events.ECOrganizationChangedEvent;
import com.dorrono.ecsdk.events.ECOrganizationNotActiveEvent;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

import timber.log.Timber;

/**
 * Utility class used to access to the organization data stored
 */
public class ECOrganizationHelper{


    /**
     * Lazily filled caches shared by every caller. The getters hand out these live lists, so
     * changing a returned list changes helper state without writing it to storage.
     */
    private static List<ECOrganizationData> appOrgs;
    private static ECOrganizationData activeOrg;
    private static List<ECOrganizationData> notActivatedOrgs;
    private static List<ECOrganizationData> availableAppOrgs;

    /**
     * Used to list the organization that were selected (or pre-loaded) to the app
     * @param context
     * @return The list of selected organizations
     */
    public static List<ECOrganizationData> getAppOrgs(Context context){
        if(appOrgs == null){
            appOrgs = loadSelectedOrgsList(context);
            //If it is still null we need to return an emtpy one
            if(appOrgs == null){
                appOrgs = new ArrayList<ECOrganizationData>();
            }
        }
        return appOrgs;
    }

    /**
     * Used to set the selected (active) organizations
     * @param context
     * @param newOrgs List of organizations to set as selected. If null the org list will be cleaned
     */
    public static void setAppOrgs(Context context, List<ECOrganizationData> newOrgs){

        // Work on a copy so that removing matched entries below never touches the caller's list. A
        // null argument acts as an empty list.
        List<ECOrganizationData> tempNewOrgs = new ArrayList<>();
        if(newOrgs != null) {
            tempNewOrgs = new ArrayList<>(newOrgs);
        }

        List<ECOrganizationData> updatedNewOrgs = new ArrayList<>();
        // This only reads appOrgs. Changes to the stored list wait until after this loop, so
        // nothing is modified while it runs.
        for(ECOrganizationData currentOrg : getAppOrgs(context)){
            // Check if the new list contains one of the current orgs
            int i = tempNewOrgs.indexOf(currentOrg);

            if(i >= 0){
                // The org was found in the new list
                ECOrganizationData newOrg = tempNewOrgs.get(i);
                // The incoming org keeps the registration field values already stored locally for
                // the same org.
                newOrg.copyRegistrationFieldValues(currentOrg.registrationFields);
                updatedNewOrgs.add(newOrg);

                tempNewOrgs.remove(i);
            }
        }

        // Resulting order: orgs already selected keep their previous order, and orgs new to the
        // selection follow in the order given.
        updatedNewOrgs.addAll(tempNewOrgs);
        // Orgs missing from the new list are no longer selected.
        getAppOrgs(context).retainAll(updatedNewOrgs);
        saveSelectedOrgsList(context, appOrgs);

        for(ECOrganizationData org : updatedNewOrgs){
            // addOrganization removes and re-adds, so each org moves to the end and the fresh
            // instance replaces the old one. makeActive is false, so none of these is forced
            // active. The first one can still become active when no active org exists.
            addOrganization(context, org, false);
        }

        ECOrganizationData activeOrg = getActiveOrg(context);
        // The active org is reset when nothing is selected, or when the current active org is
        // missing from the new selection. In that case the first org of the new list becomes
        // active.
        if(updatedNewOrgs.isEmpty() || (activeOrg != null && !updatedNewOrgs.contains(activeOrg))) {
            removeActiveOrg(context);

            if (!updatedNewOrgs.isEmpty()) {
                setActiveOrg(context, updatedNewOrgs.get(0));
            }
        }

    }

    /**
     * Used to list the organization that were available in the profile
     * @param context
     * @return the complete list of organization linked to the profile
     */
    public static List<ECOrganizationData> getAvailableAppOrgs(Context context){
        if(availableAppOrgs == null){
            availableAppOrgs = loadFullOrgsList(context);
            //If it is still null we need to return an emtpy one
            if(availableAppOrgs == null){
                availableAppOrgs = new ArrayList<ECOrganizationData>();
            }
        }
        return availableAppOrgs;
    }

    /**
     * Sets the list of profile available organizations and saves it in the phone.
     * This is not what you are looking for if you want to select the organizations, for that use setAppOrgs
     * @param context
     * @param newOrgs
     */
    public static void setAvailableAppOrgs(Context context, List<ECOrganizationData> newOrgs){
        availableAppOrgs = newOrgs;
        saveFullOrgsList(context, availableAppOrgs);
    }


    /**
     * Get an specific Organization
     * @param context
     * @param orgid
     * @return
     */
    public static ECOrganizationData  getOrganization(Context context, int orgid){
        for(ECOrganizationData org : getAppOrgs(context)){
            if(org.id == orgid){
                return org;
            }
        }
        return null;
    }


    /**
     * Used to set the current active organization.
     * The active organization is the one that is beeing seen in the queries (without the remember) and
     * will be the default for call operations
     * If not set the first organization on the list will be active by default
     * @param context
     * @param org
     */
    public static void setActiveOrg(Context context, ECOrganizationData org){
        if(org == null){
            return;
        }

        // Read straight from the field rather than through getActiveOrg, so this is null when the
        // active org was never loaded into memory.
        ECOrganizationData previousOrg = activeOrg;
        // The active org is written to storage before the in-memory state changes. An org that is
        // not yet selected is also added to the selected list and persisted.
        saveActiveOrg(context, org);
        if(!getAppOrgs(context).contains(org)){
            appOrgs.add(org);
            saveSelectedOrgsList(context, appOrgs);
        }
        activeOrg = org;
        ECLocaleManager.restrictLanguageIfNeeded(context, org);

        ECOrganizationChangedEvent event = new ECOrganizationChangedEvent(org);
        event.removed = true;
        event.previousOrganization = previousOrg;
        EventBus.getDefault().post(event);
    }

    /**
     * Removed the active organization. After this the list will default
     * to the first on the list of selected organizations
     * @param context
     */
    public static void removeActiveOrg(Context context){
        saveActiveOrg(context, null);
        activeOrg = null;

        ECOrganizationChangedEvent event = new ECOrganizationChangedEvent(null);
        event.removed = true;
        EventBus.getDefault().post(event);
    }

    /**
     * Gets the current active organization
     * If the organization is not specifically selected
     * it will return the first organization in the list
     * @param context
     * @return The active organization or null if none can be found(should never happen)
     */
    public static ECOrganizationData getActiveOrg(Context context){
        // Lookup order: the in-memory field, then the stored file, then the first selected org.
        if(activeOrg != null){
            return activeOrg;
        }

        activeOrg = loadActiveOrg(context);

        if(activeOrg != null){
            return  activeOrg;
        }

        if(getAppOrgs(context).size() > 0){
            // A getter can therefore write the active-org file and post an
            // ECOrganizationChangedEvent as a side effect.
            setActiveOrg(context, getAppOrgs(context).get(0));
            return activeOrg;
        }
        return null;
    }

    /**
     * Removes an organization from the selected organizations list
     * If the organization to be removed is the active organization it will simply select
     * the first on the selected organization list.
     * After the removal the resulting active organization shall be returned (activeOrg or null if none)
     * @param context
     * @param org
     */
    public static ECOrganizationData removeOrganization(Context context, ECOrganizationData org){
        if(getAppOrgs(context).size() > 0) {
            appOrgs.remove(org);

            if(org != null && org.equals(activeOrg)) {
                if (appOrgs.size() > 0) {
                    setActiveOrg(context,appOrgs.get(0));
                }else {
                    // When the last org is removed, no org is active any more, in memory or stored.
                    removeActiveOrg(context);
                }
            }
        }

        // Runs even when the list was already empty. An empty list makes saveOrgsList delete the
        // file.
        saveSelectedOrgsList(context, appOrgs);

        ECOrganizationChangedEvent event = new ECOrganizationChangedEvent(org);
        event.removed = true;
        EventBus.getDefault().post(event);

        return activeOrg;
    }

    /**
     * Adds an Organization to the list of selected organizations. If you add an organization that is currently
     * part of the list it will just updated it.
     * If no activeOrg is set it will also set as active
     * @param context
     * @param org
     * @param makeActive Whether the organization should be made active
     * @return The current active organization
     */
    public static ECOrganizationData addOrganization(Context context, ECOrganizationData org, Boolean makeActive){

        // Removing and re-adding replaces a stored equal instance with this one and moves it to
        // the end of the list.
        if(!getAppOrgs(context).contains(org)){
            appOrgs.add(org);
        }else{
            getAppOrgs(context).remove(org);
            appOrgs.add(org);
        }
        saveSelectedOrgsList(context, appOrgs);


        // Make org active if none if active.
        ECOrganizationData active = getActiveOrg(context);
        // An org equal to the active one is set again so that the active reference points at the
        // updated instance.
        if(makeActive || active == null || (active != null && org.equals(active))){
            setActiveOrg(context, org);
        }

        ECOrganizationChangedEvent event = new ECOrganizationChangedEvent(org);
        event.added = true;
        EventBus.getDefault().post(event);

        // Returns the active org as it was read before this call's setActiveOrg.
        return active;
    }


    public static void setNotActivatedOrgs(Context context, List<ECOrganizationData> newOrgs){
        // An empty new list means the previously pending orgs were activated. If the first of them
        // is now selected, it becomes the active org.
        if(newOrgs == null || newOrgs.isEmpty()){
            // We have no not activated orgs. First check if the used Org is still Part of it
            if(notActivatedOrgs != null && !notActivatedOrgs.isEmpty()){
                if(getAppOrgs(context).contains(notActivatedOrgs.get(0))){
                    setActiveOrg(context, notActivatedOrgs.get(0));
                }
            }
        }
        // Always stored as a copy; null becomes an empty list. An event is posted even when
        // nothing changed.
        notActivatedOrgs =  new ArrayList<>();
        if(newOrgs != null) {
            notActivatedOrgs = new ArrayList<>(newOrgs);
        }
        ECOrganizationNotActiveEvent event = new ECOrganizationNotActiveEvent(notActivatedOrgs);
        EventBus.getDefault().post(event);
    }

    public static void addNotActivatedOrgs(Context context,  ECOrganizationData org){
        if(notActivatedOrgs == null){
            notActivatedOrgs =  new ArrayList<>();
        }
        // Duplicates are not checked, so adding the same org twice lists it twice.
        notActivatedOrgs.add(org);

        ECOrganizationNotActiveEvent event = new ECOrganizationNotActiveEvent(notActivatedOrgs);
        EventBus.getDefault().post(event);
    }

    public static List<ECOrganizationData> getNotActiveOrgs(Context context){
        if(notActivatedOrgs == null){
            notActivatedOrgs =  new ArrayList<>();
        }
        return notActivatedOrgs;
    }

    public static void removeNotActivatedOrg(Context context, ECOrganizationData org){
        if(notActivatedOrgs != null && notActivatedOrgs.size() > 0) {
            notActivatedOrgs.remove(org);
        }

        // The event carries only the removed org, not the remaining list. It is posted even when
        // the org was not pending.
        ECOrganizationNotActiveEvent event = new ECOrganizationNotActiveEvent(new ArrayList<>(Arrays.asList(org)));
        event.removed = true;
        EventBus.getDefault().post(event);


    }

    /**
     * Loads the list of selected organizations
     * @param context
     * @return List of organizations previously selected
     */
    public static List<ECOrganizationData> loadSelectedOrgsList(Context context){
        return loadOrgsList(context, "app_selected_orgs");
    }


    /**
     * Saves a list resulting from the selection of the organizations
     * @param context
     * @param list A list of ECOrganizationData that correspondes to the selected organizations
     * @return A flag indicating if the organizations where stored successfuly
     */
    public static boolean saveSelectedOrgsList(Context context, List<ECOrganizationData> list){
        return saveOrgsList(context, list, "app_selected_orgs");
    }


    /**
     * Loads the complete list of organizations
     * @param context
     * @return List of organizations that can be selected for the user
     */
    public static List<ECOrganizationData> loadFullOrgsList(Context context){
        return loadOrgsList(context, "app_orgs");
    }

    public static boolean saveFullOrgsList(Context context, List<ECOrganizationData> list){
        return saveOrgsList(context, list, "app_orgs");
    }

    /**
     * Returns null when no file path is available, when the file is missing, or on any read or
     * cast failure. The list is stored with Java serialization, so the stored form depends on the
     * serializable shape of ECOrganizationData.
     */
    public static List<ECOrganizationData> loadOrgsList(Context context, String filename){

        String filePath = ECUtils.getfilePath(context);
        if(filePath == null){
            return null;
        }

        List<ECOrganizationData> result = null;
        File filePointer = new File(filePath, filename);
        FileInputStream fis = null;
        ObjectInputStream in = null;
        try {
            fis = new FileInputStream(filePointer);
            in = new ObjectInputStream(fis);
            result = (List<ECOrganizationData>) in.readObject();

        }catch(Exception e){
            e.getMessage();
        }finally{

            try {
                if(fis != null){
                    fis.close();
                }
                if(in != null){
                    in.close();
                }
            } catch (Exception e) {
                Timber.e( e.getLocalizedMessage());
            }

        }

        return result;
    }


    public static boolean saveOrgsList(Context context, List<ECOrganizationData> list, String filename){

        String filePath = ECUtils.getfilePath(context);
        File file = new File(filePath, filename);

        // A null or empty list counts as failure. It is still written, and the file is then
        // deleted in the finally block, so a later load returns null and getAppOrgs falls back to
        // an empty list.
        boolean success = false;
        if(list != null && !list.isEmpty()){
            success = true;
        }
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try
        {
            fos = new FileOutputStream(file);
            out = new ObjectOutputStream(fos);
            out.writeObject(list);

        }
        catch(Exception e){
            success = false;
            Timber.e(e.getLocalizedMessage());
        }
        finally{
            try {
                if(out != null){
                    out.close();
                }
                if(fos != null){
                    fos.close();
                }
                if(!success ){
                    file.delete();
                }
            } catch (Exception e) {
                Timber.e(e.getLocalizedMessage());
            }

        }

        return success;
    }

    public static boolean saveActiveOrg(Context context, ECOrganizationData org){

        String filePath = ECUtils.getfilePath(context);
        File file = new File(filePath, "current_org");

        // A null org writes an empty string, which is then deleted along with the file because
        // success stays false. The current_org file therefore exists only while an org is active.
        boolean success = false;
        if(org != null){
            success = true;
        }
        FileOutputStream fos = null;
        ObjectOutputStream out = null;
        try
        {
            fos = new FileOutputStream(file);
            out = new ObjectOutputStream(fos);
            // The org is stored as a JSON string wrapped in an object stream, not as a serialized
            // ECOrganizationData.
            String orgData = "";
            if(org != null) {
                orgData = ECUtils.getAsJSONString(org);
            }
            out.writeObject(orgData);

        }
        catch(Exception e){
            success = false;
            Timber.e(e.getLocalizedMessage());
        }
        finally{
            try {
                if(out != null){
                    out.close();
                }
                if(fos != null){
                    fos.close();
                }
                if(!success ){
                    file.delete();
                }
            } catch (Exception e) {
                Timber.e(e.getLocalizedMessage());
            }

        }

        return success;
    }


    public static ECOrganizationData loadActiveOrg(Context context){

        String filePath = ECUtils.getfilePath(context);
        if(filePath == null){
            return null;
        }

        ECOrganizationData result = null;
        File filePointer = new File(filePath, "current_org");
        FileInputStream fis = null;
        ObjectInputStream in = null;
        try {
            fis = new FileInputStream(filePointer);
            in = new ObjectInputStream(fis);
            // Any failure in reading or parsing leaves result null, so callers fall back to the
            // first selected org.
            String orgData = (String) in.readObject();

            JsonParser parser = new JsonParser();
            JsonObject orgJSON = (JsonObject) parser.parse(orgData);

            result = (ECOrganizationData) ECUtils.getFromJSON(orgJSON, ECOrganizationData.class);

        }catch(Exception e){
            e.getMessage();
        }finally{

            try {
                if(fis != null){
                    fis.close();
                }
                if(in != null){
                    in.close();
                }
            } catch (Exception e) {
                Timber.e( e.getLocalizedMessage());
            }

        }

        return result;
    }

    public static boolean clearSelectedOrgsList(Context context) {

        // Clear in memory selected Organizations
        List<ECOrganizationData> newList = new ArrayList<>();
        // Passing an empty list resets the active org in memory and in its file. Saving the empty
        // list then deletes the selected-orgs file, so this returns false.
        ECOrganizationHelper.setAppOrgs(context, newList);
        // Clear selected organizations file
        return saveOrgsList(context, newList, "app_selected_orgs");
    }


    public static void apiOrganizationList(Context context, Boolean forceUpdate, ECAPIListener<Map<String, List<ECOrganizationData>>> listener) {
        ECClientData clientData = new ECClientData(context);

        ECSDK.listOrganizations(context, new ECAPIListener<Map<String, List<ECOrganizationData>>>() {

            @Override
            public void onAPICompleted(Map<String, List<ECOrganizationData>> result) {

                // Result map keys are "orgs" for all available orgs, "joined" for selected orgs
                // and "notActivated" for pending orgs.
                List<ECOrganizationData> orgsList = result.get("orgs");
                List<ECOrganizationData> selectedOrgsList = result.get("joined");
                List<ECOrganizationData> notActiveOrgsList = result.get("notActivated");

                if(selectedOrgsList != null){
                    // Selected orgs are applied before pending orgs, so setNotActivatedOrgs can
                    // see the new selection when it re-activates a pending org.
                    ECOrganizationHelper.setAppOrgs(context, selectedOrgsList);
                }else{
                    ECOrganizationHelper.setAppOrgs(context, null);
                }

                if(orgsList != null){
                    ECOrganizationHelper.setAvailableAppOrgs(context, orgsList);
                }

                if(notActiveOrgsList != null){
                    ECOrganizationHelper.setNotActivatedOrgs(context, notActiveOrgsList);
                }else{
                    ECOrganizationHelper.setNotActivatedOrgs(context, null);
                }

                // The caller is notified only after all helper state has been updated.
                if(listener != null) {
                    listener.onAPICompleted(result);
                }
            }

            @Override
            public void onAPIProgress(long progress, long total) {
                if(listener != null) {
                    listener.onAPIProgress(progress, total);
                }
            }

            @Override
            public void onAPIError(ECError error) {
                Timber.e(error.errorMessage);
                if(listener != null) {
                    listener.onAPIError(error);
                }
            }
        }, clientData, forceUpdate);
    }


    public static void apiTopicsList(Context context, ECAPIListener<Map<String, List<ECTopicData>>> listener, final List<ECOrganizationData> orgs) {
        ECClientData clientData = new ECClientData(context);

        // Topics are passed through to the listener without being cached or stored here.
        ECSDK.listTopics(context, new ECAPIListener<Map<String, List<ECTopicData>>>() {



            @Override
            public void onAPICompleted(Map<String, List<ECTopicData>> result) {
                if(listener != null) {
                    listener.onAPICompleted(result);
                }
            }

            @Override
            public void onAPIProgress(long progress, long total) {
                if(listener != null) {
                    listener.onAPIProgress(progress, total);
                }
            }

            @Override
            public void onAPIError(ECError error) {
                Timber.e(error.errorMessage);
                if(listener != null) {
                    listener.onAPIError(error);
                }
            }
        }, clientData, orgs);
    }

}
