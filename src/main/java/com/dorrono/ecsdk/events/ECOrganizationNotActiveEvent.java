package com.dorrono.ecsdk.events;

import com.dorrono.ecsdk.api.model.organization.ECOrganizationData;

import java.util.List;

/**
 * Posted when the list of organizations waiting for activation changes; with removed set it holds
 * only the removed organization.
 */
public class ECOrganizationNotActiveEvent {
    public List<ECOrganizationData> organizations;
    public boolean removed;

    public ECOrganizationNotActiveEvent(List<ECOrganizationData> organizations) {
        this.organizations = organizations;
    }
}
