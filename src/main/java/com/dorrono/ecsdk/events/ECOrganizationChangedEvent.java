package com.dorrono.ecsdk.events;

import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;

/**
 * Posted when an organization is added to or removed from the selection, or the active one changes.
 */
public class ECOrganizationChangedEvent {
    public ECOrganizationData organization;
    public ECOrganizationData previousOrganization;
    public boolean added;
    public boolean removed;

    public ECOrganizationChangedEvent(ECOrganizationData organization) {
        this.organization = organization;
    }
}
