package com.norbetix.idid;

import java.util.ArrayList;
import java.util.List;

import com.google.gson.Gson;

/**
 * Container for the automation list, converted to and from JSON as a whole by Gson through
 * the public automations field. Device matching below compares type, the maker code (name) and
 * the device's global id (maker), and an entry whose maker is null never matches. The thermostat
 * replacement compares only the maker code and global id and updates every match, not just the first.
 */
public class Automations {

    /**
     * Class tag. Used for debugging.
     */
    @SuppressWarnings("unused")
    private static final String tag = Automations.class.getSimpleName();

    /**
     * The list of automations.
     */
    public List<Automation> automations = null;

    /**
     * Default constructor
     */
    public Automations() {
        // Starts empty so a new instance serializes to an empty list. An instance built by
        // fromJson can still hold null, which is why every method checks for null before
        // iterating.
        automations = new ArrayList<Automation>();
    }

    /**
     * Turn automations into a JSON string.
     *
     * @return JSON string or null if error.
     */
    public String toJson() {
        // Nothing to return yet
        String result = null;

        // Any exception during mapping is printed and swallowed. Callers get null rather than an
        // exception and must check for it.
        try {

            // Create the mapper
            Gson mapper = new Gson();

            // Turn object into JSON
            result = mapper.toJson(this);

        } catch (Exception x) {

            // Dump the stack
            x.printStackTrace();

        }

        // Return our best effort
        return (result);
    }

    /**
     * Turn JSON string into Automations.
     *
     * @param json The JSON representation of Automations.
     * @return Automations or null if error.
     */
    public static Automations fromJson(String json) {
        // Nothing to return yet
        Automations result = null;

        // Same error contract as toJson: input the mapper cannot handle yields null rather than a
        // thrown exception.
        try {

            // Create the mapper
            Gson mapper = new Gson();

            // Turn JSON into object
            result = mapper.fromJson(json, Automations.class);

        } catch (Exception x) {

            // Dump the stack
            x.printStackTrace();

        }

        // Return our best effort
        return (result);
    }

    /**
     * Returns false if we do NOT find an automation for the specified device.
     *
     * @param guid  The device global identifier.
     * @param maker The device company.
     * @param type  The device communication type.
     * @return true if there is already an automation for the device, false otherwise.
     */
    protected boolean containsAutomationForDevice(String guid, String maker, String type) {
        // Nothing to return yet
        boolean result = false;

        // Do we have something to iterate over?
        if ((automations != null) && (!automations.isEmpty())) {

            // Try to find the one we are looking for
            for (Automation automation : automations) {

                // Check the automation
                if ((automation.type.equals(type)) && (automation.name.equals(maker))) {

                    // Must have a global id
                    if (automation.maker != null) {

                        // Check for id match
                        if (automation.maker.equals(guid)) {

                            // We found a match
                            result = true;

                            // Look no more
                            break;

                        }

                    }

                }

            }

        }

        // Return our best effort
        return (result);
    }

    /**
     * Remove device cooresponding automations.
     *
     * @param device The device.
     */
    protected void removeAutomationForDevice(iDidDevice device) {
        // Do we have something to iterate over?
        if ((automations != null) && (!automations.isEmpty())) {

            // Of the matching automations, store the node ids for all of the ones we want to remove
            List<String> ids = new ArrayList<String>(1);

            // Try to find the one we are looking for
            for (Automation automation : automations) {

                // Check the automation
                if ((automation.type.equals(device.type)) && (automation.name.equals(device.maker))) {

                    // Must have a global id
                    if (automation.maker != null) {

                        // Check for id match
                        if (automation.maker.equals(device.globalId)) {

                            // Want to remove...
                            ids.add(automation.id);

                        }

                    }

                }

            }

            // Did we find any?
            if (!ids.isEmpty()) {

                // Remove all that match
                for (String nodeId : ids) {

                    // Find this node
                    int index = automations.indexOf(new Automation(nodeId));

                    // Remove it
                    automations.remove(index);

                }

            }

        }
    }

    /**
     * Replace matching thermostat with specified settings and active state.
     *
     * @param guid
     *            The device global id.
     * @param maker
     *            The device maker.
     * @param refrence
     *            The thermostat reference.
     * @param active
     *            The new active state.
     */
    protected void replaceAutomationForThermostat(String guid, String maker, ThermostatAction refrence, boolean active) {
        // Do we have something to iterate over?
        if ((automations != null) && (!automations.isEmpty())) {

            // Try to find the one we are looking for
            for (Automation automation : automations) {

                // Check the automation
                if (automation.name.equals(maker)) {

                    // Must have a global id
                    if (automation.maker != null) {

                        // Check for id match
                        if (automation.maker.equals(guid)) {

                            // Activate it
                            automation.active = active;

                            // Replace the thermostat action
                            automation.thermostat = refrence;

                        }

                    }

                }

            }

        }
    }

}
