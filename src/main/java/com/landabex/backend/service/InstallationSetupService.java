package com.landabex.backend.service;

import com.landabex.backend.dto.InstallationSetupDto;

/**
 * First-run setup wizard state and the store info captured by it.
 */
public interface InstallationSetupService {

    /** Read current state. */
    InstallationSetupDto get();

    /** Mark the wizard complete and persist store info. */
    InstallationSetupDto complete(String storeName,
                                   String storeAddress,
                                   String storePhone,
                                   String defaultCurrency);

    /** Save the operator's editable store info. */
    InstallationSetupDto updateStoreInfo(String storeName,
                                          String storeAddress,
                                          String storePhone,
                                          String defaultCurrency,
                                          String storeEmail);
}
