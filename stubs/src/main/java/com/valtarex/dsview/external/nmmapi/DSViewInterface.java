// Stands in for the host's API: the services the host offers an add-on.
package com.valtarex.dsview.external.nmmapi;

public interface DSViewInterface
{
    RepositoryService getRepositoryService() throws DSViewException;

    DialupManagerService getDialupManagerService() throws DSViewException;

    LicenseManagerService getLicenseManagerService() throws DSViewException;

    NotificationService getNotificationService() throws DSViewException;

    UtilityService getUtilityService() throws DSViewException;
}
